package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.Profile;

public class ContactResponse extends  ApiResponse{
	
	private static final String TAG = "be";
	
	/**
	 * Neither parsedContact nor contact has a setter, and neither is assigned here, so both stay
	 * null.
	 */
	private Profile parsedContact;

	public ContactResponse(){
		
	}
	
	public Profile getParsedContact() {
		return parsedContact;
	}
	
	private Profile contact;

	public Profile getContact()
    {
        return contact;
    }
}
