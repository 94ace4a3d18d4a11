/*
 * Converts video negotiation messages between UTF-8 JSON packets and immutable Message objects,
 * and checks proposed stream candidates against a peer's capabilities. parse turns received bytes
 * into a Message or null; capabilitiesMessage and response build outgoing messages, which payload
 * turns back into bytes. supports tests a candidate against the listed transports and formats,
 * validGeometry applies size rules of its own, and sameCandidate compares two candidates field by
 * field. The key names in the parse helpers and in the Json builders must match for a message to
 * survive the round trip.
 */
package net.tellatia.deskjoinscreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Video negotiation messages: one UTF-8 JSON object per packet, keyed by the field names. 64-bit
 * ids travel as unsigned decimal strings.
 */
final class VideoNegotiation {
    /**
     * Every message type parse accepts besides VideoCapabilities; each of these carries a
     * candidate, which only VideoAbort may leave out.
     */
    private static final Set<String> CANDIDATE_TYPES = Set.of(
            "VideoOffer", "VideoAccept", "VideoReject", "VideoProbeReady", "VideoReady",
            "VideoCommit", "VideoCommitAck", "VideoAbort");

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private VideoNegotiation() {
    }

    /**
     * One decodable format from a capabilities record; supports matches a candidate's codec,
     * profile, chroma and bit depth exactly and its size, rate and alignment against the limits.
     */
    static final class Format {
        final String id;
        final int codec;
        final String profile;
        final String chroma;
        final int bitDepth;
        final String backend;
        final String evidence;
        final int maxWidth;
        final int maxHeight;
        final int maxFps;
        /**
         * A long so it can be compared with width times height times fps, which can exceed the int
         * range.
         */
        final long maxPixelRate;
        /**
         * An alignment of zero or less is treated as one by supports.
         */
        final int widthAlignment;
        final int heightAlignment;

        Format(String id, int codec, String profile, String chroma, int bitDepth, String backend,
               String evidence, int maxWidth, int maxHeight, int maxFps, long maxPixelRate,
               int widthAlignment, int heightAlignment) {
            this.id = id;
            this.codec = codec;
            this.profile = profile;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.backend = backend;
            this.evidence = evidence;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxFps = maxFps;
            this.maxPixelRate = maxPixelRate;
            this.widthAlignment = widthAlignment;
            this.heightAlignment = heightAlignment;
        }
    }

    /**
     * What one side can receive: the transports and formats that supports checks, and the pixel
     * size that validGeometry caps a mirror to.
     */
    static final class Capabilities {
        /**
         * Unsigned 64-bit id, written as a decimal string on the wire.
         */
        final long requestId;
        final int version;
        final String direction;
        final String operation;
        final List<String> transports;
        final List<Format> formats;
        final int pixelWidth;
        final int pixelHeight;
        final int logicalWidth;
        final int logicalHeight;
        final double scale;

        Capabilities(long requestId, int version, String direction, String operation,
                     List<String> transports, List<Format> formats, int pixelWidth,
                     int pixelHeight, int logicalWidth, int logicalHeight, double scale) {
            this.requestId = requestId;
            this.version = version;
            this.direction = direction;
            this.operation = operation;
            this.transports = transports;
            this.formats = formats;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.logicalWidth = logicalWidth;
            this.logicalHeight = logicalHeight;
            this.scale = scale;
        }
    }

    /**
     * One proposed stream setting; requestId, streamEpoch and negotiationId tie it to a
     * negotiation, and response copies them into each reply.
     */
    static final class Candidate {
        final long requestId;
        final long streamEpoch;
        final String negotiationId;
        final String operation;
        final int codec;
        final String profile;
        final String chroma;
        final int bitDepth;
        final int width;
        final int height;
        final int fps;
        final String transport;

        Candidate(long requestId, long streamEpoch, String negotiationId, String operation,
                  int codec, String profile, String chroma, int bitDepth, int width, int height,
                  int fps, String transport) {
            this.requestId = requestId;
            this.streamEpoch = streamEpoch;
            this.negotiationId = negotiationId;
            this.operation = operation;
            this.codec = codec;
            this.profile = profile;
            this.chroma = chroma;
            this.bitDepth = bitDepth;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.transport = transport;
        }
    }

