// Stand-in for the device's real-time clock: Robolectric's clock moves only in the steps the
// device stand-in turns it; this one also runs between the steps, at microsecond resolution.
package deskjoin.device;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealTimeClock extends ShadowPausedSystemClock {
    private static long lastStep;
    private static long stepStartNanos;
    private static long lastValue;

    @Implementation
    protected static synchronized long elapsedRealtimeNanos() {
        long step = ShadowPausedSystemClock.elapsedRealtimeNanos();
        long now = System.nanoTime();
        // Robolectric sets its clock back for each test.
        if (step < lastStep) lastValue = 0;
        if (step != lastStep) {
            lastStep = step;
            stepStartNanos = now;
        }
        lastValue = Math.max(lastValue, step + now - stepStartNanos);
        return lastValue;
    }
}
