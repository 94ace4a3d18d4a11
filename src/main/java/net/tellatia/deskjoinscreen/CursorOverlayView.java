/*
 * Draws a remote desktop cursor over a letterboxed video and turns touches on the view into mouse
 * events for a listener. The cursor is a 0..1 position inside the aspect-fit video rectangle from
 * VideoGeometry. setCursorState writes that position from outside, while local drags move it by
 * relative steps, like a trackpad. onTouchEvent drives a small state machine held in
 * activeTouchMode: a short tap clicks, moving past the drag threshold moves the cursor, holding
 * for the long-press delay presses and drags the left button, and a two-finger tap right-clicks.
 * Each click also starts a fading ring animation, which onDraw paints beneath the cursor.
 */
package net.tellatia.deskjoinscreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

/**
 * Holds no touch state outside the UI thread: every field is read and written from view callbacks,
 * the posted long-press runnable and animator updates.
 */
final class CursorOverlayView extends View {
    /**
     * Receives one of the DeskJoinProtocol pointer constants, with a position normalized to the
     * video and a click count of 1 or 2 (2 only for a left click that counts as a double-click).
     */
    interface PointerGestureListener {
        void onPointerGesture(int type, float x, float y, int clickCount);
    }

    /**
     * Delay after touch-down before a still finger turns into a held left button; any movement
     * past the drag threshold first removes the pending callback.
     */
    private static final long LONG_PRESS_DURATION_MS = 500L;

