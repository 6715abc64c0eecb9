// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the SDK is not served here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the stand-in account instead of the network. The profile of the signed-in user
 * (path "me" or the user id) gives the fields asked for in the "fields" parameter (id and name
 * when none are asked for); a DELETE of "me/permissions" succeeds. Other paths, or a token that is
 * no longer current, answer an "error" object. The callback runs later on the main thread.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        // Unlike the SDK, which sends the request over the network on a background thread and
        // returns a GraphRequestAsyncTask, this stub builds the answer at once on the calling
        // thread and returns nothing; only the callback is put off to the main thread.
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private JSONObject answer() {
        try {
            if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                return error("An active access token must be used");
            }
            String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
            String userId = accessToken.getUserId();
            if (httpMethod == HttpMethod.GET && (path.equals("me") || path.equals(userId))) {
                return profile(userId);
            }
            if (httpMethod == HttpMethod.DELETE && (path.equals("me/permissions") || path.equals(userId + "/permissions"))) {
                return new JSONObject().put("success", true);
            }
            return error("Unsupported " + httpMethod + " request: " + graphPath);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject profile(String userId) throws JSONException {
        // The profile values come from the system properties fb.name and fb.email, not from
        // Facebook's servers.
        String name = System.getProperty("fb.name", "Test User");
        String email = System.getProperty("fb.email", "test.user@example.com");
        int space = name.trim().lastIndexOf(' ');
        String firstName = space < 0 ? name.trim() : name.trim().substring(0, space).trim();
        String lastName = space < 0 ? "" : name.trim().substring(space + 1);

        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id,name";
        }
        JSONObject json = new JSONObject();
        for (String field : fields.split(",")) {
            switch (field.trim()) {
                case "id":
                    json.put("id", userId);
                    break;
                case "name":
                    json.put("name", name);
                    break;
                case "first_name":
                    json.put("first_name", firstName);
                    break;
                case "last_name":
                    json.put("last_name", lastName);
                    break;
                case "email":
                    json.put("email", email);
                    break;
                default:
                    break;
            }
        }
        return json;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }
}
