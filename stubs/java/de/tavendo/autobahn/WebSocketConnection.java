// Stand-in for Autobahn Android's (legacy) WebSocketConnection: hands the connection on to an OkHttp WebSocket and reports to the handler on the connecting thread's looper.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection implements WebSocket {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private okhttp3.WebSocket webSocket;
    private Handler handler;
    private volatile boolean connected;
    private volatile boolean closing;
    private volatile boolean closed;

    /**
     * Opens the connection asynchronously. The headers are sent with the opening handshake, the
     * subprotocols as Sec-WebSocket-Protocol.
     */
    public void connect(String wsUri, String[] wsSubprotocols, final ConnectionHandler wsHandler,
                        WebSocketOptions options, List<Pair> headers) throws WebSocketException {
        if (webSocket != null && !closed) {
            throw new WebSocketException("already connected");
        }
        String url = wsUri;
        // OkHttp takes ws(s) URLs through their http(s) equivalents.
        if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        } else if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        }
        Request.Builder request;
        try {
            request = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid WebSocket URI " + wsUri, e);
        }
        if (wsSubprotocols != null && wsSubprotocols.length > 0) {
            StringBuilder protocols = new StringBuilder();
            for (String protocol : wsSubprotocols) {
                if (protocols.length() > 0) {
                    protocols.append(", ");
                }
                protocols.append(protocol);
            }
            request.header("Sec-WebSocket-Protocol", protocols.toString());
        }
        if (headers != null) {
            for (Pair header : headers) {
                if (header.first != null && header.second != null) {
                    request.addHeader(String.valueOf(header.first), String.valueOf(header.second));
                }
            }
        }
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        connected = false;
        closing = false;
        closed = false;
        webSocket = CLIENT.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket socket, Response response) {
                connected = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        wsHandler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket socket, final String text) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Text always arrives here decoded, and onRawTextMessage is never called,
                        // whereas Autobahn uses it when its options ask for raw text messages.
                        wsHandler.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket socket, final ByteString bytes) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        wsHandler.onBinaryMessage(bytes.toByteArray());
                    }
                });
            }

            @Override
            public void onClosing(okhttp3.WebSocket socket, int code, String reason) {
                closing = true;
                socket.close(code, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket socket, int code, String reason) {
                finish(wsHandler, CLOSE_NORMAL, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket socket, Throwable t, Response response) {
                if (response != null) {
                    // A refused handshake reports the HTTP status, e.g. "Server error 401 (Unauthorized)".
                    finish(wsHandler, CLOSE_SERVER_ERROR, "Server error " + response.code() + " (" + response.message() + ")");
                } else {
                    // Autobahn can reconnect after a lost connection using the reconnect interval
                    // in its options, but here the loss is only reported and nothing retries.
                    finish(wsHandler, connected ? CLOSE_CONNECTION_LOST : CLOSE_CANNOT_CONNECT, t != null ? t.getMessage() : null);
                }
            }
        });
    }

    private void finish(final ConnectionHandler wsHandler, final int code, final String reason) {
        if (closed) {
            return;
        }
        connected = false;
        closed = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                wsHandler.onClose(code, reason);
            }
        });
    }

    public void sendTextMessage(String payload) {
        if (webSocket != null && connected) {
            webSocket.send(payload);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isClosed() {
        return closed;
    }

    public void disconnect() {
        if (webSocket != null && !closed) {
            closing = true;
            webSocket.close(1000, null);
        }
    }
}
