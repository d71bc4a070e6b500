package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A Wi-Fi camera of one protocol family (LgcCamera, MjxCameraController) as SdCardCommander drives
 * it: lifecycle, live stream, the SD card, settings and the flight-controller byte channel. The
 * shared state (status, settings, SD albums, decoded frames, download mode) lives here.
 */
public abstract class CameraBase {
    public enum ChannelConfig {
        Dis, Ing, Ed
    }

    /** Camera setting keys. */
    public enum ChannelEvent {
        eNil, eContrasts, eSaturation, eBrightness, eSharpness, eStAwb, eStExpISO, eStEis,
        eVideo4K, eVideo2p5K, eVideo1080P, eVideo1080P60F,
        eEffBlackWhite, eEffOvercast, eEffSunny, eEffHighcontrast, eEffNostalgia, eEffNomal
    }

    /** Link, SD card and recording state of the camera. Sizes are in bytes, times in ms. */
    public static class ChannelStatus {
        public boolean online = false;
        public boolean valid = false;
        public boolean sdInserted = false;
        public boolean full = false;
        public boolean sdError = false;
        public boolean sdCover = false;
        public boolean hasSdCard = false;
        public long sdSize = 0;
        public long free = 0;
        public long usedSize = 0;
        /** 1 while the camera records onto its card, -1 otherwise. */
        public int state = -1;
        public int playFlag = 0;
        public long recordTime = -1;
        public long pts = 0;
        public long recordStartPts = 0;
        /** Set while the app is in the background. */
        public boolean paused = false;
        /** Seconds of the running card recording started from the app (0: none), and its number. */
        public int recordCount = 0;
        public int recordIndex = 0;

        /** Length of the running card recording; 0 when none runs. */
        public long getDuration() {
            return recordTime > 0 ? recordTime : 0;
        }

        public float getUsedRatio() {
            if (sdSize <= 0) {
                return 0;
            }
            long used = usedSize > 0 ? usedSize : sdSize - free;
            return Math.max(0, Math.min(1, (float) used / sdSize));
        }
    }

    /** Camera picture settings and what the device supports. */
    public static class CameraSettings {
        public boolean supported = false;
        public boolean enabled = false;
        public boolean loaded = false;
        public int brightness = 0;
        public int contrast = 0;
        public int saturation = 0;
        public int sharpness = 0;
        public int hue = 0;
        public int awb = 0;
        public int iso = 0;
        public boolean eis = false;
        public int mirror = 0;
        public int flip = 0;
        public int resolutionIndex = 0;
        public boolean extraResolution = false;
        public boolean is4K = false;
        public boolean sdRlt2p5K = false;
        public boolean sdRlt1080P60F = false;
        public boolean sdRlt1080P = false;
        public boolean sdRlt720P = false;
        public boolean effBlackWhite = false;
        public boolean effOvercast = false;
        public boolean effSunny = false;
        public boolean effHighcontrast = false;
        public boolean effNostalgia = false;
        public boolean effNomal = false;
        public boolean hasController = false;
        public boolean hasPtz = false;
        public boolean ptzAvailable = false;
    }

    /** One decoded frame: type 0 JPEG, 1 and 2 raw pictures. */
    public static class FrameData {
        public long pts;
        public byte[] buffer;
        public int frameType;
        public int width;
        public int height;

        public FrameData(long pts, byte[] buffer, int frameType, int width, int height) {
            this.pts = pts;
            this.buffer = buffer;
            this.frameType = frameType;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Queue between the decoder and the thread that hands frames on. It keeps at most bufferSize
     * frames (older ones are dropped) and, once the stream's fps is known, hands out at most fps
     * frames per second.
     */
    public static class FrameBuffer {
        public final LinkedList<FrameData> frames = new LinkedList<>();
        public int bufferSize = 3;
        public int fps = 0;
        public String tag = "";
        public long lastPoll = 0;

        public synchronized void push(long pts, byte[] buffer, int frameType, int width, int height) {
            frames.addLast(new FrameData(pts, buffer, frameType, width, height));
            while (frames.size() > Math.max(1, bufferSize)) {
                frames.removeFirst();
            }
        }

        public synchronized FrameData poll() {
            long now = System.currentTimeMillis();
            if (frames.isEmpty() || (fps > 0 && now - lastPoll < 1000 / fps)) {
                return null;
            }
            lastPoll = now;
            return frames.removeFirst();
        }

        public synchronized int size() {
            return frames.size();
        }

        public synchronized void clear() {
            frames.clear();
        }

        public void setFps(int fps) {
            this.fps = Math.max(0, fps);
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    public final ChannelStatus channelStatus = new ChannelStatus();
    public final CameraSettings settings = new CameraSettings();
    public final List<AlbumGroup> albumGroups = new ArrayList<>();
    public final FrameBuffer frameBuffer = new FrameBuffer();
    /** Album tab whose files are downloaded: 0 photos, 1 videos. */
    public int mode = 0;

    // Lifecycle and link.

    /** Prepares the camera for use with this context. */
    public abstract int open(Context context);

    /** Starts the camera's worker threads. */
    public abstract void onInit(Context context, Bundle bundle);

    /** Stops the worker threads started by onInit. */
    public abstract void onDestroy(Context context);

    public abstract int connect();

    public abstract int disconnect();

    public abstract int reconnect();

    /** Connected and answering. */
    public abstract boolean isConnected();

    /** The device has told what it is (version / supported functions). */
    public abstract boolean isDeviceReady();

    /** State of the transport link itself. */
    public abstract ChannelConfig getConnectState();

    public abstract SdCardCommander.ProtocolType getProtocol();

    public abstract String getStatusText();

    /** Asks the device again for its settings. */
    public abstract int resync();

    // Live stream.

    public abstract int startPlay();

    public abstract int stopPlay();

    public abstract boolean isPlaying();

    public abstract Point getVideoSize(int width, int height, int rotation);

    // Flight-controller bytes.

    public abstract int sendData(byte[] data);

    // SD card.

    public abstract int captureSd(int mode);

    public abstract int recodeSd(boolean start);

    public abstract int formatSd();

    public abstract int deleteFile(String name, int type);

    /** Asks for the card's file list; it arrives through the camera's callback. */
    public abstract int getSdDirectory(int option);

    public abstract List<AlbumGroup> getAlbums();

    /** 0 no card, 1 card ready, 2 card full. */
    public abstract int getSdStatus();

    public abstract void setMode(int mode);

    public abstract int setDelayScale(int level);

    // Picture.

    public abstract int applySetting(ChannelEvent event, Object value);

    public abstract int applyMirror(boolean mirror);

    /** Flips the picture vertically. */
    public abstract int setAudio(boolean flip);

    public abstract boolean isMirror();

    // Shared helpers.

    public String getName() {
        return getProtocol().name();
    }

    public String getDeviceInfo() {
        return getName() + " " + getStatusText();
    }

    /** The model the device reports; the protocol family's name until it has told one. */
    public String getModel() {
        return getName();
    }

    /** The firmware version the device reports, or "" before it has told one. */
    public abstract String getVersion();

    /** Clears what the last link learned about the device; nothing is kept by default. */
    public void resetState() {
    }

    /** Whether a frame should be turned by 90 degrees before showing. */
    public boolean needRotate() {
        return false;
    }

    public int toInt(Object v) {
        return toIntValue(v);
    }

    public int toIntValue(Object v) {
        if (v instanceof Number) {
            return Math.round(((Number) v).floatValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return toIntValue(v) != 0;
    }
}
