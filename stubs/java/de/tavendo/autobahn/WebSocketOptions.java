// Stand-in for Autobahn Android's (legacy) connection options; OkHttp's defaults apply.
package de.tavendo.autobahn;

public class WebSocketOptions {
}
