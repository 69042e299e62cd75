/*
 * Describes one call. Method and relative URL are fixed when the builder is created, while
 * payload, headers and query params are set through Builder and read later by the request task.
 */
package app.http.request;

import app.http.HttpMethod;

import java.util.Map;

public class HttpRequest<T> {

    private final HttpMethod method;
    private final String url;
    /**
     * Null means no body; the request task only sends InputStream, JSONObject, JSONArray or String
     * payloads, and any other type goes out with no body.
     */
    private T payload;
    /**
     * Held by reference, so changes to the caller's map after setHeaders still reach the
     * connection.
     */
    private Map<String, String> headers;
    private Map<String, String> params;

    private HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public static <T> Builder<T> builder(HttpMethod method,
                                         String url,
                                         Class<T> requestType) {

        return new Builder<T>(method, url);
    }

    public static class Builder<T> {
        /**
         * Every setter writes into this one instance and build returns it, so calling a setter
         * after build still changes the built request.
         */
        private final HttpRequest<T> request;

        private Builder(HttpMethod method, String requestUrl) {
            request = new HttpRequest<>(method, requestUrl);
        }

        public Builder<T> setHeaders(Map<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder<T> setParams(Map<String, String> params) {
            request.params = params;
            return this;
        }

        /** The payload that a POST or PUT sends as its body: a String, JSON or an InputStream. */
        public Builder<T> setPayload(T payload) {
            request.payload = payload;
            return this;
        }

        public HttpRequest<T> build() {
            return request;
        }
    }

    public T getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() { return headers; }

    public HttpMethod getMethod() { return method; }

    public Map<String, String> getParams() { return params; }

    public String getUrl() { return url; }
}
