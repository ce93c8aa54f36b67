/*
 * Every public add method funnels into send, or for downloads into a ByteRequest, and returns
 * false only when the URL (or the file path) is null; true means queued, not answered. Each
 * request gets the same headers, a 30 s timeout with no retry and the shared error listener, and
 * is added to RequestQueues under its tag. The one ResponseCallback given to the constructor
 * receives every result of this sender, so callers tell successes apart by the tag passed to
 * onSuccess.
 */
package com.ba.mobile.android.primo.api.service;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.ByteRequest;
import com.ba.mobile.android.primo.api.RequestQueues;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.ServerHost;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.prefs.UserPreferences;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the voicemail (YouMail) API calls on queue 2. Every call carries the voicemail token that
 * GetPartnerToken("youmail") stored, and answers JSON. GET parameters go into the query string, PUT
 * and POST parameters into a JSON body. Results go to the ResponseCallback with the tag: the body on
 * any 2xx, else the HTTP status and the error body (-1 and an empty body when no response came).
 */
public class RequestSender {

    private static final String TAG = "RequestSender";
    /**
     * Queue index passed to RequestQueues; every request of this sender goes on the same queue.
     */
    private static final int QUEUE = 2;
    /**
     * Timeout in milliseconds for the single attempt: 30000 ms is 30 s.
     */
    private static final int TIMEOUT = 30000;

    private final ResponseCallback callback;

    public RequestSender(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Moves params into the query string and sends no body; the answer arrives as a String like
     * every other call.
     */
    public boolean addGETJsonRequest(String url, JSONObject params, String tag) {
        return send(Request.Method.GET, withQuery(url, params), null, tag);
    }

    /**
     * Builds the same GET as addGETJsonRequest, so both answers are handed over as text.
     */
    public boolean addGETStringRequest(String url, JSONObject params, String tag) {
        return send(Request.Method.GET, withQuery(url, params), null, tag);
    }

    /**
     * @param noBody true when the call's values are all in the URL path and no body is sent
     */
    public boolean addPUTJsonRequest(String url, JSONObject params, String tag, boolean noBody) {
        // With noBody false the params become the JSON body; with noBody true, or null params,
        // getBody returns null and the PUT goes out without a body.
        return send(Request.Method.PUT, url, noBody ? null : params, tag);
    }

    /**
     * params may be null, which sends a POST with no body.
     */
    public boolean addPOSTJsonRequest(String url, JSONObject params, String tag) {
        return send(Request.Method.POST, url, params, tag);
    }

    /**
     * Downloads the file at url and writes it to filePath; the callback gets the path on success.
     */
    public boolean addInputStreamRequest(String url, final String name, final String tag, final String filePath) {
        // Refused before anything is queued, so the callback is never called for a missing URL or
        // path.
        if (url == null || filePath == null) {
            return false;
        }
        ByteRequest request = new ByteRequest(Request.Method.GET, ServerHost.rewrite(url),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] data) {
                        // Missing parent folders are created first; if that fails, opening the
                        // stream below throws and the error path runs.
                        File file = new File(filePath);
                        File folder = file.getParentFile();
                        if (folder != null && !folder.exists()) {
                            folder.mkdirs();
                        }
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // A null body writes an empty file, so the path is still reported as a
                            // success; try-with-resources closes the stream on both paths.
                            out.write(data != null ? data : new byte[0]);
                        } catch (IOException e) {
                            LogManager.getInstance().logWithError(1, TAG, "addInputStreamRequest " + name, e);
                            // A write failure is reported as -1 with the exception message, the
                            // same code used when no response arrives, and the return skips
                            // onSuccess.
                            callback.onError(-1, e.getMessage());
                            return;
                        }
                        callback.onSuccess(filePath, tag);
                    }
                }, errorListener(tag), null) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        // DefaultRetryPolicy(30 s, 0 retries, multiplier 1): a slow server fails once and is not
        // asked again.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1f));
        RequestQueues.getInstance().add(request, tag, QUEUE);
        return true;
    }

    /**
     * Common path for GET, PUT and POST; a null body means no body, which getBody expresses by
     * returning null.
     */
    private boolean send(int method, String url, final JSONObject body, final String tag) {
        // Logged and refused before a request exists, so no callback follows.
        if (url == null) {
            LogManager.getInstance().logEntry(1, -1, TAG, "Error:: URL IS NULL!");
            return false;
        }
        StringRequest request = new StringRequest(method, ServerHost.rewrite(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response, tag);
                    }
                }, errorListener(tag)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }

            @Override
            public String getBodyContentType() {
                // Declared even when getBody returns null, so bodiless calls still state JSON.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                if (body == null) {
                    return null;
                }
                try {
                    // Built from the JSONObject when the body is asked for, so it holds the
                    // object's content at that moment, encoded as UTF-8.
                    return body.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this fallback of sending no body is not
                    // reached.
                    return null;
                }
            }
        };
        // Same policy as downloads; a timeout reaches errorListener without a networkResponse and
        // is reported as -1.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1f));
        RequestQueues.getInstance().add(request, tag, QUEUE);
        // Logged after queueing, with the URL as passed in, before ServerHost.rewrite, and the
        // full body text.
        LogManager.getInstance().logEntry(4, -1, TAG, url + "::" + (body != null ? body.toString() : ""));
        return true;
    }

    /**
     * One listener per request, shared by send and downloads; the tag is used only in the log
     * line.
     */
    private Response.ErrorListener errorListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The defaults stand when Volley has no response, such as a timeout or no
                // connection: -1 and an empty body. Otherwise the server's status and its bytes
                // decoded with the platform charset are passed on, for example 403 with its JSON
                // error text.
                int statusCode = -1;
                String errorData = "";
                NetworkResponse response = error != null ? error.networkResponse : null;
                if (response != null) {
                    statusCode = response.statusCode;
                    errorData = response.data != null ? new String(response.data) : "";
                }
                LogManager.getInstance().logEntry(1, -1, TAG, "Error::" + tag + "::" + errorData + " , statusCode = " + statusCode);
                callback.onError(statusCode, errorData);
            }
        };
    }

    /**
     * Called from getHeaders each time Volley asks, so the token is whatever UserPreferences holds
     * when the request is sent, including one stored by a refresh after the request was queued.
     */
    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", DeviceInfo.getUserAgent());
        String token = UserPreferences.getInstance().getVoiceMailToken();
        // With no token or an empty one, the Authorization header is left out rather than sent as
        // a bare "Bearer ".
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /**
     * Returns url unchanged when there is nothing to add. Otherwise each key is appended through
     * optString, so numbers and booleans become text, keys follow the JSONObject's iteration order
     * and existing query parameters stay; {"page":2} on .../messages gives .../messages?page=2.
     */
    private static String withQuery(String url, JSONObject params) {
        if (url == null || params == null || params.length() == 0) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        return builder.build().toString();
    }
}
