/*
 * Adds an outbound SMS message and its recipient fields to the identity parameters. Only the
 * message is required. The three recipient fields are each optional and are added independently of
 * one another.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class SendOutboundSmsRequest extends ApiRequest{
    private static final String TAG = SendOutboundSmsRequest.class.getSimpleName();

    private String message;
    private String contact_username;
    private String contact_id;
    private String contact_msisdn;

    /**
     * All fields are fixed here and any of them may be null. The checks run only when parameters
     * are built.
     */
    public SendOutboundSmsRequest(String message, String contact_username, String contact_id, String contact_msisdn){
        super(TAG);

        this.message = message;
        this.contact_username = contact_username;
        this.contact_id = contact_id;
        this.contact_msisdn = contact_msisdn;

    }
    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {

        Map<String, String> map = super.getParameters(accountProfile);
        // Only null is rejected, so an empty message passes and is sent, unlike in
        // CustomerCareMessage.
        if(message != null)
            map.put("message", message);
        else logDAndTrow("Message body need to be entered!");

        // The recipient fields use separate thresholds: the username needs five characters,
        // contact_id needs one, and the msisdn needs eight. For example, a seven-digit msisdn is
        // dropped silently, and nothing requires that any recipient is present.
        if (contact_username!=null && contact_username.length()>=5)
            map.put("contact_username", contact_username);

        if( contact_id !=null && !contact_id.isEmpty() )
            map.put("contact_id" ,contact_id);

        if( contact_msisdn !=null && contact_msisdn.length() >= 8)
            map.put("contact_msisdn" ,contact_msisdn);


        return map;
    }

    @Override
    public JSONObject getParameters(Object delegate) throws Throwable {
        JSONObject json = super.getParameters(delegate);

        if(message != null)
            json.put("message", message);
        else logDAndTrow("Message body need to be entered!");

        if (contact_username!=null && contact_username.length()>=5)
            json.put("contact_username", contact_username);

        if( contact_id !=null && !contact_id.isEmpty() )
            json.put("contact_id" ,contact_id);

        if( contact_msisdn !=null && contact_msisdn.length() >= 8)
            json.put("contact_msisdn" ,contact_msisdn);

        return json;
    }
}
