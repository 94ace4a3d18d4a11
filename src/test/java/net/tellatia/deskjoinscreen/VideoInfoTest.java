/*
 * Checks the video info overlay and the timing math behind its capture delay. The session tests
 * stream video, run a time sync and read the overlay text. The unit tests call the static helpers
 * that pull capture timestamps out of SEI data, turn those timestamps into a delay, and compute
 * and keep time sync samples.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import deskjoin.desktop.DesktopSender;

import org.junit.Test;

import java.io.IOException;

public class VideoInfoTest extends AppTestBase {
    /**
     * Returns the overlay text view only while it is visible, so null means the overlay is hidden.
     */
    private TextView overlay() {
        TextView info = (TextView) value(activity, "videoInfoText");
        return info.getVisibility() == View.VISIBLE ? info : null;
    }

    @Test
    public void overlayShowsCaptureDelayAfterTimeSync() throws IOException {
        streaming(1280, 720, true, "info timesync");
        await(() -> logged("Time Sync] completed samples=5"));
        await(() -> overlay() != null && overlay().getText().toString().matches("(?s).*Capture delay +[0-9.]+ ms"));
        String text = overlay().getText().toString();
        assertTrue(text, text.contains("Resolution  1280 x 720\nCodec       H.264 (HW)\nColor       4:2:0 / 8-bit\nTransport   TCP"));
        desktop.run("info off");
        await(() -> overlay() == null);
        desktop.run("info on");
        await(() -> overlay() != null);
        desktop.run("timesync");
        // Keeps only the origin part of the desktop's request line, which the app must echo in its
        // response.
        String origin = desktopLine("sent Time Sync Request").replaceAll(".*(origin=\\d+)", "$1");
        awaitDesktop("received Time Sync Response requestId=1 " + origin + " receive=");
        // A reply to a request id the app never sent is ignored.
        desktop.run("timesyncreply 99");
        await(() -> logged("Time Sync] response ignored requestId=99"));
    }

    @Test
    public void withoutTimeSyncTheDelayIsUnknown() throws IOException {
        streaming(1280, 720, false, "info");
        await(() -> overlay() != null && overlay().getText().toString().contains("Refresh"));
        // The first refresh value can be zero, so the test waits until a rate has been measured.
        await(() -> !overlay().getText().toString().contains("Refresh     0.0 FPS"));
        assertTrue(overlay().getText().toString().endsWith("Capture delay  N/A"));
    }

    @Test
    public void captureTimeIsReadFromTheSei() {
        byte[] unit = {0, 0, 0, 1, 0x65, (byte) 0x88};
        assertEquals(123_456_789L, VideoInfo.extractCaptureTimestampMicros(1,
                DesktopSender.withCaptureTime(unit, 1, 123_456_789L)));
        assertEquals(0x0000_0300_0000_0001L, VideoInfo.extractCaptureTimestampMicros(2,
                DesktopSender.withCaptureTime(unit, 2, 0x0000_0300_0000_0001L)));
        byte[] other = DesktopSender.withCaptureTime(unit, 1, 5L);
        // Changing one byte inside the SEI breaks its match, so no timestamp is read.
        other[8] = 'X';
        assertEquals(0L, VideoInfo.extractCaptureTimestampMicros(1, other));
        // A timestamp written with 1 is not read when 3 is asked for.
        assertEquals(0L, VideoInfo.extractCaptureTimestampMicros(3, DesktopSender.withCaptureTime(unit, 1, 5L)));
    }

    @Test
    public void captureDelayIsBoundedAndNeedsTheOffset() {
        // The two times are 20,000 µs apart, and the 3,000 µs offset adds 3 ms, giving 23 ms.
        assertEquals(23.0, VideoInfo.captureDelayMillis(4_980_000, 5_000_000, true, 3_000), 0.0);
        assertTrue(Double.isNaN(VideoInfo.captureDelayMillis(4_980_000, 5_000_000, false, 3_000)));
        // A capture time later than the receipt time gives a negative delay, which is reported as
        // NaN.
        assertTrue(Double.isNaN(VideoInfo.captureDelayMillis(5_000_000, 4_980_000, true, 0)));
        // A gap of just over 60 s is outside the accepted range.
        assertTrue(Double.isNaN(VideoInfo.captureDelayMillis(1, 60_000_002, true, 0)));
        // A difference that would overflow also gives NaN.
        assertTrue(Double.isNaN(VideoInfo.captureDelayMillis(1, Long.MAX_VALUE, true, 10)));
    }

    @Test
    public void timeSyncChecksSamplesAndKeepsTheBest() {
        // The offset is ((5100 − 1000) + (5200 − 1400)) / 2 = 3950, and the round trip is (1400 −
        // 1000) − (5200 − 5100) = 300.
        TimeSync.Sample sample = TimeSync.calculate(1000, 5100, 5200, 1400);
        assertEquals(3950, sample.senderMinusReceiverMicros);
        assertEquals(300, sample.roundTripMicros);
        // A sender send time earlier than its receive time gives no sample.
        assertNull(TimeSync.calculate(1000, 5200, 5100, 1400));
        // The sender's 500 µs of processing is longer than the 400 µs round trip.
        assertEquals("sender-processing-exceeds-round-trip", TimeSync.invalidReason(1000, 5000, 5500, 1400));
        assertEquals("receiver-response-before-request", TimeSync.invalidReason(1000, 5000, 5000, 900));
        TimeSync.Accumulator samples = new TimeSync.Accumulator(2);
        assertTrue(samples.add(TimeSync.calculate(0, 10, 10, 500)));
        assertTrue(samples.add(sample));
        // With room for two samples, a third is refused even though its 50 µs round trip is
        // shorter; the best sample kept has a round trip of 300.
        assertFalse(samples.add(TimeSync.calculate(0, 10, 10, 50)));
        assertTrue(samples.isComplete());
        assertEquals(300, samples.bestSample().roundTripMicros);
    }
}
