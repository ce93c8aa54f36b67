/*
 * Takes the SMS code for the running sign-up. The code can come from the PIN view, from the
 * completion listener or from an SMS broadcast, and every path goes through submitOtp to the
 * VERIFY_OTP task. A 30-second countdown shows on the resend label. When it ends, the label
 * becomes clickable; clicking it detaches the label, re-sends SIGNUP and restarts the countdown.
 * Each task first refreshes the no-internet warning through the overridden executeTask.
 * onPostExecute stores the login keys on success and calls finishWithResult only for a verified
 * phone. onDestroy releases the SMS receiver and the timer.
 */
package com.belmelio.datarewards.activity;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dpizarro.pinview.library.PinView;
import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.model.SignUpModel;
import com.belmelio.datarewards.model.SignupRequest;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.rest.TaskRequests;
import simplifii.framework.util.CommonUtil;
import simplifii.framework.util.Preferences;

/**
 * Verifies the SMS code with VERIFY_OTP and can resend it with SIGNUP. It reports RESULT_OK to the
 * caller once the phone is verified.
 */
public class OtpActivity extends BaseActivity {
    /**
     * Countdown length before resend is offered. The "00:ss" label format in onTick assumes it
     * stays below 60.
     */
    private int resendSeconds = 30;
    private Button otpButton;
    private PinView pinView;
    private TextView closeLabel;
    private TextView resendLabel;
    private CountDownTimer resendTimer;
    private SignupRequest signupRequest;
    /**
     * Created only inside registerSmsReceiver, which registers it right away. A non-null value
     * therefore means it needs unregistering in onDestroy.
     */
    private SMSListener smsListener;

    private void submitOtp(final String otp) {
        // The request can be null when no sign-up was saved by LoginActivity. The code is then
        // rejected with a toast instead of being sent.
        if (signupRequest == null) {
            showToast(AppResources.string.error_invalid_sms);
            return;
        }
        executeTask(TaskRequests.VERIFY_OTP, SignUpModel.class, DataRewardsModule.getAppUuid(), otp);
    }

    @Override
    public AsyncTask executeTask(int taskCode, Object... params) {
        // The warning is updated before the task starts, so it reflects connectivity at the time
        // of each SIGNUP or VERIFY_OTP request.
        updateUIElements();
        return super.executeTask(taskCode, params);
    }

    /**
     * The general onclick listener for all view of this {@link Activity}.
     *
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == AppResources.id.btn_otp) {
            submitOtp(pinView.getPinResults());
        } else
            if (id == AppResources.id.tv_resend_code) {
                // Detached so the code cannot be re-sent repeatedly. The timer's onFinish attaches
                // the listener again after the next countdown.
                resendLabel.setOnClickListener(null);
                resendOtp();
                startResendTimer();
            } else
                if (id == AppResources.id.tv_enter_otp) {
                    // This label shows the phone number. Tapping it finishes with no result, so
                    // LoginActivity does not complete the login.
                    finish();
                }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_otp);
        otpButton = (Button) findViewById(AppResources.id.btn_otp);
        pinView = (PinView) findViewById(AppResources.id.pinView);
        // A fully entered PIN is submitted without pressing the button, after the keyboard is
        // hidden.
        pinView.setOnCompleteListener(new PinView.OnCompleteListener() {
            @Override
            public void onComplete(boolean valid, String text) {
                hideKeyBoard();
                submitOtp(text);
            }
        });
        closeLabel = (TextView) findViewById(AppResources.id.tv_enter_otp);
        resendLabel = (TextView) findViewById(AppResources.id.tv_resend_code);

        // Starts the first countdown, so the resend option is not available at first.
        showPhoneNumber();

        // May be null. submitOtp and resendOtp check for that before sending anything.
        signupRequest = SignupRequest.getRunningInstance();
        // The resend label is left out on purpose; it only gets this activity as its listener when
        // the countdown finishes.
        setOnClickListener(AppResources.id.btn_otp, AppResources.id.tv_enter_otp);
        // Without RECEIVE_SMS no receiver is registered, and the code must be typed.
        if (hasSmsPermission()) {
            registerSmsReceiver();
        }
    }

    /**
     * @return True if the app has the necessary permission to receive SMS.
     */
    private boolean hasSmsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the phone number of the current sign-up and starts the resend timer.
     */
    @SuppressWarnings("ConstantConditions")
    private void showPhoneNumber() {

        SignUpModel signUpModel = SignUpModel.getInstance();
        if (signUpModel != null) {
            // Without a current SignUpModel the label keeps its layout text.
            closeLabel.setText(CommonUtil.formatPhoneNumber(signUpModel.getCompletePhoneNumber()));
        }
        startResendTimer();
    }

