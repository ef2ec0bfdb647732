/*
 * Drives the settings screen under Robolectric and checks where each change lands: the game config
 * file in the data folder, the shared preferences, or the launcher's music and sounds. Each test
 * calls open() to build the activity, finds a row by its label text through the Ui helpers, and
 * changes the spinner or switch beside it. setUp must run first so the document provider and the
 * media player's source info are registered before any picker or player is used. Game config rows
 * are written only when the screen pauses, while preference rows and presets are written at once.
 */
package org.evletra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so tests can pause and resume the screen, since pausing is what writes the config rows.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    private File config;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Ui.setUp();
        // The config file path that tests seed before opening the screen and read back afterwards.
        config = new File(Storage.dataDir(RuntimeEnvironment.getApplication()), GameConfig.FILE);
        prefs = Storage.prefs(RuntimeEnvironment.getApplication());
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and the idle lets work it
        // posted run.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        Ui.idle(100);
    }

    private View root() {
        return settings.getWindow().getDecorView();
    }

    /**
     * The position is an index into the spinner's items, and the idle lets work posted by the
     * selection run before the caller checks anything.
     */
    private void choose(String label, int position) {
        ((Spinner) Ui.control(root(), label)).setSelection(position);
        Ui.idle(100);
    }

    /**
     * Reads the whole config as UTF-8 text and throws if the file does not exist.
     */
    private String file() throws Exception {
        return new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments alternate entry name and entry text, so the count must be even; zip("a", "x", "b",
     * "y") gives two entries.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are complete only
        // after this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void configRowsAreSavedOnLeavingAndOtherLinesKept() throws Exception {
        // The comment line and the unknown key must survive a save untouched, and msaa_samples
        // starts at 1 so its change is visible.
        Files.write(config.toPath(),
                "# kept\n[gpu]\nunknown_key = 7\nmsaa_samples = 1\n".getBytes());
        open();
        choose("MSAA", 2);
        choose("Post effect", 1);
        Ui.control(root(), "V-Sync").performClick();
        // Nothing is written before leaving the screen: the file still holds the seeded value.
        assertTrue(file().contains("msaa_samples = 1\n"));

        // Pausing saves. MSAA index 2 becomes 4 samples, post effect index 1 becomes "fxaa", and
        // the switch click leaves vsync false, while the seeded lines keep their order at the top.
        controller.pause();
        String saved = file();
        assertTrue(saved, saved.startsWith("# kept\n[gpu]\nunknown_key = 7\nmsaa_samples = 4\n"));
        assertTrue(saved, saved.contains("swap_post_effect = \"fxaa\"\n")
                && saved.contains("vsync = false\n"));
    }

    @Test
    public void preferenceRowsAreSavedAtOnce() {
        open();
        Ui.control(root(), "Launcher sounds").performClick();
        choose("Turnip memory mode", 2);
        // The default of true means false here can only come from the click being stored.
        assertFalse(prefs.getBoolean("launcher_sounds", true));
        assertEquals("gmem", prefs.getString("turnip_mode", null));
    }

    @Test
    public void presetIsAppliedAndResetDeletesTheFile() throws Exception {
        open();
        // A preset is written at once, so the file is read without pausing first.
        Ui.tap(root(), "Quality");
        settings = controller.get();
        String saved = file();
        assertTrue(saved, saved.contains("internal_resolution_scale = 1.5\n")
                && saved.contains("msaa_samples = 4\n") && saved.contains("draw_distance = 0\n"));

        Ui.tap(root(), "Reset game settings");
        // Reset deletes the file only after the dialog's positive button is pressed.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(config.exists());
    }

    @Test
    public void gpuDriverIsInstalledSelectedListedAndRemoved() throws Exception {
        open();
        // The package holds a meta.json that names the library, plus two .so files; the installed
        // folder is expected to hold exactly two entries.
        Docs.file("turnip.zip", zip("driver/meta.json",
                "{\"name\": \"Turnip\", \"driverVersion\": \"v24\","
                        + " \"libraryName\": \"vulkan.ad07xx.so\"}",
                "driver/vulkan.ad07xx.so", "ELF", "driver/other.so", "ELF"));
        Ui.tap(root(), "Install driver");
        Ui.pick(settings, Docs.picked("turnip.zip"));
        // Installing runs on another thread, so the test polls the latest toast for up to 5 s.
        Ui.until(() -> Ui.toast().contains("installed"));
        assertEquals("Turnip (v24) installed", Ui.toast());
        assertEquals("custom:turnip", prefs.getString("gpu_driver", null));
        Spinner drivers = (Spinner) Ui.control(root(), "GPU driver");
        assertEquals("Turnip (v24)", drivers.getSelectedItem());
        File folder = new File(settings.getFilesDir(), "gpu/custom/turnip");
        assertEquals(2, folder.list().length);

        Ui.tap(root(), "Remove driver");
        assertEquals("Remove Turnip (v24)?", Ui.message());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        assertEquals("auto", prefs.getString("gpu_driver", null));
        // After removal the choice falls back to "auto" and the spinner is back to its three
        // built-in entries.
        assertEquals(3, ((Spinner) Ui.control(root(), "GPU driver")).getCount());
    }

    @Test
    public void driverPackageWithoutMetaIsRefused() throws Exception {
        open();
        // A package without meta.json must be refused and leave the driver list unchanged.
        Docs.file("bad.zip", zip("vulkan.so", "ELF"));
        Ui.tap(root(), "Install driver");
        Ui.pick(settings, Docs.picked("bad.zip"));
        Ui.until(() -> Ui.toast().contains("not installed"));
        assertEquals("The driver was not installed: no meta.json (not an adrenotools driver"
                + " package)", Ui.toast());
        assertEquals(3, ((Spinner) Ui.control(root(), "GPU driver")).getCount());
    }

    @Test
    public void launcherPlaysTheChosenSongOrTheThemeOrNothing() throws Exception {
        open();
        // The 64 zero bytes play because setUp lets the shadow media player open any source.
        Docs.file("song.ogg", new byte[64]);
        Ui.tap(root(), "Choose song");
        Ui.pick(settings, Docs.picked("song.ogg"));
        assertTrue(Ui.find(root(), "Playing: song.ogg") != null);
        controller.pause();
        ActivityController<LauncherActivity> launcher = Ui.launcher();
        assertEquals(DataSource.toDataSource(settings, Docs.uri("song.ogg")),
                shadowOf(Ui.music(launcher.get())).getDataSource());

        // Each switch pauses one screen and resumes the other, and the launcher takes up the new
        // music choice when it resumes.
        launcher.pause();
        controller.resume();
        Ui.tap(root(), "Theme");
        controller.pause();
        launcher.resume();
        assertEquals(R.raw.theme, shadowOf(Ui.music(launcher.get())).getSourceResId());
        assertTrue(Ui.music(launcher.get()).isPlaying());

        launcher.pause();
        controller.resume();
        Ui.control(root(), "Launcher music").performClick();
        controller.pause();
        launcher.resume();
        assertNull(Ui.music(launcher.get()));
    }

    @Test
    public void launcherSoundsFollowTheirSwitch() {
        open();
        ActivityController<LauncherActivity> launcher = Ui.launcher();
        View panel = launcher.get().findViewById(R.id.panel);
        // Clearing before each tap makes the check count only the sound from that tap.
        Ui.sounds(launcher.get()).clearPlayed();
        Ui.tap(panel, "Logs");
        assertTrue(Ui.sounds(launcher.get()).wasResourcePlayed(R.raw.tap));

        // Toggling the switch off must silence the launcher that is already open, without
        // re-creating it.
        Ui.control(root(), "Launcher sounds").performClick();
        Ui.sounds(launcher.get()).clearPlayed();
        Ui.tap(panel, "Logs");
        assertFalse(Ui.sounds(launcher.get()).wasResourcePlayed(R.raw.tap));
    }
}
