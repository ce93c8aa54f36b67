/*
 * Drives the username-first sign-in screen. The typed username is lowercased and checked through
 * AccountManager2.verifyUsername; depending on the response, the screen either moves on to the
 * password step with that username or shows the server message. The same screen also offers
 * Facebook and Google sign-in, which are blocked until the terms checkbox is ticked, plus links to
 * registration and username recovery. Button enabling and the progress indicator are shared with
 * the SocialLoginFragment base through setLoading, refreshButtonState, showProgress and
 * hideProgress.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.VerifyUsernameResponse;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.UrlLinkMovement;
import com.facebook.login.LoginManager;
import com.primo.mobile.android.app.R;

import java.util.Arrays;

/**
 * The fragment itself handles clicks only for the sign-in button; every other view gets its own
 * anonymous listener in initViews.
 */
public class LoginSignUpFragment extends SocialLoginFragment implements
        OnClickListener {

    private Button signUpButton;
    private Button sinchButton;
    private TextView forgotUsernameView;
    private TextView signUpTextView;
    private EditText usernameField;

    private ImageView facebookLoginButton;
    private ImageView googleLoginButton;
    private ImageView twitterLoginButton;
    private CheckBox termsCheckBox;
    /**
     * Holds the last username sent for verification, lowercased. It is null until the first
     * sign-in attempt.
     */
    private String lowercaseUsername = null;

    private static final String TAG = "LoginSignUpFragment";

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_signup,
                container, false);
        // Views are wired before Google sign-in is set up. The Google button reads
        // googleSignInClient only when tapped, not while it is being wired.
        initViews(rootView);
        initGoogleSignIn();
        return rootView;
    }

    private void initViews(final View rootView) {
        submitButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        submitButton.setTypeface(boldTypeface);
        submitButton.setOnClickListener(this);
        forgotUsernameView = (TextView) rootView
                .findViewById(R.id.textView_forget_username);
        forgotUsernameView.setTypeface(primaryTypeface);
        forgotUsernameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotUsername();
            }
        });


        signUpTextView = (TextView) rootView.findViewById(R.id.signup_text);
        SpannableString text = new SpannableString(getString((R.string.registration_txt_sign_up)));
        // The underline spans the whole label, from 0 to its length, so the text reads as a link.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        signUpTextView.setText(text);
        signUpTextView.setTypeface(primaryTypeface);

        signUpTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance(getActivity()).showRegister("", "", false, "", "");
            }
        });

        usernameField = (EditText) rootView.findViewById(R.id.edit_text_username);
        usernameField.setTypeface(primaryTypeface);
        // The input type comes from DeviceUtils rather than the layout, so every screen that calls
        // that helper uses the same username keyboard settings.
        usernameField.setInputType(DeviceUtils.getUsernameInputType());
        attachTextWatcher(usernameField);
        styleInputField(usernameField,
                getString(R.string.login_hint_username), false);
        // Returning false lets the touch carry on to the EditText's normal handling (focus,
        // cursor). This listener only switches the hint styling to its active look.
        usernameField.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                styleInputField(usernameField,
                        getString(R.string.login_hint_username), true);
                return false;
            }
        });
        usernameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the active style. Losing focus restores the inactive style
                // and closes the soft keyboard.
                if (hasFocus) {
                    styleInputField(usernameField, getString(R.string.login_hint_username), true);
                } else {
                    styleInputField(usernameField, getString(R.string.login_hint_username), false);
                    hideKeyboard(usernameField);
                }
            }
        });

        signUpButton = (Button) rootView.findViewById(R.id.btn_sign_up);

        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the registration broadcast with an empty msisdn and an empty token.
                sendUserRegisterBroadcast("", "");

            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        sinchButton = (Button) rootView.findViewById(R.id.btn_sinch);
        sinchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance(getActivity()).showRegister("", "", false, "", "");
            }
        });

        facebookLoginButton = (ImageView) rootView.findViewById(R.id.facebook_login);
        facebookLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Social sign-in is allowed only after the terms checkbox is ticked. Otherwise a
                // dialog with the "agree first" text and a single OK button is shown instead.
                if (termsCheckBox.isChecked()) {
                    // A Facebook login is started only when facebookLoggedIn is false, asking for
                    // the public_profile and email read permissions. The result comes back to this
                    // fragment because it is passed as the caller.
                    if (!facebookLoggedIn) {
                        logInfo(TAG, "facebook is not logged");
                        LoginManager.getInstance().logInWithReadPermissions(LoginSignUpFragment.this,
                                Arrays.asList("public_profile", "email"));
                    }
                } else {
                    NavigationManager.getInstance(getActivity()).showCustomDialog(new TripleActionListener() {
                                                   @Override
                                                   public void onStart() {

                                                   }

                                                   @Override
                                                   public void onStop() {

                                                   }

                                                   @Override
                                                   public void onCancel() {

                                                   }
                                               }, null, getString(R.string.dialog_txt_you_need_to_agree_first),
                            getString(R.string.ok), null);
                }
            }
        });

        googleLoginButton = (ImageView) rootView.findViewById(R.id.google_login);
        googleLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsCheckBox.isChecked()) {
                    // Launches the Google sign-in activity from googleSignInClient. Its result
                    // arrives through this fragment's onActivityResult with request code 4387.
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 4387);
                } else {
                    NavigationManager.getInstance(getActivity()).showCustomDialog(new TripleActionListener() {
                                                   @Override
                                                   public void onStart() {

                                                   }

                                                   @Override
                                                   public void onStop() {
                                                   }

                                                   @Override
                                                   public void onCancel() {
                                                   }
                                               }, null, getString(R.string.dialog_txt_you_need_to_agree_first),
                            getString(R.string.ok), null);
                }
            }
        });

        twitterLoginButton = (ImageView) rootView.findViewById(R.id.twitter_login);
        twitterLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // If no privacy-policy URL is stored in preferences, a built-in default is used. The
        // terms-of-service URL is inserted as stored.
        String uriPrivacyPolicy = UserPreferences.getInstance().getUrlPrivacyPolicy() != null ?
                UserPreferences.getInstance().getUrlPrivacyPolicy() : "https://www.messenger.example/privacy-policy";

        termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxTermsOfUse);

        // Builds HTML for two anchors, terms of service and privacy policy, separated by a line
        // break. HtmlText.toSpanned turns it into clickable text on the checkbox label.
        String termsText = getString(R.string.registration_cb_terms_of_use_first) + " <a href=" + UserPreferences.getInstance().getUrlTermsOfService() + " >" + getString(R.string.registration_cb_terms_of_use) + "</a> "
                + " <br/>" +
                getString(R.string.registration_cb_terms_of_use_privacy) + " <a href=" + uriPrivacyPolicy + " >" + getString(R.string.registration_cb_privacy_policy) + "</a>";

        termsCheckBox.setText(HtmlText.toSpanned(termsText));
        // A tap on either link calls onUrlClicked, which opens the URL in the app's own web page
        // viewer.
        termsCheckBox.setMovementMethod(new UrlLinkMovement() {
            @Override
            public void onUrlClicked(String url) {
                NavigationManager.getInstance(getActivity()).showWebPageViewer(url, getString(R.string.registration_cb_terms_of_use), false);
            }
        });

        termsCheckBox.setTypeface(tertiaryTypeface);

        // Sets the initial enabled state of the buttons once every view exists.
        refreshButtonState();
    }

    /**
     * A value of true enables the sign-up button and the forgot-username link at full opacity. A
     * value of false disables both and dims them to 40%. In both cases the button state is
     * recomputed afterwards.
     */
    @Override
    protected void setLoading(final boolean loading) {
        if (loading) {
            signUpButton.setEnabled(true);
            signUpButton.setAlpha(1f);
            forgotUsernameView.setEnabled(true);
            forgotUsernameView.setAlpha(1f);
        } else {
            signUpButton.setEnabled(false);
            signUpButton.setAlpha(0.4f);
            forgotUsernameView.setEnabled(false);
            forgotUsernameView.setAlpha(0.4f);
        }
        refreshButtonState();
    }

    @Override
    protected void resetLoginState() {
        // Restores the controls to the state that setLoading(true) produces.
        setLoading(true);
    }

    @Override
    protected boolean isInputValid() {
        styleInputField(usernameField, getString(R.string.login_hint_username),
                false);
        return isAdded() && !usernameField.getText().toString().isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the keyboard is hidden, so it does not pop up over the
        // restored screen.
        hideKeyboard(usernameField);

    }

    @Override
    public void onClick(View view) {
        // Only the sign-in button is registered with this listener. It starts username
        // verification.
        if (view.getId() == R.id.btn_sign_in) {
            initFacebookLogin();
        }
    }

    private void initFacebookLogin() {
        try {
            // The username is lowercased before it is sent, so "Bob" is verified as "bob". An
            // empty field does nothing: no progress is shown and no request is made.
            lowercaseUsername = usernameField.getText().toString()
                    .toLowerCase();
            if (lowercaseUsername.length() > 0) {
                showProgress();
                AccountManager2.getInstance().verifyUsername(
                        new ApiCallback() {
                            @Override
                            public void onSuccess(final ApiResponse response) {
                                hideProgress();
                                // The response is cast without a type check, so verifyUsername
                                // must deliver a VerifyUsernameResponse.
                                VerifyUsernameResponse usernameResponse = (VerifyUsernameResponse) response;
                                // When a username comes back, the screen moves on to the password
                                // step. With no error codes it passes no token. With code AC0001
                                // it passes the response message as the token. Any other error
                                // code is only logged.
                                if (usernameResponse.getUsername() != null) {
                                    String username = usernameResponse.getUsername();
                                    //check errors
                                    if (usernameResponse.getError_codes()
                                            .isEmpty()) {
                                        navigateWithUsername(
                                                username, null);
                                    } else if (usernameResponse.hasAC0001()) {
                                        navigateWithUsername(
                                                username, usernameResponse.getMessage());
                                    } else {
                                        logError(TAG,
                                                "verifyUsername response error", null);
                                    }
                                } else {
                                    // When no username comes back, only code AC0003 shows its
                                    // message to the user. Any other case is logged silently.
                                    if (usernameResponse.hasAC0003()) {
                                        showToast2(usernameResponse
                                                .getMessage());
                                    } else {
                                        logInfo(TAG,
                                                "verifyUsername response error");
                                    }
                                }

                            }

                            @Override
                            public void onError(final int errorCode,
                                                final String errorDescription) {
                                // The progress indicator is hidden before the attachment check, so
                                // it is cleared even if the fragment has left its activity. A
                                // toast appears only if the description is non-empty.
                                hideProgress();
                                if (!isAdded()) {
                                    return;
                                }
                                if (errorDescription != null && !errorDescription.equalsIgnoreCase("")) {
                                    showToast2(errorDescription);
                                }
                            }
                        }, lowercaseUsername);
            }

        } catch (Exception e) {
            // Any exception thrown while reading the field or starting the request hides the
            // progress indicator and is logged. Nothing is shown to the user.
            hideProgress();
            logError(TAG, "verifyUsername", e);
        }

    }

    /**
     * Broadcasts a user registration request with the given msisdn and token.
     *
     * @param senderMsisdn
     * @param message
     */
    public void sendUserRegisterBroadcast(String senderMsisdn, String message) {

        // Sent through LocalBroadcastManager on the application context, so only receivers
        // registered in this process for the userRegister action get it. The message is carried
        // under the "digitsToken" extra.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.userRegister").
                putExtra("msisdn", senderMsisdn).
                putExtra("digitsToken", message));
    }

    private void showForgotUsername() {
        // When the fragment is detached, getActivity() can't be used, so navigation falls back to
        // the application's current activity. If there is none, nothing happens.
        if (isAdded()) {
            NavigationManager.getInstance(getActivity()).showForgotUsername();
        } else {
            if (PrimoApplication.getInstance().getCurrentActivity() != null) {
                NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showForgotUsername();
            }
        }
    }

    /**
     * Uses the same attached-or-current-activity fallback as showForgotUsername. A null jwtToken
     * means the verification response carried no error codes.
     */
    private void navigateWithUsername(String username, String jwtToken) {
        if (isAdded()) {
            NavigationManager.getInstance(getActivity()).showLoginPassword(username, jwtToken);
        } else {
            if (PrimoApplication.getInstance().getCurrentActivity() != null) {
                NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showLoginPassword(username, jwtToken);
            }
        }
    }
}
