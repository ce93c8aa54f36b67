/*
 * Holds the account state returned after a purchase: balance, paying flag, purchase list, plans,
 * minute counts, direct-dial number and expiry, YouMail and SMS bolt-on data, and a message, on
 * top of the ApiResponse base. Nothing in the class assigns these fields, so each getter just
 * reports what was filled in from outside. Its fields match PlayStorePurchases, except that it
 * carries payment_processed where that class carries noad_info.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.account2.Purchase;

import java.util.List;

public class AdyenPurchases extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = "bt";
	
	/**
	 * This is a boxed Double, so it stays null when no balance was supplied, while the int counts
	 * below read 0.
	 */
	private Double new_balance;
	private boolean is_paying;
	private List<Purchase> purchases;
	private ProductInfo current_plan;
	private ExpiryInfo subscription_plan;
	private int gift_credit;
	private int intl_minutes;
	private int free_minutes;
	private int plan_minutes;
	private String direct_dial_in;
	private Long did_expires;
	private PlanInfo youmail_info;
	/**
	 * It defaults to false when unset, so a missing value reads as not processed.
	 */
	private boolean payment_processed;
	private CreditExpiry SMS_Bolton_data;
	private String info_message;

	public AdyenPurchases() {
	}
	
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
	public boolean isPayment_processed() {
		return payment_processed;
	}
	public CreditExpiry getSMS_Bolton_data() {
		return SMS_Bolton_data;
	}
	public String getInfo_message() {
		return info_message;
	}

}
