/*
 * Posts local and push notifications and keeps the files needed to cancel scheduled ones later.
 * Scheduling sets an alarm broadcast to AlarmReceiver and appends its time stamp and uri to
 * local_notifications.txt, which both single and bulk cancelling use to rebuild the same broadcast
 * intent. Work queued through runIntentInService reaches onHandleWork, which picks the local or
 * push handler by the intent's action. A local notification may be folded into one inbox summary
 * when a group title is stored, using group_notify.txt to remember the ids and bodies already
 * shown, and may play a sound through a single shared MediaPlayer. Firebase is set up in
 * _onCreate, which passes the messaging token to native code.
 */
package com.evrevel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Notifications extends JobIntentService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Channel id used on Android 8 and later; every builder from CreateNotificationBuilder posts
     * to it.
     */
    public static final String IUGO_NOTIFICATION_CHANNEL = "IUGO_NotificationChannel";
    public static final String IUGO_HANDLED_NOTIFICATION = "com.evrevel";
    /**
     * Fixed id of the group summary, so each new summary replaces the previous one instead of
     * stacking.
     */
    public static final int GROUP_NOTIFICATION_ID = 1337;
    public static final String PREF_GROUP_TITLE = "group_title";
    public static final String PREF_GROUP_TEXT = "group_text";

    /**
     * Name of the preferences file holding the group title and text; setupGroupNotification writes
     * it and groupLocalNotifications reads it.
     */
    private static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";

    static final String TAG = Notifications.class.getSimpleName();
    /**
     * Job id passed to enqueueWork; all work for this service is queued under this one id.
     */
    static final int ID = 45689;

    // Set on the worker thread and cleared by the player's callbacks on the main thread.
    private volatile MediaPlayer m_MediaPlayer = null;

    /**
     * Static, so it is shared by every instance; it is released after each work item if held,
     * under LOCK.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * The class object is the monitor, so other code synchronizing on Notifications.class contends
     * with the release in onHandleWork.
     */
    private static final Object LOCK = Notifications.class;

    static public void runIntentInService(Context context, Intent intent, String className)
    {
        // The intent is queued on the service's background worker, where onHandleWork receives it;
        // the component set from className travels with the intent.
        intent.setClassName(context, className);
        JobIntentService.enqueueWork(context, Notifications.class, ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                // Intents with no action, or with an action matching neither constant, are
                // dropped.
                if (action != null) {
                    if (action.equals(ClientInfo.notification_push)) {
                        handlePushNotification(intent);
                    } else if (action.equals(ClientInfo.notification)) {
                        handleLocalNotification(intent);
                    }
                }
            }
        } finally {
            // Releasing in finally frees the wake lock even when a handler throws.
            synchronized (LOCK) {
                if (sWakeLock != null && sWakeLock.isHeld())
                    sWakeLock.release();
            }
        }
    }

    /**
     * Reads the extras written by scheduleLocalNotification, posts the notification alone unless
     * grouping took it in, then starts its sound. The time stamp is in seconds, hence the
     * multiplication by 1000 for setWhen.
     */
    protected void handleLocalNotification(Intent intent)
    {
        String title = intent.getExtras().getString("notify_title");
        String body = intent.getExtras().getString("notify_body");
        String sound_path = intent.getExtras().getString("notify_sound_path");
        int badge_number = intent.getExtras().getInt("notify_badge_number");
        long time_stamp = intent.getExtras().getLong("time_stamp");
        int id = intent.getExtras().getInt("notify_id");
        // Defaults to true; scheduleLocalNotification sets it to false only when a uri is
        // attached, so such notifications are posted on their own.
        boolean canGroup = intent.getExtras().getBoolean("can_group", true);
        Uri data = intent.getData();
        Helper.Log(TAG, body);
        boolean grouped = false;

        if (canGroup) {
            grouped = groupLocalNotifications(id, body);
        }

        if (!grouped) {
            NotificationCompat.Builder builder = CreateNotificationBuilder();

            builder.setContentTitle(title);
            builder.setContentText(body);
            // A badge number of 0, also the value when the extra is missing, leaves the count
            // unset.
            if (badge_number != 0) {
                builder.setNumber(badge_number);
            }
            builder.setSmallIcon(R.drawable.notification);
            builder.setWhen(time_stamp * 1000);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            Intent resultIntent = new Intent(this, Activity.class);
            // The scheduled uri, if any, travels as the tap intent's data together with the
            // notification id.
            resultIntent.setData(data);
            resultIntent.putExtra("notify_id", id);
            // CLEAR_TOP with SINGLE_TOP brings a running activity forward and delivers the intent
            // to it instead of starting another instance.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification's id is the request code, so each notification keeps its own tap
            // intent and its own notify_id.
            builder.setContentIntent(PendingIntent.getActivity(this, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notify = builder.build();
            // The notification is dismissed when tapped.
            notify.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NM.notify(id, notify);
        }

        // The string null, not a null reference, is the marker for no sound;
        // scheduleLocalNotification passes the caller's string through unchanged.
        if (!sound_path.equals("null"))
        {
            // A player that exists is still preparing or playing an earlier sound, so this sound
            // is skipped rather than overlapping it.
            if (m_MediaPlayer == null) {
                m_MediaPlayer = new MediaPlayer();
                // Android 8 and later takes audio attributes; older versions take a stream type,
                // both selecting the notification stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    m_MediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                else
                    m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                try {
                    m_MediaPlayer.setDataSource(this, Uri.parse("file://" + sound_path));
                } catch (Exception e) {
                    e.printStackTrace();
                    m_MediaPlayer.release();
                    m_MediaPlayer = null;
                    // The notification is already posted here, so returning only drops the sound.
                    return;
                }
                m_MediaPlayer.setOnPreparedListener(this);
                m_MediaPlayer.setOnCompletionListener(this);
                m_MediaPlayer.setOnErrorListener(this);
                // prepareAsync returns at once; onPrepared starts playback, and onCompletion or
                // onError releases the player and clears the field so the next sound can run.
                m_MediaPlayer.prepareAsync();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The check matters because onError returns false, after which MediaPlayer also calls
        // onCompletion with the field already cleared.
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Helper.Log(TAG, "error: " + what + ", " + extra);
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        // False reports the error as unhandled, so the completion listener runs as well.
        return false;
    }

    /**
     * Returns a builder bound to the app's channel on Android 8 and later, creating the channel on
     * each call; createNotificationChannel accepts an id that already exists, so repeating it per
     * notification does not fail. Earlier versions have no channels and use the constructor
     * without one.
     */
    private NotificationCompat.Builder CreateNotificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance: notifications on this channel make no sound of their own and do not
            // pop up.
            NotificationChannel notificationChannel = new NotificationChannel(IUGO_NOTIFICATION_CHANNEL, "General", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.notification));
            notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            nm.createNotificationChannel(notificationChannel);

            return new NotificationCompat.Builder(getApplicationContext(), IUGO_NOTIFICATION_CHANNEL);
        }

        return new NotificationCompat.Builder(getApplicationContext());
    }

    /**
     * Merges the new notification with those listed in group_notify.txt into one inbox summary and
     * returns true when the caller should not post it alone. Example: the file lists ids 5 and 7
     * and id 9 arrives; 5 and 7 are cancelled, the summary shows three lines in id order 5, 7, 9
     * with number 3, all three are written back, and the result is true. With no file, only 9 is
     * stored and the result is false, so 9 is posted alone and grouped when the next one arrives.
     */
    private boolean groupLocalNotifications(int id, String body) {
        NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);

        String groupTitle = prefs.getString(PREF_GROUP_TITLE, "");
        // An empty or unset group title turns grouping off; nothing is read or written and the
        // caller posts alone.
        if (groupTitle.isEmpty()) {
            return false;
        }
        String groupSummary = prefs.getString(PREF_GROUP_TEXT, "");

        // A TreeMap keeps entries sorted by id for the inbox lines, and an id seen again replaces
        // its earlier body instead of adding a line.
        Map<Integer, String> bodyList = new TreeMap<>();
        try {
            File file = new File(getFilesDir(), "group_notify.txt");
            DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
            try {
                while(true) {
                    int listId = inputStream.readInt();
                    String listBody = inputStream.readUTF();
                    // Each listed notification leaves the shade, since its text moves into the
                    // summary.
                    NM.cancel(listId);
                    bodyList.put(listId, listBody);
                }
            } catch (EOFException e) {
                inputStream.close();
                file.delete();
            }
        } catch (IOException e) {
            // Nothing to group.
        }
        // The new notification always joins the list, so it is stored even when no group is
        // formed.
        bodyList.put(id, body);

        if (bodyList.size() > 1) {
            NotificationCompat.Builder builder = CreateNotificationBuilder();
            builder.setContentTitle(groupTitle);
            builder.setContentText(groupSummary);
            // The count covers every merged notification, the new one included.
            builder.setNumber(bodyList.size());
            builder.setSmallIcon(R.drawable.notification);
            builder.setColor(ContextCompat.getColor(this, R.color.notification));
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (String entry : bodyList.values()) {
                style.addLine(entry);
            }
            style.setSummaryText(groupSummary);
            builder.setStyle(style);

            Intent resultIntent = new Intent(this, Activity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and no data or extras, so tapping the summary only opens the
            // activity.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notify = builder.build();
            notify.flags = Notification.FLAG_AUTO_CANCEL;

            NM.notify(GROUP_NOTIFICATION_ID, notify);
        }

        try {
            // Passing false truncates the file, so the merged list replaces its contents.
            DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(new File(getFilesDir(), "group_notify.txt"), false));
            for(Map.Entry<Integer, String> entry: bodyList.entrySet()) {
                outputStream.writeInt(entry.getKey());
                outputStream.writeUTF(entry.getValue());
            }
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open group_notify.txt");
        } catch (IOException e) {
        }

        return bodyList.size() > 1;
    }

    /**
     * Stores the summary title and text read by groupLocalNotifications; an empty title disables
     * grouping. apply writes the preferences asynchronously.
     */
    public static void setupGroupNotification(final String title, final String text) {
        SharedPreferences prefs = Activity.instance.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_GROUP_TITLE, title);
        editor.putString(PREF_GROUP_TEXT, text);
        editor.apply();
    }

    /**
     * time_stamp is in seconds since the epoch; the string null for uri or sound_path means none.
     */
    public static void scheduleLocalNotification(final int id, final long time_stamp, final String title,
            final String description, final int badge_number, final String sound_path, final String uri) {
        Intent intent = new Intent(ClientInfo.notification);
        intent.setClass(Activity.instance, AlarmReceiver.class);
        // A uri becomes the intent's data, which is part of the PendingIntent's identity, so
        // cancelling must pass the same uri.
        if (!uri.equals("null")) {
            intent.setData(Uri.parse(uri));
            intent.putExtra("can_group", false);
        }
        intent.putExtra("notify_title", title);
        intent.putExtra("notify_body", description);
        intent.putExtra("notify_sound_path", sound_path);
        intent.putExtra("notify_badge_number", badge_number);
        intent.putExtra("notify_id", id);
        intent.putExtra("time_stamp", time_stamp);
        intent.putExtra(IUGO_HANDLED_NOTIFICATION, 1);

        // The request code is the time stamp cast to int, so two schedules with the same time
        // stamp and uri share one PendingIntent and FLAG_UPDATE_CURRENT makes the later extras
        // win.
        PendingIntent pending_intent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The logged line is what cancelLocalNotifications reads to find every alarm; it is
        // written even if setting the alarm fails below.
        LogTimeStampAndURI(time_stamp, uri);

        try {
            // RTC_WAKEUP fires at wall-clock time and wakes a sleeping device.
            Helper.alarmManager.set(AlarmManager.RTC_WAKEUP, time_stamp * 1000, pending_intent);
        } catch (Exception e) {
            Helper.Log(TAG, e.getMessage());
        }
    }

    /**
     * Rebuilds an intent equal to the scheduled one in action, component, data and request code so
     * getBroadcast returns the matching PendingIntent; extras play no part in that match. It then
     * cancels the alarm, the PendingIntent and any posted notification with this id, drops the
     * time stamp from the log, and returns true in every case.
     */
    public static boolean cancelLocalNotification(final int id, final long time_stamp, String uri) {
        Intent intent = new Intent(ClientInfo.notification);
        if (!uri.equals("null")) {
            intent.setData(Uri.parse(uri));
            intent.putExtra("can_group", false);
        }
        intent.setClass(Activity.instance, AlarmReceiver.class);

        PendingIntent pending_intent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Helper.alarmManager.cancel(pending_intent);
        pending_intent.cancel();
        Helper.notificationManager.cancel(id);

        RemoveTimeStamp(time_stamp);

        return true;
    }

    /**
     * Cancels every alarm listed in local_notifications.txt, clears all posted notifications and
     * forgets the grouping list. The legacy binary file is converted first so its time stamps are
     * cancelled too.
     */
    public static void cancelLocalNotifications() {

        UpdateOld_local_notify();
        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line == "")
                        throw new EOFException();

                    int index = line.indexOf(',');
                    int length = line.length();

                    long time_stamp;
                    String uri = "";
                    try {
                        // A line is a time stamp alone or a time stamp, a comma and a uri.
                        // Example: 5000,u gives time stamp 5000 and uri u; 5000 alone gives an
                        // empty uri, treated like null as no data. A line that does not parse is
                        // skipped.
                        time_stamp = index >= 0 ? Long.valueOf(line.substring(0, index)) : Long.valueOf(line);
                        uri = index >= 0 ? line.substring(index + 1, length) : "";
                        Helper.Log(TAG, "removing: " + Long.toString(time_stamp) + ", uri: " + uri);

                        Intent intent = new Intent(ClientInfo.notification);
                        intent.setClass(Activity.instance, AlarmReceiver.class);
                        if (!uri.equals("null") && !uri.equals("")) {
                            intent.setData(Uri.parse(uri));
                            intent.putExtra("can_group", false);
                        }

                        // Same action, component, data and request code as at scheduling; the
                        // alarm manager matches alarms by intent equality, so the alarm is still
                        // found after FLAG_CANCEL_CURRENT replaces the PendingIntent.
                        PendingIntent pending_intent = PendingIntent.getBroadcast(Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                        Helper.alarmManager.cancel(pending_intent);
                        pending_intent.cancel();
                    } catch (NumberFormatException e) {}
                }
            } catch (EOFException e) {
                Helper.Log(TAG, "end of file reached");
            }

            reader.close();
            // Deleting the log means alarms scheduled afterwards start a new list.
            file.delete();
        } catch (IOException e) {}

        // Removes every notification the app has posted, the group summary included.
        Helper.notificationManager.cancelAll();

        try {
            File file = new File(Activity.instance.getFilesDir(), "group_notify.txt");
            // With the grouping list gone, the next local notification is posted alone and
            // grouping starts over.
            file.delete();
        } catch (NullPointerException e) {}
    }

    /**
     * Appends one line per scheduled alarm: the time stamp, then a comma and the uri when one is
     * given. Example: 5000 with uri u writes 5000,u.
     */
    private static void LogTimeStampAndURI(long time_stamp, final String uri) {
        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.write(Long.toString(time_stamp));
            if (!uri.equals("null")) {
                writer.write("," + uri);
            }
            writer.newLine();
            writer.flush();
            writer.close();
        }
        catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open local_notifications.txt");
        }
        catch (IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }
    }

    /**
     * Copies every line whose time stamp differs into a temporary file and renames it over the
     * log, so all entries with this time stamp are dropped, duplicates included.
     */
    private static void RemoveTimeStamp(long time_stamp) {
        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));

            File temp = new File(Activity.instance.getFilesDir(), "local_notifications_temp.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            try {
                while (true) {
                    String line = reader.readLine();
                    // A null line marks the end; throwing EOFException makes the catch below the
                    // single exit that closes both files and swaps them.
                    if (line == null)
                        throw new EOFException();

                    int index = line.indexOf(',');
                    long stamp = index >= 0 ? Long.valueOf(line.substring(0, index)) : Long.valueOf(line);

                    if (stamp != time_stamp) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
            } catch (EOFException e) {
                reader.close();
                writer.flush();
                writer.close();
                temp.renameTo(file);
            }
        }
        catch (FileNotFoundException e) {
            Helper.Log(TAG, "failed to create/open local_notifications.txt");
        }
        catch (IOException e) {
            Helper.Log(TAG, "failed to add int to data stream");
        }
    }

    /**
     * Converts local_notify.txt, a sequence of binary longs, into lines appended to
     * local_notifications.txt, then deletes it. Each long becomes a bare time stamp line with no
     * uri. When local_notify.txt is missing, opening it throws and nothing changes.
     */
    private static void UpdateOld_local_notify() {

        Helper.Log(TAG, "Updating the old notification file");

        try {
            File file = new File(Activity.instance.getFilesDir(), "local_notify.txt");
            DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
            try {
                File file2 = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file2, true));
                        try {
                            while (true) {
                               long time_stamp = inputStream.readLong();
                               Helper.Log(TAG, "removing: " + Long.toString(time_stamp));
                               writer.write(Long.toString(time_stamp));
                               writer.newLine();
                            }
                        } catch (EOFException e) {
                            inputStream.close();
                            file.delete();
                            writer.flush();
                            writer.close();
                        }
            }
            catch (FileNotFoundException e) {
                Helper.Log(TAG, "Unable to create/open local_notifications.txt" );
            }
        }
        catch (FileNotFoundException e) {
            Helper.Log(TAG, "Unable to create/open -> No need to update: local_notify.txt" );
        }
        catch (IOException e) {
            Helper.Log(TAG, "failed to read or write data");
        }
    }

    /**
     * Reports whether the user allows notifications for the app as a whole.
     */
    public static boolean isEnabled() {
        return NotificationManagerCompat.from(Application.instance).areNotificationsEnabled();
    }

    public static native void setToken(String token);

    /**
     * Initializes Firebase and, when that succeeds, fetches the instance token asynchronously and
     * hands it to native code through setToken; if initializeApp returns null, no token is
     * requested.
     */
    public static void _onCreate()
    {
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(Application.instance);
        if (firebaseApp != null) {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() { public void onSuccess(InstanceIdResult res) { setToken(res.getToken()); }});
        }
    }
    /**
     * Builds a notification from the data payload of the RemoteMessage carried under
     * remote_message; intents without it are ignored.
     */
    private void handlePushNotification(Intent intent) {
        // Message received!
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty() && extras.containsKey("remote_message")) {
            RemoteMessage message = extras.getParcelable("remote_message");
            Map<String, String> map_payload = message.getData();

            String title = map_payload.get("title");
            String body = map_payload.get("alert");
            Helper.Log(TAG, body);

            int badge_number = 0;
            int id;

            try {
                // Integer.parseInt also throws NumberFormatException for a missing key, so an
                // absent or malformed badge leaves 0 and no count is shown.
                badge_number = Integer.parseInt(map_payload.get("badge"));
            } catch (NumberFormatException e) {
                // No badge number given.
            }

            try {
                id = Integer.parseInt(map_payload.get("notify_id"));
                // Example: notify_id 5 becomes 1005, while 1000 stays 1000.
                if (id < 1000) {
                    // Push notification ids are kept at 1000 and above.
                    id += 1000;
                }
            } catch (NumberFormatException e) {
                // No valid id given, use the current time.
                id = (int) (System.currentTimeMillis() / 1000);
            }

            NotificationCompat.Builder builder = CreateNotificationBuilder();

            builder.setContentTitle(title);
            builder.setContentText(body);
            if (badge_number != 0) {
                builder.setNumber(badge_number);
            }

            builder.setSmallIcon(R.drawable.notification);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

            builder.setColor(ContextCompat.getColor(this, R.color.notification));

            String action = map_payload.get("action");
            Intent handleIntent;
            // An action starting with the app's scheme opens that uri through ACTION_VIEW; any
            // other action, or none, opens the activity.
            if (action != null && action.startsWith(ClientInfo.notification_action_scheme)) {
                handleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            } else {
                handleIntent = new Intent(this, Activity.class);
            }
            handleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 is shared by every push notification, so taps that resolve to equal
            // intents share one PendingIntent, unlike local notifications, which use their id.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, handleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notify = builder.build();
            notify.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the resolved id, so a later push with the same id replaces this one.
            NM.notify(id, notify);
        }
    }
}
