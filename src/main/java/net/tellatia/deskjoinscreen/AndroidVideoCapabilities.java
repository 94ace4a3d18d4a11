/*
 * Builds the decode-side video capability offer for screen-share negotiation by probing the
 * device's hardware video decoders. probe fits the source size into the display's landscape
 * bounds, then calls addFormat for H.265 and then H.264. addFormat asks find for a hardware
 * decoder with a main-class profile that handles that size, stepping the size down until one does,
 * and records each match as one Format. Transports list WebRTC first when its receiver is
 * available, and TCP in every case. hardwareDecoderName reuses find without downscaling to name a
 * decoder for one exact size.
 */
package net.tellatia.deskjoinscreen;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

final class AndroidVideoCapabilities {
    private AndroidVideoCapabilities() {
    }

    static VideoNegotiation.Capabilities probe(Context context, long requestId, String mode, int sourceWidth, int sourceHeight) {
        List<VideoNegotiation.Format> formats = new ArrayList<>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The longer display side is always the width and the shorter the height, so the bounds
        // are landscape whatever the current orientation.
        int maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        int maxHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        // A zero or negative source dimension means the source size is unknown, so the whole
        // display becomes the decode target.
        int[] decodeTarget = sourceWidth > 0 && sourceHeight > 0
                ? fitWithin(sourceWidth, sourceHeight, maxWidth, maxHeight)
                : new int[] {maxWidth, maxHeight};
        int targetWidth = decodeTarget[0];
        int targetHeight = decodeTarget[1];
        if ("mirror".equals(mode)) {
            DeskJoinLog.log(DeskJoinLog.format("[DeskJoin Screen][ShareScreen][Video Negotiation] Mirror decode target source=%dx%d display=%dx%d fitted=%dx%d",
                    sourceWidth, sourceHeight, maxWidth, maxHeight, targetWidth, targetHeight));
        }
        // H.265 is tried before H.264, so when both decoders match, the H.265 entry comes first in
        // the list.
        addFormat(formats, DeskJoinProtocol.H265_CODEC, targetWidth, targetHeight);
        addFormat(formats, DeskJoinProtocol.H264_CODEC, targetWidth, targetHeight);
        List<String> transports = new ArrayList<>();
        if (WebRTCMediaReceiver.isAvailable()) {
            transports.add("webrtc-rtp-v2");
        }
        transports.add("tcp-media-v1");
        return new VideoNegotiation.Capabilities(
                requestId,
                1,
                "decode",
                mode,
                transports,
                formats,
                maxWidth,
                maxHeight,
                maxWidth,
                maxHeight,
                1.0);
    }

    static int[] fitWithin(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        // Degenerate input yields the smallest even size, 2x2, rather than a zero or negative
        // size.
        if (sourceWidth <= 0 || sourceHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return new int[] {2, 2};
        }
        int width = Math.min(sourceWidth, maxWidth);
        int height = Math.min(sourceHeight, maxHeight);
        // Shrinks whichever side keeps the source aspect ratio, with long math against overflow.
        // For example, a 3840x2160 source with 2400x1080 bounds clamps to 2400x1080. Since
        // 5,184,000 is greater than 4,147,200, the width becomes 1080*3840/2160, giving 1920x1080.
        if (width * (long) sourceHeight <= height * (long) sourceWidth) {
            height = (int) ((width * (long) sourceHeight) / sourceWidth);
        } else {
            width = (int) ((height * (long) sourceWidth) / sourceHeight);
        }
        return new int[] {alignEven(width), alignEven(height)};
    }

    /**
     * Without downscaling, this returns null unless the even-aligned size itself decodes at 30
     * fps, or at 60 when fps is at least 60.
     */
    static String hardwareDecoderName(int codec, int width, int height, int fps) {
        DecoderMatch match = find(codec, width, height, fps, false);
        return match == null ? null : match.name;
    }

