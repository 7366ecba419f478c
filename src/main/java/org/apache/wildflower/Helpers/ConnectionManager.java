/*
 * Sends one blocking HTTP POST whose body is the entity's bytes, labelled as JSON, then reads the
 * status and reply body. It turns the reply, status and URL into a JSONObject by serializing an
 * SSLResponse with Gson.
 */
package org.apache.wildflower.Helpers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.wildflower.Models.SSLResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one upload on the caller's thread and answers with its reply as an SSLResponse in JSON:
 * keys "response", "status" and "url".
 */
public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getCanonicalName();

    public ConnectionManager(Context context) {
    }

    /**
     * A connection that fails gives status 0 and an empty response.
     */
    public JSONObject postData(String url, HttpEntity entity) throws JSONException {
        String response = "";
        int status = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the output stream here ends the request body before getResponseCode below
            // sends the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            // If this throws, status stays 0. If reading the body below fails instead, the status
            // already read is kept, for example 200 with an empty response.
            status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so the error
            // body is read instead. getErrorStream may give null when there is no body, hence the
            // check.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "post to " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only this step can raise the JSONException the method declares, because I/O failures are
        // caught above.
        return new JSONObject(new Gson().toJson(new SSLResponse(response, status, url)));
    }
}
