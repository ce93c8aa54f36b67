/*
 * Collects a phone number and signs the user up with it by SMS code. On creation it asks for
 * READ_PHONE_STATE to prefill the number and store the SIM country ISO under "IS". Confirming
 * validates the input, asks for RECEIVE_SMS and, once granted, validates again and runs the SIGNUP
 * task with the number held in signupRequest. onPostExecute reads the server reply: a verified
 * phone finishes login right away, while otherwise the request is saved and OtpActivity is opened
 * for a result. RESULT_OK from that screen also finishes login, which initializes the module and
 * restarts SplashActivity with "isFirstLogin".
 */
package com.belmelio.datarewards.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.model.SignUpModel;
import com.belmelio.datarewards.model.SignupRequest;
import com.belmelio.datarewards.util.AppUtil;
import com.belmelio.datarewards.util.phonefield.PhoneInputLayout;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.rest.TaskRequests;
import simplifii.framework.util.Preferences;

/**
 * Activity which allows inserting a phone number for SMS-based authentication.
 *
 */
public class LoginActivity extends BaseActivity {
    private Button confirmButton;


    private PhoneInputLayout phoneInput;
    /**
     * Shared sign-up state: it gets the Android ID at setup, the number on each successful
     * validation, and is saved before the OTP screen reads it back.
     */
    private SignupRequest signupRequest;

    private void setUp() {
        initViews();
    }

    /**
     * Fills a phone number into the phone number field if it isn't empty.
     *
     * @param phone The phone number in any format.
     */
    private void prefillPhone(final String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setPhoneNumber(phone);
        }
    }
    private void initViews() {
        confirmButton = (Button) findViewById(AppResources.id.btn_confirm);
        phoneInput = (PhoneInputLayout)findViewById(AppResources.id.phone_input_layout);
        // The field starts on the US country until the user picks another one.
        phoneInput.setDefaultCountry("US");
        int textColor = ContextCompat.getColor(this, android.R.color.white);
        phoneInput.setTextColor(textColor);

        signupRequest = new SignupRequest();
        signupRequest.setAndroidId(AppUtil.getAndroidId(this));
        setOnClickListener(AppResources.id.btn_confirm);
        // The permission is requested on every creation; the number is prefilled only when the
        // permission is granted and the device reports a non-empty number.
        requestPhonePermission();
    }

    private void requestSmsPermission() {
        new TedPermission(this)
                .setPermissions(Manifest.permission.RECEIVE_SMS)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The SIGNUP request is sent only after RECEIVE_SMS is granted, so the
                        // code SMS can be caught by OtpActivity's receiver. onConfirm validates
                        // again before sending.
                        onConfirm();
                    }
                }).check();
    }

    private void requestPhonePermission() {
        new TedPermission(this)
                .setPermissions(Manifest.permission.READ_PHONE_STATE)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Pre-fill phone number if possible
                        String phoneNumber = AppUtil.getPhoneNumber(LoginActivity.this);
                        String countryCode = AppUtil.getCountryIso(LoginActivity.this);
                        // Stored before the prefill, whether or not a phone number is available.
                        Preferences.putString("IS", countryCode);
                        prefillPhone(phoneNumber);
                    }
                }).check();
    }

    /**
     * Requests the code for the entered phone number once the SMS permission is granted.
     */
    private void onConfirm() {
        if (validateInput())
            requestOtp();
    }

    /**
     * Besides checking the input, a valid number is written into signupRequest, so later steps
     * read the number from there rather than from the view.
     */
    private boolean validateInput() {
        boolean validate = false;
        if (phoneInput.isValid()) {
            String phoneNumber = phoneInput.getPhoneNumber();
            signupRequest.setNumber(phoneNumber);
            // The country code is stored as an empty string; only the number returned by
            // getPhoneNumber is sent.
            signupRequest.setCountryCode("");
            validate = true;
        } else
            if (phoneInput.getCountryCode() == 0) {
                showToast(AppResources.string.error_country_code);
            }else {
                showToast(AppResources.string.error_number);
            }
            return validate;
    }

    private void requestOtp() {
        // Hides any earlier no-internet warning; onInternetException shows it again if the request
        // fails for lack of connection.
        hideVisibility(AppResources.id.lay_internet_warn);
        Preferences.putString("countryCode", signupRequest.getCountryCode());
        Preferences.putString("Phone", signupRequest.getNumber());
        // The SIGNUP task is handled in onPostExecute. The parameters are the app UUID, the package
        // name and the number.
        executeTask(TaskRequests.SIGNUP, SignUpModel.class, DataRewardsModule.getAppUuid(), getApplicationContext().getPackageName(), signupRequest.getNumber());
    }

    /**
     * Both login paths end here: a phone already verified at sign-up, and RESULT_OK from
     * OtpActivity. The new SplashActivity task replaces this screen.
     */
    private void completeLogin() {
            DataRewardsModule.initAfterOTP();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFirstLogin", true);
            SplashActivity.start(LoginActivity.this, bundle);
    }


    private void openOtpScreen(){
        // Saved before the OTP screen starts, because OtpActivity reads the request through
        // SignupRequest.getRunningInstance().
        signupRequest.saveRequest();
        startActivityForResult(new Intent(this, OtpActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK counts. If OtpActivity is closed without verifying, the user stays on
        // this screen. The request code is not checked.
        if (resultCode == Activity.RESULT_OK)
            completeLogin();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.btn_confirm) {
            // Validating before asking for the permission keeps the permission prompt from
            // appearing for bad input.
            if(validateInput()){
                requestSmsPermission();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_login);
        setUp();

    }

    @Override
    protected void onInternetException() {
        showVisibility(AppResources.id.lay_internet_warn);
    }

    @Override
    public void onPostExecute(Object task, int taskCode, Object... params) {
        super.onPostExecute(task, taskCode, params);
        // A null task means the request produced no model, so only a server error is shown.
        if (task == null) {
            showToast(AppResources.string.server_error);
            return;
        }
        SignUpModel signUpModel;
        switch (taskCode) {
            case TaskRequests.SIGNUP:
                signUpModel = (SignUpModel) task;
                if (signUpModel != null) {
                    showToast(signUpModel.getMessage());
                    // The user ID is stored only when data came back, but the token is stored in
                    // every case, even if null.
                    if (signUpModel.getData() != null)
                        Preferences.putString("user_id", signUpModel.getData().get_id());
                    Preferences.putString("user_token", signUpModel.getToken());
                    // There are three outcomes. Phone data that is verified marks the user logged
                    // in and finishes. Phone data that is not verified opens the OTP screen. No
                    // phone data with a true status also opens the OTP screen. Any other reply
                    // leaves the user here with only the message toast.
                    if (signUpModel.getData() != null && signUpModel.getData().getPhone() != null) {
                        if (signUpModel.isPhoneVerified()) {
                            Preferences.putBoolean("isUserLoggedIn", true);
                            completeLogin();
                        } else {
                            openOtpScreen();
                        }
                    } else if (signUpModel.getStatus()) {
                        openOtpScreen();
                    }
                }
                break;
            default:
        }
    }

}
