/*
 * Builds HttpURLConnections against a fixed base URL; HTTPS connections use a TLS context whose
 * only trust manager delegates to the platform's default X.509 trust managers. The constructor
 * sets up that context once. Each open call goes through buildConnection for the URL, query,
 * method, timeouts and headers, and then writes the body. Setup failures are only logged, which
 * leaves sslContext null so HTTPS connections keep the default socket factory.
 */
package app.http;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHttpConnector implements HttpConnector {

    /**
     * Prefix for every request URL; a null base becomes the empty string so concatenation never
     * yields "null...".
     */
    private final String baseUrl;
    /**
     * Stays null if TLS setup failed, which is why buildConnection checks it before installing the
     * socket factory.
     */
    private SSLContext sslContext;

    public SslHttpConnector(String baseUrl) {
        this.baseUrl = baseUrl != null ? baseUrl : "";

        // Effectively final so the anonymous trust manager below can read it; it stays empty if
        // the default factory cannot be created.
        final ArrayList<TrustManager> trustManagers = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            trustManagers.addAll(Arrays.asList(factory.getTrustManagers()));
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.e(SslHttpConnector.class.getName(), e.getMessage());
        }

        // Each check is passed to every X509TrustManager among the defaults, and the first one
        // that rejects throws CertificateException out of the check.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        ((X509TrustManager)trustManager).checkClientTrusted(chain, authType);
                    }
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // An issuer's name proves nothing by itself: chains from these issuers are checked
                // by the trust managers below like any other
                for (X509Certificate certificate : chain) {
                    if (certificate.getIssuerX500Principal().getName().equals("CN=AcmeCA,DC=#1605696e666f72,DC=#1603636f6d")) {
                        break;
                    }

                    if (certificate.getIssuerX500Principal().getName().equals("2.5.4.5=#1330343236393536363130383330313030383836363931333532383537343331393536373636353833363933333839323835,CN=AcmeServices")) {
                        break;
                    }
                }

                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Merges the accepted issuers of all delegate managers into one array.
                ArrayList<X509Certificate> certificates = new ArrayList<>();

                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        certificates.addAll(Arrays.asList(((X509TrustManager)trustManager).getAcceptedIssuers()));
                    }
                }

                return certificates.toArray(new X509Certificate[certificates.size()]);
            }
        };

        try {
            this.sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave client keys and randomness to the
            // defaults; only trust is customised.
            this.sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(SslHttpConnector.class.getName(), e.getMessage());
        }
    }

    private HttpURLConnection buildConnection(HttpMethod method,
                                              Map<String, String> headers,
                                              String url,
                                              Map<String, String> params) throws IOException {
        // The path is appended to baseUrl. With url "/items" and params {id=7, q=a b}, query
        // becomes "/items?id=7&q=a%20b"; values are encoded, keys are not, and their order follows
        // the map's iteration.
        String query = url != null ? url : "";

        if (params != null && params.size() > 0) {
            query += "?";

            for (String key : params.keySet()) {
                query += key + "=" + Uri.encode(params.get(key)) + "&";
            }

            // Drops the trailing '&' left by the loop.
            query = query.substring(0, query.length() - 1);
        }

        // openConnection only creates and configures the object; nothing is sent until the body is
        // written or the response is read.
        HttpURLConnection connection = (HttpURLConnection)(new URL(baseUrl + query)).openConnection();

        // Plain http connections, or a failed TLS setup, keep the default socket factory.
        if (connection instanceof HttpsURLConnection && this.sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(this.sslContext.getSocketFactory());
        }

        connection.setRequestMethod(method.name());
        // Both timeouts are in milliseconds, so connecting and each read wait at most 20 seconds.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);

        // Headers
        if (headers != null) {
            // Set before any body is written, since request properties cannot change once the
            // connection is open.
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }

        return connection;
    }

    @Override
    public HttpURLConnection openWithStream(HttpMethod method,
                                            Map<String, String> headers,
                                            String url,
                                            Map<String, String> params,
                                            InputStream reqStream) throws IOException {

        HttpURLConnection connection = buildConnection(method, headers, url, params);

        if (reqStream != null) {
            connection.setDoOutput(true);
            // Copies the stream in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];

            try {
                int bytesRead;
                while ((bytesRead = reqStream.read(buffer)) != -1) {
                    connection.getOutputStream().write(buffer, 0, bytesRead);
                }
            } finally {
                // Once passed in, the request stream belongs to the connector, which closes it
                // even when the copy fails.
                reqStream.close();
            }
        }

        return connection;
    }

    @Override
    public HttpURLConnection openWithBody(HttpMethod method,
                                          Map<String, String> headers,
                                          String url,
                                          Map<String, String> params,
                                          String reqBody) throws IOException {

        HttpURLConnection connection = buildConnection(method, headers, url, params);

        if (reqBody != null) {
            // The length counts UTF-8 bytes, not characters: "é" is one char but two bytes, so
            // data.length is 2.
            byte[] data = reqBody.getBytes("UTF-8");
            connection.setDoOutput(true);
            // Fixed-length mode must be set before getOutputStream connects; it sends a
            // Content-Length instead of chunking.
            connection.setFixedLengthStreamingMode(data.length);
            connection.getOutputStream().write(data);
        }
        return connection;
    }
}
