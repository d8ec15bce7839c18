/*
 * Three predicates gate every URL the app loads, downloads or hands to another app. Each parses
 * with java.net.URI and returns false on any exception, so unparsable input is never accepted.
 */
package net.galbezo.orcamento;

import java.net.URI;
import java.util.Locale;

/** Verifica as URLs que o aplicativo aceita abrir ou encaminhar. */
final class TrustedUrl {
    /**
     * Callers append paths beginning with "/". isTrusted checks the host as a separate literal, so
     * both must change together.
     */
    static final String BASE = "https://app.example";

    /**
     * Requires https, the exact host compared case-insensitively, with subdomains rejected, no
     * port or 443, and no user info. For example, an explicit port 8443 fails.
     */
    static boolean isTrusted(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "app.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isWhatsApp(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "wa.me".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The address must equal the support address exactly. The query may be empty or a single
     * subject parameter, so "?subject=Oi&cc=x" fails on "&". Encoded or raw line breaks and any
     * fragment are rejected.
     */
    static boolean isSupportMail(String value) {
        try {
            URI uri = new URI(value);
            String[] parts = uri.getRawSchemeSpecificPart().split("\\?", 2);
            String query = parts.length == 2 ? parts[1] : "";
            return "mailto".equalsIgnoreCase(uri.getScheme())
                    && "suporte@mail.example".equalsIgnoreCase(parts[0])
                    && (query.isEmpty() || query.startsWith("subject=") && !query.contains("&"))
                    && !value.toLowerCase(Locale.ROOT).matches(".*%0[ad].*")
                    && uri.getRawFragment() == null
                    && !value.contains("\r") && !value.contains("\n");
        } catch (Exception ignored) {
            return false;
        }
    }
}
