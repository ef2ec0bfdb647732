/*
 * Runs the launcher screen. It loads a GameConfig, builds a settings panel of segmented controls
 * and action tiles in code, and writes each change back through save(). A disc comes from the
 * system document picker: its persisted read grant is taken and its URI and display name are
 * stored in Storage prefs. refresh() later drops that URI once the grant is gone and falls back to
 * a local ISO file. A play tap with a disc present posts the launch runnable so GameActivity opens
 * 900 ms later. onPause cancels that post and the looping animations that onResume restarts. DLC
 * import and log export run on worker threads and report back in a dialog.
 */
package org.evletra.port;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Launcher screen: pick the ISO, choose settings, press Play. */
public class LauncherActivity extends Activity {

    /**
     * Scale values written as internal_resolution_scale; index i pairs with the i-th label of the
     * resolution control ("360p" with "0.5" and so on), so both arrays must keep the same length
     * and order.
     */
    private static final String[] RESOLUTIONS = { "0.5", "0.75", "1.0", "1.5" };
    private static final String AUTHOR_URL = "https://code.example/author";
    private static final String YOUTUBE_URL = "https://video.example/@author";
    private static final String INSTAGRAM_URL = "https://photos.example/author";
    private static final String GITHUB_URL =
        "https://code.example/author/port";
    /**
     * Request codes that let onActivityResult tell a disc pick from a DLC pick.
     */
    private static final int PICK_ISO = 1;
    private static final int PICK_DLC = 2;
    /** Below this, the picked file cannot be the full game disc. */
    private static final long MIN_ISO_BYTES = 1024L * 1024L * 1024L;

    private GameConfig config;
    /**
     * Set only by refresh(). It is true when a granted URI is stored or a local ISO exists, and it
     * decides whether play launches the game or opens the picker instead.
     */
    private boolean hasDisc;

    private SegmentedControl screen;
    private SegmentedControl frameRate;
    private SegmentedControl preset;
    private SegmentedControl resolution;
    private TextView disc;
    private Button play;

