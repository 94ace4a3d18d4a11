/*
 * Unit tests for the negotiation message codec and for the checks applied to offered candidates. A
 * fixed decoder description is compared against candidates that differ in one field at a time.
 * Messages are turned into bytes and parsed back to show that their fields survive.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class VideoNegotiationTest {
    /**
     * One H.265 main, 4:2:0, 8-bit format up to 1920 × 1080 at 60 fps, with a pixel rate of
     * 124,416,000 per second, only the tcp-media-v1 transport, and limits of 2560 × 1440.
     */
    private static final VideoNegotiation.Capabilities DECODER = new VideoNegotiation.Capabilities(
            7L, 1, "decode", "extend", List.of("tcp-media-v1"),
            List.of(new VideoNegotiation.Format("dec-h265", 2, "main", "420", 8, "hardware", "probe",
                    1920, 1080, 60, 1920L * 1080 * 60, 2, 2)),
            2560, 1440, 2560, 1440, 1.0);

    /**
     * Every candidate shares request id -2 and negotiation id n-1, so only the operation, size,
     * rate and transport vary.
     */
    private static VideoNegotiation.Candidate candidate(String operation, int width, int height, int fps,
                                                        String transport) {
        return new VideoNegotiation.Candidate(-2L, 1L, "n-1", operation, 2, "main", "420", 8,
                width, height, fps, transport);
    }

    private static VideoNegotiation.Message parse(String json) {
        return VideoNegotiation.parse(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void invalidOrUnknownMessagesAreRefused() {
        // Non-JSON input and messages that lack required parts all parse to null.
        assertNull(parse("not json"));
        assertNull(parse("{\"type\":\"VideoHello\",\"requestId\":\"1\"}"));
        assertNull(parse("{\"type\":\"VideoOffer\",\"requestId\":\"1\"}"));
        // A negative request id written as text is refused.
        assertNull(parse("{\"type\":\"VideoCapabilities\",\"requestId\":\"-1\",\"capabilities\":{}}"));
        // 18446744073709551615 is 2^64 − 1, which read as an unsigned 64-bit id wraps to -1 in a
        // Java long.
        VideoNegotiation.Message abort = parse("{\"type\":\"VideoAbort\",\"requestId\":\"18446744073709551615\","
                + "\"reason\":\"peer_abort\"}");
        assertEquals(-1L, abort.requestId);
        assertEquals("peer_abort", abort.reason);
    }

    @Test
    public void messagesSurviveTheWire() {
        VideoNegotiation.Message capabilities = VideoNegotiation.parse(
                VideoNegotiation.payload(VideoNegotiation.capabilitiesMessage(DECODER)));
        assertEquals("decode", capabilities.capabilities.direction);
        // The pixel rate of 124,416,000 survives the trip through bytes as a long.
        assertEquals(1920L * 1080 * 60, capabilities.capabilities.formats.get(0).maxPixelRate);
        VideoNegotiation.Candidate offered = candidate("extend", 1920, 1080, 60, "tcp-media-v1");
        VideoNegotiation.Message ready = VideoNegotiation.parse(VideoNegotiation.payload(
                VideoNegotiation.response("VideoReady", offered, "", 4)));
        assertEquals(-2L, ready.requestId);
        assertEquals("n-1", ready.negotiationId);
        assertEquals(4, ready.decodedFrames);
        // The candidate echoed in the response compares equal to the offered one.
        assertTrue(VideoNegotiation.sameCandidate(offered, ready.candidate));
    }

    @Test
    public void supportsHoldsTransportLimitsAndAlignment() {
        assertTrue(VideoNegotiation.supports(DECODER, candidate("extend", 1920, 1080, 60, "tcp-media-v1")));
        // webrtc-rtp-v2 is not among the decoder's transports.
        assertFalse(VideoNegotiation.supports(DECODER, candidate("extend", 1920, 1080, 60, "webrtc-rtp-v2")));
        // 1922 is even but wider than the format's 1920.
        assertFalse(VideoNegotiation.supports(DECODER, candidate("extend", 1922, 1080, 30, "tcp-media-v1")));
        // 61 fps is over the format's limit of 60.
        assertFalse(VideoNegotiation.supports(DECODER, candidate("extend", 1920, 1080, 61, "tcp-media-v1")));
        // An odd width is refused even though 1281 × 720 is within every limit.
        assertFalse(VideoNegotiation.supports(DECODER, candidate("extend", 1281, 720, 30, "tcp-media-v1")));
    }

    @Test
    public void geometryMustBeEvenPositiveAndFitAMirror() {
        // On geometry alone an extend may exceed the decoder, while a mirror must fit the 2560 ×
        // 1440 limit.
        assertTrue(VideoNegotiation.validGeometry(DECODER, candidate("extend", 3840, 2160, 30, "")));
        assertFalse(VideoNegotiation.validGeometry(DECODER, candidate("mirror", 3840, 2160, 30, "")));
        // 1279 is odd.
        assertFalse(VideoNegotiation.validGeometry(DECODER, candidate("extend", 1279, 720, 30, "")));
        // A frame rate of 0 is not positive.
        assertFalse(VideoNegotiation.validGeometry(DECODER, candidate("extend", 1280, 720, 0, "")));
    }

    @Test
    public void sameCandidateComparesEveryField() {
        VideoNegotiation.Candidate first = candidate("extend", 1280, 720, 30, "tcp-media-v1");
        assertTrue(VideoNegotiation.sameCandidate(first, candidate("extend", 1280, 720, 30, "tcp-media-v1")));
        assertFalse(VideoNegotiation.sameCandidate(first, candidate("extend", 1280, 720, 60, "tcp-media-v1")));
        assertFalse(VideoNegotiation.sameCandidate(first, candidate("mirror", 1280, 720, 30, "tcp-media-v1")));
        // A null second candidate compares as different rather than raising an error.
        assertFalse(VideoNegotiation.sameCandidate(first, null));
    }
}
