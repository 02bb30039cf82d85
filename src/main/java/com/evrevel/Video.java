/*
 * Plays full-screen videos from raw resources or file paths over a black background and reports
 * start and end to native code through onShow and onHide. The static entry points post to the UI
 * thread. There a show method releases any earlier MediaPlayer, creates a new one, sizes the
 * surface and starts playback. Playback ends through a 200 ms fade after completion, a touch when
 * skipping is allowed, interrupt, or a start error. Each of these pairs hide with onHide. Starting
 * playback sets the activity's m_blockSplashScreen flag and hide clears it.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.io.File;

public class Video {

	// ----------------------------------------------------------------
	// static methods
	// ----------------------------------------------------------------
	native static void onShow(long action);
	native static void onHide();

	/**
	 * Callable from any thread; resource lookup and player setup run later on the UI thread.
	 */
	static void showFromResRaw(final long action, final String resourceName, final boolean canSkip) {
		Activity.executeOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity.instance.videoView._showFromResRaw(action, resourceName, canSkip);
				}
			});
	}

	static void showFromFilePath(final long action, final String filePath, final boolean canSkip) {
		Activity.executeOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity.instance.videoView._showFromFilePath(action, filePath, canSkip);
				}
			});
	}

	/**
	 * Does nothing when no video is visible, so native code gets no extra onHide.
	 */
	public static void interrupt() {
		Activity.executeOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Activity.instance.videoView.isVisible()) {
						Activity.instance.videoView.hide();
						Video.onHide();
					}
				}
			});
	}

	// ----------------------------------------------------------------
	// member variables
	// ----------------------------------------------------------------
	public FrameLayout layout;
	View backgroundView;
	VideoSurfaceView videoSurfaceView;
	MediaPlayer mediaPlayer;
	/**
	 * Set when hiding or the completion fade starts so a second completion starts no second fade;
	 * cleared when playback starts.
	 */
	volatile boolean isHiding;
	boolean canSkip;

	/**
	 * hide releases and nulls the player, so only a video still being shown is restarted here.
	 */
	public void onResume() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			startMediaPlayer();
		}
	}

	public void onPause() {
		// Do these synchronously
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isVisible() {
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * onShow goes out before creation, so a failed create still reaches onHide through show.
	 */
	void _showFromResRaw(final long action, final String resourceName, final boolean _canSkip) {
		onShow(action);

		canSkip = _canSkip;

		// Releases any player from an earlier video before the new one replaces it.
		onDestroy();

		mediaPlayer = MediaPlayer.create(Activity.instance.getApplicationContext(),
										 Activity.instance.getResources().getIdentifier(resourceName, "raw",
																						Activity.instance.getPackageName()));
		show();
	}

	void _showFromFilePath(final long action, final String filePath, boolean _canSkip) {
		onShow(action);

		canSkip = _canSkip;

		onDestroy();

		Uri path = Uri.fromFile(new File(filePath));
		mediaPlayer = MediaPlayer.create(Activity.instance.getApplicationContext(), path);
		show();
	}

	void show() {
		// MediaPlayer.create returns null on failure; then only onHide is sent and the views are
		// left as they were.
		if (mediaPlayer == null) {
			onHide();
			return;
		}

		// The surface gets the corrected video size and is centred, with the black background
		// around it.
		Point resolution = Activity.getCorrectedVideoSize(mediaPlayer, false);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(resolution.x, resolution.y);
		params.gravity = Gravity.CENTER;
		videoSurfaceView.setLayoutParams(params);

		// invalid mediaPlayer files cause illegalArgument and stateArguement
		// collapse if so.
		startMediaPlayer();
	}

	/**
	 * Cancels any running fade, releases the player and refocuses the GL view; it never calls
	 * onHide, so each caller reports that itself.
	 */
	void hide() {
		isHiding = true;
		videoSurfaceView.setVisibility(View.GONE);
		layout.clearAnimation();
		layout.setVisibility(View.INVISIBLE);
		onDestroy();
		if (Activity.instance.glSurfaceView != null) {
			Activity.instance.glSurfaceView.requestFocus();
		}

		// Release block
		Activity.instance.m_blockSplashScreen = false;
	}

	// ----------------------------------------------------------------
	// class VideoSurfaceView
	// ----------------------------------------------------------------
	class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		public VideoSurfaceView(Context context) {
			super(context);
			setFocusableInTouchMode(true);
			setZOrderMediaOverlay(true);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		/**
		 * Detaches the player from the vanishing surface; an IllegalStateException is ignored so
		 * teardown continues.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.setDisplay(null);
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * Attach or start errors hide the video and report onHide. The completion listener is set only
	 * after a fresh start.
	 */
	void startMediaPlayer() {
		if (mediaPlayer == null) {
			return;
		}

		videoSurfaceView.setAlpha(1.00f);
		videoSurfaceView.setVisibility(View.VISIBLE);
		layout.setAlpha(1.00f);
		layout.setVisibility(View.VISIBLE);
		layout.requestFocus();
		isHiding = false;

		SurfaceHolder holder = videoSurfaceView.getHolder();
		if (holder != null) {
			try {
				mediaPlayer.setDisplay(holder);
				mediaPlayer.setScreenOnWhilePlaying(true);

				// If we are not playing yet
				if (!mediaPlayer.isPlaying()) {
					// Put into block
					Activity.instance.m_blockSplashScreen = true;
					mediaPlayer.start();
				} else {
					// Already playing: the completion listener set earlier stays in place.
					return;
				}
			} catch (IllegalArgumentException e) {
				hide();
				onHide();
				return;
			} catch (IllegalStateException e) {
				hide();
				onHide();
				return;
			}

			// Hiding and onHide run only when the fade ends, not at completion itself.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if (!isHiding) {
							isHiding = true;
							AlphaAnimation animation = new AlphaAnimation(1.00f, 0.0f);
							// Fill-after keeps the layout transparent after the fade until hide
							// makes it invisible.
							animation.setDuration(200);
							animation.setFillAfter(true);
							animation.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(Animation animation) {
										// A skip or interrupt during the fade clears it and has
										// already hidden the video and reported it.
										if (layout.getAnimation() == animation) {
											hide();
											onHide();
										}
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationStart(Animation animation) {
									}
								});

							layout.startAnimation(animation);
						}
					}
				});
		}
	}

	// ----------------------------------------------------------------
	// public methods
	// ----------------------------------------------------------------
	public Video(Context context) {
		layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setVisibility(View.INVISIBLE);

		// While visible, every touch is consumed so it never reaches views beneath; only a
		// skippable video ends on touch.
		layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!isVisible()) {
						return false;
					}

					if (canSkip) {
						hide();
						onHide();
					}
					return true;
				}
			});

		backgroundView = new View(context);
		backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		backgroundView.setBackgroundColor(Color.BLACK);
		layout.addView(backgroundView);

		// Starts hidden; startMediaPlayer makes it visible.
		videoSurfaceView = new VideoSurfaceView(context);
		videoSurfaceView.setVisibility(View.INVISIBLE);	
		layout.addView(videoSurfaceView);
	}
}
