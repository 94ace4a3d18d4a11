/*
 * Checks how touches on the video become mouse events for the desktop. The first test sends
 * gestures through the whole app and counts the pointer lines the simulated desktop receives. The
 * other tests replace the receiver with a recorder on the cursor overlay, so that the overlay's
 * gesture rules can be checked on their own. Input flows only once video has rendered and
 * interaction is enabled.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import deskjoin.device.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PointerTest extends AppTestBase {
    /**
     * Shifts the given coordinates up by one slot and leaves index 0 as zero, because the device
     * helper expects that leading value.
     */
    private void gesture(String verb, float... points) {
        float[] at = new float[points.length + 1];
        System.arraycopy(points, 0, at, 1, points.length);
        Device.gesture(activity, verb, at);
    }

    private long pointerLines(String part) {
        // The desktop appends lines from its own thread, so the list is read while holding its
        // lock.
        synchronized (desktop.lines) {
            return desktop.lines.stream().filter(line -> line.contains("Pointer Input") && line.contains(part)).count();
        }
    }

    @Test
    public void touchesOnTheVideoBecomeMouseInput() throws Exception {
        connect("");
        desktop.run("start 1280 720 h264");
        gesture("tap", 900, 500);
        Device.pause(200);
        // Before any frame is decoded, a tap must produce no pointer input.
        assertEquals(0, pointerLines(""));
        desktop.run("stream " + clip(true).getPath() + " 30 30");
        await(() -> logged("first decoded frame rendered"));
        // Puts the cursor at the centre, so each event below reports x and y as 0.5.
        desktop.run("cursor 0.5 0.5");
        Device.pause(100);

        gesture("tap", 900, 500);
        // The tap starts the overlay's click animation, which is read through its private progress
        // field.
        assertTrue((float) value(find(CursorOverlayView.class), "clickAnimationProgress") < 1f);
        await(() -> pointerLines("Left Mouse Up x=0.5000 y=0.5000 clickCount=1") == 1);
        assertEquals(1, pointerLines("Left Mouse Down x=0.5000 y=0.5000 clickCount=1"));
        // Waiting 400 ms keeps the next gesture from counting as a second click of this tap.
        Device.pause(400);
        gesture("double", 900, 500);
        await(() -> pointerLines("Left Mouse Up x=0.5000 y=0.5000 clickCount=2") == 1);
        gesture("slide", 900, 500, 1100, 500);
        await(() -> pointerLines("Mouse Moved") >= 5);
        assertTrue(pointerLines("Mouse Moved x=0.6") >= 1);
        gesture("drag", 900, 500, 900, 700);
        // Four left button releases in all: one from the tap, two from the double tap and one at
        // the end of the drag; the slide moves without a button.
        await(() -> pointerLines("Left Mouse Up") == 4);
        assertTrue(pointerLines("Left Mouse Dragged") >= 5);
        gesture("right", 900, 500);
        await(() -> pointerLines("Right Mouse Up") == 1);
        assertEquals(1, pointerLines("Right Mouse Down"));
    }

    /** The overlay alone, with a recorder in place of the receiver. */
    private List<String> recordGestures() {
        // Gives the overlay a 1280 × 720 video and turns interaction on, which the recorder needs
        // because no session does this here.
        CursorOverlayView overlay = find(CursorOverlayView.class);
        List<String> gestures = new ArrayList<>();
        overlay.setPointerGestureListener((type, x, y, clicks) -> gestures.add(type + "/" + clicks));
        overlay.setVideoSize(1280, 720);
        overlay.setInteractionEnabled(true);
        return gestures;
    }

    @Test
    public void smallMoveIsStillATapAndLateSecondTapIsSingle() {
        List<String> gestures = recordGestures();
        long down = SystemClock.uptimeMillis();
        Device.touch(activity, MotionEvent.ACTION_DOWN, 900, 500, down);
        // A move of 10 px across and 5 px down between touch-down and release stays within the tap
        // tolerance.
        Device.touch(activity, MotionEvent.ACTION_MOVE, 910, 505, down);
        Device.touch(activity, MotionEvent.ACTION_UP, 910, 505, down);
        assertEquals(List.of("1/1", "3/1"), gestures);
        Device.pause(400);
        gesture("tap", 900, 500);
        // After a 400 ms pause the next tap counts as a new single click, not as a second click.
        assertEquals(List.of("1/1", "3/1", "1/1", "3/1"), gestures);
        gestures.clear();
        Device.pause(400);
        gesture("double", 900, 500);
        assertEquals(List.of("1/1", "3/1", "1/2", "3/2"), gestures);
    }

    @Test
    public void movedTwoFingerTouchSendsNoRightClick() {
        List<String> gestures = recordGestures();
        long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action's index bits, which marks the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Device.touch(activity, MotionEvent.ACTION_DOWN, 900, 500, down);
        Device.touch2(activity, MotionEvent.ACTION_POINTER_DOWN | second, 900, 500, down);
        Device.touch2(activity, MotionEvent.ACTION_MOVE, 900, 600, down);
        Device.touch2(activity, MotionEvent.ACTION_POINTER_UP | second, 900, 600, down);
        Device.touch(activity, MotionEvent.ACTION_UP, 900, 600, down);
        // A two-finger touch that moved 100 px records no entry at all.
        assertFalse(gestures.contains("5/1"));
        assertTrue(gestures.isEmpty());
    }
}
