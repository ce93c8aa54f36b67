/*
 * Handles the password step of a sign-in for a username passed in through the fragment arguments,
 * with an optional validation message shown above the field. Tapping sign-in sends the username
 * and a non-empty password to the pinless login call. The response is then routed in a fixed
 * order: verification, user errors, success broadcast, or a generic failure toast. On a login
 * error the stored current user name and the session are cleared. The submit button, progress bar
 * and input styling come from BaseFormFragment, which calls setLoading and isInputValid as hooks.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.LinkAccountResponse;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

public class LoginPasswordFragment extends BaseFormFragment implements View.OnClickListener {

    private TextView messageText;
    private TextView forgotPasswordText;

    /**
     * Filled from the "username" argument in onCreate; it is used for the login request and passed
     * on to verification.
     */
    private String username = null;
    /**
     * Filled from the "validate_message" argument; when present, it replaces the hidden state of
     * the message and hides the forgot-password link.
     */
    private String validateMessage = null;
    private EditText passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            username = bundle.getString("username");
            validateMessage = bundle.getString("validate_message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_login_password, container, false);

        setupViews(root);

        configureSoftInput();

        return root;
    }

    private void setupViews(View root) {
        // submitButton and progressBar are inherited fields assigned here; refreshButtonState
        // below relies on them.
        submitButton = (Button) root.findViewById(R.id.btn_sign_in);
        submitButton.setTypeface(boldTypeface);
        submitButton.setOnClickListener(this);

        messageText = (TextView) root.findViewById(R.id.textView_message);
        messageText.setTypeface(primaryTypeface);

        forgotPasswordText = (TextView) root.findViewById(R.id.forgotPassword);

        messageText.setTypeface(primaryTypeface);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotPassword();
            }
        });

        if (validateMessage==null) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(validateMessage);
            // INVISIBLE rather than GONE keeps the link's layout space while the validation
            // message is shown.
            forgotPasswordText.setVisibility(View.INVISIBLE);
        }

        passwordField = ((EditText)root.findViewById(R.id.editTextPassword));
        passwordField.setTypeface(primaryTypeface);

        // Input changes are watched by the base class, so edits can re-check isInputValid and
        // refresh the button.
        attachTextWatcher(passwordField);

        styleInputField(passwordField, getString(R.string.password), false);
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the normal touch handling go on, so focus and cursor
                // placement still work after the restyle.
                styleInputField(passwordField, getString(R.string.password), true);
                return false;
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    styleInputField(passwordField, getString(R.string.password), true);
                } else {
                    styleInputField(passwordField, getString(R.string.password), false);
                    // Losing focus restyles the field as unfocused and closes the soft keyboard.
                    hideKeyboard(passwordField);
                }
            }
        });

        refreshButtonState();

        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
    }

    private void attemptLogin() {
        try {
            String password = passwordField.getText().toString();

            // An empty password makes no request and shows no message.
            if (password.length() > 0) {

                showProgress();

                UserAccount userAccount = new UserAccount();
                userAccount.setUsername(username);

                AccountProfile accountProfile = new AccountProfile();
                accountProfile.setUser(userAccount);
                accountProfile.setPassword(password);

                // The request carries the username and password in an account profile built just
                // above.
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().loginPinlessAccount(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {

                        // hide progress
                        hideProgress();

                        handleLoginResponse(response);
                    }

                    @Override
                    public void onError(int httpCode, String errorMessage) {
                        // A failed login clears the stored current user name and the session, so
                        // no partial login is left behind.
                        UserPreferences.getInstance().setCurrentUserName("");
                        SessionManager.clearSession();

                        // hide progress
                        hideProgress();

                        String message = errorMessage;
                        // An empty server message is replaced with a generic failure string; a
                        // null message is passed through as is, and when the fragment is detached
                        // the string resource is not read.
                        if (isAdded() && errorMessage!=null && errorMessage.equalsIgnoreCase("")) {
                            message = getString(R.string.login_toast_err_login_failed);
                        }

                        showToast2(message);
                    }
                }, accountProfile);
            }

        } catch (Exception ex) {
            // Any exception while building or sending the request clears the same state as a login
            // error and hides the progress.
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();

            hideProgress();
            logError("LoginPasswordFragment", "login", ex);
        }
    }

    private void handleLoginResponse(ApiResponse response) {
        try {
            // The response is cast to a link-account response; a different type throws and is
            // logged by the catch below.
            LinkAccountResponse loginResponse = (LinkAccountResponse)response;

            // did we get the AC0002 message?
            if (loginResponse.hasAC0002()) {
                // The AC0002 check comes first, so a response carrying it opens verification even
                // if it also lists user errors.
                openVerification(loginResponse.getLogin_token());
            } else if (loginResponse.getUser_errors()!=null && !loginResponse.getUser_errors().isEmpty()) {

                // show and log each user error
                for (String error : loginResponse.getUser_errors()) {
                    // Each user error gets its own toast and log entry, and no success broadcast
                    // follows.
                    showToast2(error);
                    logError("LoginPasswordFragment", "parseResponse:" + error, null);
                }
            } else if (loginResponse.isSuccess()){
                // broadcast result of login
                broadcastLoginSuccess();
            } else {
                // This is reached when there is no AC0002, no user errors and no success flag.
                showToast2(getString(R.string.login_toast_err_login_failed));
            }
        } catch (Exception ex) {
            logError("LoginPasswordFragment", "parseResponse", ex);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.btn_sign_in) {
            //hit api service for login of user
            attemptLogin();
        }
    }

    /* opens verification for this user with the given login token */
    public void openVerification(String loginToken) {
        // Opens registration for this username with the login token and the boolean flag set,
        // leaving the other two string arguments empty.
        NavigationManager.getInstance(getActivity()).showRegister(username, "", true, loginToken, "");
    }

    private void broadcastLoginSuccess() {
        // Announces a plain login, not a registration or claim, to local receivers; this fragment
        // does not navigate itself.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.userLoginSucc").putExtra("registration", false).putExtra("claim", false));
    }

    private void onForgotPassword() {
        //show forgot password
        NavigationManager.getInstance(getActivity()).showForgotPassword();
    }

    @Override
    protected void setLoading(boolean enabled) {
        // The forgot-password link follows the given flag and is dimmed to 40% when disabled, then
        // the submit button state is recomputed.
        forgotPasswordText.setEnabled(enabled);

        if (enabled) {
            forgotPasswordText.setAlpha(1.0f);
        } else {
            forgotPasswordText.setAlpha(0.4f);
        }

        refreshButtonState();
    }

    @Override
    protected boolean isInputValid() {

        // Each check resets the field to its unfocused style before testing it.
        styleInputField(passwordField, getString(R.string.password), false);

        // Input is valid only while the fragment is added and the password is not empty.
        return isAdded() && !passwordField.getText().toString().isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on resume and again when the view is torn down, so it does not
        // stay open over other screens.
        hideKeyboard(passwordField);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard(passwordField);
    }
}
