/*
 * Reports two flags, whether an SMS was sent and whether an email was sent; both read false unless
 * assigned.
 */
package com.ba.mobile.android.primo.api.account3;

public class ResetPasswordResponse extends ApiResponse2 {

    private static final String TAG = "bd";
    
    
    private boolean sent_sms;
    private boolean sent_email;
    public ResetPasswordResponse()
    {
    	
    }

	public boolean isSent_sms() {
		return sent_sms;
	}



	public boolean isSent_email() {
		return sent_email;
	}

}
