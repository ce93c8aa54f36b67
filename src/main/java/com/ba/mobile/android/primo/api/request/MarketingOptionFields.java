/*
 * Sends one marketing choice as both the email and the SMS marketing option in the identity
 * parameters.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class MarketingOptionFields extends ApiRequest {
    private static final String TAG = MarketingOptionFields.class.getSimpleName();

    /**Parameter Descriptions
     @marketingOption: Set marketing option
     */
    private boolean marketingOption;

    public MarketingOptionFields() {
        super(TAG);
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // One flag drives both keys, so the two options can never differ. True gives "1" for each,
        // and false or unset gives "0" for each.
        map.put("marketing_email_option",marketingOption?"1":"0");
        map.put("marketing_sms_option",marketingOption?"1":"0");

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        json.put("marketing_email_option",marketingOption?"1":"0");
        json.put("marketing_sms_option",marketingOption?"1":"0");

        return json;
    }

    /**
     * Both options are always sent, so skipping this call sends "0" for each.
     */
    public void setMarketingOption(boolean marketingOption) {
        this.marketingOption = marketingOption;
    }
}
