/*
 * A single SurfaceView that ties the Android surface and activity lifecycles to a native app. The
 * native app is resumed only when the surface exists, a native surface has been created, and the
 * activity is started; becomeActive also requires that it is not paused. A surface change suspends
 * the app, rebuilds the native surface at the new size, and then tries to resume. Touches go to
 * native code scaled by contentScale, and static wrappers reach the single instance.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    static GLSurfaceView instance;

    /**
     * isSurfaceCreated and isSurfaceChanged follow the holder callbacks. isEglCreated is true
     * while a native surface exists, isStopped and isPaused follow the activity, and isAppRunning
     * is true from a successful resume() until suspend().
     */
    boolean isSurfaceCreated = false, isSurfaceChanged = false, isEglCreated = false, isStopped = true, isAppRunning = false, isPaused = true;

    /**
     * Multiplier applied to every touch coordinate before it goes to native code.
     */
    float contentScale = 1;

    static final String TAG = "GLSurfaceView";

    public static float getContentScale() {
        return instance.contentScale;
    }
    static void setContentScale(float contentScale) {
        instance.contentScale = contentScale;
    }

    static void ready() {
        Activity.instance.splashView.ready();
    }

    /**
     * Resumes as soon as extraction finishes if the surface and the activity were already ready.
     */
    static void onExtracted() {
        if (instance.isEglCreated && !instance.isStopped && !instance.isAppRunning) {
            instance.isAppRunning = tryResume();
            if (instance.isAppRunning && !instance.isPaused)
                becomeActive();
        }
    }

    //-- Implementation
    public GLSurfaceView(Context context) {
        super(context);

        // A second construction throws. onDestroy clears instance so that a new view can be built.
        if (instance != null)
            throw new RuntimeException(); // Singleton
        instance = this;

        setFocusableInTouchMode(true);
        getHolder().addCallback(this);

        start();
    }

    public static boolean tryResume() {
        // Returns false without calling resume() when the conditions are not met, for example
        // while stopped.
        if (instance != null && instance.isEglCreated && !instance.isStopped && !instance.isAppRunning)
            return resume();
        return false;
    }

    // SurfaceView

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Helper.Log(TAG, "surfaceCreated.");
        isSurfaceCreated = true;

        // The native surface is built here only if surfaceChanged has already arrived. Otherwise
        // surfaceChanged builds it with the new size.
        if (isSurfaceChanged) {
            if (isAppRunning) {
                // Native code is suspended before its surface is destroyed, never after.
                suspend();
                isAppRunning = false;
            }
            if (isEglCreated)
                destroySurface();
            Rect rect = holder.getSurfaceFrame();
            createSurface(holder.getSurface(), rect.width(), rect.height());
            isEglCreated = true;
            // isAppRunning takes tryResume's result, and becomeActive is called only if resume
            // succeeded and the activity is not paused.
            if (!isStopped && !isAppRunning && (isAppRunning = tryResume()) && !isPaused)
                becomeActive();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Helper.Log(TAG, "surfaceDestroyed.");
        if (isEglCreated) {
            if (isAppRunning) {
                suspend();
                isAppRunning = false;
            }
            destroySurface();
            isEglCreated = false;
        }
        isSurfaceCreated = false;
        isSurfaceChanged = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Helper.Log(TAG, "surfaceChanged.");
        // The screen size is recorded even before the surface exists, so it is current when the
        // native surface is built.
        Activity.screenWidth = width;
        Activity.screenHeight = height;
        isSurfaceChanged = true;

        if (isSurfaceCreated) {
            if (isEglCreated) {
                if (isAppRunning) {
                    suspend();
                    isAppRunning = false;
                }
                destroySurface();
            }
            createSurface(holder.getSurface(), width, height);
            isEglCreated = true;
            if (!isStopped && !isAppRunning && (isAppRunning = tryResume()) && !isPaused)
                becomeActive();
        }
    }

    // Activity

    public void onStart() {
        Helper.Log(TAG, "onStart.");
        isStopped = false;
        // If the surface is not ready yet, resuming happens later in the surface callbacks.
        if (isSurfaceCreated && isEglCreated && !isAppRunning)
            isAppRunning = tryResume();
    }

    public void onStop() {
        Helper.Log(TAG, "onStop.");
        // After surfaceDestroyed the app is already suspended, so nothing more is needed here.
        if (isSurfaceCreated && isAppRunning) {
            suspend();
            isAppRunning = false;
        }
        isStopped = true;
    }

    public void onResume() {
        Helper.Log(TAG, "onResume.");
        isPaused = false;
        if (isAppRunning)
            becomeActive();
    }

    public void onPause() {
        Helper.Log(TAG, "onPause.");
        // Native code resigns before isPaused is set, so a surface rebuild in between cannot make
        // it active again.
        if (isAppRunning)
            resignActive();
        isPaused = true;
    }

    public void onDestroy() {
        Helper.Log(TAG, "onDestroy.");
        destroy();
        instance = null;
    }

    public void onBack() {
        if (isAppRunning)
            back();
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int count = e.getPointerCount();
        int ids_c[] = new int[count];
        float xs[] = new float[count];
        float ys[] = new float[count];
        for (int i = 0; i < count; i++) {
            ids_c[i] = e.getPointerId(i);
            // Coordinates are scaled for native code, e.g. x = 100 with contentScale 2 becomes
            // 200.
            xs[i] = e.getX(i) * contentScale;
            ys[i] = e.getY(i) * contentScale;
        }
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // ACTION_DOWN is always the first pointer, at index 0.
                beginTouch(ids_c[0], xs[0], ys[0]);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                moveTouches(ids_c, xs, ys);
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The changed pointer's index sits in the action's upper bits. For example, action
                // 0x0105 is POINTER_DOWN with index (0x0100 >> 8) = 1.
                int i = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                beginTouch(ids_c[i], xs[i], ys[i]);
            }
            break;

            case MotionEvent.ACTION_UP: {
                endTouch(ids_c[0], xs[0], ys[0]);
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                int i = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                endTouch(ids_c[i], xs[i], ys[i]);
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                cancelTouches(ids_c, xs, ys);
            }
            break;
        }

        // Every touch event is consumed, including actions not listed above.
        return true;
    }

    public static native boolean isPortrait();

    static native void start();
    static native boolean resume();
    static native void suspend();
    static native void becomeActive();
    static native void resignActive();
    static native void destroy();
    static native void back();
    static native void forceStopBackgroundTask(long taskID);

    static native void createSurface(Surface surface, int width, int height);
    static native void destroySurface();

    static native void beginTouch(int id, float x, float y);
    static native void moveTouches(int[] ids_c, float[] xs, float[] ys);
    static native void endTouch(int id, float x, float y);
    static native void cancelTouches(int[] ids_c, float[] xs, float[] ys);

    static native int currentExtractedBytes();
    static native int totalExtractedBytes();

    static native boolean isExtracted();

    static void stopBackgroundTask(final long taskID) {
        // Forwards the stop request to the UI thread, whatever thread stopBackgroundTask is called
        // from.
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forceStopBackgroundTask(taskID);
            }
        });
    }
}
