/*
 * Sends a GET when the body is null and a UTF-8 text POST otherwise, then reads the whole reply as
 * UTF-8 text. The timeout is read from DfpConfig on each call, and once a connection exists it is
 * disconnected in every outcome.
 */
package cn.com.dorrario.dfp.network;

import cn.com.dorrario.dfp.common.config.DfpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls to the fingerprint server, with DfpConfig's timeout for connect and read.
 * A malformed URL throws MalformedURLException, a timeout SocketTimeoutException, and a non-2xx
 * status an IOException.
 */
public class HttpClient {

    public static String get(String url) throws IOException {
        return send(url, null);
    }

    public static String post(String url, String body) throws IOException {
        return send(url, body);
    }

    private static String send(String url, String body) throws IOException {
        // A malformed URL throws here, before the try, so there is no connection to disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(DfpConfig.getInstance().getTimeoutMillis());
            connection.setReadTimeout(DfpConfig.getInstance().getTimeoutMillis());
            // A null body leaves the default GET; an empty string still sends a POST with no
            // bytes.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                // The output stream is closed before getResponseCode, which completes the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Checked before reading because getInputStream throws for error statuses; e.g. 404
            // becomes "HTTP status 404".
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; an empty reply gives "".
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                return data.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
