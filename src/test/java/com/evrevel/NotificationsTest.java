/*
 * Exercises local and push notifications end to end. Scheduling sets an alarm on
 * Helper.alarmManager and writes a line to local_notifications.txt; fireNextAlarm then hands the
 * alarm's intent to AlarmReceiver, whose work collects in JobQueue.work, and runQueuedWork
 * delivers it to a Notifications service that posts to the NotificationManager. Push messages
 * enter through FirebaseMessagingService and use the same queue. Tests inspect posted
 * notifications, remaining alarms and the record file, so the order of schedule, fire and cancel
 * calls decides what each check sees.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationsTest extends AppTest {
    ShadowAlarmManager alarms() {
        // Alarms are read from the same AlarmManager that scheduling uses.
        return shadowOf(Helper.alarmManager);
    }

    NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers the queued work to the Notifications service, as Android runs it. */
    void runQueuedWork() {
        // Each queued intent is handled in the order it was enqueued and removed, so the queue is
        // empty afterwards.
        Notifications service = Robolectric.setupService(Notifications.class);
        while (!JobQueue.work.isEmpty())
            service.onHandleWork(JobQueue.work.remove(0));
    }

    /** Fires the next alarm at AlarmReceiver, as the alarm manager does, and runs the queued work. */
    void fireNextAlarm() {
        // Takes the next alarm rather than peeking at it, so repeated calls reach later alarms;
        // its saved intent is what the alarm would deliver.
        Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(activity, intent);
        runQueuedWork();
    }

    List<String> records() throws Exception {
        File file = new File(activity.getFilesDir(), "local_notifications.txt");
        // Each record is one line, the stamp followed by ",url" when a link is given; a missing
        // file reads as no records.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    }

    @Test
    public void localNotifications() throws Exception {
        launch();
        // Empty group texts, so notification 3 posts under its own id.
        Notifications.setupGroupNotification("", "");
        Notifications.scheduleLocalNotification(3, 1000, "Title", "Body", 2, "null", "null");
        // The stamp 1000 is in seconds: the alarm triggers at 1000 × 1000 = 1,000,000 ms, the same
        // value that becomes the notification's when.
        assertEquals(1000000, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Arrays.asList("1000"), records());
        fireNextAlarm();
        Notification posted = shadowOf(notifications()).getNotification(3);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        // The badge count 2 becomes the notification number.
        assertEquals(2, posted.number);
        assertEquals(1000000, posted.when);
        assertTrue(Notifications.isEnabled());
        Notifications.scheduleLocalNotification(4, 2000, "T", "B", 0, "null", "evrevel://gift");
        Notifications.cancelLocalNotification(3, 1000, "null");
        assertNull(shadowOf(notifications()).getNotification(3));
        assertEquals(Arrays.asList("2000,evrevel://gift"), records());
        assertEquals(1, alarms().getScheduledAlarms().size());
        Notifications.cancelLocalNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(records().isEmpty());
        Notifications.scheduleLocalNotification(41, 3000, "Old", "o", 0, "null", "null");
        fireNextAlarm();
        Notifications.scheduleLocalNotification(42, 4000, "New", "n", 0, "null", "null");
        fireNextAlarm();
        // Tapping 41 after 42 was posted still opens with id 41, so each notification keeps its
        // own tap intent.
        shadowOf(notifications()).getNotification(41).contentIntent.send();
        // The started intent is handed back through onNewIntent, as a tap reaches a running
        // activity.
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals("Activity.openURL(null, 41)", last(1).get(0));
    }

    /** With a group title, a second pending body turns both into one summary; without, each posts alone. */
    @Test
    public void localNotificationGrouping() {
        launch();
        Notifications.setupGroupNotification("News", "2 new");
        Notifications.scheduleLocalNotification(1, 100, "A", "first", 0, "null", "null");
        fireNextAlarm();
        assertEquals(1, shadowOf(notifications()).size());
        // The second pending body replaces both with one summary under GROUP_NOTIFICATION_ID
        // counting 2, so exactly one notification is left.
        Notifications.scheduleLocalNotification(2, 200, "B", "second", 0, "null", "null");
        fireNextAlarm();
        Notification summary = shadowOf(notifications()).getNotification(Notifications.GROUP_NOTIFICATION_ID);
        assertEquals("News", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, summary.number);
        assertEquals(1, shadowOf(notifications()).size());
        // A notification with a link is kept out of the summary and posts under its own id.
        Notifications.scheduleLocalNotification(3, 300, "C", "linked", 0, "null", "evrevel://x");
        fireNextAlarm();
        assertEquals("C", shadowOf(notifications()).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        Notifications.cancelLocalNotifications();
        Notifications.setupGroupNotification("", "");
        Notifications.scheduleLocalNotification(4, 400, "D", "alone", 0, "null", "null");
        fireNextAlarm();
        Notifications.scheduleLocalNotification(5, 500, "E", "alone too", 0, "null", "null");
        fireNextAlarm();
        assertEquals(2, shadowOf(notifications()).size());
    }

    /** cancelLocalNotifications also reads the old binary record file and cancels its alarms. */
    @Test
    public void cancelReadsOldBinaryRecords() throws Exception {
        launch();
        Notifications.scheduleLocalNotification(2, 800, "B", "b", 0, "null", "null");
        File old = new File(activity.getFilesDir(), "local_notify.txt");
        // Stamp 800 is written as a binary long into the old file and the text records are
        // deleted, so only the old file can lead cancellation to that alarm.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(old))) {
            out.writeLong(800);
        }
        new File(activity.getFilesDir(), "local_notifications.txt").delete();
        Notifications.cancelLocalNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(old.exists());
    }

    /** Cancelling one stamp keeps the records of the others. */
    @Test
    public void cancelKeepsOtherStamps() throws Exception {
        launch();
        Notifications.scheduleLocalNotification(1, 10, "A", "a", 0, "null", "null");
        Notifications.scheduleLocalNotification(2, 20, "B", "b", 0, "null", "evrevel://b");
        Notifications.scheduleLocalNotification(3, 30, "C", "c", 0, "null", "null");
        // Cancelling needs both the stamp and the url of a record; only the matching line goes, so
        // 10 and 30 remain in order.
        Notifications.cancelLocalNotification(2, 20, "evrevel://b");
        assertEquals(Arrays.asList("10", "30"), records());
    }

    Bundle push(String id, String badge, String action) {
        Bundle data = new Bundle();
        // This key marks the message as the app's own; without it no work is queued.
        data.putString("com.evrevel", "1");
        data.putString("title", "Hello");
        data.putString("alert", "World");
        data.putString("notify_id", id);
        data.putString("badge", badge);
        data.putString("action", action);
        return data;
    }

    @Test
    public void pushNotifications() {
        launch();
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // Id 5 is below 1000 so it posts as 1005, badge "3" becomes number 3, and the evrevel link
        // becomes an ACTION_VIEW tap carrying that link.
        service.onMessageReceived(new RemoteMessage(push("5", "3", "evrevel://shop")));
        runQueuedWork();
        Notification posted = shadowOf(notifications()).getNotification(1005);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, posted.number);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("evrevel://shop", tap.getDataString());
        Bundle other = new Bundle();
        other.putString("title", "not ours");
        service.onMessageReceived(new RemoteMessage(other));
        assertTrue(JobQueue.work.isEmpty());
        // The new token is reported first, then _onCreate reports one beginning "push-", read back
        // as the second-last and last entries.
        service.onNewToken("token-1");
        Notifications._onCreate();
        idle();
        assertEquals("Notifications.setToken(token-1)", last(2).get(0));
        assertTrue(last(1).get(0).startsWith("Notifications.setToken(push-"));
    }

    /** Ids under 1000 get 1000 added, larger ones stay; a bad badge is ignored; other actions open the app. */
    @Test
    public void pushIdsBadgesAndActions() {
        launch();
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(push("2000", "many", "https://example.com/")));
        runQueuedWork();
        Notification posted = shadowOf(notifications()).getNotification(2000);
        // A non-numeric badge leaves number 0, and an https action gives a tap aimed at Activity
        // instead of a view link.
        assertEquals(0, posted.number);
        PendingIntent tap = posted.contentIntent;
        assertEquals(Activity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        // Null badge and action still post, and 999 posts as 1999.
        service.onMessageReceived(new RemoteMessage(push("999", null, null)));
        runQueuedWork();
        assertEquals("Hello", shadowOf(notifications()).getNotification(1999).extras.getString(Notification.EXTRA_TITLE));
    }
}
