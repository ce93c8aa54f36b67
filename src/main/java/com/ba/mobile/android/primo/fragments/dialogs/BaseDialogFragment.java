/*
 * Gives dialog fragments shared typefaces from the application instance, a local-broadcast
 * receiver that closes the dialog, and flags that track multi-window and picture-in-picture mode.
 * onCreateDialog fills the typeface fields. When the fragment is shown as a dialog, onCreateView
 * runs after it, so subclasses can read the typefaces while binding their views. The receiver
 * lives from onStart to onStop, so a dismiss broadcast only reaches dialogs that are started.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.util2.DeviceUtils;

public class BaseDialogFragment extends DialogFragment {

    /**
     * A new receiver is created on each onStart and unregistered in onStop. The field is never
     * reset to null, so the null check in onStop only covers a stop that had no start.
     */
    private DismissReceiver dismissReceiver;
    protected Typeface bodyTypeface;
    protected Typeface secondaryTypeface;
    protected Typeface tertiaryTypeface;
    protected Typeface titleTypeface;
    protected Typeface buttonTypeface;
    /**
     * Public so callers can read them. onCreate seeds them on Nougat and later, and the
     * mode-change callbacks keep them current. Both stay false on older releases.
     */
    public boolean inMultiWindowMode = false;
    public boolean inPictureInPictureMode = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        bodyTypeface = PrimoApplication.getInstance().getRegularTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getLightTypeface();
        tertiaryTypeface = PrimoApplication.getInstance().getItalicTypeface();
        titleTypeface = PrimoApplication.getInstance().getSemiboldTypeface();
        buttonTypeface = PrimoApplication.getInstance().getBoldTypeface();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        dismissReceiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.dismissDialog");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(dismissReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dismissReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(dismissReceiver);
        }
    }

    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.dismissDialog")) {
                // A broadcast can arrive after the fragment is detached. The loss-allowing dismiss
                // avoids the state-already-saved exception once the activity has saved its state.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        inMultiWindowMode = isInMultiWindowMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's window-mode queries exist only from Nougat (API 24), so older devices
        // keep the false defaults. getActivity() is dereferenced without a check and must be
        // non-null.
        if (DeviceUtils.isAtLeastNougat()) {
            inMultiWindowMode = getActivity().isInMultiWindowMode();
            inPictureInPictureMode = getActivity().isInPictureInPictureMode();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        inPictureInPictureMode = isInPictureInPictureMode;
    }
}
