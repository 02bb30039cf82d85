/*
 * Shows a web page in a dimmed overlay above the activity's main layout, one overlay at a time.
 * show() builds a new Browser on the UI thread, and _show interrupts any current overlay, attaches
 * the new one, watches layout changes and loads the URL. The overlay stays invisible until the
 * first page finishes loading, then fades in and reports onShown; a main-frame error before that
 * cancels it with onError. It can close in three ways: hide() fades out and reports onHide then
 * onHidden, _interrupt reports onHidden at once, and cancel reports onError. Each of these passes
 * through startHide and finishHide, which clear the static instance and destroy the WebView, and
 * the caller's action value is handed back in the final callback.
 */
package com.evrevel;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class Browser implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The overlay currently attached, or null. It is set in _show and cleared in finishHide, and
     * the static entry points act only on it.
     */
    static Browser instance;

    WebView webView;
    FrameLayout layout;
    /**
     * Stops hide() from running twice, and tells _interrupt whether startHide has already run.
     */
    boolean isHiding = false;
    /**
     * Opaque value from the caller, passed back unchanged in onHidden or onError.
     */
    long action;

    static final String TAG = "Browser";
    public static final int FADE_DURATION = 200;

    public static void show(final long action, final String url) {
        // View work must run on the UI thread, and each call builds a fresh Browser.
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Browser()._show(action, url);
            }
        });
    }
    public static void interrupt() {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance._interrupt();
            }
        });
    }
    static native void onShown();
    static native void onHide();
    static native void onHidden(long action);
    static native void onError(long action, int error);

    /**
     * Returns true when an overlay takes the back press, which then goes back in history or closes
     * the overlay.
     */
    public static boolean onBackButton() {
        if (instance != null) {
            instance.back();
            return true;
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Fits the WebView's height to the visible window frame. For example, a frame from top 0
        // to bottom 1200 gives height 1200, so the page shrinks above an on-screen keyboard.
        // Layout is requested only when the height changes, so the listener does not keep
        // re-triggering itself.
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        Rect rect = new Rect();
        webView.getWindowVisibleDisplayFrame(rect);
        int height = rect.bottom - rect.top;
        if (layoutParams.height != height) {
            layoutParams.height = height;
            webView.requestLayout();
        }
    }

// Implementation  
    Browser() {
	    // Layout
        layout = new FrameLayout(Activity.instance);
        // ARGB colour: translucent black that dims the content beneath.
        layout.setBackgroundColor(0x59000000);
        // INVISIBLE marks an overlay whose page has not yet loaded. The error handlers and back()
        // check for this state.
        layout.setVisibility(View.INVISIBLE);

        // WebView
        WebSettings webSettings;
        webView = new WebView(Activity.instance);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webSettings = webView.getSettings();
        Helper.Log(TAG, "UserAgent: " + webSettings.getUserAgentString());
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) { // User will see the page after this
		        // Only the first finished page fades the overlay in. Later navigations find it
		        // already visible and do nothing.
		        if (layout.getVisibility() == View.INVISIBLE) {
			        layout.setVisibility(View.VISIBLE);
			        layout.bringToFront();

			        AlphaAnimation animation = new AlphaAnimation(0, 1);
			        animation.setDuration(FADE_DURATION);
			        // Keeps alpha at 1 after the fade-in ends.
			        animation.setFillAfter(true);
			        animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            onShown();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // The fade-in animates the WebView, not the layout, so layout.getAlpha() in
                    // hide() normally stays 1.
                    webView.startAnimation(animation);
		        }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // Older callback without request details, so any error before the page is shown
		        // cancels the overlay.
		        if (layout.getVisibility() == View.INVISIBLE)
			        cancel(errorCode);
		    }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		        // Only the main page's errors cancel; a failing image or script does not.
		        if (layout.getVisibility() == View.INVISIBLE && request.isForMainFrame())
			        cancel(error.getErrorCode());
		    }

            // onError then gets the HTTP status, such as 404, while the other two handlers pass
            // WebViewClient's negative error codes.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		        if (layout.getVisibility() == View.INVISIBLE && request.isForMainFrame())
			        cancel(errorResponse.getStatusCode());
		    }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView follow links itself, inside the overlay.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // A page that calls window.close() makes the overlay fade out.
                hide();
            }
        });

        layout.addView(webView);
    }

    /**
     * The previous overlay is interrupted before instance is reassigned, because its finishHide
     * sets instance to null and would otherwise wipe out the new one.
     */
    void _show(long action, String url) {

		// Interrupt previous
        if (instance != null)
            instance._interrupt();

		// Show
        Activity.instance.mainLayout.addView(layout);
        // Removed again in finishHide. Without that removal, the destroyed WebView would keep
        // receiving layout callbacks.
        Activity.instance.mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        instance = this;
        this.action = action;

        webView.loadUrl(url);
    }

    /**
     * Detaching both clients stops further page callbacks, such as errors, onPageFinished and
     * onCloseWindow, from calling cancel or hide during teardown.
     */
    void startHide() {
        // Disconnect Web Page
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);

        onHide();
    }

    /**
     * Must run after startHide. The WebView is destroyed last, once it has left the view tree.
     */
    void finishHide() {
        instance = null;
        Activity.instance.mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Activity.instance.mainLayout.removeView(layout);
        webView.destroy();
    }

    void hide() {
        if (isHiding)
            return;
        isHiding = true;
        startHide();

        float alpha = layout.getAlpha();
        AlphaAnimation animation = new AlphaAnimation(alpha, 0);
        // The duration scales with the current alpha: 1 gives 200 ms and 0.5 gives 100 ms, so the
        // fade keeps the same pace.
        animation.setDuration((int)(FADE_DURATION * alpha));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An interrupt during the fade has already finished this overlay and reported it.
                if (instance == Browser.this) {
                    finishHide();
                    onHidden(action);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(animation);
    }

    /**
     * Skips the fade and removes the overlay at once. cancel() does the same but reports onError
     * instead of onHidden. A fade already running has reported onHide.
     */
    void _interrupt() {
        // Skipped when hide() already called startHide, so native code never gets onHide twice.
        if (!isHiding)
            startHide();

        layout.clearAnimation();
        finishHide();
        onHidden(action);
    }

    /**
     * Reached only from the error callbacks. Those are detached by startHide, so cancel never
     * follows a hide() or an interrupt.
     */
    void cancel(int error) {
        startHide();

        layout.clearAnimation();
        finishHide();
        onError(action, error);
    }

    void back() {
        // A visible overlay with history goes back one page. Otherwise the overlay fades out,
        // including while the first page is still loading.
        if (layout.getVisibility() == View.VISIBLE && webView.canGoBack())
            webView.goBack();
        else
            hide();
    }
}
