/*
 * Reads a sender capture timestamp from an SEI user-data message inside an Annex B video frame,
 * turns it into a capture delay, and formats stream details as text. extractCaptureTimestampMicros
 * splits the frame into NAL units, keeps the SEI ones for the codec, strips emulation prevention
 * bytes with unescape and scans the messages in readTimestamp, which checks the tag through
 * matchesUuid before reading eight timestamp bytes. captureDelayMillis combines such a timestamp
 * with the receiver clock and an offset, and format renders a Snapshot as labelled lines.
 */
package net.tellatia.deskjoinscreen;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class VideoInfo {
    /**
     * The constructor turns a null chroma into an empty string and maps every transport other than
     * exactly "RTP", null included, to "TCP".
     */
    static final class Snapshot {
        final int width;
        final int height;
        final int codec;
        final String chroma;
        final int bitDepth;
        final boolean hardware;
        final String transport;
        final double framesPerSecond;
        final double captureDelayMillis;

        Snapshot(
                int width,
                int height,
                int codec,
                String chroma,
                int bitDepth,
                boolean hardware,
                String transport,
                double framesPerSecond,
                double captureDelayMillis) {
            this.width = width;
            this.height = height;
            this.codec = codec;
            this.chroma = chroma != null ? chroma : "";
            this.bitDepth = bitDepth;
            this.hardware = hardware;
            this.transport = "RTP".equals(transport) ? "RTP" : "TCP";
            this.framesPerSecond = framesPerSecond;
            this.captureDelayMillis = captureDelayMillis;
        }
    }

    /**
     * The payload must start with these sixteen bytes; their length fixes where the version byte
     * and the timestamp begin.
     */
    private static final byte[] UUID = {
            'D', 'e', 's', 'k', 'J', 'o', 'i', 'n',
            'S', 'c', 'r', 'e', 'e', 'n', 1, 0};
    private static final int USER_DATA_UNREGISTERED = 5;
    private static final int VERSION = 1;
    /**
     * 16 tag bytes, 1 version byte and 8 timestamp bytes: 25 in all, and only that exact size is
     * accepted.
     */
    private static final int PAYLOAD_SIZE = UUID.length + 1 + Long.BYTES;
    /**
     * 60 seconds in microseconds; longer delays are reported as NaN.
     */
    private static final long MAX_CAPTURE_DELAY_MICROS = 60_000_000L;

    private VideoInfo() {
    }

    static long extractCaptureTimestampMicros(int codec, byte[] annexB) {
        // Zero is the not-found result here and for every failed check below.
        if (!DeskJoinProtocol.isVideoCodec(codec) || annexB == null || annexB.length == 0) {
            return 0L;
        }
        for (byte[] nal : VideoDecoder.parseAnnexB(annexB)) {
            int offset;
            // Only H264_CODEC is parsed as H.264. Every other codec accepted above is parsed as
            // H.265.
            if (codec == DeskJoinProtocol.H264_CODEC) {
                // H.264 SEI NAL unit, one-byte header
                if (nal.length < 2 || (nal[0] & 0x1f) != 6) {
                    continue;
                }
                offset = 1;
            } else {
                // H.265 prefix SEI NAL unit, two-byte header
                if (nal.length < 3 || ((nal[0] >> 1) & 0x3f) != 39) {
                    continue;
                }
                offset = 2;
            }
            // Skipping the header puts the first SEI message at index 0; a zero result moves on to
            // the next NAL unit, so the first positive timestamp in the frame is returned.
            long timestamp = readTimestamp(unescape(nal, offset));
            if (timestamp > 0L) {
                return timestamp;
            }
        }
        return 0L;
    }

    /**
     * Delay is (receiverNow - capture) + senderMinusReceiver. For now 5,000,000, capture 4,980,000
     * and offset 3,000, that is 23,000 us, or 23.0 ms. The result is NaN if the offset is invalid,
     * either time is not positive, the arithmetic overflows, or the delay is negative or over 60
     * s.
     */
    static double captureDelayMillis(
            long captureMicros,
            long receiverNowElapsedMicros,
            boolean offsetValid,
            long senderMinusReceiverMicros) {
        if (!offsetValid
                || captureMicros <= 0L
                || receiverNowElapsedMicros <= 0L) {
            return Double.NaN;
        }

        try {
            // Exact arithmetic throws on overflow, which the catch turns into NaN instead of a
            // wrapped value.
            long elapsedSinceCapture = Math.subtractExact(
                    receiverNowElapsedMicros,
                    captureMicros);
            long delayMicros = Math.addExact(
                    elapsedSinceCapture,
                    senderMinusReceiverMicros);
            if (delayMicros < 0L || delayMicros > MAX_CAPTURE_DELAY_MICROS) {
                return Double.NaN;
            }
            return delayMicros / 1_000.0;
        } catch (ArithmeticException ignored) {
            return Double.NaN;
        }
    }

    static String format(Snapshot info) {
        // Any codec value other than H265_CODEC is labelled H.264.
        String codec = info.codec == DeskJoinProtocol.H265_CODEC
                ? "H.265"
                : "H.264";
        String backend = info.hardware ? "HW" : "SW";
        String chroma;
        // Known codes get colon notation; any other non-empty value is shown as given, and an
        // empty one, which a null chroma becomes, as "unknown".
        switch (info.chroma) {
            case "420":
                chroma = "4:2:0";
                break;
            case "422":
                chroma = "4:2:2";
                break;
            case "444":
                chroma = "4:4:4";
                break;
            default:
                chroma = info.chroma.isEmpty() ? "unknown" : info.chroma;
                break;
        }
        String delay = Double.isFinite(info.captureDelayMillis)
                ? String.format(Locale.US, "%.1f ms", info.captureDelayMillis)
                : "N/A";
        // Locale.US keeps a dot as decimal separator, so the delay shows as 23.0 ms and never 23,0
        // ms.
        return String.format(Locale.US,
                "Resolution  %d x %d\n"
                        + "Codec       %s (%s)\n"
                        + "Color       %s / %d-bit\n"
                        + "Transport   %s\n"
                        + "Refresh     %.1f FPS\n"
                        + "Capture delay  %s",
                info.width, info.height, codec, backend,
                chroma, info.bitDepth, info.transport,
                info.framesPerSecond, delay);
    }

    // Removes emulation prevention bytes (0x03 after two zero bytes).
    private static byte[] unescape(byte[] input, int start) {
        // start is 1 or 2 and the caller's length checks keep it below the array length, so the
        // capacity is never negative.
        ByteArrayOutputStream output = new ByteArrayOutputStream(input.length - start);
        int zeros = 0;
        for (int i = start; i < input.length; i++) {
            int value = input[i] & 0xff;
            // After two zeros a 0x03 is dropped and the count restarts, so 00 00 03 00 00 03 01
            // becomes 00 00 00 00 01.
            if (zeros >= 2 && value == 0x03) {
                zeros = 0;
                continue;
            }
            output.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return output.toByteArray();
    }

    // Walks the SEI messages looking for the tagged unregistered user data payload.
    private static long readTimestamp(byte[] payload) {
        int offset = 0;
        // Each message needs at least a type byte and a size byte; a lone trailing byte ends the
        // scan.
        while (offset + 2 <= payload.length) {
            int type = 0;
            // Type and size are each coded as a run of 0xFF bytes worth 255 apiece plus one final
            // byte, so FF 05 means 260.
            while (offset < payload.length
                    && (payload[offset] & 0xff) == 0xff) {
                type += 255;
                offset++;
            }
            if (offset >= payload.length) {
                return 0L;
            }
            type += payload[offset++] & 0xff;

            int size = 0;
            while (offset < payload.length
                    && (payload[offset] & 0xff) == 0xff) {
                size += 255;
                offset++;
            }
            if (offset >= payload.length) {
                return 0L;
            }
            size += payload[offset++] & 0xff;
            // Comparing against length minus size avoids overflow in offset + size and rejects a
            // message running past the buffer.
            if (size < 0 || offset > payload.length - size) {
                return 0L;
            }

            // A match needs type 5, exactly 25 bytes, the tag and version 1; any other message is
            // skipped by its size.
            if (type == USER_DATA_UNREGISTERED
                    && size == PAYLOAD_SIZE
                    && matchesUuid(payload, offset)
                    && (payload[offset + UUID.length] & 0xff) == VERSION) {
                long timestamp = 0;
                int timestampOffset = offset + UUID.length + 1;
                for (int i = 0; i < Long.BYTES; i++) {
                    timestamp = (timestamp << 8)
                            | (payload[timestampOffset + i] & 0xffL);
                }
                // The eight bytes are read big-endian; a value with the top bit set reads as
                // negative and, like zero, counts as absent.
                return timestamp > 0L ? timestamp : 0L;
            }
            offset += size;
        }
        return 0L;
    }

    private static boolean matchesUuid(byte[] payload, int offset) {
        // Checking all 25 bytes here also keeps the version and timestamp reads in readTimestamp
        // within bounds.
        if (offset > payload.length - PAYLOAD_SIZE) {
            return false;
        }
        for (int i = 0; i < UUID.length; i++) {
            if (payload[offset + i] != UUID[i]) {
                return false;
            }
        }
        return true;
    }
}
