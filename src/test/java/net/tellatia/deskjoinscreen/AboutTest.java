/*
 * Robolectric tests of the about dialog's bug report action and of the log content provider.
 * bugReport opens the dialog through openAbout, which checks its title and version text, then
 * presses the neutral button; the tests read the started chooser, the attached log URI and its
 * first line, and probe the provider with a path that leaves the log folder.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import deskjoin.device.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AboutTest extends AppTestBase {
    private void bugReport() {
        // The neutral button is the bug report action.
        openAbout().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.turn();
    }

    private AlertDialog openAbout() {
        Device.viewWithText(activity.getWindow().getDecorView(), "!").performClick();
        Device.turn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About DeskJoin Screen", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("DeskJoin Screen\nVersion 1.0 (1)\n"));
        return dialog;
    }

    @Test
    public void bugReportAttachesReadableLogFiles() throws IOException {
        DeskJoinLog.log("[Test] first line");
        bugReport();
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Allows one other activity start ahead of the chooser by taking the next one.
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND_MULTIPLE intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("DeskJoin Screen Android Bug Report - Version 1.0 (1)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Attached log files: 1"));
        List<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The attachment URI names today's log file, so the line logged above must have gone to
        // today's file.
        assertEquals("content://net.tellatia.deskjoinscreen.logs/"
                + DeskJoinLog.logFileName(java.time.LocalDate.now()), files.get(0).toString());
        try (InputStream stream = activity.getContentResolver().openInputStream(files.get(0))) {
            String first = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).readLine();
            // Accepts either of the two entries as the file's first line.
            assertTrue(first, first.endsWith("] [DeskJoin Screen][BugReport] email composition requested")
                    || first.endsWith("] [Test] first line"));
        }
    }

    @Test
    public void withoutAnEmailAppAToastNamesTheAddress() {
        // checkActivities(true) makes starting an activity that has no handler fail, as on a
        // device without an email app.
        shadowOf(activity.getApplication()).checkActivities(true);
        bugReport();
        assertEquals("No email app found. Contact support@reports.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerServesOnlyLogFiles() throws IOException {
        DeskJoinLog.log("[Test] a line");
        String base = "content://net.tellatia.deskjoinscreen.logs/";
        activity.getContentResolver().openInputStream(
                Uri.parse(base + DeskJoinLog.logFileName(java.time.LocalDate.now()))).close();
        try {
            // The encoded slashes decode to ../shared_prefs/deskjoin_screen.xml in the last path
            // segment, and the provider must refuse it instead of opening the preferences file.
            activity.getContentResolver().openInputStream(Uri.parse(base + "..%2Fshared_prefs%2Fdeskjoin_screen.xml"));
            throw new AssertionError("opened a file that is no log");
        } catch (FileNotFoundException expected) {
            // The message prefix shows the refusal came from LogFileProvider and not from a file
            // missing on disk.
            assertTrue(expected.getMessage().startsWith("No log file"));
        }
    }
}
