package com.ba.mobile.android.primo.api;

import java.net.URI;

/**
 * The one setting that points the app's servers at another machine: the system property
 * "primo.server" holds a base URL such as http://127.0.0.1:8080. Where it is set, the scheme, host and
 * port of every request URL are taken from it and the path and query are kept; where it is unset, the
 * URLs stay as the code builds them.
 */
public final class ServerHost {

    public static final String PROPERTY = "primo.server";

    private ServerHost() {
    }

    /** The host of the setting, for connections that are not built from a URL (XMPP); null where it is unset. */
    public static String host() {
        String base = System.getProperty(PROPERTY);
        return base == null || base.trim().isEmpty() ? null : URI.create(base.trim()).getHost();
    }

    public static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (url == null || base == null || base.trim().isEmpty()) {
            return url;
        }
        try {
            URI target = URI.create(url);
            URI server = URI.create(base.trim());
            if (target.getScheme() == null || target.getRawAuthority() == null) {
                return url;
            }
            String scheme = server.getScheme();
            if (target.getScheme().startsWith("ws")) {
                scheme = "https".equalsIgnoreCase(scheme) ? "wss" : "ws";
            }
            StringBuilder sb = new StringBuilder(scheme).append("://").append(server.getRawAuthority());
            String basePath = server.getRawPath();
            if (basePath != null && basePath.length() > 1) {
                sb.append(basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath);
            }
            sb.append(target.getRawPath() != null ? target.getRawPath() : "");
            if (target.getRawQuery() != null) {
                sb.append('?').append(target.getRawQuery());
            }
            if (target.getRawFragment() != null) {
                sb.append('#').append(target.getRawFragment());
            }
            return sb.toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
