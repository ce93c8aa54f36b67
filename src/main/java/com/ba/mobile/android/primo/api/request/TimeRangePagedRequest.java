/*
 * Extends the ApiRequest parameters with an optional time window and paging values, as a string
 * map or a JSON object built by the same checks. The no-argument constructor leaves page_size and
 * page_ord at zero, which means neither is sent.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class TimeRangePagedRequest extends ApiRequest {
    private static final String TAG = "r";

    private String start_timestamp;
    private String end_timestamp;
    private int page_size = 0;
    /**
     * Only values above zero are sent, so these defaults keep both keys out.
     */
    private int page_ord = 0;

    public TimeRangePagedRequest() {
        super(TAG);
    }

    public TimeRangePagedRequest(int page_size, int page_ord) {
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

        // For example, new TimeRangePagedRequest(25, 2) sends page_size "25" and page_ord "2". A
        // negative value is treated like zero and omitted.
        if(page_size > 0)
            map.put("page_size", ""+this.page_size);

        if(page_ord > 0)
            map.put("page_ord", ""+this.page_ord);

        return map;
    }

    @Override
    public JSONObject getParameters(Object param) throws Throwable {
        JSONObject jsonObject = super.getParameters(param);

        // Timestamps are sent as given when non-empty, and no format is checked here.
        if(start_timestamp != null && ! start_timestamp.isEmpty())
            jsonObject.put("start_timestamp", this.start_timestamp);

        if(end_timestamp != null && ! end_timestamp.isEmpty())
            jsonObject.put("end_timestamp", this.end_timestamp);

        // The paging values go into the JSON as strings.
        if(page_size > 0)
            jsonObject.put("page_size", ""+this.page_size);

        if(page_ord > 0)
            jsonObject.put("page_ord", ""+this.page_ord);

        return jsonObject;
    }
}
