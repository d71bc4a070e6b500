/*
 * Stand-in for the drone itself (its Wi-Fi camera module and flight controller), which a test
 * machine does not have. Plain Java, no Android classes. It listens on 127.0.0.1 (or the host
 * given) at the ports the app uses:
 *   TCP 8080  the JSON command channel, answered from its own state: a virtual SD card with files,
 *             recording, mirror/flip, camera attributes, version; file lists and downloads are
 *             served on ephemeral side ports named in the replies.
 *   TCP 554   the live video at the rtsp name of streamvideo_res, while the app streams, in a plain
 *             form instead of RTSP/H.264 (the player stand-in lxAVPlayer reads it): after the
 *             request line "PLAY rtsp://host:554/<name> RTSP/1.0" it sends 10 frames a second of
 *             one solid placeholder picture (JPEG), each a header (length int, type 0 JPEG,
 *             key-frame 1, width and height shorts) and the picture followed by the 8-byte
 *             status tail of the camera's key frames: "SN", byte 2 bit0 card present, bit1
 *             recording, bit2 card full, then zeros (byte 7: temperature).
 *   UDP 9001  "[Rt>" packets: cmd 0xE0 from the app carries flight-controller frames; the answers
 *             (acks) and the periodic telemetry go back as cmd 0xD0 to the sender's address, one
 *             frame per datagram, in the frame family chosen at start:
 *     hy      HY frames (DroneProtocol): 0x8B status, 0x8C position, 0x8A/0x83/0x84 replies; it
 *             takes the 17-byte control frame 68 01 0D .. (sticks; keys: take-off, land, return)
 *             and the 0x0A settings frame (limits kept, the altitude its height ceiling; read back in 0x8A).
 *     mjxgps  Mjx-GPS frames (DroneProtocol2): GPSInfo 0x01 (31-byte form), acks [AA cmd 05 sum st].
 *             It keeps the phone position of the app's GPSInfo and the route of UpCruise
 *             0x10..0x15, which it acknowledges once (as 0x10) when all the route's frames are in.
 *     ctrl    non-GPS frames for ActCtrl (CtrlModel): it takes the 17-byte control frame
 *             68 01 0D .. (sticks, trims, command bits: take-off, land, stop, lock, headless,
 *             gyro calibration, flip with its direction, speed level) and sends 7-byte status
 *             frames 88 speed flags status features key xor (flags: bit0 headless, bit2 record,
 *             bit3 low battery; status: 0 landed, 1 gyro calibrating, 2 flying, 3 locked;
 *             features 0x0F: all controls; key 0: no remote key).
 * A small flight model: take-off (Mjx-GPS SetCmd 8, the ctrl or hy take-off bit) raises the
 * height to 1.5 m and the throttle stick climbs/sinks, landing (SetCmd 8 again, the ctrl or hy
 * land bit, or return home) lowers it to the ground; the battery drains
 * while flying; the GPS fix builds up over the first seconds. Mjx-GPS SetCmd codes act once each
 * (the app repeats a code, then releases it with 0): 8 take-off/land, 1 headless, 4 compass
 * calibration (modes 9 then 10), 2 gyro calibration (mode 8); the CtrlCmd lock key starts or stops
 * the motors on the ground (unlocked standby is mode 12) and cuts them in the air. In the air
 * with a GPS fix, SetCircle 0x06 and the time-lapse commands 0x50/0x52/0x54 start an automatic
 * flight (modes 5, 14, 16, 17; acked 0 on the ground) until its exit command, a return or a
 * landing; GpsOnOffCmd 0x20 switches the GPS (off: modes 1 and 0 instead of 2 and 13); PtzCmd
 * 0x1E/0x2E tilts the gimbal and asks its self-check or calibrations.
 * LGC camera ("lgc" before the family): the drone carries an LGC camera instead of the Mjx one.
 * Then neither TCP 8080 nor UDP 9001 is served, but the camera link on TCP LGC_PORT, which the
 * lgPro stand-in connects to: messages both ways are a 2-byte big-endian length and the bytes;
 * the drone's first message is the camera extension it has (JSON), every later one a frame of its
 * flight controller (the family's telemetry and answers, as on UDP); the app's DataForward bytes
 * are the flight-controller frames it sends on UDP otherwise.
 *
 * Run:   java stubs/drone/DroneStandIn.java mjxgps [host]     (or hy / ctrl); Ctrl-C stops it.
 *        java stubs/drone/DroneStandIn.java lgc ctrl [host]   (an LGC camera: lgc ctrl, lgc mjxgps)
 * Tests: DroneStandIn d = new DroneStandIn("127.0.0.1"); d.start(DroneStandIn.Family.MJX_GPS); ... d.stop();
 *        (an LGC camera: d.startLgc(DroneStandIn.Family.CTRL))
 */
