package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import deskjoin.device.Device;

import org.junit.Test;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** RTP v2 through the stand-in for the deskjoin_webrtc library; runs in a JVM of its own. */
public class RtpTest extends AppTestBase {
    @Test
    public void rtpSessionCarriesVideoCursorAndInput() throws IOException {
        assertTrue(WebRTCMediaReceiver.isAvailable());
        streaming(1280, 720, true, "info rtp");
        awaitDesktop("received Request Key Frame through RTP");
        // Pictures without parameter sets decode too.
        await(() -> logged("pFramesBefore=2 codec=H264"));
        // The info overlay names the transport in use; the text is read from the activity's
        // private field.
        await(() -> ((TextView) value(activity, "videoInfoText")).getText().toString().contains("Transport   RTP"));
        desktop.run("tcpcursor 0.3 0.3");
        await(() -> value(find(CursorOverlayView.class), "normalizedX").equals(0.3f));
        Device.gesture(activity, "tap", new float[] {0, 900, 500});
        // The tap travels back over RTP and uses the cursor position set just before it.
        awaitDesktop("received Pointer Input via RTP sequence=2 event=Left Mouse Up x=0.3000 y=0.3000 clickCount=1");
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

    @Test
    public void closeEndsAWaitForTheLink() throws Exception {
        Inet6Address loopback = (Inet6Address) InetAddress.getByName("::1");
        List<Socket> queued = new ArrayList<>();
        // A desktop that accepts nothing: once its queue is full, connecting to it waits.
        try (ServerSocket desktopSide = new ServerSocket(0, 1, loopback)) {
            try {
                while (true) {
                    queued.add(new Socket());
                    // Each connect gets 300 ms; the first timeout shows the queue is full and ends
                    // the loop.
                    queued.get(queued.size() - 1).connect(desktopSide.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                // The queue is full.
            }
            WebRTCMediaReceiver media = WebRTCMediaReceiver.create(loopback, loopback, "h264",
                    new WebRTCMediaReceiver.Listener() {
                        public void onVideoFrame(byte[] payload, byte[] sets, long time, boolean key) { }

                        public void onMouseFrame(byte[] payload) { }

                        public void onFailure(String reason) { }
                    });
            // The offer line carries the desktop's port, so the receiver tries to connect into the
            // full queue and blocks.
            media.answerOffer("a=x-deskjoin-port:" + desktopSide.getLocalPort());
            Thread wait = new Thread(media::waitUntilReady);
            wait.start();
            Device.pause(300);
            // After 300 ms the waiting thread must still be blocked, which shows the wait is real.
            assertTrue(wait.isAlive());
            Thread close = new Thread(media::close);
            close.start();
            // Close must return within two seconds and must also release the waiting thread.
            close.join(2000);
            assertFalse(close.isAlive());
            wait.join(2000);
            assertFalse(wait.isAlive());
        } finally {
            // The queued client sockets are closed even if an assertion failed.
            for (Socket socket : queued) socket.close();
        }
    }
}
