package com.ba.mobile.android.primo.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Requests the IBinder to allow the Account Manager to handle account management.
 */
public class PrimoAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind creates a new authenticator, which holds this service as its context.
		return new PrimoAccountAuthenticator(this).getIBinder();
	}

}
