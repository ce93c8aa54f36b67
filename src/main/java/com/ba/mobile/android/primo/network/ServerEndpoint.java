/*
 * Holds a websocket URL that is set once and a token that can be changed.
 */
package com.ba.mobile.android.primo.network;

/**
 * Server endpoint.
 */
public class ServerEndpoint {
    public final String url;
    public String token;

    public ServerEndpoint(String url, String token) {
        this.url = url;
        this.token = token;
    }
}
