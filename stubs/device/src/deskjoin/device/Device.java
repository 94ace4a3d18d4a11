// Stand-in for the Android device's hardware and system services under Robolectric: one Wi-Fi
// network, hardware AVC/HEVC decoders, a live Surface for SurfaceViews, touch, screenshots.
package deskjoin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public final class Device {
    private static final Network WIFI = ShadowNetwork.newInstance(100);
    private static final Set<ConnectivityManager.NetworkCallback> announced = new HashSet<>();
    private static final java.util.List<ImageReader> readers = new java.util.ArrayList<>();
    private static long lastRealMs;

    private Device() {
    }

    /** Lists one hardware AVC and one hardware HEVC decoder with frame-sized input buffers. */
    public static void installDecoders() {
        addDecoder("c2.standin.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52);
        addDecoder("c2.standin.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC,
                CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51);
    }

    private static void addDecoder(String name, String mime, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Output goes to the Surface, so the decoder writes nothing into its output buffers. A
        // decoder is found by its type, or by its name once negotiation has chosen it.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(
                4 * 1024 * 1024, 16, (input, output) -> { });
        ShadowMediaCodec.addDecoder(mime, config);
        ShadowMediaCodec.addDecoder(name, config);
    }

    /** Announces the Wi-Fi network to every network callback that has not heard of it yet. */
    public static void announceWifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (announced.containsAll(shadowOf(manager).getNetworkCallbacks())) return;
        announced.addAll(shadowOf(manager).getNetworkCallbacks());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(WIFI, capabilities);
    }

    /** Gives each SurfaceView under the root a live Surface, as the system does once it shows. */
    public static void attachSurfaces(View root) {
        for (View view : views(root)) {
            if (!(view instanceof SurfaceView)) continue;
            ShadowSurfaceView.FakeSurfaceHolder fake =
                    shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            Surface texture = new Surface(new SurfaceTexture(0));
            if (!texture.isValid()) {
                // Under native graphics a SurfaceTexture has no buffer queue; an ImageReader has.
                readers.add(ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2));
                texture = readers.get(readers.size() - 1).getSurface();
            }
            Surface surface = texture;
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        }
    }

    /** Turns the main looper, moving the clock on as far as real time has gone since last time. */
    public static void turn() {
        long now = System.currentTimeMillis();
        long step = lastRealMs == 0 ? 0 : Math.max(0, now - lastRealMs);
        lastRealMs = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    /** Waits the given real time while the main looper turns. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            turn();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Touches the window at screen pixels, with real time between the events: tap, double, hold
     * (800 ms), drag (hold, then slide), slide (one finger, no hold) and right (two-finger tap).
     * The points are at[1], at[2] and, for drag and slide, the end at[3], at[4].
     */
    public static void gesture(Activity activity, String verb, float[] at) {
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, at[1], at[2], down);
        if (verb.equals("right")) {
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            touch2(activity, MotionEvent.ACTION_POINTER_DOWN | second, at[1], at[2], down);
            pause(80);
            touch2(activity, MotionEvent.ACTION_POINTER_UP | second, at[1], at[2], down);
        } else if (verb.equals("drag") || verb.equals("slide")) {
            pause(verb.equals("drag") ? 700 : 30);
            for (int step = 1; step <= 10; step++) {
                touch(activity, MotionEvent.ACTION_MOVE, at[1] + (at[3] - at[1]) * step / 10,
                        at[2] + (at[4] - at[2]) * step / 10, down);
                pause(30);
            }
            touch(activity, MotionEvent.ACTION_UP, at[3], at[4], down);
            return;
        } else {
            pause(verb.equals("hold") ? 800 : 60);
        }
        touch(activity, MotionEvent.ACTION_UP, at[1], at[2], down);
        // The second tap follows at once: turning the looper in between could take longer than
        // the double-tap window on a slow host.
        if (verb.equals("double")) gesture(activity, "tap", at);
    }

    /** Sends one finger event to the window at screen pixels. */
    public static void touch(Activity activity, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Sends a two-finger event: both fingers at (x, y) and (x + 80, y). */
    public static void touch2(Activity activity, int action, float x, float y, long downTime) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int index = 0; index < 2; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = x + 80 * index;
            coords[index].y = y;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2,
                properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Finds the first shown view whose text is the given one, ignoring case. */
    public static View viewWithText(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown()
                    && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Draws the window into a PNG. The video plane, which the display would compose under the
     * window, shows as a slate rectangle where the SurfaceView is, below the views above it.
     */
    public static void screenshot(View root, String file, View dialog) throws IOException {
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        Paint plane = new Paint();
        plane.setColor(Color.rgb(52, 78, 110));
        for (View view : views(root)) {
            if (!(view instanceof SurfaceView) || !view.isShown()) continue;
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            canvas.drawRect(rect, plane);
            ViewGroup parent = (ViewGroup) view.getParent();
            for (int index = parent.indexOfChild(view) + 1; index < parent.getChildCount(); index++) {
                View above = parent.getChildAt(index);
                if (!above.isShown()) continue;
                int[] at = new int[2];
                above.getLocationInWindow(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                above.draw(canvas);
                canvas.restore();
            }
        }
        if (dialog != null) {
            // A dialog's window shows centred over the activity, the screen dimmed behind it.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.save();
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /** The root and every view under it, breadth first. */
    public static Iterable<View> views(View root) {
        java.util.List<View> all = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            all.add(view);
            if (view instanceof ViewGroup) {
                for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                    queue.add(((ViewGroup) view).getChildAt(index));
                }
            }
        }
        return all;
    }
}
