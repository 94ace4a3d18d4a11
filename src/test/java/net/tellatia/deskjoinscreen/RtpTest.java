package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import deskjoin.device.Device;

import org.junit.Test;

import java.io.IOException;

/** RTP v2 through the stand-in for the deskjoin_webrtc library; runs in a JVM of its own. */
public class RtpTest extends AppTestBase {
    @Test
    public void rtpSessionCarriesVideoCursorAndInput() throws IOException {
        assertTrue(WebRTCMediaReceiver.isAvailable());
        streaming(1280, 720, true, "info rtp");
        awaitDesktop("received Request Key Frame through RTP");
        // Pictures without parameter sets decode too.
        await(() -> logged("pFramesBefore=2 codec=H264"));
        await(() -> ((TextView) value(activity, "videoInfoText")).getText().toString().contains("Transport   RTP"));
        desktop.run("tcpcursor 0.3 0.3");
        await(() -> value(find(CursorOverlayView.class), "normalizedX").equals(0.3f));
        Device.gesture(activity, "tap", new float[] {0, 900, 500});
        awaitDesktop("received Pointer Input via RTP sequence=2 event=Left Mouse Up x=0.3000 y=0.3000 button=1");
    }

    @Test
    public void lostRtpLinkFallsBackToTcpMedia() throws IOException {
        streaming(1280, 720, true, "rtp");
        awaitDesktop("RTP link connected");
        desktop.run("rtpclose");
        await(() -> logged("transport unavailable; using dedicated TCP media"));
        // Frames on the TCP media connection are taken only after the fallback.
        await(() -> log().split("\\[TCP Media\\] receive packetType=Image Frame frameType=I Frame", -1).length > 2);
    }
}
