/*
 * Requests a password reset for a username the user types. Submit lowercases the username and
 * sends it to the account API. On success, the reply's email and SMS flags choose the message that
 * is passed, together with the username, to the login-password screen through the navigation
 * manager. On failure, a toast is shown. The base class text watcher refreshes the submit button
 * as the user types.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ResetPasswordResponse;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.primo.mobile.android.app.R;

public class ResetPasswordFragment extends BaseFormFragment {

    private TextView titleView;
    private EditText usernameField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_reset_password, container,false);

        initViews(v);
        configureSoftInput();

        return v;
    }

    private void initViews(View v) {

        titleView = (TextView) v.findViewById(R.id.forgot_password_title);
        titleView.setTypeface(secondaryTypeface);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        submitButton = (Button) v.findViewById(R.id.buttonSubmit);
        submitButton.setTypeface(boldTypeface);

        usernameField = (EditText) v.findViewById(R.id.editTextUsername);
        // The input type comes from DeviceUtils rather than being fixed in the layout.
        usernameField.setInputType(DeviceUtils.getInputType());
        // The field starts in its inactive style until it is touched or focused.
        styleInputField(usernameField, getString(R.string.username), false);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toLowerCase() without arguments uses the device's default locale.
                final String username = usernameField.getText().toString().toLowerCase();
                submitReset(username);
            }
        });

        usernameField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                styleInputField(usernameField, getString(R.string.username), true);
                return false;
            }

        });

        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    styleInputField(usernameField, getString(R.string.username), true);
                } else {
                    styleInputField(usernameField, getString(R.string.username), false);
                    hideKeyboard(usernameField);
                }
            }
        });

        attachTextWatcher(usernameField);
        refreshButtonState();
    }

    private void submitReset(final String username) {
        try {
            showProgress();
            // Everything after showProgress runs inside the try. A synchronous exception hides the
            // progress and is logged, instead of leaving the spinner running.
            AccountManager2.getInstance().resetPinlessAccountPassword(new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse apiResponse) {

                    hideProgress();
                    // getString and getActivity need an attached fragment, so a reply that arrives
                    // after detach is ignored apart from hiding the progress.
                    if (isAdded()) {
                        ResetPasswordResponse response = (ResetPasswordResponse)apiResponse;
                        if (response != null && response.isSuccess()) {
                            // Checked in order: both channels, email only, SMS only. A successful
                            // reply with neither flag set still gets the failure text, e.g.
                            // sent_email true and sent_sms false gives the email message.
                            String message = response.isSent_email() && response.isSent_sms()?
                                    getString(R.string.forgot_password_txt_send_to_sms_and_email)
                                    : response.isSent_email()?
                                    getString(R.string.forgot_password_txt_send_to_email)
                                    : response.isSent_sms()?
                                    getString(R.string.forgot_password_txt_send_to_sms)
                                    : getString(R.string.forgot_password_txt_failed);

                            // Moves to the login-password screen with the username prefilled and
                            // the chosen message.
                            NavigationManager.getInstance(getActivity()).showLoginPassword(username, message);
                        } else {
                            showToastResource(R.string.forgot_password_txt_failed);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                    hideProgress();
                    // The application context lets the toast show even if the fragment has been
                    // detached. errorMsg is shown unchanged.
                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }, username);
        } catch (Exception e) {
            hideProgress();
            // The log entry uses the tag "ForgotPasswordFragment", not this class name.
            LogManager.getInstance().logWithCodeError(1, -1, "ForgotPasswordFragment", "resetPinlessAccountPassword", e);
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        refreshButtonState();
    }

    @Override
    protected boolean isInputValid() {
        // Besides returning the result, every validity check resets the field to its inactive
        // style.
        styleInputField(usernameField, getString(R.string.username), false);
        return isAdded() && !usernameField.getText().toString().isEmpty();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard for the username field regardless of which view has focus.
        hideKeyboard(usernameField);
    }
}
