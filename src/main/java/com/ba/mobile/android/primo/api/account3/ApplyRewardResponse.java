/*
 * Result of applying a reward: an anniversary message plus YouMail plan info.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.PlanInfo;

public class ApplyRewardResponse extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = "d";

	private String anniversary_message;
	private PlanInfo youmail_info;
	
	public String getAnniversary_message() {
		return anniversary_message;
	}

	/**
	 * The getter name differs from the youmail_info field it returns.
	 */
	public PlanInfo getYou_mail() {
		return youmail_info;
	}
		
}
