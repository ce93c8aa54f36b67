/*
 * Holds an account purchase summary: the purchase list, current and subscription plans, credit,
 * balance and minute counts, paying state, a direct-dial number with its expiry, bolt-on and
 * ad-free expiry data and an info message. Only getters are declared and nothing in the class
 * assigns the fields, so unassigned references read as null and is_paying as false.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.ProductExpiry;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.account2.Purchase;

import java.util.List;

public class BraintreePurchases extends ApiResponse{
	
		private List<Purchase> purchases;
		private ProductInfo current_plan;
		private ExpiryInfo subscription_plan;
		private Double gift_credit;
		private Double intl_minutes;
		private Double balance;
		private Double plan_minutes;
		private Double free_minutes;
		private Double new_balance;
		private boolean is_paying;
		private Long did_expires;
		private String direct_dial_in;
		private PlanInfo youmail_info;
		private CreditExpiry SMS_Bolton_data;
		private String info_message;
		private ProductExpiry noad_info;

	
		private static final String TAG = "as";
		
		/**
		 * Returns the boxed Double as stored, so the result may be null.
		 */
		public Double getNew_balance() {
			return new_balance;
		}
		
		public BraintreePurchases()
		{
			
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

		/**
		 * Unboxes the Double field to a primitive double, as do the intl, free and plan minute
		 * getters, whereas getBalance and getNew_balance return the Double itself.
		 */
		public double getGift_credit() {
			return gift_credit;
		}

		public double getIntl_minutes() {
			return intl_minutes;
		}

		public double getFree_minutes() {
			return free_minutes;
		}

		public double getPlan_minutes() {
			return plan_minutes;
		}

		public Double getBalance() {
			return balance;
		}

		public boolean is_paying() {
			return is_paying;
		}

		/**
		 * Boxed, so null stands for a value that was never assigned.
		 */
		public Long   getDid_expires()
		{
			return did_expires;
		}

		public String getDirect_dial_in() {return direct_dial_in;}

		public PlanInfo getYoumail_info() {return youmail_info;}

		public CreditExpiry getSMS_Bolton_data() { return SMS_Bolton_data; }

		public String getInfo_message() { return info_message; }
		public ProductExpiry getNoad_info(){ return noad_info; }
}
