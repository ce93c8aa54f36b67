// Stand-in for Play services' sign-in client: its sign-in intent opens the sign-in screen's stand-in (SignInActivity), and signOut has nothing to forget.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setClass(context, SignInActivity.class);
    }

    /**
     * This finishes at once with nothing cleared, and the options are never read; the real client
     * clears the signed-in account.
     */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