    private static void addFormat(List<VideoNegotiation.Format> formats, int codec, int maxWidth, int maxHeight) {
        // Offers are probed at up to 60 fps and may fall back to a smaller size.
        DecoderMatch match = find(codec, maxWidth, maxHeight, 60, true);
        if (match == null) {
            return;
        }
        String codecName = codec == DeskJoinProtocol.H265_CODEC ? "h265" : "h264";
        // The pixel-rate field is width*height*fps computed in long, since 4K at 60 fps would
        // overflow int.
        formats.add(new VideoNegotiation.Format(
                "dec-" + codecName + "-main-420-8-hw",
                codec,
                "main",
                "420",
                8,
                "hardware",
                "hardware-codec-capabilities-and-runtime-output-probe",
                match.width,
                match.height,
                match.fps,
                (long) match.width * match.height * match.fps,
                2,
                2));
        DeskJoinLog.log(DeskJoinLog.format("[DeskJoin Screen][ShareScreen][Video Negotiation] hardware capability direction=decode codec=%s profile=main chroma=420 size=%dx%d fps=%d decoder=%s",
                DeskJoinProtocol.codecName(codec), match.width, match.height, match.fps, match.name));
    }

    private static DecoderMatch find(int codec, int maxWidth, int maxHeight, int maxFps, boolean allowDownscale) {
        // Any codec value other than H.264 is probed as HEVC.
        String mime = codec == DeskJoinProtocol.H264_CODEC ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
        int width = alignEven(maxWidth);
        int height = alignEven(maxHeight);
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            if (codecInfo.isEncoder() || !codecInfo.isHardwareAccelerated()) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities caps;
            try {
                caps = codecInfo.getCapabilitiesForType(mime);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (!supportsMainProfile(caps, codec)) {
                continue;
            }
            int probeWidth = width;
            int probeHeight = height;
            MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
            // Each step scales both sides by 0.75 and aligns them to even, stopping below 320x240.
            // For example, 1920x1080 goes to 1440x810, 1080x606 and so on down to 454x254, then
            // ends at 340x190. The first decoder in list order that fits any step wins.
            while (probeWidth >= 320 && probeHeight >= 240) {
                int fps = supportedFps(video, probeWidth, probeHeight, maxFps);
                if (fps > 0) {
                    return new DecoderMatch(codecInfo.getName(), probeWidth, probeHeight, fps);
                }
                if (!allowDownscale) {
                    break;
                }
                probeWidth = alignEven((int) (probeWidth * 0.75));
                probeHeight = alignEven((int) (probeHeight * 0.75));
            }
        }
        return null;
    }

    /**
     * Returns 60 only when 60 was requested and is supported, otherwise 30 if supported, otherwise
     * 0. The caller treats 0 as no fit at this size.
     */
    private static int supportedFps(MediaCodecInfo.VideoCapabilities video, int width, int height, int desiredFps) {
        try {
            if (desiredFps >= 60 && video.areSizeAndRateSupported(width, height, 60)) {
                return 60;
            }
            if (video.areSizeAndRateSupported(width, height, 30)) {
                return 30;
            }
        } catch (IllegalArgumentException ignored) {
            // Fall through; caller treats this as unsupported.
        }
        return 0;
    }

    private static boolean supportsMainProfile(MediaCodecInfo.CodecCapabilities caps, int codec) {
        // For H.264, Main or any listed High variant counts, and for H.265 only Main does. An
        // empty profile list yields false.
        for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {
            if (codec == DeskJoinProtocol.H265_CODEC
                    && profileLevel.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) {
                return true;
            }
            if (codec == DeskJoinProtocol.H264_CODEC && (
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                            || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
                            || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422
                            || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444)) {
                return true;
            }
        }
        return false;
    }

    private static int alignEven(int value) {
        // Clearing the low bit rounds odd values down, and the floor keeps the result at least 2.
        // So 607 becomes 606, and both 1 and 0 become 2.
        return Math.max(2, value & ~1);
    }

    /**
     * Holds the decoder name plus the size and frame rate that find settled on, possibly smaller
     * than requested.
     */
    private static final class DecoderMatch {
        final String name;
        final int width;
        final int height;
        final int fps;

        DecoderMatch(String name, int width, int height, int fps) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }
}
