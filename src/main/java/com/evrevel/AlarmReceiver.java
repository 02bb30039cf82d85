package com.evrevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that Notifications.scheduleLocalNotification sets and hands them to the
 * Notifications service, which posts the local notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notifications.runIntentInService(context, intent, Notifications.class.getName());
    }
}
