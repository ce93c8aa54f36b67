/*
 * Result of attaching a direct-dial number: the number, its expiry and YouMail plan info.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.PlanInfo;

public class AttachDidResponse extends ApiResponse {

	@SuppressWarnings("unused")
    private static final String TAG = "e";

	private String direct_dial_in;
	/**
	 * This is a boxed Long, so the expiry is null rather than 0 when it was not supplied.
	 */
	private Long did_expires;
	private PlanInfo youmail_info;
	
	public String getDirect_dial_in() {
		return direct_dial_in;
	}

	public Long getDid_expires() {
		return did_expires;
	}

	public PlanInfo getYoumail_info() {
		return youmail_info;
	}	
	
}
