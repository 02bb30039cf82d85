package com.evrevel;

import android.content.Context;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evrevel.client.R;

/**
 * Full-screen splash image, shown from creation until the engine has drawn its first frame. ready()
 * fades it out; once faded it leaves its parent and Activity.splashView becomes null.
 */
public class SplashView extends ImageView implements Animation.AnimationListener, Runnable {
    static final int DURATION = 500;

    boolean isReady = false;
    boolean isPaused = false;

    public SplashView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(R.drawable.splash);
    }

    /**
     * May be called from any thread; the fade runs on the UI thread.
     */
    public void ready() {
        Activity.executeOnUiThread(new Runnable() {
            @Override
            public void run() {
                isReady = true;
                if (!isPaused)
                    fadeOut();
            }
        });
    }

    /**
     * Stops a running fade without ending it, so the splash stays until onResume() fades it again.
     */
    public void onPause() {
        isPaused = true;
        Animation animation = getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            clearAnimation();
        }
    }

    public void onResume() {
        isPaused = false;
        if (isReady)
            fadeOut();
    }

    void fadeOut() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        startAnimation(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removal is posted rather than done inside the animation callback, which runs while
        // drawing.
        post(this);
    }

    @Override
    public void run() {
        ((ViewManager)getParent()).removeView(this);
        Activity.instance.splashView = null;
    }
}
