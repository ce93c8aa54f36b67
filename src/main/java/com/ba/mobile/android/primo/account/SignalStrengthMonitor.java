/*
 * Tracks the device's current signal level and network kind, and announces each change as a local
 * broadcast carrying the level and a type of 0 for cellular or 1 for Wi-Fi. Cellular updates come
 * from a PhoneStateListener on the TelephonyManager, and Wi-Fi updates come from a receiver for
 * RSSI-change broadcasts. Both write the same two fields, so the last source to report wins. The
 * constructor registers both sources and schedules a first Wi-Fi reading; release unregisters them
 * and drops the singleton, so a later getInstance builds and registers a fresh one.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.NetworkUtils;

import java.util.List;

public class SignalStrengthMonitor {

    private static final String LOG_TAG = "s";
    private static SignalStrengthMonitor instance = null;

    private PhoneSignalListener phoneStateListener = null;
    private WifiRssiReceiver wifiReceiver = null;
    private TelephonyManager telephonyManager = null;
    private WifiManager wifiManager = null;

    /**
     * Last reported level, -1 until the first reading. Cellular levels and Wi-Fi levels both fall
     * in 0 to 4, and broadcastSignal forces 0 while offline.
     */
    private int signalStrength = -1;
    /**
     * -1 until a reading arrives; then 0 for cellular and 1 for Wi-Fi.
     */
    private int signalType = -1;

    private SignalStrengthMonitor() {
        phoneStateListener = new PhoneSignalListener(PrimoApplication.getInstance());
        telephonyManager = (TelephonyManager) PrimoApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        wifiManager = (WifiManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiRssiReceiver();
        // RSSI changes are system broadcasts, so they need a context receiver
        PrimoApplication.getInstance().getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        refreshWifiSignal();
    }

    public static synchronized SignalStrengthMonitor getInstance() {
        if (instance == null) {
            instance = new SignalStrengthMonitor();
        }
        return instance;
    }

    public static void release() {
        // With no instance this only sets the field to null.
        if (instance != null) {
            if (instance.wifiReceiver != null) {
                PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(instance.wifiReceiver);
            }
            if (instance.phoneStateListener != null) {
                instance.telephonyManager.listen(instance.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        instance = null;
    }

    private void broadcastSignal() {
        Intent intent = new Intent().setAction("com.primo.mobile.android.app.onNetworkSignalStrength");
        // The offline override is written into the field, so the level stays 0 until the next
        // reading or a setSignalStrength call.
        if (!NetworkUtils.isNetworkConnected()) {
            signalStrength = 0;
        }
        intent.putExtra("com.primo.mobile.android.app.signalStrength", signalStrength);
        intent.putExtra("com.primo.mobile.android.app.signalType", signalType);
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
    private class PhoneSignalListener extends PhoneStateListener {
        Context context;
        boolean locationPermissionRequested = false;

        PhoneSignalListener(Context context) {
            this.context = context;
        }

        // Get the Signal strength from the provider, each time there is an update
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Acts only on a mobile connection with cell-info support, and reads cells only when a
            // current activity holds coarse location permission.
            if (NetworkUtils.isMobileConnected() && DeviceUtils.isCellInfoSupported()) {
                Activity activity = PrimoApplication.getInstance().getCurrentActivity();
                if (activity != null && PermissionManager.getInstance().checkCoarseLocationPermission(activity)) {
                    List<android.telephony.CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    if (cellInfos != null) {
                        if (cellInfos.isEmpty()) {
                            if (DeviceUtils.isSignalLevelSupported()) {
                                //no cell info available, so fall back to the overall signal level
                                setCellSignal(signalStrength.getLevel(), signalStrength.toString());
                            }
                        } else {
                            // Every registered cell calls setCellSignal and broadcasts, so with
                            // several registered cells the last one in the list sets the final
                            // value.
                            for (android.telephony.CellInfo cellInfo : cellInfos) {
                                if (cellInfo != null && cellInfo.isRegistered()) {
                                    if (cellInfo instanceof CellInfoGsm) {
                                        setCellSignal(((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel(), "GSM");
                                    } else if (cellInfo instanceof CellInfoLte) {
                                        setCellSignal(((CellInfoLte) cellInfo).getCellSignalStrength().getLevel(), "LTE");
                                    } else if (cellInfo instanceof CellInfoCdma) {
                                        setCellSignal(((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel(), "CDMA");
                                    } else if (cellInfo instanceof CellInfoWcdma) {
                                        setCellSignal(((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel(), "WCDMA");
                                    }
                                }
                            }
                        }
                    }
                } else if (activity != null && !locationPermissionRequested) {
                    // The flag belongs to this listener, so the request is made at most once while
                    // this monitor lives; a new monitor created after release may ask again.
                    locationPermissionRequested = true;
                    PermissionManager.getInstance().requestFineLocationPermission(activity, 143, null);
                }
            }
        }

        void setCellSignal(int signalLevel, String type) {
            // type only reaches the log; every cellular update sets signalType to 0.
            SignalStrengthMonitor.this.signalStrength = signalLevel;
            SignalStrengthMonitor.this.signalType = 0;
            broadcastSignal();
            logSignal("Cell info type is " + type + ", signalLevel " + signalLevel);
        }
    }

    private class WifiRssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiSignal();
            }
        }
    }

    private void refreshWifiSignal() {
        // Read the Wi-Fi signal level after a short delay
        ThreadManager.getInstance().getServiceHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiManager.isWifiEnabled() && wifiInfo != null) {
                    // calculateSignalLevel maps the RSSI onto 5 levels, 0 to 4.
                    signalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                    signalType = 1;
                    broadcastSignal();
                    logSignal("Wifi " + wifiInfo.getSSID() + " signalLevel = " + signalStrength);
                }
            }
        }, 200L);
    }

    public void setSignalStrength(int signalStrength) {
        // Overrides only the level; signalType keeps its last value.
        this.signalStrength = signalStrength;
        broadcastSignal();
    }

    public void refreshSignal() {
        // Re-sends the current values without reading either source, for example for a listener
        // registered after the last change.
        broadcastSignal();
    }

    private void logSignal(String value) {
        LogManager.getInstance().logEntry(3, -4, LOG_TAG, value);
    }
}
