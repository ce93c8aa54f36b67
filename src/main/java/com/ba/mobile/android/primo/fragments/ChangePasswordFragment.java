/*
 * Provides a form for changing the account password. newInstance builds it with a flag saying
 * whether the current password must be entered first. The new and confirm rows stay hidden until
 * the current-password field holds at least 6 characters after trimming. The confirm field's
 * watcher enables save only when the confirm text has at least 6 trimmed characters and equals the
 * new password exactly. Saving sends both passwords to the account manager; success clears the
 * form with a toast, and an error shows the server's message. onResume empties the form each time,
 * and onStop hides the keyboard.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.Locale;

public class ChangePasswordFragment extends BaseFragment {

    public static final String TAG = "n";
    private static final String PARAM_CURRENT_PASSWORD = "currentPassword";
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Taken from the arguments in onCreate; without arguments it stays false.
     */
    private boolean currentPasswordMode;
    private LinearLayout newPasswordLayout;
    private LinearLayout confirmLayout;
    private EditText currentPasswordField;
    private View confirmDivider;

    public static ChangePasswordFragment newInstance(boolean isCurrentPassMode) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();

        Bundle args = new Bundle();
        args.putBoolean(PARAM_CURRENT_PASSWORD, isCurrentPassMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentPasswordMode = getArguments().getBoolean(PARAM_CURRENT_PASSWORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        initViews(rootView);
        setHasOptionsMenu(false);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreateView, so the views exist; returning to the fragment always
        // starts with empty fields.
        clearFields();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    protected void initViews(View rootView) {
        setActionBarTitle(getString(R.string.my_account_txt_change_password));
        currentPasswordField = (EditText) rootView.findViewById(R.id.change_password_editText_current_pass);
        newPasswordField = (EditText) rootView.findViewById(R.id.change_password_editText_new_pass);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.change_password_editText_confirm_new_pass);
        currentPasswordField.setTypeface(secondaryTypeface);
        newPasswordField.setTypeface(secondaryTypeface);
        confirmPasswordField.setTypeface(secondaryTypeface);

        // In right-to-left locales the text is aligned to the end; otherwise it is aligned to the
        // start, each vertically centred.
        if(RtlLocales.isRtl(Locale.getDefault())) {
            currentPasswordField.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            newPasswordField.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            confirmPasswordField.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        }else{
            currentPasswordField.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            newPasswordField.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            confirmPasswordField.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        }

        currentPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //if user enter or remove text from first "current passsword" field,
                // it will make visible or invisible next field.

                if (s == null || s.equals("") || s.toString().trim().length() < 6) {
                    // Short input also empties the new and confirm fields, so hidden rows keep no
                    // old values. For example, "abc12" or " abc12 " (5 characters after trimming)
                    // hides the rows, while "abc123" shows them.
                    confirmPasswordField.setText("");
                    newPasswordField.setText("");
                    newPasswordField.setVisibility(View.INVISIBLE);
                    newPasswordLayout.setVisibility(View.INVISIBLE);
                    confirmPasswordField.setVisibility(View.INVISIBLE);
                    confirmLayout.setVisibility(View.INVISIBLE);
                    confirmDivider.setVisibility(View.INVISIBLE);
                } else {
                    newPasswordField.setVisibility(View.VISIBLE);
                    newPasswordLayout.setVisibility(View.VISIBLE);
                    confirmPasswordField.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    confirmDivider.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The save button's state is computed here, on edits to the confirm field. New
                // "secret1" with confirm "secret1" enables it, while confirm "secret2" or a
                // 5-character confirm disables it.
                if (s == null || s.equals("") || s.toString().trim().length() < 6) {
                    saveButton.setEnabled(false);
                } else {
                    String newPass = newPasswordField.getText().toString();
                    String confirmPass = confirmPasswordField.getText().toString();
                    if (newPass.equals(confirmPass)) {
                        saveButton.setEnabled(true);
                    } else {
                        saveButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // These layouts are assigned after the watchers are attached; this works because the
        // watchers fire only on text edits, which come after initViews returns.
        LinearLayout currentPasswordLayout = (LinearLayout) rootView.findViewById(R.id.change_password_liner_layout_current_pass);
        newPasswordLayout = (LinearLayout) rootView.findViewById(R.id.change_password_liner_layout_new_password);
        confirmLayout = (LinearLayout) rootView.findViewById(R.id.change_password_liner_layout_confirm_current_pass);
        rootView.findViewById(R.id.change_password_view_between_current_new);
        confirmDivider = rootView.findViewById(R.id.change_password_view_between_new_confirm);
        saveButton = (Button) rootView.findViewById(R.id.change_password_btn_save);
        saveButton.setTypeface(mediumTypeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPass = newPasswordField.getText().toString();
                String confirmPass = confirmPasswordField.getText().toString();
                String currentPass = currentPasswordField.getText().toString();

                // The match is checked again at click time; a mismatch shows a toast and sends
                // nothing.
                if (newPass.equals(confirmPass)) {

                    // The request is sent only in current-password mode; in the other mode a
                    // matching pair leads to no call here.
                    if (currentPasswordMode) {
                        changePassword(currentPass, newPass);
                    }
                } else {
                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                            getString(R.string.change_password_err_password_not_same), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Save starts disabled until the confirm watcher finds a valid matching pair.
        saveButton.setEnabled(false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // The mode decides the first visible row: the current-password row, or only the new and
        // confirm rows.
        if (!currentPasswordMode) {
            currentPasswordField.setVisibility(View.INVISIBLE);
            currentPasswordLayout.setVisibility(View.INVISIBLE);
        } else {
            newPasswordField.setVisibility(View.INVISIBLE);
            newPasswordLayout.setVisibility(View.INVISIBLE);
            confirmPasswordField.setVisibility(View.INVISIBLE);
            confirmLayout.setVisibility(View.INVISIBLE);
            confirmDivider.setVisibility(View.INVISIBLE);
        }
    }


    private void clearFields() {
        // Resets all three fields and hides the new and confirm rows in either mode, the same
        // state the current-password watcher sets for short input.
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        newPasswordField.setVisibility(View.INVISIBLE);
        newPasswordLayout.setVisibility(View.INVISIBLE);
        confirmPasswordField.setVisibility(View.INVISIBLE);
        confirmLayout.setVisibility(View.INVISIBLE);
        confirmDivider.setVisibility(View.INVISIBLE);
    }

    private void changePassword(final String currentPass, final String newPass) {
        try {
            // The spinner and the non-clickable button block repeated taps while the request is
            // pending.
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setClickable(false);
            AccountManager2.getInstance().changePassword(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    // The UI is restored only while the fragment is attached. The success toast
                    // uses the application context, so it can still show after the fragment is
                    // gone.
                    if (ChangePasswordFragment.this.isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }
                    // The cast relies on the change-password call delivering a
                    // ChangePasswordResponse. An unsuccessful response leaves the form as it is
                    // and shows no message.
                    final com.ba.mobile.android.primo.api.account3.ChangePasswordResponse response = (com.ba.mobile.android.primo.api.account3.ChangePasswordResponse) apiResponse;
                    if (response.isSuccess()) {
                        if (ChangePasswordFragment.this.isAdded()) {
                            clearFields();
                        }
                        AnalyticsTracker.getInstance().trackEvent("Change Password");
                        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                                PrimoApplication.getInstance().getApplicationContext().getString(R.string.change_password_text_password_is_changed),
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Shows the server-supplied error text.
                    progressBar.setVisibility(View.INVISIBLE);
                    saveButton.setClickable(true);
                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }, currentPass, newPass);
        } catch (Exception e) {

            // Covers failures thrown before the request is handed off: the button is restored, a
            // generic failure toast is shown, and the exception is logged.
            progressBar.setVisibility(View.INVISIBLE);
            saveButton.setClickable(true);
            Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), getString(R.string.change_password_toast_failed), Toast.LENGTH_SHORT).show();
            LogManager.getInstance().logWithError(1, TAG, "changePass", e);
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // The current-password field's window token identifies the window, which is shared by
            // all three fields.
            imm.hideSoftInputFromWindow(currentPasswordField.getWindowToken(), 0);
        } catch (Exception e) {
            // Any failure, for example a detached activity, is logged with a string-resource
            // message rather than thrown.
            LogManager.getInstance().logWithError(3, TAG, getString(R.string.chat_txt_err_close_keyboard), null);
        }
    }
}
