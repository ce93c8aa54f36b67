/*
 * Runs the sign-up screen in two modes. It creates a new account from a token in the arguments,
 * or, when the arguments ask for an account update, claims an existing account with a new username
 * and password. The username field checks availability with the server when it loses focus, and a
 * per-name cache stores each answer for the sign-up click. A password watcher keeps a validity
 * flag up to date. On a valid click, the form fields are written into the shared account profile,
 * and then one of two chains runs. One is create, log in, confirm referral, then broadcast
 * success. The other is claim, then broadcast claim success. The progress bar, the name-check
 * result and network broadcasts all switch the sign-up button through one helper.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.LinkAccountResult;
import com.ba.mobile.android.primo.api.account3.NameAvailabilityResponse;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.InviteHelper;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.ba.mobile.android.primo.util2.UrlLinkMovement;
import com.primo.mobile.android.app.R;

import java.util.HashMap;
import java.util.Locale;

public class RegisterFragment extends BaseFragment {
    private EditText usernameField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText epayField;
    private View splitterView;
    private RelativeLayout usernameLayout;
    private CheckBox termsCheckBox;
    /**
     * Username passed in the arguments. In update mode it is the existing account's name, shown in
     * the extra field and written back to the profile. The typed name is sent separately as the
     * new username.
     */
    private String username = null;
    private String msisdn = null;
    private String accountTempLoginToken = null;
    private String digitsToken = null;
    /**
     * Set only by the password watcher. A click reads it and does not recompute it.
     */
    private boolean passwordValid = false;
    private boolean passwordsMatch = false;
    private boolean isAccountUpdate = false;
    /**
     * This flag and loggedIn are both set by the async login chain, and finishIfReady broadcasts
     * success only when both are true. Neither flag is ever reset.
     */
    private boolean referralAccepted;
    private boolean loggedIn;
    /**
     * Name taken from the field at the latest blur that started or reused a lookup.
     * lastCheckedUsername is copied from it once the result is shown, so a blur with an unchanged
     * name skips the lookup.
     */
    private String pendingUsername;
    private String lastCheckedUsername;
    /**
     * Maps each name exactly as typed to its availability. A name gets a false entry before its
     * lookup starts. Success turns it true, a negative answer leaves it false, and an error
     * removes it so the next blur retries.
     */
    private HashMap<String, Boolean> usernameAvailability = new HashMap<>();
    private ImageView usernameAvailableIcon;
    private ProgressBar progressBar;
    private Button signUpButton;
    private TextView titleView;
    private NetworkStateReceiver networkReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the tokens and username stay null and the screen opens in create
        // mode.
        Bundle arguments = getArguments();
        if (arguments != null) {
            username = arguments.getString("username");
            msisdn = arguments.getString("msisdn");
            isAccountUpdate = arguments.getBoolean("isAccountUpdate", false);
            accountTempLoginToken = arguments.getString("accountTempLoginToken");
            digitsToken = arguments.getString("digitsToken");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        // The views must exist before setAccountUpdateMode, which sets their texts, hints and
        // visibility.
        initViews(view);
        setAccountUpdateMode(isAccountUpdate);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is registered on every start and unregistered in onStop, so the button
        // follows connectivity only while the fragment is visible.
        networkReceiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (networkReceiver != null)
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                    unregisterReceiver(networkReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the cache so a new instance never reuses answers from an earlier one.
        usernameAvailability.clear();
    }


    private void initViews(final View view) {
        titleView = (TextView) view.findViewById(R.id.registration_txt_title);
        titleView.setTypeface(secondaryTypeface);
        termsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxTermsOfUse);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        usernameField = (EditText) view.findViewById(R.id.editTextUsername);
        usernameField.setTypeface(primaryTypeface);
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isOnFocus) {
                // Runs only when focus leaves the field. Gaining focus just hides the icon until
                // the next blur.
                if (!isOnFocus) {
                    String username = usernameField.getText().toString();
                    // Names of five or more non-blank characters are looked up. For example,
                    // blurring on "abcde" caches {"abcde": false} and starts a lookup. If the
                    // server says available, the entry becomes true and lastCheckedUsername
                    // becomes "abcde". Blurring again without edits then only shows the icon
                    // again.
                    if (username.trim().length() >= 5) {
                        if (!username.equals(lastCheckedUsername)) {
                            pendingUsername = username;
                            if (!usernameAvailability.containsKey(pendingUsername)) {
                                usernameAvailability.put(pendingUsername, false);
                                checkUsername(pendingUsername);
                            } else {
                                usernameAvailableIcon.setVisibility(View.VISIBLE);
                                if (isUsernameAvailable(pendingUsername)) {
                                    setImageResource(usernameAvailableIcon, R.drawable.registration_username_available);
                                    setSignUpEnabled(true);
                                } else {
                                    setImageResource(usernameAvailableIcon, R.drawable.registration_username_not_available);
                                    setSignUpEnabled(false);
                                }
                                lastCheckedUsername = pendingUsername;
                            }
                        } else {
                            usernameAvailableIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A non-blank name shorter than five characters, such as "abc", is marked
                        // unavailable and blocks sign-up. An empty or all-space field just hides
                        // the icon.
                        if (!username.equals("") && !(username.trim().length() <= 0)) {
                            usernameAvailableIcon.setVisibility(View.VISIBLE);
                            setImageResource(usernameAvailableIcon, R.drawable.registration_username_not_available);
                            setSignUpEnabled(false);
                        } else {
                            usernameAvailableIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    usernameAvailableIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordField = (EditText) view.findViewById(R.id.editTextPassword);
        passwordField.setTypeface(primaryTypeface);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length rule uses the trimmed text, but the blocklist check gets the raw
                // text. For example, "      a" (six spaces and a letter) trims to length 1 and is
                // invalid.
                if (s != null && s.toString().trim().length() >= 6) {
                    passwordValid = isPasswordAllowed(s.toString());
                } else {
                    passwordValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        usernameLayout = (RelativeLayout) view.findViewById(R.id.username_layout);
        splitterView = view.findViewById(R.id.splitter_view);

        firstNameField = (EditText) view.findViewById(R.id.editTextFirstName);
        firstNameField.setTypeface(primaryTypeface);

        lastNameField = (EditText) view.findViewById(R.id.editTextLastName);
        lastNameField.setTypeface(primaryTypeface);

        emailField = (EditText) view.findViewById(R.id.editTextEmail);
        emailField.setTypeface(primaryTypeface);

        epayField = (EditText) view.findViewById(R.id.editTextEpay);
        epayField.setTypeface(primaryTypeface);

        confirmPasswordField = (EditText) view.findViewById(R.id.editTextConfirmPassword);
        confirmPasswordField.setTypeface(primaryTypeface);

        usernameAvailableIcon = (ImageView) view.findViewById(R.id.username_available);
        usernameAvailableIcon.setVisibility(View.INVISIBLE);

        // In right-to-left locales the two password fields align to the end, so their text sits on
        // the same side as the other fields.
        if (RtlLocales.isRtl(Locale.getDefault())) {
            passwordField.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            confirmPasswordField.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            passwordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            confirmPasswordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        signUpButton = (Button) view.findViewById(R.id.buttonSingUp);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms box is checked first. Without it, a dialog with empty callbacks
                // appears and no other field is validated.
                if (!termsCheckBox.isChecked()) {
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
                    }, null, getString(R.string.dialog_txt_you_need_to_agree_first), getString(R.string.ok), null);
                    return;
                }
                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();
                String email = emailField.getText().toString();
                // The username is lowercased before the length check and submission. The
                // availability lookup uses the name as typed, as the blur check caches it.
                String username = usernameField.getText().toString().toLowerCase();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                passwordsMatch = passwordsMatch(password, confirmPassword);

                // Every check runs, even after one fails, so all invalid fields get their error
                // marks in one click. Each failure also shows its own short toast.
                boolean anyError = false;

                //then check emails
                if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    anyError = true;
                    showToast(R.string.registration_toast_email_is_not_valid);
                    emailField.setError(getString(R.string.registration_toast_email_is_not_valid));
                }

                if (!passwordValid) {
                    anyError = true;
                    showToast(R.string.registration_toast_password_is_not_valid);
                    passwordField.setError(getString(R.string.registration_toast_password_is_not_valid));
                }

                if (!passwordsMatch) {
                    anyError = true;
                    showToast(R.string.registration_toast_password_confirm_error);
                    confirmPasswordField.setError(getString(R.string.registration_toast_password_confirm_error));
                }

                if (username.length() < 5) {
                    anyError = true;
                    showToast(R.string.registration_toast_username_is_not_valid);
                    usernameField.setError(getString(R.string.registration_toast_username_is_not_valid));
                }

                // An unavailable or unchecked name blocks the submit but adds no field error or
                // toast. The screen relies on the icon shown at blur.
                if (!isUsernameAvailable(usernameField.getText().toString())) {
                    anyError = true;
                }

                if (!anyError) {
                    // The shared profile is changed in place. The create and login calls read it
                    // from AccountManager2, not from these locals.
                    AccountProfile accountProfile = AccountManager2.getInstance().getResponse();
                    accountProfile.setPassword(password);
                    accountProfile.getUser().setFirst_name(firstName);
                    accountProfile.getUser().setLast_name(lastName);
                    accountProfile.getUser().setEmail(email);
                    if (isAccountUpdate) {
                        // In update mode the profile keeps the existing username from the
                        // arguments. The typed, lower-cased name is passed as the new username.
                        accountProfile.getUser().setUsername(RegisterFragment.this.username);
                        claimAccount(accountProfile.getUser(), username, password);
                    } else {
                        accountProfile.getUser().setUsername(username);
                        createPinlessAccount(digitsToken);
                    }
                }
            }
        });

        // Built-in default, used when the preferences hold no privacy-policy address. The
        // terms-of-service address is always read from the preferences.
        String urlPrivacyPolicy = "https://www.app.example/privacy-policy";
        if (UserPreferences.getInstance().getUrlPrivacyPolicy() != null) {
            urlPrivacyPolicy = UserPreferences.getInstance().getUrlPrivacyPolicy();
        }
        termsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxTermsOfUse);
        // Builds HTML with two anchors, one for terms and one for privacy, separated by a line
        // break. The checkbox renders them as spans.
        String privacy = getString(R.string.registration_cb_terms_of_use_first)
                + " <a href=" + UserPreferences.getInstance().getUrlTermsOfService()
                + " >" + getString(R.string.registration_cb_terms_of_use) + "</a>  <br/>" +
                getString(R.string.registration_cb_terms_of_use_privacy) + " <a href=" + urlPrivacyPolicy + " >"
                + getString(R.string.registration_cb_privacy_policy) + "</a>";
        termsCheckBox.setText(HtmlText.toSpanned(privacy));
        termsCheckBox.setMovementMethod(new UrlLinkMovement() {
            @Override
            public void onUrlClicked(String url) {
                // Tapping either link opens it in the app's own web viewer under the terms title
                // instead of toggling the checkbox.
                NavigationManager.getInstance(getActivity()).showWebPageViewer(url, getString(R.string.registration_cb_terms_of_use), false);
            }
        });
        termsCheckBox.setTypeface(secondaryTypeface);
        // Sets the button's first state from current connectivity before any broadcast arrives.
        refreshSignUpButton(NetworkUtils.isNetworkConnected());
    }


    private void setAccountUpdateMode(boolean isAccountUpdate) {
        // The title is the same in both modes. Only the button label, the extra field and the
        // password hints differ.
        titleView.setText(getString(R.string.registration_txt_create_account));
        if (isAccountUpdate) {
            signUpButton.setText(getString(R.string.login_btn_login));
            setViewBackground(usernameLayout, R.color.register_edt_background);
            setViewBackground(epayField, R.drawable.edit_text_rounded_top);
            splitterView.setVisibility(View.VISIBLE);
            epayField.setVisibility(View.VISIBLE);
            // Update mode shows the existing username read-only in the extra field, which takes
            // the rounded top edge from the username row.
            epayField.setText(username);
            passwordField.setHint(R.string.change_password_hint_new_password);
            confirmPasswordField.setHint(R.string.change_password_hint_confirm_new_password);
        } else {
            signUpButton.setText(getString(R.string.registration_btn_sign_up));
            splitterView.setVisibility(View.GONE);
            epayField.setVisibility(View.GONE);
            setViewBackground(usernameLayout, R.drawable.edit_text_rounded_top);
            passwordField.setHint(R.string.registration_edt_password);
            confirmPasswordField.setHint(R.string.registration_edt_password_confirm);
        }
    }


    /**
     * Returns a cached answer for the exact string given. It returns false when the cache is
     * empty. When the cache is non-empty but lacks the name, it also returns false and starts a
     * lookup for the argument-supplied username field. Any exception while reading is logged and
     * treated as unavailable.
     */
    private boolean isUsernameAvailable(String username) {
        boolean isAvailable = false;
        try {
            if ((usernameAvailability != null && !usernameAvailability.isEmpty())) {
                if (usernameAvailability.containsKey(username)) {
                    isAvailable = usernameAvailability.get(username);
                } else {
                    checkUsername(this.username);
                }
            }
        } catch (Exception e) {
            logError("isUsernameAllowed", e);
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Asks the server whether a name is free and updates the icon, the button and the cache from
     * the answer. Both callbacks hide the progress bar first. That step re-enables the button, so
     * the result set right after it decides the final state.
     */
    private void checkUsername(final String username) {
        try {
            setProgressVisibility(View.VISIBLE);
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().checkUsernameAvailable(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    setProgressVisibility(View.INVISIBLE);
                    NameAvailabilityResponse results = (NameAvailabilityResponse) response;
                    usernameAvailableIcon.setVisibility(View.VISIBLE);
                    if (results.isAvailable()) {
                        setImageResource(usernameAvailableIcon, R.drawable.registration_username_available);
                        setSignUpEnabled(true);
                        // Results are stored under the name passed to checkUsername. A name that
                        // was never cached is not added here.
                        if (usernameAvailability.containsKey(username)) {
                            usernameAvailability.put(username, true);
                        }
                    } else {
                        setImageResource(usernameAvailableIcon, R.drawable.registration_username_not_available);
                        setSignUpEnabled(false);
                    }
                    // Marks the name as shown so a later blur with the same text does not repeat
                    // the lookup. This happens after both positive and negative answers.
                    lastCheckedUsername = pendingUsername;
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    setProgressVisibility(View.INVISIBLE);
                    // Only error code 1 with details shows the unavailable icon. Other errors hide
                    // the icon. In both cases the details, if any, appear as a long toast.
                    if (errorCode == 1 && (errorDetails != null && !errorDetails.isEmpty())) {
                        usernameAvailableIcon.setVisibility(View.VISIBLE);
                        setImageResource(usernameAvailableIcon, R.drawable.registration_username_not_available);
                        setSignUpEnabled(false);
                    } else {
                        usernameAvailableIcon.setVisibility(View.INVISIBLE);
                    }
                    if (usernameAvailability.containsKey(username)) {
                        usernameAvailability.remove(username);
                    }
                    showToastMessage(errorDetails);
                }
            }, username);
        } catch (Exception e) {
            setProgressVisibility(View.INVISIBLE);
            logError("verifyUsername", e);
        }
    }


    /**
     * Claims the account under the new credentials and the token from the arguments. The password
     * written into the shared profile is cleared on both server outcomes. Any failure also clears
     * the stored current username and the session, so the user is not left half logged in.
     */
    private void claimAccount(UserAccount account, final String newUsername, final String newPassword) {
        try {
            setProgressVisibility(View.VISIBLE);
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().claimAccount(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    setProgressVisibility(View.INVISIBLE);
                    LinkAccountResult accountResponse = (LinkAccountResult) response;
                    AccountManager2.getInstance().getResponse().setPassword(null);
                    // Claim success skips the login and referral chain and broadcasts at once with
                    // the claim flag set.
                    sendClaimSuccess();
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    setProgressVisibility(View.INVISIBLE);
                    AccountManager2.getInstance().getResponse().setPassword(null);
                    UserPreferences.getInstance().setCurrentUserName("");
                    SessionManager.clearSession();
                    showToastMessage(errorDetails);
                }
            }, account, newUsername, newPassword, accountTempLoginToken);
        } catch (Throwable e) {
            setProgressVisibility(View.INVISIBLE);
            logError("claimAccount", e);
            UserPreferences.getInstance().setCurrentUserName("");
            SessionManager.clearSession();
        }
    }

    /**
     * True only when the first password is non-empty, has at least six raw characters and equals
     * the second exactly. For example, "abc12" twice gives false, while "abc123" twice gives true.
     */
    private boolean passwordsMatch(String password1, String password2) {
        boolean match = false;
        if (password1 != null && password2 != null && !password1.equals("") && password1.length() >= 6) {
            match = password1.equals(password2);
        }
        return match;
    }

    /**
     * The check is an exact, case-sensitive match against each trimmed entry of the
     * blocked-password resource. Any match rejects the password.
     */
    private boolean isPasswordAllowed(String password) {
        boolean passwordValid = true;
        String[] blockedPasswords = getResources().getStringArray(R.array.blocked_pass);
        if (blockedPasswords != null) {
            for (String pass : blockedPasswords) {
                if (pass.trim().equals(password)) {
                    passwordValid = false;
                    break;
                }
            }
        }
        return passwordValid;
    }


    /**
     * Creates the account from the token. On success it records the sign-up, handles invite
     * parameters from the launching intent if the fragment is still attached, then logs in.
     * Failures only toast, so the form stays open to retry.
     */
    public void createPinlessAccount(final String digitsToken) {
        try {
            setProgressVisibility(View.VISIBLE);
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().createPinlessAccount(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    AnalyticsTracker.getInstance().trackSocialSignUp(null);
                    EventTracker.getInstance().trackSignUp(null);
                    setProgressVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        new InviteHelper(getActivity()).handleBranchParams(getActivity().getIntent());
                    }
                    login();
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    setProgressVisibility(View.INVISIBLE);
                    showToastMessage(errorDetails);
                }
            }, digitsToken);
        } catch (Exception e) {
            setProgressVisibility(View.INVISIBLE);
            logError("createPinlessAccount failed", e);
        }
    }

    private void login() {
        try {
            setProgressVisibility(View.VISIBLE);
            // Logs in with the shared profile. Only its success leads on to the referral and
            // login-complete steps.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().loginPinlessAccount(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    setProgressVisibility(View.INVISIBLE);
                    acceptReferral();
                    onLoginComplete();
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    setProgressVisibility(View.INVISIBLE);
                    // An empty message from the server becomes the generic login-failed text. A
                    // null message stays null, so no toast appears, but the failure broadcast is
                    // still sent.
                    if (errorDetails != null && errorDetails.equalsIgnoreCase("")) {
                        errorDetails = PrimoApplication.getInstance().getApplicationContext().getString(R.string.login_toast_err_login_failed);
                    }

                    showToastMessage(errorDetails);
                    sendLoginFailure();
                }
            }, AccountManager2.getInstance().getResponse());

        } catch (Exception e) {
            setProgressVisibility(View.INVISIBLE);
            logError("login", e);
            showToast(R.string.login_toast_err_login_failed);
            sendLoginFailure();
        }
    }

    /**
     * Success and claim success use the same action and differ only in the claim extra, so one
     * receiver can handle both outcomes.
     */
    private void sendLoginSuccess() {
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                sendBroadcast(new Intent()
                        .setAction("com.primo.mobile.android.app.userLoginSucc")
                        .putExtra("registration", true)
                        .putExtra("claim", false));
    }

    private void sendClaimSuccess() {
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                sendBroadcast(new Intent()
                        .setAction("com.primo.mobile.android.app.userLoginSucc")
                        .putExtra("registration", true)
                        .putExtra("claim", true));
    }

    private void sendLoginFailure() {
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                sendBroadcast(new Intent()
                        .setAction("com.primo.mobile.android.app.userLoginFail")
                        .putExtra("registration", true));
    }

    /**
     * With a session token, the referral is confirmed on the server. Success and error alike clear
     * the token and auth key and mark the step done, so a failed referral never blocks login.
     * Without a token, the step completes at once.
     */
    private void acceptReferral() {
        if (AccountManager2.getInstance().getSessionToken() != null) {
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().confirmReferral(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    AccountManager2.getInstance().setSessionToken(null);
                    AccountManager2.getInstance().setAuthKey(null);
                    AnalyticsTracker.getInstance().trackEvent("Referral Accepted");
                    EventTracker.getInstance().trackEvent("Referral Accepted");
                    referralAccepted = true;
                    finishIfReady();
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    AccountManager2.getInstance().setSessionToken(null);
                    AccountManager2.getInstance().setAuthKey(null);
                    referralAccepted = true;
                    finishIfReady();
                }
            });
        } else {
            referralAccepted = true;
            finishIfReady();
        }
    }

    /**
     * Called by both the referral step and onLoginComplete. Whichever of the two finishes second
     * finds both flags set and sends the success broadcast.
     */
    private void finishIfReady() {
        if (isReady()) {
            setProgressVisibility(View.INVISIBLE);
            sendLoginSuccess();
        }
    }

    private boolean isReady() {
        return loggedIn && referralAccepted;
    }


    private void onLoginComplete() {
        loggedIn = true;
        finishIfReady();
        // A non-empty push registration id is logged and makes the socket manager register again
        // for the new account.
        String regId = GcmRegistrationManager.getInstance().getRegistrationId();
        if (regId.length() > 0) {
            logInfo(getString(R.string.login_toast_gcm_id) + regId);
            PpsWebSocketManager2.getInstance().reRegister();
        }
    }

    /**
     * Takes any drawable resource id. Update mode passes both a color and a shaped drawable here.
     */
    private void setViewBackground(View view, int color) {
        view.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), color));
    }

    private void setImageResource(ImageView imageView, int resource) {
        imageView.setImageDrawable(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), resource));
    }

    private void showToast(int messageId) {
        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Null or empty messages are dropped, so error callbacks can pass server details unchecked.
     */
    private void showToastMessage(String errorMessage) {

        if (errorMessage == null || errorMessage.isEmpty()) {
            return;
        }

        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private void logInfo(String message) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, RegisterFragment.class.getSimpleName(), message);
    }

    private void logError(String methodName, Throwable e) {
        LogManager.getInstance().logWithCodeError(1, -1, RegisterFragment.class.getSimpleName(), methodName, e);
    }


    private void refreshSignUpButton(boolean isNetworkConnected) {
        setSignUpEnabled(isNetworkConnected);
    }

    /**
     * Does nothing once the fragment is detached, so late callbacks do not touch its views.
     * Showing progress disables sign-up. Hiding it enables sign-up whenever the network is up.
     */
    private void setProgressVisibility(int visibility) {
        if (isAdded()) {
            progressBar.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                setSignUpEnabled(false);
            } else {
                setSignUpEnabled(true);
            }
        }
    }

    /**
     * The button is enabled only when asked and the device is connected, and a disabled button is
     * dimmed to 40% opacity. For example, setSignUpEnabled(true) while offline leaves the button
     * disabled and dimmed.
     */
    private void setSignUpEnabled(boolean enabled) {
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected();
        signUpButton.setEnabled(enabled && isNetworkConnected);
        if (!enabled || !isNetworkConnected) {
            signUpButton.setAlpha(0.4f);
        } else {
            signUpButton.setAlpha(1f);
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                // A missing state extra counts as connected. The button then still checks actual
                // connectivity in setSignUpEnabled.
                boolean isNetworkConnected = intent.getBooleanExtra("com.primo.mobile.android.app.networkState", true);
                refreshSignUpButton(isNetworkConnected);
            }
        }
    }
}
