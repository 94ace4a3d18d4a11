/*
 * Maps the media-transport name a host advertises to a Selection. The Selection says whether the
 * session is valid, whether to use RTP, and whether TCP fallback is allowed.
 */
package net.tellatia.deskjoinscreen;

final class MediaTransportPolicy {
    private MediaTransportPolicy() {
    }

    /**
     * A null name is valid, uses RTP when it is supported, and allows fallback. The RTP name is
     * valid only if RTP is supported. The TCP name never uses RTP, and any other name is invalid.
     */
    static Selection select(String mediaTransport, boolean rtpSupported) {
        if (rtpVersion2.equals(mediaTransport)) {
            return new Selection(rtpSupported, true, false);
        }
        if (tcpVersion1.equals(mediaTransport)) {
            return new Selection(true, false, false);
        }
        if (mediaTransport != null) {
            return new Selection(false, false, false);
        }
        return new Selection(true, rtpSupported, true);
    }

    private static final String rtpVersion2 = "webrtc-rtp-v2";
    private static final String tcpVersion1 = "tcp-media-v1";

    static final class Selection {
        final boolean valid;
        final boolean useRtp;
        final boolean allowTcpFallback;

        Selection(boolean valid, boolean useRtp, boolean allowTcpFallback) {
            this.valid = valid;
            this.useRtp = useRtp;
            this.allowTcpFallback = allowTcpFallback;
        }
    }
}
