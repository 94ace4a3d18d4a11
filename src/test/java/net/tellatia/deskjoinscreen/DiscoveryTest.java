/*
 * Runs the app against file-backed service records so that a simulated desktop can publish and
 * withdraw hosts. The test checks the list of computers: its sort order, merging of hosts that
 * share an id, leaving out a record the list does not show, ignoring the app's own record, and
 * deleting that own record when the app exits.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import deskjoin.desktop.DesktopSender;
import deskjoin.desktop.ServiceRecords;
import deskjoin.device.Device;
import deskjoin.device.FileNsdManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

/** The app and the desktop stand-in find each other through the NSD stand-in's records. */
@Config(shadows = FileNsdManager.class)
public class DiscoveryTest extends AppTestBase {
    /**
     * Reads the visible list as text, one "title | detail" line per row; each list child wraps a
     * row whose first two TextViews hold the name and the description.
     */
    private String rows() {
        LinearLayout list = (LinearLayout) ((android.widget.ScrollView) find(android.widget.ScrollView.class)).getChildAt(0);
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < list.getChildCount(); index++) {
            LinearLayout row = (LinearLayout) ((LinearLayout) list.getChildAt(index)).getChildAt(0);
            text.append(((TextView) row.getChildAt(0)).getText()).append(" | ")
                    .append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void desktopHostsAreListedSortedAndLeaveWhenWithdrawn() {
        // Clears records left by earlier tests so that only this test's hosts are found.
        for (File file : ServiceRecords.folder().listFiles()) file.delete();
        allowAndListen();
        desktop = new DesktopSender(line -> { });
        desktop.run("publish Zeta 2 2560 1440");
        // Alpha and Alpha-again share the id a1, so only one of them is listed, and the pattern
        // accepts either name.
        desktop.run("publish Alpha 1 3024 1964 a1");
        desktop.run("publish Alpha-again 1 3024 1964 a1");
        desktop.run("publish Tablet 3 2000 1200");
        await(() -> shows("2 computers available") && shows("Ready to extend"));
        assertTrue(rows(), rows().matches("Alpha(-again)? \\| macOS · 3024 × 1964\nZeta \\| Windows · 2560 × 1440\n"));
        assertTrue(logged("Bonjour ignore own service by name=DeskJoin Screen-"));
        desktop.run("withdraw Zeta");
        await(() -> shows("1 computer available"));
        // Both are withdrawn because it is not fixed which of the two was listed.
        desktop.run("withdraw Alpha");
        desktop.run("withdraw Alpha-again");
        await(() -> shows("Searching for your computer") && shows("No computers found"));
        // The app publishes exactly one record of its own, which Exit must delete.
        File[] own = ServiceRecords.folder().listFiles((dir, name) -> name.startsWith("DeskJoin Screen-"));
        assertEquals(1, own.length);
        Device.viewWithText(activity.getWindow().getDecorView(), "Exit").performClick();
        await(() -> !own[0].exists());
        assertFalse(shows("Tablet"));
    }
}
