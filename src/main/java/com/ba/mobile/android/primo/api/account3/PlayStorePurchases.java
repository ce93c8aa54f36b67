/*
 * Holds the account state returned after a store purchase: new balance, paying flag, purchase
 * list, current and subscription plans, gift credit, three minute counts, direct-dial number and
 * expiry, YouMail and SMS bolt-on data, a message and no-ad info. Each getter returns its field
 * untouched, and nothing in the class assigns them. Its fields match AdyenPurchases, except that
 * noad_info takes the place of payment_processed.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.ProductExpiry;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.account2.Purchase;

import java.util.List;

public class PlayStorePurchases extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = "bs";
	
	private Double new_balance;
	private boolean is_paying;
	private List<Purchase> purchases;
	private ProductInfo current_plan;
	private ExpiryInfo subscription_plan;
	private int gift_credit;
	/**
	 * The three minute counts are ints, so a missing value reads 0 and cannot be told apart from a
	 * real zero.
	 */
	private int intl_minutes;
	private int free_minutes;
	private int plan_minutes;
	private String direct_dial_in;
	private Long did_expires;
	private PlanInfo youmail_info;
	private CreditExpiry SMS_Bolton_data;
	private String info_message;
	private ProductExpiry noad_info;

	
	public Double getNew_balance() {
		return new_balance;
	}
	public boolean is_paying() {
		return is_paying;
	}
	public List<Purchase> getPurchases() {
		return purchases;
	}
	public ProductInfo getCurrent_plan() {
		return current_plan;
	}
	public ExpiryInfo getSubscription_plan() {
		return subscription_plan;
	}
	public int getGift_credit() {
		return gift_credit;
	}
	public int getIntl_minutes() {
		return intl_minutes;
	}
	public int getFree_minutes() {
		return free_minutes;
	}
	public int getPlan_minutes() {
		return plan_minutes;
	}
	public String getDirect_dial_in() {
		return direct_dial_in;
	}
	public Long getDid_expires() {
		return did_expires;
	}
	public PlanInfo getYoumail_info() {
		return youmail_info;
	}
	public CreditExpiry getSMS_Bolton_data() {
		return SMS_Bolton_data;
	}
	public String getInfo_message() {
		return info_message;
	}
	public ProductExpiry getNoad_info() {
		return noad_info;
	}

}
