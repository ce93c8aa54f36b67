/*
 * Adds an optional time window and paging values to the ApiRequest parameters, in a string-map
 * form and a JSON form that apply identical checks. Each value is added only when set: the
 * timestamps when non-empty, and page_size and page_ord when above zero.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class PagedTimeRangeRequest extends ApiRequest {

    private static final String TAG = "s";

    private String start_timestamp;
    private String end_timestamp;
    private int page_size = 0;
    /**
     * Zero means not set, and the constructor overwrites both defaults.
     */
    private int page_ord = 0;

    public PagedTimeRangeRequest(int page_size, int page_ord) {
        super(TAG);
        this.page_size = page_size;
        this.page_ord = page_ord;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        if(start_timestamp != null && ! start_timestamp.isEmpty())
            map.put("start_timestamp", this.start_timestamp);

        if(end_timestamp != null && ! end_timestamp.isEmpty())
            map.put("end_timestamp", this.end_timestamp);

        // Zero or negative values are left out. For example, page_size 20 becomes "20" and
        // page_size 0 adds nothing.
        if(page_size > 0)
            map.put("page_size", ""+this.page_size);

        if(page_ord > 0)
            map.put("page_ord", ""+this.page_ord);

        return map;
    }

    @Override
    public JSONObject getParameters(Object param) throws Throwable {

        JSONObject jsonObject = super.getParameters(param);

        if(start_timestamp != null && ! start_timestamp.isEmpty())
            jsonObject.put("start_timestamp", this.start_timestamp);

        if(end_timestamp != null && ! end_timestamp.isEmpty())
            jsonObject.put("end_timestamp", this.end_timestamp);

        // The JSON form also stores the page values as strings, not numbers.
        if(page_size > 0)
            jsonObject.put("page_size", ""+this.page_size);

        if(page_ord > 0)
            jsonObject.put("page_ord", ""+this.page_ord);

        return jsonObject;
    }


}
