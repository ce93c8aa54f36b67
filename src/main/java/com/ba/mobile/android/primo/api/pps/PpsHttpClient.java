/*
 * Sends requests to the PPS server through the shared Volley request queue. It sends either a JSON
 * POST or a string request with a caller-chosen method. Each request adds an Authorization header
 * from the account's PPS token and reports back through one ResponseCallback. Success passes the
 * body as text with a null extra. Errors pass the HTTP status and body, or -1 and an empty body
 * when Volley has no network response. Every URL goes through ServerHost.rewrite before it is
 * sent.
 */
package com.ba.mobile.android.primo.api.pps;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.RequestQueues;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.ServerHost;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents the http client to send requests to PPS server
 */
public class PpsHttpClient {
    private static final String TAG = "";
    /**
     * Receives the outcome of every request this instance sends, so one client instance serves one
     * logical caller.
     */
    private ResponseCallback callback;

    public PpsHttpClient(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * POSTs params as a JSON body. The Volley tag lets the queue group or cancel the request.
     * Exceptions while building or queueing are logged and not passed to the callback.
     */
    public void sendJsonRequest(final String url, JSONObject params, final String tag) {
        try {

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ServerHost.rewrite(url),
                    params, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject)response);
                }

                public void handleResponse(JSONObject response) {

                    callback.onSuccess(response.toString(), null);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // These defaults are reported when Volley gives no network response, for
                    // example when no HTTP reply was received at all.
                    int errorCode= -1;
                    String body = "";

                    if(error!=null&&error.networkResponse!=null) {

                        // The error body is decoded with the platform default charset.
                        body = new String(error.networkResponse.data);

                        errorCode = error.networkResponse.statusCode;
                    }
                    callback.onError(errorCode, body);
                }
            }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", AccountManager2.getInstance().getPpsToken());
                    return headers;
                }

            };
            // Caching is turned off so that a response to one POST is never served for a later
            // one.
            jsonRequest.setShouldCache(false);
            // Adding request to request queue
            RequestQueues.getInstance().add(jsonRequest, tag, 4);
            // Logs the URL together with the full JSON body.
            LogManager.getInstance().logEntryAlt(Log.INFO, -1, TAG, url + " " + params.toString());

        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "Error" + t, null);
        }

    }

    /**
     * Sends a request whose success body is delivered as a plain string. Method is a Volley
     * Request.Method constant, such as 0 for GET. Unlike the JSON variant, caching is left at
     * Volley's default, and both success and error bodies are logged with the URL.
     */
    public void sendStringRequest(final String url, int method, final String tag) {
        try {
            StringRequest strReq = new StringRequest(method,
                    ServerHost.rewrite(url), new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    // Cast needed because the raw listener receives an Object; StringRequest
                    // delivers a String.
                    handleResponse((String)response);
                }

                public void handleResponse(String response) {
                    LogManager.getInstance().logEntryAlt(Log.INFO, -1, TAG, url + ":" + response);
                    callback.onSuccess(response, null);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode= -1;
                    String body = "";

                    if(error!=null&&error.networkResponse!=null) {

                        body = new String(error.networkResponse.data);

                        errorCode = error.networkResponse.statusCode;

                    }
                    LogManager.getInstance().logEntryAlt(Log.DEBUG, -1, TAG, "Error::" + url + ":" + body);
                    callback.onError(errorCode, body);

                }
            }) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", AccountManager2.getInstance().getPpsToken());
                    return headers;
                }
            };

            // Adding request to request queue
            RequestQueues.getInstance().add(strReq, tag, 4);
            LogManager.getInstance().logEntryAlt(Log.INFO, -1, TAG, url);

        } catch (Throwable t) {
            t.printStackTrace();
            String errorMessage = t.getMessage();
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "Error" + errorMessage, null);
        }

    }
}
