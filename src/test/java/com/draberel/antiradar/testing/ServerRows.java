/*
 * Reads and writes Parse rows over the REST API. find fetches the rows of a class that match a
 * JSON where clause, create posts a new row, and desk sends any method to the URL held in the
 * antiradar.omnidesk.url property. All three go through send, which adds the application id from
 * the antiradar.parse.appId property, the master key and a JSON content type. send turns a status
 * of 300 or more, an I/O error or an interrupt into an AssertionError, so the calling test fails
 * at once. The base URL from antiradar.parse.server has "classes/" appended directly, so it must
 * end with a slash.
 */
package com.draberel.antiradar.testing;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rows of the local Parse server (stubs/parse-server), read and written as its operators would, with the master key. */
public final class ServerRows {

    /**
     * Sent as X-Parse-Master-Key on every request, so it must match the key the server was started
     * with.
     */
    private static final String MASTER_KEY = "antiradar-local-master"; // stubs/parse-server/start.sh
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private ServerRows() {}

    public static JSONArray find(String className, String whereJson) {
        // The where clause is JSON full of quotes and braces, so it is URL-encoded; the "results"
        // array of the answer is empty when no row matches.
        String url = server() + "classes/" + className + "?where=" + URLEncoder.encode(whereJson, StandardCharsets.UTF_8);
        try {
            return new JSONObject(send("GET", url, null)).getJSONArray("results");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static String create(String className, String json) {
        try {
            // Parse answers a successful POST with the new row's objectId, which callers then use
            // in later where clauses.
            return new JSONObject(send("POST", server() + "classes/" + className, json)).getString("objectId");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the local support desk stand-in (stubs/omnidesk), as its staff would make it. */
    public static JSONObject desk(String method, String path, String json) {
        try {
            return new JSONObject(send(method, System.getProperty("antiradar.omnidesk.url") + path, json));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String server() {
        return System.getProperty("antiradar.parse.server");
    }

    private static String send(String method, String url, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("X-Parse-Application-Id", System.getProperty("antiradar.parse.appId"))
                .header("X-Parse-Master-Key", MASTER_KEY)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 300) {
                throw new AssertionError(method + " " + url + ": " + response.statusCode() + " " + response.body());
            }
            return response.body();
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
