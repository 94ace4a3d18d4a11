/*
 * Base class for Robolectric tests that run MainActivity end to end, with a DesktopSender driving
 * it over the network. Each test begins with cleared log state and a freshly set-up activity, and
 * closeApp closes the sender and tears the activity down. Helpers answer the Wi-Fi permission
 * prompt, read the listener's port from the log, connect the sender and stream a generated clip.
 * await polls any condition against an eight-second deadline, and the helpers wait on log text or
 * sender lines through it.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import deskjoin.desktop.DesktopSender;
import deskjoin.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts MainActivity on the device stand-in, as the launcher does, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = deskjoin.device.RealTimeClock.class)
public abstract class AppTestBase {
    /**
     * Drives the lifecycle; closeApp uses it to pause, stop and destroy.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** DeskJoinLog keeps its folder for the process; each test has a new files folder. */
    static void resetLog() throws ReflectiveOperationException {
        // The names must match DeskJoinLog's static fields exactly; a rename there makes
        // getDeclaredField throw and every test fail in setup. Nulling both drops what the logger
        // kept from an earlier test.
        for (String field : new String[] {"directory", "prunedForDate"}) {
            java.lang.reflect.Field declared = DeskJoinLog.class.getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(null, null);
        }
    }

    @Before
    public void startApp() throws Exception {
        // The reset comes before setup so the activity's first log writes see the cleared state.
        resetLog();
        Device.installDecoders();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.attachSurfaces(activity.getWindow().getDecorView());
    }

    @After
    public void closeApp() throws Exception {
        // The sender is closed first, while the activity still runs; it is null in tests that
        // never connected.
        if (desktop != null) desktop.close();
        // A test may destroy the activity itself, so a second destroy is skipped.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        Device.pause(50);
    }

    /** Answers the permission request as the user would. */
    protected void answerPermission(boolean allow) {
        // Only NEARBY_WIFI_DEVICES is answered, and the result is delivered straight to the
        // activity with request code 100.
        String[] permissions = {Manifest.permission.NEARBY_WIFI_DEVICES};
        // A denial grants nothing and delivers PERMISSION_DENIED; it does not revoke an earlier
        // grant.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(100, permissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Allows the permission and returns the receiver's TCP and UDP port once it listens. */
    protected int allowAndListen() {
        answerPermission(true);
        // Both the TCP listener and the UDP channel must be up before the port is read.
        await(() -> logged("TCP listener started") && logged("UDP Cursor] channel ready"));
        // The port comes from the log line: "TCP listener started port=50123" yields 50123, and
        // only the first match counts.
        Matcher port = Pattern.compile("TCP listener started port=(\\d+)").matcher(log());
        assertTrue(port.find());
        Device.announceWifi(activity);
        return Integer.parseInt(port.group(1));
    }

    protected void await(BooleanSupplier condition) {
        // Polls every 10 ms against the wall clock, for at most 8000 ms.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the message keeps the last 3000 characters of log, minus frame and
                // rtt lines that would crowd out the rest, plus the last 15 lines the sender
                // recorded.
                String log = log().replaceAll("(?m)^.*(Image Frame|rtt=).*\n", "");
                String said = desktop == null ? "" : String.join("\n", desktop.lines.subList(
                        Math.max(0, desktop.lines.size() - 15), desktop.lines.size()));
                throw new AssertionError("timed out; log ends:\n" + log.substring(Math.max(0, log.length() - 3000))
                        + "\ndesktop said:\n" + said);
            }
            Device.pause(10);
        }
        Device.turn();
    }

    /**
     * Rebuilt from every captured entry for the tag on each call, so logged sees lines written
     * since the last check.
     */
    protected static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeskJoin Screen")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    protected static boolean logged(String part) {
        return log().contains(part);
    }

    protected File logFolder() {
        return new File(activity.getFilesDir(), "Logs");
    }

    /**
     * Null until connect runs; closeApp and await both allow for that.
     */
    protected DesktopSender desktop;
    protected int port;

    protected void connect(String how) {
        port = allowAndListen();
        desktop = new DesktopSender(line -> { });
        // Connects over IPv6 loopback; how is appended as is, so it needs its own leading space.
        desktop.run("connect ::1 " + port + how);
        awaitDesktop("received Media Handshake Ready");
    }

    /** Connects, starts a session of the given size and codec, and streams until it renders. */
    protected void streaming(int width, int height, boolean h264, String flags) throws IOException {
        connect("");
        // h264 selects the codec word, and flags follow it, so an empty string adds nothing.
        desktop.run("start " + width + " " + height + (h264 ? " h264 " : " h265 ") + flags);
        desktop.run("stream " + clip(h264).getPath() + " 30 30");
        // Finishes only when the activity logs a rendered frame of exactly the requested size,
        // such as size=1280x720.
        await(() -> logged("first decoded frame rendered size=" + width + "x" + height));
    }

    protected void awaitDesktop(String part) {
        await(() -> desktopSaid(part));
    }

    protected boolean desktopSaid(String part) {
        return desktopLine(part) != null;
    }

    protected String desktopLine(String part) {
        // Scans under the list's own monitor and returns the first matching line, or null.
        synchronized (desktop.lines) {
            return desktop.lines.stream().filter(line -> line.contains(part)).findFirst().orElse(null);
        }
    }

    protected boolean shows(String text) {
        return Device.viewWithText(activity.getWindow().getDecorView(), text) != null;
    }

    protected <T extends View> T find(Class<T> type) {
        // Returns the first view of the type in the order Device.views yields them, or null.
        for (View view : Device.views(activity.getWindow().getDecorView())) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    protected static Object value(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the owner's runtime class, not
            // inherited ones; any failure becomes an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * A small Annex B stream: parameter sets and a key picture of about 2 KB, as a real one is,
     * then two small pictures.
     */
    protected static File clip(boolean h264) throws IOException {
        File file = File.createTempFile("clip", h264 ? ".h264" : ".h265");
        try (FileOutputStream output = new FileOutputStream(file)) {
            byte[][] nals = h264
                    ? new byte[][] {{0x67, 0x42, 0x00, 0x1f}, {0x68, (byte) 0xce}, {0x65, (byte) 0x88, 0x11},
                            {0x41, (byte) 0x9a, 0x22}, {0x41, (byte) 0x9a, 0x33}}
                    : new byte[][] {{0x40, 0x01, 0x0c}, {0x42, 0x01, 0x01}, {0x44, 0x01, (byte) 0xc1},
                            {0x26, 0x01, (byte) 0xaf, 0x11}, {0x02, 0x01, (byte) 0xd0, 0x22},
                            {0x02, 0x01, (byte) 0xd0, 0x33}};
            for (byte[] nal : nals) {
                // Each unit is preceded by a four-byte Annex B start code.
                output.write(new byte[] {0, 0, 0, 1});
                output.write(nal);
                // Adds 2000 filler bytes after the units this first-byte test selects; the rest
                // stay a few bytes long.
                if ((nal[0] & 0x7e) == 0x26 || nal[0] == 0x65) output.write("U".repeat(2000).getBytes());
            }
        }
        // Deleted when the test JVM exits, not when the test ends.
        file.deleteOnExit();
        return file;
    }
}
