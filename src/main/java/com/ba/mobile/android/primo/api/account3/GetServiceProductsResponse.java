/*
 * Holds the product groups list; with its explicit null initialiser, the getter returns null
 * unless the field is assigned.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.ProductGroup;

import java.util.List;

public class GetServiceProductsResponse extends ApiResponse {
	
	
	private List<ProductGroup> groups = null; 
	private static final String TAG = "ai";
	
	public GetServiceProductsResponse()
	{
		
	}

	public List<ProductGroup> getGroups() {
		return groups;
	}
}
