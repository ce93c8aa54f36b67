/*
 * Answers the app's connectivity and telephony questions by reading Android's ConnectivityManager,
 * TelephonyManager and network interfaces through the application context. The call and
 * file-transfer checks combine several inputs: the device capability class, the active transport
 * (Wi-Fi or mobile), the user's mobile-data preferences and the speed table for mobile subtypes.
 * They can optionally show a toast giving the reason they refuse. Every telephony getter goes
 * through getTelephonyManager, which yields null unless PermissionManager grants phone-state
 * access, so those getters fall back to false or an empty string. All logging goes to LogManager
 * under one tag.
 */
package com.ba.mobile.android.primo.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.DeviceCapabilities;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.RequestSender;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    private static final String logTag = "b";

    /**
     * The result is true only when the device has a connected active network and at least one of
     * the app's channels reports that it is connected: the API request socket, the PPS websocket
     * or XMPP. The websocket and XMPP singletons are queried only if they report that they already
     * exist. logText only labels the log line.
     */
    public static boolean checkConnectivity(String logText) {
        boolean isNetworkConnected = isNetworkConnected();
        boolean isSocketConnected = RequestSender.isConnected();
        boolean isPpsConnected = false;
        if (PpsWebSocketManager2.hasInstance()) {
            isPpsConnected = PpsWebSocketManager2.getInstance().isConnected();
        }

        boolean isXMPPConnected = false;
        if (SmackConnection.isInstantiated()) {
            isXMPPConnected = SmackConnection.getInstance().isServiceConnected();
        }

        boolean isConnectionAlive = isNetworkConnected && (isSocketConnected || isPpsConnected || isXMPPConnected);
        logInfo("connHasNet:" + isConnectionAlive + "  " + logText + " net:" + isNetworkConnected + " api:" + isSocketConnected + " psp:" + isPpsConnected + " xmpp:" + isXMPPConnected);

        return isConnectionAlive;
    }

    /**
     * Only high-end devices can pass this check; other devices fall straight through to false with
     * no message. The "video not supported" toast is shown even when showMessage is false.
     */
    public static boolean canStartVideoCall(boolean showMessage) {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        DeviceCapabilities deviceCapabilities = DeviceCapabilities.getInstance();

        if (deviceCapabilities.isHighEndDevice()) {
            if (!CallEngine.getInstance().isVideoSupported()) {
                Toast.makeText(context, context.getString(R.string.dial_err_video_call_not_supported), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Wi-Fi is always enough. Any other active network also needs the user's
            // mobile-data-video preference and a subtype that isMobileHighSpeed accepts (HSPA
            // family or LTE).
            if (isNetworkConnected()) {
                if (isWifiConnected()) {
                    return true;
                } else if (UserPreferences.getInstance().isMobileDataVideo()) {
                    if (isMobileHighSpeed()) {
                        return true;
                    } else if (showMessage) {
                        Toast.makeText(context, context.getString(R.string.connection_text_network_slow), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (showMessage) {
                        Toast.makeText(context, context.getString(R.string.connection_text_mobile_data_turn_off_for_call), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (showMessage) {
                Toast.makeText(context, context.getString(R.string.connection_text_no_network_available), Toast.LENGTH_SHORT).show();
            }

        }
        return false;
    }

    /**
     * Only mid-range devices can pass this check. Unlike video, no speed test is made. over3G lets
     * the caller allow mobile data even when the user's mobile-data-voice preference is off.
     */
    public static boolean canStartAudioCall(boolean showMessage, boolean over3G) {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        DeviceCapabilities deviceCapabilities = DeviceCapabilities.getInstance();

        if (deviceCapabilities.isMidRangeDevice()) {
            if (isNetworkConnected()) {
                if (isWifiConnected()) {
                    return true;
                } else if (UserPreferences.getInstance().isMobileDataVoice() || over3G) {
                    return true;
                } else {
                    if (showMessage) {
                        Toast.makeText(context, context.getString(R.string.connection_text_mobile_data_turn_off_for_call), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (showMessage) {
                Toast.makeText(context, context.getString(R.string.connection_text_no_network_available), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * The device class is not checked here. On non-Wi-Fi networks the speed test is
     * hasAdequateMobileSpeed, which also accepts EVDO, UMTS and eHRPD, so it is looser than the
     * video check.
     */
    public static boolean canTransferFile(boolean showMessage) {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        if (isNetworkConnected()) {
            if (isWifiConnected()) {
                return true;
            } else if (UserPreferences.getInstance().isMobileDataSharing()) {
                if (hasAdequateMobileSpeed()) {
                    return true;
                } else if (showMessage) {
                    Toast.makeText(context, context.getString(R.string.connection_text_network_slow), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (showMessage) {
                    Toast.makeText(context, context.getString(R.string.connection_text_mobile_data_turn_off_for_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (showMessage) {
            Toast.makeText(context, context.getString(R.string.connection_text_no_network_available), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Each of the two checks calls getTelephonyManager, so the permission check runs twice. If
     * either check finds no manager, the result is false.
     */
    public static boolean isTelephonyReady() {
        return isVoiceCapable() && isSimReady();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only an active network whose state is connected counts; one that is still connecting
        // gives false.
        return (ni != null && ni.isConnected());
    }

    public static String getNetworkDebugInfo() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        // On Lollipop and above, the method describes only the first network that is connected or
        // connecting, with its capabilities text followed by its state. If there is none, it
        // returns "NO ACTIVE NETWORK!!!!". Older releases describe the active network, or fall
        // through to "Network Info is null ".
        if (DeviceUtils.isLollipopOrAbove()) {
            Network[] activeNetworks = cm.getAllNetworks();
            if (activeNetworks != null) {
                for (Network network : activeNetworks) {
                    NetworkInfo ni = cm.getNetworkInfo(network);
                    if (ni == null || !ni.isConnectedOrConnecting()) {
                        continue;
                    }
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        String capabilities = "Capabilities = " + networkCapabilities.toString();
                        String name = "Network Info = " + ni.getState().toString() + ":" + ni.getDetailedState();
                        return capabilities + name;
                    } else {
                        String name = "Capabilities = " + "null";
                        name += "Network Info = " + ni.getState().toString() + ":" + ni.getDetailedState();
                        return name;
                    }
                }
            }
            return "NO ACTIVE NETWORK!!!!";
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                String name = "Network Info = " + ni.getState() + ":" + ni.getDetailedState();
                return name;
            }
        }

        return "Network Info is null ";
    }

    /**
     * The check has two stages. On Lollipop and above, any network of type VPN settles the answer.
     * Otherwise the fallback below scans every interface, and any one that is both up and
     * point-to-point counts. A SocketException during the scan is logged, and the method then
     * returns false.
     */
    public static boolean isVpnConnected() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        boolean vpnConnected = false;
        if (DeviceUtils.isLollipopOrAbove()) {
            Network[] activeNetworks = cm.getAllNetworks();
            if (activeNetworks != null) {
                for (Network network : activeNetworks) {
                    NetworkInfo nwinfo = cm.getNetworkInfo(network);
                    if (nwinfo != null) {
                        if (nwinfo.getType() == ConnectivityManager.TYPE_VPN) {
                            vpnConnected = true;
                            break;
                        }
                    }
                }
            } else {
                logInfo("NO ACTIVE NETWORK!!!!");
            }
        }
        if (!vpnConnected) {
            // Fall back to looking for an active point-to-point interface
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf != null) {
                        if (intf.isUp() && intf.isPointToPoint()) {
                            vpnConnected = true;
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
                logError("isVPNConnected", e);
            }
        }
        return vpnConnected;
    }

    public static boolean isActiveNetworkMetered() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        return cm.isActiveNetworkMetered();
    }

    public static void logNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Nothing is logged when there is no active network.
        if (ni != null) {
            String name = ni.getState() + ":" + ni.getDetailedState();
            logInfo(name);
        }
    }

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Only the active network is considered. It must be connected, not just connecting, and be
        // of Wi-Fi type; isMobileConnected applies the same test for mobile.
        return ((networkInfo != null) &&
                (networkInfo.isConnected()) &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public static boolean isMobileConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return ((networkInfo != null) &&
                (networkInfo.isConnected()) &&
                (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE));
    }

    /**
     * Wi-Fi always counts as fast. On mobile, GPRS, EDGE, CDMA, 1xRTT and iDEN count as slow,
     * while the EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes count as fast. Any subtype not
     * listed, and any other network type, gives false.
     */
    public static boolean isFastConnection(int networkType, int subType) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case (TelephonyManager.NETWORK_TYPE_1xRTT):
                    return false;
                case (TelephonyManager.NETWORK_TYPE_CDMA):
                    return false;
                case (TelephonyManager.NETWORK_TYPE_EDGE):
                    return false;
                case (TelephonyManager.NETWORK_TYPE_EVDO_0):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_EVDO_A):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_GPRS):
                    return false;
                case (TelephonyManager.NETWORK_TYPE_HSDPA):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_HSPA):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_HSUPA):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_UMTS):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_EHRPD):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_EVDO_B):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_HSPAP):
                    return true;
                case (TelephonyManager.NETWORK_TYPE_IDEN):
                    return false;
                case (TelephonyManager.NETWORK_TYPE_LTE):
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    public static boolean hasAdequateMobileSpeed() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Because isFastConnection accepts Wi-Fi, this method also returns true on a connected
        // Wi-Fi network, not only on mobile.
        return ((networkInfo != null) &&
                (networkInfo.isConnected()) &&
                isFastConnection(networkInfo.getType(), networkInfo.getSubtype()));
    }

    /**
     * This test is stricter than isFastConnection. Only HSDPA, HSUPA, HSPA, HSPA+ and LTE on a
     * connected mobile network pass; Wi-Fi gives false, which is why the video check tests Wi-Fi
     * first.
     */
    public static boolean isMobileHighSpeed() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if ((networkInfo != null) &&
                (networkInfo.isConnected())) {
            int type = networkInfo.getType();
            int subType = networkInfo.getSubtype();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case (TelephonyManager.NETWORK_TYPE_HSDPA):
                        return true;
                    case (TelephonyManager.NETWORK_TYPE_HSUPA):
                        return true;
                    case (TelephonyManager.NETWORK_TYPE_HSPA):
                        return true;
                    case (TelephonyManager.NETWORK_TYPE_HSPAP):
                        return true;
                    case (TelephonyManager.NETWORK_TYPE_LTE):
                        return true;

                    default:
                        return false;
                }
            }
        }
        return false;
    }

    public static String getNetworkTypeName() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // The value -1 matches neither TYPE_WIFI nor TYPE_MOBILE, so with no active network the
        // method returns "". Wi-Fi yields the type name, and mobile yields the subtype name, such
        // as "LTE".
        int type = -1;
        if (networkInfo != null) {
            type = networkInfo.getType();
        }
        if (type == ConnectivityManager.TYPE_WIFI) {
            return networkInfo.getTypeName();
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            int subType = networkInfo.getSubtype();
            return networkInfo.getSubtypeName();
        } else {
            return "";
        }
    }

    public static boolean isVoiceCapable() {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            // GSM, CDMA and SIP phone types count as voice-capable. PHONE_TYPE_NONE, any other
            // value and a missing manager give false.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                    return true;
                case TelephonyManager.PHONE_TYPE_NONE:
                default:
                    return false;
            }
        }
        return false;
    }

    public static boolean isSimReady() {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            // Only SIM_STATE_READY passes. Absent, locked, PIN- or PUK-required and unknown
            // states, and any other value, give false.
            switch (telephonyManager.getSimState()) {

                case TelephonyManager.SIM_STATE_READY:
                    return true;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                default:
                    return false;
            }
        }
        return false;
    }

    public static boolean isNetworkRoaming() {
        TelephonyManager telephonyManager = getTelephonyManager();
        // The getters below all return a neutral value when getTelephonyManager yields null: false
        // for roaming, and "" for the operator name and the country ISO code.
        if (telephonyManager != null) {
            return telephonyManager.isNetworkRoaming();
        }
        return false;
    }

    public static String getOperatorName() {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        return "";
    }

    public static String getNetworkCountryIso() {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            return telephonyManager.getNetworkCountryIso();
        }
        return "";
    }

    public static TelephonyManager getTelephonyManager() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        // The TelephonyManager service is returned only when PermissionManager reports phone-state
        // permission for the current activity; otherwise null is returned, and every caller here
        // treats null as no telephony.
        if (permissionManager.requestPhoneStatePermission(PrimoApplication.getInstance().getCurrentActivity(), 138, null)) {
            return ((TelephonyManager) PrimoApplication.getInstance()
                    .getApplicationContext().getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE));
        }
        return null;
    }

    /**
     * The network country from telephony is upper-cased and accepted only if CountryRegistry knows
     * it, so "gb" returns "GB". If the country is missing, unknown or not allowed, or if an
     * exception occurs, the method falls back to the signed-in user's country from
     * AccountManager2. That fallback call sits outside the try block.
     */
    public static String getCurrentCountryCode() {
        try {
            TelephonyManager telephonyManager = getTelephonyManager();
            if (telephonyManager != null) {
                String countryCode = telephonyManager.getNetworkCountryIso();
                if ((countryCode != null && !countryCode.isEmpty()) &&
                        CountryRegistry.getInstance().isValidCountryCode(countryCode.toUpperCase())) {
                    return countryCode.toUpperCase();
                }
            }

        } catch (Exception e) {
            logError("getCurrentNetworkCountry", e);
        }
        return AccountManager2.getInstance().getResponse().getUser().getCountry();
    }

    public static String[] getDnsServers() {
        ConnectivityManager cm = (ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context
                .CONNECTIVITY_SERVICE);
        ArrayList<String> dns = new ArrayList<String>();
        // Three strategies are chosen by API level. Marshmallow and above read the link properties
        // of the active network only. Lollipop reads them for every network that is connected or
        // connecting. Older releases read the net.dns1 to net.dns4 system properties by
        // reflection.
        if (DeviceUtils.isMarshmallowOrAbove()) {
            Network activeNetwork = cm.getActiveNetwork();
            LinkProperties props = cm.getLinkProperties(activeNetwork);
            if (props != null) {
                addHostAddresses(props.getDnsServers(), dns);
            }
        } else if (DeviceUtils.isLollipopOrAbove()) {
            Network[] activeNetworks = cm.getAllNetworks();
            if (activeNetworks != null) {
                for (Network network : activeNetworks) {
                    NetworkInfo ni = cm.getNetworkInfo(network);
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        LinkProperties props = cm.getLinkProperties(network);
                        if (props != null) {
                            addHostAddresses(props.getDnsServers(), dns);
                        }
                    }
                }
            }
        } else {
            try {
                Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                Method method = SystemProperties.getMethod("get", String.class);
                String[] ids = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                for (int i = 0, len = ids.length; i < len; i++) {
                    // The static get method is invoked with a null receiver. Empty and repeated
                    // values are skipped. If reflection fails, the error is logged and the entries
                    // gathered so far are kept.
                    String result = (String) method.invoke(null, ids[i]);
                    if (result != null && !"".equals(result)) {
                        if (!dns.contains(result)) {
                            dns.add(result);
                        }
                    }
                }
            } catch (Exception e) {
                logError("getDNSList", e);
            }
        }
        // Addresses are deduplicated and kept in the order first seen; an empty array means no DNS
        // server was found.
        return dns.toArray(new String[dns.size()]);
    }

    /**
     * Appends the text form of each address to the shared list, skipping empty and repeated hosts,
     * so servers repeated across several networks appear only once. A null list adds nothing.
     */
    private static void addHostAddresses(List<InetAddress> serverList, ArrayList<String> dns) {
        if (serverList == null) {
            return;
        }
        for (int i = 0; i < serverList.size(); i++) {
            InetAddress address = serverList.get(i);
            String host = address.getHostAddress();
            if (host != null && !"".equals(host)) {
                if (!dns.contains(host)) {
                    dns.add(host);
                }
            }
        }
    }

    /**
     * logInfo is public so other classes can log under this tag, while logError stays private.
     * Both pass the same fixed code to LogManager.
     */
    public static void logInfo(String message) {
        LogManager.getInstance().logEntry(3, -4, logTag, message);
    }

    private static void logError(String message, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -4, logTag, message, e);
    }

}
