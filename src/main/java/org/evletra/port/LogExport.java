package org.evletra.port;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Gathers the game's log files into one zip in the data folder, where the user can reach it. */
final class LogExport {
    private LogExport() {
    }

    /** Returns the zip's path; throws when the data folder holds no log file yet. */
    static String export(Context context) throws IOException {
        File dir = Storage.dataDir(context);
        File[] logs = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".log"));
        if (logs == null || logs.length == 0) {
            throw new IOException(context.getString(R.string.logs_none));
        }
        Arrays.sort(logs);
        // Named with the date and time, so each export makes a new file.
        File zip = new File(dir, "logs-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date()) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File log : logs) {
                out.putNextEntry(new ZipEntry(log.getName()));
                Files.copy(log.toPath(), out);
                out.closeEntry();
            }
        }
        return zip.getAbsolutePath();
    }
}
