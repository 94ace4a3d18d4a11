/*
 * Runs the receiving end of a screen-sharing link. It opens one TCP/UDP port pair, advertises it
 * over DNS-SD on each eligible network, and browses for desktop hosts. Each accepted TCP
 * connection runs a StreamClient read loop that hands packets to the controller's handlers. One
 * connection becomes the control client through StartClient or VideoCapabilities, and a second one
 * from the same address can become the media client through the Offer/Open handshake. Video can
 * also arrive through a WebRTC receiver negotiated with RTP signals on the control link. Encoded
 * frames go to VideoDecoder, and its callbacks drive rendering state, key-frame requests and the
 * negotiation probe. Shared session state is guarded by the controller's monitor, listener
 * callbacks are always posted to the main looper, and start must run before any traffic while stop
 * tears everything down again.
 */
package net.tellatia.deskjoinscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Work runs on four executors plus the main looper: the accept thread opens sockets and blocks in
 * accept, the UDP thread reads cursor datagrams, a cached pool runs one read loop per connection
 * plus timeout handlers and RTP setup, and a single thread sends pointer input in order. Because
 * handlers for one session can run on several of these threads at once, most session fields are
 * read and written inside synchronized (this).
 */
final class ReceiverController {

    /**
     * Every method here is invoked through mainHandler.post, so implementations run on the main
     * thread and never on the network threads that produced the change.
     */
    interface Listener {
        /**
         * message is null for ordinary state refreshes and carries human-readable text only when
         * listening or interface monitoring fails; rendering and nearbyDevice are read when the
         * posted task runs, not when it was queued.
         */
        void onStateChanged(boolean rendering, boolean nearbyDevice, String message);
        /**
         * Receives 0x0 whenever the session is torn down, and otherwise only sizes that differ
         * from the last reported one, because updateVideoSize filters repeats.
         */
        void onVideoSizeChanged(int width, int height);
        /**
         * enabled is false with empty text on reset; otherwise text is VideoInfo.format of a
         * snapshot built by videoInfoSnapshot.
         */
        void onVideoInfoChanged(boolean enabled, String text);
        /**
         * Coordinates are the sender's normalized values passed through unchanged; (0, 0, false)
         * is sent whenever a cursor peer is activated or deactivated.
         */
        void onCursorChanged(float x, float y, boolean visible);

        /**
         * A null bitmap with all-zero sizes clears the cursor image; a non-null bitmap is handed
         * over after its revision was accepted and is not recycled here afterwards.
         */
        void onCursorImageChanged(
                Bitmap bitmap,
                float pointWidth,
                float pointHeight,
                float hotSpotX,
                float hotSpotY
        );
        /**
         * Receives a fresh list built by publishDevices: only desktop hosts, one per id (or per
         * service name when the id is blank), sorted by name without regard to case.
         */
        void onDevicesChanged(List<DiscoveredDevice> devices);
    }

    /**
     * Preference file that holds the persistent device id; LEGACY_PREFS is read only when this
     * file has no id yet, and its value is copied over.
     */
    private static final String PREFS = "deskjoin_screen";
    private static final String LEGACY_PREFS = "beyond_display";
    private static final String DEVICE_ID = "device_id";

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs startNetwork and then stays blocked inside listenTcp for as long as the sockets are
     * open, so it can never serve a second task while the network is up.
     */
    private final ExecutorService acceptExecutor = Executors.newSingleThreadExecutor();
    /**
     * Dedicated to listenUdp's blocking receive loop on the shared UDP socket.
     */
    private final ExecutorService udpExecutor = Executors.newSingleThreadExecutor();
    /**
     * Cached pool that runs each StreamClient read loop as well as delayed timeout handlers and
     * finishRtpSetup, whose waitUntilReady call blocks.
     */
    private final ExecutorService clientExecutor = Executors.newCachedThreadPool();
    /**
     * Single thread, so pointer events reach the network in the order sendPointerInput queued them
     * and the UI caller never blocks on a socket write.
     */
    private final ExecutorService pointerInputExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every accepted connection from accept until its read loop's finally block; stop closes each
     * one so their loops end.
     */
    private final Set<StreamClient> clients = ConcurrentHashMap.newKeySet();
    private final VideoDecoder decoder;
    /**
     * One DNS-SD registration per network. A key is inserted before registerService is called, so
     * repeated network callbacks for the same network do not register twice while registration is
     * pending.
     */
    private final Map<Network, NsdManager.RegistrationListener> networkRegistrations = new HashMap<>();
    /**
     * Names this device is advertised under, including any different name reported back by
     * onServiceRegistered; browse results with these names are skipped as our own service.
     */
    private final Set<String> localServiceNames = ConcurrentHashMap.newKeySet();

    private final ConnectivityManager connectivityManager;
    private final NsdManager nsdManager;
    /**
     * Fixed for the object's lifetime: a common prefix plus the first eight characters of the
     * persistent device id.
     */
    private final String serviceName;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Zero means publishing is stopped, which makes late ConnectivityManager callbacks in
     * updateBonjourNetwork return without registering anything.
     */
    private int bonjourPort;
    private NsdManager.DiscoveryListener discoveryListener;
    private WifiManager.MulticastLock multicastLock;

    /**
     * running together with networkRunToken and networkSockets lets each background loop tell
     * whether it still belongs to the current start; see isActive.
     */
    private volatile boolean running;
    /**
     * A new Object per start call, so threads left over from an earlier start/stop cycle fail the
     * identity test even if running is true again.
     */
    private volatile Object networkRunToken;
    /**
     * Set by startNetwork only when its token is still current, and cleared by stop before it
     * closes the sockets.
     */
    private volatile SharedPortSockets networkSockets;
    private volatile boolean rendering;
    /**
     * True from a StartClient that found a usable media path until the session stops; cursor
     * updates, time sync, video info and RTP setup are all ignored while it is false.
     */
    private volatile boolean receivingSession;
    private volatile boolean nearbyDevice;
    /**
     * The connection whose commands are honoured; activeMediaClient is the second connection from
     * the same address that may carry frames and cursor packets over TCP.
     */
    private volatile StreamClient activeControlClient;
    private volatile StreamClient activeMediaClient;
    /**
     * Set when StartClient selected RTP; while true, enableDedicatedMediaIfReceiving refuses to
     * switch frames to the TCP media connection.
     */
    private volatile boolean rtpV2Requested;
    private volatile int webRTCCodec;
    /**
     * The two ready flags are set independently by finishRtpSetup and by the peer's READY signal;
     * webRTCAcceptsFrames turns on only once both are true.
     */
    private volatile boolean webRTCLocallyReady;
    private volatile boolean webRTCPeerReady;
    private volatile boolean webRTCAcceptsFrames;
    /**
     * Zero means no WebRTC session; handleRtpFailure treats a zero on either side as matching any
     * session.
     */
    private volatile long webRTCSessionId;
    private volatile WebRTCMediaReceiver webRTCMedia;
    /**
     * Counts WebRTC frames handed past the acceptance check in the current session; zero after
     * activation tells handleFirstRtpFrameTimeout that nothing arrived.
     */
    private int webRTCFrameSequence;
    private boolean captureClockSynchronized;
    /**
     * Copied from the best accumulated sample once time sync completes and used only when
     * captureClockSynchronized is true.
     */
    private long senderMinusReceiverMicros;
    /**
     * Id of the one time-sync request in flight; zero means none is outstanding, and
     * sendNextTimeSyncRequest never hands out zero as an id.
     */
    private int pendingTimeSyncRequestId;
    private int timeSyncAttemptCount;
    private int nextTimeSyncRequestId;
    private long pendingTimeSyncOriginMicros;
    /**
     * Collects valid round-trip samples until isComplete reports that TIME_SYNC_SAMPLE_COUNT are
     * present.
     */
    private final TimeSync.Accumulator timeSyncSamples =
            new TimeSync.Accumulator(TIME_SYNC_SAMPLE_COUNT);
    /**
     * Key-frame request throttle: after one request, further requests within
     * KEY_FRAME_REQUEST_COOLDOWN_MS are dropped until resetKeyFrameRequestCooldown clears it.
     */
    private boolean hasRequestedKeyFrame;
    private long lastKeyFrameRequestAtMs;
    /**
     * Session id announced by a media Offer and still waiting for its Open connection; zero means
     * no Open is expected.
     */
    private long expectedIncomingMediaSessionId;
    /**
     * An Open connection that arrived before its Offer, kept together with its session id until
     * the Offer matches it or PENDING_MEDIA_OPEN_TIMEOUT_MS expires.
     */
    private StreamClient pendingIncomingMediaClient;
    private long pendingIncomingMediaSessionId;
    /**
     * The generation is bumped whenever the pointer session resets, so sends queued under an older
     * generation are dropped; the sequence restarts so the first event sent after a reset carries
     * 1.
     */
    private long pointerInputGeneration;
    private int pointerInputSequence;

    /**
     * Current video size, which is 0x0 when no session is running; receiveWebRTCFrame relies on it
     * because WebRTC frames carry no size of their own.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Video info overlay state. chroma, bit depth and transport default to 420, 8 and TCP whenever
     * no negotiated format is known.
     */
    private boolean videoInfoEnabled;
    private int videoInfoCodec;
    private String videoInfoChroma = "420";
    private int videoInfoBitDepth = 8;
    private String videoInfoTransport = "TCP";
    /**
     * Frame-rate window: start time in elapsed-realtime nanoseconds (zero means not started) and
     * frames counted since then.
     */
    private long videoInfoWindowStartNs;
    private int videoInfoWindowFrames;
    /**
     * The overlay is refreshed at most once per 500 ms window of decoded frames.
     */
    private static final long VIDEO_INFO_UPDATE_INTERVAL_NS = 500_000_000L;
    /**
     * Time sync stops after five accepted samples or ten requests, whichever happens first.
     */
    private static final int TIME_SYNC_SAMPLE_COUNT = 5;
    private static final int TIME_SYNC_MAX_ATTEMPTS = 10;

    /**
     * Last accepted cursor state sequence and cursor image revision; both are reset to zero when a
     * cursor peer starts or ends, so the next session's first packets are compared against zero.
     */
    private volatile int lastCursorSequence;
    private volatile int lastCursorImageRevision;
    /**
     * Resolves run one at a time. resolvingService marks one in progress, the deque holds the
     * rest, and queuedServiceNames stops the same name from being queued twice.
     */
    private boolean resolvingService;
    private final ArrayDeque<NsdServiceInfo> serviceResolveQueue = new ArrayDeque<>();
    private final Set<String> queuedServiceNames = new HashSet<>();
    /**
     * Resolved desktop hosts keyed by service name, in insertion order.
     */
    private final Map<String, DiscoveredDevice> discoveredDevices = new LinkedHashMap<>();
    /**
     * State of the current capabilities/offer/commit exchange, or null when none is active;
     * replaced as a whole and read under the monitor.
     */
    private VideoNegotiationSession videoNegotiation;

