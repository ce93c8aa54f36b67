/*
 * Volley request whose result is the raw response body as bytes rather than parsed text.
 * parseNetworkResponse runs first and copies the response headers into the public responseHeaders
 * field. deliverResponse then hands the bytes to the listener, so the headers can already be read
 * inside the listener callback.
 */
package com.ba.mobile.android.primo.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public Map<String, String> responseHeaders;

    private Map<String, String> mParams;

    public ByteRequest(int method, String mUrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
            HashMap<String, String> params) {

        super(method, mUrl, errorListener);

        // Caching is off, so every enqueue goes to the network instead of being answered from
        // Volley's cache.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    };

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        responseHeaders = response.headers;

        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));

    }

}
