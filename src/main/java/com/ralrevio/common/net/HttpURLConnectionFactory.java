/*
 * Creates HttpURLConnection objects for a URL, after a blocking DNS lookup of its host, and
 * optionally sets the request method.
 */
package com.ralrevio.common.net;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpURLConnectionFactory {

    private static final Logger L = new Logger("HttpURLConnectionFactory");

    public static HttpURLConnection create(URL url) throws IOException {
        return create(url, null);
    }

    public static HttpURLConnection create(URL url, String method) throws IOException {
        // Blocks for up to five attempts with one-second sleeps, and returns even when all of them
        // fail.
        HostResolver.resolveHost(url.getHost());

        final URLConnection conn = url.openConnection();

        if (conn instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            if (method != null) httpConn.setRequestMethod(method);
            return httpConn;
        } else {
            // Thrown for URLs whose connection is not HTTP, such as file URLs.
            throw new IOException("Unexpected class " + conn.getClass().getSimpleName());
        }
    }
}