package drone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DroneStandIn {
    public enum Family {
        HY, MJX_GPS, CTRL
    }

    public static final int TCP_PORT = 8080;
    public static final int UDP_PORT = 9001;
    public static final int APP_UDP_PORT = 8001;
    /** The two numbers of streamvideo_res "specialval"; the app answers with their folded sum. */
    public static final long STREAM_A = 0x1234;
    public static final long STREAM_B = 0x1FF;
    public static final long SD_TOTAL = 32L * 1024 * 1024 * 1024;
    /** Space the card's file system takes before any file is stored. */
    public static final long SD_OVERHEAD = 64L * 1024 * 1024;
    public static final int PHOTO_SIZE = 96 * 1024;
    public static final int VIDEO_BYTES_PER_SECOND = 128 * 1024;
    public static final double HOME_LAT = 22.5431;
    public static final double HOME_LON = 114.0579;

    private final String host;
    private Family family = Family.MJX_GPS;
    private volatile boolean running = false;
    private ServerSocket tcpServer = null;
    private DatagramSocket udp = null;
    private final List<Socket> clients = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile SocketAddress appAddress = null;
    private int seq = 0;

    // Camera state.
    private final Map<String, Integer> sdFiles = new LinkedHashMap<>();
    private long recordStart = 0;
    private int mirror = 0;
    private int flip = 0;
    private int fileIndex = 0;
    private boolean streaming = false;
    private boolean streamChecked = false;
    private final Map<String, Integer> mediaAttr = new LinkedHashMap<>();

    // Flight state.
    private long startTime = 0;
    private boolean flying = false;
    private boolean landing = false;
    private boolean returning = false;
    private boolean locked = true;
    private boolean headless = false;
    private boolean gpsOn = true;
    // The automatic flight the app started (GPSInfo mode): 5 orbit, 14 time-lapse line, 16
    // time-lapse go-angle, 17 time-lapse round; 0 none.
    private int flightTask = 0;
    // The gimbal: its tilt in degrees (0 level, -90 straight down), the self-checks and
    // calibrations asked, and the key bits of the last PtzCmd.
    private int gimbalPitch = 0;
    private int gimbalChecks = 0;
    private int lastPtzKeys = 0;
    private double height = 0;
    private double north = 0;
    private double east = 0;
    private double battery = 100;
    private double throttle = 0.5;
    private double stickX = 0.5;
    private double stickY = 0.5;
    private int yaw = 0;
    private int fenceHeight = 120;
    private int fenceDistance = 500;
    private int returnHeight = 30;
    private int radius = 10;
    private int distanceSwitch = 0;
    private int lastAckCmd = -1;
    private final List<Integer> ackedCmds = new ArrayList<>();
    private int lastRouteIndex = 0;
    // Mjx-GPS map flight: the phone position of the last GPSInfo 0x01 and the uploaded route.
    private double[] phonePosition = null;
    private final Map<Integer, double[]> waypoints = new java.util.TreeMap<>();
    private int routeFrameCount = 0;
    private final java.util.Set<Integer> routeFrames = new java.util.HashSet<>();
    // Non-GPS (ctrl) state: the last control frame, its command bits, and what they caused.
    private byte[] lastCtrlFrame = null;
    private int lastCtrlBits = 0;
    private int lastFlipDir = 0;
    private int speed = 0;
    private long calibrateUntil = 0;
    private int calibrations = 0;
    // Mjx-GPS: the last SetCmd code, the lock key of the last CtrlCmd, the calibration running.
    private int lastSetCmd = 0;
    private boolean lockKey = false;
    private boolean compassCalibration = false;
    private int lastFlip = 0;

    public DroneStandIn(String host) {
        this.host = host;
        mediaAttr.put("saturation", 50);
        mediaAttr.put("hue", 50);
        mediaAttr.put("brightness", 50);
        mediaAttr.put("contrast", 50);
        mediaAttr.put("specialeffects", 0);
        mediaAttr.put("awb", 0);
        mediaAttr.put("iso", 0);
        mediaAttr.put("resolution", 1);
    }

    public static void main(String[] args) throws Exception {
        boolean lgc = args.length > 0 && args[0].equalsIgnoreCase("lgc");
        if (lgc) {
            args = java.util.Arrays.copyOfRange(args, 1, args.length);
        }
        Family f = parseFamily(args.length > 0 ? args[0] : "mjxgps");
        final DroneStandIn d = new DroneStandIn(args.length > 1 ? args[1] : "127.0.0.1");
        if (lgc) {
            d.startLgc(f);
            System.out.println("drone stand-in (" + f + ", LGC camera) on " + d.host + " tcp " + LGC_PORT);
        } else {
            d.start(f);
            System.out.println("drone stand-in (" + f + ") on " + d.host + " tcp " + TCP_PORT + " udp " + UDP_PORT + " video " + STREAM_PORT);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        Thread.currentThread().join();
    }

    public static Family parseFamily(String name) {
        switch (name.toLowerCase(Locale.ENGLISH)) {
            case "hy":
                return Family.HY;
            case "ctrl":
                return Family.CTRL;
            default:
                return Family.MJX_GPS;
        }
    }

    public synchronized void start(Family f) throws IOException {
        if (running) {
            return;
        }
        family = f;
        startTime = System.currentTimeMillis();
        tcpServer = bindServer(TCP_PORT);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, UDP_PORT));
        running = true;
        spawn("accept", () -> serve(tcpServer, "client", this::clientLoop));
        spawn("udp", this::udpLoop);
        spawn("telemetry", this::telemetryLoop);
        startStream();
    }

    public void stop() {
        List<Thread> ts;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            closeQuietly(tcpServer);
            closeQuietly(streamServer);
            closeQuietly(udp);
            closeQuietly(lgcServer);
            synchronized (clients) {
                for (Socket s : clients) {
                    closeQuietly(s);
                }
                clients.clear();
            }
            ts = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread t : ts) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized List<String> getSdFiles() {
        return new ArrayList<>(sdFiles.keySet());
    }

    public synchronized boolean isRecording() {
        return recordStart != 0;
    }

    public synchronized int getMirror() {
        return mirror;
    }

    public synchronized int getFlip() {
        return flip;
    }

    public synchronized double getHeight() {
        return height;
    }

    public synchronized boolean isFlying() {
        return flying;
    }

    public synchronized boolean isHeadless() {
        return headless;
    }

    /** The gimbal's tilt in degrees: 0 level, -90 straight down. */
    public synchronized int getGimbalPitch() {
        return gimbalPitch;
    }

    /** Gimbal self-checks and calibrations asked with PtzCmd. */
    public synchronized int getGimbalChecks() {
        return gimbalChecks;
    }

    /** Whether the drone flies with its GPS (GpsOnOffCmd 0x20 switches it). */
    public synchronized boolean isGpsOn() {
        return gpsOn;
    }

    /** Sets the battery charge, 0..100 %. */
    public synchronized void setBattery(double percent) {
        battery = percent;
    }

    /** Whether the app answered the stream's check values correctly. */
    public synchronized boolean isStreamChecked() {
        return streamChecked;
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    /** The last control frame received: non-GPS 68 01 .., or Mjx-GPS CtrlCmd AA 1C .. (null: none). */
    public synchronized byte[] getLastCtrlFrame() {
        return lastCtrlFrame == null ? null : lastCtrlFrame.clone();
    }

    /** Calibrations asked: the ctrl gyro bit, or Mjx-GPS SetCmd 4 (compass) and 2 (gyro). */
    public synchronized int getCalibrations() {
        return calibrations;
    }

    /** Direction code of the last flip done (CtrlModel ROLL_*; 0: none yet). */
    public synchronized int getLastFlip() {
        return lastFlip;
    }

    /** Number of the last frame command acknowledged (-1 none). */
    public synchronized int getLastAckCmd() {
        return lastAckCmd;
    }

    /** {fence height, fence distance, return height, orbit radius} in metres, as the app last set them. */
    public synchronized int[] getFence() {
        return new int[]{fenceHeight, fenceDistance, returnHeight, radius};
    }

    /** A camera attribute ("resolution", "specialeffects", "brightness", ...) as last set. */
    public synchronized int getMediaAttr(String key) {
        return mediaAttr.get(key);
    }

    /** Numbers of all frame commands acknowledged, in order. */
    public synchronized List<Integer> getAckedCmds() {
        return new ArrayList<>(ackedCmds);
    }

    /** {latitude, longitude} of the phone from the last Mjx-GPS GPSInfo the app sent (null: none). */
    public synchronized double[] getPhonePosition() {
        return phonePosition == null ? null : phonePosition.clone();
    }

    /** The Mjx-GPS route uploaded with UpCruise 0x10..0x15, as {latitude, longitude} in order. */
    public synchronized List<double[]> getWaypoints() {
        return new ArrayList<>(waypoints.values());
    }

    private void spawn(String name, Runnable r) {
        Thread t = new Thread(r, "drone-" + name);
        t.setDaemon(true);
        synchronized (this) {
            threads.add(t);
        }
        t.start();
    }

    // ---------------------------------------------------------------- TCP command channel

    private ServerSocket bindServer(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    /**
     * Accepts connections on server until it closes; each is handled on a thread of its own and
     * closed when its handler returns.
     */
    private void serve(ServerSocket server, String name, java.util.function.Consumer<Socket> handler) {
        while (running) {
            try {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                synchronized (clients) {
                    clients.add(s);
                }
                spawn(name, () -> {
                    try {
                        handler.accept(s);
                    } finally {
                        closeQuietly(s);
                        synchronized (clients) {
                            clients.remove(s);
                        }
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void clientLoop(Socket s) {
        if (appAddress == null) {
            // Until the app sends a datagram, telemetry goes to its fixed port on the address of
            // its command connection.
            appAddress = new InetSocketAddress(s.getInetAddress(), APP_UDP_PORT);
        }
        StringBuilder pending = new StringBuilder();
        byte[] buf = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int n;
            while (running && (n = in.read(buf)) >= 0) {
                pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                int depth = 0;
                int start = -1;
                int consumed = 0;
                for (int i = 0; i < pending.length(); i++) {
                    char c = pending.charAt(i);
                    if (c == '{') {
                        if (depth++ == 0) {
                            start = i;
                        }
                    } else if (c == '}' && depth > 0 && --depth == 0) {
                        String reply = handleCommand(parseJson(pending.substring(start, i + 1)));
                        if (reply != null) {
                            synchronized (out) {
                                out.write(reply.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            }
                        }
                        consumed = i + 1;
                    }
                }
                pending.delete(0, consumed);
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized String handleCommand(Map<String, String> cmd) {
        String type = cmd.get("type");
        if (type == null) {
            return null;
        }
        switch (type) {
            case "synctime":
                return json("synctime_res");
            case "getversioninfo":
                return "{\"type\":\"getversioninfo\",\"firmware\":2,\"curmodel\":\"5G_B2\"}";
            case "getdeviceparameter":
                return "{\"type\":\"getdeviceparameter_res\",\"fwversion\":\"1.0.3\",\"ptz\":0}";
            case "getvideostatus":
                return String.format(Locale.ENGLISH, "{\"type\":\"getvideostatus_res\",\"wdr\":0,\"mirror\":%d,\"flip\":%d,"
                        + "\"width\":1280,\"height\":720,\"fps\":25,\"bitrate\":4000,\"resolution\":%d,\"capability\":1,"
                        + "\"gop\":25,\"subStatus\":0}", mirror, flip, mediaAttr.get("resolution"));
            case "getsdspace": {
                double totalGb = SD_TOTAL / (1024.0 * 1024 * 1024);
                double usedPct = usedBytes() * 100.0 / SD_TOTAL;
                return String.format(Locale.ENGLISH, "{\"type\":\"getsdspace_res\",\"errorcode\":0,\"totalspace\":%d,"
                                + "\"totalspace_decimals\":%.2f,\"sdspace\":%d,\"sdspace_decimals\":%.2f}",
                        (int) totalGb, totalGb - (int) totalGb, (int) usedPct, usedPct - (int) usedPct);
            }
            case "getmediaattr": {
                StringBuilder sb = new StringBuilder("{\"type\":\"getmediaattr_res\"");
                for (Map.Entry<String, Integer> e : mediaAttr.entrySet()) {
                    sb.append(",\"").append(e.getKey()).append("\":").append(e.getValue());
                }
                return sb.append('}').toString();
            }
            case "setmediaattr":
                for (String key : mediaAttr.keySet()) {
                    int v = toInt(cmd.get(key), -1);
                    if (v != -1) {
                        mediaAttr.put(key, v);
                    }
                }
                return json("setmediaattr_res");
            case "streamvideo":
                streaming = true;
                return "{\"type\":\"streamvideo_res\",\"rtspname\":\"" + STREAM_NAME + "\",\"specialval\":\"" + STREAM_A + "/" + STREAM_B + "\"}";
            case "sendfontfile":
                streaming = false;
                return json("sendfontfile_res");
            case "takepicture": {
                if (usedBytes() + PHOTO_SIZE > SD_TOTAL) {
                    return "{\"type\":\"takepicture_res\",\"result\":-1}";
                }
                String name = newFileName("IMG", "jpg");
                sdFiles.put(name, PHOTO_SIZE);
                return "{\"type\":\"takepicture_res\",\"result\":0,\"filename\":\"" + name + "\"}";
            }
            case "setrecordstatus": {
                int status = toInt(cmd.get("status"), 0);
                if (status == 1 && recordStart == 0) {
                    recordStart = System.currentTimeMillis();
                } else if (status == 0 && recordStart != 0) {
                    long secs = Math.max(1, (System.currentTimeMillis() - recordStart) / 1000);
                    recordStart = 0;
                    sdFiles.put(newFileName("VID", "mp4"), (int) (secs * VIDEO_BYTES_PER_SECOND));
                }
                return "{\"type\":\"setrecordstatus_res\",\"status\":" + (recordStart != 0 ? 1 : 0) + "}";
            }
            case "setmirror":
                mirror = toInt(cmd.get("status"), 0);
                return "{\"type\":\"setmirror_res\",\"status\":" + mirror + "}";
            case "setflip":
                flip = toInt(cmd.get("status"), 0);
                return "{\"type\":\"setflip_res\",\"status\":" + flip + "}";
            case "setsdformat":
                sdFiles.clear();
                recordStart = 0;
                return "{\"type\":\"setsdformat_res\",\"result\":0}";
            case "deletefile": {
                String name = cmd.get("filename");
                boolean found = name != null && sdFiles.remove(name) != null;
                return "{\"type\":\"deletefile_res\",\"filename\":\"" + name + "\",\"result\":" + (found ? 0 : -1) + "}";
            }
            case "getindexfile":
                return "{\"type\":\"getindexfile_res\",\"port\":" + serveOnce(listingBytes(), false) + "}";
            case "getvideolist":
                return "{\"type\":\"getvideolist_res\",\"count\":" + sdFiles.size() + "}";
            case "downloadfile": {
                String name = cmd.get("filename");
                Integer size = name == null ? null : sdFiles.get(name);
                if (size == null) {
                    return "{\"type\":\"downloadfile_res\",\"port\":0,\"filesize\":0}";
                }
                int pos = Math.max(0, Math.min(size, toInt(cmd.get("pos"), 0)));
                byte[] data = fileContent(name, size, pos);
                return "{\"type\":\"downloadfile_res\",\"port\":" + serveOnce(data, true) + ",\"filesize\":" + data.length + "}";
            }
            case "downloadfilefinish":
                return "{\"type\":\"downloadfilefinish_res\",\"filename\":\"" + cmd.get("filename") + "\"}";
            case "NoUdpData":
                return json("NoUdpData_ret");
            case "streamcheck":
                streamChecked = String.valueOf(foldSum(STREAM_A) + foldSum(STREAM_B)).equals(cmd.get("val"));
                return null;
            default:
                return json(type + "_res");
        }
    }

    private long usedBytes() {
        long used = SD_OVERHEAD;
        for (int size : sdFiles.values()) {
            used += size;
        }
        if (recordStart != 0) {
            used += (System.currentTimeMillis() - recordStart) / 1000 * VIDEO_BYTES_PER_SECOND;
        }
        return used;
    }

    private String newFileName(String prefix, String ext) {
        fileIndex++;
        String ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
        return String.format(Locale.ENGLISH, "%s_%s_%03d.%s", prefix, ts, fileIndex, ext);
    }

    /** The card listing: a 4-byte big-endian length, then one "name,size" line per file. */
    private byte[] listingBytes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : sdFiles.entrySet()) {
            sb.append(e.getKey()).append(',').append(e.getValue()).append('\n');
        }
        if (sb.length() == 0) {
            sb.append('\n');
        }
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[text.length + 4];
        putIntBE(out, 0, text.length);
        System.arraycopy(text, 0, out, 4, text.length);
        return out;
    }

    /** Content of a card file from pos on: a photo is the streamed picture (zeros after it), a video a fixed pattern. */
    private byte[] fileContent(String name, int size, int pos) {
        if (name.endsWith(".jpg")) {
            return java.util.Arrays.copyOfRange(java.util.Arrays.copyOf(framePicture, size), pos, size);
        }
        byte[] data = new byte[size - pos];
        int seed = name.hashCode();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (seed + (pos + i) * 31);
        }
        return data;
    }

    /**
     * Opens an ephemeral port that sends data to the first client and closes. A download is
     * preceded by a 4-byte header (the big-endian length), sent in the same write as the data.
     */
    private int serveOnce(final byte[] data, final boolean header) {
        try {
            final ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress(host, 0));
            ss.setSoTimeout(10000);
            spawn("side", () -> {
                try (ServerSocket server = ss; Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    byte[] payload = data;
                    if (header) {
                        payload = new byte[data.length + 4];
                        putIntBE(payload, 0, data.length);
                        System.arraycopy(data, 0, payload, 4, data.length);
                    }
                    out.write(payload);
                    out.flush();
                } catch (IOException ignored) {
                }
            });
            return ss.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- live video (the RTSP port)

    public static final int STREAM_PORT = 554;
    /** The rtsp name given in streamvideo_res. */
    public static final String STREAM_NAME = "live";
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 360;
    public static final int FRAME_INTERVAL_MS = 100;
    /** The placeholder picture's colour (RGB), a teal unlike the app's own backgrounds. */
    public static final int FRAME_COLOR = 0x2E8B7A;

    private ServerSocket streamServer = null;
    private byte[] framePicture = null;

    private void startStream() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] row = new int[FRAME_WIDTH];
        java.util.Arrays.fill(row, FRAME_COLOR);
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            img.setRGB(0, y, FRAME_WIDTH, 1, row, 0, FRAME_WIDTH);
        }
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        framePicture = jpeg.toByteArray();
        streamServer = bindServer(STREAM_PORT);
        spawn("stream", () -> serve(streamServer, "viewer", this::streamLoop));
    }

    /** Serves the stream the request line names while the app streams (until sendfontfile). */
    private void streamLoop(Socket s) {
        try {
            InputStream in = s.getInputStream();
            StringBuilder request = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                request.append((char) c);
            }
            String[] parts = request.toString().trim().split(" ");
            if (parts.length < 2 || !parts[0].equals("PLAY") || !parts[1].endsWith("/" + STREAM_NAME)) {
                return;
            }
            java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
            while (running) {
                byte[] tail;
                synchronized (this) {
                    if (!streaming) {
                        return;
                    }
                    tail = statusTail();
                }
                out.writeInt(framePicture.length + tail.length);
                out.writeByte(0);
                out.writeByte(1);
                out.writeShort(FRAME_WIDTH);
                out.writeShort(FRAME_HEIGHT);
                out.write(framePicture);
                out.write(tail);
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The 8-byte status tail of a key frame, from the card's state. */
    private byte[] statusTail() {
        byte[] t = new byte[8];
        t[0] = 0x53;
        t[1] = 0x4E;
        t[2] = (byte) (1 | (recordStart != 0 ? 2 : 0) | (usedBytes() + PHOTO_SIZE > SD_TOTAL ? 4 : 0));
        return t;
    }

    // ---------------------------------------------------------------- UDP flight-controller channel

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                int len = p.getLength();
                if (len < 12 || buf[0] != '[' || buf[1] != 'R' || buf[2] != 't' || buf[3] != '>') {
                    continue;
                }
                if ((checksum(buf, len) & 0xFF) != (buf[10] & 0xFF)) {
                    continue;
                }
                appAddress = p.getSocketAddress();
                int cmd = (buf[8] & 0xFF) | (buf[9] & 0xFF) << 8;
                if (cmd == 0xE0) {
                    byte[] frame = new byte[len - 12];
                    System.arraycopy(buf, 12, frame, 0, frame.length);
                    handleFrame(frame);
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void telemetryLoop() {
        long last = System.currentTimeMillis();
        int tick = 0;
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            List<byte[]> frames = new ArrayList<>();
            synchronized (this) {
                step((now - last) / 1000.0);
                last = now;
                switch (family) {
                    case MJX_GPS:
                        frames.add(gpsInfoFrame());
                        break;
                    case HY:
                        frames.add(hyFrame(0x8B, hyStatus()));
                        if (tick % 2 == 0) {
                            frames.add(hyFrame(0x8C, hyPosition()));
                        }
                        break;
                    case CTRL:
                        if (tick % 2 == 0) {
                            frames.add(ctrlStatusFrame());
                        }
                        break;
                }
            }
            tick++;
            for (byte[] f : frames) {
                sendFrame(f);
            }
        }
    }

    /** Advances the flight model by dt seconds. */
    private void step(double dt) {
        if (flying) {
            battery = Math.max(0, battery - dt * 0.1);
            if (landing || returning && Math.hypot(north, east) < 1) {
                height = Math.max(0, height - dt * 0.8);
                if (height == 0) {
                    flying = false;
                    landing = false;
                    returning = false;
                    locked = true;
                }
            } else if (returning) {
                double d = Math.hypot(north, east);
                double k = Math.max(0, d - dt * 5) / d;
                north *= k;
                east *= k;
                height = Math.min(Math.max(height, returnHeight), height + dt * 2);
            } else {
                height = Math.max(0.3, Math.min(fenceHeight, height + (throttle - 0.5) * 4 * dt));
                if (height < 1.5 && throttle >= 0.45) {
                    height = Math.min(1.5, height + dt * 1.0);
                }
                north += (stickY - 0.5) * 10 * dt;
                east += (stickX - 0.5) * 10 * dt;
            }
        }
    }

    private void takeOffOrLand() {
        flightTask = 0;
        if (!flying) {
            flying = true;
            landing = false;
            locked = false;
            height = Math.max(height, 0.1);
        } else {
            landing = true;
        }
    }

    private int satellites() {
        return (int) Math.min(14, (System.currentTimeMillis() - startTime) / 700);
    }

    private void handleFrame(byte[] f) {
        if (f.length < 4) {
            return;
        }
        List<byte[]> replies = new ArrayList<>();
        synchronized (this) {
            if ((f[0] & 0xFF) == 0xAA) {
                handleMjxGps(f, replies);
            } else if ((f[0] & 0xFF) == 0x68) {
                handleHyCtrl(f, replies);
            }
        }
        for (byte[] r : replies) {
            sendFrame(r);
        }
    }

    /** Mjx-GPS frames: AA cmd len sum payload. */
    private void handleMjxGps(byte[] f, List<byte[]> replies) {
        if (f.length < 5 || (f[2] & 0xFF) != f.length || (sum(f) & 0xFF) != (f[3] & 0xFF)) {
            return;
        }
        int cmd = f[1] & 0xFF;
        int v = f[4] & 0xFF;
        int status = 1;
        switch (cmd) {
            case 0x01:
                // The phone's position (flag 3: none): no answer.
                if (f.length >= 16 && f[15] != 3) {
                    phonePosition = new double[]{readIntLE(f, 4) / 1e7, readIntLE(f, 8) / 1e7};
                }
                return;
            case 0x1C:
                if (f.length >= 9) {
                    lastCtrlFrame = f.clone();
                    stickX = (f[4] & 0xFF) / 256.0;
                    stickY = (f[5] & 0xFF) / 256.0;
                    throttle = (f[6] & 0xFF) / 256.0;
                    yaw = (int) (((f[7] & 0xFF) / 256.0 - 0.5) * 360);
                    if ((f[8] & 4) != 0) {
                        // Emergency stop.
                        flying = false;
                        height = 0;
                    }
                    boolean key = (f[8] & 1) != 0;
                    if (key && !lockKey) {
                        if (flying) {
                            flying = false;
                            landing = false;
                            returning = false;
                            height = 0;
                            locked = true;
                        } else {
                            locked = !locked;
                        }
                    }
                    lockKey = key;
                }
                return;
            case 0x1D:
                // 0 releases the previous code; every code is acknowledged.
                if (v != lastSetCmd) {
                    if (v == 8) {
                        takeOffOrLand();
                    } else if (v == 1) {
                        headless = !headless;
                    } else if ((v == 4 || v == 2) && !flying) {
                        calibrations++;
                        compassCalibration = v == 4;
                        calibrateUntil = System.currentTimeMillis() + (v == 4 ? 2000 : 1000);
                    }
                }
                lastSetCmd = v;
                break;
            case 0x02:
                if (f.length >= 8) {
                    // The long GPSInfo sent here makes the app use the long layout: [4] return
                    // height, [5] fence height.
                    returnHeight = f[4] & 0xFF;
                    fenceHeight = Math.max(1, f[5] & 0xFF);
                    fenceDistance = readShortLE(f, 6);
                }
                break;
            case 0x03:
                radius = readShortLE(f, 4);
                break;
            case 0x04:
                status = satellites() >= 7 ? 2 : 0;
                break;
            case 0x06:
            case 0x50:
            case 0x52:
            case 0x54:
                // Orbit and time-lapse flights need the drone in the air with a GPS fix.
                status = flying && gpsOn && satellites() >= 7 ? 1 : 0;
                if (status == 1) {
                    flightTask = cmd == 0x06 ? 5 : cmd == 0x50 ? 14 : cmd == 0x52 ? 16 : 17;
                }
                break;
            case 0x07:
            case 0x51:
            case 0x53:
            case 0x55:
                flightTask = 0;
                break;
            case 0x16:
                returning = flying;
                flightTask = 0;
                break;
            case 0x17:
                returning = false;
                break;
            case 0x18:
            case 0x19:
            case 0x1A:
                status = v;
                break;
            case 0x20:
                gpsOn = v == 1;
                status = v;
                break;
            case 0x1E:
            case 0x2E:
                // 6 bytes: [4] bit5 self-check, [5] tilt speed; 7 bytes: [6] one key, 1 up, 2 down,
                // 0, 5 and 6 calibrations. Keys act when they appear; no answer.
                int keys = f.length == 7 ? (f[6] & 0xFF) << 8 : (f[4] & 0x20);
                int tilt = f.length == 7 ? ((keys & 0x200) != 0 ? 1 : (keys & 0x400) != 0 ? -1 : 0) : Integer.signum(f[5]);
                gimbalPitch = Math.max(-90, Math.min(0, gimbalPitch + 5 * tilt));
                if ((keys & ~lastPtzKeys & 0x6120) != 0) {
                    gimbalChecks++;
                }
                lastPtzKeys = keys;
                return;
            default:
                if (cmd >= 0x10 && cmd <= 0x15) {
                    // Frame k holds route points 3k.. (frame 0 starts with the frame count). The
                    // route is acknowledged once, with CMD 0x10, when all its frames are in: the
                    // app drops its queued route frames on the first answer.
                    int k = cmd - 0x10;
                    int off = k == 0 ? 5 : 4;
                    if (k == 0) {
                        routeFrameCount = f[4] & 0xFF;
                        waypoints.keySet().removeIf(i -> i >= 3 * routeFrameCount);
                    }
                    for (int i = 0; off + 8 <= f.length; i++, off += 8) {
                        waypoints.put(3 * k + i, new double[]{readIntLE(f, off) / 1e7, readIntLE(f, off + 4) / 1e7});
                    }
                    routeFrames.add(k);
                    for (int i = 0; i < routeFrameCount; i++) {
                        if (!routeFrames.contains(i)) {
                            return;
                        }
                    }
                    if (routeFrameCount == 0) {
                        return;
                    }
                    routeFrames.clear();
                    cmd = 0x10;
                }
                break;
        }
        lastAckCmd = cmd;
        ackedCmds.add(cmd);
        replies.add(mjxFrame(cmd, new byte[]{(byte) status}));
    }

    /** HY and non-GPS control frames: 68 cmd len payload xor. */
    private void handleHyCtrl(byte[] f, List<byte[]> replies) {
        if (f.length != (f[2] & 0xFF) + 4 || xor(f, 1, f.length - 1) != f[f.length - 1]) {
            return;
        }
        int cmd = f[1] & 0xFF;
        switch (cmd) {
            case 0x01:
                if (family == Family.CTRL) {
                    handleCtrl(f);
                } else if (f.length >= 17) {
                    stickX = (f[3] & 0xFF) / 255.0;
                    stickY = (f[4] & 0xFF) / 255.0;
                    throttle = (f[5] & 0xFF) / 255.0;
                    yaw = (int) (((f[6] & 0xFF) / 255.0 - 0.5) * 360);
                    // The app holds a key about a second: [9] bit0 take-off, [8] bit7 land,
                    // [9] bit3 return home (again: cancel). Each acts when it appears.
                    int bits = (f[8] & 0x80) << 1 | (f[9] & 0x09);
                    int rising = bits & ~lastCtrlBits;
                    lastCtrlBits = bits;
                    if ((rising & 0x01) != 0 && !flying || (rising & 0x100) != 0 && flying) {
                        takeOffOrLand();
                    }
                    if ((rising & 0x08) != 0 && flying) {
                        returning = !returning;
                        flightTask = 0;
                    }
                }
                return;
            case 0x03:
                lastAckCmd = cmd;
                replies.add(hyFrame(0x83, new byte[]{1}));
                return;
            case 0x04:
                lastAckCmd = cmd;
                lastRouteIndex = f.length > 11 ? f[11] & 0x1F : lastRouteIndex + 1;
                replies.add(hyFrame(0x84, new byte[]{(byte) lastRouteIndex}));
                return;
            case 0x0A:
                lastAckCmd = cmd;
                boolean read = true;
                for (int i = 3; i < f.length - 1; i++) {
                    read &= f[i] == 0;
                }
                if (!read && f.length >= 18) {
                    // The settings frame's slots: switch, return height, radius, altitude, distance.
                    distanceSwitch = f[3] & 7;
                    returnHeight = f[11] & 0xFF;
                    radius = (f[12] & 0xFF) | (f[13] & 3) << 8;
                    fenceHeight = (f[14] >> 5 & 7) | (f[15] & 0x7F) << 3;
                    fenceDistance = (f[15] >> 7 & 1) | (f[16] & 0xFF) << 1 | (f[17] & 7) << 9;
                }
                replies.add(hyFrame(0x8A, hyFlyInfo()));
                return;
            default:
                // 0x02 position, 0x0B switch/keepalive: no answer.
        }
    }

    /**
     * Non-GPS control frame (CtrlModel layout): the sticks, the speed level and headless as they
     * are; take-off, land, lock, gyro calibration and a flip direction act when they appear, stop
     * cuts the motors while it is set.
     */
    private void handleCtrl(byte[] f) {
        if (f.length < 17) {
            return;
        }
        lastCtrlFrame = f.clone();
        stickX = (f[3] & 0xFF) / 255.0;
        stickY = (f[4] & 0xFF) / 255.0;
        throttle = (f[5] & 0xFF) / 255.0;
        yaw = (int) (((f[6] & 0xFF) / 255.0 - 0.5) * 360);
        int bits = (f[8] & 0xF0) << 4 | (f[9] & 0xFF);
        int rising = bits & ~lastCtrlBits;
        lastCtrlBits = bits;
        headless = (f[9] & 0x01) != 0;
        speed = f[10] >> 4 & 3;
        if ((rising & 0x100) != 0 && !flying || (rising & 0x200) != 0 && flying) {
            takeOffOrLand();
        }
        if ((bits & 0x400) != 0 && flying) {
            flying = false;
            landing = false;
            height = 0;
            locked = true;
        }
        if ((rising & 0x800) != 0 && !flying) {
            locked = !locked;
        }
        if ((rising & 0x02) != 0 && !flying) {
            calibrations++;
            calibrateUntil = System.currentTimeMillis() + 1000;
        }
        int dir = (bits & 0x04) != 0 ? f[11] & 7 : 0;
        if (dir != 0 && lastFlipDir == 0 && flying) {
            lastFlip = dir;
        }
        lastFlipDir = dir;
    }

    // ---------------------------------------------------------------- LGC camera link

    public static final int LGC_PORT = 7070;
    private ServerSocket lgcServer = null;
    private volatile OutputStream lgcOut = null;

    /** Starts the drone of family f with an LGC camera: the camera link instead of TCP 8080 and UDP 9001. */
    public synchronized void startLgc(Family f) throws IOException {
        if (running) {
            return;
        }
        family = f;
        startTime = System.currentTimeMillis();
        lgcServer = bindServer(LGC_PORT);
        running = true;
        spawn("lgc", () -> serve(lgcServer, "lgc-client", this::lgcClientLoop));
        spawn("telemetry", this::telemetryLoop);
    }

    /**
     * One camera link: the camera extension first (the app flies through the camera; on the
     * non-GPS drones the remote relays, so the app offers the lock instead of the flip), then
     * the flight controller's frames both ways.
     */
    private void lgcClientLoop(Socket s) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String ext = "{\"Contrler\":1,\"Ptz\":0,\"RelayRc\":" + (family == Family.CTRL ? 1 : 0) + ",\"B2p5k\":0}";
            writeLgc(out, ext.getBytes(StandardCharsets.UTF_8));
            lgcOut = out;
            while (running) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                handleFrame(frame);
            }
        } catch (IOException ignored) {
        }
    }

    private void sendLgc(byte[] frame) {
        OutputStream out = lgcOut;
        if (out != null && running) {
            try {
                writeLgc(out, frame);
            } catch (IOException ignored) {
            }
        }
    }

    private static void writeLgc(OutputStream out, byte[] data) throws IOException {
        byte[] p = new byte[data.length + 2];
        p[0] = (byte) (data.length >> 8);
        p[1] = (byte) data.length;
        System.arraycopy(data, 0, p, 2, data.length);
        synchronized (out) {
            out.write(p);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- frames

    /** Mjx-GPS GPSInfo, the 31-byte form. */
    private byte[] gpsInfoFrame() {
        byte[] p = new byte[27];
        int sats = satellites();
        double lat = HOME_LAT + north / 111320.0;
        double lon = HOME_LON + east / (111320.0 * Math.cos(Math.toRadians(HOME_LAT)));
        putIntLE(p, 0, (int) Math.round(lat * 1e7));
        putIntLE(p, 4, (int) Math.round(lon * 1e7));
        putShortLE(p, 8, (int) Math.round(height));
        putShortLE(p, 10, (int) Math.round(Math.hypot(north, east)));
        p[12] = (byte) returnHeight;
        p[13] = (byte) Math.min(255, fenceHeight);
        putShortLE(p, 14, fenceDistance);
        p[16] = (byte) radius;
        int mode;
        long calibrating = calibrateUntil - System.currentTimeMillis();
        if (!flying && calibrating > 0) {
            mode = compassCalibration ? (calibrating > 1000 ? 9 : 10) : 8;
        } else if (!flying) {
            mode = locked ? (sats >= 7 && gpsOn ? 13 : 0) : 12;
        } else if (returning) {
            mode = 3;
        } else if (landing) {
            mode = 11;
        } else {
            mode = flightTask != 0 ? flightTask : sats >= 7 && gpsOn ? 2 : 1;
        }
        p[17] = (byte) mode;
        p[18] = (byte) Math.round(74 + battery / 100.0 * 10);
        p[19] = (byte) (sats | (sats >= 7 ? 0x20 : 0) | (sats < 7 ? 0x40 : 0));
        p[20] = (byte) ((battery < 20 ? 1 : 0) | (battery < 10 ? 2 : 0));
        p[21] = (byte) (4 << 4);
        p[22] = 0;
        p[23] = (byte) (flying ? (height < 1.0 && !landing ? 0x08 : 0x88) : 0);
        putShortLE(p, 24, yaw);
        p[26] = (byte) (headless ? 1 : 0);
        return mjxFrame(0x01, p);
    }

    private byte[] hyStatus() {
        byte[] p = new byte[14];
        int sats = satellites();
        p[6] = (byte) ((sats >= 7 ? 1 : 0) | 2 | (flying ? 4 : 0) | (flying ? 8 : 0) | (battery < 20 ? 32 : 0));
        p[7] = (byte) ((int) battery & 0x7F);
        // The low-battery level: 1 low, 2 so low that the drone comes back.
        p[8] = (byte) ((battery < 10 ? 2 : battery < 20 ? 1 : 0) << 6);
        // Speed mode: 0 on the ground, 1 taking off, 2 flying.
        int speedMode = !flying ? 0 : height < 1.0 && !landing ? 1 : 2;
        p[9] = (byte) (1 | speedMode << 3 | (flying ? 3 : 0) << 5);
        // GPS status 1 and the return flag while returning; bit 4: the compass is calibrated.
        p[10] = (byte) ((returning ? 1 << 1 | 0x40 : 0) | 0x10);
        // Landing, the gyro ok, the satellites, hovering.
        p[11] = (byte) ((flying && landing ? 1 : 0) | 2 | Math.min(31, sats) << 2 | (flying && !landing ? 0x80 : 0));
        // RC signal 100; GPS state 1 (on) or 0 (off), its two bits across [12] and [13].
        p[12] = (byte) (100 | (gpsOn ? 0x80 : 0));
        p[13] = 0;
        return p;
    }

    private byte[] hyPosition() {
        byte[] p = new byte[13];
        double lat = HOME_LAT + north / 111320.0;
        double lon = HOME_LON + east / (111320.0 * Math.cos(Math.toRadians(HOME_LAT)));
        putIntLE(p, 0, (int) Math.round(lon * 1e7));
        putIntLE(p, 4, (int) Math.round(lat * 1e7));
        int alt = (int) Math.round(height * 10) + 1000;
        p[8] = (byte) alt;
        p[9] = (byte) (alt >> 8 & 0xF);
        // The distance from home in tenths, 13 bits: bits 0-3 in [9]'s high nibble, 4-11 in [10], 12 in [11].
        int d = (int) Math.round(Math.hypot(north, east) * 10);
        p[9] |= (byte) ((d & 0xF) << 4);
        p[10] = (byte) (d >> 4);
        p[11] = (byte) (d >> 12 & 1);
        p[12] = (byte) (yaw * 10 / 360);
        return p;
    }

    private byte[] hyFlyInfo() {
        byte[] p = new byte[13];
        p[0] = (byte) distanceSwitch;
        p[8] = (byte) fenceHeight;
        p[9] = (byte) ((fenceHeight >> 8 & 3) | (fenceDistance & 0x3F) << 2);
        p[10] = (byte) ((fenceDistance >> 6 & 0x3F) | (returnHeight & 3) << 6);
        p[11] = (byte) (returnHeight >> 2 & 0x3F | (radius & 3) << 6);
        p[12] = (byte) (radius >> 2 & 0x3F);
        return p;
    }

    private byte[] ctrlStatusFrame() {
        byte[] f = new byte[7];
        f[0] = (byte) 0x88;
        f[1] = (byte) speed;
        f[2] = (byte) ((headless ? 1 : 0) | (recordStart != 0 ? 4 : 0) | (battery < 20 ? 8 : 0));
        f[3] = (byte) (System.currentTimeMillis() < calibrateUntil ? 1 : flying ? 2 : locked ? 3 : 0);
        f[4] = 0x0F;
        f[5] = 0;
        f[6] = xor(f, 1, 6);
        return f;
    }

    private static byte[] mjxFrame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        f[2] = (byte) f.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[3] = (byte) sum(f);
        return f;
    }

    private static byte[] hyFrame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = 0x58;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = xor(f, 1, f.length - 1);
        return f;
    }

    /** Wraps one frame into a "[Rt>" packet, cmd 0xD0, and sends it to the app. */
    private void sendFrame(byte[] frame) {
        if (lgcServer != null) {
            sendLgc(frame);
            return;
        }
        SocketAddress to = appAddress;
        if (to == null || !running) {
            return;
        }
        byte[] p = new byte[frame.length + 12];
        p[0] = '[';
        p[1] = 'R';
        p[2] = 't';
        p[3] = '>';
        p[4] = (byte) p.length;
        p[5] = (byte) (p.length >> 8);
        p[6] = 1;
        synchronized (this) {
            p[7] = (byte) (seq++);
        }
        p[8] = (byte) 0xD0;
        p[9] = 0;
        System.arraycopy(frame, 0, p, 12, frame.length);
        p[10] = (byte) checksum(p, p.length);
        try {
            udp.send(new DatagramPacket(p, p.length, to));
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- helpers

    /** "[Rt>" checksum: all bytes but byte 10 summed, carries folded, inverted. */
    private static int checksum(byte[] p, int len) {
        int s = 0;
        for (int i = 0; i < len; i++) {
            if (i != 10) {
                s += p[i] & 0xFF;
            }
        }
        while ((s >> 8) != 0) {
            s = (s & 0xFF) + (s >> 8);
        }
        return ~s & 0xFF;
    }

    /** Mjx-GPS frame sum: all bytes but 0 and 3. */
    private static int sum(byte[] f) {
        int s = 0;
        for (int i = 1; i < f.length; i++) {
            if (i != 3) {
                s += f[i] & 0xFF;
            }
        }
        return s & 0xFF;
    }

    private static byte xor(byte[] f, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= f[i];
        }
        return x;
    }

    private static void putIntLE(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putIntBE(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    private static void putShortLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static short readShortLE(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
    }

    /** Sum of the steps of folding x: x = (x & 0xFF) + (x >> 8) while x >> 8 != 0. */
    private static long foldSum(long x) {
        long sum = 0;
        while (x >> 8 != 0) {
            x = (x & 0xFF) + (x >> 8);
            sum += x;
        }
        return sum;
    }

    private static String json(String type) {
        return "{\"type\":\"" + type + "\"}";
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Reads a flat JSON object of strings and numbers into a map of their texts. */
    static Map<String, String> parseJson(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        int i = text.indexOf('{') + 1;
        while (i > 0 && i < text.length()) {
            int k1 = text.indexOf('"', i);
            if (k1 < 0) {
                break;
            }
            int k2 = text.indexOf('"', k1 + 1);
            int colon = text.indexOf(':', k2);
            if (k2 < 0 || colon < 0) {
                break;
            }
            String key = text.substring(k1 + 1, k2);
            int v = colon + 1;
            while (v < text.length() && Character.isWhitespace(text.charAt(v))) {
                v++;
            }
            String value;
            if (v < text.length() && text.charAt(v) == '"') {
                int end = text.indexOf('"', v + 1);
                value = text.substring(v + 1, end);
                i = end + 1;
            } else {
                int end = v;
                while (end < text.length() && ",}".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                value = text.substring(v, end).trim();
                i = end;
            }
            m.put(key, value);
            i = text.indexOf(',', i) + 1;
        }
        return m;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
