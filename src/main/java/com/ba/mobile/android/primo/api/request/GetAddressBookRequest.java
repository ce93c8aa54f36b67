/*
 * Adds a voice_verification flag to the base request parameters, in map and JSON form. The
 * no-argument constructor leaves the flag false.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class GetAddressBookRequest extends ApiRequest {
	private static final String TAG = "ba";
	
	private boolean voice_verification = false;
	
	public GetAddressBookRequest() {
		super(TAG);
	}
	
	public GetAddressBookRequest(boolean voiceVerification) {
		super(TAG);
		this.voice_verification = voiceVerification;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		// The flag is always sent and never left out: true becomes "1" and false becomes "0".
		if(voice_verification) {
			params.put("voice_verification", "1");
		} else {
			params.put("voice_verification", "0");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if(voice_verification) {
			params.put("voice_verification", "1");
		} else {
			params.put("voice_verification", "0");
		}
		return params;
	}

}
