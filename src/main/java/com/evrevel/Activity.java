/*
 * Hosts a native game client as its Android activity: the static `instance` lets native code reach
 * it, and it forwards lifecycle, focus, memory, back-key, intent and display-cutout events to
 * native and helper classes. It builds a layered `FrameLayout` of input, GL, splash, video and
 * loading views in `onCreateView`, which runs from `onCreate`, `onStart` or a permission result
 * once `requiredPermissionsGranted` holds. The views are resumed only when `onAppReactivation`
 * sees the activity active, focused and still marked paused. While the activity is started, it
 * re-posts itself every 50 ms to refresh the loading and extracting views. It also shows
 * native-requested alert dialogs whose button bit masks are reported back through
 * `Helper.sendDialogResults`.
 */
package com.evrevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrevel.client.R;

/**
 * Also serves as the `Runnable` that refreshes the progress views and as the callback target for
 * runtime permission results.
 */
public class Activity extends com.evrevel.client.Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback {
    
    /**
     * Root container created in `onCreateView`; null until the required permissions are granted,
     * so every lifecycle method checks it before touching the child views.
     */
    public FrameLayout mainLayout;
    private TextView m_textView;
    public GLSurfaceView glSurfaceView;
    public View mainView;
    public Loading loadingView;
    public Extracting extractingView;
    public Video videoView;
    public SplashView splashView;
    /**
     * When true, the next reactivation skips resuming the splash view and resets this flag to
     * false.
     */
    public boolean m_blockSplashScreen;
    private AudioHelper m_AudioHelper;
    private AlertDialog m_AlertDialog;
    
    /**
     * Taken from `getRealMetrics` in `onCreate`, so they are the full physical pixel size of the
     * display, decorations included.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float screenPpi;
    /**
     * Set at the start of `onCreate`, before anything else runs; the static helpers below
     * dereference it without a null check.
     */
    public static Activity instance;
    private View m_EmptyView;
    /**
     * Set true by `onResume` only after the permission check passes and cleared by `onPause`;
     * `onAppReactivation` tests it together with `hasFocus` and `isPaused`.
     */
    boolean isActive;
    /**
     * Starts true and is set back to true by `onPause`, so the views are resumed once per pause
     * rather than on every focus change.
     */
    boolean isPaused;
    /**
     * Tracks `onStart` and `onStop` so that a view built later can be started on the spot.
     */
    boolean isStarted;
    boolean hasFocus;
    public static boolean isPortrait;
    public static final String TAG = Activity.class.getSimpleName();
    
    static native void onFocusChanged(boolean focused);
    static native void pruneMemory(boolean pause);
    /**
     * Called from `onNewIntent` with the intent's URI (or null) and a notification id (0 when
     * absent).
     */
    public static native void openURL(String pURL, int pNotifyId);
    /**
     * Receives the display-cutout safe insets in pixels (left, top, right, bottom) from the insets
     * listener set in `onCreateView`.
     */
    static native void setRelativeMargin(int pLeft, int pTop, int pRight, int pBottom);

