/*
 * Queues form-encoded POST requests on a Volley queue and sends each outcome to the one
 * ResponseCallback given at construction. The public send methods differ in their gate
 * (registration in progress, logged-in state), timeout, retry count and whether the session cookie
 * and login token are attached, and they all pass into dispatchRequest. That method builds a
 * StringRequest whose headers, params and response parsing read session state from SessionManager.
 * Its listeners update the static connected flag that isConnected reads. cancelQueue drops every
 * pending request in the same queue.
 */
package com.ba.mobile.android.primo.api.account;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.RequestQueues;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.ServerHost;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestSender {

    private static final String TAG = "e";

    /**
     * Shared by every instance. It is set true by any successful reply and false when a
     * network-class error arrives while the device still reports a connection. It starts true, so
     * isConnected reports connected before any reply.
     */
    private static boolean connected = true;
    private ResponseCallback callback;

    public RequestSender(ResponseCallback callback) {
        this.callback = callback;
    }

    public void sendRequest(final String url,
                            final Map<String, String> params, final JSONObject json,
                            String tagObject, int timeOut) {
        // No gate and no session data: this sends even while registering or logged out, and uses
        // no retries.
        dispatchRequest(url, params, json, tagObject, Request.Method.POST, timeOut, 0, false);
    }

    public boolean sendRequestIfAllowed(final String url,
                                        final Map<String, String> params, final JSONObject json,
                                        String tagObject) {

        // Refuses while registration is in progress and returns false so the caller knows nothing
        // was queued; otherwise it sends without session data, with a 30000 ms timeout and no
        // retries.
        if (PrimoApplication.getInstance().isRegistering()) {
            return false;
        }

        dispatchRequest(url, params, json, tagObject, Request.Method.POST,
                30000, 0, false);

        return true;
    }

    public boolean sendRequestIfAllowed(final String url,
                                        final Map<String, String> params, final JSONObject json,
                                        String tagObject, int timeOut) {

        // Same gate as the overload above, with a timeout the caller chooses.
        if (PrimoApplication.getInstance().isRegistering()) {
            return false;
        }

        dispatchRequest(url, params, json, tagObject, Request.Method.POST,
                timeOut, 0, false);

        return true;
    }

    public boolean sendRequestIfConnected(final String url,
                                          final Map<String, String> params, final JSONObject json,
                                          String tagObject) {
        return sendRequestIfConnected(url, params, json, tagObject, false);
    }

    public boolean sendRequestIfConnected(final String url,
                                          final Map<String, String> params, final JSONObject json,
                                          String tagObject, boolean holdForTokenRefresh) {

        boolean wasDispatched = true;
        // Both conditions are required: when logged out, or logged in but registering, this
        // returns false. loginRequired true makes the request carry the session cookie and the
        // login token.
        boolean loggedIn = AccountManager2.getInstance().isLoggedIn();

        if (loggedIn && !PrimoApplication.getInstance().isRegistering()) {
            // When holdForTokenRefresh is true nothing is sent, yet the method still returns true.
            if (!holdForTokenRefresh) {
                dispatchRequest(url, params, json,
                        tagObject,
                        Request.Method.POST,
                        30000,
                        0,
                        true);
            }
        } else {
            wasDispatched = false;
        }

        return wasDispatched;
    }

    public boolean sendRequestWithRetry(final String url,
                                        final Map<String, String> params, final JSONObject json,
                                        String tagObject, int timeOut, boolean holdForTokenRefresh) {
        // Same gate as sendRequestIfConnected, but with a caller-chosen timeout and one retry.
        boolean wasDispatched = true;
        boolean loggedIn = AccountManager2.getInstance().isLoggedIn();

        if (loggedIn && !PrimoApplication.getInstance().isRegistering()) {
            // Sends only when holdForTokenRefresh is false, with a retry count of 1 and session data
            // attached. A true flag returns true without sending.
            if (!holdForTokenRefresh) {
                dispatchRequest(url, params, json,
                        tagObject,
                        Request.Method.POST,
                        timeOut,
                        1,
                        true);
            }
        } else {
            wasDispatched = false;
        }

        return wasDispatched;
    }

    private void dispatchRequest(final String url,
                                 final Map<String, String> params, final JSONObject json,
                                 String tagObject, int method, int timeOut, int retryCount, final boolean loginRequired) {
        // A null URL is only logged; the build continues, and any exception it causes is swallowed
        // by the catch at the end.
        if (url == null) {
            LogManager.getInstance().logEntryAlt(1, -1, TAG,
                    "Error:: URL IS NULL!");
        }
        try {
            // The URL passed through ServerHost.rewrite is the one requested, while the log lines
            // below show url as it was given.
            StringRequest req = new StringRequest(
                    method,
                    ServerHost.rewrite(url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Any reply that reaches this listener marks the connection as up,
                            // even one whose body carries a server error code.
                            connected = true;

                            // Only the address is logged: a reply body may carry tokens and
                            // passwords.
                            LogManager.getInstance().logEntryAlt(2, -1, TAG, url);
                            ApiResponse serverMessage = null;
                            String errorMessage = null;
                            try {
                                // Gson handles well-formed JSON; a syntax error falls back to
                                // ApiResponse.parseJson on the raw text. Either path can leave
                                // serverMessage null, and errorMessage then stays null.
                                Gson gson = new Gson();
                                serverMessage = gson.fromJson(response, ApiResponse.class);

                                if (serverMessage != null) {
                                    handleServerMessage(serverMessage);
                                    errorMessage = serverMessage.getErrorStringForErrorCodes();
                                }
                            } catch (JsonSyntaxException msg) {
                                LogManager.getInstance().logEntryAlt(1, -1, TAG,
                                        "Error::" + url + "::" + msg.getMessage());

                                // Attempt to parse RAW
                                serverMessage = (ApiResponse) new ApiResponse().parseJson(response);
                                if (serverMessage != null) {
                                    handleServerMessage(serverMessage);

                                    errorMessage = serverMessage.getErrorStringForErrorCodes();
                                }
                            }


                            // The callback always gets the raw body, together with whatever
                            // getErrorStringForErrorCodes returned, or null when no ApiResponse
                            // was obtained.
                            callback.onSuccess(response, errorMessage);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Read when the error arrives, so it reflects the device state at that
                            // moment, not at send time.
                            boolean isConnected = NetworkUtils.isNetworkConnected();

                            String errMsg = null;
                            if (error instanceof NoConnectionError) {
                                errMsg = "Cannot connect to Internet...Please check your connection!";

                            } else if (error instanceof NetworkError) {
                                errMsg = "Cannot connect to Internet...Please check your connection!";

                            } else if (error instanceof TimeoutError) {
                                errMsg = "Connection TimeOut! Please check your internet connection.";

                            } else if (error instanceof ServerError) {
                                errMsg = "The server could not be found. Please try again after some time!!";

                            }

                            // A network-class message while the device reports connectivity is
                            // treated as the server being unreachable, so the shared flag is
                            // cleared. With the device offline the flag is left as it was.
                            if (isConnected && errMsg != null) {
                                RequestSender.connected = false;
                            }

                            // Auth and parse errors get their messages only after the flag check,
                            // so they never clear connected. errMsg is used only in the log.
                            if (error instanceof AuthFailureError) {
                                errMsg = "Cannot connect to Internet...Please check your connection!";
                            } else if (error instanceof ParseError) {
                                errMsg = "Parsing error! Please try again after some time!!";
                            }

                            LogManager.getInstance().logEntry(1, -1, TAG,
                                    "Volley Error::" + url + "::" + errMsg + " connected:" + isConnected);


                            String errorData = "";
                            int statusCode = -1;

                            // When a response exists, its HTTP code and body are passed on; a
                            // timeout with no response gives -2; anything else gives -1. For
                            // example, a 500 reply yields 500 with its body, and a timeout yields
                            // -2 with an empty string.
                            if (error != null && error.networkResponse != null) {
                                // The bytes are decoded with the platform default charset.
                                errorData = new String(error.networkResponse.data);
                                statusCode = error.networkResponse.statusCode;
                            }

                            if (error != null && error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                                statusCode = -2;
                            }
                            LogManager.getInstance().logEntryAlt(1, -1, TAG,
                                    "Error::" + url + "::" + errorData + " , statusCode = " + statusCode);
                            // The callback receives the raw error body, not the user-facing
                            // errMsg.
                            callback.onError(statusCode, errorData);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Headers are rebuilt on each call, so the cookie matches the stored session
                    // at the moment Volley sends.
                    HashMap<String, String> headers = new HashMap<String, String>();

                    // Every request carries Basic authentication from a fixed user:password pair.
                    // It is Base64-encoded with NO_WRAP so the header value has no line break.
                    String auth = "Basic "
                            + Base64.encodeToString(
                            String.format("%s:%s", "YOUR_API_USER", "YOUR_API_PASSWORD").getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                    headers.put("User-Agent", DeviceInfo.getUserAgent());

                    // Only session-bound sends add a Cookie header. attachCookies puts the stored
                    // session ahead of any Cookie value already present.
                    if (loginRequired) {
                        SessionManager.getInstance().attachCookies(headers);
                    }

                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // attachLoginToken writes login_token into this same map, so the caller's map
                    // is changed. Callers needing the token must pass a non-null map, because a
                    // null map goes out as a null body.
                    if (loginRequired) {
                        SessionManager.getInstance().attachLoginToken(params);
                    }

                    if (params != null) {
                        // Only the keys are logged so the login token stays out of the log
                        LogManager.getInstance().logEntryAlt(2, -1, TAG, "Params in request are: " + params.keySet().toString());
                    }
                    return params;
                }

                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    // Called on the network thread for replies Volley treats as successful. The
                    // session cookie is saved before the body is decoded, so a decoding failure
                    // does not lose it.
                    SessionManager.getInstance().storeCookies(
                            response.headers);
                    try {
                        return super.parseNetworkResponse(response);
                    } catch (OutOfMemoryError ex) {
                        String msg = LogManager.getInstance().buildLogHeader(
                                "OOM for " + url);
                        Crashlytics.logException(new Throwable(msg));
                        return null;
                    }
                }
            };

            // Volley's policy adds the current timeout times the multiplier on each retry. With
            // multiplier 1, a timeOut of 20000 and retryCount 1, it makes one attempt at 20000 ms
            // and one retry at 40000 ms; retryCount 0 means a single attempt.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(timeOut, retryCount, 1f);
            req.setRetryPolicy(policy);

            // Queue index 1 is the same queue that cancelQueue empties; tagObject is handed to
            // RequestQueues along with the request.
            RequestQueues.getInstance().add(req, tagObject, 1);
            // json is used only in this log line; the body sent comes from getParams.
            LogManager.getInstance().logEntryAlt(2, -1, TAG,
                    url + "::" + json.toString());
        } catch (Throwable ex) {
            // Any throwable while building or queueing, including Errors, is logged and swallowed.
            // The callback then gets neither onSuccess nor onError.
            ex.printStackTrace();
            String message = ex.getMessage();
            LogManager.getInstance().logWithError(1, TAG, "Error" + message,
                    null);
        }
    }

    public static void cancelQueue() {

        LogManager.getInstance().logEntry(2, -1, TAG,
                "https: cancelQueue");
        // The filter accepts every request, so all pending requests in queue 1 are cancelled
        // whatever their tag, and Volley delivers no callback for them.
        RequestQueues.getInstance().getQueue(1).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Reflects only the last reply or network-class error across all instances; it is not a live
     * check.
     */
    public static boolean isConnected() {
        return connected;
    }

    private void handleServerMessage(ApiResponse serverMessage) {
    }
}
