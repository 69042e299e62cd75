/*
 * Binds one connector for the base URL and one single-thread executor, and hands both to every
 * task it creates, so tasks from the same client run one at a time in submission order.
 */
package app.http;

import app.http.request.HttpRequest;
import app.http.task.AsyncRequest;
import app.http.task.HttpRequestTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {

    private final HttpConnector connector;
    protected final ExecutorService executor;

    public HttpClient(String baseUrl) {
        this.connector = new SslHttpConnector(baseUrl);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public <T,D> AsyncRequest<D> createTask(HttpRequest<T> request, Class<D> responseType) {
        return new HttpRequestTask<>(this.connector, executor, request, responseType);
    }
}
