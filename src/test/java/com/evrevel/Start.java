package com.evrevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: launches the app as Android would under Robolectric, gives the GL view its
 * surface, runs the clock six seconds, saves target/start.png four seconds in, and prints what the
 * engine heard and what shows at the end. README: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        SurfaceHolder holder = activity.glSurfaceView.getHolder();
        activity.glSurfaceView.surfaceCreated(holder);
        activity.glSurfaceView.surfaceChanged(holder, PixelFormat.RGBA_8888, window.getWidth(), window.getHeight());
        for (int ms = 50; ms <= 6000; ms += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (ms == 4000) {
                // Android sets the drawing time for each frame it draws; the animations read it.
                ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            System.out.println("Engine: " + item.msg);
        System.out.println("splash shows: " + (activity.splashView != null));
        System.out.println("extraction overlay shows: " + (activity.extractingView != null && activity.extractingView.getParent() != null));
        System.out.println("loading indicator shows: " + (activity.loadingView.getVisibility() == View.VISIBLE));
        System.out.println("screen saved 4 s in: target/start.png");
        controller.pause().stop().destroy();
    }
}