    /**
     * Starts a timer until the Resend Code button will appear.
     */
    private void startResendTimer() {
        // Cancelling the old timer stops two countdowns from writing to the same label after a
        // resend.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        // Runs 30 000 ms with a tick every 1000 ms.
        resendTimer = new CountDownTimer(resendSeconds * 1000, 1000) {
            @Override
            public void onFinish() {
                resendLabel.setText(AppResources.string.resend_code);
                resendLabel.setOnClickListener(OtpActivity.this);
            }

            @Override
            public void onTick(long l) {
                // Example: 9500 ms left becomes 9 after integer division. It is padded to "09" and
                // shown as "00:09"; 25 000 ms shows "00:25".
                l = l / 1000;
                String s = l + "";
                if (l < 10) {
                    s = "0" + s;
                }
                resendLabel.setText("00:" + s);
            }
        };
        resendTimer.start();
    }

    /**
     * Resends the SMS verification code.
     */
    private void resendOtp() {
        if (signupRequest == null) {
            showToast(AppResources.string.server_error);
            return;
        }
        executeTask(TaskRequests.SIGNUP, SignUpModel.class, DataRewardsModule.getAppUuid(), getApplicationContext().getPackageName(), signupRequest.getNumber());
    }

    /**
     * Indicates that we've successfully verified the phone number to the caller.
     */
    private void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Registers the SMS receiver to autofill the SMS verification code.
     */
    private void registerSmsReceiver() {
        // Kept across calls, so any second registration reuses the same receiver object.
        if (smsListener == null) {
            smsListener = new SMSListener(new SMSListener.SmsCallback() {
                @Override
                public void onSmsReceived(final String text) {
                    // Immediately set code
                    pinView.setSplit(text);
                    submitOtp(text);
                }
            });
        }

        registerReceiver(smsListener, buildSmsFilter());
    }

    /**
     * @return An intent filter for receiving SMS.
     */
    private IntentFilter buildSmsFilter() {
        return new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped when permission was missing, because then no receiver was ever created or
        // registered.
        if (smsListener != null) {
            unregisterReceiver(smsListener);
        }
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }
    /**
     * Shows the internet warning when there is no connection, otherwise hides it.
     */
    @Override
    protected void updateUIElements() {

        // Called from executeTask before every request, not only on connection errors.
        boolean isInternet = CommonUtil.isNetworkAvailable(this);
        if (!isInternet) {
            showVisibility(AppResources.id.lay_internet_warn);
        }
        else{
            hideVisibility(AppResources.id.lay_internet_warn);
        }

    }
    @Override
    public void onPostExecute(Object task, int taskCode, Object... params) {
        super.onPostExecute(task, taskCode, params);
        if (task == null) {
            showToast(AppResources.string.server_error);
            return;
        }
        SignUpModel signUpModel;
        // SIGNUP resends the code, VERIFY_OTP verifies it
        switch (taskCode) {
            // The resend reply: a true status stores the login keys and finishes only for a
            // verified phone. A false status clears the PIN and shows the server message.
            case TaskRequests.SIGNUP:
                signUpModel = (SignUpModel) task;
                if (signUpModel != null) {
                    if (signUpModel.getStatus()) {
                        showToast(signUpModel.getMessage());
                        Preferences.putBoolean("IsUserLoggedIn", true);
                        Preferences.putString("user_id", signUpModel.getData().get_id());
                        Preferences.putString("user_token", signUpModel.getToken());
                        if (signUpModel.getData() != null && signUpModel.getData().getPhone() != null && signUpModel.isPhoneVerified())
                                finishWithResult();
                    } else {
                        // On a failure the PIN is cleared so the next code can be entered or
                        // auto-filled from scratch.
                        if (pinView != null) {
                            pinView.clear();
                        }
                        showToast(signUpModel.getMessage());
                    }
                }
                break;
            // Verification reply: success stores the logged-in flag, user ID and token before the
            // verified check.
            case TaskRequests.VERIFY_OTP:
                signUpModel = (SignUpModel) task;
                if (signUpModel != null) {
                    if (signUpModel.getStatus()) {
                        Preferences.putBoolean("isUserLoggedIn", true);
                        Preferences.putString("user_id", signUpModel.getData().get_id());
                        Preferences.putString("user_token", signUpModel.getToken());
                        // Same rule as the resend: a true status alone does not finish the activity.
                        if (signUpModel.getData() != null && signUpModel.getData().getPhone() != null && signUpModel.isPhoneVerified()) {
                            finishWithResult();
                        }
                    } else {
                        // A rejected code clears the entered digits and shows the server's reason.
                        if (pinView != null) {
                            pinView.clear();
                        }
                        showToast(signUpModel.getMessage());
                    }
                }
                break;
        }
    }

}
