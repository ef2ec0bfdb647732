package org.evletra.port;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Objects;

/**
 * The launcher's music, looped: the song chosen in settings, or the theme where none is chosen or
 * the song can no longer be opened. Silent while the launcher_music preference is off.
 */
final class LauncherMusic {
    /** The same 900 ms that the launcher waits after Play before the game screen. */
    private static final long FADE_MS = 900;

    private final Context context;
    private MediaPlayer player;
    /** The song that the player was opened for; null for the theme. */
    private String song;
    private ValueAnimator fade;

    LauncherMusic(Context context) {
        this.context = context;
    }

    /**
     * Reads the preferences each time, since the settings screen may have changed them while the
     * launcher was hidden, and plays at full volume, also after a fade.
     */
    void start() {
        SharedPreferences prefs = Storage.prefs(context);
        if (!prefs.getBoolean("launcher_music", true)) {
            release();
            return;
        }
        String wanted = prefs.getString("launcher_music_uri", null);
        if (player == null || !Objects.equals(wanted, song)) {
            release();
            song = wanted;
            player = open(wanted);
        }
        if (player == null) {
            return;
        }
        if (fade != null) {
            fade.cancel();
        }
        player.setVolume(1f, 1f);
        player.start();
    }

    private MediaPlayer open(String uri) {
        if (uri != null) {
            MediaPlayer chosen = new MediaPlayer();
            try {
                chosen.setDataSource(context, Uri.parse(uri));
                chosen.setLooping(true);
                chosen.prepare();
                return chosen;
            } catch (IOException | RuntimeException e) {
                // The song was moved or its read grant is gone: the theme plays instead.
                chosen.release();
            }
        }
        MediaPlayer theme = MediaPlayer.create(context, R.raw.theme);
        if (theme != null) {
            theme.setLooping(true);
        }
        return theme;
    }

    void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /** Lowers the volume to silence over the delay before the game screen. */
    void fadeOut() {
        if (player == null) {
            return;
        }
        MediaPlayer fading = player;
        fade = ValueAnimator.ofFloat(1f, 0f);
        fade.setDuration(FADE_MS);
        fade.addUpdateListener(a -> {
            float volume = (float) a.getAnimatedValue();
            fading.setVolume(volume, volume);
        });
        fade.start();
    }

    void release() {
        if (fade != null) {
            fade.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
