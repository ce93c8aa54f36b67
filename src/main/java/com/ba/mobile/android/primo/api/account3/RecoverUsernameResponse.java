/*
 * Carries one message string beside ApiResponse's status and error lists.
 */
package com.ba.mobile.android.primo.api.account3;

public class RecoverUsernameResponse extends ApiResponse {
	
	private String message;
	
	public RecoverUsernameResponse(){
	}

	public String getMessage() {
		return message;
	}
    
}
