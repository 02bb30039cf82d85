/*
 * Bridges native game code and the Android platform through static methods. init() caches system
 * services and loads the stored device ids, so it needs Application.instance and Activity.instance
 * already set and must run before any method that reads a cached manager. Native code calls these
 * methods and gets results back either as return values or through native callbacks that receive
 * the same nativeCPtr it passed in. Network listening follows the activity lifecycle:
 * networkCreate once, then alternating networkOnPause and networkOnResume. The modal dialogs block
 * a background caller by waiting on Activity.instance until a button listener notifies it.
 */
package com.evrevel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evrevel.client.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Helper
{
	// MEMBERS ----------------------------------------------------------------
	
	public static final String ADID_PREF_KEY = "Adid";
	public static final String SSAID_PREF_KEY = "Ssaid";
	public static final String UUID_PREF_KEY = "Uuid";
	
	static final String TAG = Helper.class.getSimpleName();
	
	/**
	 * Like the other manager fields, set by init() and null until it runs.
	 */
	public static PackageManager packageManager;
	public static String packageName;
	
	public static ClipboardManager clipboardManager;
	public static ActivityManager activityManager;
	public static TelephonyManager telephonyManager;
	public static AudioManager audioManager;
	public static AlarmManager alarmManager;
	public static NotificationManager notificationManager;
	public static boolean AccelerometerEnabled = false;
	public static ConnectivityManager connectivityManager; 
	
	/**
	 * Built by networkCreate, then registered and unregistered by networkOnResume and
	 * networkOnPause only while networkIsListening is true.
	 */
	static BroadcastReceiver networkReceiver;
	static boolean networkIsListening;
	
	// IDS --------------------------------------------------------------------
	
	public static String SSAID = null;
	/**
	 * Loaded from the "Ids" preferences by init and replaced in the background by updateIds when
	 * the advertising id changes.
	 */
	public static String ADID = null;
	/**
	 * Random id created on first launch and persisted, so it stays the same across launches until
	 * the app's data is cleared.
	 */
	public static String UUID = null;
	public static String MAC = null;
	
	// FUNCTIONS --------------------------------------------------------------
	
	public static void Log(String tag, String msg)
	{
		if (!Application.isFinal)
		{
			// Null tag and message are replaced so Log.d is never handed a null.
			if (tag == null) tag = "NULL TAG";
			if (msg == null) msg = "null";
			Log.d(tag, msg);
		}
	}
	
	
	public static void log(String tag, Exception e)
	{
		if (!Application.isFinal)
		{
			// Many exceptions carry no message, and Log.d throws on a null one.
			Log.d(tag, String.valueOf(e.getMessage()));
			// The stack trace is printed only in non-final builds, like the message above it.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts to the UI thread and hands the same opaque pointer back to native code, which lets
	 * native code resume its work on the UI thread.
	 */
	static void runOnUiThread(final long nativeCPtr)
	{
		Activity.instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				onRunOnUiThread(nativeCPtr);
			}
		});
	}
	static native void onRunOnUiThread(long nativeCPtr);
	
	
	public static void init()
	{		
		packageName = Application.instance.getApplicationInfo().packageName;
		activityManager = (ActivityManager) Application.instance.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = Activity.instance.getPackageManager();
		audioManager = (AudioManager) Application.instance.getSystemService(Context.AUDIO_SERVICE);
		alarmManager = (AlarmManager) Activity.instance.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) Activity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		connectivityManager = (ConnectivityManager) Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) Application.instance.getSystemService(Context.TELEPHONY_SERVICE);
		clipboardManager = (ClipboardManager) Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);

		// The "Ids" file holds the UUID, SSAID and ADID entries; updateIds writes to the same
		// file.
		SharedPreferences pref = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);
		// UUID
		UUID = pref.getString(UUID_PREF_KEY, null);
		if (UUID == null) {
			UUID = Helper.createUUID();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(Helper.UUID_PREF_KEY, Helper.UUID);
			editor.apply();
		}
		
		// SSAID
		SSAID = pref.getString(SSAID_PREF_KEY, null);
		// An SSAID that fails the check below is neither stored nor used, so SSAID stays null and
		// the check runs again on the next launch.
		if (SSAID == null) {
			String ssaid = Settings.Secure.getString(Application.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Rejects null, one specific value and any id shorter than 15 characters.
			if (ssaid != null && !ssaid.equals("9774d56d682e549c") && ssaid.length() >= 15) {
				SSAID = ssaid;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(Helper.SSAID_PREF_KEY, Helper.SSAID);
				editor.apply();
			}
		}
		
		// ADID
		ADID = pref.getString(ADID_PREF_KEY, null);
	}
	
	/**
	 * The advertising id lookup is blocking and the library refuses it on the main thread, so it
	 * runs on a new thread and init's stored value stays in use until it finishes.
	 */
	public static void updateIds()
	{
		final SharedPreferences pref = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);
		
		// ADID
		new Thread(TAG + ".init():ADID")
    	{
    		public void run()
    		{
    			AdvertisingIdClient.Info adInfo;
    			try {
    				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.instance);
    				// Any failure or a null result leaves ADID as init loaded it.
    				if (adInfo == null) return;
    			} catch (Exception e) { return; }
    			
    			String adid = adInfo.getId();
    			// Only a changed id is pushed to native code through setAdid and persisted; the
    			// same id as before causes no calls at all.
    			if (adid != null && !adid.equals(ADID)) {
    				ADID = adid;
    				setAdid(ADID);

    				SharedPreferences.Editor editor = pref.edit();
    	            editor.putString(ADID_PREF_KEY, ADID);
    	            editor.apply();
    			}
    		}
    	}.start();
	}
	
	// PROCESS FUNCTIONS ------------------------------------------------------
	
	public static String getPackageName()
	{
		return packageName;
	}
	
	
	/**
	 * The system data directory, not this app's private one.
	 */
	public static String getDataDirectory()
	{
		return Environment.getDataDirectory().getAbsolutePath();
	}
	
	// APP PATH FUNCTIONS -----------------------------------------------------
	
	public static String getAPKPath()
	{
		return Application.instance.getApplicationInfo().sourceDir;
	}
	
	
	/**
	 * getDir creates an "app_"-prefixed folder, so this differs from getDocumentsPath, which uses
	 * the regular files directory; both results end with "/" so callers can append a file name
	 * directly.
	 */
	public static String getFilesPath()
	{
		return Application.instance.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/";
	}
	
	
	public static String getExternalFilesPath()
	{
		// The shared external storage root, not an app-specific folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	
	public static String getDocumentsPath()
	{
		return Application.instance.getFilesDir().getAbsolutePath() + "/";
	}
	
	
	public static String getLibraryPath()
	{
		// Also an "app_"-prefixed private folder made by getDir.
		String libraryDirectory = Application.instance.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
		return libraryDirectory + "/";
	}
	
	
	public static String getCachePath()
	{
		return Application.instance.getCacheDir().getAbsolutePath() + "/";
	}
	
	// APPLICATION STATS ------------------------------------------------------
	
	public static String getAppName() throws PackageManager.NameNotFoundException
	{
		return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
	}
	
	public static long getVersionCode() throws PackageManager.NameNotFoundException
	{
		PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
		// Returns the full long version code on every API level.
		return PackageInfoCompat.getLongVersionCode(pInfo);
	}

	public static String getAppVersion() throws PackageManager.NameNotFoundException
	{
		PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
		return pInfo.versionName;
	}

	
	public static boolean isLowMemory()
	{
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		// Like availMem and totalMem below, this reads a snapshot filled by getMemoryInfo on each
		// call.
		return memoryInfo.lowMemory;
	}
	
	
	public static long getAvailableMemory()
	{
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		// In bytes.
		return memoryInfo.availMem;
	}
	
	
	public static long getTotalMemory()
	{
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		Log.d(TAG, Long.toString(memoryInfo.totalMem));
		return memoryInfo.totalMem;
	}
	
	
	public static long getUsedMemory()
	{
		int pids[] = new int[] { android.os.Process.myPid() };
		android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
		android.os.Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
		// Private dirty memory of this process only, in kilobytes, unlike the byte values of the
		// methods above.
		return memoryInfo.getTotalPrivateDirty();
	}
	
	// URL FUNCTIONS ----------------------------------------------------------
	
	public static String getOpenURL()
	{
		// Sources in order: the intent's data URI, then a "URL" string extra, then "". For
		// example, an intent with no data and URL="x" gives "x".
		Intent intent = Activity.instance.getIntent();
		Uri uri = intent.getData();
		if (uri == null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				String URL = extras.getString("URL");
				if (URL != null)
					return URL;
			}
			return "";
		}
		return uri.toString();
	}

	
	// LOCALE FUNCTIONS -------------------------------------------------------
	
	public static String getCurrentLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	
	public static String getLocale()
	{
		return Locale.getDefault().toString();
	}
	
	
	public static String[] getLocaleList() {
		// LocaleList exists from API 24; older devices get a one-entry array holding the default
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = LocaleList.getDefault();
			
			String localeListArray[] = new String[localeList.size()];
			for (int i = 0; i < localeList.size(); i++)
				localeListArray[i] = localeList.get(i).toString();
			
			return localeListArray;
		} else {
			return new String[]{ Helper.getLocale() };
		}
	}
	
	
	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	
	public static char getDecimalSeparator()
	{
		// A DecimalFormat with no arguments uses the default locale's symbols.
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		char separator = symbols.getDecimalSeparator();
		
		// A non breaking space (0xa0) is mapped to a plain space (0x20)
		if (separator == 0xa0) {
			separator = ' ';
		} else if (separator < ' ' || separator > '~') {
			Log(TAG, "LOCALE: unhandled decimal separator: " + separator);
			separator = '.';
		}
		
		return separator;
	}
	
	
	public static char getGroupingSeparator()
	{
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		char separator = symbols.getGroupingSeparator();
		
		// A non breaking space (0xa0) is mapped to a plain space (0x20)
		if (separator == 0xa0) {
			separator = ' ';
		} else if (separator < ' ' || separator > '~') {
			Log(TAG, "LOCALE: unhandled digit grouping separator: " + separator);
			separator = ',';
		}
		
		return separator;
	}
	
	
	/**
	 * Values for the format argument of getDate.
	 */
	public static final int DATE_FORMAT_SHORT_AND_TIME = 0;
	public static final int DATE_FORMAT_SHORT = 1;
	public static final int DATE_FORMAT_MEDIUM_AND_TIME = 2;
	public static final int DATE_FORMAT_MEDIUM = 3;
	public static final int DATE_FORMAT_LONG_AND_TIME = 4;
	public static final int DATE_FORMAT_LONG = 5;
	public static final int NO_DATE_AND_TIME = 6;
	
	/**
	 * Each *_AND_TIME case sets dateAndTime and falls through into its date-only case, which picks
	 * the formats. An unknown format value takes the default branch and acts like
	 * DATE_FORMAT_SHORT_AND_TIME. For example, format 4 gives the long date, a space, then the
	 * time.
	 */
	public static String getDate(long time_stamp, int format)
	{
		Date event_date = new Date(time_stamp);
		
		DateFormat timeFormat;
		// Definitely assigned on every path that reaches the final return, because each branch
		// either sets both or returns.
		DateFormat dateFormat;
		boolean dateAndTime = false;
		
		switch (format) {
	        case DATE_FORMAT_SHORT_AND_TIME:
	        default:
	            dateAndTime = true;
	    	case DATE_FORMAT_SHORT:
	            timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance);
	            dateFormat = android.text.format.DateFormat.getDateFormat(Application.instance);
	            break;
	        case DATE_FORMAT_MEDIUM_AND_TIME:
	            dateAndTime = true;
	        case DATE_FORMAT_MEDIUM:
	            timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance);
	            dateFormat = android.text.format.DateFormat.getMediumDateFormat(Application.instance);
	            break;
	        case DATE_FORMAT_LONG_AND_TIME:
	            dateAndTime = true;
	        case DATE_FORMAT_LONG:
	            timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance);
	            dateFormat = android.text.format.DateFormat.getLongDateFormat(Application.instance);
	            break;
	        case NO_DATE_AND_TIME:
	        	// Time only, in the user's 12 or 24 hour setting.
	        	return android.text.format.DateFormat.getTimeFormat(Application.instance).format(event_date);
		}
		
		if (dateAndTime)
	    	return dateFormat.format(event_date) + " " + timeFormat.format(event_date);
	    else
	    	return dateFormat.format(event_date);
	}
	
	
	public static String[] getTimeList()
	{
		// Starts at the instant that is local midnight on the epoch day. For example, in UTC+2 the
		// raw offset is 7,200,000, so tzOffset is -7,200,000 ms, which reads as 00:00 local.
		long tzOffset = -TimeZone.getDefault().getRawOffset();
		long timeOffset = tzOffset;
		
		// 1 day added so the remainder is never negative
		long remainder = (tzOffset + (24 * 3600 * 1000)) % (3600 * 1000);
		// A zone that is not a whole number of hours from UTC is moved forward to the next whole
		// UTC hour. In the UTC+2 example, 79,200,000 % 3,600,000 is 0, so nothing changes.
		if (remainder > 0)
			timeOffset += ((3600 * 1000) - remainder);
		
		// If the zone was on daylight time at the epoch, the start goes back one hour to make up
		// for the shifted display.
		if (TimeZone.getDefault().inDaylightTime(new Date(0)))
			timeOffset = timeOffset - (3600 * 1000);
		
		String hourLabels[] = new String[24];
		
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance);
		// Builds one label per hour, 24 in all, in the user's time format, such as "00:00" to
		// "23:00" with a 24 hour clock.
		for (int i = 0; i < 24; i++) {
			Date event_date = new Date(timeOffset);
			hourLabels[i] = timeFormat.format(event_date);
			timeOffset += (3600 * 1000);
		}

		return hourLabels;
	}
	
	// HARDWARE STATS ---------------------------------------------------------
	
	public static boolean hasSmsSupport()
	{
		return false;
	}
	
	public static String getDeviceName() { return Build.DEVICE; }
	public static String getDeviceModel() { return Build.MODEL; }
	public static String getDeviceHardware() { return Build.HARDWARE; }
	public static String getDeviceVendor() { return Build.MANUFACTURER; }
	/**
	 * Needs telephonyManager from init.
	 */
	public static String getDeviceCarrier() { return telephonyManager.getNetworkOperatorName(); }
	/**
	 * For example, "Pixel 7" becomes "Pixel7".
	 */
	public static String getDeviceModelNoSpaces() { return getDeviceModel().replace(" ", ""); }
	public static String getDeviceProduct() { return Build.PRODUCT; }
	public static String getSystemVersion() { return Build.VERSION.RELEASE; }
	public static int getAPILevel() { return Build.VERSION.SDK_INT; }
	
	
	public static String getShortTimeZone()
	{
		// Standard-time name in English whatever the user's language is; getLongTimeZone differs
		// only in name length.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
	}
	
	
	public static String getLongTimeZone()
	{
		return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
	}
	
	
	public static String getTimeZoneDetails()
	{
		// For example "Europe/Paris (CET) offset 3600": the offset is the raw one in seconds,
		// without daylight saving.
		return TimeZone.getDefault().getID() + " (" + getShortTimeZone() + ") offset " + (TimeZone.getDefault().getRawOffset() / 1000);
	}
	
	
	/**
	 * Seconds east of UTC right now, including daylight saving: in summer a zone with a 3600 raw
	 * offset and 3600 savings gives 7200.
	 */
	public static int getTimeZoneOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		if (tz.useDaylightTime() && tz.inDaylightTime(new Date()))
			return (tz.getRawOffset() + tz.getDSTSavings()) / 1000;
		else
			return tz.getRawOffset() / 1000;
	}
	
	
	public static int getDaylightSavingsOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		if (tz.useDaylightTime() && tz.inDaylightTime(new Date()))
			return tz.getDSTSavings() / 1000;
		return 0;
	}
	
	// SYSTEM FUNCTIONS -------------------------------------------------------
	
	public static String createUUID()
	{
		// A random 36-character UUID string.
		return java.util.UUID.randomUUID().toString();
	}
	
	public static String getMacAddress()
	{
		return MAC;
	}
	
	public static String getUUID()
	{
		return UUID;
	}
	
	public static String getUDID()
	{
		// The SSAID loaded by init, null when it was rejected.
		return SSAID;
	}
	
	public static String getADID()
	{
		return ADID;
	}

	// SHARED PREFERENCE FUNCTIONS --------------------------------------------
	
	public static void setSharedPreference(String fileName, String key, String value)
	{
		Application.instance.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
	
	
	public static String getSharedPreference(String fileName, String key)
	{
		return Application.instance.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
	}
	
	// NETWORK FUNCTIONS ------------------------------------------------------
	
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI = 1;
	public static final int INTERNET_MOBILE = 2;
	
	
	static native void isConnectedChanged(int connectionType);
	
	
	public static void networkCreate()
	{
	    // Types other than Wi-Fi and mobile, even when connected, are reported as
	    // INTERNET_NO_CONNECTION.
	    networkReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    		if (info != null && info.isConnected())
	    		{
	    			int connectionType;
	    			switch (info.getType())
	    			{
	    				case ConnectivityManager.TYPE_WIFI:
	    					connectionType = INTERNET_WIFI;
	    					break;
	    				case ConnectivityManager.TYPE_MOBILE:
	    					connectionType = INTERNET_MOBILE;
	    					break;
	    				default:
	    					connectionType = INTERNET_NO_CONNECTION;
	    					break;
	    			}
	    			isConnectedChanged(connectionType);
	    		}
	    		else
	    			isConnectedChanged(INTERNET_NO_CONNECTION);
	        }
	    };
	    
	    networkIsListening = true;
	    // Starts listening straight away, without waiting for the next resume.
	    networkOnResume();
	}
	
	
	public static void networkOnResume()
	{
		if (networkIsListening)
		{
			try {
		        Activity.instance.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (IllegalArgumentException ignored) { }
		}
	}
	
	
	/**
	 * Calls must alternate with networkOnResume, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public static void networkOnPause()
	{
		if (networkIsListening)
			Activity.instance.unregisterReceiver(networkReceiver);
	}
	
	
	/**
	 * Polls the current state instead of waiting for a broadcast; Wi-Fi wins when both Wi-Fi and
	 * mobile are connected.
	 */
	public static int getConnectionType()
	{
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected())
		{
			return INTERNET_WIFI;
		}
		else
		{
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (mobileInfo != null && mobileInfo.isConnected())
			{
				return INTERNET_MOBILE;
			}
			else
			{
				return INTERNET_NO_CONNECTION;
			}
		}
	}
	
	// APPLICATION FUNCTIONS --------------------------------------------------
	
	public static void terminateProcess()
	{
		// Ends the process at once, with no lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	public static void killGame()
	{
		// Deliberately throws a NullPointerException to crash the game
		String msg = null;
		Log.d(TAG, msg.concat(null));
	}
	
	public static void moveTaskToBackground()
	{
		Activity.instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Passing true moves the task back even when this activity is not its root.
				Activity.instance.moveTaskToBack(true);
			}
		});
	}
	
	public static boolean isAppInstalled(String uri)
	{
		try {
			// The argument is looked up as a package name, and the result is true only if the
			// package manager knows that name.
			packageManager.getPackageInfo(uri, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	public static boolean isUiThread()
	{
		// Looper.isCurrentThread exists from API 23; older devices compare loopers instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return (Looper.myLooper() == Looper.getMainLooper());
		else
			return Looper.getMainLooper().isCurrentThread();
	}


	public static void startActionView(String URL)
	{
		try {
			// Does nothing when no installed app can handle the URL.
			Activity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
		} catch (ActivityNotFoundException ex) { }
	}
	
	
	public static void openSettings()
	{
		Activity.instance.openSettings();
	}
	
	
	private static void startGdbServer()
	{
	}
	

	private static void javaCrash()
	{
		Activity activity = Activity.instance;
		if (activity != null)
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Program should crash here
					String s = null;
					s.concat(s);
				}
			});
	}
	
	
	/**
	 * Parallel arrays: index i of the names belongs with index i of the second array.
	 */
	public static native void onGetEmailContacts(long nativeCPtr, String[] contactNames, String contactEmails[]);
	public static native void onGetPhoneContacts(long nativeCPtr, String[] contactNames, String contactPhones[]);
	
	
	/**
	 * Runs on the caller's thread and answers synchronously through the native callback. Rows are
	 * contact data rows, so a person with two addresses appears twice.
	 */
	public static void getEmailContacts(final long nativeCPtr)
	{
		String[][] contacts = getContacts(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS);
		onGetEmailContacts(nativeCPtr, contacts[0], contacts[1]);
	}
	
	
	public static void getPhoneContacts(final long nativeCPtr)
	{
		String[][] contacts = getContacts(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
		onGetPhoneContacts(nativeCPtr, contacts[0], contacts[1]);
	}
	
	
	/**
	 * Returns the display names and the given column of every row of a contacts data table, as
	 * two parallel arrays. Both are empty when the contacts can't be read.
	 */
	private static String[][] getContacts(Uri uri, String column)
	{
		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		// The cursor is closed by try-with-resources; a null cursor simply skips the loop.
		try (Cursor cursor = Application.instance.getContentResolver().query(uri, new String[] { ContactsContract.Contacts.DISPLAY_NAME, column }, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				names.add(cursor.getString(0));
				values.add(cursor.getString(1));
			}
		} catch (RuntimeException e) {
			names.clear();
			values.clear();
		}
		return new String[][] { names.toArray(new String[0]), values.toArray(new String[0]) };
	}
	
	
	private static void showModal(final boolean terminate, final String title, final String msg)
	{
		// Called on the UI thread, this does nothing, because waiting there would stop the dialog
		// from ever appearing.
		if (!Helper.isUiThread())
		{
			final Runnable showDialog = new Runnable()
			{
				@Override
				public void run()
				{
					(new AlertDialog.Builder(Activity.instance, R.style.material_dialog))
					.setCancelable(false)
					.setTitle(terminate ? "ASSERT" : "ERROR")
					.setMessage(title + "\n" + msg)
					.setNegativeButton(terminate ? "ABORT" : "IGNORE", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							synchronized(Activity.instance) {
								Activity.instance.notify();
							}
						}
					}).create().show();
				}
			};
			
			// The dialog is posted while this thread holds the lock, and the listener needs the
			// same lock to notify, so the notify cannot happen before wait() releases it. An
			// interrupt ends the wait early.
			synchronized(Activity.instance) {
				Activity.instance.runOnUiThread(showDialog);
				try {Activity.instance.wait(); } catch(InterruptedException e){}
			}
		}
	}
	
	
	/**
	 * Returns which button was pressed: the first is 0, the second is 1 and the third is 2. On the
	 * UI thread no dialog is shown and the result is 0.
	 */
	private static int showModal(final String title, final String[] buttons, final String msg, final String details)
	{
		// A one-element array lets the listener write the answer back to this method.
		final int result[] = new int[1];
		
		final Runnable showDialog = new Runnable()
		{
			private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The positive button holds the last label, so with {"No","Yes"} pressing
						// "Yes" gives 1, and with {"A","B","C"} pressing "C" gives 2.
						result[0] = (buttons.length == 2 ? 1 : 2);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						result[0] = 0;
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						result[0] = 1;
						break;
					default:
						result[0] = -1;
					}
					
					synchronized(Activity.instance) {
						Activity.instance.notify();
					}
				}
			};

			@Override
			public void run()
			{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
				
				dlgAlert
				.setCancelable(false)
				.setTitle(title)
				.setMessage(msg + "\n" + details)
				.setNegativeButton(buttons[0], listener);
				
				if (buttons.length == 2)
					dlgAlert.setPositiveButton(buttons[1], listener);
				else if (buttons.length >= 3) {
					dlgAlert.setNeutralButton(buttons[1], listener);
					dlgAlert.setPositiveButton(buttons[2], listener);
				}
				dlgAlert.create().show();
			}
		};
		
		if (!Helper.isUiThread()) {
			synchronized(Activity.instance) {
				Activity.instance.runOnUiThread(showDialog);
				try {Activity.instance.wait(); } catch(InterruptedException e){}
			}
		}
		return result[0];
	}
	
	//------------------------------------------------------------------------
	public static boolean clipboardHasText()
	{
		// True for any primary clip, not only text.
		return clipboardManager.hasPrimaryClip();
	}
	
	
	public static String clipboardGetText()
    {
		// Needs a primary clip; the first item is coerced to text, so a URI or intent clip still
		// yields a string.
		return clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(Application.instance).toString();
    }


	public static void clipboardSetText(final String text)
    {
		// The update is posted to the UI thread, so a read straight after this call may still see
		// the old clip.
		Activity.instance.runOnUiThread(new Runnable() {
			 public void run() {
				 ClipData.Item clipItem = new ClipData.Item(text);
				 ClipDescription clipDesc = new ClipDescription("plain text", new String[] {"text/plain"});
				 ClipData clipData = new ClipData(clipDesc, clipItem);
				 clipboardManager.setPrimaryClip(clipData);
			 }
		});
    }
	
	
	public static Spanned fromHtml(String html)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Legacy mode keeps the same paragraph handling as the old one-argument call.
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			return Html.fromHtml(html);
		}
	}
	
	
	public static boolean sendEmail(String mailto[], String subject, String message, boolean isHTML)
	{
		// The "mailto:" data limits the choice of apps to mail handlers.
		Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The plain-text body is the message with its HTML converted; the raw HTML is added only
		// when isHTML is true.
		emailIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(message));
		if (isHTML && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);
		}
		
		try {
			Activity.instance.startActivity(emailIntent);
			return true;
		} catch (ActivityNotFoundException ex)
		{
			return false;
		}
	}
	
	
	public static boolean sendSms(String phoneNumbers[], String message)
	{
		return true;
	}
	
	
	public static void sendDialogResults(final int rc)
	{
		// Forwards the button code to the application's dialog callback.
		Application.onDialogCallback(rc);
	}

	
	public static Bitmap decompressImage(byte bytes[])
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// BitmapFactory returns null when the bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	
	
	public static Pattern regexCompile(String pattern)
	{
		// Every pattern compiled here ignores case.
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}
	
	
	public static String regexReplace(Pattern pattern, String src, String replacement)
	{
		// "$1" and similar in the replacement refer to capture groups.
		return pattern.matcher(src).replaceAll(replacement);
	}
	
	
	public static boolean regexMatches(Pattern pattern, String pszSearchString)
	{
		// find() matches anywhere in the string, so "ab" matches "xaby".
		return pattern.matcher(pszSearchString).find();
	}
	
	
	public static native String getLoggerString();
	public static native String getCrashMessage();
	public static native long getCrashUserId();
	public static native long getCrashRealmId();
	static native void setAdid(String adid);
}
