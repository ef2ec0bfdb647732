/*
 * Acts as a document provider for Robolectric tests. register points it at a folder in the cache
 * and installs it under a fixed authority, and file writes documents into that folder. uri and
 * picked build the content URIs and picker results that name those documents. query and openFile
 * map each URI back to a file through its last path segment, so they find only what file has
 * written. insert, update and delete change nothing.
 */
package org.evletra.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The tests' document provider, as a file picker's would be: it serves the files of one folder
 * under ids ("id:" and the name) and tells each one's name and size.
 */
public class Docs extends ContentProvider {
    private static final String AUTHORITY = "org.evletra.port.test.docs";
    /**
     * Static, so the helpers and the provider instance Robolectric creates share one folder. It is
     * null until register runs.
     */
    static File dir;

    static void register() {
        // In the app's cache folder, which the host deletes after each test.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs");
        dir.mkdirs();
        // Creates the provider and binds it to AUTHORITY, so the URIs built by uri resolve through
        // this class.
        Robolectric.setupContentProvider(Docs.class, AUTHORITY);
    }

    static File file(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static Uri uri(String name) {
        // The path is doc/ followed by "id:" and the name, for example doc/id:game.iso.
        return Uri.parse("content://" + AUTHORITY + "/doc/id:" + name);
    }

    /** What a picker hands back for the named document. */
    static Intent picked(String name) {
        // Both grant flags are set, as on a picker's result, so the launcher can take a
        // persistable read permission for the document.
        return new Intent().setData(uri(name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static File of(Uri uri) {
        // substring(3) drops the "id:" prefix, so id:game.iso gives game.iso in dir.
        return new File(dir, uri.getLastPathSegment().substring(3));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        File file = of(uri);
        // Only the columns asked for are filled: DISPLAY_NAME gets the file name, SIZE gets its
        // length in bytes, and any other column gets null. The row is added even for a missing
        // file, whose length() is 0.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                    : projection[i].equals(OpenableColumns.SIZE) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Read-only whatever mode is asked for. A missing file makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(of(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
