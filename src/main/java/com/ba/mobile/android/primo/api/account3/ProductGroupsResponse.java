/*
 * Wraps the product catalog groups.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.ProductCatalog;

import java.util.List;

public class ProductGroupsResponse extends ApiResponse{

    private static final String TAG = "y";
    
	/**
	 * It starts null, so getGroups returns null, not an empty list, when no groups were supplied.
	 */
	private List<ProductCatalog> groups=null;

	public List<ProductCatalog> getGroups() {
		return groups;
	}


}
