/*
 * Checks the static Helper and Utility calls the engine uses for app and device facts, dates and
 * number formats, saved ids and preferences, network state, the clipboard, outside intents,
 * contacts and small utilities. Each test launches the activity first, since many calls work
 * through it or its system services. Results come back either as return values or as engine log
 * entries read through heard(). Tests that change JVM-wide defaults such as the time zone or
 * locale restore them in finally blocks, so later tests see the originals.
 */
package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class HelperTest extends AppTest {
    @Test
    public void deviceAppLocaleAndTimeInfo() throws Exception {
        launch();
        // These track the app's package, version and label, so a version bump must update the
        // expected values.
        assertEquals("com.evrevel.client", Helper.getPackageName());
        assertEquals("1.4.1", Helper.getAppVersion());
        assertEquals(74, Helper.getVersionCode());
        assertEquals("Game", Helper.getAppName());
        // The files path ends in app_files/ while the documents path is the activity's files
        // directory plus a slash, so the two differ.
        assertTrue(Application.getFilesPath().endsWith("/app_files/"));
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", Helper.getDocumentsPath());
        assertEquals(Activity.screenWidth, Activity.getScreenWidth());
        assertEquals(Locale.getDefault().getLanguage(), Helper.getCurrentLanguage());
        TimeZone zone = TimeZone.getDefault();
        try {
            // In UTC, time 0 is midnight of the epoch day, so each format prints a fixed moment
            // and the offset comes out 0.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            for (int format = 0; format < 7; format++)
                assertFalse(Helper.getDate(0, format).isEmpty());
            // The first time-list label equals format 6 of midnight, and format 2 joins formats 3
            // and 6 with one space; this ties the formats together without fixing locale text.
            assertEquals(Helper.getDate(0, 6), Helper.getTimeList()[0]);
            assertEquals(Helper.getDate(0, 3) + " " + Helper.getDate(0, 6), Helper.getDate(0, 2));
            // One label per hour of the day.
            assertEquals(24, Helper.getTimeList().length);
            assertEquals(0, Helper.getTimeZoneOffset());
        } finally {
            // The default zone is shared by the whole JVM, so it must be put back even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    /** In a half-hour zone the labels fall on whole UTC hours; a locale's non-breaking space becomes a space. */
    @Test
    public void timeListAndSeparatorsFollowTheLocale() {
        launch();
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            String[] labels = Helper.getTimeList();
            // Kolkata is UTC+5:30, so local 00:30 is 19:00 UTC; the pattern accepts both "12:30"
            // and "00:30", so it holds under a 12-hour or a 24-hour clock.
            assertTrue(labels[0], labels[0].matches("(12|00):30.*") && labels[1].matches("0?1:30.*"));
            // 5 × 3600 + 1800 = 19800, so the offset is given in seconds east of UTC.
            assertEquals(5 * 3600 + 1800, Helper.getTimeZoneOffset());
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals(' ', Helper.getGroupingSeparator());
            // The Russian locale's decimal separator is a comma.
            assertEquals(',', Helper.getDecimalSeparator());
            Locale.setDefault(Locale.FRANCE);
            assertEquals(',', Helper.getGroupingSeparator());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void idsAndPreferences() throws Exception {
        launch();
        String uuid = Helper.getUUID();
        // The advertising id is reported from another thread, so this polls up to 100 × 20 ms = 2
        // s before checking it.
        for (int i = 0; i < 100 && !heard().toString().contains("Helper.setAdid("); i++)
            Thread.sleep(20);
        assertTrue(heard().contains("Helper.setAdid(" + Helper.getADID() + ")"));
        destroy();
        launch();
        // After destroy and a fresh launch the UUID reads back unchanged, and 200 ms later there
        // is still only one setAdid entry, so a relaunch does not report the id again.
        assertEquals(uuid, Helper.getUUID());
        Thread.sleep(200);
        assertEquals(1, heard("Helper.setAdid(").size());
        Helper.setSharedPreference("game", "level", "7");
        assertEquals("7", Helper.getSharedPreference("game", "level"));
        // Preferences are scoped by their first argument: the same key in another group reads as
        // null.
        assertNull(Helper.getSharedPreference("other", "level"));
    }

    /**
     * Builds a network of the given type whose detailed and plain states agree, with subtype 0 and
     * marked available.
     */
    static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkState() {
        launch();
        ConnectivityManager manager = Helper.connectivityManager;
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        // Wi-Fi wins when both are up, mobile counts once Wi-Fi is down, and with Wi-Fi down and
        // no mobile entry there is no connection.
        assertEquals(Helper.INTERNET_WIFI, Helper.getConnectionType());
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(Helper.INTERNET_MOBILE, Helper.getConnectionType());
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(Helper.INTERNET_NO_CONNECTION, Helper.getConnectionType());
        Helper.networkCreate();
        // One intent is reused; each putExtra replaces the network info, so each broadcast carries
        // only the newest.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_MOBILE, true)));
        idle();
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, false)));
        idle();
        Helper.networkOnPause();
        Helper.networkIsListening = false;
        // With networkOnPause called and networkIsListening cleared, this Wi-Fi broadcast must not
        // be reported, leaving only 2 for mobile up and 0 for Wi-Fi down.
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, true)));
        idle();
        assertEquals("[Helper.isConnectedChanged(2), Helper.isConnectedChanged(0)]", heard("Helper.isConnected").toString());
    }

    @Test
    public void clipboard() {
        launch();
        Helper.clipboardSetText("copied");
        // idle() drains the main looper before reading back, so any work the setter posted has
        // run.
        idle();
        assertTrue(Helper.clipboardHasText());
        assertEquals("copied", Helper.clipboardGetText());
    }

    @Test
    public void outsideActions() {
        launch();
        Helper.startActionView("https://example.com/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        Helper.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens for the app's own package, as "package:" plus its name.
        assertEquals("package:com.evrevel.client", settings.getDataString());
        // An HTML body goes out twice, tag-stripped as plain text ("Hi") and unchanged as HTML,
        // addressed through a bare mailto: URI.
        assertTrue(Helper.sendEmail(new String[] { "a@example.com" }, "Subject", "<b>Hi</b>", true));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] { "a@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("<b>Hi</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertTrue(Helper.isAppInstalled("com.evrevel.client"));
        assertFalse(Helper.isAppInstalled("com.example.absent"));
    }

    /** The device's contacts, as the contacts provider serves them. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true tells Android the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with the same two rows, Ann then Bob: the email URI gets addresses
         * and any other URI phone numbers. Each row holds two values, so the caller's projection
         * must list exactly two columns, name first.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean email = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            cursor.addRow(new Object[] { "Ann", email ? "ann@example.com" : "555-0101" });
            cursor.addRow(new Object[] { "Bob", email ? "bob@example.com" : "555-0102" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported and change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contacts() {
        launch();
        // Before the provider is registered the query finds nothing, yet the callback still fires
        // with two empty lists.
        Helper.getEmailContacts(42);
        // Registering under ContactsContract.AUTHORITY routes the later queries to the Contacts
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Helper.getEmailContacts(43);
        Helper.getPhoneContacts(44);
        // Names and values arrive as parallel lists in cursor order.
        assertEquals(last(3).toString(), "[Helper.onGetEmailContacts(42, [], []), "
                + "Helper.onGetEmailContacts(43, [Ann, Bob], [ann@example.com, bob@example.com]), "
                + "Helper.onGetPhoneContacts(44, [Ann, Bob], [555-0101, 555-0102])]");
    }

    @Test
    public void utilities() throws Exception {
        launch();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An RGB_565 source decodes as ARGB_8888 with its 3-pixel width kept.
        Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = Helper.decompressImage(png.toByteArray());
        assertEquals(Bitmap.Config.ARGB_8888, decoded.getConfig());
        assertEquals(3, decoded.getWidth());
        // Matching ignores case and finds the pattern anywhere: "xABBy ab" becomes "x-y -",
        // "zzAbz" matches on "Ab", and "a b" fails because the space breaks "ab+".
        Pattern pattern = Helper.regexCompile("ab+");
        assertEquals("x-y -", Helper.regexReplace(pattern, "xABBy ab", "-"));
        assertTrue(Helper.regexMatches(pattern, "zzAbz"));
        assertFalse(Helper.regexMatches(pattern, "a b"));
        File root = Files.createTempDirectory("utility").toFile();
        new File(root, "saves").mkdir();
        new File(root, "a.txt").createNewFile();
        new File(root, "b.png").createNewFile();
        // A directory named like a text file checks that listing goes by kind, not by extension.
        new File(root, "dir.txt").mkdir();
        // Listing order is not fixed, so the names are sorted before comparing.
        assertArrayEquals(new String[] { "dir.txt", "saves" }, sorted(Utility.getDirectories(root)));
        assertArrayEquals(new String[] { "a.txt" }, Utility.getFiles(root, ".txt"));
        // A missing directory gives an empty array rather than null.
        assertEquals(0, Utility.getFiles(new File(root, "absent"), ".txt").length);
    }

    /**
     * Sorts in place and returns the same array.
     */
    static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}
