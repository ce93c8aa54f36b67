/*
 * Builds and immediately shows a maintenance notice that cannot be closed by back or by an outside
 * touch. Its one action, the check text, disables itself and asks AccountManager2 for the public
 * URLs. An error callback or a thrown exception re-enables it so the user can try again. Success
 * leaves it disabled, and nothing in this class closes the dialog.
 */
package com.ba.mobile.android.primo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.primo.mobile.android.app.R;

public class MaintenanceDialog extends Dialog {

    public MaintenanceDialog(final Context context) {
        super(context);
        // setUp ends with show(), so constructing the dialog also displays it.
        setUp();
    }

    private void setUp() {

        final Typeface semiboldTypeface = PrimoApplication.getInstance().getSemiboldTypeface();
        final Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();

        // Together with setCanceledOnTouchOutside(false), this leaves no user gesture that closes
        // the dialog.
        setCancelable(false);
        setContentView(R.layout.dialog_maintenance_mode);
        Window window = getWindow();
        // A transparent window background lets the layout draw its own shape without the default
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(regularTypeface);

        TextView textViewTitleSub1 = (TextView) findViewById(R.id.textViewTitleSub1);
        textViewTitleSub1.setTypeface(regularTypeface);

        TextView textViewTitleSub2 = (TextView) findViewById(R.id.textViewTitleSub2);
        textViewTitleSub2.setTypeface(regularTypeface);

        final TextView textViewCheck = (TextView) findViewById(R.id.textViewCheck);
        textViewCheck.setTypeface(semiboldTypeface);
        textViewCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled first so repeated taps cannot start several requests while one is
                // pending.
                textViewCheck.setEnabled(false);

                try {
                    AccountManager2.getInstance().getPublicURLs(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                        }

                        @Override
                        public void onError(int code, String message) {
                            textViewCheck.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    textViewCheck.setEnabled(true);
                }

            }
        });

        show();

    }
}
