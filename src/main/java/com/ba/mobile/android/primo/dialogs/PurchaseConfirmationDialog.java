/*
 * Shows a title-less confirm/cancel dialog with the given title and subtitle and forwards the
 * choice to ConfirmListener. The constructor builds and shows it at once and keeps no reference,
 * so callers cannot dismiss it later. Each button dismisses the dialog first and then calls its
 * listener method.
 */
package com.ba.mobile.android.primo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.primo.mobile.android.app.R;

public class PurchaseConfirmationDialog {


    /**
     * Only the two buttons call these methods; closing the dialog any other way calls neither.
     */
    public interface ConfirmListener {

        void onConfirm();
        void onCancel();

    }

    public PurchaseConfirmationDialog(Activity activity, String title, String subtitle, final ConfirmListener listener) {
        final Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        final Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();

        final Dialog dialog = new Dialog(activity);

        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setContentView(R.layout.dialog_purchase_confirmation);

        final TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewSettingTitle);
        textViewTitle.setText(title);
        textViewTitle.setTypeface(boldTypeface);

        TextView textViewSubtitle = (TextView) dialog.findViewById(R.id.textViewSettingSubtitle);
        textViewSubtitle.setText(subtitle);
        textViewSubtitle.setTypeface(regularTypeface);

        Button buttonOk = (Button) dialog.findViewById(R.id.buttonSettingOk);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonSettingCancel);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        dialog.show();


    }
}
