/*
 * Carries a deep-link object beside ApiResponse's status fields; the getter returns it, or null.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.DeepLink;

public class SendSmsResponse extends ApiResponse{

	private DeepLink deep_link;

	public DeepLink getDeep_link() {
		return deep_link;
	}
	private static final String TAG = "bk";
}
