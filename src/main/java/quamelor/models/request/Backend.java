package quamelor.models.request;

public class Backend {
    public static String HOST = "https://api-v1.service.example/black/";
    public static String HOST2 = "https://api-v1.service.example/red/";

    public static String WS_HOST = "wss://ws-api-v1.service.example:8080/ws";

    /**
     * The URL with its scheme, host and port replaced by the system property quamelor.backend
     * (e.g. "http://127.0.0.1:54321"); ws and wss URLs get "ws://" and the property's host and
     * port. Path and query stay as written. Unchanged when the property is unset.
     */
    public static String url(String url) {
        String backend = System.getProperty("quamelor.backend");
        int schemeEnd = url == null ? -1 : url.indexOf("://");
        if (backend == null || backend.isEmpty() || schemeEnd < 0) {
            return url;
        }
        if (backend.endsWith("/")) {
            backend = backend.substring(0, backend.length() - 1);
        }
        int authorityEnd = schemeEnd + 3;
        while (authorityEnd < url.length() && "/?#".indexOf(url.charAt(authorityEnd)) < 0) {
            authorityEnd++;
        }
        if (url.startsWith("ws")) {
            backend = "ws" + backend.substring(backend.indexOf("://"));
        }
        return backend + url.substring(authorityEnd);
    }
}
