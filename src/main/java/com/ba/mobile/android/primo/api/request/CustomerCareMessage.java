/*
 * Adds a required customer care message to the identity parameters. Both the map form and the JSON
 * form throw if the message is null or empty.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class CustomerCareMessage extends ApiRequest {
    private static final String TAG = CustomerCareMessage.class.getSimpleName();
    private String message;

    public CustomerCareMessage(String message){
            super(TAG);
            this.message = message;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);
        // An empty message counts as missing here, unlike SendOutboundSmsRequest, which accepts
        // any non-null text. The throw happens after the identity fields were built, so none of
        // them are returned.
        if(message != null && !message.isEmpty()){
            map.put("message", message);
        }else logDAndTrow("Message to customer care need to be entered!");

        return map;
    }

    @Override
    public JSONObject getParameters(Object delegate) throws Throwable {
        JSONObject json = super.getParameters(delegate);

        if(message != null && !message.isEmpty()){
            json.put("message", message);
        } else logDAndTrow("Message to customer care need to be entered!");

        return json;
    }
}
