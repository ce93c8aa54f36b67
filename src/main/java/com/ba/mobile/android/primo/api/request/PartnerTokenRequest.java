/*
 * Builds a request listing partner names as indexed keys added to the base parameters. The
 * constructor collects the names, and each getParameters form checks that at least one was given.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class PartnerTokenRequest extends ApiRequest {

    private static final String TAG = "y";
    private ArrayList<String> partners = null;

    /**
     * A null or empty varargs array leaves an empty list, which getParameters later rejects.
     */
    public PartnerTokenRequest(String... partners) {
        super(TAG);
        this.partners = new ArrayList<>();
        if (partners != null && partners.length > 0) {
            for (String partner : partners) {
                this.partners.add(partner);
            }
        }
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> params = super.getParameters(accountProfile);
        // An empty list is reported through logDAndTrow instead of adding keys.
        if (partners != null && partners.size() > 0) {
            for (int i = 0; i < partners.size(); i++) {
                // Keys carry the list index, so ("a", "b") yields partners[0]=a and partners[1]=b.
                params.put("partners[" + i + "]", partners.get(i));
            }
        } else {
            logDAndTrow("Partners need to be entered!");
        }

        return params;
    }

    @Override
    public JSONObject getParameters(Object accountProfile) throws Throwable {
        JSONObject params = super.getParameters(accountProfile);
        if (partners != null && partners.size() > 0) {

            for (int i = 0; i < partners.size(); i++) {
                // Uses the same indexed keys in the JSON form.
                params.put("partners[" + i + "]", partners.get(i));
            }
        } else {
            logDAndTrow("Partners need to be entered!");
        }

        return params;
    }
}
