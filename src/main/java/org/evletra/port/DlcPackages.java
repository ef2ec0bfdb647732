/*
 * Keeps downloadable-content packages for one fixed title in two places: files copied into a
 * pending folder, and folders inside the title's marketplace-content folder. add() sniffs the
 * picked file, then either stores it directly or walks a zip and stores each entry. Both routes go
 * through addOne(), which checks the container header before writing, copies through a hidden
 * temporary file and records the header's display name in preferences. list() joins both places,
 * installed first, taking names from those preference entries, and removeAll() deletes everything
 * list() returns.
 */
package org.evletra.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * DLC package management. A package is a CON/LIVE/PIRS container. Two places:
 *
 * pending:   packages added but not installed yet
 * installed: the title's marketplace-content folder in the content partition
 */
final class DlcPackages {
    static final int TITLE_ID = 0x55530825;

    /** Content type of marketplace (downloadable) content. */
    private static final int MARKETPLACE_CONTENT = 2;

    private static final String NAME_PREFIX = "dlc_name_";

    private DlcPackages() {
    }

    static File pending(Context context) {
        return new File(Storage.dataDir(context), "dlc");
    }

    static File installed(Context context) {
        // The path holds the title id and content type as eight-digit upper-case hex, so content
        // type 2 appears as 00000002.
        return new File(Storage.dataDir(context),
                String.format(Locale.ROOT, "hdd/0000000000000000/%08X/%08X",
                        TITLE_ID, MARKETPLACE_CONTENT));
    }

    /**
     * installed tells which of the two places the entry came from: path is a folder when true and
     * a file when false.
     */
    static final class Package {
        /** File or folder name. */
        final String file;
        final String name;
        final boolean installed;
        final File path;

        Package(String file, String name, boolean installed, File path) {
            this.file = file;
            this.name = name;
            this.installed = installed;
            this.path = path;
        }
    }

    static List<Package> list(Context context) {
        SharedPreferences prefs = Storage.prefs(context);
        List<Package> out = new ArrayList<>();
        File[] installed = installed(context).listFiles(File::isDirectory);
        if (installed != null) {
            Arrays.sort(installed);
            for (File file : installed) {
                out.add(new Package(file.getName(),
                        prefs.getString(NAME_PREFIX + file.getName(), file.getName()), true, file));
            }
        }
        // The leading-dot filter hides the .part files that addOne writes while copying.
        File[] pending = pending(context).listFiles(
                f -> f.isFile() && !f.getName().startsWith("."));
        if (pending != null) {
            Arrays.sort(pending);
            for (File file : pending) {
                out.add(new Package(file.getName(),
                        prefs.getString(NAME_PREFIX + file.getName(), file.getName()), false, file));
            }
        }
        return out;
    }

    /**
     * Add a package from a picked file. A CON package is added as is; a zip
     * is unpacked and every package inside it is added. Returns the names of
     * the added packages, throws when nothing usable was found.
     */
    static List<String> add(Context context, Uri uri) throws IOException {
        // Only four bytes are sniffed, then the Uri is reopened, because those bytes are gone from
        // the first stream. A file shorter than four bytes leaves zeros, is treated as a single
        // package and is then rejected by addOne.
        byte[] magic = new byte[4];
        try (InputStream in = open(context, uri)) {
            readFully(in, magic);
        }
        boolean zip = magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
        List<String> added;
        if (zip) {
            added = addZip(context, uri);
        } else {
            try (InputStream in = open(context, uri)) {
                added = Collections.singletonList(
                        addOne(context, in, Storage.displayName(context, uri)));
            }
        }
        return added;
    }

    private static List<String> addZip(Context context, Uri uri) throws IOException {
        List<String> added = new ArrayList<>();
        String firstProblem = null;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(open(context, uri)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Entries are flattened to the text after the last slash. addOne reads the zip
                // stream, which ends at the end of the current entry.
                name = name.substring(name.lastIndexOf('/') + 1);
                try {
                    added.add(addOne(context, zip, name));
                } catch (IOException error) {
                    // Remember the first problem; a wrong-game one replaces it.
                    if (firstProblem == null || error.getMessage()
                            .equals(context.getString(R.string.dlc_other_game))) {
                        firstProblem = error.getMessage();
                    }
                }
            }
        }
        // Failing entries are skipped. The call fails only when none succeeded, using the kept
        // message or else the generic one.
        if (added.isEmpty()) {
            throw new IOException(firstProblem != null ? firstProblem
                    : context.getString(R.string.dlc_not_package));
        }
        return added;
    }

    private static String addOne(Context context, InputStream in, String defaultName)
            throws IOException {
        // Read and validate the header before anything is written.
        byte[] header = new byte[0x511];
        // 0x511 is 1297 bytes: the display-name field starts at 0x411 and spans 0x100 bytes, so
        // the header ends right after it.
        if (readFully(in, header) < header.length) {
            throw new IOException(context.getString(R.string.dlc_not_package));
        }
        String magic = new String(header, 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) {
            throw new IOException(context.getString(R.string.dlc_not_package));
        }
        // Both fields are big-endian. A valid container for another title or content type gets the
        // wrong-game message that addZip prefers.
        if (be32(header, 0x344) != MARKETPLACE_CONTENT || be32(header, 0x360) != TITLE_ID) {
            throw new IOException(context.getString(R.string.dlc_other_game));
        }
        // 0x100 bytes of UTF-16BE give 128 characters; the text is cut at the first NUL and
        // trimmed.
        String displayName = new String(header, 0x411, 0x100, StandardCharsets.UTF_16BE);
        int end = displayName.indexOf('\0');
        displayName = (end >= 0 ? displayName.substring(0, end) : displayName).trim();

        String name = defaultName;
        // A file name outside 1–42 characters of [A-Za-z0-9_.-], or one that begins with a dot and
        // so would be hidden from list(), is replaced by a hash of the header from 0x344 on. A hash
        // of -1 gives "DLC_FFFFFFFF", since %X prints negative ints unsigned.
        if (name == null || !name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,41}")) {
            name = String.format(Locale.ROOT, "DLC_%08X",
                    Arrays.hashCode(Arrays.copyOfRange(header, 0x344, 0x511)));
        }
        File directory = pending(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File target = new File(directory, name);
        // Copying goes to a dot-prefixed .part file that list() ignores, so an unfinished copy
        // never appears. The already-read header is written first, then the rest of the stream.
        File part = new File(directory, "." + name + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(header);
            byte[] buffer = new byte[1 << 20];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException error) {
            part.delete();
            throw error;
        }
        // Deleting first lets the rename replace a pending package of the same name.
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("cannot move the package into " + directory);
        }
        // The key uses the stored file name, matching the lookup in list(). An empty display name
        // stores the file name instead.
        Storage.prefs(context).edit()
                .putString(NAME_PREFIX + name, displayName.isEmpty() ? name : displayName)
                .apply();
        return displayName.isEmpty() ? name : displayName;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open");
        }
        return in;
    }

    /**
     * Returns the bytes read, which is fewer than the buffer length only when the stream ended
     * early.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    static void removeAll(Context context) {
        for (Package item : list(context)) {
            // deleteTree covers both cases, installed folders and pending files.
            CustomDrivers.deleteTree(item.path);
        }
    }

    private static int be32(byte[] buffer, int offset) {
        // Masking with 0xFF stops sign extension: bytes 00 00 00 02 give 2, and a byte 0x82
        // contributes 0x82 rather than −126.
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }
}
