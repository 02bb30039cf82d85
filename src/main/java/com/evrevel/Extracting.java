/*
 * A progress panel shown while native code extracts data. refresh() is meant to be polled. The
 * first call schedules a delayed fade-in, later calls update the bar and the percentage, and once
 * extraction is done the panel fades out and removes itself from its parent. refresh() returns
 * false only on the call that schedules the fade-out.
 */
package com.evrevel;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evrevel.client.R;

public class Extracting extends LinearLayout implements Animation.AnimationListener, Runnable {
    ProgressBar progressBar;
    android.widget.TextView progressAsPercentage;

    static final int DURATION = 500, DELAY = 3000;

    int animationFrame = -1; // 0 = fade in, 1 = fade out, -1 is not started.
    long animationTime;

    int currentBytes = 0, totalBytes = 0;
    int percent = 0;

    public Extracting(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A zero-alpha animation with fill-after hides the panel until refresh() replaces it.
        AlphaAnimation animation = new AlphaAnimation(0, 0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public boolean refresh() {
        // The first call schedules the fade-in. Once the fade-out is scheduled (frame 1), later
        // calls return true at once without doing anything.
        if (animationFrame == -1 ) {
            long now = SystemClock.uptimeMillis();
            animationFrame = 0;
            // The fade-in starts 3000 ms after the first refresh, so an extraction that finishes
            // sooner never shows the panel.
            animationTime = now + DELAY;

            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(DURATION);
            animation.setStartTime(animationTime);
            animation.setFillAfter(true);
            setAnimation(animation);

            ((View) getParent()).invalidate();
            invalidate();
        }
        else if (animationFrame != 0)
            return true;

        // Completion
        if (GLSurfaceView.isExtracted()) {
            long now = SystemClock.uptimeMillis();
            animationFrame = 1;
            // Backdates the fade-out so it starts from the fade-in's current alpha. Say the
            // fade-in runs 3000–3500: at now=3200, min(-300,0) gives a start of 2900, so the
            // fade-out begins 300/500 in, at alpha 0.4. At now=1000 the fade-out is already over,
            // and after 3500 it starts now.
            animationTime = now + Math.min(now - (animationTime + DURATION), 0);

            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(DURATION);
            animation.setStartTime(animationTime);
            animation.setFillAfter(true);
            animation.setAnimationListener(this);
            setAnimation(animation);

            ((View) getParent()).invalidate();
            invalidate();

            return false;
        }

        // Progress
        int currentBytes = GLSurfaceView.currentExtractedBytes();
        int totalBytes = GLSurfaceView.totalExtractedBytes();
        // Whole percent rounded down, e.g. 3,000,000 of 12,000,000 bytes gives 25.
        int percent = (int)((float)currentBytes / totalBytes * 100);
        // The widgets are updated only when the whole percent rises, so the display never goes
        // backwards and small changes skip setText.
        if (this.percent < percent) {
            if (this.totalBytes != totalBytes) {
                this.totalBytes = totalBytes;
                progressBar.setMax(totalBytes);
            }
            if (this.currentBytes != currentBytes) {
                this.currentBytes = currentBytes;
                progressBar.setProgress(currentBytes);
            }
            this.percent = percent;
            progressAsPercentage.setText(percent + "%");
        }

        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = findViewById(R.id.progressBar);
        progressAsPercentage = findViewById(R.id.progressAsPercentage);
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removal is posted rather than done here, so the view is not detached during its own
        // animation callback.
        post(this);
    }

    /**
     * Runs from the posted message, after the fade-out has ended.
     */
    @Override
    public void run() {
        ((ViewManager)getParent()).removeView(this);
    }
}
