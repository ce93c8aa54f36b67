// Stand-in for Play services' Google sign-in (not rebuilt here): a sign-in result counts as cancelled unless it carries
// an account (SignInActivity's answer).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String EXTRA_ID = "googleSignInAccountId";
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    public static final String EXTRA_EMAIL = "googleSignInEmail";
    public static final String EXTRA_NAME = "googleSignInName";
    public static final String EXTRA_AUTH_CODE = "googleSignInServerAuthCode";

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_AUTH_CODE)));
    }
}
