// Stand-in for Braintree's device-data collector: answers with a JSON device-data string made from a fresh session id and the given merchant id.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class DataCollector {

    public static void collectDeviceData(BraintreeFragment fragment, String merchantId,
                                         BraintreeResponseListener<String> listener) {
        // Ignores the fragment and gathers nothing, unlike Braintree, which collects via the
        // fragment's configuration.
        JSONObject deviceData = new JSONObject();
        try {
            deviceData.put("device_session_id", UUID.randomUUID().toString().replace("-", ""));
            deviceData.put("fraud_merchant_id", merchantId);
        } catch (JSONException ignored) {
        }
        listener.onResponse(deviceData.toString());
    }
}
