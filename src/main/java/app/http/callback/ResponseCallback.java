/*
 * Receives the outcome of a request, together with the request that produced it.
 */
package app.http.callback;

import app.http.request.HttpRequest;

public interface ResponseCallback<D> {
    void onSuccess(HttpRequest<?> request, D response);
    void onError(HttpRequest<?> request, Exception ex);
}
