// Stand-in for the analytics log; it is not the SDK. It keeps its header values, makes a device id
// once, and logs each event (tag "AppLog") with its name and JSON.
package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppLog {
    public static final Map<String, Object> header = new HashMap<>();
    private static final String did = UUID.randomUUID().toString();

    public static String getDid() {
        return did;
    }

    public static void setHeaderInfo(HashMap<String, Object> values) {
        header.putAll(values);
    }

    public static void setHeaderInfo(String key, Object value) {
        header.put(key, value);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i("AppLog", event + " " + params);
    }
}
