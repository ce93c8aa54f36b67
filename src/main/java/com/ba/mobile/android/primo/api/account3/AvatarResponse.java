package com.ba.mobile.android.primo.api.account3;

/**
 * Carries the avatar as base64 data and/or a url.
 */
public class AvatarResponse extends ApiResponse {

    private static final String TAG = "t";
	
	/**
	 * Either field may be null, so check both before use.
	 */
	private String base64_data;
	private String url;
	
	public AvatarResponse() {
	}

	public String getBase64_data() {
		return base64_data;
	}
	public String getUrl() {
		return url;
	}	
}
