/*
 * Adapts one camera device to CameraBase by forwarding commands to the shared MjxDeviceClient and
 * turning the client's and the lxAVPlayer's callbacks into channelStatus, settings and Callback
 * events. open() must run first, because it creates the player, registers both listeners and
 * builds the single album group. onInit() starts FrameWatchThread and connect() starts
 * SdScanThread. Video takes this path: startPlayback asks the device to stream, the
 * streamvideo_res JSON reply starts the player, each frame is pushed into frameBuffer, and the
 * watch thread polls the frames out and posts them through mainHandler. The trailing bytes of each
 * frame are parsed into SdInfo to update card state. albumGroups and frameTimes are shared between
 * threads and are locked on themselves.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lxProLib.lxAVPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MjxCameraController extends CameraBase implements MjxDeviceClient.MjxListener, lxAVPlayer.AVPlayerInterface {
    public static final String LOG_TAG = "lxMjxSdk";
    /**
     * Eager singleton returned by getInstance. Because connection also comes from
     * MjxDeviceClient.getInstance(), every caller shares one device link and one listener slot.
     */
    public static final MjxCameraController INSTANCE = new MjxCameraController();
    public static final String SD_CARD_NAME = "SD Card";
    /**
     * Null until open() sets it. It is then handed to AlbumGroup.addFile as the base directory for
     * each file the device lists.
     */
    public String sdPath = null;
    public MjxDeviceClient connection = MjxDeviceClient.getInstance();
    /**
     * Holds the SD state parsed from the latest player tail data; lastStatus keeps the previous
     * copy so the tail-data callback can tell whether anything changed.
     */
    public final SdInfo status = new SdInfo();
    /**
     * Null until open() creates it. stopPlay, isPlaying and isActive call into it directly, so
     * those must come after open().
     */
    public lxAVPlayer player = null;
    /**
     * Receives download progress in onDownloadProgress. SdScanThread replaces it with each
     * MediaFile whose download it starts, so only the most recently started file gets progress.
     */
    public SdCardCommander.OverlayListener overlayListener = null;
    public Callback callback = null;
    public Context appContext = null;

    public FrameWatchThread frameWatchThread = null;
    public SdScanThread sdScanThread = null;
    /**
     * Arrival times of stream frames, appended on the player's thread and pruned to the last
     * second by FrameWatchThread. Its size therefore counts roughly the frames of the past second,
     * which getStatusText shows.
     */
    public final List<Long> frameTimes = new ArrayList<>();

    /**
     * Time of the last stream request, used to measure how soon after starting the player fails. A
     * nonzero restartPts marks a pending automatic restart.
     */
    public long lastStartTime = 0;
    public long restartPts = 0;

    public boolean ready = true;
    public boolean enabled = true;
    public Handler mainHandler = new Handler();

    /**
     * The last state reported through onStateChanged. It is only written inside the runnable
     * posted by onProStateChanged.
     */
    public ChannelConfig playState = ChannelConfig.Dis;

    public static MjxCameraController getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isDeviceReady() {
        return connection.isVersionInfoReady();
    }

    public int getCameraCount() {
        return 1;
    }

    public boolean isMuted() {
        return connection.isStreamNameEmpty();
    }

    @Override
    public ChannelConfig getConnectState() {
        return connection.isProConnected() ? ChannelConfig.Ed : ChannelConfig.Dis;
    }

    public boolean isRecordingPaused() {
        return false;
    }

    @Override
    public int connect() {
        // The scan thread is started before connecting. startStorageThread keeps an existing
        // thread, so repeated connect calls do not stack scanners.
        startStorageThread();
        return connection.connect();
    }

    @Override
    public boolean isMirror() {
        return connection.videoStatus.flip;
    }

    @Override
    public int sendData(byte[] data) {
        // The packet length is taken from the array itself, so a null array throws
        // NullPointerException here.
        return connection.sendUdpPacket(data, data.length);
    }

    @Override
    public void onInit(Context context, Bundle params) {
        startPollThread();
    }

    @Override
    public int disconnect() {
        // The scan thread is stopped first so no new downloads are issued while playback stops and
        // the connection resets; the method returns 0 whatever those calls do.
        stopStorageThread();
        stopPlay();
        connection.reset();
        return 0;
    }

    @Override
    public void onDestroy(Context context) {
        stopPollThread();
    }

    public String getPreviewUrl(int cameraId) {
        return null;
    }


    public void release(Context context) {

    }

    @Override
    public int open(Context context) {
        // The application context is kept so SdScanThread can query storage state without holding
        // the caller's context.
        appContext = context.getApplicationContext();
        connection.listener = this;
        player = new lxAVPlayer(context);
        // Set to 8, the same minimum length SdInfo.parse demands of the tail data it receives in
        // lgAVPlayerTailDataCbk.
        player.bIFrameTailData = 8;
        player.Interface = this;
        frameBuffer.setTag("Mjx");
        // Rebuilds the list as exactly one group named SD_CARD_NAME, which onFileList finds by
        // that name. The lock matches the one SdScanThread and onFileList take while iterating.
        synchronized (albumGroups) {
            albumGroups.clear();
            AlbumGroup group = new AlbumGroup(SD_CARD_NAME, null);
            albumGroups.add(group);
        }
        sdPath = FileUtils.getDirPath(context, "HolyStone SD");

        return 0;
    }

    public void prepare(Context context) {

    }

    @Override
    public int reconnect() {
        // Unlike connect(), this does not start the scan thread. It returns 0 regardless of
        // connect's result.
        connection.reset();
        connection.connect();
        return 0;
    }

    public void reset(Context context) {

    }

    @Override
    public int captureSd(int channel) {
        return connection.takePicture();
    }

    public void onDetach(Context context) {

    }

    public int getRecordState() {
        // The result is 0 when not streaming, no card is reported or not recording, 2 when
        // recording onto a full card, and otherwise 1. For example, status true, rec true and full
        // false gives 1.
        boolean rec = isStreaming() && status.status && status.rec;
        if (rec) {
            return status.full ? 2 : 1;
        } else {
            return 0;
        }
    }

    public void onSuspend(Context context) {

    }

    @Override
    public int recodeSd(boolean start) {
        return connection.setRecordStatus(start);
    }

    @Override
    public int formatSd() {
        return connection.setSdFormat();
    }

    @Override
    public List<AlbumGroup> getAlbums() {
        // Returns the live list, not a copy; the scan thread and onFileList lock on this same
        // object while using it.
        return albumGroups;
    }

    public int getFrameRate() {
        return connection.getSdSpace();
    }

    @Override
    public int setAudio(boolean enable) {
        return connection.setFlip(enable);
    }

    public int setParam(int param, String value) {
        return -1;
    }

    public void setRegion(int width, int height, int rotation, int dpi) {
    }

    public void setBufferSize(int bufferSize) {
        // Negative sizes are clamped, so -5 stores 0.
        frameBuffer.bufferSize = Math.max(0, bufferSize);
    }

    public int setStreamName(String streamName) {
        return 0;
    }

    @Override
    public int startPlay() {
        // Only requests the stream. The player itself is started later, when the device's
        // streamvideo_res reply reaches onJsonMessage.
        channelStatus.playFlag = 0;
        startPlayback(0);
        return 0;
    }

    @Override
    public int stopPlay() {
        // Interface is cleared before stopping; onJsonMessage sets it back when the next
        // streamvideo_res reply starts the player. The returned value is the result of
        // sendFontFile, not of StopPlay.
        player.Interface = null;
        player.StopPlay();
        int result = connection.sendFontFile();
        channelStatus.playFlag = 0;
        return result;
    }

    @Override
    public int setDelayScale(int speed) {
        return -1;
    }

    public int setSource(String source) {
        return 0;
    }

    public boolean setLoop(boolean loop) {
        return false;
    }

    public void flush() {

    }

    @Override
    public int applySetting(@NonNull ChannelEvent event, @NonNull Object result) {
        // Works on a copy of the device's media attributes, reset first, with only the fields for
        // this event filled in. For example, eBrightness with 40 sends brightness 40 and
        // specialEffects 6.
        MjxDeviceClient.MediaAttr attr = connection.copyMediaAttr();
        attr.reset();

        switch (event) {
            case eContrasts:
                attr.contrast = toIntValue(result);
                // All four image adjustments also set specialEffects to 6, while each effect event
                // below chooses its own code.
                attr.specialEffects = 6;
                break;
            case eSaturation:
                attr.saturation = toIntValue(result);
                attr.specialEffects = 6;
                break;
            case eBrightness:
                attr.brightness = toIntValue(result);
                attr.specialEffects = 6;
                break;
            case eSharpness:
                attr.hue = toIntValue(result);
                attr.specialEffects = 6;
                break;
            case eStAwb:
                attr.awb = toIntValue(result);
                break;
            case eEffNomal:
                attr.specialEffects = 0;
                break;
            case eEffNostalgia:
                attr.specialEffects = 5;
                break;
            case eEffHighcontrast:
                attr.specialEffects = 4;
                break;
            case eEffSunny:
                attr.specialEffects = 3;
                break;
            case eEffOvercast:
                attr.specialEffects = 2;
                break;
            case eEffBlackWhite:
                attr.specialEffects = 1;
                break;

            case eStExpISO:
                attr.iso = toIntValue(result);
                break;
            case eStEis:
                attr = null;
                break;

            case eVideo4K:
                attr.resolution = 0;
                break;
            case eVideo2p5K:
                attr.resolution = 2;
                break;
            case eVideo1080P:
            // Both 1080p events send the same resolution code 1.
            case eVideo1080P60F:
                attr.resolution = 1;
                break;

            // Any other event sends the reset copy with nothing set.
            default:
                break;
        }

        return connection.setMediaAttr(attr);
    }

    public int setMute(boolean mute) {
        return 0;
    }

    @Override
    public int applyMirror(boolean pause) {
        return connection.setMirror(pause);
    }

    public boolean setFocus(float x, float y) {
        return false;
    }

    public void clearStatus() {

    }

    public boolean isDeviceBusy() {
        return connection.isReserved();
    }

    public boolean isStreaming() {
        return connection.isProConnected();
    }

    public boolean isLocked() {
        return connection.isFirmwareType1();
    }

    public boolean isHighQuality() {
        return connection.isBandSupported();
    }

    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        // True only in the Start state; Open and Pause count for isActive but not here.
        return player.PlayState() == lxAVPlayer.Ste.Start;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isSeekable() {
        return true;
    }

    public boolean isWriting() {
        return false;
    }

    public boolean isCapturing() {
        return connection.isFirmwareType4();
    }

    public boolean isCapturingAudio() {
        return false;
    }

    public boolean isSnapping() {
        return connection.isFirmwareType5();
    }

    public boolean isFormatting() {
        return connection.isFirmwareType6();
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onJsonMessage(MjxDeviceClient client, final String jsonText) {
        // Null or empty text is neither parsed nor forwarded to the callback.
        if (TextUtils.isEmpty(jsonText)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            // A message without a type returns here and is not forwarded. A message that fails to
            // parse falls through the catch and is forwarded.
            String type = json.has("type") ? json.getString("type") : null;
            if (type == null) {
                return;
            }

            // The device accepted the stream request. The start time is recorded for the restart
            // delay, the player interface is re-attached, and the player opens the RTSP URL. The
            // early return keeps this reply from reaching the callback.
            if (type.equals("streamvideo_res")) {
                lastStartTime = System.currentTimeMillis();
                player.Interface = this;
                String url = connection.getRtspUrl();
                player.StartPlay(false, 1, url);
                player.PlayState();
                return;
            } else if (type.equals("getsdspace_res")) {
                // The error code defaults to 3 when it is missing, so a reply without errorcode
                // never counts as an available card, because avail needs error == 0.
                int error = optInt(json, "errorcode", 3);
                double total = optDouble(json, "totalspace", 0);
                double totalDeci = optDouble(json, "totalspace_decimals", 0);
                double free = optDouble(json, "sdspace", 0);
                double freeDeci = optDouble(json, "sdspace_decimals", 0);

                // Whole and decimal parts arrive as separate fields and are added: totalspace 14
                // plus totalspace_decimals 0.5 gives 14.5 GB.
                float t = (float) (total + totalDeci);
                float f = (float) (free + freeDeci);
                if (f > 100) {
                    f = 100;
                } else if (f < 0) {
                    f = 0;
                }
                channelStatus.sdSize = (long) (t * 1024 * 1024 * 1024);//GB->Byte
                // The clamped value f is used as a percentage taken away from total: f = 25 leaves
                // free at 75 % of total. full is set only when f is 100, because only then is free
                // 0.
                channelStatus.free = (long) (channelStatus.sdSize * (1.0f - (f / 100.0f)));

                // The card is available only if the computed size is positive and the error code
                // is 0. The size and free values are still stored when it is not.
                boolean avail = (channelStatus.sdSize > 0.01 && error == 0);
                channelStatus.sdInserted = avail;
                channelStatus.full = (avail && channelStatus.free == 0);
                channelStatus.valid = true;
            } else if (type.equals("getversioninfo")) {
                // Both the version-info and device-parameter replies refresh ptzAvailable from the
                // client.
                settings.ptzAvailable = connection.isPtzAvailable();
            } else if (type.equals("getdeviceparameter_res")) {
                settings.ptzAvailable = connection.isPtzAvailable();
            } else if (type.equals("getmediaattr_res")) {
                // Both the get and set media-attribute replies copy the device's stream
                // information into settings.
                connection.syncStreamInfo(settings);
            } else if (type.equals("setmediaattr_res")) {
                connection.syncStreamInfo(settings);
            }
        } catch (Exception e) {
            // malformed messages are still forwarded to the callback
        }

        // The callback runs on mainHandler's thread, not on the thread that delivered the message;
        // jsonText is final so the runnable can read it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onJsonMessage(MjxCameraController.this, jsonText);
                }
            }
        });
    }

    @Override
    public void onPhotoData(MjxDeviceClient client, byte[] data, final int size) {
        // Photo data goes to the callback on mainHandler's thread together with the size the
        // client reported.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPhotoData(MjxCameraController.this, data, size);
                }
            }
        });
    }

    @Override
    public void onPhotoCaptured(MjxDeviceClient client, final byte[] data) {
        // Only the event is forwarded; the captured bytes are not passed to the callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPhotoCaptured(MjxCameraController.this);
                }
            }
        });
    }


    @Override
    public void lgAVPlayerSateCallback(lxAVPlayer lpPLyer, lxAVPlayer.Ste lEv) {
        // A fresh Start clears playFlag; the next tail packet sets it again from the connection
        // state.
        if (lEv == lxAVPlayer.Ste.Start) {
            channelStatus.playFlag = 0;
        }

        long now = System.currentTimeMillis();
        // The time since the last stream request is clamped to 0..500 ms. A failure 200 ms after
        // the start sets restartPts to now-200, so FrameWatchThread restarts about 300 ms later. A
        // failure 2 s after the start sets now-500, so the restart comes on the watcher's next 5
        // ms tick.
        long delay = now - lastStartTime;
        delay = Math.max(0, delay);
        delay = Math.min(delay, 500);
        if (isStreaming() && (lEv == lxAVPlayer.Ste.Error || lEv == lxAVPlayer.Ste.Stop)) {
            // Only the first Error or Stop sets restartPts. Later ones do not postpone the
            // restart, and startPlayback clears it to 0.
            if(restartPts == 0){
                restartPts = now - delay;
            }
        }
        AppLog.info(LOG_TAG, "AvPly state:%8s  reStartAvPlyPts:%d  durdlay:%d", lEv, restartPts, delay);

        // Called directly on the player's thread, unlike the JSON and photo events, which are
        // posted.
        if (callback != null) {
            callback.onPlayerState(MjxCameraController.this, lEv);
        }
    }

    @Override
    public void lgAVPlayerStreamCallback(lxAVPlayer lpPLyer, long lPts, byte[] bpBuffer, int lChl, int lSize, int lKeyFlag) {
        // Locked because FrameWatchThread prunes this list at the same time.
        synchronized (frameTimes) {
            frameTimes.add(System.currentTimeMillis());
        }
        // The frame waits in frameBuffer until FrameWatchThread polls it.
        frameBuffer.push(lPts, bpBuffer, lChl, lSize, lKeyFlag);
    }

    public final SdInfo lastStatus = new SdInfo();

    @Override
    public void lgAVPlayerTailDataCbk(lxAVPlayer lpPLyer, byte[] lpTailData) {
        /**最后8字节为尾部信息 */
        int code = this.status.parse(lpTailData, isStreaming());
        // When parsing fails nothing else is updated and no onSdInfo is sent; parse may still have
        // overwritten status.start.
        if (code != 0) {
            return;
        }

        // The comparison is made before the copy, so same reflects this packet against the
        // previous one.
        final boolean same = this.lastStatus.isSameAs(this.status);
        this.lastStatus.copyFrom(this.status);

        boolean play = connection.isProConnected();
        channelStatus.playFlag = play ? 1 : 0;
        channelStatus.valid = true;
        channelStatus.sdInserted = this.status.status;
        channelStatus.full = this.status.full;
        // 1 only when a card is present, recording and not full; every other combination gives -1.
        channelStatus.state = (!this.status.status || !this.status.rec || this.status.full) ? -1 : 1;

        // Size and free space are zeroed only when the packet differs from the previous one and
        // reports no card, so repeated identical packets leave these values alone.
        if (!same) {
            if (!this.status.status) {
                channelStatus.free = channelStatus.sdSize = 0;
            }
        }

        // Delivered on the player's thread with the live status object, which the next packet
        // overwrites.
        if (callback != null) {
            callback.onSdInfo(this, this.status);
        }

    }


    /**
     * Decoded 8-byte tail block. Bytes 0-1 hold a little-endian marker, byte 2 holds eight flag
     * bits, bytes 3-7 are copied into buf, and byte 7 is also read as temperature.
     */
    public static class SdInfo {
        /**
         * parse rejects any block whose first two bytes do not equal this value.
         */
        public static final short MAGIC = 20051;
        public short start = 0x0000;
        public boolean status = false;
        public boolean rec = false;
        public boolean full = false;
        public boolean format = false;
        public boolean snap = false;
        public boolean byteFlag = false;
        public boolean save1 = false;
        public boolean save2 = false;
        public int temperature = 0;

        public final byte[] buf = new byte[5];
        public boolean extra = false;

        @Override
        public String toString() {
            final String hex = String.format(Locale.ENGLISH, "0x%04x", start);
            return "lxSdInfo_t{" +
                    "start=" + start +
                    "(" + hex + ")" +
                    ", bStatus=" + status +
                    ", bRec=" + rec +
                    ", bFull=" + full +
                    ", bFormat=" + format +
                    ", bSnap=" + snap +
                    ", bByte=" + byteFlag +
                    ", save1=" + save1 +
                    ", save2=" + save2 +
                    ", temperature=" + temperature +
                    ", buf=" + Arrays.toString(buf) +
                    "  (其中有的参数需要连接状态下有效)" +
                    '}';
        }

        /**
         * A null argument returns -1 and changes nothing. Otherwise the flags and temperature are
         * copied and buf's contents are copied into this object's existing array, returning 0.
         */
        public int copyFrom(final SdInfo other) {
            if (other == null) {
                return -1;
            } else {
                this.start = other.start;
                this.status = other.status;
                this.rec = other.rec;
                this.full = other.full;
                this.format = other.format;
                this.snap = other.snap;
                this.byteFlag = other.byteFlag;
                this.save1 = other.save1;
                this.save2 = other.save2;
                this.temperature = other.temperature;
                System.arraycopy(other.buf, 0, this.buf, 0, buf.length);
            }
            return 0;
        }

        /**
         * Returns false for null. Otherwise every flag, start, temperature and each of the five
         * buf bytes must match for a true result.
         */
        public boolean isSameAs(final SdInfo other) {
            if (other == null) {
                return false;
            } else {
                boolean basic = this.start == other.start
                        && this.status == other.status
                        && this.rec == other.rec
                        && this.full == other.full
                        && this.format == other.format
                        && this.snap == other.snap
                        && this.byteFlag == other.byteFlag
                        && this.save1 == other.save1
                        && this.save2 == other.save2
                        && this.temperature == other.temperature;

                boolean same = true;
                for (int i = 0; i < buf.length; i++) {
                    if (this.buf[i] != other.buf[i]) {
                        same = false;
                        break;
                    }
                }
                return basic && same;
            }
        }

        /**
         * Returns -1 for null or fewer than 8 bytes and -2 for a wrong marker, otherwise 0. start
         * is stored before the marker check, so a -2 result still changes it.
         */
        public int parse(final byte[] data, boolean connected) {
            if (data == null || data.length < 8) {
                return -1;
            }
            // Bytes are masked to unsigned and combined low byte first: data[0] = 0x34 and data[1]
            // = 0x12 give 0x1234.
            this.start = (short) (0x0000ffff & ((data[0] & 0x00ff) | ((data[1] & 0x00ff) << 8)));
            if (this.start != MAGIC) {
                AppLog.error(LOG_TAG, "Error set: 0x%04x != 0x%04x", start, MAGIC);
                return -2;
            }
            // Bits 0-3 (card, recording, full, formatting) are forced false when not connected;
            // bits 4-7 are decoded either way.
            this.status = connected && (0 != (data[2] & (1 << 0)));
            this.rec = connected && (0 != (data[2] & (1 << 1)));
            this.full = connected && (0 != (data[2] & (1 << 2)));
            this.format = connected && (0 != (data[2] & (1 << 3)));
            this.snap = (0 != (data[2] & (1 << 4)));
            this.byteFlag = (0 != (data[2] & (1 << 5)));
            this.save1 = (0 != (data[2] & (1 << 6)));
            this.save2 = (0 != (data[2] & (1 << 7)));

            // Read unsigned, so the range is 0..255. Byte 7 is also the last byte copied into buf.
            this.temperature = 0x00ff & data[7];

            System.arraycopy(data, 3, this.buf, 0, buf.length);

            return 0;
        }

        /**
         * With keep true nothing changes. With false, only the four connection-dependent flags are
         * cleared and the rest stay as parsed.
         */
        public void clearRecordFlags(boolean keep) {
            if (!keep) {
                this.status = false;
                this.rec = false;
                this.full = false;
                this.format = false;
            }
        }
    }

    public boolean isActive() {
        lxAVPlayer.Ste state = player.PlayState();
        // Open, Start or Pause counts as active, and so does a TCP connection still in progress
        // even when the player is idle.
        boolean active = state == lxAVPlayer.Ste.Open || state == lxAVPlayer.Ste.Start || state == lxAVPlayer.Ste.Pause;

        connection.isTcpConnecting();
        return active || connection.isTcpConnecting();
    }

    /**
     * chl is only logged: startPlay and the automatic restart both send streamVideo(1). Clearing
     * restartPts cancels any pending restart, and lastStartTime restarts the failure-delay
     * measurement.
     */
    public final void startPlayback(int chl) {
        AppLog.info(LOG_TAG, "StartAvPly: type:%d", chl);
        lastStartTime = System.currentTimeMillis();
        restartPts = 0;
        connection.streamVideo(1);
    }


    public final void startPollThread() {
        // Stopping first leaves the field null, so the following check always passes and any
        // earlier watcher is replaced rather than kept.
        stopPollThread();
        if (frameWatchThread == null) {
            frameWatchThread = new FrameWatchThread();
            frameWatchThread.start();
        }
    }

    public final void stopPollThread() {
        if (frameWatchThread != null) {
            // Clearing running and interrupting makes the thread's sleep throw or its loop end.
            // The field is nulled without joining, so the old thread may finish its current pass
            // after this returns.
            frameWatchThread.running = false;
            frameWatchThread.interrupt();
            frameWatchThread = null;
        }
    }

    public final void startStorageThread() {
        // Unlike startPollThread, an existing scan thread is kept rather than replaced.
        if (this.sdScanThread == null) {
            sdScanThread = new SdScanThread();
            sdScanThread.start();
        }
    }

    public final void stopStorageThread() {
        if (sdScanThread != null) {
            sdScanThread.running = false;
            sdScanThread.interrupt();
            sdScanThread = null;
        }
    }

    public final void clearCards() {
        // Empties each group's files under the album lock; the groups themselves remain.
        synchronized (albumGroups) {
            for (AlbumGroup group : albumGroups) {
                group.clearFiles();
            }
        }
    }

    public final void resetStatus() {
        // lastStatus is synced to the cleared flags so the next tail packet is compared against
        // the cleared state.
        status.clearRecordFlags(false);
        lastStatus.copyFrom(status);
    }

    @Override
    public String getModel() {
        // Uses the device-reported model when present, otherwise falls back to getName().
        return connection.curModel != null ? connection.curModel : getName();
    }

    @Override
    public String getVersion() {
        return connection.getFwVersion();
    }

    @Override
    public String getStatusText() {
        // Combines firmware version, tail-data temperature, RTSP name, buffered frame count and
        // frames received in the last second.
        return String.format(Locale.ENGLISH,"固件:%s 温度:%d strp:%s 缓存:%d 帧(%d)"
                , connection.getFwVersion()
                , status.temperature
                , connection.getRtspName()
                , frameBuffer.size()
                , frameTimes.size());
    }

    @Override
    public int resync() {
        return connection.getMediaAttr();
    }

    @Override
    public void onFileList(MjxDeviceClient client, List<String> mediaList, int remType) {
        // A null list is ignored entirely and the callback is not called.
        if (mediaList == null) {
            return;
        }

        synchronized (albumGroups) {
            AlbumGroup group = null;
            for (AlbumGroup item : albumGroups) {
                if (SD_CARD_NAME.equals(item.getName())) {
                    group = item;
                    break;
                }
            }

            if (group != null) {
                // Each name the device reported is offered to the SD group's addFile with sdPath
                // as the local base.
                for (String name : mediaList) {
                    group.addFile(name, sdPath);
                }
                // The loop walks backwards so that removing an entry does not skip the next one.
                // remType 1 prunes files with download flag 1 and remType 0 prunes files with
                // local flag 1 when the device no longer lists them; other files stay.
                for (int i = group.getFiles().size() - 1; i >= 0; i--) {
                    MediaFile file = group.getFiles().get(i);
                    if ((remType == 1 && file.getDownloadFlag() == 1)
                            || (remType == 0 && file.getLocalFlag() == 1)) {
                        if (!mediaList.contains(file.name)) {
                            AppLog.info(LOG_TAG, "剔除 %s   %d,%d", file.name, remType, file.getLocalFlag());
                            group.getFiles().remove(file);
                        }
                    }
                }
                // Files are kept sorted by MediaFile's natural ordering after each update.
                Collections.sort(group.getFiles());
            }

            for (AlbumGroup it : albumGroups) {
                for (MediaFile m : it.getFiles()) {
                    if (m.getLocalFlag() == 1) {
                        // Every local file whose dlState is not 2 has its download fields reset,
                        // so interrupted downloads start over.
                        if (m.dlState != 2) {
                            m.dlResult = 0;
                            m.dlState = 0;
                            m.progress = 0.0f;
                            m.resetDownload();
                        }
                    }
                }
            }
        }

        // Called on the client's thread with the live album list, not posted to mainHandler.
        if (callback != null) {
            callback.onFileList(this, albumGroups);
        }
    }

    @Override
    public void onDownloadProgress(MjxDeviceClient client, String srcName, int bytesRead, MjxDeviceClient.ProState state,
                            float speedKBps, int downloadFlag) {
        // Progress reaches only the file most recently started by SdScanThread, if any.
        if (overlayListener != null) {
            overlayListener.onDownloadState(srcName, bytesRead, state, speedKBps, downloadFlag);
        }
    }

    @Override
    public void onVideoStatus(MjxDeviceClient client, MjxDeviceClient.VideoStatus s) {
        // The flip setting comes from the reported status, but the frame rate is read from
        // connection.videoStatus instead of s.
        settings.flip = s.flip ? 1 : 0;
        frameBuffer.setFps(connection.videoStatus.fps);
        if (callback != null) {
            callback.onVideoStatus(this);
        }
    }

    @Override
    public void onVideoStatusData(MjxDeviceClient client, final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onVideoStatusData(MjxCameraController.this);
                }
            }
        });
    }

    @Override
    public void onProStateChanged(MjxDeviceClient client, final MjxDeviceClient.ProState state) {
        // Reaching Cnted re-enables the controller. Any other state immediately clears the channel
        // state, ptzAvailable and playFlag on the calling thread.
        if (state == MjxDeviceClient.ProState.Cnted) {
            enabled = true;
            ready = true;
        }

        if (state != MjxDeviceClient.ProState.Cnted) {
            channelStatus.state = -1;
            settings.ptzAvailable = false;
            channelStatus.playFlag = 0;
        }

        // On mainHandler's thread, Error or Stop clears the record flags and file lists and maps
        // to Dis, while Data or Cnted map to Ed. Other states map to null.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ChannelConfig status = null;
                switch (state) {
                    case Error:
                    case Stop:
                        resetStatus();
                        status = ChannelConfig.Dis;
                        clearCards();
                        break;
                    case Data:
                    case Cnted:
                        status = ChannelConfig.Ed;
                }
                if (status != null) {
                    // The callback fires only when the mapped state changes. playState is also
                    // overwritten with null for unmapped states, so after one of those the next Ed
                    // or Dis is reported again.
                    if (playState != status) {
                        if (callback != null) {
                            callback.onStateChanged(MjxCameraController.this, status);
                        }
                    }
                }
                playState = status;
            }
        });

    }


    /**
     * Runs a 5 ms loop that prunes frame times, performs pending stream restarts and hands
     * buffered frames to the callback.
     */
    public class FrameWatchThread extends Thread {
        public boolean running = true;
        public boolean alive = true;

        public int lastIndex = -1;
        public long lastFrame = 0;
        public long lastCheck = 0;
        public long lastSample = 0;

        @Override
        public void run() {
            while (running) {
                try {
                    sleep(5);
                } catch (Exception e) {
                    break;
                }
                long now = System.currentTimeMillis();
                synchronized (frameTimes) {
                    for (int i = frameTimes.size() - 1; i >= 0; i--) {
                        Long t = frameTimes.get(i);
                        // Entries more than 1000 ms old are dropped, so the list covers only the
                        // last second.
                        if (now - t > 1000) {
                            frameTimes.remove(t);
                        }
                    }
                }

                // A restart fires once restartPts is more than 500 ms in the past; startPlayback
                // clears the marker so it fires once per failure.
                if (restartPts != 0 && now - restartPts > 500) {
                    restartPts = 0;
                    startPlayback(1);
                }

                // At most one frame is taken per tick, so delivery is capped near one frame every
                // 5 ms, each posted separately to mainHandler.
                FrameData frame = frameBuffer.poll();
                if (frame != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFrame(MjxCameraController.this, frame.frameType, frame.buffer, frame.width, frame.height);
                            }
                        }
                    });
                }
            }

            // Frames still buffered when the loop ends are discarded.
            frameBuffer.clear();
        }

    }

    /**
     * Starts at most one SD file download at a time while streaming, choosing the next file
     * through the album groups for the current mode.
     */
    public class SdScanThread extends Thread {
        public boolean running = true;
        public boolean alive = true;

        public int lastMode = -1;
        public long lastScan = 0;
        public long lastSdCheck = 0;
        public long lastPoll = 0;

        public boolean busy = false;

        @Override
        public void run() {
            while (running) {
                try {
                    sleep(5);
                } catch (Exception e) {
                    break;
                }
                long now = System.currentTimeMillis();
                // Storage state is checked at most once a second; while it reports 1, downloads
                // are held back.
                if (now - lastPoll > 1000 && appContext != null) {
                    lastPoll = now;
                    busy = AppUtils.getStorageState(appContext, 0) == 1;
                }


                // The card is checked at most every 100 ms, and only while streaming, with local
                // storage not busy and the client's command queue idle.
                if (now - lastSdCheck > 100 && isStreaming() && !busy && connection.isCmdQueueIdle()) {
                    lastSdCheck = now;
                    synchronized (albumGroups) {
                        boolean found = false;
                        for (AlbumGroup item : albumGroups) {
                            if (item.hasPending(mode)) {
                                found = true;
                                break;
                            }
                        }
                        // a new file is picked only when no group reports pending work for the mode
                        if (!found) {
                            MediaFile pick = null;
                            for (AlbumGroup item : albumGroups) {
                                pick = item.pickFile(mode);
                                if (pick != null) {
                                    break;
                                }
                            }
                            if (pick != null) {
                                int result = 0;
                                // The download type code depends on the mode and the file kind:
                                // mode 0 uses 8 for photos and 2 for videos, mode 1 uses 4 and 0.
                                // Any other mode downloads nothing.
                                switch (mode) {
                                    case 0:
                                        if (pick.isPhoto()) {
                                            result = connection.downloadFile(pick.name, 8, 0, pick.getSavePath());
                                            pick.dlResult = result;
                                            // Only a positive result marks the file and makes it
                                            // the progress listener; inside this branch the
                                            // ternary always yields 1.
                                            if (result > 0) {
                                                pick.pendingFlag = result < 0 ? 0 : 1;
                                                overlayListener = pick;
                                            }
                                        } else if (pick.isVideo()) {
                                            result = connection.downloadFile(pick.name, 2, 0, pick.getSavePath());
                                            pick.dlResult = result;
                                            if (result > 0) {
                                                pick.dlState = result < 0 ? -1 : 1;
                                                overlayListener = pick;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (pick.isPhoto()) {
                                            result = connection.downloadFile(pick.name, 4, 0, pick.getSavePath());
                                            pick.dlResult = result;
                                            if (result > 0) {
                                                pick.pendingFlag = result < 0 ? 0 : 1;
                                                overlayListener = pick;
                                            }
                                        } else if (pick.isVideo()) {
                                            result = connection.downloadFile(pick.name, 0, 0, pick.getSavePath());
                                            pick.dlResult = result;
                                            if (result > 0) {
                                                pick.dlState = result < 0 ? -1 : 1;
                                                overlayListener = pick;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns def when the key is missing or its value cannot be read as a double.
     */
    public final double optDouble(JSONObject json, String key, double def) {
        double result = def;
        try {
            if (json.has(key)) {
                result = json.getDouble(key);
            }
        } catch (Exception e) {
            result = def;
        }
        return result;
    }

    /**
     * Returns def when the key is missing or its value cannot be read as an int.
     */
    public final int optInt(JSONObject json, String key, int def) {
        int result = def;
        try {
            if (json.has(key)) {
                result = json.getInt(key);
            }
        } catch (Exception e) {
            result = def;
        }
        return result;
    }


    @Override
    public SdCardCommander.ProtocolType getProtocol() {
        return SdCardCommander.ProtocolType.Mjx;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * onJsonMessage, onPhotoData, onPhotoCaptured, onVideoStatusData, onStateChanged and onFrame
     * arrive on mainHandler's thread. onSdInfo, onVideoStatus, onPlayerState and onFileList arrive
     * on the thread that raised them.
     */
    public interface Callback {
        void onPhotoData(MjxCameraController channel, byte[] data, int size);

        void onJsonMessage(MjxCameraController channel, String json);

        void onSdInfo(MjxCameraController channel, final SdInfo status);

        void onStateChanged(MjxCameraController channel, ChannelConfig state);

        void onVideoStatus(MjxCameraController channel);

        void onPhotoCaptured(MjxCameraController channel);

        void onVideoStatusData(MjxCameraController channel);

        void onFrame(MjxCameraController channel, int slot, byte[] data, int offset, int length);

        void onPlayerState(MjxCameraController channel, lxAVPlayer.Ste state);

        void onFileList(MjxCameraController channel, List<AlbumGroup> nodeList);

    }

    @Override
    public int getSdStatus() {
        // Like getRecordState but without the recording condition: a present, non-full card gives
        // 1 even when not recording.
        return isStreaming() && status.status ? (status.full ? 2 : 1) : 0;
    }

    public int getQuality() {
        return connection.getPendingFlags();
    }

    @Override
    public int deleteFile(String key, int def) {
        return connection.deleteFile(key, def);
    }

    public int getBufferSize() {
        return frameBuffer.bufferSize;
    }

    public boolean isIdle() {
        return connection.isVersionInfoReady() && !connection.isBandSupported();
    }

    public boolean hasVersionInfo() {
        return connection.isPtzAvailable();
    }

    @Override
    public int getSdDirectory(int mode) {
        int photo = -1;
        int video = -1;
        // Bit 1 requests the photo list and bit 2 the video list. The result is 1 only when at
        // least one list was requested and every requested call returned a positive value.
        if ((mode & 1) == 1) {
            photo = connection.requestIndexFile(1L);
        }
        if ((mode & 2) == 2) {
            video = connection.getVideoList();
        }

        // With mode 3, photo 5 and video 0, the result is -1. With mode 1 and photo 2 it is 1.
        // Mode 4 requests nothing and gives -1.
        return (mode & 3) != 0 && ((mode & 1) != 1 || photo > 0) && ((mode & 2) != 2 || video > 0) ? 1 : -1;
    }

    @Override
    public Point getVideoSize(int w, int h, int bitrate) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return connection.isVersionInfoReady();
    }

}
