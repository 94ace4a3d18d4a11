/*
 * Decodes H.264 or H.265 Annex B frames onto an Android Surface through MediaCodec, with all
 * decoder work running on one HandlerThread. The public methods only post tasks, so decoder state
 * changes in the order those calls were made. Each frame is scanned for parameter sets and
 * key-frame NAL units, and the codec is configured when none exists or the coded size changes.
 * Until parameter sets and a valid surface are both present, the latest key frame is held, and
 * setSurface replays it. Output is drained after each input and then every 5 ms, and presentation
 * times are mapped back to capture timestamps for the output listener.
 */
package net.tellatia.deskjoinscreen;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VideoDecoder {
    interface FailureListener {
        void onFailure(String reason);
    }

    interface OutputListener {
        void onOutput(int codec, int width, int height, long captureTimestampMicros);
    }

    /**
     * Four-byte Annex B prefix put back in front of stored parameter sets when building
     * codec-specific data.
     */
    private static final byte[] START_CODE = new byte[] {0, 0, 0, 1};
    /**
     * After each queued input, output is polled at this interval until the window below has passed
     * since the latest input.
     */
    private static final long OUTPUT_DRAIN_INTERVAL_MS = 5L;
    private static final long OUTPUT_DRAIN_WINDOW_MS = 1_000L;

    private final Runnable firstFrameRendered;
    private final Runnable keyFrameRequested;
    private final OutputListener outputListener;
    private final FailureListener failureListener;
    /**
     * Every posted task runs on this thread, so the mutable fields below need no locking as long
     * as they are touched only from posted tasks.
     */
    private final HandlerThread thread = new HandlerThread("DeskJoinScreen-Video");
    private final Handler handler;
    private final Runnable outputDrainRunnable = this::drainOutputOnSchedule;

    private Surface surface;
    private MediaCodec mediaCodec;
    private int streamCodec;
    private int width;
    private int height;
    private byte[] vps;
    private byte[] sps;
    private byte[] pps;
    /**
     * Counter that turns into synthetic presentation timestamps; configure restarts it at 0.
     */
    private long presentationIndex;
    /**
     * Only the most recent key frame that arrived before the decoder could be configured; earlier
     * non-key frames are not kept.
     */
    private byte[] pendingKeyFrame;
    private int pendingKeyFrameCodec;
    private int pendingKeyFrameSequence;
    private int pendingKeyFrameWidth;
    private int pendingKeyFrameHeight;
    private long pendingKeyFrameCaptureTimestampMicros;
    private int decodedFrames;
    private int decodedPFramesSinceKeyFrame;
    private boolean renderedFrame;
    /**
     * Set by setNegotiatedFormat and cleared only by reset or close; while true, configure demands
     * the negotiated format and a hardware decoder.
     */
    private boolean requireNegotiatedHardware;
    private int negotiatedCodec;
    private String negotiatedProfile = "";
    private String negotiatedChroma = "";
    private int negotiatedWidth;
    private int negotiatedHeight;
    private int negotiatedFps;
    private boolean outputDrainScheduled;
    private long outputDrainDeadlineMs;
    /**
     * Insertion order lets trimCaptureTimestamps drop the oldest presentation times first.
     */
    private final Map<Long, Long> captureTimestampsByPresentationTime = new LinkedHashMap<>();

    /**
     * The thread starts here and runs until close is called.
     */
    VideoDecoder(Runnable firstFrameRendered, Runnable keyFrameRequested,
                 OutputListener outputListener, FailureListener failureListener) {
        this.firstFrameRendered = firstFrameRendered;
        this.keyFrameRequested = keyFrameRequested;
        this.outputListener = outputListener;
        this.failureListener = failureListener;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The values apply at the next configure, not to a decoder that is already running.
     */
    void setNegotiatedFormat(int codec, String profile, String chroma, int frameWidth, int frameHeight, int fps) {
        handler.post(() -> {
            requireNegotiatedHardware = true;
            negotiatedCodec = codec;
            negotiatedProfile = profile;
            negotiatedChroma = chroma;
            negotiatedWidth = frameWidth;
            negotiatedHeight = frameHeight;
            negotiatedFps = fps;
        });
    }

    /**
     * The decoder is configured against a specific surface, so a new surface forces a release; the
     * next frame or the replayed key frame builds a new decoder.
     */
    void setSurface(Surface surface) {
        handler.post(() -> {
            if (this.surface == surface) return;
            releaseMediaCodec();
            this.surface = surface;
            if (surface == null || !surface.isValid() || pendingKeyFrame == null) return;
            byte[] frame = pendingKeyFrame;
            int codec = pendingKeyFrameCodec;
            int sequence = pendingKeyFrameSequence;
            int frameWidth = pendingKeyFrameWidth;
            int frameHeight = pendingKeyFrameHeight;
            long captureTimestampMicros = pendingKeyFrameCaptureTimestampMicros;
            // Cleared before replaying so decodeOnThread can buffer the frame again if
            // configuration still cannot happen.
            clearPendingKeyFrame();
            DeskJoinLog.log(
                    "[DeskJoin Screen][ShareScreen] Surface ready; decoding buffered "
                            + DeskJoinProtocol.codecName(codec) + " key frame"
            );
            decodeOnThread(
                    frame,
                    codec,
                    sequence,
                    frameWidth,
                    frameHeight,
                    true,
                    captureTimestampMicros
            );
        });
    }

    void decode(byte[] encodedFrame, int codec, int sequence, int codedWidth, int codedHeight,
                boolean isKeyFrame, long captureTimestampMicros) {
        // The copy lets the caller reuse its array, because the posted task runs later on the
        // decoder thread.
        final byte[] frameCopy = Arrays.copyOf(encodedFrame, encodedFrame.length);
        handler.post(() -> decodeOnThread(
                frameCopy,
                codec,
                sequence,
                codedWidth,
                codedHeight,
                isKeyFrame,
                captureTimestampMicros
        ));
    }

    void reset() {
        handler.post(this::resetOnThread);
    }

    /**
     * quitSafely runs after resetOnThread has removed the pending drain runnable, so no delayed
     * drain is left for the quitting looper.
     */
    void close() {
        handler.post(() -> {
            resetOnThread();
            surface = null;
            thread.quitSafely();
        });
    }

    /**
     * Also forgets the negotiated format, so setNegotiatedFormat must be called again before
     * decoding under hardware requirements.
     */
    private void resetOnThread() {
        releaseMediaCodec();
        streamCodec = 0;
        clearParameterSets();
        width = 0;
        height = 0;
        presentationIndex = 0L;
        clearPendingKeyFrame();
        decodedFrames = 0;
        decodedPFramesSinceKeyFrame = 0;
        renderedFrame = false;
        requireNegotiatedHardware = false;
        negotiatedCodec = 0;
        negotiatedProfile = "";
        negotiatedChroma = "";
        negotiatedWidth = 0;
        negotiatedHeight = 0;
        negotiatedFps = 0;
    }

    /**
     * Parameter sets and buffered frames of one codec cannot configure the other, so a change of
     * codec discards them.
     */
    private void switchCodec(int codec) {
        if (streamCodec == codec) return;
        releaseMediaCodec();
        clearParameterSets();
        clearPendingKeyFrame();
        decodedFrames = 0;
        decodedPFramesSinceKeyFrame = 0;
        renderedFrame = false;
        streamCodec = codec;
        DeskJoinLog.log("[DeskJoin Screen][ShareScreen] decoder selected codec=" + DeskJoinProtocol.codecName(codec));
    }

    private void decodeOnThread(byte[] encodedFrame, int codec, int sequence, int codedWidth, int codedHeight,
                                boolean isKeyFrame, long captureTimestampMicros) {
        if (!DeskJoinProtocol.isVideoCodec(codec)) {
            DeskJoinLog.log("[DeskJoin Screen][ShareScreen] ignored unsupported codec=" + codec);
            return;
        }
        switchCodec(codec);

        // Collect parameter sets and detect IDR/IRAP units in the access unit.
        boolean keyFrame = isKeyFrame;
        // Parameter sets found in the frame replace stored ones, so the latest VPS, SPS and PPS
        // are used for the next configure.
        for (byte[] nal : parseAnnexB(encodedFrame)) {
            if (nal.length == 0) continue;
            int type = nalUnitType(codec, nal[0]);
            if (codec == DeskJoinProtocol.H265_CODEC) {
                // H.265 types 32, 33 and 34 are VPS, SPS and PPS, and 16 to 21 are IRAP pictures;
                // H.264 types 7 and 8 are SPS and PPS, and 5 is IDR.
                if (type == 32) vps = nal;
                else if (type == 33) sps = nal;
                else if (type == 34) pps = nal;
                if (type >= 16 && type <= 21) keyFrame = true;
            } else {
                if (type == 7) sps = nal;
                else if (type == 8) pps = nal;
                if (type == 5) keyFrame = true;
            }
        }
        // A size change such as 1920x1080 to 1280x720 passes here and leads to a fresh configure.
        if (mediaCodec == null || width != codedWidth || height != codedHeight) {
            if (!hasRequiredParameterSets() || surface == null || !surface.isValid()) {
                // Non-key frames are dropped while waiting, because they cannot be decoded without
                // a reference.
                if (keyFrame) {
                    pendingKeyFrame = encodedFrame;
                    pendingKeyFrameCodec = codec;
                    pendingKeyFrameSequence = sequence;
                    pendingKeyFrameWidth = codedWidth;
                    pendingKeyFrameHeight = codedHeight;
                    pendingKeyFrameCaptureTimestampMicros = captureTimestampMicros;
                    DeskJoinLog.log(
                            "[DeskJoin Screen][ShareScreen] buffered "
                                    + DeskJoinProtocol.codecName(codec)
                                    + " key frame while waiting for decoder configuration"
                    );
                }
                return;
            }
            // On failure the frame is dropped; configure has already reported it through the
            // failure listener.
            if (!configure(codedWidth, codedHeight)) return;
            // Decoding goes on from this frame, so a key frame buffered earlier is outdated.
            clearPendingKeyFrame();
        }

        try {
            // Waits up to 10 ms for an input buffer; when none frees up, the frame is dropped, but
            // output is still drained below.
            int inputIndex = mediaCodec.dequeueInputBuffer(10_000L);
            if (inputIndex >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(inputIndex);
                if (input == null || input.capacity() < encodedFrame.length) {
                    // An empty queue returns the buffer to the codec, since the frame cannot fit
                    // and a key frame is requested instead.
                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                    DeskJoinLog.log(
                            DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Media] decode failed reason=input-capacity bytes=%d codec=%s keyFrameRequested=YES",
                                    encodedFrame.length,
                                    DeskJoinProtocol.codecName(codec)
                            )
                    );
                    keyFrameRequested.run();
                } else {
                    input.clear();
                    input.put(encodedFrame);
                    // Multiplying before dividing keeps precision; at 30 fps, index 3 gives 3 *
                    // 1,000,000 / 30 = 100,000 us, and 60 fps is assumed when none was negotiated.
                    long timestampUs = presentationIndex++ * 1_000_000L
                            / (negotiatedFps > 0 ? negotiatedFps : 60);
                    mediaCodec.queueInputBuffer(inputIndex, 0, encodedFrame.length, timestampUs, 0);
                    // drainOutput looks this up by the output buffer's presentation time to report
                    // when the frame was captured.
                    captureTimestampsByPresentationTime.put(timestampUs, captureTimestampMicros);
                    trimCaptureTimestamps();
                    scheduleOutputDrain();
                    decodedFrames++;
                    // The count of P frames since the last key frame is logged, then restarted at
                    // 0.
                    if (keyFrame) {
                        DeskJoinLog.log(
                                DeskJoinLog.format(
                                        "[DeskJoin Screen][ShareScreen][Media] decoded packetType=%s frameType=I Frame count=%d sequence=%d pFramesBefore=%d codec=%s",
                                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.FRAME_PACKET_TYPE),
                                        decodedFrames,
                                        sequence,
                                        decodedPFramesSinceKeyFrame,
                                        DeskJoinProtocol.codecName(codec)
                                )
                        );
                        decodedPFramesSinceKeyFrame = 0;
                    } else {
                        decodedPFramesSinceKeyFrame++;
                    }
                }
            }
            // Draining at once returns finished output as soon as possible; the scheduled drain
            // catches output that is still in flight.
            drainOutput();
        } catch (IllegalStateException exception) {
            DeskJoinLog.log(
                    DeskJoinLog.format(
                            "[DeskJoin Screen][ShareScreen][Media] decode failed codec=%s keyFrameRequested=YES error=%s",
                            DeskJoinProtocol.codecName(codec),
                            DeskJoinLog.errorMessage(exception)
                    )
            );
            // Parameter sets are kept, so the next frame can configure a new decoder straight
            // away.
            releaseMediaCodec();
            keyFrameRequested.run();
        }
    }

    /**
     * Returns true only when a started decoder is in place; each false path releases the codec or
     * never creates one.
     */
    private boolean configure(int codedWidth, int codedHeight) {
        releaseMediaCodec();
        String codecName = DeskJoinProtocol.codecName(streamCodec);
        String mimeType = streamCodec == DeskJoinProtocol.H264_CODEC
                ? MediaFormat.MIMETYPE_VIDEO_AVC
                : MediaFormat.MIMETYPE_VIDEO_HEVC;
        try {
            String decoderName = null;
            if (requireNegotiatedHardware) {
                // Under negotiation, only the negotiated codec and size with profile main and 420
                // chroma are accepted.
                if (streamCodec != negotiatedCodec
                        || codedWidth != negotiatedWidth
                        || codedHeight != negotiatedHeight
                        || !"main".equals(negotiatedProfile)
                        || !"420".equals(negotiatedChroma)) {
                    DeskJoinLog.log(
                            DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Video Negotiation] decoder configuration rejected expected=%s/%s/%s/%dx%d actual=%s/%dx%d",
                                    DeskJoinProtocol.codecName(negotiatedCodec),
                                    negotiatedProfile,
                                    negotiatedChroma,
                                    negotiatedWidth,
                                    negotiatedHeight,
                                    codecName,
                                    codedWidth,
                                    codedHeight
                            )
                    );
                    notifyFailure("unexpected_format");
                    return false;
                }
                // A hardware decoder is chosen for the codec, size and rate; without one the
                // stream fails rather than falling back to any decoder.
                decoderName = AndroidVideoCapabilities.hardwareDecoderName(
                        streamCodec,
                        codedWidth,
                        codedHeight,
                        negotiatedFps
                );
                if (decoderName == null) {
                    DeskJoinLog.log(
                            DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Video Negotiation] hardware decoder unavailable codec=%s size=%dx%d fps=%d",
                                    codecName,
                                    codedWidth,
                                    codedHeight,
                                    negotiatedFps
                            )
                    );
                    notifyFailure("decoder_create_failed");
                    return false;
                }
            }

            MediaFormat format = MediaFormat.createVideoFormat(mimeType, codedWidth, codedHeight);
            // H.264 takes SPS and PPS as separate csd-0 and csd-1 buffers, while H.265 takes VPS,
            // SPS and PPS together in csd-0, each with a start code.
            if (streamCodec == DeskJoinProtocol.H264_CODEC) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(sps)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(pps)));
            } else {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(hevcParameterSets()));
            }
            // Priority 0 requests realtime handling, and the operating rate follows the same 60
            // fps default as the timestamps.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            format.setInteger(MediaFormat.KEY_OPERATING_RATE,
                    negotiatedFps > 0 ? negotiatedFps : 60);
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            mediaCodec = decoderName == null
                    ? MediaCodec.createDecoderByType(mimeType)
                    : MediaCodec.createByCodecName(decoderName);
            // Passing the surface makes releaseOutputBuffer render frames directly onto it.
            mediaCodec.configure(format, surface, null, 0);
            mediaCodec.start();
            width = codedWidth;
            height = codedHeight;
            presentationIndex = 0L;
            DeskJoinLog.log(
                    DeskJoinLog.format(
                            "[DeskJoin Screen][ShareScreen] decoder started codec=%s realtime=YES pixelFormat=Surface size=%dx%d decoder=%s",
                            codecName,
                            codedWidth,
                            codedHeight,
                            mediaCodec.getName()
                    )
            );
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException exception) {
            DeskJoinLog.log(
                    DeskJoinLog.format(
                            "[DeskJoin Screen][ShareScreen] create decoder failed codec=%s error=%s",
                            codecName,
                            DeskJoinLog.errorMessage(exception)
                    )
            );
            releaseMediaCodec();
            notifyFailure("decoder_create_failed");
            return false;
        }
    }

    /**
     * The listener is optional; a failure is dropped when none was given.
     */
    private void notifyFailure(String reason) {
        if (failureListener != null) failureListener.onFailure(reason);
    }

    /**
     * Polls with a zero timeout until the codec has nothing more; any other negative index,
     * including try-again-later, ends the loop.
     */
    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mediaCodec != null) {
            int outputIndex = mediaCodec.dequeueOutputBuffer(info, 0L);
            if (outputIndex >= 0) {
                mediaCodec.releaseOutputBuffer(outputIndex, true);
                // Falls back to 0 when the entry was trimmed or never recorded.
                long captureTimestampMicros = captureTimestampsByPresentationTime
                        .getOrDefault(info.presentationTimeUs, 0L);
                captureTimestampsByPresentationTime.remove(info.presentationTimeUs);
                if (outputListener != null) {
                    outputListener.onOutput(
                            streamCodec,
                            width,
                            height,
                            captureTimestampMicros
                    );
                }
                // renderedFrame is reset only by switchCodec and reset, so replacing the surface
                // does not fire the callback again.
                if (!renderedFrame) {
                    renderedFrame = true;
                    DeskJoinLog.log(
                            DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen] first decoded frame rendered size=%dx%d codec=%s",
                                    width,
                                    height,
                                    DeskJoinProtocol.codecName(streamCodec)
                            )
                    );
                    firstFrameRendered.run();
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                DeskJoinLog.log(
                        DeskJoinLog.format(
                                "[DeskJoin Screen][ShareScreen] decoder output format changed codec=%s format=%s",
                                DeskJoinProtocol.codecName(streamCodec),
                                mediaCodec.getOutputFormat()
                        )
                );
            } else {
                return;
            }
        }
    }

    private void scheduleOutputDrain() {
        // Each new input pushes the deadline to one second after now, and only one drain runnable
        // is pending at a time.
        outputDrainDeadlineMs = Math.max(
                outputDrainDeadlineMs,
                SystemClock.elapsedRealtime() + OUTPUT_DRAIN_WINDOW_MS
        );
        if (outputDrainScheduled) return;
        outputDrainScheduled = true;
        handler.postDelayed(outputDrainRunnable, OUTPUT_DRAIN_INTERVAL_MS);
    }

    private void drainOutputOnSchedule() {
        // The flag is cleared first so that scheduleOutputDrain can post a new runnable if this
        // drain fails or stops.
        outputDrainScheduled = false;
        if (mediaCodec == null) return;
        try {
            drainOutput();
        } catch (IllegalStateException exception) {
            DeskJoinLog.log(
                    DeskJoinLog.format(
                            "[DeskJoin Screen][ShareScreen][Media] output drain failed codec=%s keyFrameRequested=YES error=%s",
                            DeskJoinProtocol.codecName(streamCodec),
                            DeskJoinLog.errorMessage(exception)
                    )
            );
            releaseMediaCodec();
            keyFrameRequested.run();
            return;
        }
        // Repeats only while a decoder still exists and the deadline has not passed, so polling
        // stops about one second after the last input.
        if (mediaCodec != null
                && SystemClock.elapsedRealtime() < outputDrainDeadlineMs) {
            outputDrainScheduled = true;
            handler.postDelayed(outputDrainRunnable, OUTPUT_DRAIN_INTERVAL_MS);
        }
    }

    private boolean hasRequiredParameterSets() {
        // H.264 needs no VPS, so only H.265 also requires one.
        return sps != null && pps != null
                && (streamCodec == DeskJoinProtocol.H264_CODEC || vps != null);
    }

    /**
     * Called only after hasRequiredParameterSets, so all three sets are present here.
     */
    private byte[] hevcParameterSets() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeStartCoded(output, vps);
        writeStartCoded(output, sps);
        writeStartCoded(output, pps);
        return output.toByteArray();
    }

    private static byte[] withStartCode(byte[] nal) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeStartCoded(output, nal);
        return output.toByteArray();
    }

    private static void writeStartCoded(ByteArrayOutputStream output, byte[] nal) {
        output.write(START_CODE, 0, START_CODE.length);
        output.write(nal, 0, nal.length);
    }

    private void clearParameterSets() {
        vps = null;
        sps = null;
        pps = null;
    }

    private void clearPendingKeyFrame() {
        pendingKeyFrame = null;
        pendingKeyFrameCodec = 0;
        pendingKeyFrameSequence = 0;
        pendingKeyFrameWidth = 0;
        pendingKeyFrameHeight = 0;
        pendingKeyFrameCaptureTimestampMicros = 0L;
    }

    // Drops the oldest entries so the map holds at most 240 pending timestamps.
    private void trimCaptureTimestamps() {
        while (captureTimestampsByPresentationTime.size() > 240) {
            Iterator<Long> iterator = captureTimestampsByPresentationTime.keySet().iterator();
            // A map larger than 240 always has a first key, so this return is only a guard.
            if (!iterator.hasNext()) return;
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Drain scheduling and the timestamp map are reset even when no decoder exists.
     */
    private void releaseMediaCodec() {
        handler.removeCallbacks(outputDrainRunnable);
        outputDrainScheduled = false;
        outputDrainDeadlineMs = 0L;
        if (mediaCodec == null) {
            captureTimestampsByPresentationTime.clear();
            return;
        }
        try {
            // stop may throw in an error state; it is ignored so that release still runs.
            mediaCodec.stop();
        } catch (IllegalStateException ignored) {
        }
        mediaCodec.release();
        mediaCodec = null;
        captureTimestampsByPresentationTime.clear();
        width = 0;
        height = 0;
    }

    // Splits an Annex B byte stream into NAL units without their start codes.
    static List<byte[]> parseAnnexB(byte[] frame) {
        List<byte[]> nalUnits = new ArrayList<>();
        int cursor = findStartCode(frame, 0);
        while (cursor >= 0) {
            // A 1 in the third byte means a three-byte start code, so the NAL unit begins three
            // bytes on; otherwise the four-byte form is skipped.
            int nalStart = cursor + (frame[cursor + 2] == 1 ? 3 : 4);
            int next = findStartCode(frame, nalStart);
            int nalEnd = next >= 0 ? next : frame.length;
            // Back-to-back start codes produce no empty units.
            if (nalEnd > nalStart) nalUnits.add(Arrays.copyOfRange(frame, nalStart, nalEnd));
            cursor = next;
        }
        return nalUnits;
    }

    /**
     * Returns the index of the first 00 00 01 or 00 00 00 01 at or after start, or -1; for 00 00
     * 00 01 at index 0, the second test matches and returns 0.
     */
    private static int findStartCode(byte[] frame, int start) {
        int limit = frame.length;
        for (int index = Math.max(0, start); index + 3 <= limit; index++) {
            if (frame[index] != 0 || frame[index + 1] != 0) continue;
            if (frame[index + 2] == 1) return index;
            if (index + 4 <= limit && frame[index + 2] == 0 && frame[index + 3] == 1) return index;
        }
        return -1;
    }

    // HEVC keeps the type in bits 1..6 of the first header byte, H.264 in the low five bits.
    static int nalUnitType(int codec, byte header) {
        if (codec == DeskJoinProtocol.H265_CODEC) {
            // For example, header 0x40 gives (0x40 >> 1) & 0x3f = 32, and H.264 header 0x67 gives
            // 0x67 & 0x1f = 7.
            return (header >> 1) & 0x3f;
        }
        return header & 0x1f;
    }
}
