/*
 * May carry one identified user, a list of them, or both; either getter returns null while its
 * field is unassigned.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.IdentifiedContact;

import java.util.List;

public class PublicInfoResponse extends ApiResponse{
	
	
	/**
	 * Takes DefaultResponse's simple name, so log lines read "DefaultResponse" rather than this
	 * class's name.
	 */
	private static final String TAG = DefaultResponse.class	
            .getSimpleName();
	
	
	private IdentifiedContact user;
	private List<IdentifiedContact> users;
	public PublicInfoResponse()
	{
		
	}

	public IdentifiedContact getUser() {
		return user;
	}

	public List<IdentifiedContact> getUsers() {
		return users;
	}


}
