/*
 * Maps points between a container and a video drawn inside it at the video's own aspect ratio,
 * centred with bars on the short sides. aspectFitRect computes that rectangle. normalizedPoint
 * uses it to turn container coordinates into 0..1 fractions of the video, and
 * offsetNormalizedPoint shifts an already normalized point by a delta in the units of the video
 * size. Each public method returns null when a size is not positive and finite or a coordinate is
 * not finite.
 */
package net.tellatia.deskjoinscreen;

final class VideoGeometry {
    private VideoGeometry() {
    }

    static VideoRect aspectFitRect(
            float containerWidth,
            float containerHeight,
            float videoWidth,
            float videoHeight) {
        // Rejecting zero, negative, NaN and infinite sizes here keeps the divisions below from
        // producing infinity or NaN.
        if (!isPositiveFinite(containerWidth)
                || !isPositiveFinite(containerHeight)
                || !isPositiveFinite(videoWidth)
                || !isPositiveFinite(videoHeight)) {
            return null;
        }

        float videoAspect = videoWidth / videoHeight;
        float containerAspect = containerWidth / containerHeight;
        // A wider video fills the width: 1920x1080 in 1000x1000 gives height 1000 / 1.778 = 562.5
        // and top (1000 - 562.5) / 2 = 218.75.
        if (videoAspect > containerAspect) {
            float height = containerWidth / videoAspect;
            return new VideoRect(0.0f, (containerHeight - height) / 2.0f,
                    containerWidth, height);
        }

        // Otherwise, equal aspects included, the video fills the height: 4:3 in 1000x500 gives
        // width 666.7 and left 166.7.
        float width = containerHeight * videoAspect;
        return new VideoRect((containerWidth - width) / 2.0f, 0.0f,
                width, containerHeight);
    }

    static NormalizedPoint normalizedPoint(
            float x,
            float y,
            float containerWidth,
            float containerHeight,
            float videoWidth,
            float videoHeight,
            boolean clampToVideo) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            return null;
        }
        VideoRect rect = aspectFitRect(
                containerWidth,
                containerHeight,
                videoWidth,
                videoHeight);
        if (rect == null) {
            return null;
        }
        // With clamping, a point in the bars maps to the nearest video edge; without it such a
        // point yields null, while points exactly on an edge count as inside.
        if (!clampToVideo && !rect.contains(x, y)) {
            return null;
        }
        // For the 218.75 / 562.5 rectangle above, container point (500, 500) gives (0.5, 0.5).
        return new NormalizedPoint(
                clamp((x - rect.left) / rect.width),
                clamp((y - rect.top) / rect.height));
    }

    static NormalizedPoint offsetNormalizedPoint(
            float startX,
            float startY,
            float dx,
            float dy,
            float videoWidth,
            float videoHeight) {
        if (!Float.isFinite(startX)
                || !Float.isFinite(startY)
                || !Float.isFinite(dx)
                || !Float.isFinite(dy)
                || !isPositiveFinite(videoWidth)
                || !isPositiveFinite(videoHeight)) {
            return null;
        }
        // A move of 192 across a 1920-wide video adds 0.1 to x, and the sum is then held to 0..1.
        return new NormalizedPoint(
                clamp(startX + (dx / videoWidth)),
                clamp(startY + (dy / videoHeight)));
    }

    private static boolean isPositiveFinite(float value) {
        return Float.isFinite(value) && value > 0.0f;
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    static final class VideoRect {
        final float left;
        final float top;
        final float width;
        final float height;

        VideoRect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        boolean contains(float x, float y) {
            return x >= left && x <= left + width && y >= top && y <= top + height;
        }
    }

    static final class NormalizedPoint {
        final float x;
        final float y;

        NormalizedPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        boolean samePosition(NormalizedPoint other) {
            // Exact float equality; a null other is never the same position.
            return other != null && x == other.x && y == other.y;
        }
    }
}
