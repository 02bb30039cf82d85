/*
 * Tracks in a static flag whether the app holds audio focus, and tells native code to suspend or
 * resume music as focus is lost or regained. onResume requests focus for the music stream, onPause
 * abandons it, and the focus listener updates the flag in between. It extends Service but is built
 * directly from a context, and it cannot be bound.
 */
package com.evrevel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

public class AudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager m_AudioManager;
    /**
     * Shared by every instance and read through canWePlayMusic() without needing an instance.
     */
    static boolean s_AppHasAudioFocus = false;

    public AudioHelper(final Context pContext) {
        // Each new helper starts without focus until onResume gets a grant.
        s_AppHasAudioFocus = false;
        m_AudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            // All three kinds of loss are handled the same way, so even a loss that allows ducking
            // suspends the music instead of lowering it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                s_AppHasAudioFocus = false;
                suspendMusicPlayback();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                s_AppHasAudioFocus = true;
                resumeMusicPlayback();
                break;
        }
    }

    public static boolean canWePlayMusic() {
        return s_AppHasAudioFocus;
    }

    public void onResume() {
        // Any result other than a grant leaves the flag false until an AUDIOFOCUS_GAIN callback
        // sets it.
        s_AppHasAudioFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
    }

    public void onPause() {
        // Focus is abandoned even after a transient loss cleared the flag, so the listener is
        // unregistered, and canWePlayMusic() returns false while paused.
        m_AudioManager.abandonAudioFocus(this);
        s_AppHasAudioFocus = false;
    }

    static native void suspendMusicPlayback();
    static native void resumeMusicPlayback();
}
