/*
 * Builds sign-in parameters from either a Facebook login result or a Google sign-in account, in
 * string map or JSONObject form. The constructor fixes the provider and whether the call links an
 * account; getParameters then takes the credentials at call time. When linking, the superclass
 * parameters from the profile form the base and new_device is set to "0"; otherwise the container
 * starts empty. Both overloads add the same keys in the same order.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialLoginRequest2 extends ApiRequest
{
	private static final String TAG = "k";
	private com.ba.mobile.android.primo.api.account2.SocialProvider socialLoginType;
	/**
	 * False unless the two-argument constructor sets it; it selects both the base container and
	 * whether new_device is sent.
	 */
	private boolean linkAccount = false;
	
	public SocialLoginRequest2(com.ba.mobile.android.primo.api.account2.SocialProvider socialLoginType)
	{
		super(TAG);
		this.socialLoginType = socialLoginType;
	}
	
	public SocialLoginRequest2(com.ba.mobile.android.primo.api.account2.SocialProvider socialLoginType, boolean linkAccount)
	{
		super(TAG);
		this.socialLoginType = socialLoginType;
		this.linkAccount = linkAccount;
	}

	/**
	 * Facebook credentials are used when present, otherwise the Google account.
	 */
	public Map<String, String> getParameters(com.facebook.login.LoginResult so_login_creds, AccountProfile ap, GoogleSignInAccount account) throws Throwable
	{
		Map<String, String> params;
		
		// Only a linking call carries the superclass parameters derived from the profile; a plain
		// login starts with none.
		if ( linkAccount ){
			params = super.getParameters(ap);
		}else{
			params = new HashMap<>();
		}
		
		// Facebook wins when both credentials are given; the Google account is read only when
		// so_login_creds is null, and each token or id is added only if non-null.
		if ( so_login_creds != null ){
			if ( so_login_creds.getAccessToken().getToken() != null ){
				params.put("access_token", so_login_creds.getAccessToken().getToken());
			}
			if ( so_login_creds.getAccessToken().getUserId() != null ){
				params.put("user_id", so_login_creds.getAccessToken().getUserId());
			}
		}else{
			if ( account != null ){
				if ( account.getIdToken() != null ){
					params.put("id_token", account.getIdToken());
				}
				if ( account.getId() != null ){
					params.put("user_id", account.getId());
				}
				if ( account.getServerAuthCode() != null ){
					params.put("server_auth_code", account.getServerAuthCode());
				}
			}
			else{
				// Reached only when both credential sources are null.
				logDAndTrow("Social credentials not valid!");
			}
		}
		// The provider goes out as its enum constant name, so socialLoginType must be non-null;
		// tos_accepted is always "1".
		params.put("social_login_type", this.socialLoginType.name());
		params.put("tos_accepted", "1");
		if ( linkAccount )
		{
			params.put("new_device", "0");
		}
		// aa_id is optional and omitted when the application has none.
		if ( PrimoApplication.getInstance().getAaId() != null )
		{
			params.put("aa_id", PrimoApplication.getInstance().getAaId());
		}
		return params;
	}

	/**
	 * Facebook credentials are used when present, otherwise the Google account.
	 */
	public JSONObject getParameters(com.facebook.login.LoginResult so_login_creds, Object ap, GoogleSignInAccount account) throws Throwable
	{
		JSONObject params;
		
		if ( linkAccount ){
			params = super.getParameters(ap);
		}else{
			params = new JSONObject();
		}
		
		if ( so_login_creds != null ){
			if ( so_login_creds.getAccessToken().getToken() != null ){
				params.put("access_token", so_login_creds.getAccessToken().getToken());
			}
			if ( so_login_creds.getAccessToken().getUserId() != null ){
				params.put("user_id", so_login_creds.getAccessToken().getUserId());
			}
		}else{
			if ( account != null ){
				if ( account.getIdToken() != null ){
					params.put("id_token", account.getIdToken());
				}
				if ( account.getId() != null ){
					params.put("user_id", account.getId());
				}
				if ( account.getServerAuthCode() != null ){
					params.put("server_auth_code", account.getServerAuthCode());
				}
			}
			else{
				logDAndTrow("Social credentials not valid!");
			}
		}
		params.put("social_login_type", this.socialLoginType.name());
		params.put("tos_accepted", "1");
		if ( linkAccount )
		{
			params.put("new_device", "0");
		}
		if ( PrimoApplication.getInstance().getAaId() != null )
		{
			params.put("aa_id", PrimoApplication.getInstance().getAaId());
		}
		return params;
	}
}
