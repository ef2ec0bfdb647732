package org.evletra.port;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's settings file, naruto.toml in the data folder: plain "key = value" lines. Every other
 * line (comments, section headers) is kept as it is, so a save writes it back unchanged.
 */
final class GameConfig {
    static final String FILE = "naruto.toml";

    /** The values the settings screen shows for a missing key. */
    private static final String[][] DEFAULTS = {
            {"internal_resolution_scale", "1.0"}, {"frame_rate", "30"}, {"msaa_samples", "1"},
            {"swap_post_effect", "\"none\""}, {"upscaling", "\"bilinear\""},
            {"aspect_ratio", "\"16:9\""}, {"vsync", "true"}, {"transparency_antialiasing", "false"},
            {"water_reflections", "true"}, {"character_shadows", "true"}, {"draw_distance", "0"},
            {"async_shaders", "true"}, {"show_fps", "false"}, {"user_language", "1"},
            {"skip_intros", "false"}, {"show_title_screen", "true"}, {"audio_mute", "false"},
            {"touch_camera_sensitivity", "1.0"}, {"log_to_file", "true"},
    };

    private static final Pattern ENTRY = Pattern.compile("\\s*([A-Za-z0-9_.-]+)\\s*=.*");

    private final File file;
    private final List<String> lines;

    private GameConfig(File file, List<String> lines) {
        this.file = file;
        this.lines = lines;
    }

    /** Adds each missing key with its default, creating the file; writes only when one is added. */
    static void ensureDefaults(Context context) {
        GameConfig config = load(context);
        boolean added = false;
        for (String[] entry : DEFAULTS) {
            if (config.raw(entry[0]) == null) {
                config.setRaw(entry[0], entry[1]);
                added = true;
            }
        }
        if (added) {
            config.save();
        }
    }

    /** A missing or unreadable file gives an empty config. */
    static GameConfig load(Context context) {
        File file = new File(Storage.dataDir(context), FILE);
        List<String> lines = new ArrayList<>();
        try {
            lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Nothing to read yet: the first save creates the file.
        }
        return new GameConfig(file, lines);
    }

    /** False when the file could not be written; the values then stay in memory only. */
    boolean save() {
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The value as written, quotes kept, or null when the key is not in the file. */
    String raw(String key) {
        int at = find(key);
        return at < 0 ? null : lines.get(at).split("=", 2)[1].trim();
    }

    /** Replaces the key's line, or adds one at the end when the key is new. */
    void setRaw(String key, String value) {
        int at = find(key);
        if (at < 0) {
            lines.add(key + " = " + value);
        } else {
            lines.set(at, key + " = " + value);
        }
    }

    void setInt(String key, int value) {
        setRaw(key, Integer.toString(value));
    }

    void setBool(String key, boolean value) {
        setRaw(key, Boolean.toString(value));
    }

    boolean getBool(String key, boolean defaultValue) {
        String value = raw(key);
        if ("true".equals(value)) {
            return true;
        }
        return !"false".equals(value) && defaultValue;
    }

    double getDouble(String key, double defaultValue) {
        String value = raw(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The value without its surrounding double quotes. */
    String getString(String key, String defaultValue) {
        String value = raw(key);
        if (value == null) {
            return defaultValue;
        }
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    private int find(String key) {
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = ENTRY.matcher(lines.get(i));
            if (m.matches() && m.group(1).equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
