/*
 * Adds the voicemail forward-to-email flag to the identity parameters, always as the string "1" or
 * "0".
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ForwardToEmailFields extends ApiRequest {

    private static final String TAG                 = NameFields.class.getSimpleName();

    /** Set voicemail to forward to email. */
    private boolean vm_email_fwd;

    public ForwardToEmailFields() {
        super(TAG);
    }


    @Override
    public Map<String, String> getParameters(AccountProfile user) throws Throwable {
        Map<String, String> map = super.getParameters(user);
        // The flag is always sent. It defaults to false, so it is "0" unless setVm_email_fwd(true)
        // was called first.
        map.put("vm_email_fwd",vm_email_fwd?"1":"0");
        return map;
    }

    @Override
    public JSONObject getParameters(Object user) throws Throwable {
        JSONObject json = super.getParameters(user);
        json.put("vm_email_fwd",vm_email_fwd?"1":"0");
        return json;
    }

    /**
     * The flag is read only when parameters are built, so this must be called before getParameters
     * to take effect.
     */
    public void setVm_email_fwd(boolean vm_email_fwd) {
        this.vm_email_fwd = vm_email_fwd;
    }

}
