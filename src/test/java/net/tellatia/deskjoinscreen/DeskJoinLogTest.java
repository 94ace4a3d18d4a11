/*
 * Robolectric tests of DeskJoinLog's file handling in the app's Logs folder: renaming files with
 * the legacy name, deleting a file five days old, listing with today's file first, and resolving
 * only dated names that exist. Each test resets the logger's static state and creates the folder
 * before placing files in it.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeskJoinLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void clearLogState() throws Exception {
        // Shares AppTestBase's reset, since the logger keeps static state between tests.
        AppTestBase.resetLog();
        folder = new File(context.getFilesDir(), "Logs");
        folder.mkdirs();
    }

    private File create(String name) throws IOException {
        File file = new File(folder, name);
        // Fails the test if the file already exists, catching a leftover from an earlier test.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void keepsFiveDaysAndMigratesLegacyNames() throws IOException {
        LocalDate today = LocalDate.now();
        // Built with the legacy pattern; initialize is expected to rename it to yesterday's
        // current name.
        File legacy = create("DeskJoinScreen-" + today.minusDays(1) + ".log");
        File oldest = create(DeskJoinLog.logFileName(today.minusDays(4)));
        File expired = create(DeskJoinLog.logFileName(today.minusDays(5)));
        File other = create("notes.txt");

        DeskJoinLog.initialize(context);
        DeskJoinLog.log("first line today");

        assertFalse(legacy.exists());
        assertTrue(new File(folder, DeskJoinLog.logFileName(today.minusDays(1))).exists());
        assertTrue(oldest.exists());
        assertFalse(expired.exists());
        assertTrue(other.exists());
        List<File> files = DeskJoinLog.logFiles();
        assertEquals(DeskJoinLog.logFileName(today), files.get(0).getName());
        // Three remain: today's file from the log call, the renamed legacy one and the
        // four-day-old one; notes.txt is not counted.
        assertEquals(3, files.size());
    }

    @Test
    public void legacyFileStaysWhenCurrentNameExists() throws IOException {
        LocalDate day = LocalDate.now().minusDays(2);
        File legacy = create("DeskJoinScreen-" + day + ".log");
        create(DeskJoinLog.logFileName(day));
        DeskJoinLog.initialize(context);
        // The legacy file stays when a file already has its current name.
        assertTrue(legacy.exists());
        assertEquals(2, DeskJoinLog.logFiles().size());
    }

    @Test
    public void logFileResolvesOnlyDatedNames() throws IOException {
        String name = DeskJoinLog.logFileName(LocalDate.now());
        create(name);
        assertEquals(name, DeskJoinLog.logFile(context, name).getName());
        // A path with directory parts resolves to null.
        assertNull(DeskJoinLog.logFile(context, "../shared_prefs/deskjoin_screen.xml"));
        // A well-formed dated name with no file on disk also resolves to null.
        assertNull(DeskJoinLog.logFile(context, DeskJoinLog.logFileName(LocalDate.now().minusDays(1))));
    }
}
