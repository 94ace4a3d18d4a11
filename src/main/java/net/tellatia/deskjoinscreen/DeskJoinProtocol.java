/*
 * Encodes and decodes the fixed-layout binary messages of the screen-sharing link: control
 * commands, video frames, cursor position and image updates, media handshakes, RTP signalling, RTP
 * auxiliary wrappers and pointer input. Each parser checks length, a leading magic int, a version
 * and field ranges, and returns null on any mismatch. Commands, frames and RTP signals are
 * little-endian; the other message kinds are big-endian. The handshake, RTP signal and auxiliary
 * builders check the same ranges as their matching parsers and return null for input those parsers
 * would reject. The name helpers map numeric codes to readable labels, with an "Unknown" fallback.
 */
package net.tellatia.deskjoinscreen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class DeskJoinProtocol {
    /**
     * DNS-SD service type string, in the usual underscore-prefixed, trailing-dot form.
     */
    static final String SERVICE_TYPE = "_deskjoinscreen._tcp.";

    /**
     * Commands open with this magic. Body sizes: version 1 is 28 bytes, version 2 is 32 bytes, and
     * the time-sync version 4 is 56 bytes.
     */
    static final int COMMAND_MAGIC = 0x42445343; // BDSC
    static final int COMMAND_VERSION = 2;
    static final int LEGACY_COMMAND_VERSION = 1;
    static final int COMMAND_PACKET_TYPE = 0x53435243; // SCRC
    /**
     * Command type codes carried in the third int of a command. Time-sync types 14 and 15 are
     * declared further down.
     */
    static final int START_CLIENT = 1;
    static final int STOP_CLIENT = 2;
    static final int REQUEST_START_SERVER = 3;
    static final int REQUEST_STOP_SERVER = 4;
    static final int PING = 5;
    static final int PONG = 6;
    static final int REQUEST_START_ACCEPTED = 7;
    static final int REQUEST_START_REJECTED = 8;
    static final int REQUEST_START_FAILED = 9;
    static final int REQUEST_KEY_FRAME = 10;
    static final int VIDEO_INFO = 13;

    /**
     * Frame packets have a 32-byte little-endian header of eight ints: magic, version, codec,
     * sequence, width, height, payload size and flags. The encoded video bytes follow.
     */
    static final int FRAME_MAGIC = 0x42445353; // BDSS
    static final int FRAME_VERSION = 1;
    static final int FRAME_PACKET_TYPE = 0x53435246; // SCRF
    static final int H264_CODEC = 1;
    static final int H265_CODEC = 2;

    /**
     * A cursor-state packet is exactly six big-endian ints: magic, version, sequence, flags, x and
     * y.
     */
    static final int CURSOR_MAGIC = 0x444A4352; // DJCR
    static final int CURSOR_VERSION = 1;
    static final int CURSOR_PACKET_TYPE = 0x53435255; // SCRU
    static final int CURSOR_PAYLOAD_SIZE = 24;
    /**
     * A cursor-image packet is a ten-int big-endian header followed by exactly pngSize bytes of
     * PNG data.
     */
    static final int CURSOR_IMAGE_MAGIC = 0x444A4349; // DJCI
    static final int CURSOR_IMAGE_VERSION = 1;
    static final int CURSOR_IMAGE_HEADER_SIZE = 40;
    /**
     * 512 * 1024 = 524,288 bytes. This caps the PNG part of a cursor image.
     */
    static final int MAX_CURSOR_IMAGE_SIZE = 512 * 1024;
    static final int MAX_CURSOR_IMAGE_DIMENSION = 512;
    /**
     * A handshake is three big-endian ints plus a long session id: 4 + 4 + 4 + 8 = 20 bytes.
     */
    static final int MEDIA_HANDSHAKE_MAGIC = 0x444A4D48; // DJMH
    static final int MEDIA_HANDSHAKE_VERSION = 1;
    static final int MEDIA_HANDSHAKE_PACKET_TYPE = 0x53434D48; // SCMH
    static final int MEDIA_HANDSHAKE_PAYLOAD_SIZE = 20;
    static final int MEDIA_HANDSHAKE_OFFER = 1;
    static final int MEDIA_HANDSHAKE_OPEN = 2;
    static final int MEDIA_HANDSHAKE_READY = 3;
    /**
     * The header holds seven little-endian ints: magic, version, type, session id high word,
     * session id low word, codec and SDP byte count. The UTF-8 SDP text follows.
     */
    static final int RTP_SIGNAL_MAGIC = 0x444A5254; // DJRT
    static final int RTP_SIGNAL_VERSION = 2;
    static final int RTP_SIGNAL_PACKET_TYPE = 0x53435254; // SCRT
    static final int RTP_SIGNAL_HEADER_SIZE = 28;
    static final int MAX_RTP_SDP_SIZE = 64 * 1024;
    static final int RTP_SIGNAL_CAPABILITY = 1;
    static final int RTP_SIGNAL_OFFER = 2;
    static final int RTP_SIGNAL_ANSWER = 3;
    static final int RTP_SIGNAL_READY = 4;
    static final int RTP_SIGNAL_FAILED = 5;
    /**
     * The auxiliary wrapper's 16-byte big-endian header is magic, version, inner packet type and
     * payload length.
     */
    static final int RTP_AUXILIARY_MAGIC = 0x444A4158; // DJAX
    static final int RTP_AUXILIARY_VERSION = 2;
    static final int RTP_AUXILIARY_HEADER_SIZE = 16;
    static final int MAX_RTP_AUXILIARY_PAYLOAD_SIZE = 512 * 1024;
    static final int POINTER_INPUT_MAGIC = 0x444A5049; // DJPI
    static final int POINTER_INPUT_VERSION = 1;
    static final int POINTER_INPUT_PACKET_TYPE = 0x53435249; // SCRI
    static final int POINTER_INPUT_PAYLOAD_SIZE = 28;
    static final int POINTER_LEFT_MOUSE_DOWN = 1;
    static final int POINTER_LEFT_MOUSE_DRAGGED = 2;
    static final int POINTER_LEFT_MOUSE_UP = 3;
    static final int POINTER_MOUSE_MOVED = 4;
    static final int POINTER_RIGHT_MOUSE_DOWN = 5;
    static final int POINTER_RIGHT_MOUSE_UP = 6;
    static final int VIDEO_NEGOTIATION_PACKET_TYPE = 0x5343564E; // SCVN
    static final int TIME_SYNC_REQUEST = 14;
    static final int TIME_SYNC_RESPONSE = 15;
    static final int TIME_SYNC_COMMAND_VERSION = 4;
    /**
     * Each flag is a distinct single bit, so several can be OR-ed into one int and tested with &.
     */
    static final int COMMAND_FLAG_FORCE_H264 = 1 << 1;
    static final int COMMAND_FLAG_TCP_MEDIA = 1 << 3;
    static final int COMMAND_FLAG_RTP_MEDIA_V2 = 1 << 4;
    static final int COMMAND_FLAG_RTP_MOUSE_V2 = 1 << 5;
    static final int COMMAND_FLAG_VIDEO_NEGOTIATION_V1 = 1 << 6;
    static final int COMMAND_FLAG_SHOW_VIDEO_INFO = 1 << 7;
    static final int COMMAND_FLAG_TIME_SYNC_V1 = 1 << 8;
    static final int MAX_PACKET_SIZE = 16 * 1024 * 1024;
    static final int MAX_UDP_PACKET_SIZE = 520;
    static final int LEGACY_PING_PACKET_TYPE = 3;

    /**
     * Compared byte for byte against the first bytes of every cursor image's PNG data.
     */
    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    /**
     * Bit 0 of the cursor flags marks the cursor visible; any other set bit makes the packet
     * invalid.
     */
    private static final long CURSOR_VISIBLE_FLAG = 1L;
    /**
     * Fixed-point scale for normalized coordinates: 1,000,000 stands for 1.0.
     */
    private static final long NORMALIZED_COORDINATE_SCALE = 1_000_000L;
    /**
     * Cursor image sizes and hot spots travel in thousandths of a point, so 1,000 stands for 1.0.
     */
    private static final long CURSOR_POINT_SCALE = 1_000L;

    /**
     * Holds only static helpers and nested value types, so it is never instantiated.
     */
    private DeskJoinProtocol() {
    }

    /**
     * Decodes a little-endian command of 28, 32 or 56 bytes. Returns null for short data, a wrong
     * magic, an unsupported version or a length that doesn't match the version.
     */
    static Command parseCommand(byte[] data) {
        // 28 bytes is the smallest valid command, the legacy layout of seven ints.
        if (data.length < 28) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt() != COMMAND_MAGIC) {
            return null;
        }

        int version = buffer.getInt();
        int type = buffer.getInt();
        boolean legacyVersion = version == LEGACY_COMMAND_VERSION;
        boolean currentVersion = version == COMMAND_VERSION;
        // Version 4 is accepted only together with one of the two time-sync types; any other
        // version 4 command fails the check below.
        boolean timeSyncPacket = version == TIME_SYNC_COMMAND_VERSION &&
                (type == TIME_SYNC_REQUEST || type == TIME_SYNC_RESPONSE);
        // For example, version 2 with type PING requires exactly 32 bytes, while version 4 with
        // TIME_SYNC_REQUEST requires 56.
        int payloadSize = legacyVersion ? 28 : timeSyncPacket ? 56 : 32;
        // && binds tighter than ||, so this rejects when no version case matched, or when the
        // length is not exactly the expected size.
        if (!legacyVersion && !currentVersion && !timeSyncPacket || data.length != payloadSize) {
            return null;
        }

        // Java evaluates arguments left to right, so the getInt and getLong calls read width,
        // height, flags, bitrate cap, request id and the three timestamps in wire order. Legacy
        // commands carry no request id and yield 0; commands other than time sync yield 0 for all
        // three timestamps.
        return new Command(
            version,
            type,
            buffer.getInt(),
            buffer.getInt(),
            buffer.getInt(),
            buffer.getInt(),
            legacyVersion ? 0 : buffer.getInt(),
            timeSyncPacket ? buffer.getLong() : 0L,
            timeSyncPacket ? buffer.getLong() : 0L,
            timeSyncPacket ? buffer.getLong() : 0L);
    }

    /**
     * Decodes a frame header and copies out its encoded video bytes. Returns null for a bad
     * header, an unknown codec, non-positive dimensions or a payload that would overrun the data.
     */
    static Frame parseFrame(byte[] data) {
        if (data.length < 32) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt() != FRAME_MAGIC || buffer.getInt() != FRAME_VERSION) {
            return null;
        }

        int codec = buffer.getInt();
        if (!isVideoCodec(codec)) {
            return null;
        }
        int sequence = buffer.getInt();
        int width = buffer.getInt();
        int height = buffer.getInt();
        int payloadSize = buffer.getInt();
        int flags = buffer.getInt();
        // Checks that the payload fits in the bytes after the header. For example, a 132-byte
        // packet allows payloadSize from 0 to 100. Bytes beyond payloadSize are not read.
        if (width <= 0 || height <= 0 || payloadSize < 0 || payloadSize > data.length - 32) {
            return null;
        }

        byte[] payload = new byte[payloadSize];
        buffer.get(payload);
        // Bit 0 of flags marks a key frame.
        return new Frame(codec, sequence, width, height, (flags & 1) != 0, payload);
    }

    /**
     * Decodes a 24-byte cursor position update into coordinates normalized to [0, 1].
     */
    static CursorState parseCursorState(byte[] data) {
        if (data.length != CURSOR_PAYLOAD_SIZE) {
            return null;
        }

        // Cursor packets are big-endian, unlike the little-endian commands.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != CURSOR_MAGIC
                || buffer.getInt() != CURSOR_VERSION) {
            return null;
        }
        int sequence = buffer.getInt();
        // Read as unsigned, so a set high bit becomes a large positive value that fails the range
        // checks below instead of turning negative.
        long flags = Integer.toUnsignedLong(buffer.getInt());
        long xMillionths =
                Integer.toUnsignedLong(buffer.getInt());
        long yMillionths =
                Integer.toUnsignedLong(buffer.getInt());
        // Sequence 0 is rejected, which lets isNewerSequence use 0 to mean that no update has been
        // seen yet.
        if (sequence == 0
                || (flags & ~CURSOR_VISIBLE_FLAG) != 0L
                || xMillionths > NORMALIZED_COORDINATE_SCALE
                || yMillionths > NORMALIZED_COORDINATE_SCALE) {
            return null;
        }

        // For example, xMillionths 250000 becomes 0.25f, and 1000000 becomes 1.0f.
        return new CursorState(
                sequence,
                xMillionths / (float) NORMALIZED_COORDINATE_SCALE,
                yMillionths
                        / (float) NORMALIZED_COORDINATE_SCALE,
                (flags & CURSOR_VISIBLE_FLAG) != 0);
    }

    /**
     * Decodes a cursor image header and its PNG bytes, converting point sizes and hot spot from
     * thousandths to floats. Returns null on any bound violation, on extra or missing trailing
     * bytes, or when the PNG signature is absent.
     */
    static CursorImage parseCursorImage(byte[] data) {
        if (data == null || data.length < CURSOR_IMAGE_HEADER_SIZE) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != CURSOR_IMAGE_MAGIC
                || buffer.getInt() != CURSOR_IMAGE_VERSION) {
            return null;
        }

        int revision = buffer.getInt();
        long pixelWidth = Integer.toUnsignedLong(buffer.getInt());
        long pixelHeight = Integer.toUnsignedLong(buffer.getInt());
        long pointWidthThousandths = Integer.toUnsignedLong(buffer.getInt());
        long pointHeightThousandths = Integer.toUnsignedLong(buffer.getInt());
        long hotSpotXThousandths = Integer.toUnsignedLong(buffer.getInt());
        long hotSpotYThousandths = Integer.toUnsignedLong(buffer.getInt());
        long pngSize = Integer.toUnsignedLong(buffer.getInt());
        // Limits: pixel sizes 1..512, point sizes 1..512,000 thousandths (up to 512.0 points), a
        // hot spot no farther than the point size, and a PNG size of 1..524,288 bytes that exactly
        // fills the rest of the packet.
        if (revision == 0
                || pixelWidth == 0 || pixelWidth > MAX_CURSOR_IMAGE_DIMENSION
                || pixelHeight == 0
                || pixelHeight > MAX_CURSOR_IMAGE_DIMENSION
                || pointWidthThousandths == 0
                || pointWidthThousandths
                        > MAX_CURSOR_IMAGE_DIMENSION * CURSOR_POINT_SCALE
                || pointHeightThousandths == 0
                || pointHeightThousandths
                        > MAX_CURSOR_IMAGE_DIMENSION * CURSOR_POINT_SCALE
                || hotSpotXThousandths > pointWidthThousandths
                || hotSpotYThousandths > pointHeightThousandths
                || pngSize == 0 || pngSize > MAX_CURSOR_IMAGE_SIZE
                || pngSize != buffer.remaining()) {
            return null;
        }

        // The cast cannot overflow because pngSize has already been capped at
        // MAX_CURSOR_IMAGE_SIZE.
        byte[] pngData = new byte[(int) pngSize];
        buffer.get(pngData);
        // pngSize may be as small as 1, so this guards the signature loop against indexing past a
        // short array.
        if (pngData.length < PNG_SIGNATURE.length) {
            return null;
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (pngData[index] != PNG_SIGNATURE[index]) {
                return null;
            }
        }
        // For example, a point width of 24000 thousandths becomes 24.0f, and a hot spot x of 8500
        // becomes 8.5f.
        return new CursorImage(
                revision,
                (int) pixelWidth,
                (int) pixelHeight,
                pointWidthThousandths / (float) CURSOR_POINT_SCALE,
                pointHeightThousandths / (float) CURSOR_POINT_SCALE,
                hotSpotXThousandths / (float) CURSOR_POINT_SCALE,
                hotSpotYThousandths / (float) CURSOR_POINT_SCALE,
                pngData);
    }

    /**
     * Decodes a 20-byte big-endian handshake. The type must be Offer, Open or Ready, and the
     * session id must be non-zero.
     */
    static MediaHandshake parseMediaHandshake(byte[] data) {
        if (data.length != MEDIA_HANDSHAKE_PAYLOAD_SIZE) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != MEDIA_HANDSHAKE_MAGIC
                || buffer.getInt() != MEDIA_HANDSHAKE_VERSION) {
            return null;
        }
        int type = buffer.getInt();
        long sessionId = buffer.getLong();
        if (type < MEDIA_HANDSHAKE_OFFER
                || type > MEDIA_HANDSHAKE_READY || sessionId == 0) {
            return null;
        }
        return new MediaHandshake(type, sessionId);
    }

    /**
     * Builds the 20-byte handshake that parseMediaHandshake accepts. It returns null for the same
     * type and session id values that the parser rejects.
     */
    static byte[] mediaHandshakePayload(int type, long sessionId) {
        if (type < MEDIA_HANDSHAKE_OFFER
                || type > MEDIA_HANDSHAKE_READY || sessionId == 0) {
            return null;
        }
        return ByteBuffer.allocate(MEDIA_HANDSHAKE_PAYLOAD_SIZE)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(MEDIA_HANDSHAKE_MAGIC)
                .putInt(MEDIA_HANDSHAKE_VERSION)
                .putInt(type)
                .putLong(sessionId)
                .array();
    }

    /**
     * Decodes an RTP signalling message. The total length is capped at the 28-byte header plus
     * 65,536 SDP bytes.
     */
    static RtpSignal parseRtpSignal(byte[] data) {
        if (data.length < RTP_SIGNAL_HEADER_SIZE
                || data.length > RTP_SIGNAL_HEADER_SIZE + MAX_RTP_SDP_SIZE) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt() != RTP_SIGNAL_MAGIC
                || buffer.getInt() != RTP_SIGNAL_VERSION) {
            return null;
        }
        int type = buffer.getInt();
        // The session id is sent as two ints, high word first. toUnsignedLong keeps a negative low
        // word from sign-extending over the high 32 bits. For example, high 1 and low -1 give
        // 0x00000001FFFFFFFF.
        long sessionId = (Integer.toUnsignedLong(buffer.getInt()) << 32)
                | Integer.toUnsignedLong(buffer.getInt());
        int codec = buffer.getInt();
        int sdpSize = buffer.getInt();
        // Every byte after the header is taken as SDP. The declared sdpSize must equal this count
        // exactly.
        int availableSdpSize = buffer.remaining();
        byte[] sdpBytes = new byte[availableSdpSize];
        buffer.get(sdpBytes);
        String sdp = new String(sdpBytes, StandardCharsets.UTF_8);
        // SDP text must be present exactly for Offer and Answer and absent for Capability, Ready
        // and Failed. The codec must be H264 or H265 even when there is no SDP.
        if (!isVideoCodec(codec)
                || type < RTP_SIGNAL_CAPABILITY
                || type > RTP_SIGNAL_FAILED
                || sdpSize != availableSdpSize
                || ((type == RTP_SIGNAL_OFFER
                || type == RTP_SIGNAL_ANSWER) != !sdp.isEmpty())) {
            return null;
        }
        return new RtpSignal(type, codec, sessionId, sdp);
    }

    /**
     * Builds an RTP signal that parseRtpSignal accepts. It returns null for an invalid type or
     * codec, for SDP longer than 65,536 UTF-8 bytes, or for SDP presence that doesn't match the
     * type.
     */
    static byte[] rtpSignalPayload(
            int type, int codec, long sessionId, String sdp) {
        // A null sdp is treated as empty. The size limit and the length field count UTF-8 bytes,
        // not chars.
        byte[] sdpBytes = (sdp == null ? "" : sdp)
                .getBytes(StandardCharsets.UTF_8);
        boolean hasSdp = type == RTP_SIGNAL_OFFER
                || type == RTP_SIGNAL_ANSWER;
        if (type < RTP_SIGNAL_CAPABILITY || type > RTP_SIGNAL_FAILED
                || !isVideoCodec(codec)
                || sdpBytes.length > MAX_RTP_SDP_SIZE
                || hasSdp != (sdpBytes.length != 0)) {
            return null;
        }
        // Writes the session id high word first, mirroring how the parser reassembles it.
        return ByteBuffer.allocate(RTP_SIGNAL_HEADER_SIZE + sdpBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(RTP_SIGNAL_MAGIC)
                .putInt(RTP_SIGNAL_VERSION)
                .putInt(type)
                .putInt((int) (sessionId >>> 32))
                .putInt((int) sessionId)
                .putInt(codec)
                .putInt(sdpBytes.length)
                .put(sdpBytes)
                .array();
    }

    /**
     * Wraps a cursor or pointer-input payload in the auxiliary header. Returns null for any other
     * packet type, or for a payload that is null, empty or larger than 512 KiB.
     */
    static byte[] rtpAuxiliaryMessage(int packetType, byte[] payload) {
        if ((packetType != CURSOR_PACKET_TYPE
                        && packetType != POINTER_INPUT_PACKET_TYPE)
                || payload == null || payload.length == 0
                || payload.length > MAX_RTP_AUXILIARY_PAYLOAD_SIZE) {
            return null;
        }
        return ByteBuffer.allocate(
                        RTP_AUXILIARY_HEADER_SIZE + payload.length)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(RTP_AUXILIARY_MAGIC)
                .putInt(RTP_AUXILIARY_VERSION)
                .putInt(packetType)
                .putInt(payload.length)
                .put(payload)
                .array();
    }

    /**
     * Unwraps an auxiliary message. It requires one of the same two inner packet types and a
     * declared length that exactly matches the bytes after the header.
     */
    static RtpAuxiliaryPacket parseRtpAuxiliaryMessage(byte[] data) {
        if (data == null
                || data.length < RTP_AUXILIARY_HEADER_SIZE
                || data.length > RTP_AUXILIARY_HEADER_SIZE
                        + MAX_RTP_AUXILIARY_PAYLOAD_SIZE) {
            return null;
        }
        ByteBuffer buffer =
                ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != RTP_AUXILIARY_MAGIC
                || buffer.getInt() != RTP_AUXILIARY_VERSION) {
            return null;
        }
        int packetType = buffer.getInt();
        int payloadSize = buffer.getInt();
        if ((packetType != CURSOR_PACKET_TYPE
                        && packetType != POINTER_INPUT_PACKET_TYPE)
                || payloadSize <= 0
                || payloadSize != buffer.remaining()) {
            return null;
        }
        byte[] payload = new byte[payloadSize];
        buffer.get(payload);
        return new RtpAuxiliaryPacket(packetType, payload);
    }

    /**
     * Builds a 28-byte big-endian pointer event of 7 ints. Coordinates must be finite and within
     * [0, 1]. The click count must be 1 or 2.
     */
    static byte[] pointerInputPayload(
            int sequence, int event, float normalizedX,
            float normalizedY, int clickCount) {
        // A sequence of 0 is rejected, and the event must be one of the six POINTER_* codes from 1
        // to 6.
        if (sequence == 0 || event < POINTER_LEFT_MOUSE_DOWN
                || event > POINTER_RIGHT_MOUSE_UP
                || !Float.isFinite(normalizedX)
                || !Float.isFinite(normalizedY)
                || normalizedX < 0f || normalizedX > 1f
                || normalizedY < 0f || normalizedY > 1f
                || clickCount < 1 || clickCount > 2) {
            return null;
        }
        // The float is scaled to millionths and rounded to an int. For example, 0.25f becomes
        // 250000 and 1f becomes 1000000.
        int x = Math.round(
                normalizedX * NORMALIZED_COORDINATE_SCALE);
        int y = Math.round(
                normalizedY * NORMALIZED_COORDINATE_SCALE);
        return ByteBuffer.allocate(POINTER_INPUT_PAYLOAD_SIZE)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(POINTER_INPUT_MAGIC)
                .putInt(POINTER_INPUT_VERSION)
                .putInt(sequence)
                .putInt(event)
                .putInt(x)
                .putInt(y)
                .putInt(clickCount)
                .array();
    }

    /**
     * Builds a plain command whose width, height, flags and bitrate cap are all zero. A version of
     * 1 gives the 28-byte legacy layout; any other version value is written as version 2 with a
     * 32-byte layout.
     */
    static byte[] commandPayload(int type, int version, int requestId) {
        int actualVersion = version == LEGACY_COMMAND_VERSION
                ? LEGACY_COMMAND_VERSION : COMMAND_VERSION;
        ByteBuffer buffer = ByteBuffer
            .allocate(actualVersion == LEGACY_COMMAND_VERSION ? 28 : 32)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(COMMAND_MAGIC)
            .putInt(actualVersion)
            .putInt(type)
            .putInt(0)
            .putInt(0)
            .putInt(0)
            .putInt(0);
        // Only the version 2 layout has room for the request id; the legacy layout drops it.
        if (actualVersion == COMMAND_VERSION) {
            buffer.putInt(requestId);
        }
        return buffer.array();
    }

    /**
     * Builds the 56-byte version 4 time-sync command. Its three timestamps land in the fields that
     * parseCommand exposes as origin, receive and transmit.
     */
    static byte[] timeSyncPayload(int type, int requestId,
            long clientSendWallTimeMicros,
            long serverReceiveWallTimeMicros,
            long serverSendWallTimeMicros) {
        // The request id must be non-zero and the client send time positive. The server times may
        // be 0, so a request can be sent before the server has stamped anything.
        if ((type != TIME_SYNC_REQUEST && type != TIME_SYNC_RESPONSE)
                || requestId == 0 || clientSendWallTimeMicros <= 0
                || serverReceiveWallTimeMicros < 0
                || serverSendWallTimeMicros < 0) {
            return null;
        }
        return ByteBuffer.allocate(56)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(COMMAND_MAGIC)
            .putInt(TIME_SYNC_COMMAND_VERSION)
            .putInt(type)
            .putInt(0)
            .putInt(0)
            .putInt(0)
            .putInt(0)
            .putInt(requestId)
            .putLong(clientSendWallTimeMicros)
            .putLong(serverReceiveWallTimeMicros)
            .putLong(serverSendWallTimeMicros)
            .array();
    }

    /**
     * Maps a four-byte packet type tag to a label, or returns "Unknown Packet" for any tag not
     * listed here.
     */
    static String packetTypeName(int packetType) {
        if (packetType == COMMAND_PACKET_TYPE) {
            return "Control Command";
        }
        if (packetType == FRAME_PACKET_TYPE) {
            return "Image Frame";
        }
        if (packetType == CURSOR_PACKET_TYPE) {
            return "Cursor Data";
        }
        if (packetType == POINTER_INPUT_PACKET_TYPE) {
            return "Pointer Input";
        }
        if (packetType == MEDIA_HANDSHAKE_PACKET_TYPE) {
            return "Media Handshake";
        }
        if (packetType == RTP_SIGNAL_PACKET_TYPE) {
            return "RTP Signal";
        }
        if (packetType == VIDEO_NEGOTIATION_PACKET_TYPE) {
            return "Video Negotiation";
        }
        return "Unknown Packet";
    }

    static String pointerEventName(int event) {
        switch (event) {
            case POINTER_LEFT_MOUSE_DOWN:
                return "Left Mouse Down";
            case POINTER_LEFT_MOUSE_DRAGGED:
                return "Left Mouse Dragged";
            case POINTER_LEFT_MOUSE_UP:
                return "Left Mouse Up";
            case POINTER_MOUSE_MOVED:
                return "Mouse Moved";
            case POINTER_RIGHT_MOUSE_DOWN:
                return "Right Mouse Down";
            case POINTER_RIGHT_MOUSE_UP:
                return "Right Mouse Up";
            default:
                return "Unknown(" + event + ")";
        }
    }

    static String mediaHandshakeName(int type) {
        switch (type) {
            case MEDIA_HANDSHAKE_OFFER:
                return "Offer";
            case MEDIA_HANDSHAKE_OPEN:
                return "Open";
            case MEDIA_HANDSHAKE_READY:
                return "Ready";
            default:
                return "Unknown(" + type + ")";
        }
    }

    static String rtpSignalName(int type) {
        switch (type) {
            case RTP_SIGNAL_CAPABILITY:
                return "Capability";
            case RTP_SIGNAL_OFFER:
                return "Offer";
            case RTP_SIGNAL_ANSWER:
                return "Answer";
            case RTP_SIGNAL_READY:
                return "Ready";
            case RTP_SIGNAL_FAILED:
                return "Failed";
            default:
                return "Unknown(" + type + ")";
        }
    }

    static String commandName(int type) {
        switch (type) {
            case START_CLIENT:
                return "Start Client";
            case STOP_CLIENT:
                return "Stop Client";
            case REQUEST_START_SERVER:
                return "Request Start Server";
            case REQUEST_STOP_SERVER:
                return "Request Stop Server";
            case PING:
                return "Ping";
            case PONG:
                return "Pong";
            case REQUEST_START_ACCEPTED:
                return "Request Start Accepted";
            case REQUEST_START_REJECTED:
                return "Request Start Rejected";
            case REQUEST_START_FAILED:
                return "Request Start Failed";
            case REQUEST_KEY_FRAME:
                return "Request Key Frame";
            case VIDEO_INFO:
                return "Video Info";
            case TIME_SYNC_REQUEST:
                return "Time Sync Request";
            case TIME_SYNC_RESPONSE:
                return "Time Sync Response";
            default:
                return "Unknown(" + type + ")";
        }
    }

    static String codecName(int codec) {
        if (codec == H264_CODEC) {
            return "H264";
        }
        if (codec == H265_CODEC) {
            return "H265";
        }
        return "Unknown(" + codec + ")";
    }

    /**
     * Compares sequences modulo 2^32 using int overflow, so counting wraps around cleanly.
     * previous == 0 means no prior value and accepts anything. For example, sequence
     * Integer.MIN_VALUE after previous Integer.MAX_VALUE gives a difference that wraps to 1, so it
     * counts as newer. Two values exactly 2^31 apart give Integer.MIN_VALUE, which counts as not
     * newer.
     */
    static boolean isNewerSequence(int sequence, int previous) {
        return previous == 0 || sequence - previous > 0;
    }

    static boolean isVideoCodec(int codec) {
        return codec == H264_CODEC || codec == H265_CODEC;
    }

    /**
     * Returns false only for PING and PONG.
     */
    static boolean shouldLogControlCommand(int type) {
        return type != PING && type != PONG;
    }

    /**
     * Decoded command. For legacy commands requestId is 0, and the three time-sync fields are 0
     * unless the command is version 4.
     */
    static final class Command {
        final int version;
        final int type;
        final int width;
        final int height;
        final int flags;
        final int bitrateCap;
        final int requestId;
        final long timeSyncOriginMicros;
        final long timeSyncReceiveMicros;
        final long timeSyncTransmitMicros;

        Command(int version, int type, int width, int height, int flags,
                int bitrateCap, int requestId, long timeSyncOriginMicros,
                long timeSyncReceiveMicros,
                long timeSyncTransmitMicros) {
            this.version = version;
            this.type = type;
            this.width = width;
            this.height = height;
            this.flags = flags;
            this.bitrateCap = bitrateCap;
            this.requestId = requestId;
            this.timeSyncOriginMicros = timeSyncOriginMicros;
            this.timeSyncReceiveMicros = timeSyncReceiveMicros;
            this.timeSyncTransmitMicros = timeSyncTransmitMicros;
        }
    }

    /**
     * Decoded frame. bytes is a fresh copy of exactly payloadSize bytes from the packet.
     */
    static final class Frame {
        final int codec;
        final int sequence;
        final int width;
        final int height;
        final boolean keyFrame;
        final byte[] bytes;

        Frame(int codec, int sequence, int width, int height, boolean keyFrame,
              byte[] bytes) {
            this.codec = codec;
            this.sequence = sequence;
            this.width = width;
            this.height = height;
            this.keyFrame = keyFrame;
            this.bytes = bytes;
        }
    }

    /**
     * Decoded cursor position. Both coordinates lie in [0, 1], and sequence is never 0.
     */
    static final class CursorState {
        final int sequence;
        final float normalizedX;
        final float normalizedY;
        final boolean visible;

        CursorState(int sequence, float normalizedX, float normalizedY,
                    boolean visible) {
            this.sequence = sequence;
            this.normalizedX = normalizedX;
            this.normalizedY = normalizedY;
            this.visible = visible;
        }
    }

    /**
     * Decoded cursor image. pointWidth, pointHeight and the hot spot are the wire thousandths
     * divided by 1,000. pngData begins with the PNG signature.
     */
    static final class CursorImage {
        final int revision;
        final int pixelWidth;
        final int pixelHeight;
        final float pointWidth;
        final float pointHeight;
        final float hotSpotX;
        final float hotSpotY;
        final byte[] pngData;

        CursorImage(
                int revision,
                int pixelWidth,
                int pixelHeight,
                float pointWidth,
                float pointHeight,
                float hotSpotX,
                float hotSpotY,
                byte[] pngData) {
            this.revision = revision;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.pointWidth = pointWidth;
            this.pointHeight = pointHeight;
            this.hotSpotX = hotSpotX;
            this.hotSpotY = hotSpotY;
            this.pngData = pngData;
        }
    }

    static final class MediaHandshake {
        final int type;
        final long sessionId;

        MediaHandshake(int type, long sessionId) {
            this.type = type;
            this.sessionId = sessionId;
        }
    }

    /**
     * Decoded RTP signal. sdp is non-empty only for Offer and Answer, and codec is always H264 or
     * H265.
     */
    static final class RtpSignal {
        final int type;
        final int codec;
        final long sessionId;
        final String sdp;

        RtpSignal(int type, int codec, long sessionId, String sdp) {
            this.type = type;
            this.codec = codec;
            this.sessionId = sessionId;
            this.sdp = sdp;
        }
    }

    /**
     * Unwrapped auxiliary message. packetType is either the cursor or the pointer-input tag, and
     * payload holds at least one byte.
     */
    static final class RtpAuxiliaryPacket {
        final int packetType;
        final byte[] payload;

        RtpAuxiliaryPacket(int packetType, byte[] payload) {
            this.packetType = packetType;
            this.payload = payload;
        }
    }
}
