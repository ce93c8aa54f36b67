/*
 * Shows a list of phone numbers in an AlertDialog and reports one outcome through ChoiceListener.
 * A tapped row, or a number saved through a row's edit callback, produces onItemSelected. The
 * Cancel button, the back key or a cancel produces onCancelled. The constructor builds, shows and
 * configures the dialog in one pass, so creating the object is enough to display it.
 */
package com.ba.mobile.android.primo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.ba.mobile.android.primo.adapter.PhoneNumberAdapter;
import com.primo.mobile.android.app.R;

import java.util.List;

public class ChoiceListDialog {

    /**
     * Receives the dialog's outcome; every path that calls it dismisses the dialog first.
     */
    public interface ChoiceListener {
        public void onItemSelected(String contact);
        public void onCancelled();
    }

    /**
     * Assigned only after create(). The adapter callback below reads it, which works because a row
     * can only save a number once the dialog is showing.
     */
    private AlertDialog dialog;

    public ChoiceListDialog(Activity activity, List<String> numbers, final ChoiceListener listener) {

        final PhoneNumberAdapter adapter = new PhoneNumberAdapter(activity.getApplicationContext(), numbers, new PhoneNumberAdapter.NumberEditListener() {
            @Override
            public void onNumberSaved(String phoneNumber) {
                // Uses the field rather than a local because the dialog does not yet exist when
                // this listener is built.
                dialog.dismiss();
                listener.onItemSelected(phoneNumber);

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.chat_dlg_sms_choose));

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancelled();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String contact = (String) adapter.getItem(which);
                dialog.dismiss();
                listener.onItemSelected(contact);
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning false lets the back key continue to the dialog's default handling
                // after the listener has been told.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    listener.onCancelled();
                }

                return false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                listener.onCancelled();
            }
        });

        dialog = builder.create();
        dialog.show();

        // Cleared after show() so that focus flags applied to the window during setup are removed.
        // This lets views inside the rows take focus, and the next call asks for the soft keyboard
        // to be visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
