package com.ba.mobile.android.primo.api.geo;

import com.b.a.l;
import com.b.a.n;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.geo.model.GeoResponse;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.google.a.a.d.o;
import com.google.gson.Gson;

import java.util.List;

public class GeographyClient {
    private static final String TAG = "b";
    private com.b.a.a_2 factualClient;
    private GeoCallback callback;

    public GeographyClient(GeoCallback callback, boolean useCache) {
        factualClient = new com.b.a.a_2("YOUR_FACTUAL_KEY", "YOUR_FACTUAL_SECRET");
        this.callback = callback;

    }

    public void lookup(String locationSearch) {
        try {
            if (NetworkUtils.isNetworkConnected()) {
                // Only 3 to 14 characters with no comma are sent; "Paris" (5) passes, "Paris, FR"
                // is rejected before any query is built.
                if (locationSearch.length() > 2 && locationSearch.length() < 15 && !locationSearch.contains(",")) {
                    l query = ((l) new l()
                            .a(20L)
                            .b(0L)
                            .a(locationSearch)
                            .b("contextname")
                            .a(locationSearch))
                            .a();
                    // The single query is handed to RetrievalTask, whose b() fetches and whose
                    // a(Object) delivers.
                    new RetrievalTask().c(new l[]{query});
                } else if (callback != null) {
                    callback.onError("Not enough characters");
                }
            } else {
                if (callback != null) {
                    callback.onError("No internet access");
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getFactualData", ex.getLocalizedMessage());

            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    protected class RetrievalTask extends b.b.a.a.a.c.a_2 {
        @Override
        protected void a(Object result) {
            deliverResults((List) result);
        }

        @Override
        protected void a(Object[] progress) {
            reportProgress((Integer[]) progress);
        }

        @Override
        protected Object b(Object[] queries) {
            return fetchContexts((l[]) queries);
        }

        /**
         * A failure stops the loop but keeps the contexts already fetched. A failure on the first
         * query gives an empty list, which leads to onNoData.
         */
        protected List<n> fetchContexts(l... queries) {
            List<n> contexts = o.a();
            try {
                for (l query : queries) {
                    n existingContext = factualClient.a("world-geographies", query);
                    contexts.add(existingContext);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.getInstance().logEntry(1, -1, "FactualRetrievalTask", ex.getMessage());
            }

            return contexts;
        }

        /**
         * Only the first context is parsed and delivered; the loop always breaks after it.
         */
        protected void deliverResults(List<n> contexts) {
            if (contexts.size() > 0) {
                for (n context : contexts) {
                    String jsonResult = context.a();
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
