/*
 * Holds a list of consent configuration entries beside ApiResponse's status fields; the getter
 * returns the stored list itself, or null.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.ContainerConfig;

import java.util.ArrayList;

public class ConsentsListResponse extends  ApiResponse {
	
	
	private ArrayList<ContainerConfig> consents;
    private static final String TAG = "al";
	
	public ConsentsListResponse()
	{
		
	}

	public ArrayList<ContainerConfig> getConsents() {
		return consents;
	}

}
