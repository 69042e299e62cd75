/*
 * Starts a request whose result arrives later through the given callback.
 */
package app.http.task;

import app.http.callback.ResponseCallback;

public interface AsyncRequest<D> {
    void execute(ResponseCallback<D> callback);
}
