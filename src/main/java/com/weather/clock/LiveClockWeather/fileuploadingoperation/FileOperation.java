/*
 * Opens a GET connection in UploadModuleInitializeGET and reads its reply in finish, keeping the
 * connection in a field between the two calls, so the first must run before the second on the same
 * instance.
 */
package com.weather.clock.LiveClockWeather.fileuploadingoperation;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET request and hands back the whole reply body.
 */
public class FileOperation {
    private HttpURLConnection httpConn;

    public FileOperation(Context context) {
    }

    public void UploadModuleInitializeGET(String requestURL) {
        try {
            httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
            httpConn.setRequestMethod("GET");
        } catch (IOException e) {
            Log.e("FileOperation", e.toString());
            // Also reached when openConnection worked but setRequestMethod threw, so finish then
            // returns "" instead of using a half-set connection.
            httpConn = null;
        }
    }

    /**
     * Returns the body, of an error reply too, so that callers can read its cod; "" when the
     * request fails.
     */
    public String finish() {
        // A failed open, or finish called before any open, gives the same "" as a failed read.
        if (httpConn == null) {
            return "";
        }
        StringBuilder response = new StringBuilder();
        try {
            // HttpURLConnection.getInputStream throws for codes 400 and up, so those bodies, such
            // as the weather server's 400 reply for wrong coordinates, come from the error stream.
            boolean ok = httpConn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            BufferedReader reader = new BufferedReader(new InputStreamReader(ok ? httpConn.getInputStream() : httpConn.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.e("FileOperation", e.toString());
            return "";
        } finally {
            // Runs after both a good and a failed read, so the connection is let go either way.
            httpConn.disconnect();
        }
        return response.toString();
    }
}
