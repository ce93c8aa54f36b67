/*
 * Asks the user to pick a gender with a radio group and saves it through
 * updatePinlessAccountGender on the api-side AccountManager2. Any radio change reveals and enables
 * the save button. Saving shows a progress bar and blocks further taps until the call answers. On
 * a successful response the cached user in the account-package AccountManager2 is updated,
 * analytics records the value and the result listener gets true. On either outcome the dialog then
 * closes.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.callback.BooleanCallback;
import com.primo.mobile.android.app.R;

public class GenderDialogFragment extends BaseDialogFragment {

    public static final String TAG;

    static {
        TAG = "";
    }

    private RadioGroup genderRadioGroup;
    private Button saveButton;
    private ProgressBar progressBar;
    private String selectedGender = null;
    private BooleanCallback resultListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_gender_reward, container, false);
        bindViews(v);
        setHasOptionsMenu(false);
        if (this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return v;
    }

    private void bindViews(View v) {
        TextView titleTxt = (TextView) v.findViewById(com.zendesk.sdk.R.id.title);
        titleTxt.setTypeface(titleTypeface);

        PrimoApplication.getInstance().getRegularTypeface();
        saveButton = (Button) v.findViewById(R.id.edit_gender_btn_save);
        saveButton.setTypeface(buttonTypeface);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        genderRadioGroup = (RadioGroup) v.findViewById(R.id.gender_radio);
        // The save button becomes enabled and visible on any checked change, even for an id not
        // matched above. In that case selectedGender keeps its previous value.
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.male_radio_btn) {
                    selectedGender = "";
                } else if (checkedId == R.id.female_radio_btn) {
                    selectedGender = "";
                }
                saveButton.setEnabled(true);
                saveButton.setVisibility(View.VISIBLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedGender starts null, so a tap before any matching radio change does
                // nothing.
                if (selectedGender != null) {
                    saveGender(selectedGender);
                }
            }
        });
    }

    private void saveGender(final String gender) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            // Blocks repeat taps while the request is in flight. Each callback and the catch block
            // restore clickability when the fragment is still added.
            saveButton.setClickable(false);

            // This AccountManager2 is the api.account one. The imported account-package one is
            // used only to update the cached user.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountGender(new ApiCallback() {

                @Override
                public void onSuccess(final ApiResponse result) {
                    final PinlessFieldsResponse response = (PinlessFieldsResponse) result;
                    // The response may arrive after detachment, so views are touched only while
                    // the fragment is added. The profile update, tracking and listener call do not
                    // depend on that.
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }
                    // resultListener only ever receives true. A failed response or an error closes
                    // the dialog without calling it.
                    if (response.isSuccess()) {
                        AccountManager2.getInstance().getResponse().getUser().setGender(gender);
                        AnalyticsTracker.getInstance().trackGender(gender);
                        if (resultListener != null) {
                            resultListener.onResult(true);
                        }
                    }
                    dismissSafely();
                }

                @Override
                public void onError(int code, String message) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }
                    // showToast skips null or empty messages. It uses the application context, so
                    // the fragment need not be attached.
                    showToast(message);
                    dismissSafely();
                }
            }, gender);

        } catch (Throwable x) {
            // Anything thrown while starting the request restores the button and hides the
            // progress bar. Unlike the callback paths, the dialog stays open here.
            if (isAdded()) {
                progressBar.setVisibility(View.INVISIBLE);
                saveButton.setClickable(true);
            }
            x.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, TAG, x.getLocalizedMessage());
        }
    }

    private void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    public void setResultListener(BooleanCallback resultListener) {
        this.resultListener = resultListener;
    }

    private void showToast(String message) {
        if (message != null && !message.equals("")) {
            Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
