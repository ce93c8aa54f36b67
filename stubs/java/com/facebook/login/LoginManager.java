// Stand-in for the Facebook SDK's LoginManager (Facebook login is not rebuilt here): a login opens the login screen's
// stand-in (LoginActivity) for a result, which comes back through the fragment's CallbackManager to the callback
// registered on it: its token becomes the current one and onSuccess gets it, a cancelled screen gives onCancel.
// logOut clears the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    /** The request code of the login screen's result. */
    public static final int REQUEST_CODE = 0xFB01;
    static final String EXTRA_TOKEN = "facebookAccessToken";
    static final String EXTRA_USER_ID = "facebookUserId";

    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    /**
     * A manager not made by the Factory throws ClassCastException here, where the SDK throws
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Callbacks) callbackManager).login = callback;
    }

    public void logInWithReadPermissions(android.app.Fragment fragment, Collection<String> permissions) {
        // The permissions are ignored, so no token here carries any.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class), REQUEST_CODE);
    }

    /** The login screen's result, handed on by a CallbackManager. */
    public void onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        // A null expiry makes isExpired always false for this token.
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID), null);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
