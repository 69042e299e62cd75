/*
 * Runs one request on the shared executor and delivers its result to a callback on the Android
 * main thread. execute captures the callback and a main-looper handler, then queues a runnable
 * that runs call(). call picks the body form from the payload type, opens the connection through
 * the connector, and turns a 200 response into the requested type. Any exception from call is
 * logged and reported through onError instead of onSuccess.
 */
package app.http.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.http.HttpConnector;
import app.http.callback.ResponseCallback;
import app.http.request.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask<D> implements Callable<D>, AsyncRequest<D> {
    private final ExecutorService executor;
    private final HttpConnector connector;
    protected final HttpRequest<?> request;
    protected final Class<D> responseType;
    /**
     * Overwritten by each execute call; the queued runnable reads this field when it finishes, not
     * the value that was passed at submission.
     */
    private ResponseCallback<D> callback;
    private Handler handler;

    public HttpRequestTask(HttpConnector connector,
                           ExecutorService executor,
                           HttpRequest<?> request,
                           Class<D> responseType) {

        this.connector = connector;
        this.executor = executor;
        this.request = request;
        this.responseType = responseType;
    }

    /**
     * Reads line by line in the platform default charset and ends every line with '\n', so "a",
     * CRLF, "b" becomes "a\nb\n".
     */
    private String readStream(InputStream stream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder builder = new StringBuilder();
        String utf8JsonString;

        while ((utf8JsonString = reader.readLine()) != null) {
            builder.append(utf8JsonString).append('\n');
        }

        return builder.toString();
    }

    @Override
    public void execute(ResponseCallback<D> callback) {
        // Bound to the main looper, so callbacks reach the main thread no matter which thread
        // called execute.
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                D response = null;
                Exception exception = null;

                try {
                    response = call();
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                    exception = e;
                }

                // With no callback the result is dropped, but the request has still run.
                if (HttpRequestTask.this.callback != null) {
                    // Posting moves the callback onto the main thread; the exception and response
                    // are copied to final locals so the posted runnables can capture them.
                    if (exception != null) {
                        final Exception error = exception;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HttpRequestTask.this.callback.onError(request, error);
                            }
                        });
                    } else {
                        final D value = response;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HttpRequestTask.this.callback.onSuccess(request, value);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public D call() throws IOException, JSONException {
        D result = null;
        InputStream reqStream = null;
        String reqBody = null;
        Object payload = this.request.getPayload();

        // InputStream payloads are streamed, JSON values are sent as their toString text and
        // Strings as they are. A null payload or any other type leaves both null, so openWithBody
        // sends no body.
        if (payload instanceof InputStream) {
            reqStream = (InputStream)payload;
        } else if (payload instanceof JSONArray || payload instanceof JSONObject) {
            reqBody = payload.toString();
        } else if (payload instanceof String) {
            reqBody = (String)payload;
        }

        HttpURLConnection connection = null;
        if (reqStream != null) {
            connection = this.connector.openWithStream(this.request.getMethod(),
                    this.request.getHeaders(),
                    this.request.getUrl(),
                    this.request.getParams(),
                    reqStream);
        } else {
            connection = this.connector.openWithBody(this.request.getMethod(),
                    this.request.getHeaders(),
                    this.request.getUrl(),
                    this.request.getParams(),
                    reqBody);
        }

        // A connector that returns null yields a null result and no error.
        if (connection == null) return result;

        Object resBody = null;
        try {
            // Only 200 counts as success with a body; 204 returns null, and every other status
            // throws IOException after logging the error body.
            if (connection.getResponseCode() == 200) {
                // A null or Void responseType skips reading, so the result stays null.
                if (responseType != null && !responseType.equals(Void.class)) {
                    if (responseType.equals(InputStream.class)) {
                        // The raw stream goes to the caller, who has to read and close it.
                        resBody = connection.getInputStream();
                        result = (D)resBody;
                    } else {
                        // A responseType other than JSONArray, JSONObject or String is still read
                        // fully, but it matches no branch below and leaves the result null.
                        resBody = readStream(connection.getInputStream());

                        if (responseType.equals(JSONArray.class)) {
                            result = (D)new JSONArray(resBody.toString());
                        } else if (responseType.equals(JSONObject.class)) {
                            result = (D)new JSONObject(resBody.toString());
                        } else if (responseType.equals(String.class)) {
                            result = (D)resBody.toString();
                        }
                    }
                }
            } else if (connection.getResponseCode() != 204){
                // an error status without a body has no error stream
                String errMsg = connection.getErrorStream() == null ? "" : readStream(connection.getErrorStream());
                Log.w(getClass().getName(), errMsg);
                // The message carries the status code and reason phrase, for example "HTTP status
                // code : 404 Not Found".
                throw new IOException("HTTP status code : " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
        } finally {
            // A returned InputStream still needs the open connection
            if(resBody == null || (resBody instanceof InputStream) == false)
                connection.disconnect();
        }

        return result;
    }
}
