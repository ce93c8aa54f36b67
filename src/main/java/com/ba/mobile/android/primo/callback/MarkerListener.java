package com.ba.mobile.android.primo.callback;

/**
 * Marker interface without members.
 */
public interface MarkerListener {
}
