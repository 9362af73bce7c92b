/*
 * Sends one UTF-8 body by HTTP POST and reduces the outcome to a string: null for any 2xx status,
 * otherwise "HTTP " plus the status, or the text of the IOException.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpPost {
    /**
     * Posts the body to the url; answers null on a 2xx answer, else the reason.
     */
    public static String send(String url, String contentType, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The stream is closed before getResponseCode, which finishes sending the body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division maps 200 to 299 onto 2; for example, 204 gives null and 302 gives
            // "HTTP 302".
            return status / 100 == 2 ? null : "HTTP " + status;
        } catch (IOException e) {
            // A malformed URL, a failed connection or a failed write ends here, and the answer is
            // then never null.
            return e.toString();
        }
    }
}
