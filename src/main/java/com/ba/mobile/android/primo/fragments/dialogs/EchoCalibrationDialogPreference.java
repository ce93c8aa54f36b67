/*
 * Handles the buttons of a settings dialog. The negative button closes it, and the positive button
 * calls checkEchoCalibration(true) on the call engine.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ba.mobile.android.primo.account.CallEngine;

/**
 * Echo Calibration DialogPreference
 */
public class EchoCalibrationDialogPreference extends DialogPreference {

	public EchoCalibrationDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// super.onClick runs first so the preference still records which button was pressed. Any
		// other button code falls through and does nothing.
		super.onClick(dialog, which);

		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			CallEngine.getInstance().checkEchoCalibration(true);
			break;
		}
	}

}
