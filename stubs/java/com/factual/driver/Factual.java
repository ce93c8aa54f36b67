// Stand-in for the Factual Java driver (the Factual service is not rebuilt here): reads of "world-geographies" answer from a
// small table of places (WorldGeographies), filtered by the query's search terms, in Factual's response shape.
package com.factual.driver;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Factual {

    private final String key;
    private final String secret;

    public Factual(String key, String secret) {
        this.key = key;
        // The key and secret are only kept; no request is signed or sent.
        this.secret = secret;
    }

    public ReadResponse fetch(String tableName, Query query) {
        if (tableName == null || query == null) {
            throw new IllegalArgumentException("table and query are required");
        }
        JSONObject response = new JSONObject();
        try {
            JSONArray rows = new JSONArray();
            int total = 0;
            // Any other table gives no rows here, where the service would answer from that table.
            for (Object[] row : "world-geographies".equals(tableName) ? WorldGeographies.ROWS : new Object[0][]) {
                if (!matches(row, query)) {
                    continue;
                }
                if (total >= Math.max(0, query.getOffset()) && (query.getLimit() < 0 || rows.length() < query.getLimit())) {
                    rows.put(new JSONObject().put("contextname", row[0]).put("country", row[1])
                            .put("latitude", row[2]).put("longitude", row[3]));
                }
                total++;
            }
            JSONObject body = new JSONObject();
            body.put("data", rows);
            body.put("included_rows", rows.length());
            if (query.isIncludeRowCount()) {
                body.put("total_row_count", total);
            }
            response.put("version", 3);
            response.put("status", "ok");
            response.put("response", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ReadResponse(response.toString());
    }

    /** As Factual's search: every word of the full-text term and of each field's term begins a word of the row. */
    private static boolean matches(Object[] row, Query query) {
        String contextname = (String) row[0];
        if (query.getSearch() != null && !wordsBegin(query.getSearch(), contextname)) {
            return false;
        }
        for (Map.Entry<String, String> field : query.getFieldSearches().entrySet()) {
            // A filter on any field but contextname rejects every row here, since the table holds
            // no other searchable text.
            if (!"contextname".equals(field.getKey()) || !wordsBegin(field.getValue(), contextname)) {
                return false;
            }
        }
        return true;
    }

    private static boolean wordsBegin(String term, String text) {
        String[] words = text.toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (String part : term.toLowerCase(Locale.ROOT).trim().split("[\\s,]+")) {
            boolean found = false;
            for (String word : words) {
                found |= word.startsWith(part);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
