/*
 * Opens a configured HTTP connection for a method, headers, relative URL and query parameters. The
 * request body is written either from a stream or from a string, and callers then read the
 * response from the returned connection.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public interface HttpConnector {

    HttpURLConnection openWithStream(HttpMethod method,
                                     Map<String, String> headers,
                                     String url,
                                     Map<String, String> params,
                                     InputStream reqStream) throws IOException ;

    HttpURLConnection openWithBody(HttpMethod method,
                                   Map<String, String> headers,
                                   String url,
                                   Map<String, String> params,
                                   String reqBody) throws IOException ;
}
