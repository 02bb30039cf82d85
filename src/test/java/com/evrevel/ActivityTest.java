/*
 * Drives the activity through Robolectric and checks its screen, lifecycle and input handling by
 * the engine calls it logs, read back through heard() and last() from AppTest. Most tests call
 * launch() for a resumed, focused activity, while start() also hands over a 320×470 GL surface and
 * idles six seconds. Checks that use last(n) rely on every call appending to one shared log in
 * order, so a call that logs nothing shows up as the previous entries staying last. Timing comes
 * from idleFor, which steps the main looper in 50 ms slices, so a wait must outlast any animation
 * it waits out.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrevel.ext.Facebook;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

public class ActivityTest extends AppTest {
    @Test
    public void startAndScreen() {
        launch();
        // The UUID Helper reports must already be stored under key "Uuid" in the private "Ids"
        // preferences right after launch, which is what lets it come back unchanged after a
        // relaunch.
        assertEquals(Helper.getUUID(), RuntimeEnvironment.getApplication().getSharedPreferences("Ids", Context.MODE_PRIVATE).getString("Uuid", null));
        FrameLayout main = activity.mainLayout;
        assertSame(main, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Child order matters, since later children draw above earlier ones: index 1 is the GL
        // surface, then the splash, the video layout and the main view; index 0 is not checked
        // here.
        assertSame(activity.glSurfaceView, main.getChildAt(1));
        assertSame(activity.splashView, main.getChildAt(2));
        assertSame(activity.videoView.layout, main.getChildAt(3));
        assertSame(activity.mainView, main.getChildAt(4));
        assertNotNull(activity.extractingView);
        assertNotNull(activity.loadingView);
        // Immersive sticky mode must already be on the decor view after launch alone, before any
        // surface exists.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // GLSurfaceView.start() is logged by launch alone, while the init-success callback checked
        // below only arrives after a second of idling.
        assertTrue(heard().contains("GLSurfaceView.start()"));
        idleFor(1000);
        assertTrue(heard().contains("PrivolioSDK.onInitSuccess()"));
    }

    @Test
    public void scaleViewMultipliesExplicitSizesOnly() {
        launch();
        TextView view = new TextView(activity);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 10;
        view.setLayoutParams(params);
        view.setPadding(2, 0, 0, 0);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10);
        // Worked example at 3.375: width 40 becomes 135 and text size 10 becomes 33.75, while
        // margin 10 (33.75) and padding 2 (6.75) are cut to 33 and 6, so fractional pixel sizes
        // truncate; MATCH_PARENT keeps its negative marker.
        Activity.scaleView(view, 3.375f);
        assertEquals(135, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(33, params.leftMargin);
        assertEquals(6, view.getPaddingLeft());
        assertEquals(33.75f, view.getTextSize(), 0.01f);
    }

    @Test
    public void engineLifecycle() {
        start();
        // start() supplies a 320×470 surface, so createSurface must receive exactly those sizes.
        assertTrue(heard().containsAll(Arrays.asList("GLSurfaceView.createSurface(null, 320, 470)", "GLSurfaceView.resume()", "GLSurfaceView.becomeActive()")));
        // Clearing the log makes the exact list below cover only the calls made after the engine
        // is running.
        ShadowLog.clear();
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        // Two trim levels are sent but the expected list holds a single pruneMemory(true), so only
        // one of them may reach the engine.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        // A cutout with insets 1, 2, 3, 4 must reach the engine in the same left, top, right,
        // bottom order.
        activity.mainLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        controller.pause().stop();
        // Destroying the surface between stop and destroy puts destroySurface after suspend and
        // before the final destroy in the expected list.
        activity.glSurfaceView.surfaceDestroyed(activity.glSurfaceView.getHolder());
        controller.destroy();
        // Compared with equals, so any extra, missing or reordered engine call fails the test.
        assertEquals(Arrays.asList("GLSurfaceView.resignActive()", "Activity.onFocusChanged(false)", "Activity.onFocusChanged(false)",
                "Activity.onFocusChanged(true)", "GLSurfaceView.becomeActive()", "Activity.pruneMemory(true)",
                "Activity.setRelativeMargin(1, 2, 3, 4)", "GLSurfaceView.resignActive()", "GLSurfaceView.suspend()",
                "GLSurfaceView.destroySurface()", "GLSurfaceView.destroy()"), heard());
    }

    @Test
    public void splash() {
        launch();
        SplashView splash = activity.splashView;
        assertSame(activity.mainLayout, splash.getParent());
        // start() idles six seconds, well past the 500 ms fade, so by now the splash has faded,
        // left mainLayout and cleared Activity.splashView.
        start();
        assertNull(activity.splashView);
        assertNull(splash.getParent());
    }

    @Test
    public void splashFadeWaitsWhilePaused() {
        launch();
        SplashView splash = activity.splashView;
        // Pausing first sets isPaused, so the ready signal only marks the splash ready and no fade
        // starts during the second of idling.
        controller.pause();
        GLSurfaceView.ready();
        idleFor(1000);
        assertSame(splash, activity.splashView);
        // onResume sees isReady and starts the fade; 1000 ms covers the 500 ms animation plus the
        // posted removal.
        controller.resume();
        idleFor(1000);
        assertNull(activity.splashView);
    }

    @Test
    public void backKey() {
        launch();
        // Pausing the splash keeps it on screen through start(), so the first back press comes
        // while it is still showing.
        activity.splashView.onPause();
        start();
        // None of the next three presses may reach the engine: the one while the splash shows, the
        // one during the video, and the one that closes the browser.
        activity.onBackPressed();
        activity.splashView.onResume();
        idleFor(1000);
        Video.showFromFilePath(2, OverlaysTest.playable("back.mp4", 5000), false);
        activity.onBackPressed();
        Video.interrupt();
        Browser.show(3, "https://example.com/");
        idle();
        activity.onBackPressed();
        // 500 ms of idling lets the browser finish hiding, so onHidden(3) is logged before the
        // checks.
        idleFor(500);
        assertFalse(heard().contains("GLSurfaceView.back()"));
        assertTrue(heard().contains("Browser.onHidden(3)"));
        // Only with splash, video and browser all gone does a press reach the engine.
        activity.onBackPressed();
        assertTrue(heard().contains("GLSurfaceView.back()"));
    }

    @Test
    public void engineDialogs() {
        launch();
        // With flags 0x8 | 0x10 the negative button reads "No", and a positive click reports 8 to
        // the application once the looper idles.
        activity.showDialogOnUiThread("Update", "Now?", 0x8 | 0x10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(heard().contains("Application.onDialogCallback(8)"));
        activity.showDialog("Lost", "Connection", 0x20);
        // A dialog still open when the activity pauses is answered with 0, with no button pressed.
        controller.pause();
        assertTrue(heard().contains("Application.onDialogCallback(0)"));
        controller.resume();
        activity.showDialog("Broken", "Data", 0x100);
        // Pressing the positive button of the 0x100 dialog must end with this process killed,
        // which ShadowProcess records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The first bit of each button group in the documented order wins; 0 shows "Ignore" alone. */
    @Test
    public void dialogButtonGroups() {
        launch();
        // Of seven flags only three buttons appear, and the negative "Abort" click reports 64, so
        // that button carries 0x40.
        activity.showDialog("t", "m", 0x2 | 0x8 | 0x20 | 0x40 | 0x200 | 0x4 | 0x80);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Abort", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With 0x80 and 0x200 the neutral "Ignore" click reports 128 and the negative click 512,
        // which is the order the expected list holds.
        activity.showDialog("t", "m", 0x200 | 0x80);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ignore", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With no flags the positive button is hidden and the neutral press reports 0; after it
        // the process is found killed.
        activity.showDialog("t", "m", 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Arrays.asList("Application.onDialogCallback(64)", "Application.onDialogCallback(128)",
                "Application.onDialogCallback(512)", "Application.onDialogCallback(0)"), last(4));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void linksAndNotificationTaps() {
        launch();
        // A view link reaches the engine as openURL(link, 0) and a notify_id extra as
        // openURL(null, id); an intent with neither logs nothing, which is why these two stay
        // last.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevel://shop")));
        controller.newIntent(new Intent().putExtra("notify_id", 5));
        controller.newIntent(new Intent());
        assertEquals(Arrays.asList("Activity.openURL(evrevel://shop, 0)", "Activity.openURL(null, 5)"), last(2));
        // getOpenURL reads the activity's current intent: the URL extra when there is no data, the
        // data URI over the extra when both exist, and an empty string when neither is set.
        activity.setIntent(new Intent().putExtra("URL", "https://example.com/a"));
        assertEquals("https://example.com/a", Helper.getOpenURL());
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevel://b")).putExtra("URL", "x"));
        assertEquals("evrevel://b", Helper.getOpenURL());
        activity.setIntent(new Intent());
        assertEquals("", Helper.getOpenURL());
    }

    @Test
    public void processAndDeviceControl() throws Exception {
        launch();
        // The shadow vibrator records the duration, so the 120 ms must be passed through
        // unchanged.
        Activity.vibrateDevice(120);
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Activity.disableDeviceSleep(true);
        Helper.runOnUiThread(77);
        GLSurfaceView.stopBackgroundTask(9);
        // executeOnUiThread is called from a plain thread; join makes sure the work has been
        // posted before idle() runs it on the main looper.
        Thread engine = new Thread(() -> Activity.executeOnUiThread(() -> Helper.moveTaskToBackground()));
        engine.start();
        engine.join();
        idle();
        // disableDeviceSleep(true) shows up as keep-screen-on on the GL view.
        assertTrue(activity.glSurfaceView.getKeepScreenOn());
        assertTrue(heard().containsAll(Arrays.asList("Helper.onRunOnUiThread(77)", "GLSurfaceView.forceStopBackgroundTask(9)")));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        Helper.terminateProcess();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void audioFocus() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Launch must already have requested audio focus, since the listener is taken from that
        // request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertTrue(AudioHelper.canWePlayMusic());
        // Gaining focus resumes music and a duckable transient loss suspends it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(Arrays.asList("AudioHelper.resumeMusicPlayback()", "AudioHelper.suspendMusicPlayback()"), last(2));
        // Pausing abandons focus with the same listener and stops music from being allowed.
        controller.pause();
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(AudioHelper.canWePlayMusic());
    }

    @Test
    public void activityResults() {
        launch();
        // Facebook's onCreate and logIn are reached by reflection, so they need not be public;
        // logIn gets request 6 and no permissions.
        ReflectionHelpers.callStaticMethod(Facebook.class, "onCreate");
        ReflectionHelpers.callStaticMethod(Facebook.class, "logIn", ClassParameter.from(long.class, 6L), ClassParameter.from(String[].class, new String[0]));
        Share.text(7, "hi");
        activity.onActivityResult(Share.REQUEST_CODE, Activity.RESULT_OK, null);
        activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // An unknown request code must log nothing, so the share and login results stay the last
        // two entries.
        activity.onActivityResult(4242, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Share.onShared(7)", "Facebook.onLogInCancelled(6)"), last(2));
    }
}
