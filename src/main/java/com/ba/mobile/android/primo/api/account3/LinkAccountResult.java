/*
 * Adds nothing to LinkAccountResponse and only gives the same shape another type name.
 */
package com.ba.mobile.android.primo.api.account3;

public class LinkAccountResult extends LinkAccountResponse{
	
}
