// Stand-in for the Android device: the user's session with the app, read as typed commands.
package deskjoin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import net.tellatia.deskjoinscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the app's MainActivity under Robolectric as one long test that stands in for the device. A
 * daemon thread queues typed lines from standard input, while the main loop turns the looper,
 * announces Wi-Fi, reports new dialogs, toasts and started activities, and hands each command to
 * Device until the activity finishes or quit arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = {FileNsdManager.class, RealTimeClock.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {
    private static final String HELP = "commands: allow | deny | click <text> | shot <file.png> | "
            + "tap x y | double x y | hold x y | drag x1 y1 x2 y2 | slide x1 y1 x2 y2 | right x y | quit";
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private Activity activity;
    private Dialog shownDialog;
    private CharSequence shownToast;

    @Test
    public void run() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "device-input");
        reader.setDaemon(true);
        reader.start();

        Device.installDecoders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.turn();
        Device.attachSurfaces(activity.getWindow().getDecorView());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("device: the app asks for " + String.join(", ", request.requestedPermissions)
                    + ": type allow or deny");
        }
        System.out.println("device: the app's files are in " + activity.getFilesDir());
        System.out.println("device: " + HELP);
        while (!activity.isFinishing()) {
            Device.turn();
            Device.announceWifi(activity);
            report();
            String command = input.poll(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (command == null || command.isEmpty()) continue;
            if (command.equals("quit")) break;
            try {
                execute(command.split("\\s+", 2)[0], command, request);
            } catch (RuntimeException exception) {
                System.out.println("device: " + command + " failed: " + exception);
            }
        }
        System.out.println("device: the app is closing");
        controller.pause().stop().destroy();
        Device.pause(300);
    }

    private void execute(String verb, String command, ShadowActivity.PermissionsRequest request)
            throws Exception {
        String[] words = command.split("\\s+");
        float[] at = new float[words.length];
        for (int index = 1; index < words.length; index++) {
            try {
                at[index] = Float.parseFloat(words[index]);
            } catch (NumberFormatException ignored) {
            }
        }
        switch (verb) {
            case "allow":
            case "deny":
                answer(request, verb.equals("allow"));
                break;
            case "click":
                click(command.substring(6).trim());
                break;
            case "shot":
                Dialog dialog = ShadowDialog.getLatestDialog();
                Device.screenshot(activity.getWindow().getDecorView().getRootView(), words[1],
                        dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
                System.out.println("device: screenshot written to " + words[1]);
                break;
            case "tap":
            case "double":
            case "hold":
            case "drag":
            case "slide":
            case "right":
                Device.gesture(activity, verb, at);
                break;
            default:
                System.out.println("device: unknown command; " + HELP);
        }
    }

    private void answer(ShadowActivity.PermissionsRequest request, boolean allow) {
        if (request == null) {
            System.out.println("device: no permission request is waiting");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Android calls this only after its own permission dialog. Here the typed answer calls it
        // directly. For allow, the results stay zero, which is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void click(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            view = Device.viewWithText(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) view = Device.viewWithText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            System.out.println("device: no button reads " + text);
            return;
        }
        view.performClick();
    }

    /** Prints dialogs, toasts and activities the app opens. */
    private void report() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                System.out.println("device: dialog \"" + shadow.getTitle() + "\"\n" + shadow.getMessage());
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) {
            shownToast = toast;
            System.out.println("device: toast \"" + toast + "\"");
        }
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (started == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return;
        System.out.println("device: started " + started.getAction());
        Intent intent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (intent == null) intent = started;
        System.out.println("  action " + intent.getAction() + " type " + intent.getType());
        System.out.println("  subject " + intent.getStringExtra(Intent.EXTRA_SUBJECT));
        System.out.println("  text " + intent.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        for (Uri uri : uris == null ? new ArrayList<Uri>() : uris) {
            try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                String first = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).readLine();
                System.out.println("  attachment " + uri + " first line: " + first);
            } catch (Exception exception) {
                System.out.println("  attachment " + uri + " unreadable: " + exception);
            }
        }
    }
}
