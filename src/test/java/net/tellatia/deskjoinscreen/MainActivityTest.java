/*
 * Covers the waiting screen and the app lifecycle around it. The tests check what is shown before
 * any computer is found, how the answer to the local network permission decides whether networking
 * starts, where log lines are written, and that Exit shuts the receiver down. Each test starts
 * from the activity set up by the shared base class and reads the view tree, the app log or a
 * socket.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import deskjoin.device.Device;

import org.junit.Test;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;

public class MainActivityTest extends AppTestBase {
    private View root() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void waitingScreenShowsSearchingStateAndActions() {
        // The screen must stay on while waiting, so the keep-screen-on bit has to be set in the
        // window flags.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shows("Searching for your computer"));
        assertTrue(shows(activity.getString(R.string.instruction_download_desktop_app)));
        assertTrue(shows("No computers found"));
        assertTrue(shows("Searching for computers…"));
        assertTrue(shows("Exit"));
        assertTrue(shows("!"));
        // The logo must be laid out with a real width and be visible, not just be present in the
        // tree.
        DisplayLogoView logo = find(DisplayLogoView.class);
        assertTrue(logo.isShown() && logo.getWidth() > 0);
    }

    @Test
    public void deniedPermissionShowsErrorAndNothingListens() {
        answerPermission(false);
        // Gives the activity time to show the error after the denial, since nothing else signals
        // that it has appeared.
        Device.pause(300);
        TextView error = (TextView) Device.viewWithText(root(),
                "Local network permission is required to find your computer.");
        assertNotNull(error);
        assertEquals(android.graphics.Color.rgb(255, 100, 100), error.getCurrentTextColor());
        // With permission denied, network setup must never begin.
        assertFalse(logged("initialize network"));
    }

    @Test
    public void allowedPermissionStartsReceiverAndPublishes() {
        int port = allowAndListen();
        assertTrue(port > 0);
        await(() -> logged("Bonjour publish requested") && logged("Bonjour browse started"));
        // The log names the active network, which the test environment reports as Wi-Fi.
        assertTrue(logged("network=Wi-Fi("));
    }

    @Test
    public void logLinesReachTodaysFile() throws IOException {
        DeskJoinLog.log("[Test] line for the day file");
        // Log files are named by calendar date, so a line written today lands in today's file.
        java.io.File file = new java.io.File(logFolder(), DeskJoinLog.logFileName(LocalDate.now()));
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(text.contains("[Test] line for the day file\n"));
    }

    @Test
    public void exitStopsReceiverAndFinishes() throws Exception {
        int port = allowAndListen();
        Device.viewWithText(root(), "Exit").performClick();
        assertTrue(activity.isFinishing());
        await(() -> logged("Bonjour manager stopped"));
        // A successful connection would mean the listener outlived Exit; only a refused connection
        // lets the test pass.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            throw new AssertionError("still listening on " + port);
        } catch (IOException expected) {
            // The listener is closed.
        }
    }
}
