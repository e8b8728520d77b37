package quamelor.utils.server;

/**
 * HTTP method of a Request; the name is sent as is.
 */
public enum Method {
    GET, POST, DELETE
}
