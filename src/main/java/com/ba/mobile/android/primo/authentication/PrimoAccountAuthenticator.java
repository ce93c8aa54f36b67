/*
 * Account authenticator for this app's account type. Only addAccount does work: it hands
 * AccountManager an intent for UserActionActivity, and every other callback returns null.
 */
package com.ba.mobile.android.primo.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ba.mobile.android.primo.activity.UserActionActivity;

/**
 * Manages the Primo Account in Settings.
 */
public class PrimoAccountAuthenticator extends AbstractAccountAuthenticator {
	
	/**
	 * Kept to build the intent in addAccount.
	 */
	private final Context context;

	/**
	 * The authenticator service passes itself as the context when it binds.
	 */
	public PrimoAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse  response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(context, UserActionActivity.class);
        // Passing the response lets the activity report the outcome back to AccountManager when it
        // finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle carrying KEY_INTENT tells AccountManager to start that activity instead of
        // returning an account directly.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		return null;
	}

}
