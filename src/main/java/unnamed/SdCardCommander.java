package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.activity.basic.ActBasic;
import com.lgProLib.lgPro;
import com.lxProLib.lxAVPlayer;

import java.util.List;

/**
 * The device manager the screens talk to. It drives the camera of the protocol family the drone
 * answers with (MjxCameraController or LgcCamera) through CameraBase, maps the screens' requests
 * onto it and hands the camera's events to the listener slots on the main thread.
 */
public class SdCardCommander implements MjxCameraController.Callback, LgcCamera.Callback {
    public static final String TAG = "SdCardCommander";
    /** Flight-controller data older than this counts as lost. */
    public static final long FC_TIMEOUT_MS = 3000;

    public enum ProtocolType {
        Mjx, Lgc
    }

    /** State of the camera's SD card. */
    public enum State {
        NoCard, Ready, Full
    }

    /** Link and player state (flight screens). */
    public interface DeviceListenerB {
        void onDroneStateChanged(CameraBase camera, CameraBase.ChannelConfig state);

        void onDronePlayerState(CameraBase camera, lxAVPlayer.Ste state);

        void onDroneError(CameraBase camera, int code, String message);

        void onLgcConfig(CameraBase camera, int result, int cfgId, String json);
    }

    /** Device status: SD card, version, mirror, messages. */
    public interface DeviceListenerC {
        void onDroneStatusChanged(CameraBase camera, CameraBase.ChannelStatus status);

        void onDroneReady(CameraBase camera, MjxCameraController.SdInfo info);

        void onDroneUpdate(UpdateInfo info);

        void onDroneMirrorChanged(CameraBase camera);

        void onDroneText(CameraBase camera, String text);
    }

    /** Decoded video frames. */
    public interface DeviceListenerH {
        void onVideoFrame(CameraBase camera, VideoFrame frame);
    }

    /** Bytes from the flight controller and the device. */
    public interface DeviceListenerI {
        void onDroneDataBytes(CameraBase camera, byte[] data);

        void onDroneStatusBytes(CameraBase camera, byte[] data);

        void onDroneBytes(CameraBase camera, byte[] data);

        void onDroneCommand(CameraBase camera, byte[] data);

        void onDroneRawData(CameraBase camera, byte[] data);
    }

    /** Photo and record requests from the drone or its remote. */
    public interface DeviceListenerJ {
        void onDroneRequestPhoto(CameraBase camera);

        void onDroneRequestRecord(CameraBase camera);
    }

    /** Link state for the album pages. */
    public interface DeviceListener {
        void onConnectStateChanged(CameraBase camera, CameraBase.ChannelConfig state);

        void onStatusChanged(CameraBase camera, lxAVPlayer.Ste state);

        void onProtocolChanged(ProtocolType type);
    }

    /** The camera's SD card listing. */
    public interface FileListener {
        void onFilesUpdated(CameraBase camera, List<AlbumGroup> groups);
    }

    /** Progress of one download from the SD card. */
    public interface OverlayListener {
        void onDownloadState(String name, int type, MjxDeviceClient.ProState state, float progress, int length);
    }

    /** What the device told about itself. */
    public static class UpdateInfo {
        public ProtocolType protocol;
        public String model;
        public String version;
        public int firmware;

        @Override
        public String toString() {
            return "UpdateInfo{" + protocol + ", model=" + model + ", version=" + version + ", firmware=" + firmware + '}';
        }
    }

    /** A video frame for the preview: format 1 JPEG, 2 raw picture, 3 raw picture of kind 2. */
    public static class VideoFrame {
        public final byte[] data;
        public final int width;
        public final int height;
        public final int format;

