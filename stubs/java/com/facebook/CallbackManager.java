// Stand-in for the Facebook SDK's CallbackManager: it hands the login screen's activity result to the login callback
// registered on it (LoginManager.registerCallback); other results are not its own.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Callbacks();
        }
    }

    /** The callbacks registered on one manager. */
    final class Callbacks implements CallbackManager {
        public FacebookCallback<LoginResult> login;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || login == null) {
                return false;
            }
            LoginManager.getInstance().onActivityResult(resultCode, data, login);
            return true;
        }
    }
}
