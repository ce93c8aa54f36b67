/*
 * Looks up place names in the Factual world-geographies table and reports the result through a
 * GeoCallback. lookup checks connectivity and the search text on the calling thread, then hands a
 * single query to an AsyncTask. The task's background step fetches the query, and its post-execute
 * step, on the main thread, turns the first response into a GeoResponse with Gson. Problems found
 * before the task starts go to onError, and an empty result list goes to onNoData.
 */
package com.ba.mobile.android.primo.api.geo;

import com.factual.driver.Factual;
import com.factual.driver.Query;
import com.factual.driver.ReadResponse;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.geo.model.GeoResponse;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GeographyClient {
    private static final String TAG = "b";
    private Factual factualClient;
    private GeoCallback callback;

    public GeographyClient(GeoCallback callback, boolean useCache) {
        factualClient = new Factual("YOUR_FACTUAL_KEY", "YOUR_FACTUAL_SECRET");
        this.callback = callback;

    }

    public void lookup(String locationSearch) {
        try {
            if (NetworkUtils.isNetworkConnected()) {
                // Accepts 3 to 14 characters with no comma: Rome passes, while NY and Paris,
                // France both get Not enough characters.
                if (locationSearch.length() > 2 && locationSearch.length() < 15 && !locationSearch.contains(",")) {
                    // Asks for up to 20 rows from the start, with the row count included. The term
                    // is applied as a full-text search and again through field to contextname.
                    Query query = new Query()
                            .limit(20L)
                            .offset(0L)
                            .search(locationSearch)
                            .field("contextname")
                            .search(locationSearch)
                            .includeRowCount();
                    // The single query is handed to RetrievalTask, whose doInBackground fetches and whose
                    // onPostExecute delivers.
                    new RetrievalTask().execute((Object[]) new Query[]{query});
                } else if (callback != null) {
                    callback.onError("Not enough characters");
                }
            } else {
                if (callback != null) {
                    callback.onError("No internet access");
                }
            }
        } catch (Throwable ex) {
            // Anything thrown while validating or starting the task, including a null
            // locationSearch, is logged and its message sent to onError.
            ex.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getFactualData", ex.getLocalizedMessage());

            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    protected class RetrievalTask extends android.os.AsyncTask<Object, Object, Object> {
        @Override
        protected void onPostExecute(Object result) {
            deliverResults((List) result);
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            reportProgress((Integer[]) progress);
        }

        @Override
        protected Object doInBackground(Object... queries) {
            // The (Object[]) cast in lookup passes the Query[] itself as the varargs array, so
            // this cast to Query[] succeeds.
            return fetchContexts((Query[]) queries);
        }

        protected List<ReadResponse> fetchContexts(Query... queries) {
            List<ReadResponse> contexts = new ArrayList<>();
            try {
                for (Query query : queries) {
                    ReadResponse existingContext = factualClient.fetch("world-geographies", query);
                    contexts.add(existingContext);
                }
            } catch (Exception ex) {
                // A failing fetch is only logged. With one query this returns an empty list, which
                // deliverResults reports as onNoData rather than onError.
                ex.printStackTrace();
                LogManager.getInstance().logEntry(1, -1, "FactualRetrievalTask", ex.getMessage());
            }

            return contexts;
        }

        protected void deliverResults(List<ReadResponse> contexts) {
            // Only the first response is parsed and delivered, and a response with zero rows still
            // goes to onSuccess.
            if (contexts.size() > 0) {
                for (ReadResponse context : contexts) {
                    String jsonResult = context.getJson();
                    GeoResponse geo = new Gson().fromJson(jsonResult, GeoResponse.class);
                    if (callback != null)
                        callback.onSuccess(geo);
                    break;
                }
            } else {
                if (callback != null) {
                    callback.onNoData();
                }
            }
        }

        protected void reportProgress(Integer... progress) {
        }
    }
}
