package com.sylavik.eoim;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Crides HTTP al servidor de l'escola.
 */
public class ServiceHandler {

    /**
     * Method 1 is a GET, the only one the app makes. Returns the body read as UTF-8, or null when
     * the request fails.
     */
    public String makeServiceCall(String url, int method) {
        try {
            return new String(descarrega(url), "UTF-8");
        } catch (IOException e) {
            Log.e("ServiceHandler", "Error a la crida " + url, e);
            return null;
        }
    }

    /**
     * GETs the URL and returns the body's bytes. An HTTP error status throws like a failed
     * connection.
     */
    static byte[] descarrega(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
