// Stand-in for Autobahn Android's (legacy, de.tavendo.autobahn) WebSocket callback types; the connection itself hands on to OkHttp.
package de.tavendo.autobahn;

public interface WebSocket {

    int CLOSE_NORMAL = 1;
    int CLOSE_CANNOT_CONNECT = 2;
    int CLOSE_CONNECTION_LOST = 3;
    int CLOSE_SERVER_ERROR = 6;

    interface ConnectionHandler {

        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
