package org.evletra.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

/**
 * The launcher's short sound effects: 0 the entrance, 1 a selection, 2 a tap that opens something,
 * 3 Play. Nothing plays while the launcher_sounds preference is off.
 */
final class LauncherSounds {
    static final int[] CLIPS = {R.raw.entrance, R.raw.select, R.raw.tap, R.raw.play};

    private final SharedPreferences prefs;
    private final SoundPool pool;
    private final int[] samples = new int[CLIPS.length];
    private final Set<Integer> loaded = new HashSet<>();
    /** A sample asked for before it had loaded, played once it has; 0 for none. */
    private int waiting;

    LauncherSounds(Context context) {
        prefs = Storage.prefs(context);
        pool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Clips load in the background, and the entrance is asked for at once, before its clip
        // has loaded: it waits here rather than being lost.
        pool.setOnLoadCompleteListener((p, sample, status) -> {
            if (status != 0) {
                return;
            }
            loaded.add(sample);
            if (sample == waiting) {
                waiting = 0;
                start(sample);
            }
        });
        for (int i = 0; i < CLIPS.length; i++) {
            samples[i] = pool.load(context, CLIPS[i], 1);
        }
    }

    void play(int sound) {
        if (!prefs.getBoolean("launcher_sounds", true)) {
            return;
        }
        if (loaded.contains(samples[sound])) {
            start(samples[sound]);
        } else {
            waiting = samples[sound];
        }
    }

    private void start(int sample) {
        pool.play(sample, 1f, 1f, 1, 0, 1f);
    }

    void release() {
        pool.release();
    }
}