    public Activity() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if(intent != null) {
            Uri uri = intent.getData();
            Bundle bundle = intent.getExtras();
            // A missing extras bundle or a missing "notify_id" key both give 0, which counts as no
            // notification.
            int notifyId = bundle == null ? 0 : bundle.getInt("notify_id");
            
            // Native code is called only when at least one of the two is present; with just a
            // notification id, the URL argument is null.
            if(uri != null || notifyId != 0) {
                openURL(uri == null ? null : uri.toString(), notifyId);
            }
        }
    }

    /**
     * Opens this app's system details screen, where a permanently denied permission can be granted
     * by hand.
     */
    public void openSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        this.startActivity(intent);
    }
    
    public static int getScreenWidth() {
        return screenWidth;
    }
    
    public static int getScreenHeight() {
        return screenHeight;
    }
    
    public static float getScreenPpi() {
        return screenPpi;
    }
    
    /**
     * Both arguments are ignored; the result is always the full screen size recorded in
     * `onCreate`.
     */
    public static Point getCorrectedVideoSize(MediaPlayer player, boolean scaled) {
        return new Point(screenWidth, screenHeight);
    }
    
    public static void disableDeviceSleep(final boolean disable) {
        // Posted to the UI thread because it changes a view's keep-screen-on flag and may be
        // called from other threads; it does nothing if no GL view exists yet.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(instance.glSurfaceView != null) {
                    instance.glSurfaceView.setKeepScreenOn(disable);
                }
            }
        });
    }
    
    /**
     * Uses `VibrationEffect` at the default amplitude on API 26 and later, and the older
     * millisecond overload below that.
     */
    public static void vibrateDevice(final int milliseconds) {
        Vibrator vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        hideToolbarOnCreate();
        
        // Any orientation other than landscape, including undefined, counts as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenPpi = metrics.xdpi;
        m_blockSplashScreen = false;
        // Marks the views as needing a resume, so the first reactivation with focus starts them.
        isPaused = true;
        m_AlertDialog = null;
        m_AudioHelper = new AudioHelper(this);
        
        Helper.init();
        // The native libraries must be loaded before `Application.init` and before any of the
        // native methods above are called.
        System.loadLibrary("openal");
        System.loadLibrary("client");
        Application.init();
        Helper.Log(TAG, "onCreate");
        Helper.updateIds();
        
        // Passing true also restores which permissions were already refused for good in earlier
        // runs.
        populateRequiredPermissionStates(true);

        // Without the permissions, no views are built here; `onStart` or the permission result
        // builds them later.
        if(requiredPermissionsGranted()) {
            onCreateView();
        }
        Store.onCreate();
    }
    
    @Override 
    protected void onDestroy() {
        Helper.Log(TAG, "onDestroy");
        
        // `mainLayout` is only set after `onCreateView`, so this null check also guards
        // `videoView` and `glSurfaceView`.
        if(mainLayout != null) {
            videoView.onDestroy();
            glSurfaceView.onDestroy();
            glSurfaceView = null;
        }
        Store.onDestroy();
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        Helper.Log(TAG, "onStart");
        super.onStart();
        isStarted = true;
        
        if(mainLayout != null) {
            glSurfaceView.onStart();
            // Removing any pending post first keeps a single 50 ms refresh chain running even if
            // `onStart` repeats.
            mainLayout.removeCallbacks(this);
            mainLayout.post(this);
        }
        
        // Re-checks the grants without restoring saved state, which covers a return from the
        // settings screen: if they are now granted the views are built, otherwise the next
        // permission is requested.
        if(requiredPermissionsGranted() == false) {
            populateRequiredPermissionStates(false);
            
            if(requiredPermissionsGranted() == false) {
                requestRequiredPermissions();
            }
            else {
                onCreateView();
            }
        }
    }
    
    @Override 
    protected void onStop() {
        Helper.Log(TAG, "onStop");
        
        if(mainLayout != null) {
            mainLayout.removeCallbacks(this);
            glSurfaceView.onStop();
        }
        
        super.onStop();
        isStarted = false;
    }
    
    @Override
    protected void onResume() {
        Helper.Log(TAG, "onResume");
        super.onResume();
        Helper.networkOnResume();
        Store.onResume();
        
        // Until the permissions are granted the activity stays inactive, so `onAppReactivation`
        // never resumes views that do not exist.
        if(requiredPermissionsGranted() == false) {
            return;
        }
        isActive = true;
        
        m_AudioHelper.onResume();
        onAppReactivation();
    }
    
    @Override
    protected void onPause() {
        Helper.Log(TAG, "onPause");

        if(mainLayout != null) {
            if(splashView != null) {
                splashView.onPause();
            }
            videoView.onPause();
            glSurfaceView.onPause();
        }
        Store.onPause();
        Helper.networkOnPause();
        super.onPause();
        isActive = false;
        
        // A dialog still open when the activity pauses is dismissed and reported to native code as
        // result 0, the same value as the plain Ignore button.
        if(m_AlertDialog != null && m_AlertDialog.isShowing() == true) {
            m_AlertDialog.dismiss();
            m_AlertDialog = null;
            Helper.sendDialogResults(0);
        }
        m_AudioHelper.onPause();
        isPaused = true;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Helper.Log(TAG, "onWindowFocusChanged:hasFocus:" + (hasFocus ? "true" : "false"));
        super.onWindowFocusChanged(hasFocus);
        // Focus is stored before `onAppReactivation`, which needs both focus and `isActive` to
        // resume the views.
        this.hasFocus = hasFocus;
        
        if(hasFocus) {
            hideToolbarOnWindowFocus();
        }
        onAppReactivation();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Helper.Log(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
        boolean newIsPortrait = config.orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Only the static orientation flag is updated; the views already built are not re-scaled.
        if(isPortrait != newIsPortrait) {
            isPortrait = newIsPortrait;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store gets the result first, then sharing; the base class sees it only if neither
        // handles it.
        if(Store.onActivityResult(requestCode, resultCode, data) != false) {
            return;
        }
        else if(Share.onActivityResult(requestCode, resultCode, data) != false) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override 
    public void onBackPressed() {
        Helper.Log(TAG, "onBackPressed");
        
        // `super` is never called, so the back key never finishes the activity here; it is ignored
        // while the splash exists or a video is visible, and `Browser` gets the first chance to
        // use it.
        if(mainLayout != null && splashView == null && videoView.isVisible() == false) {
            if(Browser.onBackButton() == true) {
                return;
            }
            glSurfaceView.onBack();
        }
    }
    
    @Override
    public void onTrimMemory(int level) {
        // Only the running-state trim levels are handled; the UI-thread flag is passed as the
        // native `pause` argument.
        if(level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            pruneMemory(Helper.isUiThread());
        }
    }
    
    void hideToolbarOnCreate() {
        if(Application.isFeatureEnabled(Application.Feature.Immersive) == true) {
            final View decorView = getWindow().getDecorView();
            
            // The listener below re-applies the flags whenever the system bars' visibility
            // changes, so bars shown by a swipe hide again.
            setImmersiveSticky(decorView);
            // Re-apply immersive mode whenever the system bars become visible again
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    Activity.this.setImmersiveSticky();
                }
            });
        }
    }
    
    void hideToolbarOnWindowFocus() {
        if(Application.isFeatureEnabled(Application.Feature.Immersive) == true) {
            setImmersiveSticky();
        }
    }
    
    void setImmersiveSticky(View view) {
        // Lays content out under the status and navigation bars and hides both in sticky immersive
        // mode.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                   View.SYSTEM_UI_FLAG_FULLSCREEN |
                                   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
    }

    void setImmersiveSticky() {
        setImmersiveSticky(getWindow().getDecorView());
    }
    
    /**
     * Reports focus gain to native code only while active; resumes the video, splash and GL views
     * once, when active, focused, still paused and built, then clears `isPaused`; otherwise
     * reports loss of focus.
     */
    protected void onAppReactivation() {
        if(isActive == true) {
            if(hasFocus) {
                onFocusChanged(true);
            }
        }

        if(isPaused && isActive && hasFocus && (mainLayout != null)) {
            videoView.onResume();
            
            // When the splash was blocked, it is left paused and the block is used up, so it
            // applies to one reactivation only.
            if(splashView != null && m_blockSplashScreen == false) {
                splashView.onResume();
            }
            else {
                m_blockSplashScreen = false;
            }
            glSurfaceView.onResume();
            isPaused = false;
        }
        else if(hasFocus == false) {
            onFocusChanged(false);
        }
    }
    
    public void editTextOnBackKey() {
        if(mainLayout != null) {
            glSurfaceView.requestFocus();
        }
    }
    
    /**
     * Recursively multiplies a view tree's fixed sizes, margins, padding and text sizes by one
     * ratio; for example a 100 px width at ratio 3.375 becomes 337, because `*=` on an int
     * truncates.
     */
    static void scaleView(View v, float fScalingRatio) {
        ViewGroup.LayoutParams lparams = v.getLayoutParams();

        // `MATCH_PARENT` and `WRAP_CONTENT` are negative marker values, so multiplying them would
        // turn them into meaningless sizes; they are skipped.
        if((lparams.width != ViewGroup.LayoutParams.MATCH_PARENT) && (lparams.width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            lparams.width *= fScalingRatio;
        }
        
        if((lparams.height != ViewGroup.LayoutParams.MATCH_PARENT) && (lparams.height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            lparams.height *= fScalingRatio;
        }
        
        if(lparams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams llparams = (ViewGroup.MarginLayoutParams)lparams;

            llparams.leftMargin *= fScalingRatio;
            llparams.topMargin *= fScalingRatio;
            llparams.rightMargin *= fScalingRatio;
            llparams.bottomMargin *= fScalingRatio;
        }
        v.setLayoutParams(lparams);

        v.setPadding(
            (int)(v.getPaddingLeft() * fScalingRatio),
            (int)(v.getPaddingTop() * fScalingRatio),
            (int)(v.getPaddingRight() * fScalingRatio),
            (int)(v.getPaddingBottom() * fScalingRatio)
        );

        // Text size is read and set in raw pixels so the result is not scaled again by the display
        // density.
        if(v instanceof android.widget.TextView) {
            android.widget.TextView tv = (android.widget.TextView)v;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * fScalingRatio);
        }

        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            
            for(int i = 0; i < vg.getChildCount(); ++i) {
                scaleView(vg.getChildAt(i), fScalingRatio);
            }
        }
    }
    
    // Returns the usable size of the default display
    private Point getAppUsableScreenSize() {
        final Display display = this.getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        display.getSize(size);
        return size;
    }
    
    /**
     * Builds the view stack in order: keyboard input layout, GL surface, splash, video, then the
     * inflated main view on top holding the loading and extracting views.
     */
    public void onCreateView() {
        LayoutInflater inflater = LayoutInflater.from(this);

        mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // On API 28 and later, cutout safe insets are passed to native code each time insets are
        // applied; `requestApplyInsets` triggers the first pass.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mainLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();

                    if(cutout != null) {
                        setRelativeMargin(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                    }
                    return view.onApplyWindowInsets(insets);
                }
            });
            mainLayout.requestApplyInsets();
        }
        m_textView = new TextView(this);
        mainLayout.addView(m_textView.m_keyboardLayout);
        
        glSurfaceView = new GLSurfaceView(this);
        mainLayout.addView(glSurfaceView);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            glSurfaceView.setDefaultFocusHighlightEnabled(false);
        }
        
        splashView = new SplashView(this);
        mainLayout.addView(splashView);
        
        videoView = new Video(this);
        mainLayout.addView(videoView.layout);
        
        mainView = inflater.inflate(R.layout.main, null);
        mainLayout.addView(mainView);
        extractingView = mainView.findViewById(R.id.extractingView);
        loadingView = mainView.findViewById(R.id.loadingView);
        
        // Scale the main view relative to a 320 pixel reference, picking the screen side by orientation
        boolean orientationsDiffer = GLSurfaceView.isPortrait() ^ isPortrait;
        float fScalingRatio = (orientationsDiffer ? screenWidth : screenHeight);
        
        // Divides by a 320 px reference; for example a 1080 px side gives a ratio of 3.375.
        fScalingRatio = fScalingRatio / 320;
        scaleView(mainView, fScalingRatio);
        
        setContentView(mainLayout);
        m_EmptyView = new View(this);
        
        // If `onStart` already ran before this layout existed, the GL view is started and the
        // refresh loop posted here instead.
        if(isStarted) {
            glSurfaceView.onStart();
            mainLayout.post(this);
        }
    }
    
    /**
     * Lets code on any thread show a dialog, since the builder and `show` must run on the UI
     * thread.
     */
    public void showDialogOnUiThread(final String pTitle, final String pMessage, final int DialogButtons) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity.this.showDialog(pTitle, pMessage, DialogButtons);
            }
        });
    }
    
    /**
     * `DialogButtons` is a bit mask with up to one positive, one negative and one neutral button;
     * in each group the lower bit wins, so 0x2|0x8 shows only Ok, and 0x2|0x4 shows Ok and Cancel.
     */
    public void showDialog(String pTitle, String pMessage, final int DialogButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.evrevel.client.R.style.material_dialog);

        builder.setTitle(pTitle);
        builder.setMessage(pMessage);
        // Not cancelable, so the dialog closes only through a button, each of which reports its
        // own bit except Quit.
        builder.setCancelable(false);
        
        // A mask of 0 still shows an Ignore button, which reports 0.
        if(DialogButtons == 0) {
            builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() { 
                @Override 
                public void onClick(DialogInterface dialog, int id) {
                    Helper.sendDialogResults(0);
                    m_AlertDialog = null;
                }
            } );
        }
        else {
            if((DialogButtons & 0x2) != 0) {
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x2);
                        m_AlertDialog = null;
                    }
                } );
            }
            else if((DialogButtons & 0x8) != 0) {
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x8);
                        m_AlertDialog = null;
                    }
                } );
            }
            else if((DialogButtons & 0x20) != 0) {
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x20);
                        m_AlertDialog = null;
                    }
                } );
            }
            else if((DialogButtons & 0x100) != 0) {
                // Quit ends the process directly without reporting a result.
                builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.terminateProcess();
                    }
                } );
            }

            if((DialogButtons & 0x10) != 0) {
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x10);
                        m_AlertDialog = null;
                    }
                }); 
            }
            else if((DialogButtons & 0x40) != 0) {
                builder.setNegativeButton("Abort", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x40);
                        m_AlertDialog = null;
                    }
                }); 
            }
            else if((DialogButtons & 0x200) != 0) {
                // Support reports its bit and then ends the process.
                builder.setNegativeButton("Support", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x200);
                        Helper.terminateProcess();
                    }
                } );
            }

            if((DialogButtons & 0x4) != 0) {
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x4);
                        m_AlertDialog = null;
                    }
                });
            }
            else if((DialogButtons & 0x80) != 0) {
                builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.sendDialogResults(0x80);
                        m_AlertDialog = null;
                    }
                });
            }
        }
        // The dialog is kept so `onPause` can dismiss it and report a result; each reporting
        // button also clears the field.
        m_AlertDialog = builder.create();
        m_AlertDialog.show();
    }
    
    /**
     * SharedPreferences file that maps each permission name to true once it has been refused with
     * no further prompt allowed.
     */
    private static final String    DENIED_PERMISSIONS_FILE_KEY = "DENIED_PERMISSIONS_FILE";
    private static final int       WRITE_EXTERNAL_STORAGE_INDEX = 0;
    /**
     * Marks request codes as required-permission requests: the permission index is OR-ed with
     * 32768, so index 0 gives 32768, and the result handler masks the flag off again.
     */
    private static final int       REQUIRED_PERMISSION_FLAG = 1 << 15;

    /**
     * Indexes here line up with `mRequiredPermissionStates`, `mRequiredPermissionRequested` and
     * the default names.
     */
    private static final String[] sRequiredPermissions = {
    };

    private static final String[] sRequiredPermissionDefaultNames = {
        "Storage",
    };

    /**
     * Holds the `checkSelfPermission` result for each required permission; empty means all
     * granted.
     */
    private int[]                 mRequiredPermissionStates = new int[sRequiredPermissions.length];
    /**
     * True once a permission was requested in this run or, after a restore, had been refused for
     * good.
     */
    private boolean[]             mRequiredPermissionRequested = new boolean[sRequiredPermissions.length];
    
    public void populateRequiredPermissionStates(boolean restoreSavedState) {
        for(int i = 0; i < mRequiredPermissionStates.length; i++) {
            final String perm = sRequiredPermissions[i];

            mRequiredPermissionStates[i] = ContextCompat.checkSelfPermission(this, perm);

            // The saved state is read only on creation; later calls refresh the grant results but
            // keep the in-memory request flags.
            if(restoreSavedState) {
                SharedPreferences storage = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE);
                mRequiredPermissionRequested[i] = storage.getBoolean(perm, false);
            }
        }
    }

    /**
     * Returns false at the first denied entry; an empty list returns true.
     */
    public boolean requiredPermissionsGranted() {
        for(int granted: mRequiredPermissionStates) {
            if(granted == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the first denied permission; for the storage index not yet requested, an
     * explanation dialog comes first and its OK button starts the system request.
     */
    public void requestRequiredPermissions() {
        int i = 0;
        String requiredPermission = null;
        
        for(i = 0; i < mRequiredPermissionStates.length; i++) {
            if(mRequiredPermissionStates[i] == PackageManager.PERMISSION_DENIED) {
                requiredPermission = sRequiredPermissions[i];
                break;
            }
        }
        
        if(i == WRITE_EXTERNAL_STORAGE_INDEX && !mRequiredPermissionRequested[i]) {
            final Resources res = getResources();
            final CharSequence permissionsRequestMessage = Helper.fromHtml(res.getString(R.string.permissions_required_message_storage, res.getString(R.string.app_display_name)));
            // The flag lets `onRequestPermissionsResult` tell this request apart and recover the
            // index.
            final int permissionCode = i | REQUIRED_PERMISSION_FLAG;

            new AlertDialog.Builder(this, com.evrevel.client.R.style.material_dialog)
            .setCancelable(false)
            .setTitle(R.string.permissions_required_title)
            .setMessage(permissionsRequestMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Activity.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
                    mRequiredPermissionRequested[WRITE_EXTERNAL_STORAGE_INDEX] = true;
                }
            }).show();
        } else {
            // The flag is set before the request so a repeat call skips the explanation dialog.
            mRequiredPermissionRequested[i] = true;
            ActivityCompat.requestPermissions(this, new String[] {requiredPermission}, i | REQUIRED_PERMISSION_FLAG);
        }
    }
    
    /**
     * On a grant, clears the saved refusal and either asks for the next missing permission or
     * builds the views; on a refusal, shows either a retry dialog or a dialog leading to the
     * settings screen.
     */
    private void onRequestRequiredPermissionResult(final int whichPermission, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult handling permission " + sRequiredPermissions[whichPermission]);

        // An empty result array, as when the request is interrupted, counts as a refusal.
        boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        
        if(permitted) {
            SharedPreferences.Editor settings = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE).edit();
            settings.putBoolean(sRequiredPermissions[whichPermission], false);
            settings.apply();
            
            mRequiredPermissionStates[whichPermission] = PackageManager.PERMISSION_GRANTED;
            
            // Permissions are requested one at a time, so the views are built only after the last
            // one is granted.
            if(!requiredPermissionsGranted()) {
                requestRequiredPermissions();
            }
            else {
                onCreateView();
            }
        } else {
            AlertDialog.Builder permissionsDeniedDialogBuilder = new AlertDialog.Builder(this, com.evrevel.client.R.style.material_dialog).setCancelable(false);
            DialogInterface.OnClickListener listener;
            CharSequence message;

            Resources r = getResources();
            String appName = r.getString(R.string.app_display_name);

            // When no rationale may be shown the refusal is treated as permanent: it is saved and
            // the dialog can only send the user to settings, where `onStart` re-checks on return.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, sRequiredPermissions[whichPermission])) {
                SharedPreferences.Editor settings = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE).edit();
                settings.putBoolean(sRequiredPermissions[whichPermission], true);
                settings.apply();

                /*
                * User checked "never ask again" so we show a dialog with a button that opens the app settings screen
                */
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                };

                //Get the required permission string name from names array (defaulted on) overridden by system if available
                CharSequence requiredPermissionName = sRequiredPermissionDefaultNames[whichPermission];

                PackageManager pm = getPackageManager();

                // The label of the permission's group replaces the built-in default name when the
                // system can resolve it; otherwise the default is kept and a warning logged.
                try {
                    PermissionInfo requiredPermInfo = pm.getPermissionInfo(sRequiredPermissions[whichPermission],  0);
                    PermissionGroupInfo requiredPermGroupInfo = pm.getPermissionGroupInfo(requiredPermInfo.group, 0);
                    requiredPermissionName = requiredPermGroupInfo.loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Permission name not found for " + sRequiredPermissions[whichPermission] + ", using \"" + requiredPermissionName + "\" instead");
                }

                message = Helper.fromHtml(r.getString(R.string.permissions_denied_final, appName, requiredPermissionName));

                permissionsDeniedDialogBuilder.setTitle(R.string.permissions_denied_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .create()
                    .show();
            } else {
                /*
                * User did not check "never ask again" so we show a dialog with a button to request it again
                */
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(Activity.this, new String[]{sRequiredPermissions[whichPermission]}, whichPermission | REQUIRED_PERMISSION_FLAG);
                    }
                };

                message = Helper.fromHtml(r.getString(R.string.permissions_rationale_message_storage, appName));

                permissionsDeniedDialogBuilder.setTitle(R.string.permissions_rationale_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.permissions_denied_retry, listener)
                    .create()
                    .show();
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results from requests without the flag are ignored here.
        if((requestCode & REQUIRED_PERMISSION_FLAG) == REQUIRED_PERMISSION_FLAG) {
            onRequestRequiredPermissionResult(requestCode & ~REQUIRED_PERMISSION_FLAG, permissions, grantResults);
        }
    }
    
    @Override
    public void run() {
        // Runs every 50 ms on the UI thread while started; once the extracting view's refresh
        // returns false it is dropped and no longer refreshed.
        loadingView.refresh();
        
        if(extractingView != null) {
            if(extractingView.refresh() == false) {
                extractingView = null;
            }
        }
        // Re-posting at the end keeps the loop going until `onStop` removes the callbacks.
        mainLayout.postDelayed(this, 50);
    }
    
    /**
     * Runs the task at once when already on the UI thread and otherwise queues it through the
     * static instance.
     */
    public static void executeOnUiThread(Runnable runnable) {
        if(Helper.isUiThread()) {
            runnable.run();
        } else {
            instance.runOnUiThread(runnable);
        }
    }
}
