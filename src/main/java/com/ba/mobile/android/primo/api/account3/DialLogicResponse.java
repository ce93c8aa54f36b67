/*
 * Holds two ordered string lists, a calling priority and access numbers, and unlike most responses
 * here it lets callers replace them.
 */
package com.ba.mobile.android.primo.api.account3;

import java.util.List;

public class DialLogicResponse extends ApiResponse{

    private static final String TAG = "u";
	private List<String> calling_priority;
	private List<String> access_num_list;
	public DialLogicResponse() {
	}
	public List<String> getCalling_priority() {
		return calling_priority;
	}
	/**
	 * Stores the caller's list reference, so later changes to that list show through the getter.
	 */
	public void setCalling_priority(List<String> calling_priority) {
		this.calling_priority = calling_priority;
	}
	public List<String> getAccess_num_list() {
		return access_num_list;
	}
	public void setAccess_num_list(List<String> access_num_list) {
		this.access_num_list = access_num_list;
	}
	
	
	
}
