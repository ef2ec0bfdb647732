/*
 * Robolectric tests of the launcher screen: its panel, disc choice, the delay after Play, quick
 * settings, log export, help, and the music and sounds. Most tests go through open, which keeps
 * the controller so the test can pause, resume, or destroy and reopen the activity to check what
 * outlives it. Documents for the picker are written into the test provider's folder. Files the
 * launcher should find by itself go into the data folder from Storage.
 */
package org.evletra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        Ui.setUp();
    }

    private void open() {
        controller = Ui.launcher();
        launcher = controller.get();
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    private File dataDir() {
        return Storage.dataDir(launcher);
    }

    /** A disc image of the given size, sparse so that a full-sized one costs no disk. */
    private static void disc(String name, long size) throws Exception {
        // Docs.dir must be set before this runs. setLength sizes the file without writing its
        // bytes, so 1L << 30 gives a 1 GiB file.
        try (RandomAccessFile file = new RandomAccessFile(new File(Docs.dir, name), "rw")) {
            file.setLength(size);
        }
    }

    @Test
    public void opensWithPanelVersionAndVulkanWarningSoundAndMusic() {
        open();
        // The entrance clip is asked for before it has loaded, and plays once it has.
        assertTrue(Ui.sounds(launcher).wasResourcePlayed(R.raw.entrance));
        // With no song saved in the preferences, LauncherMusic.start opens the theme resource.
        assertEquals(R.raw.theme, shadowOf(Ui.music(launcher)).getSourceResId());
        assertTrue(Ui.music(launcher).isPlaying());
        LinearLayout panel = launcher.findViewById(R.id.panel);
        assertEquals(4, panel.getChildCount());
        for (String label : new String[] {"Preset", "Performance", "Resolution", "1080p", "Screen",
                "Full", "Frame rate", "60 FPS", "Settings", "DLC", "Help", "Logs", "Code"}) {
            assertNotNull(label, Ui.find(panel, label));
        }
        assertEquals("Version 1.0", text(R.id.version));
        assertEquals("No disc chosen. Tap to choose your ISO.", text(R.id.pick_iso));
        assertEquals("Choose disc", text(R.id.play));
        assertEquals("Vulkan 1.1 missing", String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // A new config is the balanced preset at 720p, 16:9 and 30 FPS.
        for (String label : new String[] {"Balanced", "720p", "16:9", "30 FPS"}) {
            // Balanced's row in Presets equals GameConfig's defaults for the same six keys, so a
            // config of defaults matches it.
            assertTrue(label, Ui.chosen(panel, label));
        }
    }

    @Test
    public void songThatNoLongerOpensGivesWayToTheTheme() {
        Uri song = Docs.uri("gone.ogg");
        Context app = RuntimeEnvironment.getApplication();
        // apply writes to disk in the background but updates the preferences in memory at once, so
        // open below already sees the song.
        Storage.prefs(app).edit().putString("launcher_music_uri", song.toString()).apply();
        // setDataSource on this URI now throws IOException, so LauncherMusic.open releases that
        // player and returns the theme instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, song), new IOException());
        open();
        assertEquals(R.raw.theme, shadowOf(Ui.music(launcher)).getSourceResId());
    }

    @Test
    public void pickedDiscIsNamedAndKept() throws Exception {
        // 1L << 30 bytes is 1 GiB. The test expects no message for this disc, while the 700 MiB
        // one in the next test draws a warning.
        disc("game.iso", 1L << 30);
        open();
        Ui.tap(launcher.findViewById(R.id.play), "Choose disc");
        Ui.pick(launcher, Docs.picked("game.iso"));
        assertNull(Ui.message());
        // Destroying and reopening checks that the chosen disc outlives the activity, not only the
        // views on screen.
        controller.pause().stop().destroy();
        open();
        assertEquals("Disc: game.iso", text(R.id.pick_iso));
        assertEquals("Play", text(R.id.play));
    }

    @Test
    public void smallOrMisnamedDiscWarnsButIsKept() throws Exception {
        // 700L << 20 is 700 MiB, smaller than the disc accepted above. game.bin is 2 GiB but lacks
        // the .iso ending. Both are expected to warn and still be shown as the chosen disc.
        disc("game.iso", 700L << 20);
        disc("game.bin", 2L << 30);
        open();
        for (String name : new String[] {"game.iso", "game.bin"}) {
            Ui.tap(launcher.findViewById(R.id.left), text(R.id.pick_iso));
            Ui.pick(launcher, Docs.picked(name));
            assertTrue(Ui.message(), Ui.message().startsWith(name + " does not look like"));
            assertEquals("Disc: " + name, text(R.id.pick_iso));
            Ui.dialog().dismiss();
        }
    }

    @Test
    public void discInDataFolderIsFoundWithoutPicking() throws Exception {
        open();
        // The name is in upper case: Storage.localIso lowers the name before checking the ending,
        // so it still counts. The pause and resume make the launcher look at the folder again.
        Files.write(new File(dataDir(), "Game.ISO").toPath(), new byte[16]);
        controller.pause().resume();
        assertEquals("Disc found in the data folder: Game.ISO", text(R.id.pick_iso));
        assertEquals("Play", text(R.id.play));
    }

    @Test
    public void playStartsTheGameAfter900msUnlessLeft() throws Exception {
        open();
        Files.write(new File(dataDir(), "game.iso").toPath(), new byte[16]);
        controller.pause().resume();
        launcher.findViewById(R.id.play).performClick();
        // 899 ms and then 1 ms more: the game must not start before the 900 ms that
        // LauncherMusic.FADE_MS matches, and must start at exactly 900.
        Ui.idle(899);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        Ui.idle(1);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The music's fade runs on the frames that follow, to silence.
        Ui.idle(1000);
        // The animator takes the volume from 1 down to 0 over 900 ms, so 1000 ms later the last
        // volume set is 0.
        assertEquals(0f, shadowOf(Ui.music(launcher)).getLeftVolume(), 0f);

        // Second round: leaving the launcher 400 ms after Play must cancel the start, and pausing
        // it also pauses the music.
        controller.pause().resume();
        launcher.findViewById(R.id.play).performClick();
        Ui.idle(400);
        controller.pause();
        Ui.idle(1000);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(Ui.music(launcher).isPlaying());
    }

    @Test
    public void playWithoutDiscOpensThePicker() {
        open();
        launcher.findViewById(R.id.play).performClick();
        Ui.idle(1000);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,
                shadowOf(launcher).getNextStartedActivity().getAction());
        // Without a disc, Play starts only the document picker: nothing else follows, not even
        // after 1000 ms.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void quickSettingsAreSavedAndShownAgain() throws Exception {
        open();
        LinearLayout panel = launcher.findViewById(R.id.panel);
        Ui.tap(panel, "60 FPS");
        Ui.tap(panel, "Full");
        // No save is asked for: each quick choice is already in the file, 60 FPS as frame_rate =
        // 60 and Full as aspect_ratio "auto".
        String file = new String(Files.readAllBytes(new File(dataDir(), GameConfig.FILE).toPath()));
        assertTrue(file, file.contains("frame_rate = 60")
                && file.contains("aspect_ratio = \"auto\""));

        Ui.tap(panel, "Quality");
        // Choosing Quality also marks 1080p. Choosing 540p afterwards leaves the config outside
        // the Quality row.
        assertTrue(Ui.chosen(panel, "Quality") && Ui.chosen(panel, "1080p"));
        Ui.tap(panel, "540p");
        assertFalse(Ui.chosen(panel, "Quality"));

        controller.pause().stop().destroy();
        open();
        panel = launcher.findViewById(R.id.panel);
        for (String label : new String[] {"60 FPS", "Full", "540p"}) {
            assertTrue(label, Ui.chosen(panel, label));
        }
        // With 540p no row of Presets matches the config, so neither preset is shown as chosen,
        // even after a reopen.
        assertFalse(Ui.chosen(panel, "Quality") || Ui.chosen(panel, "Balanced"));
    }

    @Test
    public void logsAreExportedIntoOneZip() throws Exception {
        open();
        LinearLayout panel = launcher.findViewById(R.id.panel);
        Ui.tap(panel, "Logs");
        Ui.until(() -> Ui.message() != null && Ui.message().contains("could not"));
        // LogExport throws when the data folder holds no .log file, and the message after the
        // colon is that exception's text.
        assertEquals("The logs could not be exported: there are no logs yet; start the game once"
                + " first", Ui.message());

        Files.write(new File(dataDir(), "game.log").toPath(), "one".getBytes());
        Files.write(new File(dataDir(), "gpu.log").toPath(), "two".getBytes());
        Ui.tap(panel, "Logs");
        Ui.until(() -> Ui.message().contains("saved"));
        String path = Ui.message().replace("The logs were saved to ", "");
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            zip.stream().map(ZipEntry::getName).forEach(names::add);
        }
        // LogExport sorts the files by name, so the entries come out as game.log and then gpu.log.
        assertEquals(List.of("game.log", "gpu.log"), names);
        // The zip is written into the data folder itself, next to the logs.
        assertEquals(dataDir(), new File(path).getParentFile());
    }

    @Test
    public void helpNamesTheDataFolderAndLinksOpen() {
        open();
        Ui.tap(launcher.findViewById(R.id.panel), "Help");
        // Help's text includes the data folder's absolute path.
        assertTrue(Ui.message().contains(dataDir().getAbsolutePath()));

        // With no browser the address is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launcher.findViewById(R.id.youtube).performClick();
        assertEquals("https://video.example/@author", Ui.toast());

        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://photos.example/author"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver entry for exactly this intent gives the second link a browser, so the
        // launcher starts an activity with the same address as data.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(view, browser);
        launcher.findViewById(R.id.instagram).performClick();
        assertEquals(view.getData(), shadowOf(launcher).getNextStartedActivity().getData());
    }
}
