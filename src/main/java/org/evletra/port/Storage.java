package org.evletra.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Where the launcher keeps things: its preferences, and the data folder that the game shares with
 * the user (config file, logs, DLC, and a disc image copied there by hand).
 */
final class Storage {
    private Storage() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /**
     * The app's external files folder, which a file manager reaches, or its internal files folder
     * when there is no external storage.
     */
    static File dataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The first .iso file in the data folder by name, in any case, or null. */
    static File localIso(Context context) {
        File[] isos = dataDir(context).listFiles(
                f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".iso"));
        if (isos == null || isos.length == 0) {
            return null;
        }
        Arrays.sort(isos);
        return isos[0];
    }

    /** The document's name from its provider, else the URI's last segment; never null. */
    static String displayName(Context context, Uri uri) {
        String name = query(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name != null) {
            return name;
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }

    /** The document's size in bytes, or -1 where the provider does not tell. */
    static long size(Context context, Uri uri) {
        String size = query(context, uri, OpenableColumns.SIZE);
        try {
            return size != null ? Long.parseLong(size) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String query(Context context, Uri uri, String column) {
        // A provider may refuse the query or lack the column; the callers then fall back.
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[] {column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
