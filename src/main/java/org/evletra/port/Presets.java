package org.evletra.port;

/** The three graphics presets: 0 performance, 1 balanced, 2 quality. */
final class Presets {
    private static final String[] KEYS = {
            "internal_resolution_scale", "msaa_samples", "swap_post_effect",
            "water_reflections", "character_shadows", "draw_distance",
    };

    /**
     * One row per preset, in the order of KEYS, each value one that the settings screen offers.
     * Balanced is the config's defaults, so a new config shows it chosen.
     */
    private static final String[][] VALUES = {
            {"0.75", "1", "\"none\"", "false", "false", "60"},
            {"1.0", "1", "\"none\"", "true", "true", "0"},
            {"1.5", "4", "\"fxaa\"", "true", "true", "0"},
    };

    private Presets() {
    }

    static void apply(GameConfig config, int preset) {
        for (int i = 0; i < KEYS.length; i++) {
            config.setRaw(KEYS[i], VALUES[preset][i]);
        }
    }

    /** The preset whose every value the config holds, compared by value, or -1. */
    static int current(GameConfig config) {
        for (int preset = 0; preset < VALUES.length; preset++) {
            boolean all = true;
            for (int i = 0; i < KEYS.length && all; i++) {
                String value = config.raw(KEYS[i]);
                all = value != null && SettingsActivity.sameValue(VALUES[preset][i], value);
            }
            if (all) {
                return preset;
            }
        }
        return -1;
    }
}
