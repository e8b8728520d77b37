package quamelor.utils.server;

/**
 * Base class of replies parsed by ServerHelper from the JSON body of a successful request.
 */
public class Response {
}
