// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** The SIP listening ports; 0 disables a transport. */
public class Transports {
    /**
     * No getters and no DTLS port here, unlike liblinphone's Transports.
     */
    int tcpPort;
    int udpPort;
    int tlsPort;

    Transports(int tcpPort, int udpPort, int tlsPort) {
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.tlsPort = tlsPort;
    }

    public void setTcpPort(int port) {
        this.tcpPort = port;
    }

    public void setUdpPort(int port) {
        this.udpPort = port;
    }

    public void setTlsPort(int port) {
        this.tlsPort = port;
    }
}
