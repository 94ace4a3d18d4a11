package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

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
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts MainActivity on the device stand-in, as the launcher does, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** DeskJoinLog keeps its folder for the process; each test has a new files folder. */
    static void resetLog() throws ReflectiveOperationException {
        for (String field : new String[] {"directory", "prunedForDate"}) {
            java.lang.reflect.Field declared = DeskJoinLog.class.getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(null, null);
        }
    }

    @Before
    public void startApp() throws Exception {
        resetLog();
        Device.installDecoders();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.attachSurfaces(activity.getWindow().getDecorView());
    }

    @After
    public void closeApp() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        Device.pause(50);
    }

    /** Answers the permission request as the user would. */
    protected void answerPermission(boolean allow) {
        String[] permissions = {Manifest.permission.NEARBY_WIFI_DEVICES};
        if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(100, permissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Allows the permission and returns the receiver's TCP and UDP port once it listens. */
    protected int allowAndListen() {
        answerPermission(true);
        await(() -> logged("TCP listener started") && logged("UDP Cursor] channel ready"));
        Matcher port = Pattern.compile("TCP listener started port=(\\d+)").matcher(log());
        assertTrue(port.find());
        Device.announceWifi(activity);
        return Integer.parseInt(port.group(1));
    }

    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Device.pause(10);
        }
        Device.turn();
    }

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
}