        public VideoFrame(byte[] data, int width, int height, int format) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.format = format;
        }
    }

    /** Frames handed to the preview since the camera was attached. */
    public static class FrameInfo {
        public long count = 0;
    }

    public static final SdCardCommander INSTANCE = new SdCardCommander();

    public static SdCardCommander getInstance() {
        return INSTANCE;
    }

    public DeviceListenerC statusListener = null;
    public DeviceListenerH videoListener = null;
    public DeviceListenerI streamListener = null;
    public DeviceListenerB stateListener = null;
    public DeviceListenerJ offlineListener = null;
    public DeviceListener deviceListener = null;
    public FileListener fileListener = null;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ProtocolType protocol = ProtocolType.Mjx;
    public CameraBase camera = MjxCameraController.getInstance();
    public Context context = null;
    public boolean paused = false;
    public long recordStart = 0;
    public int recordIndex = 0;
    public long lastFcTime = 0;
    public final UpdateInfo updateInfo = new UpdateInfo();
    public final FrameInfo frameInfo = new FrameInfo();

    /**
     * Switches to the camera of another protocol family. An attached camera is closed, the new one
     * is opened the same way.
     */
    public void setProtocol(ProtocolType type) {
        if (type == protocol) {
            return;
        }
        Context ctx = context;
        if (ctx != null) {
            camera.disconnect();
            camera.onDestroy(ctx);
        }
        protocol = type;
        camera = type == ProtocolType.Lgc ? LgcCamera.getInstance() : MjxCameraController.getInstance();
        if (ctx != null) {
            openCamera(ctx, null);
        }
        DeviceListener l = deviceListener;
        if (l != null) {
            l.onProtocolChanged(type);
        }
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    // Lifecycle.

    public void attach(Activity activity, Bundle bundle) {
        context = activity.getApplicationContext();
        paused = false;
        openCamera(activity, bundle);
    }

    public void detach(Activity activity) {
        camera.onDestroy(activity);
    }

    public void start() {
        camera.connect();
        // The drone answers in one family: the other family's camera is tried as well, and the
        // first to connect is kept (onStateChanged).
        CameraBase other = getOtherCamera();
        listen(other);
        other.open(context);
        other.connect();
    }

    public void stop() {
        camera.disconnect();
        camera.channelStatus.online = false;
        getOtherCamera().disconnect();
    }

    public void pause(Activity activity) {
        paused = true;
    }

    /** Stops the live stream while the screen is away. */
    public void close() {
        if (context != null && camera.isPlaying()) {
            camera.stopPlay();
        }
    }

    public void resume(Activity activity) {
        paused = false;
        if (isConnected()) {
            camera.startPlay();
        }
    }

    public void resync() {
        camera.resync();
    }

    public void reconnect() {
        if (context != null) {
            camera.reconnect();
        }
    }

    public final void openCamera(Context ctx, Bundle bundle) {
        listen(camera);
        camera.open(ctx);
        camera.onInit(ctx, bundle);
    }

    public final void listen(CameraBase cam) {
        if (cam instanceof MjxCameraController) {
            ((MjxCameraController) cam).setCallback(this);
        } else {
            ((LgcCamera) cam).setCallback(this);
        }
    }

    /** The camera of the protocol family not in use. */
    public CameraBase getOtherCamera() {
        return isLgcMode() ? MjxCameraController.getInstance() : LgcCamera.getInstance();
    }

    // State.

    public boolean isConnected() {
        return camera.getConnectState() == CameraBase.ChannelConfig.Ed && camera.isConnected();
    }

    public boolean isReady() {
        return camera.isDeviceReady();
    }

    public boolean isTcpConnected() {
        return camera.getConnectState() == CameraBase.ChannelConfig.Ed;
    }

    public boolean isLgcMode() {
        return protocol == ProtocolType.Lgc;
    }

    /** A connected Mjx camera, which records and mirrors on its own SD card. */
    public boolean isSsdMode() {
        return protocol == ProtocolType.Mjx && isConnected();
    }

    /** No camera that mirrors by itself: the preview mirrors locally. */
    public boolean isA0() {
        return !(isLgcMode() || isSsdMode());
    }

    public boolean needHeartbeat() {
        return isConnected();
    }

    public boolean isFlightCtrlOnline() {
        return isConnected() && System.currentTimeMillis() - lastFcTime < FC_TIMEOUT_MS;
    }

    public boolean isEisDevice() {
        return camera instanceof LgcCamera && ((LgcCamera) camera).hasEis();
    }

    public boolean isParameterSupported() {
        return isConnected() && (camera.settings.supported || camera.settings.loaded);
    }

    /** Roll (flip) needs the app to fly the drone directly, not through a relay remote. */
    public static boolean isRollSupported(ActBasic activity) {
        return !getInstance().isLgcMode() || LgcCamera.getInstance().isDirectRc();
    }

    public CameraBase.ChannelStatus getChannelStatus() {
        CameraBase.ChannelStatus s = camera.channelStatus;
        s.online = isConnected();
        s.paused = paused;
        s.recordIndex = recordIndex;
        s.recordCount = recordStart > 0 ? (int) ((System.currentTimeMillis() - recordStart) / 1000) + 1 : 0;
        return s;
    }

    public CameraBase.CameraSettings getCameraSettings() {
        return camera.settings;
    }

    public MjxDeviceClient.VideoStatus getVideoConfig() {
        return MjxDeviceClient.getInstance().videoStatus;
    }

    /** 1 while the camera records onto its card, 0 otherwise. */
    public int getRecordState() {
        CameraBase.ChannelStatus s = camera.channelStatus;
        return isConnected() && (s.state == 1 || s.recordTime > 0) ? 1 : 0;
    }

    public int getSdStatus() {
        return camera.getSdStatus();
    }

    public boolean isSdReady() {
        return isConnected() && camera.channelStatus.sdInserted;
    }

    public String getDeviceInfo() {
        return camera.getDeviceInfo();
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public lgPro getLgPro() {
        return LgcCamera.getInstance().getLgPro();
    }

    // Requests.

    /** Bytes for the flight controller; the camera's result, or -1 when not connected. */
    public int send(byte[] data) {
        if (data != null && isConnected()) {
            return camera.sendData(data);
        }
        return -1;
    }

    public int takePhoto(int mode) {
        return camera.captureSd(mode);
    }

    public void setRecord(boolean start) {
        if (camera.recodeSd(start) > 0) {
            recordStart = start ? System.currentTimeMillis() : 0;
            recordIndex += start ? 1 : 0;
        }
    }

    /** Mirrors the camera's picture on both axes: mirror and flip. */
    public int setMirror(boolean mirror) {
        int ret = camera.applyMirror(mirror);
        camera.setAudio(mirror);
        return ret;
    }

    public int formatSd() {
        return camera.formatSd();
    }

    public int deleteFile(String name, int type) {
        return camera.deleteFile(name, type);
    }

    /** Asks the camera for its SD listing; negative when the request could not be sent. */
    public int checkState(int option) {
        return camera.getSdDirectory(option);
    }

    /** Album tab whose queued files are downloaded: 0 photos, 1 videos, -1 none. */
    public void setMode(int mode) {
        camera.setMode(mode);
    }

    /** Cancels the queued and running downloads. */
    public void stopScan() {
        List<AlbumGroup> groups = camera.getAlbums();
        synchronized (groups) {
            for (AlbumGroup g : groups) {
                g.reset();
            }
        }
    }

    public int sendSetting(CameraBase.ChannelEvent event, Object value) {
        return camera.applySetting(event, value);
    }

    public int setSliderValue(int level) {
        return camera.setDelayScale(level);
    }

    /** A time-lapse is recorded onto the camera's card: it starts and stops that recording. */
    public void setDelayPending(boolean pending) {
        setRecord(pending);
    }

    /** A time-lapse can start or stop: the camera is connected with its card in. */
    public boolean isDelayReady() {
        return isSdReady();
    }

    /** Capture size for a preview of w x h; the camera's own size when it tells one. */
    public Point getCaptureSize(int w, int h, boolean photo, boolean keepAspect) {
        Point p = camera.getVideoSize(w, h, 0);
        return p != null ? p : new Point(w, h);
    }

    // Queries of the GPS flight screen (ActGpsCtrl).

    /** An Mjx device that has not answered the version query yet; an LGC camera needs none. */
    public boolean isPendingLogin() {
        return !isLgcMode() && !MjxDeviceClient.getInstance().isVersionInfoReady();
    }

    /** The camera has reported its SD card. */
    public boolean hasRecordInfo() {
        return camera.channelStatus.valid;
    }

    public boolean isRecordingActive() {
        return getRecordState() == 1;
    }

    /** The app's sticks reach the flight controller: always through an Mjx camera, through an LGC one only when its extension has a controller. */
    public boolean supportsAppCtrl() {
        return !isLgcMode() || LgcCamera.getInstance().hasController();
    }

    public boolean isControlEnabled() {
        return supportsAppCtrl() && isFlightCtrlOnline();
    }

    /** LGC cameras with the extension: Hy1 carries a gimbal, Hy0 is the 2.5K camera (its panel offers 4K and 2.5K). */
    public boolean isHy0Device() {
        return isLgcMode() && camera.isDeviceReady() && LgcCamera.getInstance().is2p5kDevice();
    }

    public boolean isHy1Device() {
        return isLgcMode() && camera.isDeviceReady() && LgcCamera.getInstance().hasPtz();
    }

    /** Asks the camera again for its SD space. */
    public void refreshChannelStatus() {
        if (isLgcMode()) {
            LgcCamera.getInstance().getSdSpace();
        } else {
            MjxDeviceClient.getInstance().getSdSpace();
        }
    }

    /** Asks the camera again for its video settings (resolution, mirror). */
    public void refreshVideoConfig() {
        if (isLgcMode()) {
            camera.resync();
        } else {
            MjxDeviceClient.getInstance().getVideoStatus();
        }
    }

    public boolean hasVideoSource() {
        return camera.isPlaying();
    }

    /** The camera of the other protocol family plays. */
    public boolean hasAltVideoSource() {
        CameraBase other = isLgcMode() ? MjxCameraController.getInstance() : LgcCamera.getInstance();
        return other.isPlaying();
    }

    public boolean isSearching() {
        return camera.getConnectState() == CameraBase.ChannelConfig.Ing;
    }

    /** 0 while the device has not told what it is, else 1 for Mjx, 2 for LGC. */
    public int getDeviceType() {
        return camera.isDeviceReady() ? protocol.ordinal() + 1 : 0;
    }

    /** An LGC camera whose remote relays the app's gimbal commands (RelayPtzCmd). */
    public boolean isRelayRc() {
        return isLgcMode() && LgcCamera.getInstance().isRelayRc();
    }

    /** The LGC camera's app-control state: 0 while the app may not fly it. */
    public int getAppCtrlState() {
        return LgcCamera.getInstance().getAppCtrlState();
    }

    /** Sends the current state again to the flight screen, e.g. after its layout changed. */
    public void notifyLayoutChanged() {
        final CameraBase cam = camera;
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerC l = statusListener;
                if (l != null && isConnected()) {
                    l.onDroneStatusChanged(cam, getChannelStatus());
                    l.onDroneMirrorChanged(cam);
                }
            }
        });
    }

    // Camera events (MjxCameraController.Callback and LgcCamera.Callback).

    @Override
    public void onStateChanged(final CameraBase source, final CameraBase.ChannelConfig config) {
        if (source != camera) {
            // The other family's camera (start) connected: the drone speaks that family.
            if (config == CameraBase.ChannelConfig.Ed) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setProtocol(source.getProtocol());
                        onStateChanged(source, config);
                    }
                });
            }
            return;
        }
        source.channelStatus.online = config == CameraBase.ChannelConfig.Ed;
        if (config == CameraBase.ChannelConfig.Ed && !paused) {
            source.startPlay();
        }
        final CameraBase cam = source;
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerB b = stateListener;
                if (b != null) {
                    b.onDroneStateChanged(cam, config);
                }
                DeviceListener d = deviceListener;
                if (d != null) {
                    d.onConnectStateChanged(cam, config);
                }
                DeviceListenerC c = statusListener;
                if (c != null) {
                    c.onDroneStatusChanged(cam, getChannelStatus());
                }
            }
        });
    }

    @Override
    public void onStateChanged(MjxCameraController channel, CameraBase.ChannelConfig state) {
        onStateChanged((CameraBase) channel, state);
    }

    @Override
    public void onPlayerState(final MjxCameraController channel, final lxAVPlayer.Ste state) {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerB b = stateListener;
                if (b != null) {
                    b.onDronePlayerState(channel, state);
                }
                DeviceListener d = deviceListener;
                if (d != null) {
                    d.onStatusChanged(channel, state);
                }
            }
        });
    }

    /**
     * Device replies: the version and parameters go to onDroneUpdate, SD space to
     * onDroneStatusChanged, and every message as text to onDroneText.
     */
    @Override
    public void onJsonMessage(MjxCameraController channel, String json) {
        MjxDeviceClient client = MjxDeviceClient.getInstance();
        if (json.contains("\"" + MjxDeviceClient.GET_VERSION_INFO + "\"") || json.contains(MjxDeviceClient.GET_DEVICE_PARAMETER_RES)) {
            updateInfo.protocol = ProtocolType.Mjx;
            updateInfo.model = client.curModel;
            updateInfo.version = client.getFwVersion();
            updateInfo.firmware = client.firmware;
            DeviceListenerC c = statusListener;
            if (c != null) {
                c.onDroneUpdate(updateInfo);
            }
        }
        DeviceListenerC c = statusListener;
        if (c == null) {
            return;
        }
        if (json.contains(MjxDeviceClient.GET_SD_SPACE_RES)) {
            c.onDroneStatusChanged(channel, getChannelStatus());
        }
        c.onDroneText(channel, json);
    }

    @Override
    public void onSdInfo(MjxCameraController channel, MjxCameraController.SdInfo status) {
        DeviceListenerC c = statusListener;
        if (c != null) {
            c.onDroneReady(channel, status);
            c.onDroneStatusChanged(channel, getChannelStatus());
        }
    }

    @Override
    public void onVideoStatus(final MjxCameraController channel) {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerC c = statusListener;
                if (c != null) {
                    c.onDroneMirrorChanged(channel);
                }
            }
        });
    }

    /** Flight-controller frames from the UDP channel. */
    @Override
    public void onPhotoData(MjxCameraController channel, byte[] data, int size) {
        lastFcTime = System.currentTimeMillis();
        DeviceListenerI l = streamListener;
        if (l != null) {
            l.onDroneDataBytes(channel, data);
            l.onDroneRawData(channel, data);
        }
    }

    @Override
    public void onPhotoCaptured(MjxCameraController channel) {
        DeviceListenerJ l = offlineListener;
        if (l != null) {
            l.onDroneRequestPhoto(channel);
        }
    }

    @Override
    public void onVideoStatusData(MjxCameraController channel) {
        DeviceListenerJ l = offlineListener;
        if (l != null) {
            l.onDroneRequestRecord(channel);
        }
    }

    /** Player frame types 0 JPEG, 1 and 2 raw become preview formats 1, 2 and 3. */
    @Override
    public void onFrame(MjxCameraController channel, int slot, byte[] data, int width, int height) {
        deliverFrame(channel, new VideoFrame(data, width, height, slot + 1));
    }

    @Override
    public void onFileList(MjxCameraController channel, List<AlbumGroup> nodeList) {
        onFileList((CameraBase) channel, nodeList);
    }

    @Override
    public void onInfoUpdated(final CameraBase source, CameraBase.ChannelStatus status) {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerC c = statusListener;
                if (c != null) {
                    c.onDroneStatusChanged(source, getChannelStatus());
                }
            }
        });
    }

    @Override
    public void onFileList(final CameraBase source, final List<AlbumGroup> albums) {
        post(new Runnable() {
            @Override
            public void run() {
                FileListener l = fileListener;
                if (l != null) {
                    l.onFilesUpdated(source, albums);
                }
            }
        });
    }

    /** LGC frames: type 1 is a JPEG picture, as preview format 1. */
    @Override
    public void onFrame(CameraBase camera, int frameType, byte[] data, int width, int height) {
        deliverFrame(camera, new VideoFrame(data, width, height, frameType));
    }

    /** Serial bytes from the LGC link: flight-controller frames (status bytes) and device commands. */
    @Override
    public void onSrlData(final CameraBase source, final byte[] data) {
        lastFcTime = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerI l = streamListener;
                if (l != null) {
                    l.onDroneStatusBytes(source, data);
                    l.onDroneCommand(source, data);
                    l.onDroneRawData(source, data);
                }
            }
        });
    }

    @Override
    public void onCfgResult(final CameraBase source, final int result, final int cfgId, final String json) {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceListenerB b = stateListener;
                if (b != null) {
                    b.onLgcConfig(source, result, cfgId, json);
                }
                DeviceListenerC c = statusListener;
                if (c != null) {
                    c.onDroneMirrorChanged(source);
                    // The extension's answer tells what the LGC camera offers (remote, controller, gimbal).
                    if (cfgId == lgPro.lgExtendCfg.getKId()) {
                        updateInfo.protocol = ProtocolType.Lgc;
                        updateInfo.version = source.getVersion();
                        c.onDroneUpdate(updateInfo);
                    }
                }
            }
        });
    }

    public final void deliverFrame(CameraBase cam, VideoFrame frame) {
        frameInfo.count++;
        DeviceListenerH l = videoListener;
        if (l != null) {
            l.onVideoFrame(cam, frame);
        }
    }

    public final void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
