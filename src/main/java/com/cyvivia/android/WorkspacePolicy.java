package com.cyvivia.android;

import java.net.URI;

final class WorkspacePolicy {
    static final String ORIGIN = "https://cyvivia.com";

    /**
     * True only for https on exactly cyvivia.com, with no user info and the default or 443
     * port. Subdomains and unparsable input fail.
     */
    static boolean trusted(String address) {
        try {
            URI uri = new URI(address);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "cyvivia.com".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception rejected) { return false; }
    }

    // Accepts only same-origin paths without backslashes or line breaks
    static String route(String requested) {
        // A leading "//" would name another host, so it is rejected and replaced by the dashboard.
        return requested != null && requested.startsWith("/") && !requested.startsWith("//")
                && requested.indexOf('\\') < 0 && requested.indexOf('\n') < 0 && requested.indexOf('\r') < 0
                ? requested : "/?view=dashboard";
    }

    /**
     * Replaces reserved and control characters with "_", substitutes the default name for null or
     * empty input, and caps at 120 characters. For example, "a/b:c.csv" becomes "a_b_c.csv".
     */
    static String filename(String requested) {
        String name = requested == null ? "CyviVia-export.csv" : requested;
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (name.isEmpty()) name = "CyviVia-export.csv";
        return name.substring(0, Math.min(120, name.length()));
    }
}
