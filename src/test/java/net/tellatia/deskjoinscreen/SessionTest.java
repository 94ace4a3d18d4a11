/*
 * Runs control sessions between the simulated desktop and the live app over loopback. The tests
 * cover control commands and their replies, data ignored on a connection that has no assigned
 * role, letterboxing of TCP media video, and the return to waiting on stop. They also cover an
 * H.265 session whose handshake opens before the offer, key frame requests after a bad frame, key
 * frames held until parameter sets arrive, and cursor updates sent by UDP, by TCP and as a custom
 * image.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import deskjoin.device.Device;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/** The desktop stand-in drives a session against the running app. */
public class SessionTest extends AppTestBase {
    @Test
    public void controlConnectionAnswersCommands() {
        connect("");
        // Sent back to back, the three commands are answered in the order awaited: the legacy
        // echo, the pong, then a refused start request.
        desktop.run("ping");
        desktop.run("legacyping");
        desktop.run("requeststart");
        awaitDesktop("received legacy ping echo bytes=2");
        awaitDesktop("received Pong");
        awaitDesktop("received Request Start Rejected");
        desktop.run("bad");
        // A malformed command is refused, with the reason in the log, rather than closing the
        // session.
        await(() -> logged("result=Rejected reason=invalid-payload"));
        desktop.run("start 1280 720 h264");
        await(() -> logged("client ready size=1280x720"));
        desktop.run("requeststop");
        await(() -> logged("server stop requested; receiver session stopped"));
    }

    @Test
    public void connectionOtherThanControlIsIgnored() throws IOException {
        connect("");
        // Opens a second TCP connection to the same port alongside the established control
        // connection.
        try (java.net.Socket other = new java.net.Socket("::1", port)) {
            // Builds a 40-byte packet: the length and a tag in big-endian order, three
            // little-endian fields, and zeros for the rest; the app must log this packet and drop
            // it.
            new java.io.DataOutputStream(other.getOutputStream()).write(ByteBuffer.allocate(40)
                    .putInt(40).putInt(0x53435243).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(0x42445343).putInt(2).putInt(5).array());
            await(() -> logged("ignored packetType=Control Command from unassigned TCP connection"));
        }
        // No pong means the stray packet was not handled as a control command.
        assertFalse(desktopSaid("received Pong"));
    }

    @Test
    public void tcpMediaVideoIsLetterboxedAndStopReturnsToWaiting() throws IOException {
        streaming(1024, 768, true, "");
        await(() -> !shows("Searching for your computer"));
        SurfaceView surface = find(SurfaceView.class);
        // 1024 × 768 is 4:3, so scaling it by 1080 / 768 gives 1440 × 1080.
        await(() -> surface.getLayoutParams().width == 1440 && surface.getLayoutParams().height == 1080);
        desktop.run("stop");
        await(() -> shows("Searching for your computer"));
    }

    @Test
    public void h265OpenBeforeOfferStillStreams() throws IOException {
        port = allowAndListen();
        desktop = new deskjoin.desktop.DesktopSender(line -> { });
        // openfirst makes the desktop open the media channel before the start offer, which the app
        // logs as a pending open.
        desktop.run("connect ::1 " + port + " openfirst");
        awaitDesktop("received Media Handshake Ready");
        assertTrue(logged("handshake=Open pending"));
        desktop.run("start 1280 720 h265");
        desktop.run("stream " + clip(false).getPath() + " 30 30");
        await(() -> logged("first decoded frame rendered size=1280x720 codec=H265"));
    }

    @Test
    public void badFrameAsksForKeyFrame() throws IOException {
        streaming(1280, 720, true, "");
        desktop.run("badframe");
        awaitDesktop("received Request Key Frame");
        awaitDesktop("restarting from the key frame");
    }

    @Test
    public void keyFrameHeldForParameterSetsIsNotReplayedOnANewSurface() throws IOException {
        connect("");
        desktop.run("start 1280 720 h264");
        File clip = clip(true);
        byte[] stream = java.nio.file.Files.readAllBytes(clip.toPath());
        try (FileOutputStream output = new FileOutputStream(clip)) {
            // Puts a short key-frame unit with no parameter sets ahead of the clip, so the app has
            // to buffer that unit.
            output.write(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 0x11});
            output.write(stream);
        }
        desktop.run("stream " + clip.getPath() + " 30 30");
        await(() -> logged("first decoded frame rendered size=1280x720"));
        assertTrue(logged("buffered H264 key frame"));
        // Attaching the surfaces again makes the decoder start a second time.
        Device.attachSurfaces(activity.getWindow().getDecorView());
        await(() -> log().split("decoder started codec=H264", -1).length > 2);
        // The held key frame must not be decoded again on the new surface.
        assertFalse(logged("decoding buffered"));
    }

    /** A cursor state datagram as the desktop sends it, from the given local address. */
    private void udpCursor(String from, int sequence, float x) throws IOException {
        // Binding to the given local address sets the source address that the app checks.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            // A 32-byte big-endian packet; the x position is sent in millionths, so 0.4 becomes
            // 400000.
            byte[] packet = ByteBuffer.allocate(32).putInt(32).putInt(0x53435255).putInt(0x444A4352)
                    .putInt(1).putInt(sequence).putInt(1).putInt(Math.round(x * 1e6f)).putInt(250000).array();
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(from), port));
        }
    }

    @Test
    public void cursorStatesMoveTheArrowAndImageReplacesIt() throws Exception {
        streaming(1280, 720, true, "");
        CursorOverlayView cursor = find(CursorOverlayView.class);
        desktop.run("cursor 0.25 0.75");
        // The UDP cursor path sets both position and visibility, and with no image the default
        // arrow is kept.
        await(() -> value(cursor, "normalizedX").equals(0.25f) && value(cursor, "cursorVisible").equals(true));
        assertNull(value(cursor, "cursorBitmap"));
        desktop.run("tcpcursor 0.5 0.5");
        await(() -> value(cursor, "normalizedX").equals(0.5f));
        File png = File.createTempFile("cursor", ".png");
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(16, 24, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(png)) {
            image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output);
        }
        // The image is sent with a hot spot of 2, 3; the stored point height of 24 equals the
        // bitmap height.
        desktop.run("cursorimage " + png.getPath() + " 2 3");
        await(() -> logged("dataType=Cursor Image revision=1"));
        assertNotNull(value(cursor, "cursorBitmap"));
        assertEquals(2f, (float) value(cursor, "cursorHotSpotX"), 0f);
        assertEquals(24f, (float) value(cursor, "cursorPointHeight"), 0f);
    }

    @Test
    public void udpCursorFromOtherAddressOrOlderSequenceIsDropped() throws Exception {
        streaming(1280, 720, true, "");
        CursorOverlayView cursor = find(CursorOverlayView.class);
        udpCursor("::1", 10, 0.4f);
        await(() -> value(cursor, "normalizedX").equals(0.4f));
        // Sequence 9 is older than the 10 already applied, so it is dropped.
        udpCursor("::1", 9, 0.9f);
        // A newer sequence from another address is dropped as well, and is logged as an unassigned
        // endpoint.
        udpCursor("127.0.0.1", 11, 0.8f);
        await(() -> logged("reason=unassigned-endpoint"));
        // The pause lets any wrongly accepted update reach the overlay before the check runs.
        Device.pause(200);
        assertEquals(0.4f, value(cursor, "normalizedX"));
    }
}