    /** capabilities is set only for VideoCapabilities; candidate for the other types. */
    static final class Message {
        final String type;
        final long requestId;
        final long streamEpoch;
        final String negotiationId;
        final Capabilities capabilities;
        final Candidate candidate;
        final String reason;
        /**
         * Zero when the packet has no decodedFrames field.
         */
        final int decodedFrames;

        Message(String type, long requestId, long streamEpoch, String negotiationId,
                Capabilities capabilities, Candidate candidate, String reason, int decodedFrames) {
            this.type = type;
            this.requestId = requestId;
            this.streamEpoch = streamEpoch;
            this.negotiationId = negotiationId;
            this.capabilities = capabilities;
            this.candidate = candidate;
            this.reason = reason;
            this.decodedFrames = decodedFrames;
        }
    }

    /**
     * Returns null for anything but a JSON object of a known type with its required parts:
     * capabilities for VideoCapabilities, a candidate for the others (optional for VideoAbort).
     */
    static Message parse(byte[] data) {
        try {
            // Malformed JSON or text that is not an object throws JSONException here, and the
            // catch below turns that into null.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A missing or non-string type also ends in null.
            String type = json.getString("type");
            Capabilities capabilities = null;
            Candidate candidate = null;
            if ("VideoCapabilities".equals(type)) {
                // Any missing capabilities field throws, so a partial record rejects the whole
                // message.
                capabilities = parseCapabilities(json.getJSONObject("capabilities"));
            } else if (!CANDIDATE_TYPES.contains(type)) {
                return null;
            } else if (json.has("candidate") || !"VideoAbort".equals(type)) {
                candidate = parseCandidate(json.getJSONObject("candidate"));
            }
            // requestId is required at the top level; streamEpoch falls back to 0 and
            // negotiationId and reason to empty strings when absent.
            return new Message(
                    type,
                    unsigned(json, "requestId"),
                    json.has("streamEpoch") ? unsigned(json, "streamEpoch") : 0L,
                    json.optString("negotiationId", ""),
                    capabilities,
                    candidate,
                    json.optString("reason", ""),
                    json.optInt("decodedFrames", 0));
        } catch (JSONException | NumberFormatException exception) {
            // A negative or non-numeric id makes parseUnsignedLong throw NumberFormatException,
            // which is reported as null too, so callers cannot tell why a packet was dropped.
            return null;
        }
    }

