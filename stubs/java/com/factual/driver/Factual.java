// Stand-in for the Factual Java driver (the Factual service is not rebuilt here): every read answers "ok" with no rows, in Factual's response shape.
package com.factual.driver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Factual {

    private final String key;
    private final String secret;

    public Factual(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public ReadResponse fetch(String tableName, Query query) {
        if (tableName == null || query == null) {
            throw new IllegalArgumentException("table and query are required");
        }
        JSONObject response = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            body.put("data", new JSONArray());
            body.put("included_rows", 0);
            if (query.isIncludeRowCount()) {
                body.put("total_row_count", 0);
            }
            response.put("version", 3);
            response.put("status", "ok");
            response.put("response", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ReadResponse(response.toString());
    }
}
