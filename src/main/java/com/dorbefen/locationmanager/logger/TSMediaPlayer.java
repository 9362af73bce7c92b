/*
 * Plays a short beep on the notification stream for debugging, and only while TSConfig's debug
 * flag is on. One shared instance builds its ToneGenerator on the first call that can be heard and
 * then reuses it, so calls with debug off never create a generator.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Debug sounds: a short tone, only while the config's debug is on.
 */
public class TSMediaPlayer {
    private static final int TONE_MS = 150;
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    private ToneGenerator toneGenerator;

    public synchronized void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        // Every call plays the same 150 ms proportional beep at full volume, whatever sound is
        // passed.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MS);
    }
}
