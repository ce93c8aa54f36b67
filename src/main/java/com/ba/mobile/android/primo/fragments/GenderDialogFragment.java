/*
 * Shows the user's gender and lets them set it when none is stored yet. After inflation, initViews
 * wires the radio group and save button, then loadGender reads the stored value from the account
 * response and calls setGenderSelection. When M or F is already stored, both radio buttons are
 * locked and the save button is hidden. Picking a radio button fills the gender field and shows
 * save. Saving sends the value through updatePinlessAccountGender; a success writes it into the
 * local account user, reports it to analytics and navigates back.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.primo.mobile.android.app.R;

public class GenderDialogFragment extends BaseFragment {

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static GenderDialogFragment newInstance() {
        GenderDialogFragment f = new GenderDialogFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gender, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Holds "M", "F" or null. While it is null, a click on save does nothing.
     */
    private String gender = null;

    private RadioGroup genderGroup;

    private Button saveButton;

    private ProgressBar progressBar;

    /**
     * @param radioButton 0 - none, 1 - male, 2- female
     */
    private void setGenderSelection(int radioButton) {
        RadioButton maleBtn = (RadioButton) genderGroup.findViewById(R.id.male_radio_btn);
        RadioButton femaleBtn = (RadioButton) genderGroup.findViewById(R.id.female_radio_btn);

        // Case 0 leaves both buttons unchecked and selectable with save disabled. Cases 1 and 2
        // check the stored button, add the checkbox drawable to it, lock both buttons and hide
        // save. Any other value changes nothing. In cases 1 and 2, setChecked can fire the group's
        // listener, which re-enables and shows save, so the lines that hide save must stay after
        // it.
        switch (radioButton) {
            case 0:
                gender = null;
                maleBtn.setChecked(false);
                maleBtn.setEnabled(true);
                femaleBtn.setChecked(false);
                femaleBtn.setEnabled(true);
                saveButton.setEnabled(false);
                break;
            case 1:
                gender = "M";
                maleBtn.setChecked(true);
                maleBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_block_list, 0);
                maleBtn.setEnabled(false);
                femaleBtn.setChecked(false);
                femaleBtn.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                break;
            case 2:
                gender = "F";
                maleBtn.setChecked(false);
                maleBtn.setEnabled(false);
                femaleBtn.setChecked(true);
                femaleBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_block_list, 0);
                femaleBtn.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                break;
        }
    }

    private void initViews(View view) {
        setActionBarTitle(getString(R.string.my_account_label_gender));

        saveButton = (Button) view.findViewById(R.id.edit_gender_btn_save);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        genderGroup = (RadioGroup) view.findViewById(R.id.gender_radio);
        // This listener is registered before loadGender runs, so the programmatic checks in
        // setGenderSelection also reach it.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves gender unchanged but still enables and shows save.
                if (checkedId == R.id.male_radio_btn) {
                    gender = "M";
                } else if (checkedId == R.id.female_radio_btn) {
                    gender = "F";
                }

                saveButton.setEnabled(true);
                saveButton.setVisibility(View.VISIBLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gender != null) {
                    saveGender(gender);
                }
            }
        });
        // Called last, after saveButton and genderGroup are bound, because setGenderSelection uses
        // both.
        loadGender();
    }

    private void loadGender() {
        // Reads from the AccountManager2 in the account package, not the API one used for saving.
        // The match ignores case, and any value other than F or M is treated as unset (case 0).
        String gender = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().getGender();
        if (gender != null && gender.equalsIgnoreCase("F")) {
            setGenderSelection(2);
        } else if (gender != null && gender.equalsIgnoreCase("M")) {
            setGenderSelection(1);
        } else {
            setGenderSelection(0);
        }
    }

    private void saveGender(final String newGender) {
        try {
            // The progress bar is shown and save is made unclickable while the request is in
            // flight. Each outcome below (success, error, thrown exception) restores both.
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setClickable(false);

            AccountManager2.getInstance().updatePinlessAccountGender(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    PinlessFieldsResponse pinlessFieldsResponse = (PinlessFieldsResponse) response;
                    // The views are touched only while attached. The success handling below still
                    // runs when the fragment is detached.
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    // Only a response that reports success updates the local user and analytics,
                    // but navigateBack runs in both cases.
                    if (pinlessFieldsResponse.isSuccess()) {
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().setGender(newGender);
                        AnalyticsTracker.getInstance().trackGender(newGender);
                    }
                    navigateBack();
                }

                @Override
                public void onError(int statusCode, String error) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }
                    // On error the screen stays open and the error text is shown as a toast.
                    showToast(error);
                }
            }, newGender);
        } catch (Throwable e) {
            // Covers failures thrown while sending: the controls are restored and the message is
            // logged at level 1.
            if (isAdded()) {
                progressBar.setVisibility(View.INVISIBLE);
                saveButton.setClickable(true);
            }
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "GenderDialogFragment", e.getLocalizedMessage());
        }
    }
}
