/*
 * A scrolling settings screen built in code, writing to two stores. Spinners and switches made by
 * choice and toggle edit the in-memory GameConfig, which is written to disk in onPause, before a
 * rebuild and when a preset is applied. The pref* rows write straight to SharedPreferences with
 * apply. build appends every row to one vertical container in the order of its calls, and rebuild
 * clears that container and runs build again after saving and reloading the config. The GPU driver
 * and music pickers go through startActivityForResult, and driver installation runs on a worker
 * thread before posting back to the UI.
 */
package org.evletra.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
    /**
     * Request codes that tell the two document pickers apart in onActivityResult; results for any
     * other code are ignored there.
     */
    private static final int PICK_DRIVER = 1;
    private static final int PICK_MUSIC = 2;
    /**
     * Replaced by rebuild and by reset, so listeners must reach it through this field rather than
     * capturing the instance.
     */
    private GameConfig config;
    /**
     * Every row builder appends here in call order, so the order of calls in build is the
     * on-screen order.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The config must be loaded before build, because each config row reads its initial value
        // from it.
        config = GameConfig.load(this);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(list);
        setContentView(scroll);
        build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Config rows only change memory, so this save is what makes their edits reach disk when
        // the user leaves; preference rows have already been persisted.
        if (!config.save()) {
            Toast.makeText(this, R.string.settings_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    private int dp(int v) {
        // Density 3 makes 16dp into 48px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private void header(int resId) {
        TextView t = new TextView(this);
        t.setText(resId);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setTextColor(0xFFF28C28);
        t.setPadding(0, dp(18), 0, dp(6));
        list.addView(t);
    }

    /**
     * The label takes weight 1 and fills the free width, so a control the caller appends to the
     * returned row sits at the right edge with its own size.
     */
    private LinearLayout row(int labelId) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(6), 0, dp(6));
        TextView label = new TextView(this);
        label.setText(labelId);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        line.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        list.addView(line);
        return line;
    }

    /**
     * labels and values are parallel arrays: position i shows labels[i] and stores values[i].
     */
    private void choice(int labelId, final String key, final String[] labels,
                        final String[] values, String defaultValue) {
        LinearLayout line = row(labelId);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Match by numeric value, not raw string: existing configs may store
        // "0.70" while the option value is "0.7", and that must render as selected.
        String actual = config.raw(key);
        // A key missing from the config falls back to defaultValue when picking the selection;
        // nothing is written until the user picks an option.
        String current = actual != null ? actual : defaultValue;
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            // There is no break, so the last matching option wins; if none matches, selected stays
            // 0 and the first option shows.
            if (sameValue(values[i], current)) {
                selected = i;
            }
        }
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value string is stored exactly as given, quotes included, so string-typed
                // keys get values such as "\"fxaa\"".
                config.setRaw(key, values[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        line.addView(spinner, new LinearLayout.LayoutParams(dp(220),
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void presets() {
        LinearLayout line = row(R.string.setting_preset);
        // The array position, 0 to 2, is the preset index passed to Presets.apply.
        int[] ids = {R.string.preset_performance, R.string.preset_balanced, R.string.preset_quality};
        for (int i = 0; i < ids.length; i++) {
            Button b = new Button(this);
            b.setText(ids[i]);
            b.setAllCaps(false);
            final int preset = i;
            b.setOnClickListener(v -> applyPreset(preset));
            line.addView(b);
        }
        TextView note = new TextView(this);
        note.setText(R.string.preset_note);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        list.addView(note);
    }

    /**
     * recreate rebuilds the activity through onCreate, which reloads the config from disk, so
     * every row shows the preset's values. If the save fails it returns before recreate, and the
     * preset's changes stay only in memory.
     */
    private void applyPreset(int preset) {
        Presets.apply(config, preset);
        if (!config.save()) {
            Toast.makeText(this, R.string.settings_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.preset_applied, Toast.LENGTH_SHORT).show();
        recreate();
    }

    /**
     * Double quotes and whitespace are stripped first, so "\"fxaa\"" matches "fxaa". When both
     * sides parse as numbers they compare numerically: "0.70" and "0.7" are both 0.7 and match.
     * Otherwise they compare as text, ignoring case, and "1.0" against "auto" fails.
     */
    static boolean sameValue(String a, String b) {
        String x = a.replace("\"", "").trim();
        String y = b.replace("\"", "").trim();
        try {
            return Double.parseDouble(x) == Double.parseDouble(y);
        } catch (NumberFormatException e) {
            return x.equalsIgnoreCase(y);
        }
    }

    private void toggle(int labelId, final String key, boolean defaultValue) {
        LinearLayout line = row(labelId);
        Switch sw = new Switch(this);
        sw.setChecked(config.getBool(key, defaultValue));
        // The change is held in memory and saved with the rest of the config later.
        sw.setOnCheckedChangeListener((b, on) -> config.setBool(key, on));
        line.addView(sw);
    }

    // App preferences, kept in SharedPreferences rather than the config file.
    private void prefToggle(int labelId, final String key, boolean defaultValue) {
        LinearLayout line = row(labelId);
        Switch sw = new Switch(this);
        // These switches are not affected by the config save or reload, so their state survives
        // rebuild and reset unchanged.
        SharedPreferences prefs = Storage.prefs(this);
        sw.setChecked(prefs.getBoolean(key, defaultValue));
        sw.setOnCheckedChangeListener(
                (b, on) -> prefs.edit().putBoolean(key, on).apply());
        line.addView(sw);
    }

    /**
     * Unlike choice, this matches the stored string exactly, with no numeric normalising; if
     * nothing matches, the spinner keeps its first item.
     */
    private void prefChoice(int labelId, final String key, String[] labels,
                            final String[] values, String defaultValue) {
        LinearLayout line = row(labelId);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final SharedPreferences prefs = Storage.prefs(this);
        String current = prefs.getString(key, defaultValue);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) spinner.setSelection(i);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Every selection is written straight away with apply.
                prefs.edit().putString(key, values[pos]).apply();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        line.addView(spinner, new LinearLayout.LayoutParams(dp(220),
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void prefSlider(int labelId, final String key, float defaultValue, final float min, final float max) {
        LinearLayout line = row(labelId);
        SeekBar bar = new SeekBar(this);
        final SharedPreferences prefs = Storage.prefs(this);
        bar.setMax(100);
        // Maps the stored value linearly onto 0..100. For touch_opacity, 0.85 in 0.15..1.0 gives
        // (0.70 / 0.85) * 100 = 82.35, which rounds to 82.
        bar.setProgress(Math.round((prefs.getFloat(key, defaultValue) - min) / (max - min) * 100f));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only drags by the user are stored, so setting the progress in code never writes
                // back. A stored value moves in 1% steps of the range: progress 82 stores 0.15 +
                // 0.85 * 0.82 = 0.847.
                if (user) prefs.edit().putFloat(key, min + (max - min) * p / 100f).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        line.addView(bar, new LinearLayout.LayoutParams(dp(220), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The options are three fixed values followed by one "custom:" plus id entry for each
     * installed driver. They are stored under gpu_driver and followed by add and remove buttons
     * and a note.
     */
    private void gpuDrivers() {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        labels.add(getString(R.string.gpu_driver_auto)); values.add("auto");
        labels.add(getString(R.string.gpu_driver_system)); values.add("system");
        labels.add(getString(R.string.gpu_driver_turnip)); values.add("turnip");
        for (CustomDrivers.Driver d : CustomDrivers.list(this)) {
            labels.add(getString(R.string.gpu_driver_custom, d.label()));
            values.add(CustomDrivers.PREFIX + d.id);
        }
        prefChoice(R.string.setting_gpu_driver, "gpu_driver",
                labels.toArray(new String[0]), values.toArray(new String[0]), "auto");
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        Button add = new Button(this);
        add.setText(R.string.gpu_driver_add);
        add.setAllCaps(false);
        add.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "application/octet-stream"});
            try {
                startActivityForResult(intent, PICK_DRIVER);
            } catch (Exception noPicker) {
                Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_LONG).show();
            }
        });
        line.addView(add);
        Button remove = new Button(this);
        remove.setText(R.string.gpu_driver_remove);
        remove.setAllCaps(false);
        remove.setOnClickListener(v -> {
            // Removes the custom driver currently selected in the dropdown,
            // after a confirmation that names it.
            String saved = Storage.prefs(this).getString("gpu_driver", "auto");
            CustomDrivers.Driver selected = CustomDrivers.find(this, saved);
            // When find yields no driver for the saved value, for example a built-in choice, a
            // toast is shown and nothing is removed.
            if (selected == null) {
                Toast.makeText(this, R.string.gpu_driver_remove_none,
                        Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.gpu_driver_remove_confirm, selected.label()))
                    .setPositiveButton(android.R.string.ok, (d, n) -> {
                        CustomDrivers.remove(selected);
                        // The preference is reset to auto so it never names a driver that was just
                        // deleted; rebuild then drops that driver from the dropdown.
                        Storage.prefs(this).edit().putString("gpu_driver", "auto").apply();
                        rebuild();
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        });
        line.addView(remove);
        list.addView(line);
        TextView note = new TextView(this);
        note.setText(R.string.gpu_driver_note);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        list.addView(note);
    }

    /**
     * The music on/off switch, a picker and a reset-to-theme button, and a line naming the current
     * song taken from launcher_music_name.
     */
    private void launcherMusic() {
        prefToggle(R.string.setting_launcher_music, "launcher_music", true);
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        Button choose = new Button(this);
        choose.setText(R.string.launcher_music_choose);
        choose.setAllCaps(false);
        choose.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
            try {
                startActivityForResult(intent, PICK_MUSIC);
            } catch (Exception noPicker) {
                Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_LONG).show();
            }
        });
        line.addView(choose);
        Button theme = new Button(this);
        theme.setText(R.string.launcher_music_theme);
        theme.setAllCaps(false);
        // Clears the custom song, then rebuilds so the summary line switches back to the theme
        // text.
        theme.setOnClickListener(v -> { chooseSong(null); rebuild(); });
        line.addView(theme);
        list.addView(line);
        TextView current = new TextView(this);
        SharedPreferences prefs = Storage.prefs(this);
        String name = prefs.getString("launcher_music_name", null);
        current.setText(name == null ? getString(R.string.launcher_music_playing_theme)
                : getString(R.string.launcher_music_playing, name));
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        list.addView(current);
    }

    /**
     * The read grant on the previously stored URI is given up unless that same URI is chosen
     * again, because releasing it would drop the grant just taken in onActivityResult. Passing
     * null clears both keys. Any other URI is stored with its display name and also turns launcher
     * music on.
     */
    private void chooseSong(Uri uri) {
        SharedPreferences prefs = Storage.prefs(this);
        String old = prefs.getString("launcher_music_uri", null);
        if (old != null && (uri == null || !old.equals(uri.toString()))) {
            try {
                getContentResolver().releasePersistableUriPermission(
                        Uri.parse(old), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
        if (uri == null) {
            prefs.edit().remove("launcher_music_uri").remove("launcher_music_name").apply();
            return;
        }
        prefs.edit()
             .putString("launcher_music_uri", uri.toString())
             .putString("launcher_music_name", Storage.displayName(this, uri))
             .putBoolean("launcher_music", true)
             .apply();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_MUSIC) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // A persisted grant lets the song URI be read again after the app restarts. If
                    // the provider refuses, the song is still saved.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {}
                chooseSong(uri);
                rebuild();
            }
            return;
        }
        // Anything that is not a successful driver pick with a URI is dropped silently, including
        // a cancelled picker.
        if (request != PICK_DRIVER || result != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        Toast.makeText(this, R.string.gpu_driver_installing, Toast.LENGTH_SHORT).show();
        // Installation runs off the main thread; the toast and the rebuild are posted back to the
        // UI thread, since views can only be touched there.
        new Thread(() -> {
            String message;
            try {
                CustomDrivers.Driver driver = CustomDrivers.install(this, uri);
                // A successful install also selects the new driver, so the rebuilt dropdown shows
                // it as chosen.
                Storage.prefs(this).edit().putString("gpu_driver", CustomDrivers.PREFIX + driver.id).apply();
                message = getString(R.string.gpu_driver_installed, driver.label());
            } catch (Exception e) {
                // A failure only produces a toast with the exception's message, and the previous
                // driver choice is kept.
                message = getString(R.string.gpu_driver_install_failed, e.getMessage());
            }
            String finalMessage = message;
            runOnUiThread(() -> {
                Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();
                rebuild();
            });
        }, "driver-install").start();
    }

    private void rebuild() {
        // The save comes first, so pending config edits are on disk before the reload reads the
        // file back.
        if (!config.save()) {
            Toast.makeText(this, R.string.settings_save_failed,
                    Toast.LENGTH_LONG).show();
        }
        config = GameConfig.load(this);
        list.removeAllViews();
        build();
    }

    /**
     * Four sections, graphics, game, touch and debug, each a header followed by its rows, then the
     * reset button.
     */
    private void build() {
        TextView note = new TextView(this);
        note.setText(R.string.settings_note);
        list.addView(note);

        header(R.string.settings_graphics);
        presets();
        choice(R.string.setting_resolution, "internal_resolution_scale",
                new String[]{"360p (0.5x)", "450p (0.625x)", "540p (0.75x)", "720p (1x)", "900p (1.25x)", "1080p (1.5x)"},
                new String[]{"0.5", "0.625", "0.75", "1.0", "1.25", "1.5"}, "1.0");
        choice(R.string.setting_frame_rate, "frame_rate", new String[]{"30", "60"}, new String[]{"30", "60"}, "30");
        choice(R.string.setting_msaa, "msaa_samples", new String[]{getString(R.string.off), "2x", "4x"}, new String[]{"1", "2", "4"}, "1");
        // String-typed keys keep literal double quotes in their values; sameValue strips those
        // when matching the stored value.
        choice(R.string.setting_fxaa, "swap_post_effect",
                new String[]{getString(R.string.off), "FXAA", "FXAA (extreme)"},
                new String[]{"\"none\"", "\"fxaa\"", "\"fxaa_extreme\""}, "\"none\"");
        choice(R.string.setting_upscaling, "upscaling",
                new String[]{"Bilinear", "AMD CAS", "AMD FSR"}, new String[]{"\"bilinear\"", "\"cas\"", "\"fsr\""}, "\"bilinear\"");
        choice(R.string.setting_aspect, "aspect_ratio",
                new String[]{getString(R.string.aspect_original), getString(R.string.aspect_full)},
                new String[]{"\"16:9\"", "\"auto\""}, "\"16:9\"");
        toggle(R.string.setting_vsync, "vsync", true);
        toggle(R.string.setting_transparency_aa, "transparency_antialiasing", false);
        toggle(R.string.setting_water_reflections, "water_reflections", true);
        toggle(R.string.setting_character_shadows, "character_shadows", true);
        choice(R.string.setting_draw_distance, "draw_distance",
                new String[]{getString(R.string.draw_distance_full),
                        getString(R.string.draw_distance_medium),
                        getString(R.string.draw_distance_short)},
                new String[]{"0", "120", "60"}, "0");
        toggle(R.string.setting_async_shaders, "async_shaders", true);
        toggle(R.string.setting_show_fps, "show_fps", false);
        prefToggle(R.string.setting_performance_log, "performance_log", true);
        gpuDrivers();
        prefChoice(R.string.setting_turnip_mode, "turnip_mode",
                new String[]{getString(R.string.turnip_mode_auto),
                        getString(R.string.turnip_mode_sysmem),
                        getString(R.string.turnip_mode_gmem)},
                new String[]{"auto", "sysmem", "gmem"}, "auto");

        header(R.string.settings_game);
        choice(R.string.setting_language, "user_language",
                new String[]{"English", "Deutsch", "Français", "Español", "Italiano"},
                new String[]{"1", "3", "4", "5", "6"}, "1");
        toggle(R.string.setting_skip_intros, "skip_intros", false);
        toggle(R.string.setting_title_screen, "show_title_screen", true);
        toggle(R.string.setting_mute, "audio_mute", false);
        prefToggle(R.string.setting_launcher_sounds, "launcher_sounds", true);
        launcherMusic();

        header(R.string.settings_touch);
        prefToggle(R.string.setting_touch, "touch_controls", true);
        prefSlider(R.string.setting_touch_opacity, "touch_opacity", 0.85f, 0.15f, 1.0f);
        prefSlider(R.string.setting_touch_scale, "touch_scale", 1.0f, 0.7f, 1.4f);
        choice(R.string.setting_touch_camera, "touch_camera_sensitivity",
                new String[]{getString(R.string.sensitivity_low),
                        getString(R.string.sensitivity_normal),
                        getString(R.string.sensitivity_high),
                        getString(R.string.sensitivity_very_high)},
                new String[]{"0.5", "1.0", "1.5", "2.0"}, "1.0");

        header(R.string.settings_debug);
        toggle(R.string.setting_log_to_file, "log_to_file", true);

        Button reset = new Button(this);
        reset.setText(R.string.settings_reset);
        // Confirmed reset deletes the config file, reloads and rebuilds without saving first, so
        // in-memory edits are discarded. Preference-backed rows keep their values.
        reset.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.settings_reset_confirm)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    new File(Storage.dataDir(this), GameConfig.FILE).delete();
                    config = GameConfig.load(this);
                    list.removeAllViews();
                    build();
                })
                .setNegativeButton(android.R.string.cancel, null).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(24);
        list.addView(reset, lp);
    }
}