    private final Paint cursorPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
    );
    private final Paint fallbackCursorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackCursorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clickFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clickRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path fallbackCursorPath = new Path();
    private final RectF cursorDestination = new RectF();
    /**
     * Pixels per density-independent unit; cursor sizes, hot spots, stroke widths and animation
     * radii are all given in these units and multiplied by it.
     */
    private final float displayDensity;
    /**
     * Finger travel in pixels that separates a tap from a move, for example 20 px at density 2.
     */
    private final float dragThreshold;
    private final int doubleTapTimeout;
    /**
     * Stored squared so isSecondTap can compare squared distances without a square root.
     */
    private final float doubleTapSlopSquared;

    private PointerGestureListener pointerGestureListener;
    private ValueAnimator clickAnimator;

    private Bitmap cursorBitmap;
    private boolean interactionEnabled;
    private boolean cursorVisible;
    /**
     * The cursor position as fractions of the video width and height; it starts at the centre and
     * is shared between incoming host updates and local relative movement.
     */
    private float normalizedX = 0.5f;
    private float normalizedY = 0.5f;
    /**
     * Cursor image size and hot spot in density-independent units, not bitmap pixels.
     */
    private float cursorPointWidth;
    private float cursorPointHeight;
    private float cursorHotSpotX;
    private float cursorHotSpotY;
    private int videoWidth;
    private int videoHeight;

    /**
     * Pointer that started the current gesture, or INVALID_POINTER_ID when no gesture is tracked;
     * beginTouch ignores a new down while it is set.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int secondPointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * While PENDING this is the touch-down position used for the threshold test; once moving it is
     * reset to the previous sample each move, so each delta is incremental.
     */
    private float activeStartX;
    private float activeStartY;
    private float activeLastX;
    private float activeLastY;
    /**
     * The last cursor point sent or chosen for the gesture; it is the position used for button-up
     * events and for the right click.
     */
    private VideoGeometry.NormalizedPoint activePoint;
    /**
     * Null means no gesture in progress.
     */
    private TouchMode activeTouchMode;
    private int activeClickCount = 1;
    /**
     * Zero means no tap is remembered, so the next touch cannot count as a second tap.
     */
    private long lastTapUpTime;
    private float lastTapX;
    private float lastTapY;
    private float clickAnimationX;
    private float clickAnimationY;
    /**
     * A value of 1 means no animation is running; drawClickAnimation skips drawing until
     * showClickAnimation sets it back to 0.
     */
    private float clickAnimationProgress = 1f;
    private int clickAnimationCount = 1;
    private boolean clickAnimationRightButton;
    /**
     * Midpoint of the two fingers when the second touched down, used to detect two-finger
     * movement.
     */
    private float twoFingerStartX;
    private float twoFingerStartY;

    /**
     * Runs only if the same single finger is still down and unmoved, so a lift, a move past the
     * threshold or a second finger all stop it from pressing the button.
     */
    private final Runnable longPressAction = () -> {
        if (activePointerId == MotionEvent.INVALID_POINTER_ID
                || activeTouchMode != TouchMode.PENDING
                || activePoint == null
                || secondPointerId != MotionEvent.INVALID_POINTER_ID) {
            return;
        }

        // Resetting the count to 1 means a tap followed by a long press starts a plain drag, not a
        // double-click drag.
        activeTouchMode = TouchMode.LEFT_DRAGGING;
        clearDoubleTapHistory();
        activeClickCount = 1;
        sendPointerGesture(
                DeskJoinProtocol.POINTER_LEFT_MOUSE_DOWN,
                activePoint,
                activeClickCount
        );
    };

    CursorOverlayView(Context context) {
        super(context);
        displayDensity = getResources().getDisplayMetrics().density;
        // Example: at density 3 a finger must travel 30 px before the touch stops being a tap.
        dragThreshold = 10f * displayDensity;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        final float slop = configuration.getScaledDoubleTapSlop();
        doubleTapSlopSquared = slop * slop;

        fallbackCursorFillPaint.setColor(Color.WHITE);
        fallbackCursorFillPaint.setStyle(Paint.Style.FILL);
        fallbackCursorStrokePaint.setColor(Color.BLACK);
        fallbackCursorStrokePaint.setStyle(Paint.Style.STROKE);
        fallbackCursorStrokePaint.setStrokeWidth(1.5f * displayDensity);
        fallbackCursorStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        clickFillPaint.setStyle(Paint.Style.FILL);
        clickRingPaint.setStyle(Paint.Style.STROKE);
        clickRingPaint.setStrokeWidth(2.25f * displayDensity);
        // Marks the view clickable so it receives the full touch stream and performClick is
        // reported for accessibility.
        setClickable(true);
    }

    void setPointerGestureListener(PointerGestureListener listener) {
        pointerGestureListener = listener;
    }

    /**
     * Negative sizes are treated as 0; a zero size means no video to map onto, so any held left
     * button is released and the gesture dropped before the drawing is refreshed.
     */
    void setVideoSize(int width, int height) {
        videoWidth = Math.max(0, width);
        videoHeight = Math.max(0, height);
        if (videoWidth == 0 || videoHeight == 0) {
            // Must run before resetActiveTouch, which clears the mode and point that the button-up
            // event needs.
            releaseHeldLeftButton();
            resetActiveTouch();
        }
        postInvalidateOnAnimation();
    }

    /**
     * Repeating the current value does nothing; disabling releases a held button, drops the
     * gesture and forgets the last tap so a later touch cannot form a double-click with it.
     */
    void setInteractionEnabled(boolean enabled) {
        if (interactionEnabled == enabled) {
            return;
        }
        interactionEnabled = enabled;
        if (!enabled) {
            releaseHeldLeftButton();
            resetActiveTouch();
            clearDoubleTapHistory();
        }
    }

    void setCursorState(float x, float y, boolean visible) {
        // While the local pointer is moving or the left button is held, the local position
        // wins and incoming cursor positions are ignored until that gesture ends.
        if (activeTouchMode != TouchMode.CURSOR_MOVING && activeTouchMode != TouchMode.LEFT_DRAGGING) {
            // Clamped to 0..1 so the cursor never leaves the video rectangle.
            normalizedX = clamp(x);
            normalizedY = clamp(y);
        }
        cursorVisible = visible;
        postInvalidateOnAnimation();
    }

    void setCursorImage(
            @Nullable Bitmap bitmap,
            float pointWidth,
            float pointHeight,
            float hotSpotX,
            float hotSpotY
    ) {
        // After this call the view owns the new bitmap and may recycle it when it is replaced or
        // the view is detached, so callers should not reuse it.
        final Bitmap previous = cursorBitmap;
        cursorBitmap = bitmap;
        cursorPointWidth = Math.max(0f, pointWidth);
        cursorPointHeight = Math.max(0f, pointHeight);
        cursorHotSpotX = Math.max(0f, hotSpotX);
        cursorHotSpotY = Math.max(0f, hotSpotY);

        // Only the current bitmap is retained; a replaced one is recycled.
        if (previous != null && previous != bitmap && !previous.isRecycled()) {
            previous.recycle();
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no rectangle nothing is drawn at all, not even a running click animation.
        final VideoGeometry.VideoRect rect = VideoGeometry.aspectFitRect(
                getWidth(),
                getHeight(),
                videoWidth,
                videoHeight
        );
        if (rect == null) {
            return;
        }

        // Painted before the cursor so the cursor stays on top of the ring.
        drawClickAnimation(canvas, rect);
        if (!cursorVisible) {
            return;
        }

        final float x = rect.left + normalizedX * rect.width;
        final float y = rect.top + normalizedY * rect.height;
        if (cursorBitmap != null && !cursorBitmap.isRecycled()
                && cursorPointWidth > 0f && cursorPointHeight > 0f) {
            // The bitmap is shifted so its hot spot lands on the cursor position; with hot spot
            // (4, 2) at density 3 its top-left corner is 12 px left and 6 px above the point.
            final float left = x - cursorHotSpotX * displayDensity;
            final float top = y - cursorHotSpotY * displayDensity;
            cursorDestination.set(
                    left,
                    top,
                    left + cursorPointWidth * displayDensity,
                    top + cursorPointHeight * displayDensity
            );
            // A null source rectangle scales the whole bitmap into the density-scaled destination,
            // whatever its pixel size.
            canvas.drawBitmap(cursorBitmap, null, cursorDestination, cursorPaint);
            return;
        }

        // Fallback cursor when no usable cursor image is set
        drawFallbackCursor(canvas, x, y);
    }

    /**
     * Builds an arrow whose tip is exactly at (x, y), the path coordinates being multiples of the
     * density, then fills it and outlines it with the stroke paint.
     */
    private void drawFallbackCursor(Canvas canvas, float x, float y) {
        final float d = displayDensity;
        // The path object is reused between frames, so it must be cleared before building the new
        // shape.
        fallbackCursorPath.reset();
        fallbackCursorPath.moveTo(x, y);
        fallbackCursorPath.lineTo(x, y + 24f * d);
        fallbackCursorPath.lineTo(x + 6f * d, y + 18f * d);
        fallbackCursorPath.lineTo(x + 11f * d, y + 28f * d);
        fallbackCursorPath.lineTo(x + 15f * d, y + 26f * d);
        fallbackCursorPath.lineTo(x + 10f * d, y + 16f * d);
        fallbackCursorPath.lineTo(x + 18f * d, y + 16f * d);
        fallbackCursorPath.close();

        canvas.drawPath(fallbackCursorPath, fallbackCursorFillPaint);
        canvas.drawPath(fallbackCursorPath, fallbackCursorStrokePaint);
    }

    /**
     * As progress goes from 0 to 1, the filled dot shrinks from 9 to a minimum of 1 unit, the ring
     * grows from 10 to 34 units, and both fade out; at progress 0.5 the ring radius is 22 units
     * and the fill alpha is 36.
     */
    private void drawClickAnimation(Canvas canvas, VideoGeometry.VideoRect rect) {
        if (clickAnimationProgress >= 1f) {
            return;
        }

        final float centerX = rect.left + clickAnimationX * rect.width;
        final float centerY = rect.top + clickAnimationY * rect.height;
        final int color = clickAnimationRightButton
                ? Color.rgb(255, 171, 64)
                : Color.rgb(55, 180, 255);
        clickFillPaint.setColor(color);
        clickFillPaint.setAlpha(Math.round(72f * (1f - clickAnimationProgress)));
        clickRingPaint.setColor(color);
        clickRingPaint.setAlpha(Math.round(230f * (1f - clickAnimationProgress)));

        final float ringRadius = (10f + 24f * clickAnimationProgress) * displayDensity;
        canvas.drawCircle(
                centerX,
                centerY,
                Math.max(1f, 9f * (1f - clickAnimationProgress)) * displayDensity,
                clickFillPaint
        );
        canvas.drawCircle(centerX, centerY, ringRadius, clickRingPaint);
        // A double-click gets a second ring 8 units outside the first.
        if (clickAnimationCount >= 2) {
            canvas.drawCircle(centerX, centerY, ringRadius + 8f * displayDensity, clickRingPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so a disabled overlay does not block the
        // views beneath it.
        if (!interactionEnabled) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return beginTouch(event);

            case MotionEvent.ACTION_POINTER_DOWN:
                return beginTwoFingerGesture(event);

            case MotionEvent.ACTION_POINTER_UP: {
                // During a pointer-up the lifted pointer is still part of the event, so
                // finishTouch can still read its final position.
                final int removed = event.getPointerId(event.getActionIndex());
                // Lifting either of the two fingers ends the two-finger gesture; the remaining
                // finger's later ACTION_UP then finds no active pointer and only resets.
                if (isTwoFingerMode() && (removed == activePointerId || removed == secondPointerId)) {
                    finishTwoFingerGesture(false);
                } else if (removed == activePointerId) {
                    finishTouch(event, false);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                updateTouch(event);
                // Keeps consuming moves only while a gesture is being tracked.
                return activePointerId != MotionEvent.INVALID_POINTER_ID;

            case MotionEvent.ACTION_UP:
                if (isTwoFingerMode()) {
                    finishTwoFingerGesture(false);
                } else {
                    finishTouch(event, false);
                }
                // Reported on every up so accessibility services see a click for the touch.
                performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (isTwoFingerMode()) {
                    finishTwoFingerGesture(true);
                } else {
                    finishTouch(event, true);
                }
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before the view leaves the window; the held button is released before the reset
        // clears the state it needs, and the null image recycles the current bitmap.
        cancelClickAnimation();
        releaseHeldLeftButton();
        resetActiveTouch();
        setCursorImage(null, 0f, 0f, 0f, 0f);
        super.onDetachedFromWindow();
    }

    /**
     * Starts a gesture from the cursor's current position, not from where the finger lands,
     * because movement is relative; it fails when a gesture is already active or there is no video
     * size.
     */
    private boolean beginTouch(MotionEvent event) {
        if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();
        final VideoGeometry.NormalizedPoint start = currentCursorPoint();
        if (start == null) {
            return false;
        }

        activePointerId = event.getPointerId(0);
        activeStartX = x;
        activeStartY = y;
        activeLastX = x;
        activeLastY = y;
        activePoint = start;
        // A touch counts as the second tap when it lands within the double-tap timeout and slop of
        // the last completed tap.
        activeClickCount = isSecondTap(event.getEventTime(), x, y) ? 2 : 1;
        activeTouchMode = TouchMode.PENDING;
        // Posting the long-press runnable lets the delay elapse without needing further touch
        // events.
        postDelayed(longPressAction, LONG_PRESS_DURATION_MS);
        return true;
    }

    /**
     * In two-finger mode only the midpoint is checked and the cursor does not move; otherwise the
     * active pointer moves the cursor once it is past the threshold.
     */
    private void updateTouch(MotionEvent event) {
        if (isTwoFingerMode()) {
            updateTwoFingerGesture(event);
            return;
        }

        final int index = event.findPointerIndex(activePointerId);
        if (index < 0 || activeTouchMode == null) {
            return;
        }

        final float x = event.getX(index);
        final float y = event.getY(index);
        if (activeTouchMode == TouchMode.PENDING) {
            // The first move that crosses the threshold uses the whole offset from touch-down, so
            // the cursor does not lag behind the finger; a 25 px move with a 20 px threshold moves
            // the cursor 25 px.
            if (Math.hypot(x - activeStartX, y - activeStartY) >= dragThreshold) {
                removeCallbacks(longPressAction);
                activeTouchMode = TouchMode.CURSOR_MOVING;
                // Moving the cursor between taps means the next tap should not form a
                // double-click.
                clearDoubleTapHistory();
            } else {
                return;
            }
        } else {
            // Makes the delta the step since the last sample instead of the distance from the
            // start.
            activeStartX = activeLastX;
            activeStartY = activeLastY;
        }

        final float deltaX = x - activeStartX;
        final float deltaY = y - activeStartY;
        activeLastX = x;
        activeLastY = y;
        final VideoGeometry.NormalizedPoint next = relativeCursorPoint(deltaX, deltaY);
        // Nothing is sent when the offset produces no position change, which avoids duplicate move
        // events.
        if (next == null || next.samePosition(activePoint)) {
            return;
        }

        activePoint = next;
        if (activeTouchMode == TouchMode.LEFT_DRAGGING) {
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_DRAGGED,
                    next,
                    activeClickCount
            );
        } else if (activeTouchMode == TouchMode.CURSOR_MOVING) {
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_MOUSE_MOVED,
                    next,
                    1
            );
        }
    }

    /**
     * A second finger is only accepted while a first gesture exists; a third finger during a
     * two-finger gesture marks it as moved, so no right click is sent.
     */
    private boolean beginTwoFingerGesture(MotionEvent event) {
        if (activePointerId == MotionEvent.INVALID_POINTER_ID
                || event.getPointerCount() < 2) {
            return false;
        }
        if (isTwoFingerMode()) {
            activeTouchMode = TouchMode.TWO_FINGER_MOVED;
            return true;
        }

        // Cancels the pending long press so it cannot press the left button during the two-finger
        // gesture.
        removeCallbacks(longPressAction);
        if (activeTouchMode == TouchMode.LEFT_DRAGGING && activePoint != null) {
            // Release the held left button before switching to the two-finger gesture.
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_UP,
                    activePoint,
                    activeClickCount
            );
        }

        final int activeIndex = event.getActionIndex();
        final int activePointerIndex = event.findPointerIndex(activePointerId);
        // The new pointer must differ from the one already tracked.
        if (activePointerIndex < 0 || activeIndex < 0 || activePointerIndex == activeIndex) {
            return false;
        }

        secondPointerId = event.getPointerId(activeIndex);
        twoFingerStartX = (event.getX(activePointerIndex) + event.getX(activeIndex)) * 0.5f;
        twoFingerStartY = (event.getY(activePointerIndex) + event.getY(activeIndex)) * 0.5f;
        // The right click targets wherever the cursor is now, including any movement made by the
        // first finger.
        activePoint = currentCursorPoint();
        activeTouchMode = TouchMode.TWO_FINGER_PENDING;
        clearDoubleTapHistory();
        return true;
    }

    /**
     * Only the change of mode matters here; once moved, the gesture stays moved until it ends.
     */
    private void updateTwoFingerGesture(MotionEvent event) {
        final int firstIndex = event.findPointerIndex(activePointerId);
        final int secondIndex = event.findPointerIndex(secondPointerId);
        if (firstIndex < 0 || secondIndex < 0) {
            return;
        }

        final float centerX = (event.getX(firstIndex) + event.getX(secondIndex)) * 0.5f;
        final float centerY = (event.getY(firstIndex) + event.getY(secondIndex)) * 0.5f;
        if (activeTouchMode == TouchMode.TWO_FINGER_PENDING
                && Math.hypot(centerX - twoFingerStartX, centerY - twoFingerStartY)
                >= dragThreshold) {
            // Cancel the tap without ever sending a drag. The host cursor remains untouched.
            activeTouchMode = TouchMode.TWO_FINGER_MOVED;
        }
    }

    private void finishTwoFingerGesture(boolean cancelled) {
        removeCallbacks(longPressAction);
        // Only an uncancelled two-finger touch whose midpoint stayed within the drag threshold
        // sends a right mouse down then up, with the right-button animation colour.
        if (!cancelled && activeTouchMode == TouchMode.TWO_FINGER_PENDING && activePoint != null) {
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_RIGHT_MOUSE_DOWN,
                    activePoint,
                    1
            );
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_RIGHT_MOUSE_UP,
                    activePoint,
                    1
            );
            showClickAnimation(activePoint, 1, true);
        }
        // Clears both pointer ids, so leftover moves or ups from the remaining finger do nothing.
        resetActiveTouch();
    }

    private boolean isTwoFingerMode() {
        return activeTouchMode == TouchMode.TWO_FINGER_PENDING
                || activeTouchMode == TouchMode.TWO_FINGER_MOVED;
    }

    /**
     * Sends a left button-up only when the button is actually held, so it is harmless to call from
     * any state.
     */
    private void releaseHeldLeftButton() {
        if (activeTouchMode == TouchMode.LEFT_DRAGGING && activePoint != null) {
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_UP,
                    activePoint,
                    activeClickCount
            );
        }
    }

    @Nullable
    private VideoGeometry.NormalizedPoint currentCursorPoint() {
        // Returns null when no video size is known, which stops a touch from starting.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        return new VideoGeometry.NormalizedPoint(normalizedX, normalizedY);
    }

    /**
     * Turns a pixel delta into a new normalized position through
     * VideoGeometry.offsetNormalizedPoint with the displayed video size, and stores it as the
     * cursor position as a side effect.
     */
    @Nullable
    private VideoGeometry.NormalizedPoint relativeCursorPoint(float dx, float dy) {
        final VideoGeometry.VideoRect rect = VideoGeometry.aspectFitRect(
                getWidth(),
                getHeight(),
                videoWidth,
                videoHeight
        );
        if (rect == null || rect.width <= 0f || rect.height <= 0f) {
            return null;
        }

        final VideoGeometry.NormalizedPoint next = VideoGeometry.offsetNormalizedPoint(
                normalizedX,
                normalizedY,
                dx,
                dy,
                rect.width,
                rect.height
        );
        if (next == null) {
            return null;
        }

        normalizedX = next.x;
        normalizedY = next.y;
        postInvalidateOnAnimation();
        return next;
    }

    /**
     * Ends a one-finger gesture: a tap becomes a click, a cursor move sends nothing more, and a
     * drag sends any last step followed by the left button-up.
     */
    private void finishTouch(MotionEvent event, boolean cancelled) {
        if (activePointerId == MotionEvent.INVALID_POINTER_ID
                || activeTouchMode == null
                || activePoint == null) {
            resetActiveTouch();
            return;
        }

        removeCallbacks(longPressAction);
        final int index = event.findPointerIndex(activePointerId);
        // If the pointer is missing from the event the last known position is used, giving a zero
        // final delta.
        final float endX = index < 0 ? activeLastX : event.getX(index);
        final float endY = index < 0 ? activeLastY : event.getY(index);
        final TouchMode mode = activeTouchMode;
        final int clickCount = activeClickCount;

        if (mode == TouchMode.PENDING && !cancelled) {
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_DOWN,
                    activePoint,
                    clickCount
            );
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_UP,
                    activePoint,
                    clickCount
            );
            showClickAnimation(activePoint, clickCount, false);
        } else if (mode == TouchMode.LEFT_DRAGGING) {
            // The final step is measured from the previous sample, matching the deltas used while
            // moving.
            final float deltaX = endX - activeLastX;
            final float deltaY = endY - activeLastY;
            // A cancelled drag skips the final movement but still sends the left mouse up below, so
            // the drag always ends with it.
            final VideoGeometry.NormalizedPoint finalPoint = cancelled
                    ? activePoint
                    : relativeCursorPoint(deltaX, deltaY);
            if (finalPoint != null && !finalPoint.samePosition(activePoint)) {
                activePoint = finalPoint;
                sendPointerGesture(
                        DeskJoinProtocol.POINTER_LEFT_MOUSE_DRAGGED,
                        finalPoint,
                        clickCount
                );
            }
            sendPointerGesture(
                    DeskJoinProtocol.POINTER_LEFT_MOUSE_UP,
                    activePoint,
                    clickCount
            );
        }

        if (mode == TouchMode.PENDING && !cancelled) {
            // A double-click is only meaningful when the preceding tap completed normally.
            lastTapUpTime = event.getEventTime();
            lastTapX = endX;
            lastTapY = endY;
        } else {
            clearDoubleTapHistory();
        }
        resetActiveTouch();
    }

    private void showClickAnimation(
            VideoGeometry.NormalizedPoint point,
            int clickCount,
            boolean rightButton
    ) {
        // Starting a new animation stops the previous one, so only the latest click is shown.
        cancelClickAnimation();
        clickAnimationX = point.x;
        clickAnimationY = point.y;
        // Limits the drawn count to 1 or 2, the only cases drawClickAnimation handles.
        clickAnimationCount = Math.max(1, Math.min(2, clickCount));
        clickAnimationRightButton = rightButton;
        clickAnimationProgress = 0f;
        clickAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs for 320 ms and slows down towards the end; each update stores the progress and
        // schedules a redraw.
        clickAnimator.setDuration(320L);
        clickAnimator.setInterpolator(new DecelerateInterpolator());
        clickAnimator.addUpdateListener(animator -> {
            clickAnimationProgress = (float) animator.getAnimatedValue();
            postInvalidateOnAnimation();
        });
        clickAnimator.start();
    }

    private void cancelClickAnimation() {
        if (clickAnimator != null) {
            clickAnimator.cancel();
            clickAnimator = null;
        }
        // Marks the animation as finished, so no partial ring stays on screen.
        clickAnimationProgress = 1f;
    }

    /**
     * Example: with a slop of 100 px, a tap 60 px across and 80 px down from the last one is at
     * 10000 squared px, equal to the limit, so it counts.
     */
    private boolean isSecondTap(long eventTime, float x, float y) {
        if (lastTapUpTime == 0L
                || eventTime - lastTapUpTime > doubleTapTimeout) {
            return false;
        }

        final float deltaX = x - lastTapX;
        final float deltaY = y - lastTapY;
        return deltaX * deltaX + deltaY * deltaY <= doubleTapSlopSquared;
    }

    private void sendPointerGesture(
            int type,
            VideoGeometry.NormalizedPoint point,
            int clickCount
    ) {
        // Read once into a local variable; with no listener the event is dropped.
        final PointerGestureListener listener = pointerGestureListener;
        if (listener != null) {
            listener.onPointerGesture(type, point.x, point.y, clickCount);
        }
    }

    /**
     * Does not release a held button; callers that may be mid-drag call releaseHeldLeftButton
     * first.
     */
    private void resetActiveTouch() {
        removeCallbacks(longPressAction);
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        secondPointerId = MotionEvent.INVALID_POINTER_ID;
        activePoint = null;
        activeClickCount = 1;
        activeTouchMode = null;
    }

    private void clearDoubleTapHistory() {
        lastTapUpTime = 0L;
        lastTapX = 0f;
        lastTapY = 0f;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * PENDING waits to see tap, move or long press; CURSOR_MOVING moves without buttons;
     * LEFT_DRAGGING holds the left button; the two-finger states decide whether the lift is a
     * right click.
     */
    private enum TouchMode {
        PENDING,
        CURSOR_MOVING,
        LEFT_DRAGGING,
        TWO_FINGER_PENDING,
        TWO_FINGER_MOVED
    }
}