    /**
     * Builds the decoder and system services and fixes the advertised name; it starts no network
     * activity, which waits for start.
     */
    ReceiverController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // The decoder's four callbacks are wired to rendering state, key-frame requests, per-frame
        // output handling and failure handling.
        DeskJoinLog.initialize(this.context);
        decoder = new VideoDecoder(
                () -> setRendering(true),
                this::requestKeyFrame,
                this::handleDecoderOutput,
                this::handleDecoderFailure
        );
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // deviceId may create and persist a new id here on first run, so the same name survives
        // restarts.
        serviceName = "DeskJoin Screen-" + deviceId().substring(0, 8);
        localServiceNames.add(serviceName);
    }

    /**
     * The surface is passed straight to the decoder; this controller keeps no reference of its
     * own.
     */
    void setSurface(Surface surface) {
        decoder.setSurface(surface);
    }

    /**
     * Checks and captures session state under the lock, builds the payload outside it, then queues
     * the write so the caller never does network I/O; nothing is sent unless a rendering session
     * has an open control connection.
     */
    void sendPointerInput(int event, float normalizedX, float normalizedY, int clickCount) {
        int sequence;
        long generation;
        StreamClient client;
        synchronized (this) {
            client = activeControlClient;
            if (!rendering || client == null || client.role != ConnectionRole.CONTROL
                    || client.socket.isClosed()) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Pointer Input] send failed reason=control-unavailable event=%s",
                        DeskJoinProtocol.pointerEventName(event)
                ));
                return;
            }
            // Sequence numbers wrap but skip zero: after 0xFFFFFFFF the int overflows to 0, which
            // is replaced by 1.
            pointerInputSequence += 1;
            if (pointerInputSequence == 0) {
                pointerInputSequence = 1;
            }
            sequence = pointerInputSequence;
            // The generation captured here lets the queued task detect a session reset that
            // happened while it waited.
            generation = pointerInputGeneration;
        }
        byte[] payload = DeskJoinProtocol.pointerInputPayload(
                sequence,
                event,
                normalizedX,
                normalizedY,
                clickCount
        );
        // A null payload from pointerInputPayload is logged as an invalid event and nothing is
        // queued.
        if (payload == null) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Pointer Input] send failed reason=invalid-event event=%s",
                    DeskJoinProtocol.pointerEventName(event)
            ));
            return;
        }
        try {
            // All send parameters are passed by value, so the task does not read controller fields
            // that may change before it runs.
            pointerInputExecutor.execute(() -> sendPointerInputOnNetworkQueue(
                    client,
                    generation,
                    payload,
                    event,
                    sequence,
                    normalizedX,
                    normalizedY,
                    clickCount
            ));
        } catch (RejectedExecutionException ignored) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Pointer Input] send failed reason=sender-stopped event=%s",
                    DeskJoinProtocol.pointerEventName(event)
            ));
        }
    }

    /**
     * Runs on pointerInputExecutor; it re-validates the session, sends through the WebRTC data
     * channel when that path accepts frames, and otherwise falls back to the control TCP
     * connection.
     */
    private void sendPointerInputOnNetworkQueue(
            StreamClient client,
            long generation,
            byte[] payload,
            int event,
            int sequence,
            float normalizedX,
            float normalizedY,
            int clickCount
    ) {
        synchronized (this) {
            // Any change since the event was queued (rendering stopped, generation bumped by a
            // session reset, control client replaced or closed) silently drops the event.
            if (!rendering || pointerInputGeneration != generation
                    || activeControlClient != client || client.role != ConnectionRole.CONTROL
                    || client.socket.isClosed()) {
                return;
            }
        }
        WebRTCMediaReceiver media = null;
        synchronized (this) {
            // The data channel is used only after WebRTC activation, not merely when a receiver
            // object exists.
            if (webRTCAcceptsFrames) {
                media = webRTCMedia;
            }
        }
        boolean acceptedByRtp = false;
        if (media != null) {
            // The second argument is true only for mouse-moved and left-drag events and is passed
            // to sendMouse as is.
            acceptedByRtp = media.sendMouse(payload,
                    event == DeskJoinProtocol.POINTER_LEFT_MOUSE_DRAGGED
                            || event == DeskJoinProtocol.POINTER_MOUSE_MOVED);
        }
        // When sendMouse refuses the payload, the same bytes go over control TCP; a TCP failure
        // closes that connection inside sendPointerInput.
        boolean delivered = acceptedByRtp || client.sendPointerInput(payload, event, sequence);
        // Only button presses and releases are logged; moves and drags are never logged, and a
        // clickCount of 2 labels a left press or release as a double click.
        String gestureEvent = null;
        if (event == DeskJoinProtocol.POINTER_LEFT_MOUSE_DOWN) {
            gestureEvent = clickCount == 2 ? "Double Click Down" : "Mouse Left Down";
        } else if (event == DeskJoinProtocol.POINTER_LEFT_MOUSE_UP) {
            gestureEvent = clickCount == 2 ? "Double Click Up" : "Mouse Left Up";
        } else if (event == DeskJoinProtocol.POINTER_RIGHT_MOUSE_DOWN) {
            gestureEvent = "Right Mouse Down";
        } else if (event == DeskJoinProtocol.POINTER_RIGHT_MOUSE_UP) {
            gestureEvent = "Right Mouse Up";
        }
        if (delivered && gestureEvent != null) {
            DeskJoinLog.send(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Pointer Input] gesture=%s position=%.4fx%.4f transport=%s",
                    gestureEvent,
                    normalizedX,
                    normalizedY,
                    acceptedByRtp ? "RTP-DataChannel" : "Control-TCP"
            ));
        }
    }

    /**
     * Caller must hold the monitor. Every call site runs inside synchronized (this), so the
     * sequence and generation change together.
     */
    private void resetPointerInputSessionLocked() {
        pointerInputSequence = 0;
        pointerInputGeneration += 1L;
    }

    /**
     * Calling start again while running does nothing. Socket setup runs on acceptExecutor so the
     * caller returns at once, and the new token ties that work to this run.
     */
    void start() {
        Object token;
        synchronized (this) {
            if (running) return;
            running = true;
            token = new Object();
            networkRunToken = token;
        }
        DeskJoinLog.log(
                "[DeskJoin Screen][Discovery] initialize network "
                        + "reason=app-start discovery=Bonjour includeLoopback=NO "
                        + "enableMulticast=YES listenTcp=YES "
                        + "portAllocation=automatic sharedUdpPort=YES"
        );
        // The lock is taken before any socket opens so DNS-SD traffic on Wi-Fi is not filtered
        // from the start; every failure and stop path releases it.
        acquireMulticastLock();
        acceptExecutor.execute(() -> startNetwork(token));
    }

    /**
     * Clears the run token before touching sockets, so every loop and posted task that checks
     * isActive sees the stop at once; stopping when not running does nothing.
     */
    void stop() {
        SharedPortSockets sockets;
        synchronized (this) {
            if (!running) return;
            running = false;
            networkRunToken = null;
            sockets = networkSockets;
            networkSockets = null;
        }
        // DNS-SD registrations and the network callback go first, so no new registration starts
        // while the rest is torn down.
        stopBonjourPublishing();
        if (discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (RuntimeException ignored) {
            }
            discoveryListener = null;
        }
        // Clearing the resolve state lets a later start browse from scratch; a resolve callback
        // still in flight then finds running false.
        serviceResolveQueue.clear();
        queuedServiceNames.clear();
        discoveredDevices.clear();
        resolvingService = false;
        // Closing the shared sockets makes the blocking accept and receive calls throw; their
        // handlers see isActive false and exit without logging.
        if (sockets != null) sockets.close();
        // Closing each socket ends its read loop, whose finally block calls handleClientClosed;
        // the session fields are reset below in any case.
        for (StreamClient client : clients) {
            client.close();
        }
        clients.clear();
        synchronized (this) {
            activeControlClient = null;
            activeMediaClient = null;
            expectedIncomingMediaSessionId = 0L;
            pendingIncomingMediaClient = null;
            pendingIncomingMediaSessionId = 0L;
            videoNegotiation = null;
            // Bumping the pointer generation discards pointer sends still queued from the ended
            // session.
            resetPointerInputSessionLocked();
        }
        closeWebRTCSession();
        decoder.reset();
        resetVideoSize();
        resetVideoInfo();
        // rendering and nearbyDevice are written before publishState so the posted callback
        // reports both as false.
        rendering = false;
        nearbyDevice = false;
        deactivateCursorPeer(null);
        releaseMulticastLock();
        publishDevices();
        publishState(null);
        DeskJoinLog.log("[DeskJoin Screen][Discovery] Bonjour manager stopped");
    }

    /**
     * After close the executors are shut down, so a later start would have its execute call
     * rejected; the decoder is closed after stop has reset it.
     */
    void close() {
        stop();
        decoder.close();
        acceptExecutor.shutdownNow();
        udpExecutor.shutdownNow();
        clientExecutor.shutdownNow();
        pointerInputExecutor.shutdownNow();
    }

    /**
     * Runs on acceptExecutor. It opens the shared sockets, installs them only if this token is
     * still current, starts the UDP reader and the main-thread publishing, and then blocks in
     * listenTcp.
     */
    private void startNetwork(Object token) {
        final SharedPortSockets sockets;
        try {
            sockets = SharedPortSockets.open();
        } catch (IOException exception) {
            // Only the run that still owns the token reports failure; if stop or a new start came
            // first, the failure is silently dropped.
            boolean stillCurrent = false;
            synchronized (this) {
                stillCurrent = running && networkRunToken == token;
                if (stillCurrent) {
                    running = false;
                    networkRunToken = null;
                }
            }
            if (stillCurrent) {
                releaseMulticastLock();
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Network] dynamic listener allocation failed error=%s",
                        DeskJoinLog.errorMessage(exception)
                ));
                publishState("Unable to listen on the local network: " + exception.getMessage());
            }
            return;
        }

        // A stop during SharedPortSockets.open leaves a token mismatch here, so the freshly opened
        // sockets are closed instead of leaking.
        synchronized (this) {
            if (!running || networkRunToken != token) {
                sockets.close();
                return;
            }
            networkSockets = sockets;
        }
        // TCP and UDP share one port number, so the value is logged twice.
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][ShareManager] network ready "
                        + "tcpPort=%d udpPort=%d allocation=automatic",
                sockets.port(),
                sockets.port()
        ));
        udpExecutor.execute(() -> listenUdp(token, sockets));
        // Publishing and browsing run on the main thread, where the network callback and its
        // registrations are also handled; the check repeats because stop may have run before this
        // task.
        mainHandler.post(() -> {
            if (!isActive(token, sockets)) return;
            startBonjourPublishing(sockets.port());
            discoverServices();
        });
        // Blocks this executor thread until the server socket fails or is closed.
        listenTcp(token, sockets);
    }

    /**
     * Accept loop: each connection gets low-latency socket options, is tracked in clients, and
     * runs its own read loop on clientExecutor.
     */
    private void listenTcp(Object token, SharedPortSockets sockets) {
        ServerSocket server = sockets.tcpSocket();
        int port = sockets.port();
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][Network] TCP listener started port=%d",
                port
        ));
        try {
            while (isActive(token, sockets)) {
                Socket socket = server.accept();
                // Disabling Nagle's algorithm keeps small control and pointer packets from being
                // delayed; keep-alive lets the OS detect a silently dropped peer.
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                StreamClient client = new StreamClient(socket);
                clients.add(client);
                clientExecutor.execute(client);
            }
        } catch (IOException exception) {
            if (isActive(token, sockets)) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Network] TCP listener failed port=%d error=%s",
                        port,
                        DeskJoinLog.errorMessage(exception)
                ));
                sockets.close();
                handleNetworkFailure(
                        token,
                        sockets,
                        "Unable to listen on the local network: " + exception.getMessage()
                );
            }
        }
    }

    /**
     * Reads cursor datagrams on the shared UDP socket until it closes or the run changes; any I/O
     * error ends this loop but leaves TCP running.
     */
    private void listenUdp(Object token, SharedPortSockets sockets) {
        DatagramSocket socket = sockets.udpSocket();
        try {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareManager][UDP Cursor] channel ready localPort=%d",
                    socket.getLocalPort()
            ));
            // One buffer and packet are reused for every datagram; handleUdpPacket copies the
            // payload out before the next receive overwrites it.
            byte[] buffer = new byte[DeskJoinProtocol.MAX_UDP_PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (isActive(token, sockets) && !socket.isClosed()) {
                // receive shrinks the packet length to the size of the last datagram, so it is
                // restored each time; without this a short datagram would cap the next one.
                packet.setLength(buffer.length);
                socket.receive(packet);
                handleUdpPacket(packet);
            }
        } catch (IOException exception) {
            if (isActive(token, sockets)) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][UDP Cursor] socket error=%s; network remains ready",
                        DeskJoinLog.errorMessage(exception)
                ));
            }
        }
    }

    /**
     * All three must match. After stop and start, the old token differs; after a reopen, the old
     * socket pair differs.
     */
    private boolean isActive(Object token, SharedPortSockets sockets) {
        return running && networkRunToken == token && networkSockets == sockets;
    }

    /**
     * stop runs on the main thread and publishes a null message, then this message is posted
     * afterwards so the listener's last state carries the error text.
     */
    private void handleNetworkFailure(Object token, SharedPortSockets sockets, String message) {
        mainHandler.post(() -> {
            if (!isActive(token, sockets)) return;
            stop();
            publishState(message);
        });
    }

    /**
     * Accepts only cursor-state datagrams whose 8-byte big-endian header (total length, then type)
     * matches the datagram, and only from the control client's IP address.
     */
    private void handleUdpPacket(DatagramPacket packet) {
        // Datagrams shorter than the header are dropped before any read.
        if (packet.getLength() < 8) return;
        ByteBuffer header = ByteBuffer.wrap(
                packet.getData(),
                packet.getOffset(),
                packet.getLength()
        ).order(ByteOrder.BIG_ENDIAN);
        // The declared length must equal the datagram size: a 20-byte datagram must declare 20 and
        // then carries a 12-byte payload.
        int packetLength = header.getInt();
        int packetType = header.getInt();
        // Only cursor state packets are accepted on the UDP channel.
        if (packetLength != packet.getLength()
                || packetLength > DeskJoinProtocol.MAX_UDP_PACKET_SIZE
                || packetType != DeskJoinProtocol.CURSOR_PACKET_TYPE) {
            return;
        }

        int payloadLength = packet.getLength() - 8;
        byte[] payload = new byte[payloadLength];
        // The buffer's position is already past the header, so this copies exactly the payload
        // bytes.
        header.get(payload);
        DeskJoinProtocol.CursorState cursor = DeskJoinProtocol.parseCursorState(payload);
        String source = udpEndpoint(packet);
        if (cursor == null) {
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareManager][UDP Cursor] ignored packetType=%s dataType=Cursor State reason=invalid-payload remote=%s bytes=%d",
                    DeskJoinProtocol.packetTypeName(packetType),
                    source,
                    payloadLength
            ));
            return;
        }
        // Only the IP address is compared, not the port, because the cursor socket differs from
        // the TCP connection; sameAddress also equates an IPv4 address with its IPv4-mapped IPv6
        // form.
        StreamClient controlClient = activeControlClient;
        if (controlClient == null
                || !sameAddress(controlClient.socket.getInetAddress(), packet.getAddress())) {
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareManager][UDP Cursor] ignored packetType=%s dataType=Cursor State reason=unassigned-endpoint remote=%s bytes=%d",
                    DeskJoinProtocol.packetTypeName(packetType),
                    source,
                    payloadLength
            ));
            return;
        }
        // Ordering and the receivingSession check are applied in receiveCursorState.
        receiveCursorState(cursor, "UDP");
    }

    /**
     * Resets cursor ordering and clears the cursor for a new control peer, but only if that client
     * is still the active control client.
     */
    private void activateCursorPeer(StreamClient client) {
        if (activeControlClient != client) return;
        lastCursorSequence = 0;
        lastCursorImageRevision = 0;
        publishCursor(0, 0, false);
        publishCursorImage(null, 0, 0, 0, 0);
    }

    /**
     * With a null client the reset is unconditional, as used when sessions end; with a client it
     * applies only while that client is still in control.
     */
    private void deactivateCursorPeer(StreamClient client) {
        if (client != null && activeControlClient != client) return;
        lastCursorSequence = 0;
        lastCursorImageRevision = 0;
        publishCursor(0, 0, false);
        publishCursorImage(null, 0, 0, 0, 0);
    }

    /**
     * The values are captured by the lambda, so the listener sees them as they were at call time.
     */
    private void publishCursor(float x, float y, boolean visible) {
        mainHandler.post(() -> listener.onCursorChanged(x, y, visible));
    }

    private void publishCursorImage(
            Bitmap bitmap,
            float pointWidth,
            float pointHeight,
            float hotSpotX,
            float hotSpotY
    ) {
        mainHandler.post(() -> listener.onCursorImageChanged(
                bitmap,
                pointWidth,
                pointHeight,
                hotSpotX,
                hotSpotY
        ));
    }

    /**
     * Checks and stores under the lock, so only an actual change posts onVideoSizeChanged;
     * repeated frames of the same size post nothing.
     */
    private void updateVideoSize(int width, int height) {
        synchronized (this) {
            if (videoWidth == width && videoHeight == height) return;
            videoWidth = width;
            videoHeight = height;
        }
        mainHandler.post(() -> listener.onVideoSizeChanged(width, height));
    }

    private void resetVideoSize() {
        updateVideoSize(0, 0);
    }

    /**
     * Starts the overlay for a new session: a null format falls back to 420 chroma and 8-bit
     * depth, any transport other than RTP is shown as TCP, and the frame-rate window restarts.
     */
    private void configureVideoInfo(
            boolean enabled,
            int codec,
            VideoNegotiation.Candidate format,
            int width,
            int height,
            String transport
    ) {
        final VideoInfo.Snapshot snapshot;
        synchronized (this) {
            videoInfoEnabled = enabled;
            videoInfoCodec = codec;
            videoInfoChroma = format == null ? "420" : format.chroma;
            videoInfoBitDepth = format == null ? 8 : format.bitDepth;
            videoInfoTransport = "RTP".equals(transport) ? "RTP" : "TCP";
            videoInfoWindowStartNs = 0L;
            videoInfoWindowFrames = 0;
            // Frame rate 0 and a NaN capture delay are passed because nothing has been measured
            // yet.
            snapshot = videoInfoSnapshot(width, height, 0.0, Double.NaN);
        }
        // Visibility follows enabled alone here, since the StartClient path calls this only after
        // receivingSession was set.
        publishVideoInfo(enabled, snapshot);
    }

    /**
     * Handles the peer's VIDEO_INFO toggle. The overlay is shown only while a session is
     * receiving, even when the peer enables it.
     */
    private void setVideoInfoEnabledByPeer(boolean enabled) {
        final boolean visible;
        final VideoInfo.Snapshot snapshot;
        synchronized (this) {
            videoInfoEnabled = enabled;
            videoInfoWindowStartNs = 0L;
            videoInfoWindowFrames = 0;
            visible = enabled && receivingSession;
            snapshot = videoInfoSnapshot(videoWidth, videoHeight, 0.0, Double.NaN);
        }
        publishVideoInfo(visible, snapshot);
        DeskJoinLog.log("[DeskJoin Screen][ShareScreen] video info "
                + (enabled ? "enabled" : "disabled") + " by peer");
    }

    /**
     * Clears the overlay and the time-sync state together, because capture delay is meaningful
     * only with a synchronized clock from the same session.
     */
    private void resetVideoInfo() {
        synchronized (this) {
            videoInfoEnabled = false;
            videoInfoCodec = 0;
            videoInfoChroma = "420";
            videoInfoBitDepth = 8;
            videoInfoTransport = "TCP";
            videoInfoWindowStartNs = 0L;
            videoInfoWindowFrames = 0;
            pendingTimeSyncRequestId = 0;
            pendingTimeSyncOriginMicros = 0L;
            timeSyncAttemptCount = 0;
            timeSyncSamples.reset();
            captureClockSynchronized = false;
            senderMinusReceiverMicros = 0L;
        }
        publishVideoInfo(false, null);
    }

    /**
     * Negative sizes are clamped to 0 and codec 0 is reported as 1; the fixed true is passed in
     * the sixth field of every snapshot.
     */
    private VideoInfo.Snapshot videoInfoSnapshot(
            int width,
            int height,
            double frameRate,
            double captureDelayMilliseconds
    ) {
        return new VideoInfo.Snapshot(
                Math.max(0, width),
                Math.max(0, height),
                videoInfoCodec == 0 ? 1 : videoInfoCodec,
                videoInfoChroma,
                videoInfoBitDepth,
                true,
                videoInfoTransport,
                frameRate,
                captureDelayMilliseconds
        );
    }

    /**
     * Publishes only when the normalized transport actually changes and the overlay is visible;
     * TCP-to-TCP calls return at once.
     */
    private void setVideoInfoTransport(String transport) {
        final boolean visible;
        final VideoInfo.Snapshot snapshot;
        synchronized (this) {
            String normalizedTransport = "RTP".equals(transport) ? "RTP" : "TCP";
            if (videoInfoTransport.equals(normalizedTransport)) return;
            videoInfoTransport = normalizedTransport;
            visible = videoInfoEnabled && receivingSession;
            snapshot = videoInfoSnapshot(videoWidth, videoHeight, 0.0, Double.NaN);
        }
        if (visible) publishVideoInfo(true, snapshot);
    }

    private void publishVideoInfo(
            boolean visible,
            VideoInfo.Snapshot snapshot
    ) {
        // A null snapshot becomes empty text, which is what resetVideoInfo sends.
        String text = snapshot == null ? "" : VideoInfo.format(snapshot);
        mainHandler.post(() -> listener.onVideoInfoChanged(visible, text));
    }

    /**
     * Returns 0 while video info is disabled, so frames are not parsed for timestamps nobody will
     * show.
     */
    private long captureTimestampMicros(int codec, byte[] accessUnit) {
        synchronized (this) {
            if (!videoInfoEnabled) return 0L;
        }
        return VideoInfo.extractCaptureTimestampMicros(codec, accessUnit);
    }

    /**
     * Microseconds since boot, including sleep; time-sync origins, receive stamps and capture
     * delays all use this one clock.
     */
    private static long monotonicMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1_000L;
    }

    /**
     * Drops any outstanding request and all samples, so a response to an old request no longer
     * matches and is ignored.
     */
    private synchronized void resetReceiverTimeSynchronization() {
        pendingTimeSyncRequestId = 0;
        pendingTimeSyncOriginMicros = 0L;
        timeSyncAttemptCount = 0;
        timeSyncSamples.reset();
        captureClockSynchronized = false;
        senderMinusReceiverMicros = 0L;
    }

    /**
     * Resets then sends the first request; later requests are sent one at a time from
     * handleTimeSyncResponse.
     */
    private void startReceiverTimeSynchronization(StreamClient client) {
        resetReceiverTimeSynchronization();
        DeskJoinLog.log("[DeskJoin Screen][ShareScreen][Time Sync] started samples=5 maxAttempts=10");
        sendNextTimeSyncRequest(client);
    }

    /**
     * Sends a request only when none is pending, fewer than TIME_SYNC_MAX_ATTEMPTS were made and
     * samples are incomplete, which keeps at most one request in flight.
     */
    private void sendNextTimeSyncRequest(StreamClient client) {
        int requestId;
        long origin;
        synchronized (this) {
            if (!receivingSession
                    || activeControlClient != client
                    || pendingTimeSyncRequestId != 0
                    || timeSyncAttemptCount >= TIME_SYNC_MAX_ATTEMPTS
                    || timeSyncSamples.isComplete()) {
                return;
            }
            timeSyncAttemptCount += 1;
            nextTimeSyncRequestId += 1;
            // Ids skip zero because zero means nothing pending and is rejected by both handlers.
            if (nextTimeSyncRequestId == 0) nextTimeSyncRequestId += 1;
            requestId = nextTimeSyncRequestId;
            origin = monotonicMicros();
            pendingTimeSyncRequestId = requestId;
            pendingTimeSyncOriginMicros = origin;
        }
        // The origin stamp is sent so the response can echo it back; the response handler compares
        // it with pendingTimeSyncOriginMicros.
        if (!client.sendTimeSyncCommand(
                DeskJoinProtocol.TIME_SYNC_REQUEST,
                requestId,
                origin,
                0L,
                0L
        )) {
            // A failed send clears the pending slot only if it still holds this id; the send
            // helper has already closed the socket.
            synchronized (this) {
                if (pendingTimeSyncRequestId == requestId) {
                    pendingTimeSyncRequestId = 0;
                    pendingTimeSyncOriginMicros = 0L;
                }
            }
            DeskJoinLog.log("[DeskJoin Screen][ShareScreen][Time Sync] stopped reason=request-send-failed");
        }
    }

    /**
     * Answers the peer's own clock probe by echoing its origin with our receive stamp (taken when
     * the packet was read) and a transmit stamp taken just before sending.
     */
    private void handleTimeSyncRequest(
            StreamClient client,
            DeskJoinProtocol.Command command,
            long receiveMicros
    ) {
        // A zero id or non-positive origin cannot be matched by the peer, so no response is sent.
        if (command.requestId == 0 || command.timeSyncOriginMicros <= 0) return;
        client.sendTimeSyncCommand(
                DeskJoinProtocol.TIME_SYNC_RESPONSE,
                command.requestId,
                command.timeSyncOriginMicros,
                receiveMicros,
                monotonicMicros()
        );
    }

    /**
     * Matches the response to the single pending request, turns its four timestamps into a sample,
     * and either completes, retries, or stops.
     */
    private void handleTimeSyncResponse(
            StreamClient client,
            DeskJoinProtocol.Command command,
            long receiveMicros
    ) {
        TimeSync.Sample sample;
        TimeSync.Sample best = null;
        boolean completed = false;
        boolean shouldRetry = false;
        int acceptedSamples;
        int attemptCount;
        synchronized (this) {
            // The id and the echoed origin must both match, so a late reply to a superseded
            // request is dropped.
            if (!receivingSession || activeControlClient != client || command.requestId == 0
                    || command.requestId != pendingTimeSyncRequestId
                    || command.timeSyncOriginMicros != pendingTimeSyncOriginMicros) {
                DeskJoinLog.receive(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Time Sync] response ignored requestId=%d pendingRequestId=%d",
                        command.requestId,
                        pendingTimeSyncRequestId
                ));
                return;
            }
            sample = TimeSync.calculate(
                    command.timeSyncOriginMicros,
                    command.timeSyncReceiveMicros,
                    command.timeSyncTransmitMicros,
                    receiveMicros
            );
            // The pending slot is freed before any retry so sendNextTimeSyncRequest can issue the
            // next id.
            pendingTimeSyncRequestId = 0;
            pendingTimeSyncOriginMicros = 0L;
            attemptCount = timeSyncAttemptCount;
            // An invalid sample uses up one attempt. For example, if the first six responses are
            // invalid, attempts seven to ten can yield at most four samples and sync stops as
            // insufficient.
            if (sample == null) {
                acceptedSamples = timeSyncSamples.sampleCount();
                shouldRetry = timeSyncAttemptCount < TIME_SYNC_MAX_ATTEMPTS;
            } else if (!timeSyncSamples.add(sample)) {
                return;
            } else {
                acceptedSamples = timeSyncSamples.sampleCount();
                completed = timeSyncSamples.isComplete();
                shouldRetry = !completed && timeSyncAttemptCount < TIME_SYNC_MAX_ATTEMPTS;
                // The offset from the best sample becomes the clock correction used for
                // capture-delay figures.
                if (completed) {
                    best = timeSyncSamples.bestSample();
                    if (best != null) {
                        senderMinusReceiverMicros = best.senderMinusReceiverMicros;
                        captureClockSynchronized = true;
                    }
                }
            }
        }
        if (sample == null) {
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Time Sync] response rejected requestId=%d attempt=%d/%d reason=%s receiverSend=%d senderReceive=%d senderTransmit=%d receiverReceive=%d",
                    command.requestId,
                    attemptCount,
                    TIME_SYNC_MAX_ATTEMPTS,
                    TimeSync.invalidReason(
                            command.timeSyncOriginMicros,
                            command.timeSyncReceiveMicros,
                            command.timeSyncTransmitMicros,
                            receiveMicros
                    ),
                    command.timeSyncOriginMicros,
                    command.timeSyncReceiveMicros,
                    command.timeSyncTransmitMicros,
                    receiveMicros
            ));
            // Retries run on this read-loop thread right after the response, so requests go out
            // back to back.
            if (shouldRetry) {
                sendNextTimeSyncRequest(client);
            } else {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Time Sync] stopped reason=%s validSamples=%d attempts=%d possibleTimestampUnitOrOrderMismatch=%s",
                        acceptedSamples == 0 ? "all-invalid-timestamps" : "insufficient-valid-samples",
                        acceptedSamples,
                        attemptCount,
                        acceptedSamples == 0 ? "YES" : "NO"
                ));
            }
            return;
        }
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][ShareScreen][Time Sync] sample=%d/%d attempt=%d/%d rtt=%.3fms offset=%.3fms",
                acceptedSamples,
                TIME_SYNC_SAMPLE_COUNT,
                attemptCount,
                TIME_SYNC_MAX_ATTEMPTS,
                sample.roundTripMicros / 1_000.0,
                sample.senderMinusReceiverMicros / 1_000.0
        ));
        // Completion is logged once; shouldRetry is false once complete, so no further request
        // follows.
        if (completed && best != null) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Time Sync] completed samples=%d attempts=%d bestRtt=%.3fms senderMinusReceiver=%.3fms",
                    TIME_SYNC_SAMPLE_COUNT,
                    attemptCount,
                    best.roundTripMicros / 1_000.0,
                    best.senderMinusReceiverMicros / 1_000.0
            ));
        } else if (shouldRetry) {
            sendNextTimeSyncRequest(client);
        } else if (!completed) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Time Sync] stopped reason=insufficient-valid-samples validSamples=%d attempts=%d possibleTimestampUnitOrOrderMismatch=NO",
                    acceptedSamples,
                    attemptCount
            ));
        }
    }

    private static String udpEndpoint(DatagramPacket packet) {
        String host = packet.getAddress().getHostAddress();
        if (host != null && host.contains(":")) {
            host = "[" + host + "]";
        }
        return host + ":" + packet.getPort();
    }

    private static boolean sameAddress(InetAddress first, InetAddress second) {
        byte[] firstBytes = first.getAddress();
        byte[] secondBytes = second.getAddress();
        if (Arrays.equals(firstBytes, secondBytes)) return true;
        if (firstBytes.length == 16 && secondBytes.length == 4) {
            return isIpv4MappedAddress(firstBytes, secondBytes);
        }
        return firstBytes.length == 4
                && secondBytes.length == 16
                && isIpv4MappedAddress(secondBytes, firstBytes);
    }

    /**
     * Requires a 16-byte first array and a 4-byte second array. The mapped form is ten zero bytes,
     * two 0xFF bytes, then the four IPv4 bytes.
     */
    private static boolean isIpv4MappedAddress(byte[] ipv6Bytes, byte[] ipv4Bytes) {
        for (int index = 0; index < 10; index += 1) {
            if (ipv6Bytes[index] != 0) return false;
        }
        if (ipv6Bytes[10] != (byte) 0xFF || ipv6Bytes[11] != (byte) 0xFF) return false;
        for (int index = 0; index < 4; index += 1) {
            if (ipv6Bytes[index + 12] != ipv4Bytes[index]) return false;
        }
        return true;
    }

    /**
     * Starts one DNS-SD registration per eligible network through a network callback delivered on
     * mainHandler; earlier registrations are removed first so the port is never advertised twice.
     */
    private void startBonjourPublishing(int port) {
        stopBonjourPublishing();
        bonjourPort = port;
        localServiceNames.clear();
        localServiceNames.add(serviceName);
        if (connectivityManager == null) {
            DeskJoinLog.log("[DeskJoin Screen][Discovery] Bonjour network monitor unavailable");
            publishState("Unable to monitor local network interfaces");
            return;
        }
        // With its default capabilities cleared, the request matches every network, including ones
        // without internet access such as local-only links; eligibility is decided later in
        // isBonjourNetwork.
        NetworkRequest request = new NetworkRequest.Builder().clearCapabilities().build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Capabilities may be null here, which isBonjourNetwork treats as not eligible.
                updateBonjourNetwork(network, connectivityManager.getNetworkCapabilities(network));
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities capabilities
            ) {
                updateBonjourNetwork(network, capabilities);
            }

            @Override
            public void onLost(Network network) {
                // A lost network's registration is removed so the service is no longer advertised
                // there.
                unregisterBonjourNetwork(network, "network-lost");
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback, mainHandler);
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour per-network publisher started port=%d",
                    port
            ));
        } catch (RuntimeException exception) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour network monitor failed error=%s; per-network publish unavailable",
                    DeskJoinLog.errorMessage(exception)
            ));
            // Without a callback nothing gets registered; the failure is reported as state text
            // and the rest of the run continues.
            networkCallback = null;
            publishState("Unable to monitor local network interfaces: " + exception.getMessage());
        }
    }

    /**
     * The port is zeroed first so a network callback already queued on the main thread finds
     * nothing to publish.
     */
    private void stopBonjourPublishing() {
        bonjourPort = 0;
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            networkCallback = null;
        }
        for (NsdManager.RegistrationListener registration : networkRegistrations.values()) {
            try {
                nsdManager.unregisterService(registration);
            } catch (RuntimeException ignored) {
            }
        }
        networkRegistrations.clear();
        localServiceNames.clear();
        localServiceNames.add(serviceName);
    }

    private void updateBonjourNetwork(
            Network network,
            NetworkCapabilities capabilities
    ) {
        // Zero means publishing was stopped, so callbacks that arrive afterwards are ignored.
        if (bonjourPort == 0) return;
        // A network that loses eligibility (for example by becoming a VPN) is unpublished rather
        // than skipped.
        if (!isBonjourNetwork(capabilities)) {
            unregisterBonjourNetwork(network, "network-ineligible");
            return;
        }
        registerBonjourService(
                bonjourPort,
                network,
                networkDescription(network, capabilities)
        );
    }

    private void unregisterBonjourNetwork(Network network, String reason) {
        NsdManager.RegistrationListener registration = networkRegistrations.remove(network);
        if (registration == null) return;
        try {
            nsdManager.unregisterService(registration);
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour unpublish requested network=%s reason=%s",
                    network,
                    reason
            ));
        } catch (RuntimeException exception) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour unpublish failed network=%s reason=%s error=%s",
                    network,
                    reason,
                    DeskJoinLog.errorMessage(exception)
            ));
        }
    }

    /**
     * Publishes this device on one network with TXT attributes for id, model name, landscape
     * screen size and a fixed os value of 3; repeat calls for a registered network return at once.
     */
    private void registerBonjourService(int port, Network network, String networkName) {
        if (networkRegistrations.containsKey(network)) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Size is always reported landscape: a 1080x2400 portrait display advertises w=2400 and
        // h=1080.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        String id = deviceId();
        String name = Build.MANUFACTURER + " " + Build.MODEL;

        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(DeskJoinProtocol.SERVICE_TYPE);
        info.setPort(port);
        // Binding the service to the network makes each registration belong to one interface.
        info.setNetwork(network);
        info.setAttribute("id", id);
        info.setAttribute("name", name);
        info.setAttribute("w", Integer.toString(width));
        info.setAttribute("h", Integer.toString(height));
        info.setAttribute("os", "3");
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][Discovery] local identity id=%s name=%s resolution=%dx%d osType=3",
                id,
                name,
                width,
                height
        ));
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][Discovery] Bonjour publish requested service=%s type=%s port=%d id=%s name=%s resolution=%dx%d osType=3 network=%s",
                serviceName,
                DeskJoinProtocol.SERVICE_TYPE,
                port,
                id,
                name,
                width,
                height,
                networkName
        ));

        NsdManager.RegistrationListener registration = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo registeredInfo) {
                // DNS-SD may rename the service on a conflict, so the registered name is added
                // too; otherwise browsing would list this device as a remote host.
                localServiceNames.add(registeredInfo.getServiceName());
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour publish succeeded service=%s type=%s port=%d network=%s",
                        registeredInfo.getServiceName(),
                        registeredInfo.getServiceType(),
                        registeredInfo.getPort(),
                        networkName
                ));
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo failedInfo, int errorCode) {
                // Forgotten, so the network's next callback registers again.
                mainHandler.post(() -> networkRegistrations.remove(network, this));
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour publish failed service=%s network=%s error=%d",
                        failedInfo.getServiceName(),
                        networkName,
                        errorCode
                ));
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo unregisteredInfo) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour publish stopped service=%s network=%s",
                        unregisteredInfo.getServiceName(),
                        networkName
                ));
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo unregisteredInfo, int errorCode) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour unpublish failed service=%s network=%s error=%d",
                        unregisteredInfo.getServiceName(),
                        networkName,
                        errorCode
                ));
            }
        };
        // The entry is inserted before registration starts and removed again if registerService
        // throws, so a later callback can retry.
        networkRegistrations.put(network, registration);
        try {
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (RuntimeException exception) {
            networkRegistrations.remove(network);
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour publish failed service=%s network=%s error=%s",
                    serviceName,
                    networkName,
                    DeskJoinLog.errorMessage(exception)
            ));
        }
    }

    /**
     * Only Wi-Fi, Ethernet, Bluetooth and USB networks qualify, and any network that also carries
     * a VPN transport is excluded; cellular-only networks never qualify.
     */
    private static boolean isBonjourNetwork(NetworkCapabilities capabilities) {
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB);
    }

    /**
     * Used only in log text; when a network reports several transports, the label follows the
     * order Ethernet, USB, Wi-Fi, Bluetooth.
     */
    private static String networkDescription(
            Network network,
            NetworkCapabilities capabilities
    ) {
        String transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? "Ethernet"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)
                ? "USB"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ? "Wi-Fi"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        ? "Bluetooth"
                        : "Other";
        return transport + "(" + network + ")";
    }

    /**
     * Starts one DNS-SD browse for the service type; found services are queued for resolution and
     * lost ones removed from the device list.
     */
    private void discoverServices() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour browse started type=%s domain=local.",
                        serviceType
                ));
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour browser failed type=%s error=%d",
                        serviceType,
                        errorCode
                ));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour browser stop failed type=%s error=%d",
                        serviceType,
                        errorCode
                ));
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                DeskJoinLog.log("[DeskJoin Screen][Discovery] Bonjour browser stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // Services under any of our own registered names are ignored.
                if (localServiceNames.contains(info.getServiceName())) {
                    DeskJoinLog.log(DeskJoinLog.format(
                            "[DeskJoin Screen][Discovery] Bonjour ignore own service by name=%s",
                            info.getServiceName()
                    ));
                    return;
                }
                // A name already queued or being resolved is not queued again; the name leaves the
                // set once its resolve finishes, so a later announcement resolves afresh.
                if (!queuedServiceNames.add(info.getServiceName())) {
                    return;
                }
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour found service=%s type=%s",
                        info.getServiceName(),
                        info.getServiceType()
                ));
                serviceResolveQueue.offer(info);
                resolveNextService();
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                final String lostServiceName = info.getServiceName();
                queuedServiceNames.remove(lostServiceName);
                // A lost service still waiting in the queue is dropped so it is not resolved after
                // it disappeared.
                serviceResolveQueue.removeIf(item -> lostServiceName.equals(item.getServiceName()));
                discoveredDevices.remove(lostServiceName);
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][Discovery] Bonjour removed service=%s type=%s",
                        lostServiceName,
                        info.getServiceType()
                ));
                publishDevices();
                // nearbyDevice is recomputed from the remaining entries before the state is
                // published.
                nearbyDevice = !discoveredDevices.isEmpty();
                publishState(null);
            }
        };
        try {
            nsdManager.discoverServices(
                    DeskJoinProtocol.SERVICE_TYPE,
                    NsdManager.PROTOCOL_DNS_SD,
                    discoveryListener
            );
        } catch (RuntimeException exception) {
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour browser failed type=%s error=%s",
                    DeskJoinProtocol.SERVICE_TYPE,
                    DeskJoinLog.errorMessage(exception)
            ));
        }
    }

    /**
     * Resolves the queue head only when nothing else is resolving; each resolve result or start
     * failure clears the flag and calls this again, so the queue drains one entry at a time.
     */
    private void resolveNextService() {
        // After stop the queue is no longer drained even if entries remain.
        if (!running || resolvingService) return;
        NsdServiceInfo info = serviceResolveQueue.poll();
        if (info == null) return;
        resolvingService = true;
        try {
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo unresolvedInfo, int errorCode) {
                    resolvingService = false;
                    queuedServiceNames.remove(unresolvedInfo.getServiceName());
                    DeskJoinLog.log(DeskJoinLog.format(
                            "[DeskJoin Screen][Discovery] Bonjour resolve failed service=%s error=%d",
                            unresolvedInfo.getServiceName(),
                            errorCode
                    ));
                    resolveNextService();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolvedInfo) {
                    resolvingService = false;
                    queuedServiceNames.remove(resolvedInfo.getServiceName());
                    handleResolvedService(resolvedInfo);
                    resolveNextService();
                }
            });
        } catch (RuntimeException exception) {
            resolvingService = false;
            queuedServiceNames.remove(info.getServiceName());
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour resolve start failed service=%s error=%s",
                    info.getServiceName(),
                    DeskJoinLog.errorMessage(exception)
            ));
            resolveNextService();
        }
    }

    /**
     * Validates the resolved endpoint, ignores this device by name or id, builds a
     * DiscoveredDevice from TXT attributes and keeps it only if it is a desktop host.
     */
    private void handleResolvedService(NsdServiceInfo resolvedInfo) {
        if (!running || localServiceNames.contains(resolvedInfo.getServiceName())) return;
        InetAddress address = resolvedInfo.getHost();
        int port = resolvedInfo.getPort();
        // A missing host or a port outside 1 to 65535 is logged and dropped.
        if (address == null || port <= 0 || port > 65_535) {
            queuedServiceNames.remove(resolvedInfo.getServiceName());
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour resolved invalid endpoint service=%s host=%s port=%d",
                    resolvedInfo.getServiceName(),
                    address,
                    port
            ));
            return;
        }

        Map<String, byte[]> attributes = resolvedInfo.getAttributes();
        String id = attributeText(attributes, "id");
        // The id is compared without case, so an entry carrying our own id under a different
        // service name is still recognised as this device.
        if (deviceId().equalsIgnoreCase(id)) {
            return;
        }
        String name = attributeText(attributes, "name");
        // Missing or blank names fall back to the service name; missing numbers parse as 0.
        if (name.isBlank()) name = resolvedInfo.getServiceName();
        int os = attributeInt(attributes, "os");
        int screenWidth = attributeInt(attributes, "w");
        int screenHeight = attributeInt(attributes, "h");
        DiscoveredDevice device = new DiscoveredDevice(
                resolvedInfo.getServiceName(),
                id,
                name,
                address,
                port,
                os,
                screenWidth,
                screenHeight
        );
        // A service that re-resolves as a non-desktop host also loses any earlier entry under that
        // service name.
        if (!device.isDesktopHost()) {
            discoveredDevices.remove(resolvedInfo.getServiceName());
            nearbyDevice = !discoveredDevices.isEmpty();
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][Discovery] Bonjour ignored non-desktop service=%s name=%s osType=%d",
                    resolvedInfo.getServiceName(),
                    name,
                    os
            ));
            publishDevices();
            publishState(null);
            return;
        }
        discoveredDevices.put(resolvedInfo.getServiceName(), device);
        nearbyDevice = true;
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][Discovery] Bonjour resolved service=%s id=%s name=%s osType=%d endpoint=%s resolution=%dx%d",
                resolvedInfo.getServiceName(),
                id,
                name,
                os,
                device.endpoint(),
                screenWidth,
                screenHeight
        ));
        publishDevices();
        publishState(null);
    }

    /**
     * Builds the listener's list: non-desktop entries are skipped, entries are keyed by id (or
     * service name when the id is blank) so a later entry with the same id replaces an earlier
     * one, and the result is sorted by name.
     */
    private void publishDevices() {
        Map<String, DiscoveredDevice> deduplicated = new LinkedHashMap<>();
        for (DiscoveredDevice discovered : discoveredDevices.values()) {
            if (!discovered.isDesktopHost()) continue;
            String key = discovered.id().isBlank()
                    ? discovered.serviceName()
                    : discovered.id();
            deduplicated.put(key, discovered);
        }
        List<DiscoveredDevice> devices = new ArrayList<>(deduplicated.values());
        devices.sort(Comparator.comparing(
                DiscoveredDevice::name,
                String.CASE_INSENSITIVE_ORDER
        ));
        // The list is built before posting, so the main thread gets its own copy to read.
        mainHandler.post(() -> listener.onDevicesChanged(devices));
    }

    /**
     * Returns an empty string when the map or key is absent; values are decoded as UTF-8 and
     * trimmed.
     */
    private static String attributeText(
            Map<String, byte[]> attributes,
            String key
    ) {
        if (attributes == null) return "";
        byte[] value = attributes.get(key);
        if (value == null) return "";
        return new String(value, StandardCharsets.UTF_8).trim();
    }

    /**
     * Empty or non-numeric values, including ones with surrounding text that trim does not remove,
     * yield 0.
     */
    private static int attributeInt(
            Map<String, byte[]> attributes,
            String key
    ) {
        try {
            return Integer.parseInt(attributeText(attributes, key));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Android filters incoming multicast on Wi-Fi unless a multicast lock is held. Without
     * reference counting, one release frees it however often it was acquired.
     */
    private void acquireMulticastLock() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;
        multicastLock = wifiManager.createMulticastLock("DeskJoinScreen-mDNS");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    /**
     * The reference is cleared even when the lock was not held, so a later start creates a fresh
     * lock.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock = null;
    }

    /**
     * Returns the stored id, else copies the legacy id into the current preferences, else creates
     * a 32-character lowercase hex id from a random UUID and stores it.
     */
    private String deviceId() {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(DEVICE_ID, null);
        if (id != null) return id;

        SharedPreferences legacy =
                context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        id = legacy.getString(DEVICE_ID, null);
        if (id != null) {
            // apply writes asynchronously; the value is returned at once either way.
            preferences.edit().putString(DEVICE_ID, id).apply();
            return id;
        }

        id = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
        preferences.edit().putString(DEVICE_ID, id).apply();
        return id;
    }

    /**
     * The lambda reads rendering and nearbyDevice when it runs on the main thread, so the listener
     * sees the newest values, not those at call time.
     */
    private void publishState(String message) {
        mainHandler.post(() -> listener.onStateChanged(rendering, nearbyDevice, message));
    }

    private void setRendering(boolean value) {
        rendering = value;
        publishState(null);
    }

    /**
     * Runs the video negotiation: capabilities are exchanged, an offer is accepted or rejected,
     * StartClient starts the session, VideoProbeReady follows once a media path accepts frames,
     * VideoReady follows four matching decoder outputs, and VideoCommit is answered with
     * VideoCommitAck.
     */
    private void handleVideoNegotiation(
            StreamClient client,
            VideoNegotiation.Message message
    ) {
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][ShareScreen][Video Negotiation] message=%s requestId=%s epoch=%s negotiationId=%s",
                message.type,
                Long.toUnsignedString(message.requestId),
                Long.toUnsignedString(message.streamEpoch),
                message.negotiationId
        ));
        if ("VideoCapabilities".equals(message.type)) {
            // Only encode-side capabilities for extend or mirror are answered, and only from the
            // current control client or one that may take over idle control.
            if (!"encode".equals(message.capabilities.direction)
                    || (!"extend".equals(message.capabilities.operation)
                    && !"mirror".equals(message.capabilities.operation))
                    || (!isAssignedControlClient(client)
                    && !claimControlClientForStart(client))) return;
            synchronized (this) {
                // A running session is never renegotiated from a fresh capabilities message.
                if (receivingSession) return;
            }
            boolean mirror = "mirror".equals(message.capabilities.operation);
            // Mirror passes the peer's pixel size into the local probe, while extend passes 0x0.
            VideoNegotiation.Capabilities local = AndroidVideoCapabilities.probe(
                    context,
                    message.requestId,
                    message.capabilities.operation,
                    mirror ? message.capabilities.pixelWidth : 0,
                    mirror ? message.capabilities.pixelHeight : 0
            );
            // With no usable decoder format no reply is sent, and the session stays unnegotiated.
            if (local.formats.isEmpty()) {
                DeskJoinLog.log(
                        "[DeskJoin Screen][ShareScreen][Video Negotiation] no hardware decoder "
                                + "capability; waiting for legacy fallback"
                );
                return;
            }
            // The probe ran outside the lock, so control and session state are checked again
            // before the session is stored.
            synchronized (this) {
                if (activeControlClient != client || receivingSession) return;
                videoNegotiation = new VideoNegotiationSession(
                        message.requestId,
                        message.capabilities,
                        local
                );
            }
            client.sendVideoNegotiation(VideoNegotiation.capabilitiesMessage(local));
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Video Negotiation] decode capabilities "
                            + "requestId=%s formats=%d rtp=%s display=%dx%d",
                    Long.toUnsignedString(message.requestId),
                    local.formats.size(),
                    local.transports.contains("webrtc-rtp-v2") ? "YES" : "NO",
                    local.pixelWidth,
                    local.pixelHeight
            ));
            return;
        }

        VideoNegotiationSession session;
        synchronized (this) {
            session = videoNegotiation;
            // Later messages count only when they come from the same control client and carry the
            // requestId of the stored session.
            if (activeControlClient != client || session == null
                    || session.requestId != message.requestId) return;
        }
        if ("VideoOffer".equals(message.type)) {
            // Accepted only if both sides' capabilities support the candidate, its geometry fits
            // the remote capabilities, and it is an extend or mirror operation.
            boolean accepted = VideoNegotiation.supports(session.remoteCapabilities, message.candidate)
                    && VideoNegotiation.supports(session.localCapabilities, message.candidate)
                    && VideoNegotiation.validGeometry(session.remoteCapabilities, message.candidate)
                    && ("extend".equals(message.candidate.operation)
                    || "mirror".equals(message.candidate.operation));
            String responseType;
            synchronized (this) {
                if (videoNegotiation != session) return;
                // Every offer resets the progress flags and output count, so a second offer
                // restarts the probe sequence from the beginning.
                session.candidate = accepted ? message.candidate : null;
                session.accepted = accepted;
                session.probeReadySent = false;
                session.videoReadySent = false;
                session.committed = false;
                session.decodedOutputs = 0;
                responseType = accepted ? "VideoAccept" : "VideoReject";
            }
            client.sendVideoNegotiation(VideoNegotiation.response(
                    responseType,
                    message.candidate,
                    accepted ? "" : "unsupported_profile",
                    0
            ));
            DeskJoinLog.log(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Video Negotiation] offer %s codec=%s profile=%s chroma=%s fixedSize=%dx%d fps=%d transport=%s",
                    accepted ? "accepted" : "rejected",
                    DeskJoinProtocol.codecName(message.candidate.codec),
                    message.candidate.profile,
                    message.candidate.chroma,
                    message.candidate.width,
                    message.candidate.height,
                    message.candidate.fps,
                    message.candidate.transport
            ));
        } else if ("VideoCommit".equals(message.type)) {
            boolean committed;
            synchronized (this) {
                // A commit is valid only after VideoReady went out and for the same candidate;
                // anything else aborts and stops the session.
                committed = videoNegotiation == session && session.accepted
                        && session.videoReadySent
                        && VideoNegotiation.sameCandidate(session.candidate, message.candidate);
                if (committed) session.committed = true;
            }
            if (committed) {
                client.sendVideoNegotiation(VideoNegotiation.response(
                        "VideoCommitAck",
                        session.candidate,
                        "",
                        0
                ));
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Video Negotiation] committed "
                                + "requestId=%s epoch=%s codec=%s profile=%s chroma=%s fixedSize=%dx%d fps=%d transport=%s",
                        Long.toUnsignedString(session.requestId),
                        Long.toUnsignedString(session.candidate.streamEpoch),
                        DeskJoinProtocol.codecName(session.candidate.codec),
                        session.candidate.profile,
                        session.candidate.chroma,
                        session.candidate.width,
                        session.candidate.height,
                        session.candidate.fps,
                        session.candidate.transport
                ));
            } else {
                abortActiveVideoNegotiation("unexpected_format", true);
            }
        } else if ("VideoAbort".equals(message.type)) {
            DeskJoinLog.log(
                    "[DeskJoin Screen][ShareScreen][Video Negotiation] peer aborted reason="
                            + message.reason
            );
            boolean shouldStopSession;
            synchronized (this) {
                // An abort during a running session also stops it; outside a session only the
                // negotiation state is dropped.
                shouldStopSession = receivingSession;
                videoNegotiation = null;
            }
            if (shouldStopSession) stopReceivingSession(client);
        }
    }

    /**
     * Decoder output callback. It advances the negotiation probe, then updates the frame rate over
     * windows of at least VIDEO_INFO_UPDATE_INTERVAL_NS while the overlay is enabled in a session.
     */
    private void handleDecoderOutput(int codec, int width, int height, long captureTimestampMicros) {
        handleNegotiatedDecoderOutput(codec, width, height);
        final VideoInfo.Snapshot snapshot;
        synchronized (this) {
            if (!videoInfoEnabled || !receivingSession) return;
            long now = SystemClock.elapsedRealtimeNanos();
            // The frame that opens a window counts as its first frame.
            if (videoInfoWindowStartNs == 0L) {
                videoInfoWindowStartNs = now;
                videoInfoWindowFrames = 0;
            }
            videoInfoWindowFrames += 1;
            long elapsed = now - videoInfoWindowStartNs;
            if (elapsed < VIDEO_INFO_UPDATE_INTERVAL_NS) return;

            // Frames over elapsed time: 16 frames in a window that closes at 520 ms give 16 × 1e9
            // / 520,000,000 ≈ 30.8 fps.
            double frameRate = videoInfoWindowFrames * 1_000_000_000.0 / elapsed;
            // Capture delay compares the frame's capture timestamp with now, using the synced
            // clock offset when one is available.
            double captureDelay = VideoInfo.captureDelayMillis(
                    captureTimestampMicros,
                    monotonicMicros(),
                    captureClockSynchronized,
                    senderMinusReceiverMicros
            );
            snapshot = videoInfoSnapshot(width, height, frameRate, captureDelay);
            videoInfoWindowStartNs = now;
            videoInfoWindowFrames = 0;
        }
        publishVideoInfo(true, snapshot);
    }

    /**
     * Counts decoder outputs that match the accepted candidate's codec and size after
     * VideoProbeReady; the fourth one sends VideoReady once and starts the commit timeout.
     */
    private void handleNegotiatedDecoderOutput(int codec, int width, int height) {
        VideoNegotiation.Message ready = null;
        StreamClient client = null;
        synchronized (this) {
            VideoNegotiationSession session = videoNegotiation;
            if (session == null || !session.accepted || !session.probeReadySent
                    || session.videoReadySent || !receivingSession
                    || session.candidate == null
                    || session.candidate.codec != codec
                    || session.candidate.width != width
                    || session.candidate.height != height) return;
            session.decodedOutputs += 1;
            if (session.decodedOutputs == 4) {
                session.videoReadySent = true;
                ready = VideoNegotiation.response(
                        "VideoReady",
                        session.candidate,
                        "",
                        session.decodedOutputs
                );
                client = activeControlClient;
            }
        }
        if (ready != null && client != null) {
            client.sendVideoNegotiation(ready);
            DeskJoinLog.log(
                    "[DeskJoin Screen][ShareScreen][Video Negotiation] decoder output probe "
                            + "passed decodedFrames=4"
            );
            // The candidate is looked up again by id, epoch and negotiation id, so no timeout is
            // scheduled if the session changed after the send.
            scheduleVideoCommitTimeout(sessionCandidate(ready));
        }
    }

    /**
     * Returns the live candidate only while the stored session still has the message's requestId,
     * stream epoch and negotiationId; otherwise null.
     */
    private VideoNegotiation.Candidate sessionCandidate(VideoNegotiation.Message message) {
        synchronized (this) {
            if (videoNegotiation == null || videoNegotiation.candidate == null
                    || videoNegotiation.requestId != message.requestId
                    || videoNegotiation.candidate.streamEpoch != message.streamEpoch
                    || !videoNegotiation.candidate.negotiationId.equals(message.negotiationId)) {
                return null;
            }
            return videoNegotiation.candidate;
        }
    }

    /**
     * The timer is posted on the main looper but its handler runs on clientExecutor. The handler
     * compares candidate identity, so a timer from a replaced negotiation does nothing.
     */
    private void scheduleVideoProbeTimeout(VideoNegotiation.Candidate candidate) {
        if (candidate == null) return;
        mainHandler.postDelayed(() -> runOnClientExecutor(
                () -> handleVideoProbeTimeout(candidate)
        ), VIDEO_PROBE_TIMEOUT_MS);
    }

    private void scheduleVideoCommitTimeout(VideoNegotiation.Candidate candidate) {
        if (candidate == null) return;
        mainHandler.postDelayed(() -> runOnClientExecutor(
                () -> handleVideoCommitTimeout(candidate)
        ), VIDEO_COMMIT_TIMEOUT_MS);
    }

    /**
     * After close the executor rejects the task and the timeout is silently dropped.
     */
    private void runOnClientExecutor(Runnable task) {
        try {
            clientExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Aborts if VideoReady was still not sent VIDEO_PROBE_TIMEOUT_MS after VideoProbeReady, while
     * the same candidate is active and receiving.
     */
    private void handleVideoProbeTimeout(VideoNegotiation.Candidate candidate) {
        synchronized (this) {
            VideoNegotiationSession session = videoNegotiation;
            if (session == null || session.candidate != candidate
                    || session.videoReadySent || !receivingSession) return;
        }
        abortActiveVideoNegotiation("probe_decode_failed", true);
    }

    /**
     * Aborts if VideoCommit did not arrive within VIDEO_COMMIT_TIMEOUT_MS after VideoReady.
     */
    private void handleVideoCommitTimeout(VideoNegotiation.Candidate candidate) {
        synchronized (this) {
            VideoNegotiationSession session = videoNegotiation;
            if (session == null || session.candidate != candidate
                    || session.committed || !receivingSession) return;
        }
        abortActiveVideoNegotiation("negotiation_timeout", true);
    }

    /**
     * During an accepted negotiation a decoder failure aborts and stops the session; otherwise it
     * only asks the sender for a key frame.
     */
    private void handleDecoderFailure(String reason) {
        boolean negotiated;
        synchronized (this) {
            negotiated = receivingSession && videoNegotiation != null
                    && videoNegotiation.accepted;
        }
        if (negotiated) {
            abortActiveVideoNegotiation(reason, true);
        } else {
            requestKeyFrame();
        }
    }

    /**
     * Drops the negotiation and tells the peer only when a candidate existed. Stopping passes the
     * current control client, and a null one makes stopReceivingSession stop unconditionally.
     */
    private void abortActiveVideoNegotiation(String reason, boolean stopSession) {
        VideoNegotiation.Candidate candidate = null;
        StreamClient client = null;
        synchronized (this) {
            if (videoNegotiation != null) {
                candidate = videoNegotiation.candidate;
            }
            client = activeControlClient;
            videoNegotiation = null;
        }
        if (candidate != null && client != null) {
            client.sendVideoNegotiation(VideoNegotiation.response(
                    "VideoAbort",
                    candidate,
                    reason,
                    0
            ));
        }
        DeskJoinLog.log("[DeskJoin Screen][ShareScreen][Video Negotiation] aborted reason=" + reason);
        if (stopSession) stopReceivingSession(client);
    }

    private synchronized void resetVideoNegotiation() {
        videoNegotiation = null;
    }

    /**
     * With no accepted negotiation any frame matches; otherwise codec, width and height must equal
     * the candidate's.
     */
    private synchronized boolean negotiatedFrameMatches(int codec, int width, int height) {
        if (videoNegotiation == null || !videoNegotiation.accepted) return true;
        VideoNegotiation.Candidate candidate = videoNegotiation.candidate;
        return candidate != null && candidate.codec == codec && candidate.width == width
                && candidate.height == height;
    }

    /**
     * True when the accepted candidate fixed the transport to RTP v2, which blocks falling back to
     * TCP video.
     */
    private synchronized boolean negotiatedRtpRequired() {
        return videoNegotiation != null && videoNegotiation.accepted
                && videoNegotiation.candidate != null
                && "webrtc-rtp-v2".equals(videoNegotiation.candidate.transport);
    }

    /**
     * Media connection pairing. The connection sending Offer becomes control; a second connection
     * sending Open with the same session id from the same address becomes media. The two may
     * arrive in either order.
     */
    private void handleMediaHandshake(
            StreamClient client,
            DeskJoinProtocol.MediaHandshake handshake
    ) {
        String sessionText = Long.toUnsignedString(handshake.sessionId);
        String remoteHost = client.socket.getInetAddress().getHostAddress();
        int remotePort = client.socket.getPort();
        if (handshake.type == DeskJoinProtocol.MEDIA_HANDSHAKE_OFFER) {
            StreamClient previousControl = null;
            StreamClient previousMedia = null;
            StreamClient staleIncoming = null;
            StreamClient acceptedIncoming = null;
            boolean replaceControl = false;
            synchronized (this) {
                // A new Offer is refused while frames flow over TCP media or WebRTC, so an active
                // share cannot be taken over.
                if (activeMediaClient != null && activeMediaClient.acceptsFrames) {
                    DeskJoinLog.receive(DeskJoinLog.format(
                            "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Offer rejected while share screen is active session=%s remote=%s:%d",
                            DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                            sessionText,
                            remoteHost,
                            remotePort
                    ));
                    return;
                }
                if (webRTCAcceptsFrames) return;
                // An Offer from a different connection replaces the control client. Old roles are
                // cleared under the lock, and those sockets are closed after it is released.
                replaceControl = activeControlClient != client;
                previousControl = replaceControl ? activeControlClient : null;
                previousMedia = activeMediaClient;
                if (previousControl != null) {
                    previousControl.role = ConnectionRole.UNASSIGNED;
                }
                if (previousMedia != null) {
                    previousMedia.role = ConnectionRole.UNASSIGNED;
                }
                activeControlClient = client;
                StreamClient previousIncoming = pendingIncomingMediaClient;
                // An Open stored earlier is accepted only for the same session id, if still open,
                // from the same address as this Offer.
                boolean matchesExpectedOpen = previousIncoming != null
                        && pendingIncomingMediaSessionId == handshake.sessionId
                        && !previousIncoming.socket.isClosed()
                        && sameAddress(
                        client.socket.getInetAddress(),
                        previousIncoming.socket.getInetAddress()
                );
                staleIncoming = matchesExpectedOpen ? null : previousIncoming;
                acceptedIncoming = matchesExpectedOpen ? previousIncoming : null;
                pendingIncomingMediaClient = null;
                pendingIncomingMediaSessionId = 0L;
                if (acceptedIncoming != null) {
                    activeMediaClient = acceptedIncoming;
                    expectedIncomingMediaSessionId = 0L;
                    acceptedIncoming.role = ConnectionRole.MEDIA;
                } else {
                    activeMediaClient = null;
                    expectedIncomingMediaSessionId = handshake.sessionId;
                }
                resetPointerInputSessionLocked();
                client.role = ConnectionRole.CONTROL;
            }
            // A new control client invalidates any WebRTC session, negotiation, decoded video and
            // cursor from the previous one.
            if (replaceControl) {
                closeWebRTCSession();
                resetVideoNegotiation();
            }
            // Connections are closed outside the lock, and never the connection that sent this
            // Offer.
            if (previousMedia != null && previousMedia != client) previousMedia.close();
            if (staleIncoming != null && staleIncoming != previousMedia
                    && staleIncoming != client) staleIncoming.close();
            if (previousControl != null) previousControl.close();
            if (replaceControl) {
                decoder.reset();
                resetVideoSize();
                setRendering(false);
                deactivateCursorPeer(null);
            }
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Offer session=%s remote=%s:%d",
                    DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                    sessionText,
                    remoteHost,
                    remotePort
            ));
            if (acceptedIncoming != null) {
                DeskJoinLog.receive(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Open matched pending Offer session=%s remote=%s",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                        sessionText,
                        acceptedIncoming.socket.getRemoteSocketAddress()
                ));
                // Ready goes out on the media connection itself; TCP frames are enabled only if a
                // session is already receiving without RTP.
                acceptedIncoming.sendMediaHandshake(DeskJoinProtocol.MEDIA_HANDSHAKE_READY, handshake.sessionId);
                if (enableDedicatedMediaIfReceiving()) {
                    setVideoInfoTransport("TCP");
                    sendVideoProbeReadyIfMediaReady();
                }
            }
            return;
        }
        if (handshake.type == DeskJoinProtocol.MEDIA_HANDSHAKE_OPEN) {
            long expectedSession;
            boolean samePeer;
            boolean matchesPreviousOffer;
            boolean storePendingOpen = false;
            StreamClient replaced = null;
            StreamClient replacedPending = null;
            synchronized (this) {
                StreamClient control = activeControlClient;
                expectedSession = expectedIncomingMediaSessionId;
                // samePeer requires a distinct, open control connection from the same address, so
                // the control connection itself cannot also become media.
                samePeer = control != null && control != client
                        && !control.socket.isClosed()
                        && sameAddress(control.socket.getInetAddress(), client.socket.getInetAddress());
                matchesPreviousOffer = expectedSession == handshake.sessionId && samePeer;
                if (matchesPreviousOffer) {
                    if (activeMediaClient != null && activeMediaClient != client) {
                        replaced = activeMediaClient;
                        replaced.role = ConnectionRole.UNASSIGNED;
                    }
                    activeMediaClient = client;
                    expectedIncomingMediaSessionId = 0L;
                    client.role = ConnectionRole.MEDIA;
                } else if (expectedSession == 0L && (control == null || samePeer)) {
                    // Open arrived before the matching Offer; keep it until the Offer shows up.
                    StreamClient previousPending = pendingIncomingMediaClient;
                    // A newer early Open replaces the stored one, and the replaced connection is
                    // closed.
                    replacedPending = previousPending == client ? null : previousPending;
                    pendingIncomingMediaClient = client;
                    pendingIncomingMediaSessionId = handshake.sessionId;
                    storePendingOpen = true;
                }
            }
            if (storePendingOpen) {
                if (replacedPending != null) replacedPending.close();
                DeskJoinLog.receive(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Open pending session=%s expected=%s samePeer=%s remote=%s:%d waitFor=Offer",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                        sessionText,
                        Long.toUnsignedString(expectedSession),
                        samePeer ? "YES" : "NO",
                        remoteHost,
                        remotePort
                ));
                // The stored Open is closed if no matching Offer claims it within
                // PENDING_MEDIA_OPEN_TIMEOUT_MS.
                schedulePendingMediaOpenTimeout(client, handshake.sessionId);
                return;
            }
            // An Open matching neither the expected session nor the early-Open rule is closed at
            // once.
            if (!matchesPreviousOffer) {
                DeskJoinLog.receive(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Open rejected session=%s expected=%s samePeer=%s remote=%s:%d",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                        sessionText,
                        Long.toUnsignedString(expectedSession),
                        samePeer ? "YES" : "NO",
                        remoteHost,
                        remotePort
                ));
                client.close();
                return;
            }
            if (replaced != null) replaced.close();
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Open session=%s remote=%s:%d",
                    DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                    sessionText,
                    remoteHost,
                    remotePort
            ));
            client.sendMediaHandshake(DeskJoinProtocol.MEDIA_HANDSHAKE_READY, handshake.sessionId);
            if (enableDedicatedMediaIfReceiving()) {
                setVideoInfoTransport("TCP");
                sendVideoProbeReadyIfMediaReady();
            }
            return;
        }
        // Ready and any other handshake types are only logged; this side never starts an outgoing
        // media session.
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=Ready ignored session=%s remote=%s:%d reason=no-outgoing-media-session",
                DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                sessionText,
                remoteHost,
                remotePort
        ));
    }

    private void schedulePendingMediaOpenTimeout(StreamClient client, long sessionId) {
        mainHandler.postDelayed(
                () -> runOnClientExecutor(
                        () -> handlePendingMediaOpenTimeout(client, sessionId)
                ),
                PENDING_MEDIA_OPEN_TIMEOUT_MS
        );
    }

    /**
     * Expires only if the same connection and session id are still pending; if the Offer already
     * claimed or replaced it, nothing happens.
     */
    private void handlePendingMediaOpenTimeout(StreamClient client, long sessionId) {
        boolean expired = false;
        synchronized (this) {
            if (pendingIncomingMediaClient == client
                    && pendingIncomingMediaSessionId == sessionId) {
                expired = true;
                pendingIncomingMediaClient = null;
                pendingIncomingMediaSessionId = 0L;
            }
        }
        if (!expired) return;
        DeskJoinLog.log(DeskJoinLog.format(
                "[DeskJoin Screen][ShareManager][TCP Media] handshake=Open expired session=%s remote=%s reason=Offer-timeout",
                Long.toUnsignedString(sessionId),
                client.socket.getRemoteSocketAddress()
        ));
        client.close();
    }

    /**
     * Handles RTP signals from the control client: FAILED tears down WebRTC, READY marks the peer
     * ready, and OFFER builds a WebRTC receiver and answers it.
     */
    private void handleRtpSignal(StreamClient client, DeskJoinProtocol.RtpSignal signal) {
        if (!isAssignedControlClient(client)) return;
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][RTP] signal=%s version=%d session=%s codec=%s sdpBytes=%d",
                DeskJoinProtocol.rtpSignalName(signal.type),
                DeskJoinProtocol.RTP_SIGNAL_VERSION,
                Long.toUnsignedString(signal.sessionId),
                DeskJoinProtocol.codecName(signal.codec),
                signal.sdp.getBytes(StandardCharsets.UTF_8).length
        ));
        if (signal.type == DeskJoinProtocol.RTP_SIGNAL_FAILED) {
            handleRtpFailure(client, signal.sessionId, signal.codec, false, "peer reported negotiation failure");
            return;
        }
        if (signal.type == DeskJoinProtocol.RTP_SIGNAL_READY) {
            boolean matches = false;
            synchronized (this) {
                // READY counts only for the current session id and codec.
                matches = webRTCMedia != null && webRTCSessionId == signal.sessionId
                        && webRTCCodec == signal.codec;
                if (matches) webRTCPeerReady = true;
            }
            if (matches) activateWebRTCIfReady();
            return;
        }
        if (signal.type != DeskJoinProtocol.RTP_SIGNAL_OFFER) return;
        final boolean eligible;
        synchronized (this) {
            // An offer is eligible only when StartClient asked for RTP, a session is receiving,
            // and no WebRTC receiver exists yet.
            eligible = rtpV2Requested && receivingSession && webRTCMedia == null;
        }
        if (!eligible || signal.sessionId == 0L
                || !DeskJoinProtocol.isVideoCodec(signal.codec)) {
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    signal.codec,
                    signal.sessionId,
                    ""
            );
            return;
        }
        InetAddress localAddress = client.socket.getLocalAddress();
        InetAddress remoteAddress = client.socket.getInetAddress();
        // Both ends of the control connection must be IPv6; otherwise the offer is refused and
        // whatever TCP media path exists remains.
        if (!(localAddress instanceof Inet6Address) || !(remoteAddress instanceof Inet6Address)) {
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    signal.codec,
                    signal.sessionId,
                    ""
            );
            return;
        }

        WebRTCMediaReceiver media = WebRTCMediaReceiver.create(
                (Inet6Address) localAddress,
                (Inet6Address) remoteAddress,
                signal.codec == DeskJoinProtocol.H264_CODEC ? "h264" : "h265",
                new WebRTCMediaReceiver.Listener() {
                    @Override
                    public void onVideoFrame(
                            byte[] accessUnit,
                            byte[] parameterSets,
                            long timestamp,
                            boolean key
                    ) {
                        receiveWebRTCFrame(
                                signal.codec,
                                parameterSets,
                                accessUnit,
                                key
                        );
                    }

                    @Override
                    public void onMouseFrame(byte[] message) {
                        receiveRtpCursorFrame(message);
                    }

                    @Override
                    public void onFailure(String reason) {
                        // Failures reported by the receiver also notify the sender.
                        handleRtpFailure(client, signal.sessionId, signal.codec, true, reason);
                    }
                }
        );
        if (media == null) {
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    signal.codec,
                    signal.sessionId,
                    ""
            );
            // Creation failure sends FAILED and falls back to dedicated TCP media unless the
            // negotiation requires RTP.
            enableDedicatedMediaFallbackIfReceiving();
            return;
        }
        String answer = media.answerOffer(signal.sdp);
        if (answer == null || answer.isEmpty()) {
            media.close();
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    signal.codec,
                    signal.sessionId,
                    ""
            );
            enableDedicatedMediaFallbackIfReceiving();
            return;
        }
        synchronized (this) {
            // The answer was built outside the lock, so the session is checked again; if it
            // changed, the new receiver is closed instead of stored.
            if (activeControlClient != client || !rtpV2Requested || !receivingSession) {
                media.close();
                return;
            }
            webRTCMedia = media;
            webRTCSessionId = signal.sessionId;
            webRTCCodec = signal.codec;
            webRTCAcceptsFrames = false;
            webRTCLocallyReady = false;
            webRTCPeerReady = false;
            webRTCFrameSequence = 0;
        }
        if (!client.sendRtpSignal(
                DeskJoinProtocol.RTP_SIGNAL_ANSWER,
                signal.codec,
                signal.sessionId,
                answer
        )) {
            closeWebRTCSession();
            enableDedicatedMediaFallbackIfReceiving();
            return;
        }
        // Finishing runs on clientExecutor because waitUntilReady blocks, which would otherwise
        // stall this connection's read loop.
        clientExecutor.execute(() -> finishRtpSetup(client, signal.sessionId, media));
    }

    /**
     * Waits for the local transport, then marks local readiness, asks for a key frame over control
     * TCP, sends READY and tries to activate.
     */
    private void finishRtpSetup(
            StreamClient client,
            long sessionId,
            WebRTCMediaReceiver media
    ) {
        boolean ready = media.waitUntilReady();
        int codec;
        synchronized (this) {
            // A newer session, a replaced receiver or a new control client during the wait makes
            // this result stale, so it is dropped.
            if (webRTCMedia != media || webRTCSessionId != sessionId
                    || activeControlClient != client) return;
            codec = webRTCCodec;
        }
        if (!ready) {
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    codec,
                    sessionId,
                    ""
            );
            closeWebRTCSession();
            enableDedicatedMediaFallbackIfReceiving();
            return;
        }
        synchronized (this) {
            if (webRTCMedia != media || webRTCSessionId != sessionId
                    || activeControlClient != client || !receivingSession) return;
            webRTCLocallyReady = true;
        }
        // The key-frame request goes out before READY so the sender can start with a decodable
        // frame.
        client.sendControlCommand(DeskJoinProtocol.REQUEST_KEY_FRAME, 0);
        if (!client.sendRtpSignal(
                DeskJoinProtocol.RTP_SIGNAL_READY,
                codec,
                sessionId,
                ""
        )) {
            closeWebRTCSession();
            enableDedicatedMediaFallbackIfReceiving();
            return;
        }
        DeskJoinLog.log("[DeskJoin Screen][RTP] local transport ready role=receiver");
        // The peer's READY may arrive before or after this point; both paths call
        // activateWebRTCIfReady, whose check-and-set under the lock lets only one proceed.
        activateWebRTCIfReady();
    }

    /**
     * Switches video to WebRTC once both sides are ready. TCP media frames are turned off, a key
     * frame is requested at once, and a first-frame timer is started.
     */
    private void activateWebRTCIfReady() {
        final WebRTCMediaReceiver media;
        final StreamClient client;
        final long sessionId;
        final int codec;
        synchronized (this) {
            if (!receivingSession || webRTCMedia == null || webRTCAcceptsFrames
                    || !webRTCLocallyReady || !webRTCPeerReady) return;
            media = webRTCMedia;
            client = activeControlClient;
            sessionId = webRTCSessionId;
            codec = webRTCCodec;
            webRTCAcceptsFrames = true;
            webRTCFrameSequence = 0;
            // Turning off the TCP media connection's frames keeps one stream from feeding the
            // decoder twice.
            if (activeMediaClient != null) activeMediaClient.acceptsFrames = false;
        }
        media.activate();
        setVideoInfoTransport("RTP");
        // Resetting the cooldown makes sure this key-frame request is not swallowed by an earlier
        // one.
        resetKeyFrameRequestCooldown();
        requestKeyFrame();
        DeskJoinLog.log(
                "[DeskJoin Screen][RTP] transport activated "
                        + "role=receiver video=SRTP mouse=DataChannel "
                        + "keyFrameRequested=RTCP+ControlTCP"
        );
        sendVideoProbeReadyIfMediaReady();
        mainHandler.postDelayed(() -> {
            try {
                clientExecutor.execute(
                        () -> handleFirstRtpFrameTimeout(media, client, sessionId, codec)
                );
            } catch (RejectedExecutionException ignored) {
            }
        }, RTP_FIRST_FRAME_TIMEOUT_MS);
    }

    /**
     * Fires RTP_FIRST_FRAME_TIMEOUT_MS after activation; if the same session has still passed no
     * frame, it fails RTP, notifies the sender and falls back.
     */
    private void handleFirstRtpFrameTimeout(
            WebRTCMediaReceiver media,
            StreamClient client,
            long sessionId,
            int codec
    ) {
        synchronized (this) {
            if (webRTCMedia != media || activeControlClient != client
                    || webRTCSessionId != sessionId || !webRTCAcceptsFrames
                    || webRTCFrameSequence != 0) return;
        }
        handleRtpFailure(
                client,
                sessionId,
                codec,
                true,
                "first decodable key frame timeout"
        );
    }

    /**
     * Receives a WebRTC frame, checks it against the session and negotiated format, prepends any
     * parameter sets, and decodes at the size given by StartClient.
     */
    private void receiveWebRTCFrame(
            int codec,
            byte[] parameterSets,
            byte[] accessUnit,
            boolean keyFrame
    ) {
        final int width;
        final int height;
        final int sequence;
        synchronized (this) {
            if (!webRTCAcceptsFrames || webRTCMedia == null || webRTCCodec != codec) return;
            width = videoWidth;
            height = videoHeight;
            // The sequence is incremented before the size check, so a frame dropped for 0x0 size
            // still counts for the first-frame timeout.
            sequence = ++webRTCFrameSequence;
        }
        if (width <= 0 || height <= 0) return;
        // A frame whose codec or size differs from the accepted candidate aborts and stops the
        // session.
        if (!negotiatedFrameMatches(codec, width, height)) {
            abortActiveVideoNegotiation("unexpected_format", true);
            return;
        }
        byte[] combined;
        // With parameter sets, the decoder gets one buffer holding them first: 30 bytes of sets
        // and a 5000-byte access unit become 5030 bytes.
        if (parameterSets == null || parameterSets.length == 0) {
            combined = accessUnit;
        } else {
            combined = new byte[parameterSets.length + accessUnit.length];
            System.arraycopy(
                    parameterSets,
                    0,
                    combined,
                    0,
                    parameterSets.length
            );
            System.arraycopy(
                    accessUnit,
                    0,
                    combined,
                    parameterSets.length,
                    accessUnit.length
            );
        }
        long captureTimestamp = captureTimestampMicros(codec, combined);
        decoder.decode(
                combined,
                codec,
                sequence,
                width,
                height,
                keyFrame,
                captureTimestamp
        );
    }

    /**
     * Data-channel cursor messages are ignored until WebRTC activation.
     */
    private void receiveRtpCursorFrame(byte[] payload) {
        synchronized (this) {
            if (!webRTCAcceptsFrames || webRTCMedia == null) return;
        }
        receiveCursorPayload(payload, "RTP-DataChannel");
    }

    /**
     * The payload is tried first as a cursor state and then as a cursor image; if neither parses,
     * it is logged and dropped.
     */
    private void receiveCursorPayload(byte[] payload, String transport) {
        DeskJoinProtocol.CursorState state = DeskJoinProtocol.parseCursorState(payload);
        if (state != null) {
            receiveCursorState(state, transport);
            return;
        }
        DeskJoinProtocol.CursorImage image = DeskJoinProtocol.parseCursorImage(payload);
        if (image != null) {
            receiveCursorImage(image, transport);
            return;
        }
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][ShareScreen][Cursor] ignored invalid payload bytes=%d transport=%s",
                payload.length,
                transport
        ));
    }

    /**
     * Publishes a cursor state only during a session and only if isNewerSequence rates its
     * sequence newer than the last accepted one.
     */
    private void receiveCursorState(
            DeskJoinProtocol.CursorState cursor,
            String transport
    ) {
        synchronized (this) {
            if (!receivingSession
                    || !DeskJoinProtocol.isNewerSequence(cursor.sequence, lastCursorSequence)) {
                return;
            }
            lastCursorSequence = cursor.sequence;
        }
        publishCursor(cursor.normalizedX, cursor.normalizedY, cursor.visible);
        long unsignedSequence = Integer.toUnsignedLong(cursor.sequence);
        // Logs the first packet and every 120th (1, 120, 240 and so on), using the unsigned value
        // so large sequences do not print as negative.
        if (unsignedSequence == 1L || unsignedSequence % 120L == 0L) {
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Cursor] received packetType=%s dataType=Cursor State sequence=%d position=%.4fx%.4f visible=%s transport=%s",
                    DeskJoinProtocol.packetTypeName(DeskJoinProtocol.CURSOR_PACKET_TYPE),
                    unsignedSequence,
                    cursor.normalizedX,
                    cursor.normalizedY,
                    cursor.visible ? "YES" : "NO",
                    transport
            ));
        }
    }

    /**
     * Decodes and publishes a cursor image. Its revision is checked before the costly decode and
     * again afterwards, because another transport may publish a newer revision meanwhile.
     */
    private void receiveCursorImage(
            DeskJoinProtocol.CursorImage cursor,
            String transport
    ) {
        synchronized (this) {
            if (!receivingSession
                    || !DeskJoinProtocol.isNewerSequence(
                    cursor.revision,
                    lastCursorImageRevision
            )) {
                return;
            }
        }

        // A bounds-only decode reads the PNG's size without allocating pixels, so an image whose
        // size differs from the declared one is dropped cheaply.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(
                cursor.pngData,
                0,
                cursor.pngData.length,
                bounds
        );
        if (bounds.outWidth != cursor.pixelWidth || bounds.outHeight != cursor.pixelHeight) {
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Cursor] source image size mismatch "
                            + "revision=%s declared=%dx%d decoded=%dx%d transport=%s",
                    Integer.toUnsignedString(cursor.revision),
                    cursor.pixelWidth,
                    cursor.pixelHeight,
                    bounds.outWidth,
                    bounds.outHeight,
                    transport
            ));
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding to ARGB_8888 keeps the cursor's alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                cursor.pngData,
                0,
                cursor.pngData.length,
                options
        );
        // The full decode is checked again: a null result or a different size is dropped, and any
        // bitmap is recycled.
        if (bitmap == null || bitmap.getWidth() != cursor.pixelWidth
                || bitmap.getHeight() != cursor.pixelHeight) {
            if (bitmap != null) bitmap.recycle();
            DeskJoinLog.receive(DeskJoinLog.format(
                    "[DeskJoin Screen][ShareScreen][Cursor] source image decode failed revision=%s bytes=%d transport=%s",
                    Integer.toUnsignedString(cursor.revision),
                    cursor.pngData.length,
                    transport
            ));
            return;
        }
        // DENSITY_NONE stops Android from rescaling the bitmap for screen density; pointWidth and
        // pointHeight carry the intended size.
        bitmap.setDensity(Bitmap.DENSITY_NONE);

        synchronized (this) {
            if (!receivingSession
                    || !DeskJoinProtocol.isNewerSequence(
                    cursor.revision,
                    lastCursorImageRevision
            )) {
                // A stale decode is recycled here because it will never reach the listener.
                bitmap.recycle();
                return;
            }
            lastCursorImageRevision = cursor.revision;
        }
        publishCursorImage(
                bitmap,
                cursor.pointWidth,
                cursor.pointHeight,
                cursor.hotSpotX,
                cursor.hotSpotY
        );
        DeskJoinLog.receive(DeskJoinLog.format(
                "[DeskJoin Screen][ShareScreen][Cursor] received packetType=%s dataType=Cursor Image revision=%s points=%.1fx%.1f pixels=%dx%d hotSpot=%.1fx%.1f pngBytes=%d transport=%s",
                DeskJoinProtocol.packetTypeName(DeskJoinProtocol.CURSOR_PACKET_TYPE),
                Integer.toUnsignedString(cursor.revision),
                cursor.pointWidth,
                cursor.pointHeight,
                cursor.pixelWidth,
                cursor.pixelHeight,
                cursor.hotSpotX,
                cursor.hotSpotY,
                cursor.pngData.length,
                transport
        ));
    }

    /**
     * Tears down WebRTC for the current control client and session (a zero session id on either
     * side matches), optionally tells the sender, and tries the dedicated TCP fallback.
     */
    private void handleRtpFailure(
            StreamClient client,
            long sessionId,
            int codec,
            boolean notifySender,
            String reason
    ) {
        synchronized (this) {
            if (activeControlClient != client
                    || (webRTCSessionId != 0L && sessionId != 0L
                    && webRTCSessionId != sessionId)) return;
        }
        if (notifySender) {
            client.sendRtpSignal(
                    DeskJoinProtocol.RTP_SIGNAL_FAILED,
                    codec,
                    sessionId,
                    ""
            );
        }
        // RTP is checked before teardown so the log can say whether TCP video is blocked for this
        // negotiation.
        boolean rtpRequired = negotiatedRtpRequired();
        closeWebRTCSession();
        boolean fallbackReady = enableDedicatedMediaFallbackIfReceiving();
        // When fallback succeeds, the cooldown is reset so a key frame is requested at once for
        // the TCP stream.
        if (fallbackReady) {
            resetKeyFrameRequestCooldown();
            requestKeyFrame();
        }
        DeskJoinLog.log(DeskJoinLog.format(
                rtpRequired
                        ? "[DeskJoin Screen][RTP] transport unavailable; awaiting RTP restart without TCP video fallback session=%s reason=%s"
                        : "[DeskJoin Screen][RTP] transport unavailable; using dedicated TCP media and UDP/TCP mouse fallback session=%s reason=%s",
                Long.toUnsignedString(sessionId),
                reason
        ));
    }

    /**
     * Swaps the receiver out under the lock and closes it outside, so close never runs while the
     * monitor is held.
     */
    private void closeWebRTCSession() {
        final WebRTCMediaReceiver media;
        synchronized (this) {
            media = webRTCMedia;
            webRTCMedia = null;
            webRTCSessionId = 0L;
            webRTCCodec = 0;
            webRTCAcceptsFrames = false;
            webRTCLocallyReady = false;
            webRTCPeerReady = false;
            webRTCFrameSequence = 0;
        }
        if (media != null) media.close();
    }

    /**
     * Both the field identity and the connection's role must match.
     */
    private synchronized boolean isAssignedControlClient(StreamClient client) {
        return activeControlClient == client && client.role == ConnectionRole.CONTROL;
    }

    private synchronized boolean isAssignedMediaClient(StreamClient client) {
        return activeMediaClient == client && client.role == ConnectionRole.MEDIA;
    }

    /**
     * Makes this connection control when it already is, or when the current control client is
     * idle; while a session is receiving, an existing control client is never taken over.
     */
    private boolean claimControlClientForStart(StreamClient client) {
        StreamClient replacedControl = null;
        StreamClient replacedMedia = null;
        synchronized (this) {
            if (activeControlClient == client) {
                client.role = ConnectionRole.CONTROL;
                return true;
            }
            // An idle control client (no session receiving) can be replaced, and its media
            // connection is dropped with it.
            if (activeControlClient != null && receivingSession) return false;
            replacedControl = activeControlClient;
            replacedMedia = activeMediaClient;
            if (replacedControl != null) replacedControl.role = ConnectionRole.UNASSIGNED;
            if (replacedMedia != null) replacedMedia.role = ConnectionRole.UNASSIGNED;
            activeControlClient = client;
            activeMediaClient = null;
            expectedIncomingMediaSessionId = 0L;
            client.role = ConnectionRole.CONTROL;
        }
        if (replacedMedia != null && replacedMedia != client) replacedMedia.close();
        if (replacedControl != null && replacedControl != client) replacedControl.close();
        if (replacedControl != null) {
            DeskJoinLog.log(
                    "[DeskJoin Screen][ShareScreen] idle control connection replaced "
                            + "by a new video negotiation peer"
            );
        }
        return true;
    }

    /**
     * Used by StartClient: the media connection must carry the MEDIA role, be open and come from
     * the control client's address; on success its frame counters restart.
     */
    private synchronized boolean enableDedicatedMedia(StreamClient client) {
        if (!isAssignedControlClient(client) || activeMediaClient == null
                || activeMediaClient.role != ConnectionRole.MEDIA
                || activeMediaClient.socket.isClosed()
                || !sameAddress(
                client.socket.getInetAddress(),
                activeMediaClient.socket.getInetAddress())
        ) {
            return false;
        }
        activeMediaClient.receivedFrames = 0;
        activeMediaClient.receivedPFramesSinceKeyFrame = 0;
        activeMediaClient.acceptsFrames = true;
        return true;
    }

    /**
     * Like enableDedicatedMedia, but also requires a receiving session and neither an RTP request
     * nor active WebRTC, so it is safe to call after handshakes and failures.
     */
    private synchronized boolean enableDedicatedMediaIfReceiving() {
        StreamClient control = activeControlClient;
        if (!receivingSession || control == null || rtpV2Requested || webRTCAcceptsFrames
                || activeMediaClient == null
                || activeMediaClient.role != ConnectionRole.MEDIA
                || activeMediaClient.socket.isClosed()
                || !sameAddress(
                control.socket.getInetAddress(),
                activeMediaClient.socket.getInetAddress())) {
            return false;
        }
        activeMediaClient.receivedFrames = 0;
        activeMediaClient.receivedPFramesSinceKeyFrame = 0;
        activeMediaClient.acceptsFrames = true;
        return true;
    }

    /**
     * Fallback after RTP trouble. If the negotiation requires RTP, TCP frames stay off and
     * rtpV2Requested stays set; otherwise the RTP request is cleared and dedicated TCP media is
     * tried.
     */
    private boolean enableDedicatedMediaFallbackIfReceiving() {
        if (negotiatedRtpRequired()) {
            synchronized (this) {
                rtpV2Requested = true;
                if (activeMediaClient != null) activeMediaClient.acceptsFrames = false;
            }
            DeskJoinLog.log(
                    "[DeskJoin Screen][RTP] negotiated transport remains locked to RTP; "
                            + "TCP fallback blocked for current epoch"
            );
            return false;
        }
        synchronized (this) {
            rtpV2Requested = false;
        }
        boolean enabled = enableDedicatedMediaIfReceiving();
        if (enabled) {
            setVideoInfoTransport("TCP");
            sendVideoProbeReadyIfMediaReady();
        }
        return enabled;
    }

    /**
     * Sends VideoProbeReady at most once per accepted offer, as soon as some media path accepts
     * frames, and starts the probe timeout; a send failure aborts and stops the session.
     */
    private void sendVideoProbeReadyIfMediaReady() {
        VideoNegotiation.Message ready;
        StreamClient client;
        VideoNegotiation.Candidate candidate;
        synchronized (this) {
            VideoNegotiationSession session = videoNegotiation;
            boolean mediaReady = webRTCAcceptsFrames
                    || activeMediaClient != null && activeMediaClient.acceptsFrames;
            if (!receivingSession || !mediaReady || session == null
                    || !session.accepted || session.candidate == null
                    || session.probeReadySent) return;
            session.probeReadySent = true;
            candidate = session.candidate;
            ready = VideoNegotiation.response("VideoProbeReady", candidate, "", 0);
            client = activeControlClient;
        }
        if (client == null || !client.sendVideoNegotiation(ready)) {
            abortActiveVideoNegotiation("media_timeout", true);
        } else {
            scheduleVideoProbeTimeout(candidate);
        }
    }

    /**
     * Ends the session and resets all session state under the lock; with a non-null client it does
     * so only if that client is still control, while null stops unconditionally.
     */
    private void stopReceivingSession(StreamClient client) {
        StreamClient staleMedia;
        StreamClient staleIncoming;
        WebRTCMediaReceiver staleWebRTC;
        synchronized (this) {
            if (client != null && activeControlClient != client) return;
            staleMedia = activeMediaClient;
            staleIncoming = pendingIncomingMediaClient;
            if (activeControlClient != null) activeControlClient.role = ConnectionRole.UNASSIGNED;
            if (staleMedia != null) {
                staleMedia.acceptsFrames = false;
                staleMedia.role = ConnectionRole.UNASSIGNED;
            }
            activeControlClient = null;
            activeMediaClient = null;
            expectedIncomingMediaSessionId = 0L;
            pendingIncomingMediaClient = null;
            pendingIncomingMediaSessionId = 0L;
            staleWebRTC = webRTCMedia;
            webRTCMedia = null;
            webRTCSessionId = 0L;
            webRTCCodec = 0;
            webRTCAcceptsFrames = false;
            webRTCLocallyReady = false;
            webRTCPeerReady = false;
            webRTCFrameSequence = 0;
            receivingSession = false;
            rtpV2Requested = false;
            videoNegotiation = null;
            resetPointerInputSessionLocked();
            // Decoder, size, overlay and cursor resets run while the lock is held; those that
            // reach the UI only post to the main thread.
            decoder.reset();
            resetVideoSize();
            resetVideoInfo();
            deactivateCursorPeer(null);
            setRendering(false);
        }
        // Connections and the WebRTC receiver are closed outside the lock; the calling client
        // itself is never closed here.
        if (staleMedia != null && staleMedia != client) staleMedia.close();
        if (staleIncoming != null && staleIncoming != client && staleIncoming != staleMedia) {
            staleIncoming.close();
        }
        if (staleWebRTC != null) staleWebRTC.close();
    }

    /**
     * Called from each read loop's finally block. It clears a pending Open, keeps the session if
     * only the TCP fallback closed during RTP, and otherwise ends the session and closes the
     * paired connection.
     */
    private void handleClientClosed(StreamClient client) {
        final boolean controlClosed;
        StreamClient fallbackMedia = null;
        StreamClient staleIncoming = null;
        synchronized (this) {
            if (pendingIncomingMediaClient == client) {
                pendingIncomingMediaClient = null;
                pendingIncomingMediaSessionId = 0L;
            }
            // While RTP is requested or a WebRTC receiver exists, losing the TCP media connection
            // does not stop a session that does not need it.
            if (activeMediaClient == client && activeControlClient != client
                    && (rtpV2Requested || webRTCMedia != null)) {
                activeMediaClient.role = ConnectionRole.UNASSIGNED;
                activeMediaClient = null;
                expectedIncomingMediaSessionId = 0L;
                DeskJoinLog.log(
                        "[DeskJoin Screen][ShareManager][TCP Media] fallback connection closed; "
                                + "keeping control and RTP session active"
                );
                return;
            }
            // Losing either the control or the media connection ends the session, and the
            // surviving partner becomes fallbackMedia so it is closed too.
            controlClosed = activeControlClient == client || activeMediaClient == client;
            if (controlClosed) {
                fallbackMedia = activeControlClient == client
                        ? activeMediaClient
                        : activeControlClient;
                // A pending early Open is discarded only when the control connection itself
                // closed.
                if (activeControlClient == client && pendingIncomingMediaClient != null) {
                    staleIncoming = pendingIncomingMediaClient;
                    pendingIncomingMediaClient = null;
                    pendingIncomingMediaSessionId = 0L;
                }
                if (activeMediaClient != null) activeMediaClient.acceptsFrames = false;
                if (activeControlClient != null) {
                    activeControlClient.role = ConnectionRole.UNASSIGNED;
                }
                if (activeMediaClient != null) {
                    activeMediaClient.role = ConnectionRole.UNASSIGNED;
                }
                activeControlClient = null;
                activeMediaClient = null;
                expectedIncomingMediaSessionId = 0L;
                receivingSession = false;
                rtpV2Requested = false;
                videoNegotiation = null;
                resetPointerInputSessionLocked();
            }
        }
        // Closing an unassigned connection changes no session state.
        if (!controlClosed) return;
        closeWebRTCSession();
        if (fallbackMedia != null && fallbackMedia != client) fallbackMedia.close();
        if (staleIncoming != null && staleIncoming != client
                && staleIncoming != fallbackMedia) {
            staleIncoming.close();
        }
        deactivateCursorPeer(null);
        decoder.reset();
        resetVideoSize();
        resetVideoInfo();
        setRendering(false);
    }

    private synchronized void resetKeyFrameRequestCooldown() {
        hasRequestedKeyFrame = false;
        lastKeyFrameRequestAtMs = 0L;
    }

    /**
     * Asks the sender for a key frame on every active path, at most once per
     * KEY_FRAME_REQUEST_COOLDOWN_MS; e.g. after a request at 1000 ms one at 1300 ms is dropped and
     * one at 1600 ms goes out. The control write happens while the monitor is held.
     */
    private synchronized void requestKeyFrame() {
        StreamClient control = activeControlClient;
        StreamClient media = activeMediaClient;
        WebRTCMediaReceiver webRTC = webRTCMedia;
        // A request is sent only when a control client exists and WebRTC or the TCP media
        // connection currently accepts frames.
        boolean hasVideoInput = webRTC != null && webRTCAcceptsFrames
                || media != null && media.acceptsFrames;
        if (control == null || !hasVideoInput) {
            DeskJoinLog.log(
                    "[DeskJoin Screen][ShareScreen][Control TCP] Request Key Frame not sent "
                            + "reason=no-active-client"
            );
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (hasRequestedKeyFrame
                && now - lastKeyFrameRequestAtMs < KEY_FRAME_REQUEST_COOLDOWN_MS) {
            return;
        }
        hasRequestedKeyFrame = true;
        lastKeyFrameRequestAtMs = now;
        // With WebRTC active the request goes both through the receiver and over control TCP.
        if (webRTC != null && webRTCAcceptsFrames) {
            webRTC.requestKeyFrame();
        }
        control.sendControlCommand(DeskJoinProtocol.REQUEST_KEY_FRAME, 0);
    }

    /**
     * Roles are assigned only by the controller under its monitor; every new connection starts
     * UNASSIGNED and may only claim control via StartClient or VideoCapabilities.
     */
    private enum ConnectionRole {
        UNASSIGNED,
        CONTROL,
        MEDIA
    }

    /**
     * Progress of one negotiation: accepted after the offer, probeReadySent once media flows,
     * decodedOutputs up to 4, then videoReadySent, then committed. The mutable fields are accessed
     * under the controller's monitor.
     */
    private static final class VideoNegotiationSession {
        final long requestId;
        final VideoNegotiation.Capabilities remoteCapabilities;
        final VideoNegotiation.Capabilities localCapabilities;
        VideoNegotiation.Candidate candidate;
        boolean accepted;
        boolean probeReadySent;
        boolean videoReadySent;
        boolean committed;
        int decodedOutputs;

        VideoNegotiationSession(
                long requestId,
                VideoNegotiation.Capabilities remoteCapabilities,
                VideoNegotiation.Capabilities localCapabilities
        ) {
            this.requestId = requestId;
            this.remoteCapabilities = remoteCapabilities;
            this.localCapabilities = localCapabilities;
        }
    }

    /**
     * Timers: key-frame throttle, early-Open wait, first WebRTC frame, probe to VideoReady, and
     * VideoReady to commit.
     */
    private static final long KEY_FRAME_REQUEST_COOLDOWN_MS = 500L;
    private static final long PENDING_MEDIA_OPEN_TIMEOUT_MS = 3_000L;
    private static final long RTP_FIRST_FRAME_TIMEOUT_MS = 6_000L;
    private static final long VIDEO_PROBE_TIMEOUT_MS = 8_000L;
    private static final long VIDEO_COMMIT_TIMEOUT_MS = 3_000L;

    /**
     * One TCP connection. Its read loop parses packets and hands them to the controller, and its
     * send helpers write packets from any thread, closing the socket on a write failure so the
     * read loop ends.
     */
    private final class StreamClient implements Runnable {
        private final Socket socket;
        private volatile boolean closing;
        private volatile ConnectionRole role = ConnectionRole.UNASSIGNED;
        /**
         * Assigned when the read loop starts; until then send writes nothing.
         */
        private DataOutputStream output;
        /**
         * Version stamped on outgoing commands; it follows the last command from the peer that
         * carried a known version.
         */
        private volatile int commandVersion = DeskJoinProtocol.COMMAND_VERSION;
        /**
         * Gates frame and cursor packets on a media connection; the controller turns it on and off
         * as the media path changes.
         */
        private volatile boolean acceptsFrames;
        private int receivedFrames;
        private int receivedPFramesSinceKeyFrame;

        StreamClient(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // The streams are closed when the loop ends, and the finally block then detaches the
            // connection from the controller.
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                 DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
                output = stream;
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen] active peer connected endpoint=%s deviceId=unknown",
                        socket.getRemoteSocketAddress()
                ));
                while (running && !socket.isClosed()) {
                    // Each packet: 4-byte total length (header included), 4-byte type, payload.
                    int packetLength = input.readInt();
                    int type = input.readInt();
                    // Lengths below 8 or above MAX_PACKET_SIZE end the connection; a length of
                    // exactly 8 means an empty payload.
                    if (packetLength < 8 || packetLength > DeskJoinProtocol.MAX_PACKET_SIZE) {
                        throw new IOException("Invalid packet length " + packetLength);
                    }
                    byte[] payload = new byte[packetLength - 8];
                    input.readFully(payload);
                    // The receive stamp is taken right after the read, before dispatch, so
                    // time-sync replies do not include handler time.
                    long receiveMicros = monotonicMicros();
                    // Legacy pings are echoed back unchanged, whatever the connection's role.
                    if (type == DeskJoinProtocol.LEGACY_PING_PACKET_TYPE) {
                        send(type, payload);
                        continue;
                    }
                    // Handshake, RTP signal and negotiation packets are dispatched regardless of
                    // role; each handler checks the role or claims it itself.
                    if (type == DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE) {
                        DeskJoinProtocol.MediaHandshake handshake =
                                DeskJoinProtocol.parseMediaHandshake(payload);
                        if (handshake == null) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s invalid payload bytes=%d remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    payload.length,
                                    socket.getRemoteSocketAddress()
                            ));
                        } else {
                            handleMediaHandshake(this, handshake);
                        }
                        continue;
                    }
                    if (type == DeskJoinProtocol.RTP_SIGNAL_PACKET_TYPE) {
                        DeskJoinProtocol.RtpSignal signal = DeskJoinProtocol.parseRtpSignal(payload);
                        if (signal == null) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][RTP Media] packetType=%s invalid payload bytes=%d remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    payload.length,
                                    socket.getRemoteSocketAddress()
                            ));
                        } else {
                            handleRtpSignal(this, signal);
                        }
                        continue;
                    }
                    if (type == DeskJoinProtocol.VIDEO_NEGOTIATION_PACKET_TYPE) {
                        VideoNegotiation.Message message = VideoNegotiation.parse(payload);
                        if (message == null) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Video Negotiation] packetType=%s result=Rejected reason=invalid_message bytes=%d remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    payload.length,
                                    socket.getRemoteSocketAddress()
                            ));
                        } else {
                            handleVideoNegotiation(this, message);
                        }
                        continue;
                    }
                    if (type == DeskJoinProtocol.COMMAND_PACKET_TYPE) {
                        DeskJoinProtocol.Command command = DeskJoinProtocol.parseCommand(payload);
                        if (command == null) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] packetType=%s result=Rejected reason=invalid-payload payloadBytes=%d",
                                    DeskJoinProtocol.packetTypeName(type),
                                    payload.length
                            ));
                            continue;
                        }
                        // Unassigned connections may send only StartClient, and only if it can
                        // claim control; every other command from them is ignored.
                        if (!isAssignedControlClient(this)
                                && (command.type != DeskJoinProtocol.START_CLIENT
                                || !claimControlClientForStart(this))) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareManager] ignored packetType=%s from unassigned TCP connection remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    socket.getRemoteSocketAddress()
                            ));
                            continue;
                        }
                        if (DeskJoinProtocol.shouldLogControlCommand(command.type)) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] packetType=%s command=%s version=%d payloadBytes=%d requestId=%d size=%dx%d bitrateCap=%d",
                                    DeskJoinProtocol.packetTypeName(type),
                                    DeskJoinProtocol.commandName(command.type),
                                    command.version,
                                    payload.length,
                                    command.requestId,
                                    command.width,
                                    command.height,
                                    command.bitrateCap
                            ));
                        }
                        // An unknown command version leaves commandVersion unchanged.
                        if (command.version == DeskJoinProtocol.LEGACY_COMMAND_VERSION
                                || command.version == DeskJoinProtocol.COMMAND_VERSION) {
                            commandVersion = command.version;
                        }
                        // StartClient begins a receiving session: it checks the negotiated offer,
                        // picks a media transport, resets the decoder and size, enables TCP media
                        // or asks for RTP, and rejects with REQUEST_STOP_SERVER when no path is
                        // usable.
                        if (command.type == DeskJoinProtocol.START_CLIENT) {
                            boolean mediaConnectionCapable = (command.flags & DeskJoinProtocol.COMMAND_FLAG_TCP_MEDIA) != 0;
                            boolean rtpCapable = (command.flags & DeskJoinProtocol.COMMAND_FLAG_RTP_MEDIA_V2) != 0;
                            boolean dataChannelCapable = (command.flags & DeskJoinProtocol.COMMAND_FLAG_RTP_MOUSE_V2) != 0;
                            boolean negotiatedOffer = (command.flags & DeskJoinProtocol.COMMAND_FLAG_VIDEO_NEGOTIATION_V1) != 0;
                            boolean videoInfoEnabled = (command.flags & DeskJoinProtocol.COMMAND_FLAG_SHOW_VIDEO_INFO) != 0;
                            boolean timeSyncCapable = (command.flags & DeskJoinProtocol.COMMAND_FLAG_TIME_SYNC_V1) != 0;
                            // H.265 is used unless the peer forces H.264.
                            int codec = (command.flags & DeskJoinProtocol.COMMAND_FLAG_FORCE_H264) != 0
                                    ? DeskJoinProtocol.H264_CODEC : DeskJoinProtocol.H265_CODEC;
                            VideoNegotiation.Candidate negotiated = null;
                            if (negotiatedOffer) {
                                synchronized (ReceiverController.this) {
                                    // With the negotiation flag set, StartClient must match the
                                    // accepted candidate's codec and size exactly, or it is
                                    // rejected and the negotiation aborted without stopping a
                                    // session.
                                    if (videoNegotiation == null || !videoNegotiation.accepted
                                            || videoNegotiation.candidate == null
                                            || videoNegotiation.candidate.codec != codec
                                            || videoNegotiation.candidate.width != command.width
                                            || videoNegotiation.candidate.height != command.height) {
                                        negotiated = null;
                                    } else {
                                        negotiated = videoNegotiation.candidate;
                                    }
                                }
                                if (negotiated == null) {
                                    DeskJoinLog.log(DeskJoinLog.format(
                                            "[DeskJoin Screen][ShareScreen][Video Negotiation] "
                                                    + "StartClient rejected reason=offer-mismatch "
                                                    + "requestId=%d size=%dx%d codec=%s",
                                            command.requestId,
                                            command.width,
                                            command.height,
                                            DeskJoinProtocol.codecName(codec)
                                    ));
                                    abortActiveVideoNegotiation("unexpected_format", false);
                                    sendControlCommand(DeskJoinProtocol.REQUEST_STOP_SERVER, command.requestId);
                                    continue;
                                }
                            } else {
                                // Without the flag, a leftover negotiation is dropped so it cannot
                                // constrain this session's frames.
                                resetVideoNegotiation();
                            }
                            // WebRTC is offered to the transport policy only if the peer supports
                            // RTP video and data-channel mouse and the receiver is available on
                            // this device.
                            boolean dataChannelReady = rtpCapable && dataChannelCapable
                                    && WebRTCMediaReceiver.isAvailable();
                            MediaTransportPolicy.Selection transportSelection =
                                    MediaTransportPolicy.select(
                                            negotiated == null ? null : negotiated.transport,
                                            dataChannelReady
                                    );
                            boolean negotiatedRtpV2 = negotiated != null
                                    && "webrtc-rtp-v2".equals(negotiated.transport);
                            boolean rtpV2 = transportSelection.useRtp;
                            // Zero sizes, missing TCP media support or an invalid policy result
                            // reject the start.
                            if (command.width <= 0 || command.height <= 0
                                    || !mediaConnectionCapable
                                    || !transportSelection.valid) {
                                DeskJoinLog.log(DeskJoinLog.format(
                                        "[DeskJoin Screen][ShareScreen] reject StartClient with invalid media transport support requestId=%d flags=0x%08x size=%dx%d",
                                        command.requestId,
                                        command.flags,
                                        command.width,
                                        command.height
                                ));
                                if (negotiated != null) {
                                    abortActiveVideoNegotiation("media_timeout", false);
                                }
                                sendControlCommand(DeskJoinProtocol.REQUEST_STOP_SERVER, command.requestId);
                                continue;
                            }
                            closeWebRTCSession();
                            decoder.reset();
                            if (negotiated != null) {
                                decoder.setNegotiatedFormat(
                                        negotiated.codec,
                                        negotiated.profile,
                                        negotiated.chroma,
                                        negotiated.width,
                                        negotiated.height,
                                        negotiated.fps
                                );
                            }
                            resetVideoSize();
                            synchronized (ReceiverController.this) {
                                receivingSession = true;
                                rtpV2Requested = rtpV2;
                                webRTCFrameSequence = 0;
                                // A repeated StartClient for the same uncommitted candidate
                                // restarts the decoded-output count and allows VideoReady again.
                                if (negotiated != null && videoNegotiation != null
                                        && videoNegotiation.candidate == negotiated
                                        && !videoNegotiation.committed) {
                                    videoNegotiation.decodedOutputs = 0;
                                    videoNegotiation.videoReadySent = false;
                                }
                                resetPointerInputSessionLocked();
                            }
                            updateVideoSize(command.width, command.height);
                            // TCP media is tried only when RTP was not chosen, and RTP is
                            // requested only when it was.
                            boolean dedicatedMediaReady = !rtpV2 && enableDedicatedMedia(this);
                            boolean rtpRequestSent = rtpV2 && sendRtpSignal(
                                    DeskJoinProtocol.RTP_SIGNAL_CAPABILITY,
                                    codec,
                                    0L,
                                    ""
                            );
                            // If the RTP capability signal could not be sent and RTP is not
                            // required by negotiation, TCP media is tried instead.
                            if (rtpV2 && !rtpRequestSent && !negotiatedRtpV2) {
                                synchronized (ReceiverController.this) {
                                    rtpV2Requested = false;
                                }
                                dedicatedMediaReady = enableDedicatedMedia(this);
                            }
                            // With neither path ready, the session flag is cleared again and the
                            // sender is told to stop.
                            if (!dedicatedMediaReady && !rtpRequestSent) {
                                synchronized (ReceiverController.this) {
                                    receivingSession = false;
                                }
                                DeskJoinLog.log(DeskJoinLog.format(
                                        "[DeskJoin Screen][ShareScreen] reject StartClient reason=media-connection-not-ready requestId=%d transport=%s",
                                        command.requestId,
                                        rtpV2 ? "RTP-v2/TCP" : "TCP"
                                ));
                                if (negotiatedRtpV2) {
                                    abortActiveVideoNegotiation("media_timeout", false);
                                }
                                sendControlCommand(DeskJoinProtocol.REQUEST_STOP_SERVER, command.requestId);
                                continue;
                            }
                            configureVideoInfo(
                                    videoInfoEnabled,
                                    codec,
                                    negotiated,
                                    command.width,
                                    command.height,
                                    rtpRequestSent ? "RTP" : "TCP"
                            );
                            if (timeSyncCapable) {
                                startReceiverTimeSynchronization(this);
                            } else {
                                resetReceiverTimeSynchronization();
                                DeskJoinLog.log(
                                        "[DeskJoin Screen][ShareScreen][Time Sync] unavailable peerCapability=NO"
                                );
                            }
                            sendVideoProbeReadyIfMediaReady();
                            resetKeyFrameRequestCooldown();
                            activateCursorPeer(this);
                            // rendering stays false until the decoder's callback sets it.
                            setRendering(false);
                            DeskJoinLog.log(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][%s Media] client %s size=%dx%d requestId=%d",
                                    rtpRequestSent ? "RTP-v2" : "TCP",
                                    rtpRequestSent ? "negotiating" : "ready",
                                    command.width,
                                    command.height,
                                    command.requestId
                            ));
                        } else if (command.type == DeskJoinProtocol.STOP_CLIENT) {
                            stopReceivingSession(this);
                            DeskJoinLog.log("[DeskJoin Screen][ShareScreen] client stopped by command");
                        } else if (command.type == DeskJoinProtocol.REQUEST_START_SERVER) {
                            // This side only receives, so start-server requests are always
                            // rejected.
                            boolean rejectSent = sendControlCommand(DeskJoinProtocol.REQUEST_START_REJECTED, command.requestId);
                            DeskJoinLog.log(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] Request Start Server rejected requestId=%d reason=sender-unavailable responseSent=%s",
                                    command.requestId,
                                    rejectSent ? "YES" : "NO"
                            ));
                        } else if (command.type == DeskJoinProtocol.REQUEST_STOP_SERVER) {
                            // A stop-server request ends the receiving session just like
                            // STOP_CLIENT.
                            stopReceivingSession(this);
                            DeskJoinLog.log(
                                    "[DeskJoin Screen][ShareScreen] server stop requested; "
                                            + "receiver session stopped senderAvailable=NO"
                            );
                        } else if (command.type == DeskJoinProtocol.PING) {
                            sendControlCommand(DeskJoinProtocol.PONG, command.requestId);
                        } else if (command.type == DeskJoinProtocol.REQUEST_START_ACCEPTED
                                || command.type == DeskJoinProtocol.REQUEST_START_REJECTED
                                || command.type == DeskJoinProtocol.REQUEST_START_FAILED) {
                            DeskJoinLog.log(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] response ignored command=%s requestId=%d reason=no-pending-request",
                                    DeskJoinProtocol.commandName(command.type),
                                    command.requestId
                            ));
                        } else if (command.type == DeskJoinProtocol.REQUEST_KEY_FRAME) {
                            DeskJoinLog.log(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] Request Key Frame ignored reason=encoder-unavailable"
                            );
                        } else if (command.type == DeskJoinProtocol.VIDEO_INFO) {
                            setVideoInfoEnabledByPeer((command.flags & DeskJoinProtocol.COMMAND_FLAG_SHOW_VIDEO_INFO) != 0);
                        } else if (command.type == DeskJoinProtocol.TIME_SYNC_REQUEST) {
                            handleTimeSyncRequest(this, command, receiveMicros);
                        } else if (command.type == DeskJoinProtocol.TIME_SYNC_RESPONSE) {
                            handleTimeSyncResponse(this, command, receiveMicros);
                        } else if (command.type != DeskJoinProtocol.PONG) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][Control TCP] packetType=%s command=%s result=Ignored commandValue=%d",
                                    DeskJoinProtocol.packetTypeName(type),
                                    DeskJoinProtocol.commandName(command.type),
                                    command.type
                            ));
                        }
                        continue;
                    }
                    if (type == DeskJoinProtocol.FRAME_PACKET_TYPE) {
                        // Frames count only on the assigned media connection, and only while it
                        // accepts frames.
                        if (!isAssignedMediaClient(this)) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareManager] ignored packetType=%s from unassigned TCP connection remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    socket.getRemoteSocketAddress()
                            ));
                            continue;
                        }
                        if (!acceptsFrames) continue;
                        DeskJoinProtocol.Frame frame = DeskJoinProtocol.parseFrame(payload);
                        if (frame == null) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][TCP Media] receive packetType=%s invalid payload bytes=%d",
                                    DeskJoinProtocol.packetTypeName(type),
                                    payload.length
                            ));
                            // An unparsable frame leaves the decoder without a reference, so a key
                            // frame is requested.
                            requestKeyFrame();
                            continue;
                        }
                        if (!negotiatedFrameMatches(
                                frame.codec,
                                frame.width,
                                frame.height
                        )) {
                            abortActiveVideoNegotiation("unexpected_format", true);
                            continue;
                        }
                        // TCP frames carry their own size, which updates videoWidth and
                        // videoHeight for the overlay and for WebRTC.
                        updateVideoSize(frame.width, frame.height);
                        receivedFrames++;
                        if (frame.keyFrame) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareScreen][TCP Media] receive packetType=%s frameType=I Frame count=%d sequence=%d bytes=%d pFramesBefore=%d size=%dx%d codec=%s transport=TCP",
                                    DeskJoinProtocol.packetTypeName(type),
                                    receivedFrames,
                                    frame.sequence,
                                    frame.bytes.length,
                                    receivedPFramesSinceKeyFrame,
                                    frame.width,
                                    frame.height,
                                    DeskJoinProtocol.codecName(frame.codec)
                            ));
                            receivedPFramesSinceKeyFrame = 0;
                        } else {
                            receivedPFramesSinceKeyFrame++;
                        }
                        decoder.decode(frame.bytes, frame.codec, frame.sequence, frame.width, frame.height, frame.keyFrame,
                                captureTimestampMicros(frame.codec, frame.bytes));
                        continue;
                    }
                    if (type == DeskJoinProtocol.CURSOR_PACKET_TYPE) {
                        if (!isAssignedMediaClient(this)) {
                            DeskJoinLog.receive(DeskJoinLog.format(
                                    "[DeskJoin Screen][ShareManager] ignored packetType=%s from unassigned TCP connection remote=%s",
                                    DeskJoinProtocol.packetTypeName(type),
                                    socket.getRemoteSocketAddress()
                            ));
                            continue;
                        }
                        if (acceptsFrames) {
                            receiveCursorPayload(payload, "TCP-Media");
                        }
                    }
                }
            } catch (EOFException ignored) {
            } catch (IOException exception) {
                // Errors after shutdown or after this side closed the socket are not logged.
                if (running && !closing) {
                    DeskJoinLog.log(DeskJoinLog.format(
                            "[DeskJoin Screen][Network] TCP connection error endpoint=%s message=%s; network service remains ready",
                            socket.getRemoteSocketAddress(),
                            DeskJoinLog.errorMessage(exception)
                    ));
                }
            } finally {
                // Controller state is cleaned up before the socket is closed; close is harmless if
                // it is already closed.
                clients.remove(this);
                handleClientClosed(this);
                close();
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen] active peer disconnected endpoint=%s suppressCooldown=NO",
                        socket.getRemoteSocketAddress()
                ));
            }
        }

        /**
         * Synchronized so writes from the read loop, pointer executor and timeout threads never
         * interleave; the length field includes the 8-byte header, so a 12-byte payload is written
         * as length 20.
         */
        private synchronized void send(int type, byte[] payload) throws IOException {
            if (output == null) return;
            output.writeInt(8 + payload.length);
            output.writeInt(type);
            output.write(payload);
            output.flush();
        }

        private boolean sendControlCommand(int command, int requestId) {
            byte[] payload = DeskJoinProtocol.commandPayload(command, commandVersion, requestId);
            try {
                send(DeskJoinProtocol.COMMAND_PACKET_TYPE, payload);
                if (DeskJoinProtocol.shouldLogControlCommand(command)) {
                    DeskJoinLog.send(DeskJoinLog.format(
                            "[DeskJoin Screen][ShareScreen][Control TCP] packetType=%s command=%s version=%d payloadBytes=%d requestId=%d size=0x0 bitrateCap=0",
                            DeskJoinProtocol.packetTypeName(DeskJoinProtocol.COMMAND_PACKET_TYPE),
                            DeskJoinProtocol.commandName(command),
                            commandVersion,
                            payload.length,
                            requestId
                    ));
                }
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Control TCP] send failed command=%s requestId=%d endpoint=%s error=%s",
                        DeskJoinProtocol.commandName(command),
                        requestId,
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                // Closing ends the read loop, which then runs handleClientClosed; callers only see
                // false.
                close();
                return false;
            }
        }

        private boolean sendTimeSyncCommand(
                int command,
                int requestId,
                long origin,
                long receive,
                long transmit
        ) {
            byte[] payload = DeskJoinProtocol.timeSyncPayload(
                    command,
                    requestId,
                    origin,
                    receive,
                    transmit
            );
            // A null payload means timeSyncPayload could not build the command; nothing is sent.
            if (payload == null) return false;
            try {
                send(DeskJoinProtocol.COMMAND_PACKET_TYPE, payload);
                DeskJoinLog.send(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Control TCP] packetType=%s command=%s version=%d payloadBytes=%d requestId=%d",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.COMMAND_PACKET_TYPE),
                        DeskJoinProtocol.commandName(command),
                        DeskJoinProtocol.TIME_SYNC_COMMAND_VERSION,
                        payload.length,
                        requestId
                ));
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Time Sync] send failed command=%s requestId=%d endpoint=%s error=%s",
                        DeskJoinProtocol.commandName(command),
                        requestId,
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                close();
                return false;
            }
        }

        private boolean sendPointerInput(byte[] payload, int event, int sequence) {
            try {
                send(DeskJoinProtocol.POINTER_INPUT_PACKET_TYPE, payload);
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Pointer Input] send failed event=%s sequence=%s endpoint=%s error=%s",
                        DeskJoinProtocol.pointerEventName(event),
                        Integer.toUnsignedString(sequence),
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                close();
                return false;
            }
        }

        private boolean sendMediaHandshake(int handshakeType, long sessionId) {
            byte[] payload = DeskJoinProtocol.mediaHandshakePayload(handshakeType, sessionId);
            if (payload == null) return false;
            try {
                send(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE, payload);
                DeskJoinLog.send(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][TCP Media] packetType=%s handshake=%s session=%s remote=%s result=YES",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.MEDIA_HANDSHAKE_PACKET_TYPE),
                        DeskJoinProtocol.mediaHandshakeName(handshakeType),
                        Long.toUnsignedString(sessionId),
                        socket.getRemoteSocketAddress()
                ));
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareManager][TCP Media] send failed handshake=%s session=%s remote=%s error=%s",
                        DeskJoinProtocol.mediaHandshakeName(handshakeType),
                        Long.toUnsignedString(sessionId),
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                close();
                return false;
            }
        }

        private boolean sendRtpSignal(
                int signalType,
                int codec,
                long sessionId,
                String sdp
        ) {
            byte[] payload = DeskJoinProtocol.rtpSignalPayload(signalType, codec, sessionId, sdp);
            if (payload == null) return false;
            try {
                send(DeskJoinProtocol.RTP_SIGNAL_PACKET_TYPE, payload);
                DeskJoinLog.send(DeskJoinLog.format(
                        "[DeskJoin Screen][RTP] signal=%s version=%d session=%s codec=%s sdpBytes=%d remote=%s result=Sent",
                        DeskJoinProtocol.rtpSignalName(signalType),
                        DeskJoinProtocol.RTP_SIGNAL_VERSION,
                        Long.toUnsignedString(sessionId),
                        DeskJoinProtocol.codecName(codec),
                        sdp == null ? 0 : sdp.getBytes(StandardCharsets.UTF_8).length,
                        socket.getRemoteSocketAddress()
                ));
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][RTP] signal send failed type=%s session=%s remote=%s error=%s",
                        DeskJoinProtocol.rtpSignalName(signalType),
                        Long.toUnsignedString(sessionId),
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                close();
                return false;
            }
        }

        private boolean sendVideoNegotiation(VideoNegotiation.Message message) {
            byte[] payload = VideoNegotiation.payload(message);
            if (payload == null) return false;
            try {
                send(DeskJoinProtocol.VIDEO_NEGOTIATION_PACKET_TYPE, payload);
                DeskJoinLog.send(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Video Negotiation] packetType=%s message=%s requestId=%s epoch=%s negotiationId=%s bytes=%d result=Sent",
                        DeskJoinProtocol.packetTypeName(DeskJoinProtocol.VIDEO_NEGOTIATION_PACKET_TYPE),
                        message.type,
                        Long.toUnsignedString(message.requestId),
                        Long.toUnsignedString(message.streamEpoch),
                        message.negotiationId,
                        payload.length
                ));
                return true;
            } catch (IOException exception) {
                DeskJoinLog.log(DeskJoinLog.format(
                        "[DeskJoin Screen][ShareScreen][Video Negotiation] send failed message=%s requestId=%s remote=%s error=%s",
                        message.type,
                        Long.toUnsignedString(message.requestId),
                        socket.getRemoteSocketAddress(),
                        DeskJoinLog.errorMessage(exception)
                ));
                close();
                return false;
            }
        }

        /**
         * The closing flag is set first so the read loop's resulting exception is not logged as an
         * error.
         */
        void close() {
            closing = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
