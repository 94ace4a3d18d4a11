// Stand-in for the Android device: starts the app's MainActivity under Robolectric as a program.
package deskjoin.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs DeviceSession, the one Robolectric "test" that is the device, then ends the process. */
public final class DeviceLauncher {
    private DeviceLauncher() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("device failed: " + failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
