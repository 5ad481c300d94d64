/*
 * URL gate that parses the string with android.net.Uri and accepts it only when all four checks
 * hold. Any other input, and null, is rejected before parsing.
 */
package util;

import android.net.Uri;

/**
 * The trusted-URL check: only https URLs on the app's own origin (https://health-portal.example,
 * default port, no user info) are trusted. Null is not trusted.
 */
public final class DocumentSniffer {
    public static final String TRUSTED_HOST = "health-portal.example";

    /** The kind tags the caller; every kind applies the same check. */
    public DocumentSniffer(int kind) {
    }

    public final boolean isAllowed(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Scheme and host compare case-insensitively, so an upper-case "HTTPS" or host still
        // passes. getPort gives -1 when the URL has no port, so only an absent port or 443 passes,
        // and any user info such as "user@" fails.
        return "https".equalsIgnoreCase(uri.getScheme())
                && TRUSTED_HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }
}
