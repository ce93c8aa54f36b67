// Stand-in for Kiip's headless fragment (me.kiip.sdk.KiipFragmentCompat) that shows poptarts as dialogs.
package me.kiip.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {

    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        this.onShowListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void showPoptart(Poptart poptart) {
        if (poptart == null || getActivity() == null) {
            return;
        }
        // A plain dialog with just an OK button is shown instead of Kiip's reward view.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(onShowListener);
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
