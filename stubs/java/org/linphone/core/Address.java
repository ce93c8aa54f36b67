// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** A SIP address: optional display name, scheme, user, host and port. */
public class Address {
    private String displayName;
    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;

    private Address(String displayName, String scheme, String username, String domain, int port) {
        this.displayName = displayName;
        this.scheme = scheme;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** Parses "[Name] <sip:user@host:port>" or "sip:user@host:port"; null when it is no SIP URI. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String name = null;
        int lt = s.indexOf('<');
        if (lt >= 0 && s.endsWith(">")) {
            name = s.substring(0, lt).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.isEmpty()) {
                name = null;
            }
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        String scheme;
        if (s.startsWith("sip:")) {
            scheme = "sip";
        } else if (s.startsWith("sips:")) {
            scheme = "sips";
        } else {
            return null;
        }
        s = s.substring(scheme.length() + 1);
        // URI parameters after ';' are dropped and never come back in asStringUriOnly or toString,
        // where liblinphone keeps them, for example a transport parameter.
        int params = s.indexOf(';');
        if (params >= 0) {
            s = s.substring(0, params);
        }
        String user = null;
        // Everything before the last '@' becomes the username, so 'user:password@host' keeps the
        // password in it, where liblinphone splits the password off.
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int port = 0;
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && s.indexOf(']') < colon) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }
        if (s.isEmpty() || (user != null && user.isEmpty())) {
            return null;
        }
        return new Address(name, scheme, user, s, port);
    }

    Address copy() {
        return new Address(displayName, scheme, username, domain, port);
    }

    String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (username != null) {
            sb.append(username).append('@');
        }
        sb.append(domain);
        if (port > 0) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        if (displayName == null || displayName.isEmpty()) {
            return asStringUriOnly();
        }
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
