/*
 * Shows the contacts-import screen and reports that the user is done with it. Skipping and
 * importing both end by sending the same local broadcast with the importContactsSucc action.
 * Import first asks for the contacts permission through PermissionManager. A grant is recorded in
 * UserPreferences, while a denial still sends the broadcast, so listeners get the same signal
 * either way.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

public class ImportContactsFragment extends BaseFragment {

    public static ImportContactsFragment newInstance() {
        ImportContactsFragment f = new ImportContactsFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Hidden at setup and changed only through setProgressVisibility.
     */
    private ProgressBar progressBar;
    private TextView inviteMessage;
    private TextView verifyEmail;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_contacts, container, false);
        initViews(view);
        return view;
    }

    private String skipLabel = null;

    private void initViews(View view) {

        TextView txtSkip = (TextView) view.findViewById(R.id.txt_skip);
        txtSkip.setTypeface(primaryTypeface);
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip broadcasts only while attached. Skip records no permission choice.
                if (isAdded()) {
                    sendImportSuccess();
                }
            }
        });

        Button btnImport = (Button) view.findViewById(R.id.btn_import);
        btnImport.setTypeface(boldTypeface);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importContacts();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Initial state: progress and the email notice are hidden, and the invite message is
        // shown.
        setProgressVisibility(View.GONE);
        verifyEmail = (TextView) view.findViewById(R.id.verify_email);
        verifyEmail.setTypeface(primaryTypeface);
        verifyEmail.setVisibility(View.GONE);
        inviteMessage = (TextView) view.findViewById(R.id.invite_you_message);
        inviteMessage.setTypeface(boldTypeface);
        inviteMessage.setVisibility(View.VISIBLE);
    }

    private void importContacts() {
        // The activity and the request code 139 go to PermissionManager, which passes the code
        // back to the handlers. Neither handler checks the code.
        PermissionManager.getInstance().requestContactsPermission(getActivity(), 139, new PermissionResultListener() {
            @Override
            public void onGranted(int requestCode) {
                //User gave Permission
                UserPreferences.getInstance().setContactImportGranted(true);
                sendImportSuccess();
            }
            // A denial also sends the broadcast, so the flow goes on without contacts, and the
            // import preference is left as it was.
            @Override
            public void onDenied(int requestCode) {
                //User denied to allow Permission
                sendImportSuccess();
            }
        });
    }

    private void sendImportSuccess() {
        // Uses the application context, so sending does not depend on the fragment still being
        // attached. Only receivers registered with LocalBroadcastManager in this process get the
        // intent.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.importContactsSucc"));
    }

    private void setProgressVisibility(int state) {
        // The null check lets this run before initViews has bound the progress bar.
        if (progressBar != null) {
            progressBar.setVisibility(state);
        }
    }
}
