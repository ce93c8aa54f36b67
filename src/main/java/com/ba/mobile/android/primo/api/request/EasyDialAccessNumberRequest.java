/*
 * Builds a request carrying one destination number, which both getParameters forms add to the base
 * parameters once its length is checked.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class EasyDialAccessNumberRequest extends ApiRequest {
    private static final String TAG = "v";

    private String destination_msisdn;

    public EasyDialAccessNumberRequest(String destination_msidn) {
        super(TAG);
        this.destination_msisdn = destination_msidn;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable{
        Map<String, String> params = super.getParameters(accountProfile);
        // The trimmed length must be 8 to 16 characters, but the value is sent untrimmed: "
        // 12345678 " passes with a trimmed length of 8 and is sent with its spaces.
        if(destination_msisdn != null && !destination_msisdn.isEmpty() && destination_msisdn.trim().length() >= 8 && destination_msisdn.trim().length() <= 16){
            params.put("destination_msisdn", destination_msisdn);
        }
        else {
            // Null, empty or out-of-range numbers are reported through logDAndTrow.
            logDAndTrow("Destination number need to be entered!");
        }
        return params;
    }
    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        JSONObject object = super.getParameters(params);
        // Applies the same length rule as the map form.
        if(destination_msisdn != null && !destination_msisdn.isEmpty() && destination_msisdn.trim().length() >= 8 && destination_msisdn.trim().length() <= 16){
            object.put("destination_msisdn",destination_msisdn);
        }
        else {
            logDAndTrow("Destination number need to be entered!");
        }



        return object;
    }
}