    private EffectsView effects;
    private LauncherSounds sounds;
    private LauncherMusic music;
    /**
     * Infinite animators owned by startLoops; they never end on their own, so onPause must cancel
     * them.
     */
    private final List<ValueAnimator> loops = new ArrayList<>();
    /**
     * Blocks a second play tap from queuing another launch during the 900 ms delay; onResume and
     * onPause clear it so play works again after returning.
     */
    private boolean starting;
    /**
     * Kept as one field so onPause can pass this same instance to removeCallbacks; a fresh method
     * reference would be a different object and would not match the posted one.
     */
    private final Runnable launch = this::startGame;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_launcher);
        sounds = new LauncherSounds(this);
        music = new LauncherMusic(this);
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        effects = findViewById(R.id.effects);
        disc = findViewById(R.id.pick_iso);
        play = findViewById(R.id.play);
        disc.setOnClickListener(v -> {
            sounds.play(2);
            pickIso();
        });
        play.setOnClickListener(v -> {
            // Ignores taps while a launch is already pending.
            if (starting) return;
            // Without a disc, play behaves like the disc label and opens the picker rather than
            // launching.
            if (!hasDisc) {
                sounds.play(2);
                pickIso();
                return;
            }
            starting = true;
            sounds.play(3);
            effects.volley(play);
            music.fadeOut();
            // The delay lets the volley effect and the music fade play before GameActivity covers
            // the screen.
            play.postDelayed(launch, 900);
        });
        findViewById(R.id.credit).setOnClickListener(v -> open(AUTHOR_URL));
        findViewById(R.id.youtube).setOnClickListener(v -> {
            sounds.play(2);
            open(YOUTUBE_URL);
        });
        findViewById(R.id.instagram).setOnClickListener(v -> {
            sounds.play(2);
            open(INSTAGRAM_URL);
        });
        ((TextView) findViewById(R.id.version)).setText(
            getString(R.string.version_line, versionName()));

        // ensureDefaults runs before the first load. buildPanel needs config set, because its
        // listeners change and save that object.
        GameConfig.ensureDefaults(this);
        config = GameConfig.load(this);
        buildPanel();
        // A null bundle means a fresh start, so the entrance animation does not replay when the
        // activity is recreated from saved state.
        if (saved == null) animateIn();

        PackageManager pm = getPackageManager();
        // Checks the Vulkan hardware feature at the given minimum version. When it is missing the
        // user only gets a warning dialog; the launcher stays usable.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.no_vulkan_title)
                .setMessage(R.string.no_vulkan_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // Reloads the config because SettingsActivity, opened from a tile, may have changed it.
        // refresh then updates the disc state and showChoices re-syncs the controls with the fresh
        // values.
        config = GameConfig.load(this);
        refresh();
        showChoices();
        startLoops();
        starting = false;
        music.start();
    }

    @Override
    protected void onDestroy() {
        sounds.release();
        music.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Infinite loops must stop here or they keep running while the screen is hidden; onResume
        // rebuilds them.
        for (ValueAnimator loop : loops) loop.cancel();
        loops.clear();
        music.pause();
        // Without this, a pending launch would still start the game after the user had left the
        // launcher.
        play.removeCallbacks(launch);
        starting = false;
        super.onPause();
    }

    /** One-shot entrance choreography: fade + slide-in stagger. */
    private void animateIn() {
        sounds.play(0);
        View left = findViewById(R.id.left);
        left.setAlpha(0f);
        left.setTranslationX(-dp(40));
        left.animate().alpha(1f).translationX(0f).setDuration(500)
            .setStartDelay(80).setInterpolator(new DecelerateInterpolator(1.6f)).start();
        LinearLayout panel = findViewById(R.id.panel);
        // Each panel row starts 70 ms after the one before: the fourth child (i = 3) starts at 160
        // + 210 = 370 ms, sliding in from 48 dp to the right.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationX(dp(48));
            child.animate().alpha(1f).translationX(0f).setDuration(450)
                .setStartDelay(160 + i * 70L)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
    }

    private void startLoops() {
        // Clearing first keeps repeated onResume calls from stacking duplicate animators on the
        // same views.
        for (ValueAnimator loop : loops) loop.cancel();
        loops.clear();

        ObjectAnimator bob = ObjectAnimator
            .ofFloat(findViewById(R.id.logo), View.TRANSLATION_Y, -dp(4), dp(4));
        bob.setDuration(2600);
        bob.setRepeatCount(ValueAnimator.INFINITE);
        bob.setRepeatMode(ValueAnimator.REVERSE);
        bob.setInterpolator(new AccelerateDecelerateInterpolator());
        loops.add(bob);

        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(play,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.035f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.035f));
        pulse.setDuration(1300);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        loops.add(pulse);

        // A new ShineDrawable replaces the play button's foreground on each call. The loop feeds
        // every animated value from -0.4 to 1.8 into it and restarts from -0.4 every 3.2 s,
        // because the default repeat mode is restart.
        ShineDrawable shine = new ShineDrawable();
        play.setForeground(shine);
        ValueAnimator shineLoop = ValueAnimator.ofFloat(-0.4f, 1.8f);
        shineLoop.setDuration(3200);
        shineLoop.setRepeatCount(ValueAnimator.INFINITE);
        shineLoop.addUpdateListener(a -> shine.setPosition((Float) a.getAnimatedValue()));
        loops.add(shineLoop);

        for (ValueAnimator loop : loops) loop.start();
    }

    private void buildPanel() {
        LinearLayout panel = findViewById(R.id.panel);

        preset = new SegmentedControl(this,
            new String[] {
                getString(R.string.preset_performance),
                getString(R.string.preset_balanced),
                getString(R.string.preset_quality),
            }, null, (index, view) -> {
                // Applies the preset by index and saves. showChoices then re-reads every control
                // from config, so whatever keys Presets.apply touched are reflected on screen.
                poof(view);
                Presets.apply(config, index);
                save();
                showChoices();
            });
        panel.addView(card(R.string.setting_preset, preset), cardParams());

        resolution = new SegmentedControl(this,
            new String[] { "360p", "540p", "720p", "1080p" },
            new String[] {
                getString(R.string.res_fast),
                getString(R.string.res_light),
                getString(R.string.res_original),
                getString(R.string.res_sharp),
            }, (index, view) -> {
                poof(view);
                // Stores the matching string from RESOLUTIONS, e.g. tapping "720p" (index 2)
                // writes "1.0".
                config.setRaw("internal_resolution_scale", RESOLUTIONS[index]);
                save();
                showChoices();
            });
        panel.addView(card(R.string.setting_resolution, resolution), cardParams());

        screen = new SegmentedControl(this,
            new String[] {
                getString(R.string.screen_169),
                getString(R.string.screen_full),
            }, null, (index, view) -> {
                poof(view);
                // The raw value carries its own double quotes: index 0 writes "16:9", any other
                // index writes "auto".
                config.setRaw("aspect_ratio", index == 0 ? "\"16:9\"" : "\"auto\"");
                save();
            });
        frameRate = new SegmentedControl(this, new String[] { "30 FPS", "60 FPS" }, null,
            (index, view) -> {
                poof(view);
                // Index 0 stores 30 and index 1 stores 60 as an integer.
                config.setInt("frame_rate", index == 0 ? 30 : 60);
                save();
            });
        // The aspect and frame-rate cards share one row. Each has zero width and weight 1, so they
        // split it equally, and the first gets an 8 dp end margin as the gap.
        LinearLayout half = new LinearLayout(this);
        half.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams left =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        left.setMarginEnd(dp(8));
        half.addView(card(R.string.setting_aspect, screen), left);
        half.addView(card(R.string.setting_frame_rate, frameRate),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(half, cardParams());

        LinearLayout tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        // The first three tiles puff and run after a delay; logs and the project link run at once.
        tile(tiles, R.drawable.ic_touch_options, R.string.tile_settings, true,
            v -> startActivity(new Intent(this, SettingsActivity.class)));
        tile(tiles, R.drawable.ic_dlc, R.string.tile_dlc, true, v -> showDlc());
        tile(tiles, R.drawable.ic_help, R.string.tile_help, true, v -> showHelp());
        tile(tiles, R.drawable.ic_logs, R.string.tile_logs, false, v -> exportLogs());
        tile(tiles, R.drawable.ic_code, R.string.tile_github, false, v -> open(GITHUB_URL));
        panel.addView(tiles, cardParams());
    }

    /** Sync the panel with the saved config. */
    private void showChoices() {
        // Returns early until buildPanel has created the controls.
        if (preset == null) return;
        preset.setChosen(Presets.current(config));
        double scale = config.getDouble("internal_resolution_scale", 1.0);
        int chosen = -1;
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            // Exact double comparison matches stored values written from these same strings. A
            // hand-edited scale such as 0.6 matches none and leaves chosen at -1.
            if (scale == Double.parseDouble(RESOLUTIONS[i])) chosen = i;
        }
        resolution.setChosen(chosen);
        screen.setChosen("auto".equals(config.getString("aspect_ratio", "16:9")) ? 1 : 0);
        // Any rate of 60 or more selects 60 FPS, so 120 shows as 60 and 45 shows as 30.
        frameRate.setChosen(config.getDouble("frame_rate", 30) >= 60 ? 1 : 0);
    }

    /** Selection feedback: sound + puff. */
    private void poof(View anchor) {
        sounds.play(1);
        effects.puff(anchor);
    }

    /** Persist and tell the user if the write failed. */
    private void save() {
        // save() reports failure through its return value; the in-memory config keeps the change
        // either way.
        if (!config.save()) {
            Toast.makeText(this, R.string.settings_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    private LinearLayout card(int title, View body) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(12), dp(6), dp(12), dp(8));

        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(0xFF8E1B10);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(dp(2), 0, 0, dp(4));
        card.addView(label);
        card.addView(body);
        return card;
    }

    /**
     * A fresh params object per call, full width with a 6 dp top margin, spaces the panel rows
     * apart.
     */
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        return params;
    }

    /** @param delayed true to puff the tile and run the action after a short delay. */
    private void tile(LinearLayout row, int icon, int label, boolean delayed,
            View.OnClickListener click) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackgroundResource(R.drawable.bg_tile);
        tile.setPadding(dp(4), dp(7), dp(4), dp(6));
        tile.setClickable(true);
        tile.setFocusable(true);
        // Immediate tiles play a sound and act right away. Delayed tiles puff first and run the
        // action 220 ms later, so the effect shows before a dialog or screen covers it.
        tile.setOnClickListener(v -> {
            if (!delayed) {
                sounds.play(2);
                click.onClick(v);
                return;
            }
            poof(v);
            v.postDelayed(() -> click.onClick(v), 220);
        });
        // Returning false leaves the event unconsumed so the click listener still fires; this only
        // adds the press-scale feedback, shrinking on down and restoring on up or cancel.
        tile.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            return false;
        });

        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setColorFilter(0xFF4A3420);
        tile.addView(image, new LinearLayout.LayoutParams(dp(26), dp(26)));

        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(0xFF4A3420);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setSingleLine(true);
        text.setPadding(0, dp(4), 0, 0);
        tile.addView(text);

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Only tiles after the first get a start margin, so the 6 dp gaps fall between tiles and
        // not at the row's edge.
        if (row.getChildCount() > 0) {
            params.setMarginStart(dp(6));
        }
        row.addView(tile, params);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.75, dp(6) is 16.5, which Math.round
        // turns into 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "?" so the version line still renders.
            return "?";
        }
    }

    // ---- disc selection ------------------------------------------------------------------

    private void refresh() {
        SharedPreferences prefs = Storage.prefs(this);
        File local = Storage.localIso(this);

        String uriString = prefs.getString("iso_uri", null);
        // A stored URI whose persisted read grant is gone is removed together with its name, so
        // the disc no longer counts as present.
        if (uriString != null && !hasPermission(Uri.parse(uriString))) {
            // Without the persisted read grant the stored URI can no longer be opened.
            prefs.edit().remove("iso_uri").remove("iso_name").apply();
            uriString = null;
        }
        // Either source is enough to enable play. When both exist the stored URI wins for the
        // label.
        hasDisc = uriString != null || local != null;
        if (uriString != null) {
            disc.setText(getString(R.string.disc_selected, prefs.getString("iso_name", "?")));
        } else if (local != null) {
            disc.setText(getString(R.string.disc_found, local.getName()));
        } else {
            disc.setText(R.string.disc_missing);
        }
        // The play button's text changes with hasDisc, matching the click handler's choice between
        // launching and picking.
        play.setText(hasDisc ? R.string.play : R.string.play_pick);
    }

    private boolean hasPermission(Uri uri) {
        // Matches by exact URI equality and requires the read flag; a write-only grant does not
        // count.
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    private void pickIso() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
            "application/x-iso9660-image",
            "application/octet-stream",
            "application/x-cd-image",
            "*/*",
        });
        // The persistable flag is what allows onActivityResult to take a grant that outlives this
        // process.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, PICK_ISO);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // DLC results are routed first. They may arrive as ClipData with no single data URI, so
        // getData is not required here.
        if (request == PICK_DLC && result == RESULT_OK && data != null) {
            addDlc(data);
            return;
        }
        if (request != PICK_ISO || result != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // Taking the persisted grant is what lets hasPermission find this URI later in
            // refresh().
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // No persistent grant means no usable disc, so nothing is stored.
            Toast.makeText(this, R.string.iso_no_permission, Toast.LENGTH_LONG).show();
            return;
        }
        String name = Storage.displayName(this, uri);
        long size = Storage.size(this, uri);
        // The choice is stored even when the check below warns; the warning never blocks the pick.
        Storage.prefs(this).edit()
            .putString("iso_uri", uri.toString())
            .putString("iso_name", name)
            .apply();
        // A negative size is treated as unknown and skips the size test. "Game.ISO" passes the
        // name test through toLowerCase, while a 700 MB .iso or any "game.bin" triggers the
        // warning.
        if (!name.toLowerCase().endsWith(".iso") || (size >= 0 && size < MIN_ISO_BYTES)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.iso_check_title)
                .setMessage(getString(R.string.iso_check_message, name))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
        // Updates the label and play text to show the new disc.
        refresh();
    }

    // ---- launching -----------------------------------------------------------------------

    private void startGame() {
        startActivity(new Intent(this, GameActivity.class));
    }

    // ---- log export ----------------------------------------------------------------------

    /** Export the logs off the UI thread and show the result in a dialog. */
    private void exportLogs() {
        Toast.makeText(this, R.string.export_logs_working, Toast.LENGTH_SHORT).show();
        // Export runs off the UI thread and only the dialog goes back to it through runOnUiThread.
        new Thread(() -> {
            String message;
            try {
                String location = LogExport.export(this);
                message = getString(R.string.export_logs_done, location);
            } catch (Exception e) {
                // String.valueOf keeps a null exception message from failing the formatting; it
                // shows as "null".
                message = getString(R.string.export_logs_failed, String.valueOf(e.getMessage()));
            }
            // Copied into a variable assigned once, since the lambda cannot capture message, which
            // two branches assign.
            String text = message;
            runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.export_logs)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show());
        }, "export-logs").start();
    }

    private void showHelp() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.help_title)
            .setMessage(getString(R.string.help_message, Storage.dataDir(this).getAbsolutePath()))
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    private void hideSystemBars() {
        View decor = getWindow().getDecorView();
        // From API level R the insets controller hides the bars; older versions fall back to the
        // deprecated system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // Swiping shows the bars briefly, after which they hide again.
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, the URL itself is shown so the user can still see it.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    // ---- DLC -----------------------------------------------------------------------------

    /** List the installed DLC packages, with add/remove actions. */
    private void showDlc() {
        StringBuilder body = new StringBuilder(getString(R.string.dlc_message));
        List<DlcPackages.Package> packages = DlcPackages.list(this);
        body.append("\n\n");
        if (packages.isEmpty()) {
            body.append(getString(R.string.dlc_none));
        }
        for (DlcPackages.Package pkg : packages) {
            // Packages not yet installed get the pending marker after their name.
            body.append("• ").append(pkg.name)
                .append(pkg.installed ? "" : " " + getString(R.string.dlc_pending))
                .append('\n');
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dlc)
            .setMessage(body.toString().trim())
            .setPositiveButton(R.string.dlc_add, (d, w) -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Multiple selection lets several DLC files come back at once as ClipData.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(intent, PICK_DLC);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton(android.R.string.cancel, null);
        // Remove-all appears only when there is something to remove, and it asks for a second
        // confirmation before calling removeAll.
        if (!packages.isEmpty()) {
            dialog.setNeutralButton(R.string.dlc_remove_all, (d, w) ->
                new AlertDialog.Builder(this)
                    .setMessage(R.string.dlc_remove_confirm)
                    .setPositiveButton(android.R.string.ok,
                        (d2, w2) -> DlcPackages.removeAll(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show());
        }
        dialog.show();
    }

    /** Add the picked files as DLC off the UI thread, then report the result. */
    private void addDlc(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // A multi-file pick arrives as ClipData, a single pick as getData; both end up in one
        // list.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Nothing to copy, so no toast or thread is started.
        if (uris.isEmpty()) return;
        Toast.makeText(this, R.string.dlc_copying, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            StringBuilder report = new StringBuilder();
            // Each URI is handled on its own: one failure is reported and the rest still copy. One
            // URI may report several added names.
            for (Uri uri : uris) {
                // The name is looked up before the try so a failure message can still name the
                // file.
                String name = Storage.displayName(this, uri);
                try {
                    for (String added : DlcPackages.add(this, uri)) {
                        report.append(getString(R.string.dlc_added, added)).append('\n');
                    }
                } catch (Exception e) {
                    report.append(getString(R.string.dlc_add_failed, name, e.getMessage()))
                        .append('\n');
                }
            }
            // The report is shown on the UI thread after every file has been tried.
            runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.dlc)
                .setMessage(report.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show());
        }, "dlc-copy").start();
    }

}
