/*
 * Base for screens that sign in with Facebook or Google and then either log in to the app's
 * backend or link the social account to the current user, as linkingAccount decides. Provider
 * results arrive in onActivityResult. Google results become a GoogleSignInAccount; Facebook
 * results pass through callbackManager to the FacebookCallback registered in onCreate; both then
 * call AccountManager2. A login the server marks as a sign-up first confirms a pending referral.
 * Each successful login path ends in completeLogin, which broadcasts the login-success intent and
 * calls the subclass's resetLoginState. Login failures clear the session and the current user
 * name, log out the Facebook LoginManager and show the server's error text.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.LinkAccountResponse;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.primo.mobile.android.app.R;

public abstract class SocialLoginFragment extends BaseFormFragment {
    /**
     * Created in onCreate and set to null in onDestroy; onActivityResult passes results to it.
     */
    protected CallbackManager callbackManager;
    protected AccessTokenTracker accessTokenTracker;
    /**
     * True only for a current, non-expired Facebook token. It is updated by the token tracker and
     * again on each resume.
     */
    protected boolean facebookLoggedIn;
    protected GoogleSignInClient googleSignInClient;
    /**
     * Set true just before each completeLogin call; completeLogin does nothing while it is false.
     */
    protected boolean loginComplete;
    /**
     * Chooses between linking and logging in, for Facebook and Google alike.
     */
    protected boolean linkingAccount = false;

    /**
     * Called after a cancelled or failed provider login, after failed login or link requests, and
     * at the end of completeLogin.
     */
    protected abstract void resetLoginState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both run in onCreate, and initGoogleSignIn calls getActivity, so the fragment must
        // already be attached.
        initFacebookLogin();
        initGoogleSignIn();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                facebookLoggedIn = currentAccessToken != null && !currentAccessToken.isExpired();
                logInfo("SocialLoginFragment", "User Logged in Facebook = " + facebookLoggedIn);
            }
        };
        // Tracking starts here and stops in onDestroy.
        accessTokenTracker.startTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handle referral id
        new com.ba.mobile.android.primo.util2.InviteHelper(getActivity()).handleBranchParams(getActivity().getIntent());
        logInfo("SocialLoginFragment", " resume " + (AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().toString() : null));

        logInfo("SocialLoginFragment", Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : "Current Profile is null!");

        // Recomputed on each resume with the same rule the tracker uses, since the token may have
        // changed while paused.
        facebookLoggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.callbackManager = null;
        this.accessTokenTracker.stopTracking();
    }

    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        // Logs the LoginManager's current login behaviour name.
        logInfo("SocialLoginFragment", "Login behaver is " + LoginManager.getInstance().getLoginBehavior().name());
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                logInfo("SocialLoginFragment", "Success Login");
                // The same Facebook callback handles both flows; linkingAccount decides at result
                // time.
                if (!linkingAccount)
                    loginWithFacebook(loginResult);
                else
                    linkFacebookAccount(loginResult);
            }

            @Override
            public void onCancel() {
                // The toast needs an attached fragment, but resetLoginState runs either way.
                if (isAdded())
                    Toast.makeText(getActivity(), "Login Cancel", Toast.LENGTH_LONG).show();
                resetLoginState();
            }

            @Override
            public void onError(FacebookException error) {
                if (isAdded())
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                resetLoginState();
            }
        });
    }

    protected void initGoogleSignIn() {
        // The same server_client_id resource is used for both the ID token and the server auth
        // code; email and profile are requested too.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestServerAuthCode(getString(R.string.server_client_id))
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    private void linkFacebookAccount(LoginResult loginResult) {
        try {
            // Linking does not finish a login: on success it only hides progress and records
            // "Linked Facebook" as true in both trackers.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance()
                    .linkFacebook(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            hideProgress();
                            AnalyticsTracker.getInstance().trackYesNoEvent("Linked Facebook", true);
                            EventTracker.getInstance().setFlagProperty("Linked Facebook", true);
                        }

                        @Override
                        public void onError(int code, String error) {
                            LoginManager.getInstance().logOut();
                            resetLoginState();
                            hideProgress();
                            // Only an empty, non-null message is swapped for the generic
                            // login-failed text, and only while attached because getString needs
                            // that. Null or non-empty messages go to showToast2 unchanged.
                            if (isAdded() && error != null && error.equalsIgnoreCase(""))
                                error = getString(R.string.login_toast_err_login_failed);

                            showToast2(error);
                        }
                    }, loginResult);

        } catch(Exception e) {
            // Reached only if the call throws before its callback runs. It clears the current user
            // name and the session.
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();
            hideProgress();
            logError("SocialLoginFragment", "linkFacebookAccount", e);
        }
    }

    private void linkGoogleAccount(GoogleSignInAccount googleSignInAccount) {
        try {

            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance()
                    .linkGoogle(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            hideProgress();
                            AnalyticsTracker.getInstance().trackYesNoEvent("Linked G+", true);
                            EventTracker.getInstance().setFlagProperty("Linked G+", true);
                        }

                        @Override
                        public void onError(int code, String error) {
                            // On failure the Google account is unlinked, which signs out the
                            // Google client and asks the server to unlink.
                            unlinkGoogle();
                            resetLoginState();
                            hideProgress();
                            if (isAdded() && error != null && error.equalsIgnoreCase(""))
                                error = getString(R.string.login_toast_err_login_failed);
                            showToast2(error);
                        }
                    }, googleSignInAccount);
        } catch (Exception e) {
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();
            hideProgress();
            logError("SocialLoginFragment", "linkGoogleAccount", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled activity result is not passed to either provider.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // Google sign-in request
        if (requestCode == 4387) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        // Every non-cancelled result, including a Google one, is also given to the Facebook
        // callback manager. That is how Facebook login results reach the callback registered in
        // initFacebookLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        /*
         handle sign in result.
         */
        try {
            // getResult rethrows a failed sign-in as ApiException. Its status code is logged and
            // shown in a toast through the application context.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (!linkingAccount)
                loginWithGoogle(account);
            else {
                logInfo("SocialLoginFragment", account.toString());
                linkGoogleAccount(account);
            }
        } catch (ApiException e) {
            logError("SocialLoginFragment", "signInResult:failed code=" + e.getStatusCode(), e);
            if (isAdded())
                Toast.makeText(PrimoApplication.getInstance(), String.valueOf(e.getStatusCode()), Toast.LENGTH_LONG).show();
        }
    }


    private void loginWithGoogle(com.google.android.gms.auth.api.signin.GoogleSignInAccount googleSignInAccount) {
        // Shows progress and disables the submit button before the request; the callbacks hide
        // progress again.
        setProgressVisibility(View.VISIBLE);
        try {
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().loginGoogle(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    hideProgress();

                    LinkAccountResponse linkAccountResponse = null;
                    try {
                        // A response that is not a LinkAccountResponse fails the cast, is logged
                        // and leaves null, so it goes through as a plain login. A null response
                        // casts to null, with the same result.
                        linkAccountResponse = (LinkAccountResponse) apiResponse;
                    } catch (Exception e) {
                        logError("SocialLoginFragment", "loginWithGoogle", e);
                    }

                    // A sign-up first goes through acceptReferral; an existing account completes
                    // at once.
                    if (linkAccountResponse != null && linkAccountResponse.isIs_signup()) {
                        acceptReferral();
                    } else {
                        loginComplete = true;
                        completeLogin();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    UserPreferences.getInstance().setCurrentUserName("");
                    SessionManager.clearSession();
                    LoginManager.getInstance().logOut();
                    resetLoginState();
                    hideProgress();
                    if (isAdded() && error != null && error.equalsIgnoreCase(""))
                        error = getString(R.string.login_toast_err_login_failed);

                    showToast2(error);
                }
            }, googleSignInAccount);

        } catch(Exception e) {
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();
            hideProgress();
            logError("SocialLoginFragment", "loginWithFacebook", e);
        }
    }

    private void loginWithFacebook(LoginResult loginResult) {
        setProgressVisibility(View.VISIBLE);
        try {
            // Same flow as loginWithGoogle, using the Facebook LoginResult.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().loginFacebook(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    hideProgress();

                    LinkAccountResponse linkAccountResponse = null;
                    try {
                        // A failed cast leaves null, which is handled as a plain login.
                        linkAccountResponse = (LinkAccountResponse) apiResponse;
                    } catch (Exception e) {
                        logError("SocialLoginFragment", "loginWithFacebook", e);
                    }

                    if (linkAccountResponse != null && linkAccountResponse.isIs_signup()) {
                        acceptReferral();
                    } else {
                        loginComplete = true;
                        completeLogin();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    UserPreferences.getInstance().setCurrentUserName("");
                    SessionManager.clearSession();
                    LoginManager.getInstance().logOut();
                    resetLoginState();
                    hideProgress();
                    if (isAdded() && error != null && error.equalsIgnoreCase(""))
                        error = getString(R.string.login_toast_err_login_failed);

                    showToast2(error);

                }
            }, loginResult);

        } catch(Exception e) {
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();
            hideProgress();
            logError("SocialLoginFragment", "loginWithFacebook", e);
        }
    }

    private void acceptReferral() {

        // Referral confirmation is attempted only when the account layer holds a session token;
        // without one, login completes directly.
        if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().getSessionToken() != null) {
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().confirmReferral(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    // The session token and auth key are cleared on both success and error, so a
                    // failed referral still completes the login.
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSessionToken(null);
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().setAuthKey(null);

                    AnalyticsTracker.getInstance().trackEvent("Referral Accepted");
                    EventTracker.getInstance().trackEvent("Referral Accepted");

                    loginComplete = true;
                    completeLogin();
                }

                @Override
                public void onError(int code, String error) {
                    // The error is ignored apart from that cleanup; login still completes.
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSessionToken(null);
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().setAuthKey(null);
                    loginComplete = true;
                    completeLogin();
                }
            });
        } else {
            loginComplete = true;
            completeLogin();
        }
    }

    /**
     * Hiding progress re-enables the submit button before the success broadcast, and
     * resetLoginState runs last.
     */
    private void completeLogin() {
        if (isLoginComplete()) {
            setProgressVisibility(View.INVISIBLE);
            sendLoginSuccessBroadcast();
            resetLoginState();
        }
    }

    private boolean isLoginComplete() {
        return loginComplete;
    }

    private void setProgressVisibility(int visibility) {
        // progressBar and submitButton are inherited fields. Nothing changes while the fragment is
        // detached.
        if (isAdded()) {
            progressBar.setVisibility(visibility);
            if (visibility == View.VISIBLE)
                setSocialButtonsEnabled(false);
            else
                setSocialButtonsEnabled(true);
        }
    }

    private void setSocialButtonsEnabled(boolean enabled) {
        // The button is enabled only when it is asked to be and the network is connected. For
        // example, with progress hidden but no network it stays disabled at 0.4 alpha.
        boolean networkConnected = NetworkUtils.isNetworkConnected();
        if (submitButton != null){
            submitButton.setEnabled(enabled && networkConnected);
            if (enabled && networkConnected)
                submitButton.setAlpha(1.0f);
            else
                submitButton.setAlpha(0.4f);
        }
    }

    private void sendLoginSuccessBroadcast() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        // Sent on the in-process LocalBroadcastManager with registration=true and claim=false.
        mgr.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.userLoginSucc").putExtra("registration", true).putExtra("claim", false));
    }

    /**
     * Uses the imported api.account AccountManager2. On success or error the account info is
     * refreshed with no callback; only success records "Linked Facebook" as false in both
     * trackers.
     */
    protected void unlinkFacebook() {
        AccountManager2.getInstance().unlinkSocialAccount(new com.ba.mobile.android.primo.api.account.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                com.ba.mobile.android.primo.account.AccountManager2.getInstance().refreshAccountInfo((SuccessErrorCallback) null);

                AnalyticsTracker.getInstance().trackYesNoEvent("Linked Facebook", false);
                EventTracker.getInstance().setFlagProperty("Linked Facebook", false);
            }

            @Override
            public void onError(int code, String error) {
                // Shown only for a non-null, non-empty message while attached.
                if (error != null && !error.isEmpty() && isAdded())
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                com.ba.mobile.android.primo.account.AccountManager2.getInstance().refreshAccountInfo((SuccessErrorCallback) null);
            }
        }, SocialProvider.facebook);
    }

    protected void unlinkGoogle() {
        setProgressVisibility(View.VISIBLE);
        // A Task's onComplete fires on both success and failure, so the server unlink runs whether
        // the Google sign-out worked or not.
        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        AccountManager2.getInstance().unlinkSocialAccount(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse apiResponse) {
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().refreshAccountInfo((SuccessErrorCallback) null);
                                // Progress is hidden in both callbacks, ending the spinner started
                                // at the top of unlinkGoogle.
                                setProgressVisibility(View.INVISIBLE);

                                AnalyticsTracker.getInstance().trackYesNoEvent("Linked G+", false);
                                EventTracker.getInstance().setFlagProperty("Linked G+", false);
                            }

                            @Override
                            public void onError(int code, String error) {
                                if (error != null && !error.isEmpty() && isAdded())
                                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().refreshAccountInfo((SuccessErrorCallback) null);
                                setProgressVisibility(View.INVISIBLE);
                            }
                        }, SocialProvider.google);
                    }
                });
    }

    @Override
    protected boolean isInputValid() {
        // Returns false for every input.
        return false;
    }

    @Override
    protected void setLoading(boolean isLoading) {
    }
}
