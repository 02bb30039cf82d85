package com.evrevel.client;

/**
 * Notification actions and the app's link scheme, which the activity's intent filter also names.
 */
public final class ClientInfo {
    public static final String notification = "com.evrevel.client.NOTIFICATION";
    public static final String notification_push = "com.evrevel.client.NOTIFICATION_PUSH";
    public static final String notification_action_scheme = "evrevel";
}
