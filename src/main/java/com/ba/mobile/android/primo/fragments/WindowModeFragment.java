/*
 * Keeps two public flags that mirror whether the host activity is in multi-window or
 * picture-in-picture mode. onCreate seeds them from the activity on API 24 and above, because the
 * change callbacks fire only on later transitions. Below API 24 both flags stay false.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;

import com.ba.mobile.android.primo.util2.DeviceUtils;

public class WindowModeFragment extends BaseFragment {
    public boolean inMultiWindowMode = false;
    public boolean inPictureInPictureMode = false;

    @Override //Api24 multiwindow mode
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        inMultiWindowMode = isInMultiWindowMode;
    }

    @Override //Api24 multiwindow mode
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity queries exist only from Nougat (API 24) onward, so the version check guards
        // these calls on older devices.
        if (DeviceUtils.isAtLeastNougat()) {
            inMultiWindowMode = getActivity().isInMultiWindowMode();
            inPictureInPictureMode = getActivity().isInPictureInPictureMode();
        }
    }

    @Override //Api24 multiwindow mode
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        inPictureInPictureMode = isInPictureInPictureMode;
    }
}
