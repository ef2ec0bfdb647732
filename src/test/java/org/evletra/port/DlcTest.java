/*
 * Drives the launcher's DLC dialog from end to end. Package headers are built in memory and stored
 * as documents in the test provider, then picked through the dialog. Each test checks the report
 * lines the pick produces and the list the dialog shows afterwards. A new launcher is created in
 * setUp for each test, so every test begins with no DLC added.
 */
package org.evletra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DlcTest {
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        Ui.setUp();
        launcher = Ui.launcher().get();
    }

    /** A CON package header: marketplace content of the given title, with its display name. */
    private static byte[] con(int title, String name) {
        // 0x600 bytes covers every offset written below, the name included, and
        // ByteBuffer.allocate fills the rest with zeros.
        ByteBuffer header = ByteBuffer.allocate(0x600);
        header.put("CON ".getBytes(StandardCharsets.US_ASCII));
        // Indexed putInt writes big-endian and leaves the position alone, so the name write below
        // still starts where position sets it.
        header.putInt(0x344, 2).putInt(0x360, title);
        header.position(0x411);
        // UTF-16BE takes two bytes per character: "Costume Pack" takes 24 bytes, from 0x411
        // through 0x428, well inside the buffer.
        header.put(name.getBytes(StandardCharsets.UTF_16BE));
        return header.array();
    }

    /** Opens the DLC dialog from its tile and gives its text. */
    private String dialog() {
        Ui.tap(launcher.findViewById(R.id.panel), "DLC");
        return Ui.message();
    }

    /** Adds the named documents through the dialog's picker and gives the report. */
    private String add(String... names) throws Exception {
        dialog();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The first name goes in the intent's data. With more than one name, a ClipData carries
        // them all, the first repeated as its first item, as a multi-select picker returns them.
        Intent picked = Docs.picked(names[0]);
        if (names.length > 1) {
            ClipData clip = ClipData.newRawUri(null, Docs.uri(names[0]));
            for (int i = 1; i < names.length; i++) {
                clip.addItem(new ClipData.Item(Docs.uri(names[i])));
            }
            picked.setClipData(clip);
        }
        Ui.pick(launcher, picked);
        Ui.until(() -> Ui.message() != null);
        String report = Ui.message();
        Ui.dialog().dismiss();
        return report;
    }

    @Test
    public void packagesAreAddedListedAndRemoved() throws Exception {
        // A fresh data folder holds no packages, so the dialog's text ends with the empty notice.
        assertTrue(dialog().endsWith("No DLC added."));
        Ui.dialog().dismiss();

        Docs.file("costumes.con", con(DlcPackages.TITLE_ID, "Costume Pack"));
        assertEquals("Added: Costume Pack", add("costumes.con"));

        // The zip holds two packages around a text file. The expected report names only the two
        // packages, in entry order, and has no line for readme.txt.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("dlc/stages"));
            zip.write(con(DlcPackages.TITLE_ID, "Stage Pack"));
            zip.putNextEntry(new ZipEntry("dlc/readme.txt"));
            zip.write("read me".getBytes());
            zip.putNextEntry(new ZipEntry("dlc/heroes"));
            zip.write(con(DlcPackages.TITLE_ID, "Hero Pack"));
        }
        Docs.file("packs.zip", bytes.toByteArray());
        assertEquals("Added: Stage Pack\nAdded: Hero Pack", add("packs.zip"));

        String list = dialog();
        for (String name : new String[] {"Costume Pack", "Stage Pack", "Hero Pack"}) {
            // Each package is listed with the same note, whether it was picked alone or came from
            // inside the zip.
            assertTrue(list, list.contains("• " + name + " (installed at the next start)"));
        }
        // Neutral then positive clears the list: the dialog shows the empty notice again
        // afterwards.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().endsWith("No DLC added."));
    }

    @Test
    public void otherGamesAndOtherFilesAreRefused() throws Exception {
        // The header layout is the same as the game's packages and only the title value differs,
        // so the title alone decides the refusal.
        Docs.file("other.con", con(0x41560817, "Other Game"));
        Docs.file("notes.txt", "not a package".getBytes());
        // Both documents are picked at once. Each gets its own refusal line, in pick order, and
        // neither one reaches the list.
        assertEquals("other.con not added: this package belongs to another game\n"
                + "notes.txt not added: not a CON, LIVE or PIRS package",
                add("other.con", "notes.txt"));
        assertTrue(dialog().endsWith("No DLC added."));
    }
}
