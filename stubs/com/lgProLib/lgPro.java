/*
 * Stand-in for com.lgProLib.lgPro, the maker's native (JNI) LGC camera protocol stack, which
 * cannot be had (its wire protocol and device address live inside the .so). Connect() keeps a
 * link to an LGC device at the address of the system property device.ip, port LINK_PORT (the
 * drone stand-in serves it when started with "lgc"): it tries every half second, is in state 1
 * while it does and in state 5 once the device answered, and tries again when the link drops.
 * On the link, messages both ways are a 2-byte big-endian length and the bytes: the device's first
 * message is its camera extension (JSON: Contrler, Ptz, RelayRc, B2p5k), every later one serial
 * data of its flight controller (onSrlDataCbk); DataForward sends the app's bytes. The SD card
 * (files, capacity, recording, format, delete, download into the asked path), the stream and
 * config values (JSON like the SDK's) and the local recorder work from this stand-in's own
 * state. Callbacks are delivered on one worker thread, a download's on a thread of its own, as the
 * native library does from its own threads.
 */
package com.lgProLib;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class lgPro {
    public interface Callback {
        void onCaptureCbk(lgPro pro, int result, String name);

        void onCfgCbk(lgPro pro, int result, int kid, String json);

        void onCntStateCbk(lgPro pro, int state);

        void onDevInFoCbk(lgPro pro, lgDevInFo info);

        void onDlStateCbk(lgPro pro, int result, lgDlState state);

        void onFileListCbk(lgPro pro, int result, int batch, lgFileItem[] items);

        void onHwInFoCbk(lgPro pro, lgHwInFo info);

        void onSrlDataCbk(lgPro pro, byte[] data);

        void onStreamCbk(lgPro pro, lgFrameInFo frame);
    }

    public static class lgDevInFo {
        public boolean IsOnline = true;
        public boolean IsFull = false;
        public boolean IsCover = false;
        public long SdCap = 32L * 1024 * 1024 * 1024;
        public long SdUse = 0;
    }

    public static class lgHwInFo {
        public boolean bSdCar = true;
        public String FmtVer = "LGC-1.0.0";

        public String getFmtVer() {
            return FmtVer;
        }
    }

    public static class lgFileItem {
        public String Name;
        /** 1 photo, 2 video. */
        public int FType;

        public lgFileItem(String name, int type) {
            Name = name;
            FType = type;
        }
    }

    public static class lgDlState {
        /** 0 first data, 1 data, 2 stopped, 3 finished. */
        public int PkgType = 0;
        public int FType = 0;
        public String Name = null;
        public long Receive = 0;
        public long Size = 0;
    }

    public static class lgFrameInFo {
        public long Pts = 0;
        public byte[] FrameBuf = null;
        /** 1: JPEG picture. */
        public int FrameType = 1;
        public int W = 0;
        public int H = 0;
        public long RecTimes = 0;
    }

    public static class lgStreamCfg {
        public int StAwb = 0;
        public int StBrightness = 50;
        public int StContrasts = 50;
        public int StSaturation = 50;
        public int StSharpness = 50;
        public int StCurRltIdx = 0;
        public int StEis = 0;
        public int StExpISO = 0;
        public int StMinorFps = 20;
        public int StMirrorImg = 0;
        public int StDlyScl = 0;
        public boolean hasStEis = true;

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("StAwb", StAwb).put("StBrightness", StBrightness).put("StContrasts", StContrasts)
                    .put("StSaturation", StSaturation).put("StSharpness", StSharpness)
                    .put("StCurRltIdx", StCurRltIdx).put("StEis", StEis).put("StExpISO", StExpISO)
                    .put("StMinorFps", StMinorFps).put("StMirrorImg", StMirrorImg).put("StDlyScl", StDlyScl);
            return o;
        }

        void apply(JSONObject o) {
            StAwb = o.optInt("StAwb", StAwb);
            StBrightness = o.optInt("StBrightness", StBrightness);
            StContrasts = o.optInt("StContrasts", StContrasts);
            StSaturation = o.optInt("StSaturation", StSaturation);
            StSharpness = o.optInt("StSharpness", StSharpness);
            StEis = o.optInt("StEis", StEis);
            StExpISO = o.optInt("StExpISO", StExpISO);
            StDlyScl = o.optInt("StDlyScl", StDlyScl);
            if (o.has("StMirrorImg")) {
                // 6 asks to turn mirror and flip together: it toggles between off (0) and both (3).
                int v = o.optInt("StMirrorImg", StMirrorImg);
                StMirrorImg = v == 6 ? (StMirrorImg == 3 ? 0 : 3) : v;
            }
        }
    }

    public static class lgStrSet {
        public static int getKId() {
            return 1;
        }

        public static String keyBrightness() {
            return "StBrightness";
        }

        public static String keyContrasts() {
            return "StContrasts";
        }

        public static String keySaturation() {
            return "StSaturation";
        }

        public static String keySharpness() {
            return "StSharpness";
        }

        public static String keyDlyScl() {
            return "StDlyScl";
        }

        public static String getSetAwbCmd(int v) {
            return getSetCmd("StAwb", v);
        }

        public static String getSetIsoCmd(int v) {
            return getSetCmd("StExpISO", v);
        }

        public static String getSetEisOnOffCmd(boolean on) {
            return getSetCmd("StEis", on ? 1 : 0);
        }

        public static String getSetMirrorCmd(int v) {
            return getSetCmd("StMirrorImg", v);
        }
    }

    public static class lgSdCarCfg {
        public static int getKId() {
            return 2;
        }
    }

    public static class lgWiFi {
        public static int getKId() {
            return 3;
        }

        public static String getSetApSsidCmd(String ssid) {
            try {
                return new JSONObject().put("ApSsid", ssid).toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static class lgExtendCfg {
        public static final int eSupState = 1;
        public static final int eSetState = 2;
        public static final String keyCmd = "cmd";
        public static final String keyResult = "result";
        public static final String keyData = "data";
        public static final String keyRealtimeSet = "RealtimeSet";

        public static int getKId() {
            return 4;
        }

        public static String getSetCmdData(String key, String value) {
            try {
                return new JSONObject().put(keyCmd, eSetState).put(key, value).toString();
            } catch (Exception e) {
                return null;
            }
        }

        /** The extended configuration of the Mjx-made LGC cameras. */
        public static class Mjx {
            public String curSdRlt = "1920x1080";
            public String curEffects = "Nomal";
            public boolean contrler = false;
            public boolean ptz = false;
            public boolean relayRc = false;
            public boolean b2p5k = false;

            public static String getSetSdRltCmd(String rlt) {
                return getSetCmdData("SdRlt", rlt);
            }

            public static String getSetEffectsCmd(String effect) {
                return getSetCmdData("Effects", effect);
            }

            public void parse(JSONObject data) {
                if (data == null) {
                    return;
                }
                contrler = data.optInt("Contrler", contrler ? 1 : 0) == 1;
                ptz = data.optInt("Ptz", ptz ? 1 : 0) == 1;
                relayRc = data.optInt("RelayRc", relayRc ? 1 : 0) == 1;
                b2p5k = data.optInt("B2p5k", b2p5k ? 1 : 0) == 1;
                curSdRlt = data.optString("SdRlt", curSdRlt);
                curEffects = data.optString("Effects", curEffects);
            }

            public void updata(String json) {
                try {
                    JSONObject o = new JSONObject(json);
                    curSdRlt = o.optString("SdRlt", curSdRlt);
                    curEffects = o.optString("Effects", curEffects);
                } catch (Exception ignored) {
                }
            }

            public boolean hasContrler() {
                return contrler;
            }

            public boolean hasPtz() {
                return ptz;
            }

            public boolean isRelayRc() {
                return relayRc;
            }

            public boolean isB2p5kDev() {
                return b2p5k;
            }

            public boolean isSdRlt4K() {
                return "3840x2160".equals(curSdRlt);
            }

            public boolean isSdRlt2p5K() {
                return "2560x1440".equals(curSdRlt);
            }

            public boolean isSdRlt1080P60F() {
                return "1920x1080_60F".equals(curSdRlt);
            }

            public boolean isSdRlt1080P() {
                return "1920x1080".equals(curSdRlt);
            }

            public boolean isSdRlt720P() {
                return "1280x720".equals(curSdRlt);
            }

            public boolean isEfeBlackWhite() {
                return "BlackWhite".equals(curEffects);
            }

            public boolean isEfeOvercast() {
                return "Overcast".equals(curEffects);
            }

            public boolean isEfeSunny() {
                return "Sunny".equals(curEffects);
            }

            public boolean isEfeHighcontrast() {
                return "Highcontrast".equals(curEffects);
            }

            public boolean isEfeNostalgia() {
                return "Nostalgia".equals(curEffects);
            }

            public boolean isEfeNomal() {
                return "Nomal".equals(curEffects);
            }
        }
    }

    /** Size the stand-in camera gives a photo / per second of video on its card. */
    public static final int PHOTO_SIZE = 64 * 1024;
    public static final int VIDEO_BYTES_PER_SECOND = 256 * 1024;
    /** The LGC device: the app's device address, and the port of its camera link. */
    public static final String DEVICE_IP = System.getProperty("device.ip", "192.168.99.1");
    public static final int LINK_PORT = 7070;

    public Callback Interface = null;
    public int AStRecType = 0;
    public final lgDevInFo mDevInFo = new lgDevInFo();
    public final lgHwInFo mHwInFo = new lgHwInFo();
    public final lgStreamCfg mStreamCfig = new lgStreamCfg();

    private final String name;
    private final ExecutorService events = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lgPro-events");
            t.setDaemon(true);
            return t;
        }
    });
    private final lgExtendCfg.Mjx extend = new lgExtendCfg.Mjx();
    private final Map<String, Integer> sdFiles = new LinkedHashMap<>();
    private int cntState = 0;
    private int mid = 0;
    private boolean playing = false;
    private Thread streamThread = null;
    private long sdRecordStart = 0;
    private long localRecordStart = 0;
    private FileOutputStream localRecord = null;
    private int frameCount = 0;
    private Thread linkThread = null;
    private Socket link = null;
    private int fileIndex = 0;

    public lgPro(String name) {
        this.name = name;
    }

    public static String getSetCmd(String key, int value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static int eidSuccess() {
        return 0;
    }

    public static String GetEidInFo(int eid) {
        switch (eid) {
            case 0:
                return "success";
            case -1:
                return "not connected";
            case -2:
                return "no sd card";
            default:
                return "error " + eid;
        }
    }

    public static long SystemTimeMs() {
        return System.currentTimeMillis();
    }

    public void SetMid(int mid) {
        this.mid = mid;
    }

    public void UidsInit(int[] uids) {
    }

    public synchronized int Connect(int index) {
        if (linkThread == null) {
            cntState = 1;
            linkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    linkLoop();
                }
            }, name + "-link");
            linkThread.setDaemon(true);
            linkThread.start();
        }
        return 0;
    }

    public synchronized int DisConnect() {
        StStop();
        if (linkThread != null) {
            linkThread.interrupt();
            linkThread = null;
            closeLink();
        }
        if (cntState != 0) {
            cntState = 0;
            postState(0);
        }
        return 0;
    }

    public int ReConnect() {
        DisConnect();
        return Connect(0);
    }

    public synchronized int CntState() {
        return cntState;
    }

    public int AppCtrlSt() {
        return isConnected() ? 1 : 0;
    }

    /** Passes bytes on to the flight controller; returns the count, or -1 when not connected. */
    public synchronized int DataForward(byte[] data, int channel) {
        if (!isConnected() || data == null) {
            return -1;
        }
        byte[] message = new byte[data.length + 2];
        message[0] = (byte) (data.length >> 8);
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 2, data.length);
        try {
            link.getOutputStream().write(message);
        } catch (IOException e) {
            return -1;
        }
        return data.length;
    }

    public int getStDefIndex() {
        return 0;
    }

    public synchronized int StPlay(int index) {
        if (!isConnected()) {
            return -1;
        }
        if (!playing) {
            playing = true;
            streamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    streamLoop();
                }
            }, name + "-stream");
            streamThread.setDaemon(true);
            streamThread.start();
        }
        return 0;
    }

    public synchronized int StStop() {
        playing = false;
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
        return 0;
    }

    /** 1 while streaming. */
    public synchronized int PlayState() {
        return playing ? 1 : 0;
    }

    public int StRecvFps() {
        return PlayState() == 1 ? mStreamCfig.StMinorFps * PHOTO_SIZE / 16 : 0;
    }

    public int VideoPlayFps() {
        return PlayState() == 1 ? mStreamCfig.StMinorFps : 0;
    }

    public int VideoRecvFps() {
        return VideoPlayFps();
    }

    public int BadFrameCount() {
        return 0;
    }

    public synchronized boolean sdCarIsOnline() {
        return isConnected() && mDevInFo.IsOnline;
    }

    /** Takes a photo onto the card. Returns 1, or a negative error code. */
    public synchronized int SdCapture(int mode) {
        if (!sdCarIsOnline()) {
            return -2;
        }
        final String file = newFileName("IMG", "jpg");
        addSdFile(file, 1, PHOTO_SIZE);
        post(new Runnable() {
            @Override
            public void run() {
                Callback cb = Interface;
                if (cb != null) {
                    cb.onCaptureCbk(lgPro.this, 0, file);
                }
            }
        });
        sendFileList();
        return 1;
    }

    /** Starts or stops recording onto the card; stopping adds the video file. */
    public synchronized int SdRecode(boolean start) {
        if (!sdCarIsOnline()) {
            return -2;
        }
        if (start && sdRecordStart == 0) {
            sdRecordStart = System.currentTimeMillis();
        } else if (!start && sdRecordStart != 0) {
            long secs = Math.max(1, (System.currentTimeMillis() - sdRecordStart) / 1000);
            sdRecordStart = 0;
            addSdFile(newFileName("VID", "mp4"), 2, secs * VIDEO_BYTES_PER_SECOND);
            sendFileList();
        }
        return 1;
    }

    public synchronized int SdFormat() {
        if (!sdCarIsOnline()) {
            return -2;
        }
        sdFiles.clear();
        mDevInFo.SdUse = 0;
        mDevInFo.IsFull = false;
        sendDevInfo();
        sendFileList();
        return 1;
    }

    /** type 1 video, 2 photo. Returns 1, or -1 when the card has no such file. */
    public synchronized int SdFileDel(int type, String file) {
        Integer t = sdFiles.get(file);
        if (t == null) {
            return -1;
        }
        sdFiles.remove(file);
        mDevInFo.SdUse = Math.max(0, mDevInFo.SdUse - (t == 1 ? PHOTO_SIZE : VIDEO_BYTES_PER_SECOND));
        mDevInFo.IsFull = false;
        sendDevInfo();
        sendFileList();
        return 1;
    }

    /** Sends the whole card listing as one batch (3). */
    public synchronized int GetSdDir(int type) {
        if (!sdCarIsOnline()) {
            return -2;
        }
        sendFileList();
        return 1;
    }

    /**
     * Downloads name into the file at savePath (index 2 is a preview, the others the whole file)
     * and reports progress. Returns 1, or a negative error code.
     */
    public synchronized int SdDlStart(final int index, final String file, Object savePath) {
        final Integer type = sdFiles.get(file);
        if (!sdCarIsOnline() || type == null || savePath == null) {
            return -1;
        }
        final String path = savePath.toString();
        final int size = index == 2 ? PHOTO_SIZE / 8 : (type == 1 ? PHOTO_SIZE : VIDEO_BYTES_PER_SECOND);
        // The card's data takes its time over the link, paced at the video's rate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                lgDlState st = new lgDlState();
                st.Name = file;
                st.FType = index == 2 ? 0 : type;
                st.Size = size;
                int result = 0;
                try {
                    File out = new File(path);
                    if (out.getParentFile() != null) {
                        out.getParentFile().mkdirs();
                    }
                    // A photo is the streamed picture (zeros after it), a video a counting pattern.
                    byte[] picture = type == 1 ? placeholderJpeg() : null;
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] chunk = new byte[8192];
                        for (int done = 0; done < size; done += chunk.length) {
                            int n = Math.min(chunk.length, size - done);
                            Thread.sleep(n * 1000L / VIDEO_BYTES_PER_SECOND);
                            for (int i = 0; i < n; i++) {
                                chunk[i] = picture == null ? (byte) (done + i) : done + i < picture.length ? picture[done + i] : 0;
                            }
                            fos.write(chunk, 0, n);
                            st.PkgType = done == 0 ? 0 : 1;
                            st.Receive = done + n;
                            Callback cb = Interface;
                            if (cb != null) {
                                cb.onDlStateCbk(lgPro.this, 0, st);
                            }
                        }
                    }
                    st.PkgType = 3;
                } catch (IOException | InterruptedException e) {
                    st.PkgType = 2;
                    result = -1;
                }
                Callback cb = Interface;
                if (cb != null) {
                    cb.onDlStateCbk(lgPro.this, result, st);
                }
            }
        }, "lgPro-download").start();
        return 1;
    }

    public int SdDlStop() {
        return 0;
    }

    /** Starts the local recorder into path. Returns 0, or -1. */
    public synchronized int RecStart(boolean audio, String path) {
        if (localRecord != null) {
            return -1;
        }
        try {
            File out = new File(path);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            localRecord = new FileOutputStream(out);
        } catch (IOException e) {
            return -1;
        }
        localRecordStart = System.currentTimeMillis();
        return 0;
    }

    public synchronized void RecStop() {
        if (localRecord != null) {
            try {
                localRecord.close();
            } catch (IOException ignored) {
            }
            localRecord = null;
            localRecordStart = 0;
        }
    }

    /** 0 idle, 2 recording. */
    public synchronized int RecState() {
        return localRecord != null ? 2 : 0;
    }

    public synchronized long RecTimes() {
        return localRecord != null ? System.currentTimeMillis() - localRecordStart : 0;
    }

    /** Asks for a configuration; the answer comes through onCfgCbk. Returns 1, or -1. */
    public synchronized int GetCfg(final int kid) {
        if (!isConnected()) {
            return -1;
        }
        try {
            String json;
            if (kid == lgStrSet.getKId()) {
                json = mStreamCfig.toJson().toString();
            } else if (kid == lgSdCarCfg.getKId()) {
                json = new JSONObject().put("SdOnline", mDevInFo.IsOnline ? 1 : 0)
                        .put("SdCap", mDevInFo.SdCap).put("SdUse", mDevInFo.SdUse).toString();
            } else {
                return -1;
            }
            sendCfg(0, kid, json);
        } catch (Exception e) {
            return -1;
        }
        return 1;
    }

    /** Applies a configuration and answers through onCfgCbk. Returns 1, or -1. */
    public synchronized int SetCfg(int kid, String json) {
        if (!isConnected() || json == null) {
            return -1;
        }
        try {
            JSONObject o = new JSONObject(json);
            if (kid == lgStrSet.getKId()) {
                mStreamCfig.apply(o);
                sendCfg(0, kid, mStreamCfig.toJson().toString());
            } else if (kid == lgExtendCfg.getKId()) {
                extend.updata(json);
                o.put(lgExtendCfg.keyResult, 0);
                sendCfg(0, kid, o.toString());
            } else if (kid == lgWiFi.getKId()) {
                sendCfg(0, kid, json);
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        return 1;
    }

    public synchronized void GetExtendCfg(int cmd) {
        if (!isConnected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject().put("SdRlt", extend.curSdRlt).put("Effects", extend.curEffects)
                    .put("Contrler", extend.contrler ? 1 : 0).put("Ptz", extend.ptz ? 1 : 0)
                    .put("RelayRc", extend.relayRc ? 1 : 0).put("B2p5k", extend.b2p5k ? 1 : 0);
            JSONObject o = new JSONObject().put(lgExtendCfg.keyCmd, cmd).put(lgExtendCfg.keyResult, 0)
                    .put(lgExtendCfg.keyData, data);
            sendCfg(0, lgExtendCfg.getKId(), o.toString());
        } catch (Exception ignored) {
        }
    }

    private boolean isConnected() {
        return cntState == 5;
    }

    /** Connects to the device, reads the link until it drops, and again, until DisConnect. */
    private void linkLoop() {
        Thread self = Thread.currentThread();
        while (true) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(DEVICE_IP, LINK_PORT), 1000);
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(s.getInputStream());
                JSONObject ext = new JSONObject(new String(readMessage(in), StandardCharsets.UTF_8));
                synchronized (this) {
                    if (linkThread != self) {
                        s.close();
                        return;
                    }
                    link = s;
                    extend.parse(ext);
                    cntState = 5;
                }
                postState(5);
                while (true) {
                    final byte[] data = readMessage(in);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Callback cb = Interface;
                            if (cb != null) {
                                cb.onSrlDataCbk(lgPro.this, data);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (this) {
                if (linkThread != self) {
                    return;
                }
                if (cntState == 5) {
                    StStop();
                    link = null;
                    postState(0);
                }
                cntState = 1;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Tells the callback the connection state (with the device's info once connected). */
    private void postState(final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                Callback cb = Interface;
                if (cb != null) {
                    cb.onCntStateCbk(lgPro.this, state);
                    if (state == 5) {
                        cb.onHwInFoCbk(lgPro.this, mHwInFo);
                        cb.onDevInFoCbk(lgPro.this, mDevInFo);
                    }
                }
            }
        });
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    private void closeLink() {
        if (link != null) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
            link = null;
        }
    }

    private String newFileName(String prefix, String ext) {
        fileIndex++;
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return String.format(Locale.ENGLISH, "%s_%s_%03d.%s", prefix, ts, fileIndex, ext);
    }

    private void addSdFile(String file, int type, long size) {
        sdFiles.put(file, type);
        mDevInFo.SdUse += size;
        mDevInFo.IsFull = mDevInFo.SdUse >= mDevInFo.SdCap;
        sendDevInfo();
    }

    private void sendDevInfo() {
        post(new Runnable() {
            @Override
            public void run() {
                Callback cb = Interface;
                if (cb != null) {
                    cb.onDevInFoCbk(lgPro.this, mDevInFo);
                }
            }
        });
    }

    private void sendFileList() {
        final List<lgFileItem> items = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = sdFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            items.add(new lgFileItem(e.getKey(), e.getValue()));
        }
        post(new Runnable() {
            @Override
            public void run() {
                Callback cb = Interface;
                if (cb != null) {
                    cb.onFileListCbk(lgPro.this, 0, 3, items.toArray(new lgFileItem[0]));
                }
            }
        });
    }

    private void sendCfg(final int result, final int kid, final String json) {
        post(new Runnable() {
            @Override
            public void run() {
                Callback cb = Interface;
                if (cb != null) {
                    cb.onCfgCbk(lgPro.this, result, kid, json);
                }
            }
        });
    }

    private void post(Runnable r) {
        events.execute(r);
    }

    /** Sends a small placeholder frame at the stream's frame rate while playing. */
    private void streamLoop() {
        byte[] picture = placeholderJpeg();
        long start = System.currentTimeMillis();
        while (true) {
            lgFrameInFo f = new lgFrameInFo();
            synchronized (this) {
                if (!playing) {
                    return;
                }
                f.Pts = System.currentTimeMillis() - start;
                f.FrameBuf = picture;
                f.W = 64;
                f.H = 36;
                f.RecTimes = sdRecordStart != 0 ? System.currentTimeMillis() - sdRecordStart : 0;
                frameCount++;
                if (localRecord != null) {
                    try {
                        localRecord.write(picture);
                    } catch (IOException ignored) {
                    }
                }
            }
            Callback cb = Interface;
            if (cb != null) {
                cb.onStreamCbk(this, f);
            }
            try {
                Thread.sleep(1000 / Math.max(1, mStreamCfig.StMinorFps));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] placeholderJpeg() {
        try {
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFF2B3A4A);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, bos);
            return bos.toByteArray();
        } catch (Throwable e) {
            return new byte[0];
        }
    }
}
