package com.tenmiles.helpstack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for HelpStack's gear, the help-desk back end that HSHelpStack works through: here the
 * help desk of the app's local server (stubs/parse-server), at the address the app gives its gear.
 * It keeps the signed-in user's details, which go with each request to support.
 */
public abstract class HSGear {

    private final String deskUrl;

    protected String userId;
    protected String email;
    protected CharSequence firstName;
    protected CharSequence lastName;

    protected HSGear(String deskUrl) {
        this.deskUrl = deskUrl;
    }

    /** The desk's articles, each with its title and body. */
    JSONArray articles() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(deskUrl + "/articles.json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** Sends a request to support with the user's details; throws unless the desk took it. */
    void send(String subject, String message) throws IOException, JSONException {
        JSONObject request = new JSONObject().put("userId", userId).put("email", email)
                .put("firstName", firstName).put("lastName", lastName)
                .put("subject", subject).put("message", message);
        HttpURLConnection connection = (HttpURLConnection) new URL(deskUrl + "/requests").openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("The help desk answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
