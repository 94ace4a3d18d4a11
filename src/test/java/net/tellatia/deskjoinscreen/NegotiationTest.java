/*
 * Drives video negotiation end to end. A simulated desktop finds the app through its published
 * record and sends an offer, and the test follows the message exchange from the desktop's side. It
 * checks the accept path through probe, ready and commit, the rejection of offers the decoder
 * cannot take, an abort when the streamed size differs from the accepted one, and the timeout when
 * no commit arrives.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;

@Config(shadows = deskjoin.device.FileNsdManager.class)
public class NegotiationTest extends AppTestBase {
    /** The desktop finds the app by its record, as a user's desktop would. */
    private void negotiate(String offer) {
        // Clears stale records so that the desktop can only find the app from this run.
        for (java.io.File file : deskjoin.desktop.ServiceRecords.folder().listFiles()) file.delete();
        port = allowAndListen();
        // The desktop looks for the record, so the record must exist before the negotiate command
        // is sent.
        await(() -> logged("Bonjour publish succeeded"));
        desktop = new deskjoin.desktop.DesktopSender(line -> { });
        desktop.run("negotiate " + offer);
    }

    @Test
    public void decodableOfferGoesThroughToCommit() throws IOException {
        negotiate("extend 1920 1080 60 h265");
        awaitDesktop("\"type\":\"VideoAccept\"");
        awaitDesktop("sent Start Client");
        awaitDesktop("\"type\":\"VideoProbeReady\"");
        desktop.run("stream " + clip(false).getPath() + " 30 30");
        awaitDesktop("\"type\":\"VideoReady\"");
        awaitDesktop("\"type\":\"VideoCommitAck\"");
        await(() -> !shows("Searching for your computer"));
        assertFalse(logged("decode failed"));
    }

    @Test
    public void offersBeyondTheDecodersOrNotMainAreRejected() {
        // 3840 × 2160 is beyond what the app advertises, so the offer is refused before any client
        // start.
        negotiate("extend 3840 2160 60 h265");
        awaitDesktop("\"type\":\"VideoReject\"");
        // Clearing the lines keeps the next wait from matching the first rejection.
        desktop.lines.clear();
        desktop.run("negotiate mirror 1280 720 30 h264 tcp high");
        awaitDesktop("\"type\":\"VideoReject\"");
        assertFalse(desktopSaid("sent Start Client"));
    }

    @Test
    public void anotherSizeAfterAcceptAborts() throws IOException {
        negotiate("extend 1280 720 30 h264");
        awaitDesktop("\"type\":\"VideoProbeReady\"");
        // The stream carries 1024 × 768 although 1280 × 720 was accepted, which must abort with
        // unexpected_format.
        desktop.run("stream " + clip(true).getPath() + " 30 30 1024x768");
        awaitDesktop("\"reason\":\"unexpected_format\"");
        assertTrue(desktopSaid("\"type\":\"VideoAbort\""));
        await(() -> logged("Video Negotiation] aborted reason=unexpected_format"));
    }

    @Test
    public void missingCommitTimesOutAndAbortStops() throws IOException {
        negotiate("extend 1280 720 30 h264");
        awaitDesktop("\"type\":\"VideoProbeReady\"");
        desktop.run("nocommit");
        desktop.run("stream " + clip(true).getPath() + " 30 30");
        awaitDesktop("\"type\":\"VideoReady\"");
        awaitDesktop("\"reason\":\"negotiation_timeout\"");
        // After the timeout the app goes back to the waiting screen, so a fresh negotiation can
        // start on the same connection.
        await(() -> shows("Searching for your computer"));
        desktop.lines.clear();
        desktop.run("negotiate extend 1280 720 30 h264");
        awaitDesktop("\"type\":\"VideoProbeReady\"");
        desktop.run("abort");
        await(() -> logged("peer aborted reason=peer_abort"));
        // The abort ends the negotiation before any commit is acknowledged.
        assertFalse(desktopSaid("VideoCommitAck"));
    }
}
