/*
 * Adds a new mobile number, its country code and a verification token to the identity parameters.
 * The number decides the rest. If it is missing or fails Android's phone pattern, only the
 * identity parameters come back. If it passes, a valid country becomes required, and the token is
 * added when present.
 */
package com.ba.mobile.android.primo.api.request;

import android.util.Patterns;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.Map;

import org.json.JSONObject;

public class MobileNumberFields extends ApiRequest {
    private static final String TAG = MobileNumberFields.class.getSimpleName();

    /**Parameter Descriptions
     @new_msisdn: User's new mobile number
     @new_country: Country code of the new mobile number, required together with new_msisdn
     @phone_token: Token sent with the verification SMS to the new_msisdn
     */

    private String new_msisdn;
    private String new_country;
    private String phone_token;

    /**
     * Leaves all three fields null, so getParameters then returns only the identity parameters.
     */
    public MobileNumberFields() {
        super(TAG);
    }

    public MobileNumberFields(String new_msisdn, String new_country, String phone_token) {
        super(TAG);

        this.new_msisdn = new_msisdn;
        this.new_country = new_country;
        this.phone_token = phone_token;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        if(new_msisdn!=null && Patterns.PHONE.matcher(new_msisdn).matches()) {
            map.put("new_msisdn", new_msisdn);
        }
        else {
            // Because of this early return, new_country and phone_token are ignored when there is
            // no valid number.
            return map;
        }

        // The country is sent under the key msisdn_country_code, not new_country. If
        // CountryRegistry rejects it, the check below throws.
        if (CountryRegistry.getInstance().isValidCountryCode(new_country)) {
            map.put("msisdn_country_code",new_country);
        }

        // This checks the key just written rather than the field, so it throws exactly when the
        // country was not accepted above.
        if(map.get("msisdn_country_code") == null) {
            logDAndTrow("With new msisdn new_country must be provided as well error!");
        }

        if(phone_token!=null)
            map.put("phone_token",phone_token);

        return map;
    }

    @Override
    public JSONObject getParameters(Object delegate) throws Throwable {
        JSONObject json = super.getParameters(delegate);
        if(new_msisdn!=null && Patterns.PHONE.matcher(new_msisdn).matches()) {
            json.put("new_msisdn", new_msisdn);
        }
        else {
            return json;
        }

        if (CountryRegistry.getInstance().isValidCountryCode(new_country)) {
            json.put("msisdn_country_code",new_country);
        }

        if(!json.has("msisdn_country_code")) {
            logDAndTrow("With new msisdn new_country must be provided as well error!");
        }

        if(phone_token!=null)
            json.put("phone_token",phone_token);

        return json;
    }
}
