// Stand-in for Facebook's login screen (Facebook login is not rebuilt here): it answers at once with the Facebook
// user that a test's own call picked (pick), as the screen does once the user logs in; else cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {

    private static String picked;

    /** The Facebook user id with which the user logs in on the next login screen. */
    public static void pick(String userId) {
        picked = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = picked;
        picked = null;
        if (userId == null) {
            setResult(RESULT_CANCELED);
        } else {
            // The token is a random UUID, not one issued by Facebook.
            setResult(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId)
                    .putExtra(LoginManager.EXTRA_TOKEN, UUID.randomUUID().toString()));
        }
        finish();
    }
}