    /**
     * Writes every top-level field even when it holds its default, so parse reads back the same
     * values; returns null if the JSON library rejects a value.
     */
    static byte[] payload(Message message) {
        try {
            // Ids go out unsigned: a requestId stored as -1L is written as 18446744073709551615,
            // which parse reads back as -1L.
            JSONObject json = new JSONObject()
                    .put("type", message.type)
                    .put("requestId", Long.toUnsignedString(message.requestId))
                    .put("streamEpoch", Long.toUnsignedString(message.streamEpoch))
                    .put("negotiationId", message.negotiationId)
                    .put("reason", message.reason)
                    .put("decodedFrames", message.decodedFrames);
            if (message.capabilities != null) {
                json.put("capabilities", capabilitiesJson(message.capabilities));
            }
            if (message.candidate != null) {
                json.put("candidate", candidateJson(message.candidate));
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            // org.json throws, for example, when scale is NaN or infinite, so such capabilities
            // yield null rather than bytes.
            return null;
        }
    }

    /**
     * A capabilities message belongs to no negotiation yet, so streamEpoch is 0 and negotiationId
     * empty; its requestId comes from the capabilities record.
     */
    static Message capabilitiesMessage(Capabilities capabilities) {
        return new Message("VideoCapabilities", capabilities.requestId, 0L, "", capabilities,
                null, "", 0);
    }

    /**
     * Copies the candidate's ids so the peer can match the reply to its proposal, and echoes the
     * candidate itself.
     */
    static Message response(String type, Candidate candidate, String reason, int decodedFrames) {
        return new Message(type, candidate.requestId, candidate.streamEpoch,
                candidate.negotiationId, null, candidate, reason, decodedFrames);
    }

    /**
     * True when the candidate's transport is listed and one format of its codec, profile, chroma
     * and bit depth holds its size, rate, pixel rate and alignment.
     */
    static boolean supports(Capabilities capabilities, Candidate candidate) {
        // A null argument or an unlisted transport fails before any format is examined; an empty
        // formats list also ends in false.
        if (capabilities == null || candidate == null
                || !capabilities.transports.contains(candidate.transport)) {
            return false;
        }
        for (Format format : capabilities.formats) {
            // Pixel rate is computed in long: 7680 x 4320 x 120 is 3,981,312,000, past the int
            // maximum, and int arithmetic would wrap to a negative value that passes any limit.
            // Math.max(1, ...) keeps a zero alignment from throwing ArithmeticException; width
            // 1366 with alignment 16 leaves 6 and fails, 1920 leaves 0 and passes.
            if (format.codec == candidate.codec
                    && format.profile.equals(candidate.profile)
                    && format.chroma.equals(candidate.chroma)
                    && format.bitDepth == candidate.bitDepth
                    && candidate.width <= format.maxWidth
                    && candidate.height <= format.maxHeight
                    && candidate.fps <= format.maxFps
                    && (long) candidate.width * candidate.height * candidate.fps
                    <= format.maxPixelRate
                    && candidate.width % Math.max(1, format.widthAlignment) == 0
                    && candidate.height % Math.max(1, format.heightAlignment) == 0) {
                // The first matching format suffices; later ones are not checked.
                return true;
            }
        }
        return false;
    }

    /** Positive even sizes and a positive rate; a mirror is no larger than the remote's pixels. */
    static boolean validGeometry(Capabilities capabilities, Candidate candidate) {
        // Rejects zero, negative and odd sizes, so 1920x1080 passes and 1921x1080 does not; a
        // non-positive fps also fails.
        if (candidate.width <= 0 || candidate.height <= 0 || candidate.fps <= 0
                || candidate.width % 2 != 0 || candidate.height % 2 != 0) {
            return false;
        }
        // capabilities is read only for a mirror, so other operations may pass null; a 2560x1440
        // mirror against pixelWidth 1920 fails.
        return !"mirror".equals(candidate.operation)
                || (candidate.width <= capabilities.pixelWidth
                && candidate.height <= capabilities.pixelHeight);
    }

    /**
     * Field-by-field equality; if either argument is null the result is false, even when both are.
     * The string fields of first must be non-null.
     */
    static boolean sameCandidate(Candidate first, Candidate second) {
        return first != null && second != null
                && first.requestId == second.requestId
                && first.streamEpoch == second.streamEpoch
                && first.negotiationId.equals(second.negotiationId)
                && first.operation.equals(second.operation)
                && first.codec == second.codec
                && first.profile.equals(second.profile)
                && first.chroma.equals(second.chroma)
                && first.bitDepth == second.bitDepth
                && first.width == second.width
                && first.height == second.height
                && first.fps == second.fps
                && first.transport.equals(second.transport);
    }

    /**
     * A missing key throws JSONException; text such as "-5" or "abc" throws NumberFormatException,
     * and parse turns both into null.
     */
    private static long unsigned(JSONObject json, String key) throws JSONException {
        return Long.parseUnsignedLong(json.getString(key));
    }

    /**
     * Every field of the record and of each format is required; the lists keep the packet's order,
     * and an empty formats array is accepted.
     */
    private static Capabilities parseCapabilities(JSONObject json) throws JSONException {
        JSONArray transportArray = json.getJSONArray("transports");
        List<String> transports = new ArrayList<>();
        for (int index = 0; index < transportArray.length(); index++) {
            transports.add(transportArray.getString(index));
        }
        JSONArray formatArray = json.getJSONArray("formats");
        List<Format> formats = new ArrayList<>();
        for (int index = 0; index < formatArray.length(); index++) {
            JSONObject format = formatArray.getJSONObject(index);
            formats.add(new Format(
                    format.getString("id"),
                    format.getInt("codec"),
                    format.getString("profile"),
                    format.getString("chroma"),
                    format.getInt("bitDepth"),
                    format.getString("backend"),
                    format.getString("evidence"),
                    format.getInt("maxWidth"),
                    format.getInt("maxHeight"),
                    format.getInt("maxFps"),
                    format.getLong("maxPixelRate"),
                    format.getInt("widthAlignment"),
                    format.getInt("heightAlignment")));
        }
        return new Capabilities(
                unsigned(json, "requestId"),
                json.getInt("version"),
                json.getString("direction"),
                json.getString("operation"),
                transports,
                formats,
                json.getInt("pixelWidth"),
                json.getInt("pixelHeight"),
                json.getInt("logicalWidth"),
                json.getInt("logicalHeight"),
                json.getDouble("scale"));
    }

    /**
     * All twelve fields are required, both ids included, so a candidate without streamEpoch is
     * rejected even though the top-level field is optional.
     */
    private static Candidate parseCandidate(JSONObject json) throws JSONException {
        return new Candidate(
                unsigned(json, "requestId"),
                unsigned(json, "streamEpoch"),
                json.getString("negotiationId"),
                json.getString("operation"),
                json.getInt("codec"),
                json.getString("profile"),
                json.getString("chroma"),
                json.getInt("bitDepth"),
                json.getInt("width"),
                json.getInt("height"),
                json.getInt("fps"),
                json.getString("transport"));
    }

    /**
     * Writes the keys parseCapabilities reads, with requestId as an unsigned string and the other
     * numbers as JSON numbers.
     */
    private static JSONObject capabilitiesJson(Capabilities capabilities) throws JSONException {
        JSONArray formats = new JSONArray();
        for (Format format : capabilities.formats) {
            formats.put(new JSONObject()
                    .put("id", format.id)
                    .put("codec", format.codec)
                    .put("profile", format.profile)
                    .put("chroma", format.chroma)
                    .put("bitDepth", format.bitDepth)
                    .put("backend", format.backend)
                    .put("evidence", format.evidence)
                    .put("maxWidth", format.maxWidth)
                    .put("maxHeight", format.maxHeight)
                    .put("maxFps", format.maxFps)
                    .put("maxPixelRate", format.maxPixelRate)
                    .put("widthAlignment", format.widthAlignment)
                    .put("heightAlignment", format.heightAlignment));
        }
        return new JSONObject()
                .put("requestId", Long.toUnsignedString(capabilities.requestId))
                .put("version", capabilities.version)
                .put("direction", capabilities.direction)
                .put("operation", capabilities.operation)
                .put("transports", new JSONArray(capabilities.transports))
                .put("formats", formats)
                .put("pixelWidth", capabilities.pixelWidth)
                .put("pixelHeight", capabilities.pixelHeight)
                .put("logicalWidth", capabilities.logicalWidth)
                .put("logicalHeight", capabilities.logicalHeight)
                .put("scale", capabilities.scale);
    }

    /**
     * Counterpart of parseCandidate; a key renamed in one must be renamed in the other.
     */
    private static JSONObject candidateJson(Candidate candidate) throws JSONException {
        return new JSONObject()
                .put("requestId", Long.toUnsignedString(candidate.requestId))
                .put("streamEpoch", Long.toUnsignedString(candidate.streamEpoch))
                .put("negotiationId", candidate.negotiationId)
                .put("operation", candidate.operation)
                .put("codec", candidate.codec)
                .put("profile", candidate.profile)
                .put("chroma", candidate.chroma)
                .put("bitDepth", candidate.bitDepth)
                .put("width", candidate.width)
                .put("height", candidate.height)
                .put("fps", candidate.fps)
                .put("transport", candidate.transport);
    }
}
