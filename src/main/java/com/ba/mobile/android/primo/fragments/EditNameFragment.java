/*
 * Lets the user edit their first and last name, with both fields prefilled from the cached user in
 * the account singleton. Each field's watcher stores its text in newFirstName or newLastName and
 * re-evaluates hasValidChange() to enable Save. Save reads both fields and sends them together
 * through the API-package account manager. It also reports a changed name to analytics right away.
 * A response that reports success updates the cached user and sends a local broadcast asking
 * listeners to reload user data. hideProgress() runs on success, error and start-up failure, and
 * any successful response navigates back.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

public class EditNameFragment extends BaseFragment {
    /**
     * Values read from the cached user when the view is built; null when the account has none.
     * Because equalsIgnoreCase against null returns false, any entry with two or more non-space
     * characters then counts as changed.
     */
    private String originalFirstName;
    /**
     * Written by the first-name watcher; null until that field changes, and the setText prefill
     * counts as a change.
     */
    private String newFirstName;
    private String originalLastName;
    private String newLastName;
    private EditText firstNameField;
    private EditText lastNameField;
    private ImageButton editFirstButton;
    private ImageButton editLastButton;
    private Button saveButton;
    private ProgressBar progressBar;

    public static EditNameFragment newInstance() {
        EditNameFragment fragment = new EditNameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_name, container, false);

        initViews(view);

        setHasOptionsMenu(false);

        return view;
    }


    protected void initViews(View v) {
        setActionBarTitle(getString(R.string.title_name));

        firstNameField = (EditText) v.findViewById(R.id.edit_name_editText_first_name);
        lastNameField = (EditText) v.findViewById(R.id.edit_name_editText_last_name);
        editFirstButton = (ImageButton) v.findViewById(R.id.edit_name_btn_edit_first);
        editLastButton = (ImageButton) v.findViewById(R.id.edit_name_btn_edit_last);
        saveButton = (Button) v.findViewById(R.id.edit_name_btn_save);
        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

        firstNameField.setTypeface(secondaryTypeface);
        firstNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.toString().trim().length() < 1) {
                    editFirstButton.setVisibility(View.INVISIBLE);
                }
                else {
                    editFirstButton.setVisibility(View.VISIBLE);
                }

                if (s != null) {
                    newFirstName = s.toString();
                }

                saveButton.setEnabled(hasValidChange());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The watcher is already attached, so this prefill sets newFirstName to the original
        // value. hasValidChange() then sees no change.
        String first_name = AccountManager2.getInstance().getResponse().getUser().getFirst_name();
        if ( first_name != null && !first_name.equalsIgnoreCase("") ) {
            originalFirstName = first_name;
            firstNameField.setText(originalFirstName);
        }

        lastNameField.setTypeface(secondaryTypeface);
        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.toString().trim().length() < 1) {
                    editLastButton.setVisibility(View.INVISIBLE);
                }
                else {
                    editLastButton.setVisibility(View.VISIBLE);
                }

                if (s != null) {
                    newLastName = s.toString();
                }

                saveButton.setEnabled(hasValidChange());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // After both prefills, each name equals its original, so the watchers leave Save disabled
        // when both names exist.
        String last_name = AccountManager2.getInstance().getResponse().getUser().getLast_name();
        if ( last_name != null && !last_name.equalsIgnoreCase("") ) {
            originalLastName = last_name;
            lastNameField.setText(originalLastName);
        }

        saveButton.setTypeface(mediumTypeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are always sent, even when only one of them changed.
                String first = firstNameField.getText().toString();
                String last = lastNameField.getText().toString();
                // updateUserName only starts the asynchronous request. saveChangedNames runs
                // straight after it, before any response, so analytics are reported whatever the
                // server returns.
                updateUserName(first, last);
                saveChangedNames(first, last);
            }
        });

        editFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstNameField.setText("");
            }
        });

        editLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastNameField.setText("");
            }
        });
    }

    /**
     * Reports at most one analytics event. A first name qualifies when it has at least two
     * non-space characters and differs from the original ignoring case; it goes to onStringUpdate.
     * Only if it does not qualify is a qualifying last name sent to onStringAction. For example,
     * changing both names fires only the first-name event.
     */
    private void saveChangedNames(String first, String last) {
        if ( first != null && first.trim().length() >= 2 && !first.equalsIgnoreCase(originalFirstName) ) {
            AnalyticsTracker.getInstance().onStringUpdate(first);
        }
        else if ( last != null && last.trim().length() >= 2 && !last.equalsIgnoreCase(originalLastName) ) {
            AnalyticsTracker.getInstance().onStringAction(last);
        }
    }

    /**
     * True when either new name qualifies, meaning its trimmed length is at least 2 and it differs
     * from its original ignoring case. Example: original last "Li", new first "A", new last "Lee"
     * gives true through the second clause. New first "ann" against "Ann", with last null, gives
     * false.
     */
    private boolean hasValidChange() {
        boolean hasValidChange = false;
        if ( newFirstName != null ) {
            if (( newFirstName.trim().length() >= 2 && !newFirstName.equalsIgnoreCase(originalFirstName) ) ||
                    (newLastName != null && newLastName.trim().length() >= 2 && !newLastName.equalsIgnoreCase(originalLastName))) {
                hasValidChange = true;
            }
        }
        else if ( newLastName != null && newLastName.trim().length() >= 2 && !newLastName.equalsIgnoreCase(originalLastName) ) {
            hasValidChange = true;
        }
        return hasValidChange;
    }

    private void updateUserName(final String first, final String last) {

        try {
            progressBar.setVisibility(View.VISIBLE);
            // Blocks repeated taps while the request is pending; hideProgress() restores
            // clickability.
            saveButton.setClickable(false);
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountFirstLastName(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    PinlessFieldsResponse res = (PinlessFieldsResponse) response;

                    if ( res.isSuccess() ) {
                        // The cache is filled with the values that were sent, not with values
                        // taken from the response.
                        UserAccount user = AccountManager2.getInstance().getResponse().getUser();
                        user.setFirst_name(first);
                        user.setLast_name(last);

                        // This action string is the signal other screens listen for to refresh
                        // their copy of the user data.
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                                .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                    }

                    // Runs for every successful response, even when res reports failure.
                    hideProgress();
                    navigateBack();
                }

                @Override
                public void onError(int statusCode, String message) {
                    hideProgress();

                    // Falls back to a generic update-failed string when the server supplies no
                    // message.
                    if (message != null && !message.isEmpty()) {
                        showToast(message);
                    } else {
                        showToast(PrimoApplication.getInstance().getApplicationContext().getString(R.string.my_account_toast_err_update_failed));
                    }
                }
            }, first, last);
        } catch (Throwable e) {
            // Covers exceptions thrown while starting the request, before any callback exists.
            hideProgress();
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "EditFirstLastNameFragment", e.getLocalizedMessage());
        }
    }

    /**
     * Touches views only while attached, since callbacks may arrive after the fragment has been
     * removed.
     */
    private void hideProgress() {
        if (isAdded()) {
            progressBar.setVisibility(View.INVISIBLE);
            saveButton.setClickable(true);
        }
    }
}
