// Stand-in for Play services' Google sign-in screen (Google sign-in is not rebuilt here): it answers at once with the
// account that a test's own call picked (pick), as the screen does once the user picks an account; else cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInActivity extends Activity {

    private static String[] picked;

    /** The Google account (id, e-mail, name) that the user picks on the next sign-in screen. */
    public static void pick(String id, String email, String name) {
        picked = new String[] {id, email, name};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] account = picked;
        picked = null;
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, account[0])
                    .putExtra(GoogleSignIn.EXTRA_EMAIL, account[1]).putExtra(GoogleSignIn.EXTRA_NAME, account[2])
                    .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, UUID.randomUUID().toString())
                    .putExtra(GoogleSignIn.EXTRA_AUTH_CODE, UUID.randomUUID().toString()));
        }
        finish();
    }
}
