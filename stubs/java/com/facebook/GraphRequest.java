// Stand-in for the Facebook SDK's Graph request; it is not the SDK. A "me" request answers, posted
// on the main thread, with those of the token's profile fields that its "fields" parameter names.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers only a "me" request with a token, building JSON from the token's profile Bundle rather
 * than calling the Graph API over the network; the HTTP method is ignored.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle parameters, Object httpMethod, Callback callback) {
        this.token = token;
        this.path = path;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(execute());
            }
        });
    }

    private GraphResponse execute() {
        if (token == null || !"me".equals(path))
            return new GraphResponse(null, new FacebookException("unknown path " + path));
        JSONObject json = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "").split(",")) {
                // The age_range field becomes an object that holds only the min and max bounds the
                // profile has.
                if (field.equals("age_range")) {
                    JSONObject age = new JSONObject();
                    if (token.profile.containsKey("age_min"))
                        age.put("min", token.profile.getInt("age_min"));
                    if (token.profile.containsKey("age_max"))
                        age.put("max", token.profile.getInt("age_max"));
                    json.put(field, age);
                } else if (token.profile.getString(field) != null) {
                    json.put(field, token.profile.getString(field));
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
        return new GraphResponse(json, null);
    }
}
