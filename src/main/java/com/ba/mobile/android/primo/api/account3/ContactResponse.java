package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.Profile;

public class ContactResponse extends  ApiResponse{
	
	private static final String TAG = "be";
	
	/**
	 * Neither parsedContact nor contact has a setter; Gson fills contact from the answer's
	 * "contact", while parsedContact stays null.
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
