/*
 * Holds text fields for number info, rate sheet, referral info, terms of service, privacy policy,
 * plans info and three more values. Only getters exist and nothing in the class assigns the
 * fields, so each getter returns null until its field is assigned.
 */
package com.ba.mobile.android.primo.api.account3;

public class ProductInfoResponse  extends  ApiResponse {
	private String number_info;
	private String rate_sheet;
	private String referral_info;
	private String terms_of_service;
	private String privacy_policy;
	private String plans_info;
	private String ada_bot;
	private String SUB_10;
	private String primo_minutes;
	
	
	public String getTerms_of_service() {
		return terms_of_service;
	}
	public String getNumber_info() {
		return number_info;
	}
	public String getReferral_info() {
		return referral_info;
	}
	public String getRate_sheet() {
		return rate_sheet;
	}
	public String getPlans_info() {
		return plans_info;
	}
	public String getAda_bot() {
		return ada_bot;
	}
	public String getSUB_10() {
		return SUB_10;
	}

	public String getPrimo_minutes() {return primo_minutes;}

	public String getPrivacy_policy() {
		return privacy_policy;
	}

	private static final String TAG = "ac";

}
