// Stand-in for the desktop sender app: publishes its own service record, connects to the app,
// sends the commands and packets the app handles, and prints every packet the app sends back.
package deskjoin.desktop;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DesktopSender implements AutoCloseable {
    static final String SERVICE_TYPE = "_deskjoinscreen._tcp.";
    static final String HELP = "commands: publish <name> <os> <w> <h> [id] | withdraw <name> | list | "
            + "connect [host port] [openfirst] | start <w> <h> <h264|h265> [info] [timesync] [rtp] | stop | ping | legacyping | "
            + "requeststart | requeststop | keyframe | bad | badframe | stream <annexb> <fps> [seconds] [WxH] | "
            + "cursor <x> <y> [hidden] | tcpcursor <x> <y> | cursorimage <png> <hotx> <hoty> | info on|off | "
            + "timesync | timesyncreply <id> | negotiate <extend|mirror> <w> <h> <fps> <h264|h265> [tcp|rtp] [profile] | "
            + "abort | nocommit | rtpclose | quit";
    private static final int COMMAND = 0x53435243;
    private static final int FRAME = 0x53435246;
    private static final int CURSOR = 0x53435255;
    private static final int HANDSHAKE = 0x53434D48;
    private static final int RTP_SIGNAL = 0x53435254;
    private static final int NEGOTIATION = 0x5343564E;
    private static final int POINTER = 0x53435249;
    private static final String[] COMMANDS = {"", "Start Client", "Stop Client", "Request Start Server",
            "Request Stop Server", "Ping", "Pong", "Request Start Accepted", "Request Start Rejected",
            "Request Start Failed", "Request Key Frame", "", "", "Video Info", "Time Sync Request",
            "Time Sync Response"};
    private static final String[] POINTER_EVENTS = {"", "Left Mouse Down", "Left Mouse Dragged",
            "Left Mouse Up", "Mouse Moved", "Right Mouse Down", "Right Mouse Up"};
    private static final String[] SIGNALS = {"", "Capability", "Offer", "Answer", "Ready", "Failed"};
    private static final byte[] SEI_UUID = "DeskJoinScreen\1\0".getBytes(StandardCharsets.ISO_8859_1);

    /** Every line printed, for whoever drives the stand-in from code. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> out;
    private final Random random = new Random();
    private final BlockingQueue<String> negotiation = new LinkedBlockingQueue<>();
    private Socket control;
    private Socket media;
    private DatagramSocket udp;
    private InetAddress appAddress;
    private int appPort;
    private int width = 1920;
    private int height = 1080;
    private int codec = 2;
    private int requestId;
    private int cursorSequence;
    private int imageRevision;
    private int timeSyncId;
    private boolean infoOn;
    private volatile boolean keyFrameWanted;
    private volatile Thread streamer;
    private ServerSocket rtpServer;
    private volatile Socket rtpLink;
    private long rtpSession;
    private String candidate;
    private String negotiationId;
    private long negotiationRequestId;
    private boolean commit = true;

    public DesktopSender(Consumer<String> out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        try (DesktopSender desktop = new DesktopSender(System.out::println)) {
            desktop.print("desktop: " + HELP);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
                desktop.run(line.trim());
            }
        }
        System.exit(0);
    }

    void print(String line) {
        lines.add(line);
        out.accept(line);
    }

    private boolean said(String start, int from) {
        synchronized (lines) {
            return lines.subList(from, lines.size()).stream().anyMatch(line -> line.startsWith(start));
        }
    }

    /** Runs one typed command; errors are printed, not thrown. */
    public void run(String command) {
        String[] words = command.split("\\s+");
        try {
            switch (words[0]) {
                case "": break;
                case "publish": publish(words); break;
                case "withdraw": ServiceRecords.file(words[1]).delete(); print("withdrew " + words[1]); break;
                case "list": list(); break;
                case "connect": connect(words); break;
                case "start": start(words); break;
                case "stop": stopStream(); sendCommand(2, 0, 0, 0); break;
                case "ping": sendCommand(5, 0, 0, 0); break;
                case "legacyping": send(control, 3, new byte[] {7, 7}); print("sent a legacy ping"); break;
                case "requeststart": sendCommand(3, 0, 0, 0); break;
                case "requeststop": stopStream(); sendCommand(4, 0, 0, 0); break;
                case "keyframe": sendCommand(10, 0, 0, 0); break;
                case "bad": send(control, COMMAND, new byte[] {1, 2, 3, 4}); print("sent a malformed command"); break;
                case "badframe": send(media, FRAME, new byte[] {1, 2, 3, 4}); print("sent a malformed frame"); break;
                case "stream": stream(words); break;
                case "cursor": udpCursor(words); break;
                case "tcpcursor": mediaCursor(cursorState(Float.parseFloat(words[1]), Float.parseFloat(words[2]), true)); break;
                case "cursorimage": cursorImage(words); break;
                case "info": infoOn = words[1].equals("on"); sendCommand(13, 0, 0, infoOn ? 0x80 : 0); break;
                case "timesync": timeSyncRequest(); break;
                case "timesyncreply": send(control, COMMAND, timeSync(15, Integer.parseInt(words[1]), micros(), 1, 2)); break;
                case "negotiate": negotiate(words); break;
                case "abort": sendNegotiation("VideoAbort", "peer_abort"); break;
                case "nocommit": commit = false; print("VideoCommit will not be sent"); break;
                case "rtpclose": closeRtp(); print("RTP link closed by the desktop"); break;
                default: print("unknown command; " + HELP);
            }
        } catch (Exception exception) {
            print(command + " failed: " + exception);
        }
    }

    private void publish(String[] words) throws IOException {
        String id = words.length > 5 ? words[5]
                : String.format(Locale.ROOT, "%032x", words[1].hashCode() & 0xffffffffL);
        ServiceRecords.write(words[1], SERVICE_TYPE, 51000, Map.of("id", id, "name", words[1],
                "os", words[2], "w", words[3], "h", words[4]));
        print("published " + words[1] + " os=" + words[2]);
    }

    private void list() {
        for (Properties record : ServiceRecords.all(SERVICE_TYPE)) {
            print("record " + record.getProperty("name") + " os=" + record.getProperty("attr.os")
                    + " " + record.getProperty("attr.w") + "x" + record.getProperty("attr.h")
                    + " at [" + record.getProperty("host") + "]:" + record.getProperty("port"));
        }
    }

    private void openControl(String[] words) throws IOException {
        if (words.length > 2 && !words[1].equals("openfirst")) {
            appAddress = InetAddress.getByName(words[1]);
            appPort = Integer.parseInt(words[2]);
        } else {
            for (Properties record : ServiceRecords.all(SERVICE_TYPE)) {
                if ("3".equals(record.getProperty("attr.os"))
                        && record.getProperty("name").startsWith("DeskJoin Screen-")) {
                    appAddress = InetAddress.getByName(record.getProperty("host"));
                    appPort = Integer.parseInt(record.getProperty("port"));
                }
            }
            if (appAddress == null) throw new IOException("no app record; give host and port");
        }
        control = new Socket(appAddress, appPort);
        control.setTcpNoDelay(true);
        reader(control, "control");
        print("control connected to " + control.getRemoteSocketAddress());
    }

    /** Offer on the control connection, Open on a new media connection. */
    private void connect(String[] words) throws IOException, InterruptedException {
        if (control == null) openControl(words);
        media = new Socket(appAddress, appPort);
        media.setTcpNoDelay(true);
        reader(media, "media");
        long session = random.nextLong() | 1L;
        boolean openFirst = words.length > 1 && words[words.length - 1].equals("openfirst");
        if (openFirst) {
            send(media, HANDSHAKE, handshake(2, session));
            Thread.sleep(300);
        }
        send(control, HANDSHAKE, handshake(1, session));
        if (!openFirst) send(media, HANDSHAKE, handshake(2, session));
        print("media connected, handshake session=" + Long.toUnsignedString(session));
    }

    private void start(String[] words) throws IOException {
        width = Integer.parseInt(words[1]);
        height = Integer.parseInt(words[2]);
        codec = words[3].equals("h264") ? 1 : 2;
        int flags = 0x08 | (codec == 1 ? 0x02 : 0);
        for (int index = 4; index < words.length; index++) {
            if (words[index].equals("info")) flags |= 0x80;
            if (words[index].equals("timesync")) flags |= 0x100;
            if (words[index].equals("rtp")) flags |= 0x30;
            if (words[index].equals("negotiated")) flags |= 0x40;
        }
        infoOn = (flags & 0x80) != 0;
        sendCommand(1, width, height, flags);
    }

    private void sendCommand(int type, int commandWidth, int commandHeight, int flags) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x42445343).putInt(2).putInt(type).putInt(commandWidth).putInt(commandHeight)
                .putInt(flags).putInt(0).putInt(++requestId);
        send(control, COMMAND, buffer.array());
        print(String.format(Locale.ROOT, "sent %s requestId=%d flags=0x%x", COMMANDS[type], requestId, flags));
    }

    private void timeSyncRequest() throws IOException {
        long origin = micros();
        send(control, COMMAND, timeSync(14, ++timeSyncId, origin, 0, 0));
        print("sent Time Sync Request requestId=" + timeSyncId + " origin=" + origin);
    }

    private static byte[] timeSync(int type, int id, long origin, long receive, long transmit) {
        return ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).putInt(0x42445343).putInt(4)
                .putInt(type).putInt(0).putInt(0).putInt(0).putInt(0).putInt(id)
                .putLong(origin).putLong(receive).putLong(transmit).array();
    }

    private static byte[] handshake(int type, long session) {
        return ByteBuffer.allocate(20).putInt(0x444A4D48).putInt(1).putInt(type).putLong(session).array();
    }

    private static byte[] rtpSignal(int type, int signalCodec, long session, String sdp) {
        byte[] text = sdp.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(28 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(0x444A5254)
                .putInt(2).putInt(type).putInt((int) (session >>> 32)).putInt((int) session)
                .putInt(signalCodec).putInt(text.length).put(text).array();
    }

    private byte[] cursorState(float x, float y, boolean visible) {
        return ByteBuffer.allocate(24).putInt(0x444A4352).putInt(1).putInt(++cursorSequence)
                .putInt(visible ? 1 : 0).putInt(Math.round(x * 1e6f)).putInt(Math.round(y * 1e6f)).array();
    }

    private void udpCursor(String[] words) throws IOException {
        if (udp == null) udp = new DatagramSocket();
        byte[] state = cursorState(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                !(words.length > 3 && words[3].equals("hidden")));
        byte[] packet = ByteBuffer.allocate(32).putInt(32).putInt(CURSOR).put(state).array();
        udp.send(new DatagramPacket(packet, packet.length, appAddress, appPort));
        print("sent cursor state over UDP sequence=" + cursorSequence);
    }

    /** Cursor packets go on TCP media, or through the RTP link while it is up. */
    private void mediaCursor(byte[] payload) throws IOException {
        Socket link = rtpLink;
        if (link != null) {
            byte[] auxiliary = ByteBuffer.allocate(16 + payload.length).putInt(0x444A4158).putInt(2)
                    .putInt(CURSOR).putInt(payload.length).put(payload).array();
            rtpWrite('M', auxiliary);
        } else {
            send(media, CURSOR, payload);
        }
        print("sent cursor data " + (link != null ? "through RTP" : "over TCP media") + " bytes=" + payload.length);
    }

    private void cursorImage(String[] words) throws IOException {
        byte[] png = Files.readAllBytes(Paths.get(words[1]));
        ByteBuffer header = ByteBuffer.wrap(png);
        int pixelWidth = header.getInt(16);
        int pixelHeight = header.getInt(20);
        mediaCursor(ByteBuffer.allocate(40 + png.length).putInt(0x444A4349).putInt(1).putInt(++imageRevision)
                .putInt(pixelWidth).putInt(pixelHeight).putInt(pixelWidth * 1000).putInt(pixelHeight * 1000)
                .putInt(Math.round(Float.parseFloat(words[2]) * 1000))
                .putInt(Math.round(Float.parseFloat(words[3]) * 1000)).putInt(png.length).put(png).array());
    }

    private void stream(String[] words) throws IOException, InterruptedException {
        List<byte[]> units = accessUnits(Files.readAllBytes(Paths.get(words[1])), codec);
        int fps = Integer.parseInt(words[2]);
        double seconds = words.length > 3 ? Double.parseDouble(words[3]) : 0;
        int frameWidth = width;
        int frameHeight = height;
        if (words.length > 4) {
            frameWidth = Integer.parseInt(words[4].split("x")[0]);
            frameHeight = Integer.parseInt(words[4].split("x")[1]);
        }
        stopStream();
        int streamWidth = frameWidth;
        int streamHeight = frameHeight;
        Thread thread = new Thread(() -> streamUnits(units, fps, seconds, streamWidth, streamHeight), "desktop-stream");
        streamer = thread;
        thread.setDaemon(true);
        thread.start();
        print("streaming " + units.size() + " access units at " + fps + " fps");
    }

    private void stopStream() throws InterruptedException {
        Thread thread = streamer;
        streamer = null;
        if (thread != null) thread.join();
    }

    private void streamUnits(List<byte[]> units, int fps, double seconds, int frameWidth, int frameHeight) {
        long end = seconds > 0 ? System.nanoTime() + (long) (seconds * 1e9) : Long.MAX_VALUE;
        int index = 0;
        int sequence = 0;
        try {
            while (streamer == Thread.currentThread() && System.nanoTime() < end) {
                if (keyFrameWanted) {
                    keyFrameWanted = false;
                    int next = index;
                    while (!isKey(units.get(next % units.size()), codec)) next++;
                    index = next % units.size();
                    print("restarting from the key frame at access unit " + index);
                }
                byte[] unit = units.get(index);
                if (infoOn) unit = withCaptureTime(unit, codec, micros());
                sendFrame(unit, ++sequence, frameWidth, frameHeight);
                if (++index == units.size()) {
                    if (seconds <= 0) break;
                    index = 0;
                }
                Thread.sleep(1000L / fps);
            }
            print("stream ended after " + sequence + " frames");
        } catch (Exception exception) {
            print("stream failed: " + exception);
        }
    }

    private void sendFrame(byte[] unit, int sequence, int frameWidth, int frameHeight) throws IOException {
        boolean key = isKey(unit, codec);
        if (rtpLink != null) {
            ByteArrayOutputStream parameterSets = new ByteArrayOutputStream();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (byte[] nal : nalUnits(unit)) {
                int type = nalType(nal, codec);
                boolean parameterSet = codec == 1 ? type == 7 || type == 8 : type >= 32 && type <= 34;
                ByteArrayOutputStream target = parameterSet ? parameterSets : payload;
                target.write(new byte[] {0, 0, 0, 1});
                target.write(nal);
            }
            byte[] sets = parameterSets.toByteArray();
            byte[] body = ByteBuffer.allocate(13 + sets.length + payload.size()).put((byte) (key ? 1 : 0))
                    .putLong(sequence * 3000L).putInt(sets.length).put(sets).put(payload.toByteArray()).array();
            try {
                rtpWrite('V', body);
                return;
            } catch (IOException exception) {
                print("RTP link lost; video goes on over TCP media");
                closeRtp();
            }
        }
        ByteBuffer frame = ByteBuffer.allocate(32 + unit.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x42445353).putInt(1).putInt(codec).putInt(sequence).putInt(frameWidth)
                .putInt(frameHeight).putInt(unit.length).putInt(key ? 1 : 0).put(unit);
        send(media, FRAME, frame.array());
    }

    /** Splits an Annex B stream into access units at each first slice of a picture. */
    static List<byte[]> accessUnits(byte[] stream, int streamCodec) throws IOException {
        List<byte[]> units = new ArrayList<>();
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        boolean hasPicture = false;
        for (byte[] nal : nalUnits(stream)) {
            int type = nalType(nal, streamCodec);
            boolean vcl = streamCodec == 1 ? type >= 1 && type <= 5 : type < 32;
            int headerLength = streamCodec == 1 ? 1 : 2;
            boolean firstSlice = vcl && nal.length > headerLength && (nal[headerLength] & 0x80) != 0;
            boolean startsUnit = firstSlice || (streamCodec == 1 ? type >= 6 && type <= 9 : type >= 32 && type <= 35 || type == 39);
            if (hasPicture && startsUnit) {
                units.add(unit.toByteArray());
                unit.reset();
                hasPicture = false;
            }
            unit.write(new byte[] {0, 0, 0, 1});
            unit.write(nal);
            hasPicture |= vcl;
        }
        if (hasPicture) units.add(unit.toByteArray());
        if (units.isEmpty()) throw new IOException("no access units in the file");
        return units;
    }

    static List<byte[]> nalUnits(byte[] stream) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        for (int index = 0; index + 2 < stream.length; index++) {
            if (stream[index] == 0 && stream[index + 1] == 0 && stream[index + 2] == 1) {
                if (start >= 0) {
                    int end = index;
                    while (end > start && stream[end - 1] == 0) end--;
                    nals.add(java.util.Arrays.copyOfRange(stream, start, end));
                }
                start = index + 3;
                index += 2;
            }
        }
        if (start >= 0 && start < stream.length) nals.add(java.util.Arrays.copyOfRange(stream, start, stream.length));
        return nals;
    }

    static int nalType(byte[] nal, int streamCodec) {
        return streamCodec == 1 ? nal[0] & 0x1f : (nal[0] >> 1) & 0x3f;
    }

    static boolean isKey(byte[] unit, int streamCodec) {
        for (byte[] nal : nalUnits(unit)) {
            int type = nalType(nal, streamCodec);
            if (streamCodec == 1 ? type == 5 : type >= 16 && type <= 21) return true;
        }
        return false;
    }

    /** Puts the capture time, in µs of this process's monotonic clock, in an SEI before the unit. */
    public static byte[] withCaptureTime(byte[] unit, int streamCodec, long captureMicros) {
        ByteBuffer body = ByteBuffer.allocate(28).put((byte) 5).put((byte) 25).put(SEI_UUID).put((byte) 1)
                .putLong(captureMicros).put((byte) 0x80);
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        if (streamCodec == 1) {
            nal.write(0x06);
        } else {
            nal.write(39 << 1);
            nal.write(1);
        }
        int zeros = 0;
        for (byte value : body.array()) {
            if (zeros >= 2 && (value & 0xff) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        nal.write(unit, 0, unit.length);
        return nal.toByteArray();
    }

    static long micros() {
        return System.nanoTime() / 1000L;
    }

    private void negotiate(String[] words) throws Exception {
        if (control == null) openControl(new String[0]);
        String operation = words[1];
        width = Integer.parseInt(words[2]);
        height = Integer.parseInt(words[3]);
        int fps = Integer.parseInt(words[4]);
        codec = words[5].equals("h264") ? 1 : 2;
        String transport = words.length > 6 && words[6].equals("rtp") ? "webrtc-rtp-v2" : "tcp-media-v1";
        String profile = words.length > 7 ? words[7] : "main";
        negotiationRequestId = random.nextLong();
        String id = Long.toUnsignedString(negotiationRequestId);
        negotiation.clear();
        commit = true;
        String format = String.format(Locale.ROOT, "{\"id\":\"enc-%d\",\"codec\":%d,\"profile\":\"%s\","
                + "\"chroma\":\"420\",\"bitDepth\":8,\"backend\":\"hardware\",\"evidence\":\"stand-in\","
                + "\"maxWidth\":7680,\"maxHeight\":4320,\"maxFps\":120,\"maxPixelRate\":3981312000,"
                + "\"widthAlignment\":2,\"heightAlignment\":2}", codec, codec, profile);
        sendJson(String.format(Locale.ROOT, "{\"type\":\"VideoCapabilities\",\"requestId\":\"%s\","
                + "\"capabilities\":{\"requestId\":\"%s\",\"version\":1,\"direction\":\"encode\","
                + "\"operation\":\"%s\",\"transports\":[\"webrtc-rtp-v2\",\"tcp-media-v1\"],\"formats\":[%s],"
                + "\"pixelWidth\":2560,\"pixelHeight\":1440,\"logicalWidth\":2560,\"logicalHeight\":1440,"
                + "\"scale\":1.0}}", id, id, operation, format));
        if (awaitNegotiation("VideoCapabilities") == null) return;
        negotiationId = String.format(Locale.ROOT, "n-%08x", random.nextInt());
        candidate = String.format(Locale.ROOT, "{\"requestId\":\"%s\",\"streamEpoch\":\"1\","
                + "\"negotiationId\":\"%s\",\"operation\":\"%s\",\"codec\":%d,\"profile\":\"%s\","
                + "\"chroma\":\"420\",\"bitDepth\":8,\"width\":%d,\"height\":%d,\"fps\":%d,\"transport\":\"%s\"}",
                id, negotiationId, operation, codec, profile, width, height, fps, transport);
        sendNegotiation("VideoOffer", "");
        String answer = awaitNegotiation("VideoAccept", "VideoReject");
        if (answer == null || answer.contains("VideoReject")) return;
        int from = lines.size();
        connect(new String[0]);
        for (int wait = 0; wait < 300 && !said("received Media Handshake Ready", from); wait++) Thread.sleep(10);
        start(new String[] {"start", Integer.toString(width), Integer.toString(height), words[5],
                transport.equals("webrtc-rtp-v2") ? "rtp" : "", "negotiated"});
    }

    private void sendNegotiation(String type, String reason) throws IOException {
        sendJson(String.format(Locale.ROOT, "{\"type\":\"%s\",\"requestId\":\"%s\",\"streamEpoch\":\"1\","
                + "\"negotiationId\":\"%s\",\"reason\":\"%s\",\"candidate\":%s}", type,
                Long.toUnsignedString(negotiationRequestId), negotiationId, reason, candidate));
    }

    private void sendJson(String json) throws IOException {
        send(control, NEGOTIATION, json.getBytes(StandardCharsets.UTF_8));
        print("sent " + json);
    }

    private String awaitNegotiation(String... types) throws InterruptedException {
        for (String message; (message = negotiation.poll(5, TimeUnit.SECONDS)) != null; ) {
            for (String type : types) {
                if (message.contains("\"type\":\"" + type + "\"")) return message;
            }
        }
        print("no " + String.join(" or ", types) + " arrived");
        return null;
    }

    private void closeRtp() {
        try {
            if (rtpLink != null) rtpLink.close();
            if (rtpServer != null) rtpServer.close();
        } catch (IOException ignored) {
        }
        rtpLink = null;
        rtpServer = null;
    }

    /** Listens where the app's RTP library connects, and tells the app where in an Offer. */
    private void offerRtp(int signalCodec) throws IOException {
        closeRtp();
        rtpServer = new ServerSocket(0, 1, InetAddress.getByName("::1"));
        rtpSession = random.nextLong() | 1L;
        String sdp = "v=0\r\ns=deskjoin-desktop\r\na=x-deskjoin-port:" + rtpServer.getLocalPort() + "\r\n";
        ServerSocket server = rtpServer;
        Thread thread = new Thread(() -> {
            try (Socket link = server.accept()) {
                rtpLink = link;
                print("RTP link connected from " + link.getRemoteSocketAddress());
                DataInputStream input = new DataInputStream(link.getInputStream());
                while (true) {
                    int kind = input.readUnsignedByte();
                    byte[] body = new byte[input.readInt()];
                    input.readFully(body);
                    if (kind == 'K') {
                        print("received Request Key Frame through RTP");
                        keyFrameWanted = true;
                    } else if (kind == 'M' && body.length > 16) {
                        print(pointerInput(java.util.Arrays.copyOfRange(body, 16, body.length), "RTP"));
                    }
                }
            } catch (IOException exception) {
                if (rtpLink != null) print("RTP link ended: " + exception.getMessage());
                rtpLink = null;
            }
        }, "desktop-rtp");
        thread.setDaemon(true);
        thread.start();
        send(control, RTP_SIGNAL, rtpSignal(2, signalCodec, rtpSession, sdp));
        print("sent RTP Offer session=" + Long.toUnsignedString(rtpSession) + " port=" + rtpServer.getLocalPort());
    }

    private void rtpWrite(int kind, byte[] body) throws IOException {
        Socket link = rtpLink;
        if (link == null) throw new IOException("no RTP link");
        synchronized (link) {
            DataOutputStream output = new DataOutputStream(link.getOutputStream());
            output.writeByte(kind);
            output.writeInt(body.length);
            output.write(body);
            output.flush();
        }
    }

    private void send(Socket socket, int type, byte[] payload) throws IOException {
        if (socket == null) throw new IOException("not connected; use connect");
        synchronized (socket) {
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.writeInt(8 + payload.length);
            output.writeInt(type);
            output.write(payload);
            output.flush();
        }
    }

    private void reader(Socket socket, String name) {
        Thread thread = new Thread(() -> {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = input.readInt();
                    int type = input.readInt();
                    byte[] payload = new byte[length - 8];
                    input.readFully(payload);
                    received(socket, type, payload);
                }
            } catch (EOFException exception) {
                print(name + " connection closed by the app");
            } catch (IOException exception) {
                print(name + " connection ended: " + exception.getMessage());
            }
        }, "desktop-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void received(Socket socket, int type, byte[] payload) throws IOException {
        long receiveMicros = micros();
        ByteBuffer little = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer big = ByteBuffer.wrap(payload);
        if (type == COMMAND && payload.length >= 32) {
            int command = little.getInt(8);
            int id = little.getInt(28);
            String name = command < COMMANDS.length ? COMMANDS[command] : "Unknown(" + command + ")";
            if (command == 14 || command == 15) {
                long origin = little.getLong(32);
                print("received " + name + " requestId=" + id + " origin=" + origin
                        + " receive=" + little.getLong(40) + " transmit=" + little.getLong(48));
                if (command == 14) send(control, COMMAND, timeSync(15, id, origin, receiveMicros, micros()));
                return;
            }
            print("received " + name + " requestId=" + id);
            if (command == 10) keyFrameWanted = true;
        } else if (type == HANDSHAKE) {
            print("received Media Handshake " + new String[] {"", "Offer", "Open", "Ready"}[big.getInt(8)]
                    + " session=" + Long.toUnsignedString(big.getLong(12)));
        } else if (type == RTP_SIGNAL) {
            int signal = little.getInt(8);
            int signalCodec = little.getInt(20);
            String sdp = new String(payload, 28, payload.length - 28, StandardCharsets.UTF_8);
            print("received RTP " + SIGNALS[signal] + " codec=" + signalCodec + (sdp.isEmpty() ? "" : " sdp=" + sdp.trim()));
            if (signal == 1) offerRtp(signalCodec);
            if (signal == 4) {
                send(control, RTP_SIGNAL, rtpSignal(4, signalCodec, rtpSession, ""));
                print("sent RTP Ready");
            }
        } else if (type == NEGOTIATION) {
            String json = new String(payload, StandardCharsets.UTF_8);
            print("received " + json);
            negotiation.add(json);
            if (json.contains("\"type\":\"VideoReady\"") && commit) sendNegotiation("VideoCommit", "");
        } else if (type == POINTER) {
            print(pointerInput(payload, "TCP"));
        } else if (type == 3) {
            print("received legacy ping echo bytes=" + payload.length);
        } else {
            print(String.format(Locale.ROOT, "received packet type=0x%08x bytes=%d", type, payload.length));
        }
    }

    private static String pointerInput(byte[] payload, String transport) {
        ByteBuffer big = ByteBuffer.wrap(payload);
        int event = big.getInt(12);
        return String.format(Locale.ROOT, "received Pointer Input via %s sequence=%d event=%s x=%.4f y=%.4f clickCount=%d",
                transport, big.getInt(8), event < POINTER_EVENTS.length ? POINTER_EVENTS[event] : "Unknown",
                big.getInt(16) / 1e6, big.getInt(20) / 1e6, big.getInt(24));
    }

    @Override
    public void close() throws Exception {
        stopStream();
        closeRtp();
        for (java.io.Closeable closeable : new java.io.Closeable[] {control, media, udp}) {
            if (closeable != null) closeable.close();
        }
    }
}
