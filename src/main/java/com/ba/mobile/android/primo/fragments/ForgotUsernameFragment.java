/*
 * Collects a mobile number and/or an email address and asks the account API to recover the
 * username. The dial code put in front of the number belongs to the selected country. That country
 * is either detected from the network country, when the phone-state permission allows, or picked
 * in a dialog listing the country cache's names. Detection waits for the cache to finish loading
 * when it is not ready yet. Typing strips whitespace from the number and calls refreshButtonState.
 * The API reply is shown in a dialog, and on success pressing OK leaves the screen.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.account.CountryCache;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.RecoverUsernameResponse;
import com.ba.mobile.android.primo.callback.PauseResumeListener;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Locale;

public class ForgotUsernameFragment extends BaseFormFragment {

    private TextView titleView;
    private TextView countryDialCodeView;
    private TextView countryNameView;
    private EditText mobileNumberField;
    private EditText emailField;

    /**
     * Dial code of the selected country. It stays null until a country is picked or detected, and
     * in that case the number is sent without a prefix.
     */
    private String dialCode;
    /**
     * Both values are captured at submit time; mobileNumber holds the number with the dial code
     * already in front.
     */
    private String email;
    private String mobileNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_forgot_username, container, false);
        // Touches the cache singleton before initViews asks whether it is loaded and possibly
        // registers a listener on it.
        CountryCache.getInstance();
        initViews(v);
        configureSoftInput();
        return v;
    }

    private void initViews(View v) {

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        submitButton = (Button) v.findViewById(R.id.buttonSubmit);
        submitButton.setTypeface(boldTypeface);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Either field may be empty here, because isInputValid only requires one of them
                // to have text.
                email = emailField.getText().toString();
                mobileNumber = mobileNumberField.getText().toString();
                // The dial code is added only when a number was typed, so an email-only request
                // sends an empty number rather than a bare dial code. For example, dial code "X"
                // and field "123" send "X123".
                if (!mobileNumber.isEmpty()) {
                    mobileNumber = (dialCode != null ? dialCode : "") + mobileNumber;
                }
                // Both callback paths hide the progress first, whatever the outcome.
                showProgress();

                AccountManager2.getInstance().recoverUsername(new ApiCallback() {

                    @Override
                    public void onSuccess(ApiResponse apiResponse) {

                        hideProgress();
                        // The cast assumes recoverUsername always delivers a
                        // RecoverUsernameResponse.
                        RecoverUsernameResponse response = (RecoverUsernameResponse)apiResponse;
                        if (response.isSuccess()) {
                            // Passing true makes OK press back, so the user leaves the screen
                            // after a successful request.
                            showMessageDialog(response.getMessage(), true);
                        } else {
                            try {
                                // Only the first user error is shown. A null or empty error list
                                // throws here; the exception is caught and logged, and no dialog
                                // appears.
                                showMessageDialog(apiResponse.getUser_errors().get(0), false);
                            } catch (Exception e) {
                                LogManager.getInstance().logWithCodeError(1, -1, "ForgotUsernameFragment", "getRecoverUsername", e);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                        hideProgress();
                        // A null or empty message leaves the user with only the progress hidden
                        // and no dialog.
                        if (errorMsg != null && !errorMsg.equals("")) {
                            showMessageDialog(errorMsg, false);
                        }
                    }
                }, email, mobileNumber);
            }
        });

        titleView = (TextView) v.findViewById(R.id.forgot_userneme_title);
        titleView.setTypeface(secondaryTypeface);
        countryDialCodeView = (TextView) v.findViewById(R.id.textViewCountryNumber);
        countryDialCodeView.setTypeface(boldTypeface);
        // The dial code, the country name and the arrow icon all open the same picker.
        countryDialCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });
        countryNameView = (TextView) v.findViewById(R.id.editTextCountryCode);
        countryNameView.setTypeface(primaryTypeface);
        countryNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        ImageView listIndicator= (ImageView) v.findViewById(R.id.imageViewCountryList);

        // The arrow is turned around in right-to-left locales to match the mirrored layout.
        if (RtlLocales.isRtl(Locale.getDefault())) {
            listIndicator.setRotation(180);
        }

        listIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        mobileNumberField = (EditText) v.findViewById(R.id.editTextMobileNumber);
        mobileNumberField.setTypeface(primaryTypeface);
        mobileNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus strips whitespace from the number; gaining focus restyles the
                    // field with the active flag set.
                    formatMobileNumber();
                } else {
                    styleInputField(mobileNumberField, getString(R.string.registration_edt_mobile_number), true);
                }
            }
        });
        mobileNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // formatMobileNumber may call setText, which fires this watcher again. The second
                // pass finds nothing to strip, so it stops: "12 34" becomes "1234", and the repeat
                // call leaves it alone.
                formatMobileNumber();
                refreshButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mobileNumberField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the touch continue to the EditText, so focus and cursor
                // placement still happen.
                styleInputField(mobileNumberField, getString(R.string.registration_edt_mobile_number), true);
                return false;
            }

        });

        emailField = (EditText) v.findViewById(R.id.editTextEmail);
        emailField.setTypeface(primaryTypeface);
        // The email field uses the base class watcher, while the number field has its own watcher
        // that also formats the text.
        attachTextWatcher(emailField);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    styleInputField(emailField, getString(R.string.email), true);
                }
            }
        });

        emailField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                styleInputField(emailField, getString(R.string.email), true);
                return false;
            }

        });
        refreshButtonState();
        // If the cache is already loaded the country is detected now; otherwise detection waits
        // for the listener's onPause callback.
        if (CountryCache.getInstance().isLoaded()) {
            detectCountry();
        } else {
            // Detect the country once the country list has been loaded
            CountryCache.getInstance().addListener(new PauseResumeListener() {

                @Override
                public void onPause() {

                    // The fragment may have been detached before loading finished, so detection
                    // runs only while it is still attached.
                    if (isAdded()) {
                        detectCountry();
                    }
                }

                @Override
                public void onResume() {

                }
            });
        }
    }

    /**
     * Does nothing when the fragment is detached. finishOnOk is checked together with isAdded
     * again at click time, because the dialog can outlive the fragment.
     */
    private void showMessageDialog(String message, final boolean finishOnOk) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (finishOnOk && isAdded()) {
                        getActivity().onBackPressed();
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * The list shows the cache's country names. A choice is mapped back to a country code by its
     * name, so getCodeForName must recognise every name that getCountryNames returns.
     */
    private void showCountryPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_selectable_list_item);
        ArrayList<?> list = CountryCache.getInstance().getCountryNames(true);
        int size = list.size();
        for (int count = 0; count < size; count++) {
            adapter.add(list.get(count).toString());
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = adapter.getItem(which);
                String code = CountryCache.getInstance().getCodeForName(name);
                selectCountry(code);
            }
        });
        builder.show();
    }

    /**
     * Removes all whitespace, not just leading and trailing spaces. setText is called only when
     * something changed, which is what ends the text-watcher loop.
     */
    private void formatMobileNumber() {
        String beforeFormat = mobileNumberField.getText().toString();
        if (!beforeFormat.equalsIgnoreCase("")) {
            String formated = beforeFormat.replaceAll("\\s+", "");
            if (!formated.equals(beforeFormat)) {
                mobileNumberField.setText(formated);
            }
        }
    }

    /**
     * Updates the name view, the dial-code view and the dialCode field together, so the field sent
     * on submit matches what is shown.
     */
    private void selectCountry(String countryCode) {
        countryNameView.setText(CountryCache.getInstance().getNameForCode(countryCode));
        dialCode = CountryCache.getInstance().getCallCodeForCountry(countryCode);
        countryDialCodeView.setText(dialCode);
    }

    /**
     * The network ISO code is passed through a Locale so that getCountry returns it upper-cased,
     * e.g. "gb" becomes "GB". An empty result leaves the current country unchanged.
     */
    private void detectCountry() {
        if (PermissionManager.getInstance().checkPhoneStatePermission(getActivity())) {
            String countryISO = NetworkUtils.getNetworkCountryIso();
            Locale loc = new Locale("", countryISO);
            String countryCode = loc.getCountry();
            if (countryCode != null && !countryCode.equals("")) {
                selectCountry(countryCode);
            }
        } else {
            // If the permission is denied nothing is selected, and the number is sent without a
            // dial code unless the user picks a country.
            PermissionManager.getInstance().requestPhoneStatePermission(getActivity(), 154, new PermissionResultListener() {

                @Override
                public void onGranted(int requestCode) {

                    String countryISO = NetworkUtils.getNetworkCountryIso();
                    Locale loc = new Locale("", countryISO);
                    String countryCode = loc.getCountry();
                    if (countryCode != null && !countryCode.equals("")) {
                        selectCountry(countryCode);
                    }
                }

                @Override
                public void onDenied(int requestCode) {}
            });
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        refreshButtonState();
    }

    @Override
    protected boolean isInputValid() {
        // Valid when the fragment is attached and at least one of the two fields has text.
        return isAdded() && (!mobileNumberField.getText().toString().isEmpty() || !emailField.getText().toString().isEmpty());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard for whichever field holds focus when the view is torn down.
        if (emailField.isFocused()) {
            hideKeyboard(emailField);
        } else if (mobileNumberField.isFocused()) {
            hideKeyboard(mobileNumberField);
        }
    }
}
