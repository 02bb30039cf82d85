package com.evrevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Launches the app as Android does and reads what the engine stand-in heard (log tag "Engine").
 * Every activity a test builds is destroyed after it, since GLSurfaceView is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public ActivityController<Activity> controller;
    public Activity activity;

    /** Created, started, resumed, visible and focused. */
    public Activity launch() {
        controller = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        return activity = controller.get();
    }

    /** Launched (if not yet), given its GL surface, and run until the engine has extracted and drawn. */
    public Activity start() {
        if (activity == null)
            launch();
        SurfaceHolder holder = activity.glSurfaceView.getHolder();
        activity.glSurfaceView.surfaceCreated(holder);
        activity.glSurfaceView.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        idleFor(6000);
        return activity;
    }

    public static List<String> heard() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            calls.add(item.msg);
        return calls;
    }

    /** The last calls the engine heard, oldest first. */
    public static List<String> last(int count) {
        List<String> calls = heard();
        return calls.subList(calls.size() - count, calls.size());
    }

    /** What the engine heard whose call starts with the prefix, such as "Browser.". */
    public static List<String> heard(String prefix) {
        List<String> calls = heard();
        calls.removeIf(call -> !call.startsWith(prefix));
        return calls;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Hands back the newest activity started for a result and answers it. */
    public void answer(int resultCode, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    @After
    public void destroy() {
        if (controller == null)
            return;
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED))
            controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED))
            controller.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED))
            controller.destroy();
    }
}
