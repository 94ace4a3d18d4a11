/*
 * Records app log lines to logcat and, once initialized, appends them to one UTF-8 file per local
 * calendar day under the app's Logs folder. initialize must run first to set the shared directory
 * and rename legacy-named files; until then log, send and receive reach logcat only. The first
 * write of each day deletes files older than the five-day window. Shared state is changed under
 * the class lock, and file names are parsed back to dates to decide which files are listed, looked
 * up, pruned or migrated.
 */
package net.tellatia.deskjoinscreen;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Writes log lines to logcat and to local daily UTF-8 files. */
final class DeskJoinLog {
    private static final String TAG = "DeskJoin Screen";
    private static final String LOG_DIRECTORY = "Logs";
    private static final String LEGACY_LOG_FILE_PREFIX = "DeskJoinScreen-";
    private static final String LOG_FILE_PREFIX = "DeskJoinScreen-Android-";
    private static final String LOG_FILE_EXTENSION = ".log";
    private static final int LOG_RETENTION_DAYS = 5;

    private static final DateTimeFormatter LINE_TIMESTAMP =
            DateTimeFormatter.ofPattern("dd/MM HH:mm:ss", Locale.US);
    /**
     * STRICT resolving with the uuuu year rejects impossible dates such as a 31st in a 30-day
     * month, so such names never count as log files.
     */
    private static final DateTimeFormatter FILE_DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Set once by initialize; while null, writes skip the file step and logFiles returns an empty
     * list.
     */
    private static File directory;
    /**
     * Date of the last prune, so pruning runs at most once per calendar day; null means the next
     * write prunes.
     */
    private static LocalDate prunedForDate;

    private DeskJoinLog() {}

    static synchronized void initialize(Context context) {
        if (directory != null) {
            return;
        }
        directory = new File(context.getApplicationContext().getFilesDir(), LOG_DIRECTORY);
        // A failed mkdirs is only logged; directory stays set, so later appends fail and are
        // logged in write's catch.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "[DeskJoin Screen][Log] failed to create log directory path="
                    + directory.getAbsolutePath());
        }
        migrateLegacyLogFiles();
    }

    static void log(String message) {
        write(null, message);
    }

    static void send(String message) {
        write("Send", message);
    }

    static void receive(String message) {
        write("Receive", message);
    }

    static String format(String pattern, Object... arguments) {
        return String.format(Locale.US, pattern, arguments);
    }

    static String errorMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty()
                ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Sorting by name in descending order puts the newest date first among files that share a
     * prefix.
     */
    static synchronized List<File> logFiles() {
        if (directory == null) return List.of();
        File[] files = directory.listFiles(file -> file.isFile()
                && dateFromLogFileName(file.getName()) != null);
        if (files == null || files.length == 0) return List.of();
        Arrays.sort(files, (left, right) -> right.getName().compareTo(left.getName()));
        return new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Builds the path from the context rather than the directory field, so it works before
     * initialize; a name that is not prefix, ten-character date and .log returns null.
     */
    static File logFile(Context context, String fileName) {
        if (dateFromLogFileName(fileName) == null) return null;
        File file = new File(new File(context.getApplicationContext().getFilesDir(), LOG_DIRECTORY),
                fileName);
        return file.isFile() ? file : null;
    }

    static String logFileName(LocalDate date) {
        return LOG_FILE_PREFIX + FILE_DATE.format(date) + LOG_FILE_EXTENSION;
    }

    private static synchronized void write(String direction, String message) {
        Instant writtenAt = Instant.now();
        ZoneId zone = ZoneId.systemDefault();
        // For example, send("x") yields "[dd/MM HH:mm:ss] [Send] x", while log omits the bracketed
        // direction.
        String directionText = direction == null ? "" : "[" + direction + "] ";
        String line = "[" + LINE_TIMESTAMP.withZone(zone).format(writtenAt) + "] "
                + directionText + message;
        Log.i(TAG, line);
        if (directory == null) return;
        LocalDate today = writtenAt.atZone(zone).toLocalDate();
        // Pruning happens before the append, so today's file is never a candidate for deletion.
        if (!today.equals(prunedForDate)) {
            pruneExpiredFiles(today);
            prunedForDate = today;
        }
        File file = new File(directory, logFileName(today));
        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
        // Append mode opens or creates the day's file and adds the line without truncating earlier
        // lines.
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.write(data);
        } catch (IOException exception) {
            Log.e(TAG, "[DeskJoin Screen][Log] failed to append log file path="
                    + file.getAbsolutePath() + " error=" + errorMessage(exception), exception);
        }
    }

    private static void pruneExpiredFiles(LocalDate today) {
        File[] files = directory.listFiles();
        if (files == null) return;
        // With five retention days and today as day D, oldestDate is D-4, so files dated D-4
        // through D are kept and anything earlier is deleted.
        LocalDate oldestDate = today.minusDays(LOG_RETENTION_DAYS - 1L);
        for (File file : files) {
            LocalDate fileDate = dateFromLogFileName(file.getName());
            // Files whose names do not parse to a date are never deleted.
            if (fileDate == null || !fileDate.isBefore(oldestDate)) continue;
            if (!file.delete()) {
                Log.e(TAG, "[DeskJoin Screen][Log] failed to remove expired log path="
                        + file.getAbsolutePath());
            }
        }
    }

    private static void migrateLegacyLogFiles() {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            LocalDate date =
                    dateFromLogFileName(file.getName(), LEGACY_LOG_FILE_PREFIX);
            if (date == null) continue;
            File migrated = new File(directory, logFileName(date));
            // If a file with the new name already exists, the legacy file is left where it is.
            if (migrated.exists() || file.renameTo(migrated)) continue;
            Log.e(TAG, "[DeskJoin Screen][Log] failed to migrate legacy log path="
                    + file.getAbsolutePath());
        }
    }

    private static LocalDate dateFromLogFileName(String fileName) {
        LocalDate date = dateFromLogFileName(fileName, LOG_FILE_PREFIX);
        return date != null ? date : dateFromLogFileName(fileName, LEGACY_LOG_FILE_PREFIX);
    }

    private static LocalDate dateFromLogFileName(String fileName, String prefix) {
        if (!fileName.startsWith(prefix) || !fileName.endsWith(LOG_FILE_EXTENSION)) {
            return null;
        }
        int dateStart = prefix.length();
        int dateEnd = fileName.length() - LOG_FILE_EXTENSION.length();
        // Requires exactly ten date characters; a new-format name tested against the shorter
        // legacy prefix has "Android-" in that span and is rejected, so only true legacy names
        // migrate.
        if (dateEnd - dateStart != 10) return null;
        try {
            return LocalDate.parse(fileName.substring(dateStart, dateEnd), FILE_DATE);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }
}
