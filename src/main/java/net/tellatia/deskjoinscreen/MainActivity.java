/*
 * Full-screen activity that shows a remote computer's video stream, draws its cursor on top, and
 * sends touch gestures back through a ReceiverController, for which it is also the Listener.
 * onCreate builds the whole view tree in code, creates the receiver, and passes the SurfaceView's
 * surface to it as the surface is created, changed and destroyed. The receiver is started in
 * onStart only when the network permissions are held; otherwise it starts from the permission
 * result. It is stopped in onStop and closed in onDestroy. Listener callbacks switch between a
 * waiting screen with the list of desktop hosts and the connected video view, and the video size
 * sets an aspect-fit size for the surface.
 */
package net.tellatia.deskjoinscreen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity implements ReceiverController.Listener {
    /**
     * Request code that onRequestPermissionsResult checks, so results for any other request are
     * ignored.
     */
    private static final int NEARBY_PERMISSION_REQUEST = 100;

    /**
     * Holds only the desktop hosts from the latest discovery update; renderDeviceList builds its
     * rows from this list.
     */
    private final List<DiscoveredDevice> devices = new ArrayList<>();

    private FrameLayout rootView;
    private SurfaceView surfaceView;
    private CursorOverlayView cursorView;
    private LinearLayout waitingView;
    private LinearLayout topActions;
    private Button exitButton;
    private TextView statusText;
    private TextView instructionText;
    private TextView errorText;
    private TextView deviceCountText;
    private LinearLayout deviceListView;
    private TextView videoInfoText;

    private ReceiverController receiver;
    /**
     * Both stay zero until the first onVideoSizeChanged, and while either is zero the surface
     * keeps filling the whole screen.
     */
    private int videoWidth;
    private int videoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible, so the screen does not turn off
        // while it shows the remote video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The views are built before the receiver exists, so cursorView and surfaceView are
        // already non-null when the listeners below are attached.
        buildInterface();
        enterImmersiveMode();

        receiver = new ReceiverController(this, this);
        // Gestures from the overlay go straight to the receiver with their action, position and
        // click count.
        cursorView.setPointerGestureListener((action, x, y, clickCount) -> {
            if (receiver != null) receiver.sendPointerInput(action, x, y, clickCount);
        });

        // Both surfaceCreated and surfaceChanged hand over the holder's current Surface, and
        // surfaceDestroyed passes null so the receiver does not keep drawing into a surface the
        // system has released.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                receiver.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                receiver.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                receiver.setSurface(null);
            }
        });
        // If anything is missing, the answer arrives in onRequestPermissionsResult, which starts
        // the receiver once every permission is held.
        requestNetworkPermissionsIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without the permissions, starting is left to onRequestPermissionsResult.
        if (hasNetworkPermissions()) receiver.start();
    }

    @Override
    protected void onStop() {
        // The receiver is stopped before super.onStop(), so network and decoding work ends while
        // the activity is still in a known state.
        receiver.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        receiver.close();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can come back after a swipe or while a dialog has focus, so they are
        // hidden again each time focus returns.
        if (hasFocus) enterImmersiveMode();
    }

    @Override
    public void onStateChanged(boolean connected, boolean available, String error) {
        waitingView.setVisibility(connected ? View.GONE : View.VISIBLE);
        topActions.setVisibility(connected ? View.GONE : View.VISIBLE);
        cursorView.setInteractionEnabled(connected);
        statusText.setText(available
                ? R.string.status_ready_to_extend
                : R.string.status_searching_for_device);
        instructionText.setText(available
                ? R.string.instruction_start_from_desktop
                : R.string.instruction_download_desktop_app);
        errorText.setText(error == null ? "" : error);
        errorText.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDevicesChanged(List<DiscoveredDevice> nextDevices) {
        devices.clear();
        for (DiscoveredDevice device : nextDevices) {
            if (device.isDesktopHost()) devices.add(device);
        }
        renderDeviceList();
    }

    @Override
    public void onCursorChanged(float normalizedX, float normalizedY, boolean visible) {
        // Coordinates are normalized to the video. The overlay maps them onto the view using the
        // size given in onVideoSizeChanged.
        cursorView.setCursorState(normalizedX, normalizedY, visible);
    }

    @Override
    public void onCursorImageChanged(
            Bitmap image,
            float pointWidth,
            float pointHeight,
            float hotSpotX,
            float hotSpotY) {
        cursorView.setCursorImage(image, pointWidth, pointHeight, hotSpotX, hotSpotY);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The size is stored so updateSurfaceLayout can aspect-fit the surface. The overlay gets
        // the same size so that cursor and touch positions line up with the video.
        videoWidth = width;
        videoHeight = height;
        cursorView.setVideoSize(width, height);
        updateSurfaceLayout();
    }

    @Override
    public void onVideoInfoChanged(boolean visible, String text) {
        // Null or empty text keeps the previous text. Visibility follows only the visible flag.
        if (text != null && !text.isEmpty()) videoInfoText.setText(text);
        videoInfoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Children of the FrameLayout are drawn in the order they are added: surface, cursor overlay,
     * video info, waiting screen, then top buttons. So the waiting screen covers the video and
     * cursor, and the buttons stay above everything.
     */
    private void buildInterface() {
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        // The root's size is an input to the aspect fit, so the surface size is recomputed after
        // each layout of the root, for example after a rotation.
        rootView.addOnLayoutChangeListener((view, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) -> updateSurfaceLayout());

        // The surface starts full-size and centered, and updateSurfaceLayout shrinks it once the
        // video size is known.
        surfaceView = new SurfaceView(this);
        rootView.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        cursorView = new CursorOverlayView(this);
        rootView.addView(cursorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Monospace info panel in the top-right corner. It stays hidden until onVideoInfoChanged
        // asks for it.
        videoInfoText = new TextView(this);
        videoInfoText.setTextSize(13);
        videoInfoText.setTextColor(Color.WHITE);
        videoInfoText.setTypeface(Typeface.MONOSPACE);
        videoInfoText.setGravity(Gravity.START);
        videoInfoText.setPadding(dp(12), dp(9), dp(12), dp(9));
        GradientDrawable infoBackground = new GradientDrawable();
        infoBackground.setColor(Color.argb(199, 13, 13, 13));
        infoBackground.setCornerRadius(dp(6));
        videoInfoText.setBackground(infoBackground);
        videoInfoText.setVisibility(View.GONE);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        infoParams.setMargins(dp(20), dp(20), dp(20), dp(20));
        rootView.addView(videoInfoText, infoParams);

        waitingView = new LinearLayout(this);
        waitingView.setBackgroundColor(Color.BLACK);
        waitingView.setOrientation(LinearLayout.VERTICAL);
        waitingView.setGravity(Gravity.CENTER);
        waitingView.setPadding(dp(32), dp(24), dp(32), dp(24));

        DisplayLogoView logo = new DisplayLogoView(this);
        waitingView.addView(logo, new LinearLayout.LayoutParams(dp(170), dp(126)));

        // Each label below sits inside the vertical, centered waiting column, spaced by its top
        // margin.
        statusText = label(25, Color.argb(225, 255, 255, 255), Typeface.BOLD);
        LinearLayout.LayoutParams statusParams = wrap();
        statusParams.topMargin = dp(28);
        waitingView.addView(statusText, statusParams);

        instructionText = label(17, Color.argb(185, 255, 255, 255), Typeface.NORMAL);
        instructionText.setGravity(Gravity.CENTER);
        instructionText.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams instructionParams = wrap();
        instructionParams.topMargin = dp(18);
        waitingView.addView(instructionText, instructionParams);

        deviceCountText = label(15, Color.argb(205, 255, 255, 255), Typeface.BOLD);
        LinearLayout.LayoutParams countParams = wrap();
        countParams.topMargin = dp(22);
        waitingView.addView(deviceCountText, countParams);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        deviceListView = new LinearLayout(this);
        deviceListView.setOrientation(LinearLayout.VERTICAL);
        deviceListView.setPadding(dp(4), dp(4), dp(4), dp(4));
        scrollView.addView(deviceListView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width is the smaller of 720 dp and the screen width minus 64 dp, which matches the
        // column's 32 dp side padding. For example, a screen 800 px wide at density 2 gives
        // min(1440, 672) = 672 px. Height 0 with weight 1 lets the list take the remaining height
        // and scroll inside it.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                Math.min(dp(720), getResources().getDisplayMetrics().widthPixels - dp(64)), 0, 1f);
        scrollParams.topMargin = dp(10);
        scrollParams.bottomMargin = dp(8);
        waitingView.addView(scrollView, scrollParams);

        errorText = label(14, Color.rgb(255, 100, 100), Typeface.NORMAL);
        errorText.setGravity(Gravity.CENTER);
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = wrap();
        errorParams.topMargin = dp(22);
        waitingView.addView(errorText, errorParams);
        rootView.addView(waitingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The Exit and About buttons sit in the top-right corner, and onStateChanged hides them
        // while connected.
        topActions = new LinearLayout(this);
        topActions.setOrientation(LinearLayout.HORIZONTAL);
        topActions.setGravity(Gravity.CENTER_VERTICAL);

        exitButton = topActionButton("Exit", 15, dp(84));
        exitButton.setContentDescription("Exit DeskJoin Screen");
        exitButton.setPadding(dp(18), 0, dp(18), 0);
        // The button is disabled first to ignore repeated taps. The receiver is then stopped
        // before the task is finished and removed from the recent-apps list.
        exitButton.setOnClickListener(view -> {
            view.setEnabled(false);
            if (receiver != null) receiver.stop();
            finishAndRemoveTask();
        });
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48));
        exitParams.rightMargin = dp(10);
        topActions.addView(exitButton, exitParams);

        Button aboutButton = topActionButton("!", 20, dp(48));
        aboutButton.setContentDescription("About DeskJoin Screen");
        aboutButton.setOnClickListener(view -> showAbout());
        topActions.addView(aboutButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        FrameLayout.LayoutParams topActionsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48),
                Gravity.END | Gravity.TOP);
        topActionsParams.setMargins(dp(20), dp(20), dp(20), dp(20));
        rootView.addView(topActions, topActionsParams);
        setContentView(rootView);

        // Sets the initial screen: an empty host list and the disconnected, searching state with
        // no error.
        renderDeviceList();
        onStateChanged(false, false, null);
    }

    /**
     * Rebuilds every row from scratch on each call. It returns early if the views do not exist
     * yet. An empty list shows a searching placeholder, one host uses the singular count text, and
     * any other count is passed into the plural text.
     */
    private void renderDeviceList() {
        if (deviceListView == null || deviceCountText == null) return;
        deviceListView.removeAllViews();
        if (devices.isEmpty()) {
            deviceCountText.setText(R.string.no_hosts_found);
            TextView empty = label(15, Color.argb(145, 255, 255, 255), Typeface.NORMAL);
            empty.setText(R.string.searching_for_hosts);
            empty.setPadding(dp(16), dp(24), dp(16), dp(24));
            deviceListView.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        deviceCountText.setText(devices.size() == 1
                ? getString(R.string.one_host_available)
                : getString(R.string.hosts_available, devices.size()));
        for (DiscoveredDevice device : devices) {
            deviceListView.addView(deviceRow(device));
        }
    }

    /**
     * Builds a rounded card with the host name and a details line. The resolution is added only
     * when both sides are positive, for example 1920 and 1080 give "platform · 1920 × 1080"; a
     * zero or negative side leaves just the platform name.
     */
    private View deviceRow(DiscoveredDevice device) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(14), dp(18), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(27, 31, 40));
        background.setCornerRadius(dp(10));
        background.setStroke(dp(1), Color.rgb(57, 65, 82));
        row.setBackground(background);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = label(18, Color.WHITE, Typeface.BOLD);
        name.setGravity(Gravity.START);
        name.setText(device.name());
        text.addView(name);

        TextView details = label(13, Color.rgb(165, 176, 195), Typeface.NORMAL);
        details.setGravity(Gravity.START);
        String resolution = device.width() > 0 && device.height() > 0
                ? " · " + device.width() + " × " + device.height()
                : "";
        details.setText(device.platformName() + resolution);
        text.addView(details);
        row.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(10);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Sizes the surface to the aspect-fit rectangle that VideoGeometry computes for the root size
     * and video size. It stays MATCH_PARENT until both sizes are positive, or when no rectangle is
     * returned.
     */
    private void updateSurfaceLayout() {
        if (rootView == null || surfaceView == null) return;

        int width = rootView.getWidth();
        int height = rootView.getHeight();
        int targetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int targetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
            VideoGeometry.VideoRect videoRect = VideoGeometry.aspectFitRect(
                    width,
                    height,
                    videoWidth,
                    videoHeight);
            if (videoRect != null) {
                // Rounds to whole pixels (1124.6 becomes 1125) and keeps each side at least 1 px.
                targetWidth = Math.max(1, Math.round(videoRect.width));
                targetHeight = Math.max(1, Math.round(videoRect.height));
            }
        }

        FrameLayout.LayoutParams surfaceParams =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The root's layout listener calls this method after every layout pass. Returning when
        // nothing changed stops setLayoutParams from asking for another layout, which would call
        // the listener again without end.
        if (surfaceParams.width == targetWidth
                && surfaceParams.height == targetHeight
                && surfaceParams.gravity == Gravity.CENTER) {
            return;
        }
        surfaceParams.width = targetWidth;
        surfaceParams.height = targetHeight;
        surfaceParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfaceParams);
    }

    /**
     * Builds a flat button for the top-right row. The tint list is checked in order, so the
     * pressed entry must come before the empty default set: pressed gives a brighter blue, and any
     * other state a dim grey.
     */
    private Button topActionButton(String textValue, int textSize, int minWidth) {
        Button button = new Button(this);
        button.setText(textValue);
        button.setAllCaps(false);
        button.setTextSize(textSize);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.create("sans", Typeface.BOLD));
        button.setMinWidth(minWidth);
        button.setMinHeight(dp(48));
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{Color.argb(150, 74, 144, 226), Color.argb(105, 46, 54, 68)}));
        return button;
    }

    /**
     * Shows the app label, version and notes in a dialog. The bug-report button reuses the same
     * version string, so the report matches what the dialog showed.
     */
    private void showAbout() {
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        String version = appVersion();
        String message = appName + "\n"
                + version
                + "\n\n"
                + "Android display receiver for DeskJoin Screen.\n\n"
                + "Uses libdatachannel for WebRTC media transport.\n\n"
                + "Copyright © 2026 DeskJoin";
        new AlertDialog.Builder(this)
                .setTitle("About " + appName)
                .setMessage(message)
                .setNeutralButton("BUG REPORT", (dialog, button) -> sendBugReport(version))
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Gives text such as "Version 1.4 (27)", built from versionName and the long version code; a
     * null versionName becomes "Unknown". If the package lookup fails, the failure is logged and
     * "Version Unknown" is returned.
     */
    private String appVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.PackageInfoFlags.of(0));
            String versionName = packageInfo.versionName == null ? "Unknown" : packageInfo.versionName;
            return "Version " + versionName + " (" + packageInfo.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException exception) {
            DeskJoinLog.log("[DeskJoin Screen][About] unable to read app version "
                    + "error=" + DeskJoinLog.errorMessage(exception));
            return "Version Unknown";
        }
    }

    /**
     * Offers an email with device details and the app's log files. Each log file becomes a content
     * URI whose authority is the package name plus ".logs" and whose path is the file name.
     */
    private void sendBugReport(String version) {
        DeskJoinLog.log("[DeskJoin Screen][BugReport] email composition requested");
        List<Uri> attachments = new ArrayList<>();
        String authority = getPackageName() + ".logs";
        for (File file : DeskJoinLog.logFiles()) {
            attachments.add(new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath(file.getName())
                    .build());
        }

        String subject = "DeskJoin Screen Android Bug Report - " + version;
        String body = "Please describe the problem here.\n\n"
                + "DeskJoin Screen " + version + "\n"
                + "Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Attached log files: " + attachments.size();
        String recipient = "support@reports.example";

        Intent intent;
        // With nothing to attach, a mailto SENDTO intent carrying the subject and body as query
        // parameters limits the choice to email apps.
        if (attachments.isEmpty()) {
            Uri mailto = Uri.parse("mailto:" + recipient).buildUpon()
                    .appendQueryParameter("subject", subject)
                    .appendQueryParameter("body", body)
                    .build();
            intent = new Intent(Intent.ACTION_SENDTO, mailto);
        } else {
            // With attachments, SEND_MULTIPLE carries them as streams. The read grant flag covers
            // the URIs listed in the intent's ClipData, which is why every attachment is also
            // added there.
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(attachments));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This branch only runs when attachments is non-empty, so item 0 exists. The remaining
            // URIs are added after it.
            ClipData clipData = ClipData.newUri(
                    getContentResolver(),
                    "DeskJoin Screen logs",
                    attachments.get(0));
            for (int index = 1; index < attachments.size(); index++) {
                clipData.addItem(new ClipData.Item(attachments.get(index)));
            }
            intent.setClipData(clipData);
        }

        try {
            // The chooser lets the user pick the app. If no app can handle the intent, the catch
            // logs the failure and shows the contact address in a toast.
            startActivity(Intent.createChooser(intent, "Send bug report"));
            DeskJoinLog.log("[DeskJoin Screen][BugReport] email composer opened "
                    + "attachments=" + attachments.size());
        } catch (ActivityNotFoundException exception) {
            DeskJoinLog.log("[DeskJoin Screen][BugReport] email composer unavailable "
                    + "error=" + DeskJoinLog.errorMessage(exception));
            Toast.makeText(this, "No email app found. Contact " + recipient, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Text sizes are in sp, and the label is centered by default; callers that need another
     * alignment override the gravity.
     */
    private TextView label(int sp, int color, int style) {
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts density-independent pixels to rounded pixels. For example, at density 2.75, dp(18)
     * is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Collects only the missing permissions and asks for them in a single request, and asks
     * nothing when all are held. NEARBY_WIFI_DEVICES is always checked; ACCESS_LOCAL_NETWORK is
     * checked by its string name, and only at API level 37 or later.
     */
    private void requestNetworkPermissionsIfNeeded() {
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        if (Build.VERSION.SDK_INT >= 37
                && checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK")
                != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.ACCESS_LOCAL_NETWORK");
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), NEARBY_PERMISSION_REQUEST);
        }
    }

    /**
     * Checks the same set as requestNetworkPermissionsIfNeeded, counting the local-network
     * permission as granted below API level 37. The two methods must stay in step, or the receiver
     * never starts.
     */
    private boolean hasNetworkPermissions() {
        boolean nearby = checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                == PackageManager.PERMISSION_GRANTED;
        boolean local = Build.VERSION.SDK_INT < 37 || checkSelfPermission(
                "android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED;
        return nearby && local;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores results for other request codes. It starts the receiver only when every
        // permission is held; otherwise the waiting screen shows the error in the searching state.
        if (requestCode != NEARBY_PERMISSION_REQUEST) return;
        if (hasNetworkPermissions()) {
            receiver.start();
            return;
        }
        onStateChanged(false, false, "Local network permission is required to find your computer.");
    }

    /**
     * Hides the status and navigation bars, and a swipe brings them back only for a moment. When
     * the decor view has no insets controller, nothing is changed.
     */
    private void enterImmersiveMode() {
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
