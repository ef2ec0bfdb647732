package org.evletra.port;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do with the screens: wait, find a text, tap it, read a dialog. */
final class Ui {
    private Ui() {
    }

    /** Registers the documents' provider and lets the host's media player open any source. */
    static void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Docs.register();
    }

    /** Opens the launcher as the app starts it, past the Vulkan warning that the host gives. */
    static ActivityController<LauncherActivity> launcher() {
        // The launcher's animations never end: their frames must not move the clock on by
        // themselves, so that a test's wait is the time that passes.
        ShadowChoreographer.setPaused(true);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        idle(1000);
        if (dialog() != null) {
            dialog().dismiss();
        }
        return controller;
    }

    /** The launcher's sound pool, with every clip loaded. */
    static ShadowSoundPool sounds(LauncherActivity launcher) {
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(
                ReflectionHelpers.getField(launcher, "sounds"), "pool"));
        for (int clip : LauncherSounds.CLIPS) {
            pool.notifyResourceLoaded(clip, true);
        }
        return pool;
    }

    /** What the launcher's music plays, or null. */
    static MediaPlayer music(LauncherActivity launcher) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "music"), "player");
    }

    /** Lets the main thread run for a bounded time; the animations never end by themselves. */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, at most 5 s, for work on another thread to post its result back. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the clickable view that shows the text: the text itself or a cell or tile around it. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(300);
    }

    /** The control beside a settings row's label. */
    static View control(View root, String label) {
        ViewGroup row = (ViewGroup) find(root, label).getParent();
        return row.getChildAt(1);
    }

    /** True when the text shows in the colour of a chosen segment. */
    static boolean chosen(View root, String label) {
        return find(root, label).getCurrentTextColor() == 0xFFF4E7C9;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(100);
    }

    /** Answers the picker that the activity opened last with the given result. */
    static void pick(Activity activity, Intent result) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle(100);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
