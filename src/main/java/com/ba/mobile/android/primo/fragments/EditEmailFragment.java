/*
 * Lets the user change the account email. The field is prefilled from the cached user held by the
 * account singleton. Each edit updates newEmail and re-checks whether Save is enabled. Save sends
 * the field text through the API-package account manager. A successful response updates the cached
 * user and analytics only when res reports success, and it always navigates back. An error shows
 * the server message as a toast. The progress bar and Save clickability are toggled around the
 * request, and views are touched only while the fragment is attached, because callbacks can arrive
 * after it has left.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

public class EditEmailFragment extends BaseFragment {
    /**
     * Latest field text, written by the text watcher. It is null until the first change, and the
     * programmatic prefill below counts as a change.
     */
    private String newEmail;
    /**
     * Email read from the cached user when the view is built. It stays null when the account has
     * no email, so any address that matches the pattern then counts as a change.
     */
    private String originalEmail;
    private EditText emailField;
    private ImageButton clearButton;
    private Button saveButton;
    private ProgressBar progressBar;

    public static EditEmailFragment newInstance() {
        EditEmailFragment fragment = new EditEmailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_email, container, false);

        initViews(view);

        setHasOptionsMenu(false);

        return view;
    }

    protected void initViews(View v) {
        setActionBarTitle(getString(R.string.title_email));

        emailField = (EditText) v.findViewById(R.id.edit_email_editText_email);
        clearButton = (ImageButton) v.findViewById(R.id.edit_email_btn_edit_email);
        saveButton = (Button) v.findViewById(R.id.edit_email_btn_save);
        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

        emailField.setTypeface(secondaryTypeface);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only when the text has a non-whitespace character; for
                // example, "   " hides it.
                if (s == null || s.equals("") || s.toString().trim().length() < 1) {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                if (s != null) {
                    newEmail = s.toString();
                }

                // Re-evaluated on every edit, including the setText prefill below. At that point
                // newEmail equals originalEmail, so the result is false.
                saveButton.setEnabled(hasValidChange());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Requires the account singleton to already hold a loaded response with a user. The
        // watcher is attached first so the prefill also sets newEmail.
        String email = AccountManager2.getInstance().getResponse().getUser().getEmail();
        if ( email != null && !email.equalsIgnoreCase("") ) {
            originalEmail = email;
            emailField.setText(originalEmail);
        }

        saveButton.setTypeface(mediumTypeface);
        // Set after the prefill so Save starts disabled until the user makes a valid change.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the field's current text rather than the newEmail field.
                String email = emailField.getText().toString();
                submitEmail(email);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.setText("");
            }
        });
    }

    private boolean hasValidChange() {
        if (newEmail != null && originalEmail != null) {
            return ( !newEmail.equalsIgnoreCase(originalEmail) && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches());
        }
        else if ( newEmail != null ) {
            return Patterns.EMAIL_ADDRESS.matcher(newEmail).matches();
        }
        return false;
    }

    private void submitEmail(final String email) {


        try {
            progressBar.setVisibility(View.VISIBLE);
            // Blocks repeated taps while the request is pending. Every callback path, and the
            // catch block, restores clickability when attached.
            saveButton.setClickable(false);
            // The request goes through the API-package account manager, while the cached user
            // lives in the other AccountManager2 singleton imported above.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountEmail(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    PinlessFieldsResponse res = (PinlessFieldsResponse) response;

                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    if ( res.isSuccess() ) {
                        // Only the local cached copy is updated, and only after the server reports
                        // success.
                        AccountManager2.getInstance().getResponse().getUser().setEmail(email);

                        AnalyticsTracker.getInstance().trackEmailAddressChange(email);
                    }

                    // Runs whether or not res reports success.
                    navigateBack();
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    showToast(message);
                }
            }, email);
        } catch (Throwable e) {
            // Covers failures thrown while starting the request: the UI is restored if attached
            // and the message is logged.
            if (isAdded()) {
                progressBar.setVisibility(View.INVISIBLE);
                saveButton.setClickable(true);
            }

            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "EditEmailFragment", e.getLocalizedMessage());
        }
    }

}
