/*
 * Releases a MediaPlayer once playback completes, ignoring any exception the release throws.
 */
package com.belsaria.user;

import android.media.MediaPlayer;

class SoundReleaseListener implements MediaPlayer.OnCompletionListener {
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.release();
            } catch (Exception e) {}
        }
    }
}
