/*
 * Request verbs; each constant's name is sent as the HTTP method.
 */
package app.http;

public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE
}
