/*
 * Manages GPU driver packages kept under the app's files directory. install() streams a picked zip
 * into a staging folder, keeps only the library that meta.json names, then renames the folder into
 * place under an id derived from the driver name. list() and find() rebuild Driver records from
 * those folders through read(), which returns null for any folder whose meta.json fails to parse
 * or whose library file is absent, so such folders are skipped silently. Entry names pass
 * safeName() before they become paths, and deleteTree() serves staging cleanup, removal and
 * DlcPackages.
 */
package org.evletra.port;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPU drivers installed from adrenotools packages: a zip with the driver's
 * .so and a meta.json.
 *
 * Unpacked under gpu/custom/<id>/, referenced as "custom:<id>".
 */
final class CustomDrivers {
    /**
     * find() accepts only values carrying this prefix; the text after it is taken as the folder
     * name under root().
     */
    static final String PREFIX = "custom:";

    /** Upper bound for one extracted entry. */
    private static final long MAX_ENTRY_BYTES = 256L << 20;

    private CustomDrivers() {
    }

    static final class Driver {
        final String id;
        final String name;
        /** driverVersion from meta.json; blank if the package had none. */
        final String version;
        final String library;
        final File folder;

        Driver(String id, String name, String version, String library, File folder) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.library = library;
            this.folder = folder;
        }

        /**
         * A blank version gives just the name; otherwise name "X" with version "1.2" gives "X
         * (1.2)".
         */
        String label() {
            return version.isEmpty() ? name : name + " (" + version + ")";
        }
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu/custom");
    }

    static List<Driver> list(Context context) {
        List<Driver> drivers = new ArrayList<>();
        // Only subfolders count. A missing or unreadable root yields null and so an empty list.
        // Sorting gives a stable order by path.
        File[] folders = root(context).listFiles(File::isDirectory);
        if (folders == null) {
            return drivers;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            Driver driver = read(folder);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    static Driver find(Context context, String gpu) {
        if (gpu == null || !gpu.startsWith(PREFIX)) {
            return null;
        }
        String id = gpu.substring(PREFIX.length());
        // Rejecting separators and dot names keeps the id from resolving to anything outside the
        // root folder.
        if (!safeName(id)) {
            return null;
        }
        return read(new File(root(context), id));
    }

    private static Driver read(File folder) {
        try {
            JSONObject meta = new JSONObject(new String(
                    Files.readAllBytes(new File(folder, "meta.json").toPath()),
                    StandardCharsets.UTF_8));
            String library = meta.optString("libraryName", "");
            // The library must be a plain name of an existing file inside the folder, so every
            // returned Driver points at a real file.
            if (!safeName(library) || !new File(folder, library).isFile()) {
                return null;
            }
            // A missing or blank name falls back to the folder name.
            String name = meta.optString("name", folder.getName()).trim();
            return new Driver(folder.getName(),
                    name.isEmpty() ? folder.getName() : name,
                    meta.optString("driverVersion", "").trim(),
                    library, folder);
        } catch (IOException | JSONException error) {
            return null;
        }
    }

    /**
     * Unpack an adrenotools package zip and return the installed driver.
     * Throws a user-readable message.
     */
    static Driver install(Context context, Uri source) throws IOException {
        // Staging sits beside the installed drivers, so the final renameTo moves within one
        // folder. Its leading dot can never come out of idOf, so no driver id equals it. Leftovers
        // from an earlier run are cleared first.
        File staging = new File(root(context), ".installing");
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new IOException("cannot create " + staging);
        }
        try {
            List<String> libraries = new ArrayList<>();
            byte[] metaBytes = null;
            try (InputStream input = context.getContentResolver().openInputStream(source);
                 ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Only the last path segment is used, so nested entries are flattened. A later
                    // entry with the same base name overwrites the earlier file.
                    String basename = new File(entry.getName()).getName();
                    if (basename.equals("meta.json")) {
                        // meta.json is held in memory, capped by readAll, and written to disk only
                        // after it parses and names a present library.
                        metaBytes = readAll(zip);
                    } else if (basename.endsWith(".so") && safeName(basename)) {
                        copy(zip, new File(staging, basename));
                        libraries.add(basename);
                    }
                }
            }
            if (metaBytes == null) {
                throw new IOException("no meta.json (not an adrenotools driver package)");
            }
            JSONObject meta;
            try {
                meta = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
            } catch (JSONException error) {
                throw new IOException("meta.json does not read: " + error.getMessage());
            }
            String library = meta.optString("libraryName", "");
            // libraryName must equal one of the extracted .so base names. An absent key leaves it
            // empty, which can never match because safeName refuses empty names.
            if (!libraries.contains(library)) {
                throw new IOException("the package has no " + library);
            }
            // Keep only the driver library itself.
            for (String basename : libraries) {
                if (!basename.equals(library)) {
                    new File(staging, basename).delete();
                }
            }
            try (FileOutputStream output = new FileOutputStream(new File(staging, "meta.json"))) {
                output.write(metaBytes);
            }
            String name = meta.optString("name", "").trim();
            // For example, name "My GPU 2 (beta)" gives id "my-gpu-2-beta". A package whose name
            // maps to an existing id replaces that folder.
            String id = idOf(name.isEmpty() ? library : name);
            File target = new File(root(context), id);
            deleteTree(target);
            if (!staging.renameTo(target)) {
                throw new IOException("cannot move the driver to " + target);
            }
            // Re-reading applies the same checks list() uses to the folder now in place.
            Driver driver = read(target);
            if (driver == null) {
                throw new IOException("the installed driver does not read");
            }
            return driver;
        } finally {
            // After a successful rename, staging no longer exists, so this only removes partial
            // work after a failure.
            deleteTree(staging);
        }
    }

    static void remove(Driver driver) {
        deleteTree(driver.folder);
    }

    /** Folder-safe id from any text. */
    private static String idOf(String text) {
        // Runs of other characters become one hyphen, then leading hyphens or dots and trailing
        // hyphens are cut. The 48-character cut comes after that, so it can leave a trailing
        // hyphen. Text with no usable characters gives "driver".
        String id = text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^[-.]+|-+$", "");
        if (id.length() > 48) {
            id = id.substring(0, 48);
        }
        return id.isEmpty() ? "driver" : id;
    }

    /** True if the name is a plain file name (zip entries can carry ../ paths). */
    private static boolean safeName(String name) {
        return name != null
                && !name.isEmpty()
                && name.length() <= 128
                && !name.contains("/")
                && !name.contains("\\")
                && !name.equals(".")
                && !name.equals("..");
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        int n;
        while ((n = input.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
            // The check follows each write, so the error comes once more than 1,048,576 bytes have
            // been buffered.
            if (buffer.size() > (1 << 20)) {
                throw new IOException("meta.json is too large");
            }
        }
        return buffer.toByteArray();
    }

    private static void copy(InputStream input, File target) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] chunk = new byte[256 * 1024];
            long written = 0;
            int n;
            while ((n = input.read(chunk)) > 0) {
                written += n;
                // The check precedes the write, so a file on disk never exceeds MAX_ENTRY_BYTES
                // (268,435,456 bytes). A partial file stays in staging for the caller's cleanup.
                if (written > MAX_ENTRY_BYTES) {
                    throw new IOException(target.getName() + " is too large");
                }
                output.write(chunk, 0, n);
            }
        }
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because a folder must be empty before it can be deleted; the delete
        // result is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
