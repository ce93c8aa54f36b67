/*
 * Builds the parameters for a dialing request from a dialing country code, network carrier,
 * network type, device type and roaming flag. The constructor stores the values without checking
 * them. Both getParameters overloads start from the base ApiRequest parameters, add each valid
 * value, and send every invalid required value to logDAndTrow. The map form sends roaming as text,
 * while the JSON form sends it as a number.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.Map;

import org.json.JSONObject;

public class DialLogicRequest extends ApiRequest {
    /**
     * The two device types getParameters accepts, compared case-insensitively.
     */
    public static String DEVICE_TYPE_MOBILE = "Mobile";
    public static String DEVICE_TYPE_OTHER = "Other";
    /**
     * The network type names are not checked by getParameters, which accepts any non-empty
     * network_type.
     */
    public static String NETWORK_TYPE_CDMA = "CDMA";
    public static String NETWORK_TYPE_EDGE = "EDGE";
    public static String NETWORK_TYPE_EHRPD = "EHRPD";
    public static String NETWORK_TYPE_EVDO = "EVDO";
    public static String NETWORK_TYPE_GPRS = "GPRS";
    public static String NETWORK_TYPE_GSM = "GSM";
    public static String NETWORK_TYPE_HSDPA = "HSDPA";
    public static String NETWORK_TYPE_HSPA = "HSPA";
    public static String NETWORK_TYPE_HSPAP = "HSPAP";
    public static String NETWORK_TYPE_HSUPA = "HSUPA";
    public static String NETWORK_TYPE_IDEN = "IDEN";
    public static String NETWORK_TYPE_LTE = "LTE";
    public static String NETWORK_TYPE_UMTS = "UMTS";
    public static String NETWORK_TYPE_1xRTT = "1xRTT";
    public static String NETWORK_TYPE_2G = "2G";
    public static String NETWORK_TYPE_3G = "3G";
    public static String NETWORK_TYPE_4G = "4G";
    public static String NETWORK_TYPE_WIFI = "WIFI";
    /**
     * Tag passed to the ApiRequest constructor.
     */
    private static final String TAG = "u";

    private String network_carrier;
    private String device_type;
    private String dialing_country_code;
    private String network_type;
    private Integer roaming;

    /**
     * Values are only stored here; validation waits until getParameters is called.
     */
    public DialLogicRequest(String dialing_country_code, String network_carrier, String network_type, String device_type, Integer roaming) {
        super(TAG);
        this.dialing_country_code = dialing_country_code;
        this.network_carrier = network_carrier;
        this.network_type = network_type;
        this.device_type = device_type;
        this.roaming = roaming;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable{
        // Extends the base parameter map rather than starting a new one.
        Map<String, String> params = super.getParameters(accountProfile);
        // The code must be non-null, non-empty and accepted by CountryRegistry.isValidCountryCode
        // before it is added.
        if(dialing_country_code != null && !dialing_country_code.equalsIgnoreCase("") && CountryRegistry.getInstance().isValidCountryCode(dialing_country_code)){
            params.put("dialing_country_code", dialing_country_code);
        }
        else {
            // A missing or unrecognised country code is reported through logDAndTrow.
            logDAndTrow("Dialing country code need to be entered!");
        }
        // Carrier is optional: a null or empty value is left out with no error.
        if(network_carrier != null && !network_carrier.equalsIgnoreCase("")){
            params.put("network_carrier", network_carrier);
        }
        if(network_type != null && !network_type.equalsIgnoreCase("")){
            params.put("network_type", network_type);
        }
        else {
            logDAndTrow("Network type need to be entered!");
        }
        // "mobile" also passes, and the value is sent as given rather than as the constant's
        // spelling.
        if(device_type != null && (device_type.equalsIgnoreCase(DEVICE_TYPE_MOBILE) || device_type.equalsIgnoreCase(DEVICE_TYPE_OTHER))){
            params.put("device_type", device_type);
        }
        else {
            logDAndTrow("Device type need to be entered!");
        }
        // Only 0 or 1 is accepted; a value such as 2 or null goes to logDAndTrow. The null check
        // comes first because == unboxes the Integer.
        if(roaming != null && (roaming == 1 || roaming == 0)){
            // Stored as text, so roaming 1 becomes "1".
            params.put("roaming", ""+roaming);
        }
        else {
            logDAndTrow("Roaming need to be entered!");
        }
        return params;
    }
    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        // Repeats the checks of the map form over the base JSONObject.
        JSONObject object = super.getParameters(params);
        if (dialing_country_code != null && !dialing_country_code.equalsIgnoreCase("") && CountryRegistry.getInstance().isValidCountryCode(dialing_country_code)) {
            object.put("dialing_country_code", dialing_country_code);
        } else {
            logDAndTrow("Dialing country code need to be entered!");
        }
        if (network_carrier != null && !network_carrier.equalsIgnoreCase("")) {
            object.put("network_carrier", network_carrier);
        }
        if (network_type != null && !network_type.equalsIgnoreCase("")) {
            object.put("network_type", network_type);
        } else {
            logDAndTrow("Network type need to be entered!");
        }
        if (device_type != null && (device_type.equalsIgnoreCase(DEVICE_TYPE_MOBILE) || device_type.equalsIgnoreCase(DEVICE_TYPE_OTHER))) {
            object.put("device_type", device_type);
        } else {
            logDAndTrow("Device type need to be entered!");
        }
        if (roaming != null && (roaming == 1 || roaming == 0)) {
            // Here roaming is put as an Integer, not as text.
            object.put("roaming", roaming);
        } else {
            logDAndTrow("Roaming need to be entered!");
        }

        return object;
    }

}
