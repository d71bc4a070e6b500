/*
 * Presents one lgPro device as a CameraBase. Public methods forward commands such as connect,
 * capture, record, config writes and SD file operations to lgProDevice. lgPro calls back into the
 * on*Cbk methods, which copy device state into settings, channelStatus and albumGroups and then
 * notify the registered Callback. A PollThread started by connect() re-requests configs until a
 * matching reply clears its poll flag, starts at most one SD download or preview per pass, and
 * hands buffered frames to the Handler. open() must run before connect() so that the callback
 * interface, the SD album and sdRootPath exist, and reaching connection state 5 re-arms every poll
 * flag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lgProLib.lgPro;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 相机抽象实现.
 * 通过lgPro库实现.
 */
public class LgcCamera extends CameraBase implements  lgPro.Callback{
    public static final String LOG_TAG = "lxLgcSdk";
    /**
     * Name of the only album that open() creates; onFileListCbk finds its target album by
     * comparing against this name.
     */
    public static final String SD_CARD_NAME = "SD Card";

    /**
     * Created eagerly when the class loads, so the handler field below binds to the looper of the
     * thread that first loads LgcCamera, as the no-argument Handler constructor does.
     */
    public static final LgcCamera INSTANCE = new LgcCamera();

    /**
     * Set in open() and passed to addFile for every listed SD file, so listings that arrive before
     * open() are added with a null root.
     */
    public String sdRootPath = null; // sd卡的根目录路径
    public lgPro lgProDevice = new lgPro("lgPro");
    /**
     * Points at the MediaFile whose download PollThread most recently started with a positive
     * result; onDlStateCbk reports every progress event to it, so only one file receives progress
     * at a time.
     */
    public SdCardCommander.OverlayListener downloadListener = null; // 当前下载状态改变监听
    public Callback callback = null;
    public Context context = null;

    // 预览相关
    public long lastSetTime = 0; // 设置配置后短时间内丢弃帧
    /**
     * While true, PollThread asks for the stream config every 300 ms; a successful stream-config
     * reply in onCfgCbk clears it, and connection state 5 sets it again.
     */
    public boolean pollStrSet = true;
    /**
     * Same pattern for the SD card config: polled until a successful reply with the SD config id
     * arrives.
     */
    public boolean pollSdCfg = true;
    /**
     * While true, PollThread keeps sending the current time as the realtime setting; it is cleared
     * only by a realtime reply that carries keyRealtimeSet.
     */
    public boolean pollRealtime = true;
    /**
     * Cleared by the first successful extended-support reply; isDeviceReady reports its inverse,
     * so the device is not ready until that reply arrives after each connection.
     */
    public boolean pollExtSup = true;
    /**
     * Non-null from connect() until disconnect(); startPollThread checks it so that repeated
     * connect calls never start a second thread.
     */
    public PollThread pollThread = null;
    public Handler handler = new Handler();
    /**
     * Makes only the first extended-support reply after each connection send the device's current
     * SD resolution back to it; onCntStateCbk re-arms it at state 5.
     */
    public boolean sendSdRltOnce = true;

    public boolean flagG = true;
    public boolean flagH = true;

    // 相机设置 相关
    public final lgPro.lgExtendCfg.Mjx extendCfg = new lgPro.lgExtendCfg.Mjx();

    // 文件相关
    public final Map<String, Integer> fileTypeMap = new HashMap<String, Integer>();

    public static LgcCamera getInstance() {
        return INSTANCE;
    }

    /**
     * onFrame is delivered through handler, while the other methods are called directly from the
     * lgPro callback methods on whatever thread lgPro uses.
     */
    public interface Callback {
        void onStateChanged(CameraBase source, CameraBase.ChannelConfig config);
        void onInfoUpdated(CameraBase source, CameraBase.ChannelStatus status);
        void onFileList(CameraBase source, List<AlbumGroup> albums);

        void onFrame(CameraBase camera, int frameType, byte[] data, int width, int height);

        void onSrlData(CameraBase source, byte[] data);
        void onCfgResult(CameraBase source, int result, int cfgId, String json);
    }


    private void startPollThread() {
        if (pollThread == null) {
            pollThread = new PollThread();
            pollThread.start();
        }
    }

    /**
     * Clears the running flag and interrupts the thread so its 5 ms sleep throws and the loop
     * breaks; it does not wait for the thread to exit before dropping the reference.
     */
    private void stopPollThread() {
        if (pollThread != null) {
            pollThread.running = false;
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Called when the connection state drops to 0, under the same albumGroups lock that every
     * other album access here uses.
     */
    private void resetAllSdFolders() {
        synchronized (albumGroups) {
            for (AlbumGroup folder : albumGroups) {
                folder.reset();
            }
        }
    }

    @Override
    public boolean isDeviceReady() {
        return !pollExtSup;
    }

    public boolean isSdCardSupported() {
        return true;
    }

    public int getAppCtrlState() {
        return lgProDevice.AppCtrlSt();
    }

    public boolean isStreamPaused() {
        return false;
    }

    /**
     * Maps the library state to a channel state: 1 to 4 give Ing, 5 gives Ed, and 0 or any other
     * value gives Dis; for example, CntState 3 returns Ing.
     */
    @Override
    public CameraBase.ChannelConfig getConnectState() {
        CameraBase.ChannelConfig config = CameraBase.ChannelConfig.Dis;
        int state = lgProDevice.CntState();
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                config = CameraBase.ChannelConfig.Ing;
                break;
            case 5:
                config = CameraBase.ChannelConfig.Ed;
                break;
        }
        return config;
    }

    public boolean isLiveStopped() {
        return false;
    }

    @Override
    public int connect() {
        // The thread starts before Connect so it is already running when the state reaches 5;
        // until then it only tracks time and does not poll.
        startPollThread();
        return lgProDevice.Connect(0);
    }

    @Override
    public boolean isMirror() {
        // True only when the stream config reports mirror value 3.
        return (lgProDevice.mStreamCfig.StMirrorImg == 3);
    }

    @Override
    public int sendData(byte[] data) {
        return lgProDevice.DataForward(data, 0);
    }

    @Override
    public void onInit(Context context, Bundle bundle) {

    }

    @Override
    public int disconnect() {
        stopPollThread();
        return lgProDevice.DisConnect();
    }

    public void onStart(Context context) {
    }

    @Override
    public String getVersion() {
        return lgProDevice.mHwInFo.getFmtVer();
    }

    public String getEidInfo(int eid) {
        return lgPro.GetEidInFo(eid);
    }

    public void onResume(Context context) {

    }

    @Override
    public int open(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an activity; PollThread reads it for the storage check.
        this.context = context.getApplicationContext();
        lgProDevice.SetMid(0);
        final int[] VIDS = {0};
        lgProDevice.UidsInit(VIDS);
        lgProDevice.AStRecType = 0;
        // Registers this object as the lgPro callback receiver, so every on*Cbk method below
        // depends on open() having run.
        lgProDevice.Interface = this;
        // Replaces any previous albums with a single empty SD album, so a second open() discards
        // earlier listings.
        synchronized (albumGroups) {
            albumGroups.clear();
            AlbumGroup folder = new AlbumGroup(SD_CARD_NAME, null);
            albumGroups.add(folder);
        }
        sdRootPath = FileUtils.getDirPath(context, "HolyStone SD");
        return 0;
    }

    public void onPause(Context context) {

    }

    @Override
    public int reconnect() {
        return lgProDevice.ReConnect();
    }

    public void onStop(Context context) {

    }

    @Override
    public int captureSd(int panoramic) {
        int ret = lgProDevice.SdCapture(panoramic);
        AppLog.info(LOG_TAG, "dbg SdCapture: %d  %d", ret, panoramic);
        return ret;
    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public int getSdStatus() {
        // Returns 0 when not connected or no card is online, 2 when the device info reports the
        // card full, and otherwise 1, including when mDevInFo is null.
        if (isConnected() && lgProDevice.sdCarIsOnline()) {
            return (lgProDevice.mDevInFo != null && lgProDevice.mDevInFo.IsFull) ? 2 : 1;
        }
        return 0;
    }

    public void onRelease(Context context) {

    }

    @Override
    public int formatSd() {
        return lgProDevice.SdFormat();
    }

    @Override
    public List<AlbumGroup> getAlbums() {
        return albumGroups;
    }

    public int stopSdDownload() {
        return lgProDevice.SdDlStop();
    }

    @Override
    public int recodeSd(boolean isRecode) {
        int ret = lgProDevice.SdRecode(isRecode);
        AppLog.info(LOG_TAG, "dbg SdRecode: %d  %d", ret, isRecode ? 1 : 0);
        return ret;
    }

    public int setCfg(int KId, String json) {
        int ret = lgProDevice.SetCfg(KId, json);
        // A successful (>0) command containing "SpecialeffectsSet" starts the frame-drop window;
        // any other call resets lastSetTime to 0, which also ends a window that applyMirror
        // opened.
        lastSetTime = (ret > 0 && json != null && json.contains("SpecialeffectsSet")) ? System.currentTimeMillis() : 0;
        return ret;
    }

    public void setViewport(int x, int y, int widthPx, int heightPx) {

    }

    public void setFrameBufferDepth(int depth) {
        // Negative depths are clamped to 0.
        frameBuffer.bufferSize = Math.max(0, depth);
    }

    public int setApSsid(String ssidName) {
        // A null or empty SSID returns -1 without sending anything.
        if (TextUtils.isEmpty(ssidName)) {
            return -1;
        }
        String cmd = lgPro.lgWiFi.getSetApSsidCmd(ssidName);
        return lgProDevice.SetCfg( lgPro.lgWiFi.getKId(), cmd);
    }

    @Override
    public int startPlay() {
        return lgProDevice.StPlay(lgProDevice.getStDefIndex());
    }

    @Override
    public int stopPlay() {
        return lgProDevice.StStop();
    }

    @Override
    public int setDelayScale(int level) {
        String cmd = lgPro.getSetCmd(lgPro.lgStrSet.keyDlyScl(), level);
        // Goes through setCfg, so this also resets lastSetTime.
        return setCfg(lgPro.lgStrSet.getKId(), cmd);
    }

    public int setWifiPassword(String password) {
        return 0;
    }

    public boolean setMuted(boolean mute) {
        return false;
    }

    public void resetState() {

    }

    /**
     * Each supported key maps to a config id plus a command string built from v through toInt or
     * toBoolean; keys not listed leave cmd null.
     */
    @Override
    public int applySetting(@NonNull CameraBase.ChannelEvent key, @NonNull Object v) {
        int KId = 0;
        String cmd = null;
        switch (key) {
            // 设置相机相关
            case eContrasts:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keyContrasts(), toInt(v));
                break;
            case eSaturation:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keySaturation(), toInt(v));
                break;
            case eBrightness:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keyBrightness(), toInt(v));
                break;
            case eSharpness:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keySharpness(), toInt(v));
                break;
            case eStAwb:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetAwbCmd(toInt(v));
                break;
            case eStExpISO:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetIsoCmd(toInt(v));
                break;
            case eStEis:
                KId = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetEisOnOffCmd(toBoolean(v));
                break;
            // 设置视频分辨率相关
            case eVideo4K:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("3840x2160");
                break;
            case eVideo2p5K:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("2560x1440");
                break;
            case eVideo1080P60F:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("1920x1080_60F");
                break;
            case eVideo1080P:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("1920x1080");
                break;
            // 设置滤镜相关
            case eEffBlackWhite:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("BlackWhite");
                break;
            case eEffOvercast:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Overcast");
                break;
            case eEffSunny:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Sunny");
                break;
            case eEffHighcontrast:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Highcontrast");
                break;
            case eEffNostalgia:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Nostalgia");
                break;
            case eEffNomal:
                KId = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Nomal");
                break;
        }
        // Unlisted keys, or builders that return an empty string, give -1 without sending;
        // otherwise the result of setCfg is returned, including its frame-drop handling.
        return TextUtils.isEmpty(cmd) ? -1 : setCfg(KId, cmd);
    }

    @Override
    public int setAudio(boolean open) {
        return -1;
    }

    @Override
    public int applyMirror(boolean isX) {
        // Sends the same stream-setting command for either value of isX, and calls SetCfg
        // directly, so the drop window opens on any successful reply whatever the command text.
        String cmd = lgPro.lgStrSet.getSetMirrorCmd(6);
        int ret = lgProDevice.SetCfg(lgPro.lgStrSet.getKId(), cmd);
        if (ret > 0) {
            lastSetTime = System.currentTimeMillis();
        }
        return ret;
    }

    public boolean isZoomEnabled() {
        return false;
    }

    @Override
    public void setMode(int dlMode) {
        // PollThread reads mode on every pass to choose the download and preview paths.
        this.mode = dlMode;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean onTouchFocus(float x, float y) {
        return false;
    }

    public boolean isSmoothing() {
        return false;
    }

    public void onEnterPlayback() {

    }

    public boolean is2p5kDevice() {
        return extendCfg.isB2p5kDev();
    }

    @Override
    public boolean isConnected() {
        // State 5 is the only connected state; PollThread, getSdStatus and onCntStateCbk all rely
        // on the same value.
        return (lgProDevice.CntState() == 5);
    }

    public boolean hasEis() {
        return lgProDevice.mStreamCfig.hasStEis;
    }

    public boolean hasController() {
        return extendCfg.hasContrler();
    }

    public boolean isRelayRc() {
        return extendCfg.isRelayRc();
    }

    public boolean isDirectRc() {
        return !extendCfg.isRelayRc();
    }

    public boolean hasPtz() {
        return extendCfg.hasPtz();
    }

    public boolean isTimelapse() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return (lgProDevice.PlayState() == 1);
    }

    public boolean supportsSnapshot() {
        return true;
    }

    public boolean supportsRecord() {
        return true;
    }

    public boolean isLiveVideo() {
        return false;
    }

    @Override
    public int deleteFile(String relativePath, int stype) {
        // stype 0 is sent as 1, and every other value as 2.
        return lgProDevice.SdFileDel(stype == 0 ? 1 : 2, relativePath);
    }

    @Override
    public int getSdDirectory(int option) {
        // The option argument is not passed on; the library always gets 3.
        return lgProDevice.GetSdDir(3);
    }

    public int getSdSpace() {
        return 0;
    }

    public lgPro getLgPro() {
        return lgProDevice;
    }

    @Override
    public SdCardCommander.ProtocolType getProtocol() {
        return SdCardCommander.ProtocolType.Lgc;
    }

    public int getBufferDepth() {
        return frameBuffer.bufferSize;
    }

    public int getFrameSkip() {
        return 0;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCaptureCbk(lgPro pro, int i, String s) {

    }

    @Override
    public void onCfgCbk(lgPro pro, int result, int cfgId, String json) {
        // Only successful replies (result == 0) are parsed. The callback receives every reply, whatever
        // its status.
        if (result == 0) {
            // Extended-config replies carry JSON with their own cmd, result and data fields, and
            // missing fields default to -1 or null.
            if (lgPro.lgExtendCfg.getKId() == cfgId) {
                try {
                    // 相机扩展能力回调信息解析
                    JSONObject jsonObject = new JSONObject(json);
                    final int _cmd = jsonObject.has(lgPro.lgExtendCfg.keyCmd) ?
                            jsonObject.getInt(lgPro.lgExtendCfg.keyCmd) : -1;
                    final int _result = jsonObject.has(lgPro.lgExtendCfg.keyResult) ?
                            jsonObject.getInt(lgPro.lgExtendCfg.keyResult) : -1;
                    final JSONObject data = jsonObject.has(lgPro.lgExtendCfg.keyData) ?
                            jsonObject.getJSONObject(lgPro.lgExtendCfg.keyData) : null;
                    // A non-zero inner result returns before onCfgResult, so the callback never
                    // sees extended replies that the device rejected.
                    if (_result != 0) {
                        return;
                    }
                    // A support reply clears pollExtSup, which makes isDeviceReady true and stops
                    // the support queries.
                    if (_cmd == lgPro.lgExtendCfg.eSupState) { // 支持状态
                        pollExtSup = false;
                        extendCfg.parse(data);
                        extendCfg.hasContrler();
                        // sync sdrlt when first.
                        if (sendSdRltOnce) {
                            sendSdRltOnce = false;
                            // Sends back the resolution that the support data reports as current,
                            // once per connection.
                            final String cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd(extendCfg.curSdRlt);
                            lgProDevice.SetCfg(lgPro.lgExtendCfg.getKId(), cmd);
                        }
                    } else if (_cmd == lgPro.lgExtendCfg.eSetState) { // 实时信息
                        extendCfg.updata(json);
                        extendCfg.hasContrler();
                        if (jsonObject.has(lgPro.lgExtendCfg.keyRealtimeSet)) {
                            pollRealtime = false;
                        }
                    }
                    // The settings copy runs after support replies, realtime replies and any other
                    // extended cmd whose inner result is 0.
                    settings.is4K = extendCfg.isSdRlt4K();
                    settings.sdRlt2p5K = extendCfg.isSdRlt2p5K();
                    settings.sdRlt1080P60F = extendCfg.isSdRlt1080P60F();
                    settings.sdRlt1080P = extendCfg.isSdRlt1080P();
                    settings.sdRlt720P = extendCfg.isSdRlt720P();
                    settings.effBlackWhite = extendCfg.isEfeBlackWhite();
                    settings.effOvercast = extendCfg.isEfeOvercast();
                    settings.effSunny = extendCfg.isEfeSunny();
                    settings.effHighcontrast = extendCfg.isEfeHighcontrast();
                    settings.effNostalgia = extendCfg.isEfeNostalgia();
                    settings.effNomal = extendCfg.isEfeNomal();
                    settings.hasController = extendCfg.hasContrler();
                    settings.hasPtz = extendCfg.hasPtz();
                } catch (Exception e) {}

            } else {
                // Stream-config values come from lgProDevice.mStreamCfig, not from the json
                // argument.
                if (lgPro.lgStrSet.getKId() == cfgId) {
                    pollStrSet = false;
                    settings.loaded = true;
                    settings.brightness = lgProDevice.mStreamCfig.StBrightness;
                    settings.contrast = lgProDevice.mStreamCfig.StContrasts;
                    settings.saturation = lgProDevice.mStreamCfig.StSaturation;
                    settings.sharpness = lgProDevice.mStreamCfig.StSharpness;
                    settings.mirror = lgProDevice.mStreamCfig.StMirrorImg;
                    settings.resolutionIndex = lgProDevice.mStreamCfig.StCurRltIdx;
                    settings.iso = lgProDevice.mStreamCfig.StExpISO;
                    settings.awb = lgProDevice.mStreamCfig.StAwb;
                    // EIS counts as on only when StEis is exactly 1.
                    settings.eis = (lgProDevice.mStreamCfig.StEis == 1);

                    // The fps value goes to frameBuffer.setFps, which is not shown here.
                    frameBuffer.setFps(lgProDevice.mStreamCfig.StMinorFps);
                } else {
                    if (lgPro.lgSdCarCfg.getKId() == cfgId) {
                        pollSdCfg = false;
                    }
                }
            }
        }
        if (callback != null) {
            callback.onCfgResult(this, result, cfgId, json);
        }
    }

    @Override
    public void onCntStateCbk(lgPro pro, int state) {
        // Reaching state 5 re-arms the flags; any other state sets recordTime to -1 so the UI
        // stops showing a recording time.
        if (state == 5) {
            flagH = true;
            flagG = true;
        }
        if (state != 5) {
            channelStatus.recordTime = -1;
        }

        CameraBase.ChannelConfig config = null;
        switch (state) {
            // State 0 marks each SD album's files for reset through reset(), so a new connection
            // starts from a fresh listing.
            case 0:
                config = CameraBase.ChannelConfig.Dis;
                resetAllSdFolders();
                break;
            case 5:
                config = CameraBase.ChannelConfig.Ed;
                // reset
                sendSdRltOnce = true;
                // '询问' 计划
                pollStrSet = true;
                pollSdCfg = true;
                pollRealtime = true;
                pollExtSup = true;
                break;
            // States 1 to 4 produce no callback, although getConnectState reports them as Ing.
            default:
                break;
        }
        if (config != null && callback != null) {
            callback.onStateChanged(this, config);
        }
    }

    @Override
    public void onDevInFoCbk(lgPro pro, lgPro.lgDevInFo devInFo) {
        if (devInFo == null) {
            return;
        }
        // Used and total sizes are zeroed while the card is offline; the full and cover flags are
        // copied as reported.
        channelStatus.usedSize = devInFo.IsOnline ? devInFo.SdUse : 0L;
        channelStatus.sdSize = devInFo.IsOnline ? devInFo.SdCap : 0L;
        channelStatus.sdInserted = devInFo.IsOnline;
        channelStatus.full = devInFo.IsFull;
        channelStatus.sdCover = devInFo.IsCover;
        if (callback != null) {
            callback.onInfoUpdated(this, channelStatus);
        }
    }

    /**
     * On failure or null info, the listener still gets a call with a null name, state -1, stage
     * Error, percent 0 and length 0.
     */
    @Override
    public void onDlStateCbk(lgPro pro, int i, lgPro.lgDlState dlInfo) {
        // 下载状态回调
        float percent = 0;
        int state = -1;
        int length = 0;
        String name = null;
        MjxDeviceClient.ProState stage =  MjxDeviceClient.ProState.Error;
        if (dlInfo != null && i == lgPro.eidSuccess()) {
            // PkgType 0 and 1 map to Data, 2 and 3 to Stop, and any other value keeps Error.
            switch (dlInfo.PkgType) {
                case 0:
                    stage =  MjxDeviceClient.ProState.Data;
                    break;
                case 1:
                    stage =  MjxDeviceClient.ProState.Data;
                    break;
                case 2:
                    stage =  MjxDeviceClient.ProState.Stop;
                    break;
                case 3:
                    stage =  MjxDeviceClient.ProState.Stop;
                    break;
            }

            // FType 1 maps to state 2, 2 to 0 and 0 to 4, and any other value keeps -1.
            switch (dlInfo.FType) {
                case 1:
                    state = 2;
                    break;
                case 2:
                    state = 0;
                    break;
                case 0:
                    state = 4;
                    break;
            }

            // A fraction, not a percentage: Receive 512 of Size 2048 gives 0.25, and Size 0 gives
            // 0 so there is no division by zero.
            percent = dlInfo.Size > 0 ? (dlInfo.Receive * 1.0f / dlInfo.Size) : 0;
            // Sizes above Integer.MAX_VALUE wrap when cast to int.
            length = (int)dlInfo.Size;
            name = dlInfo.Name;
            // 下载 下发数据的情况
            if (dlInfo.PkgType == 3 && downloadListener != null) {
                downloadListener.onDownloadState(name, state,  MjxDeviceClient.ProState.Data, percent, length);
            }
        }

        if (downloadListener != null ) {
            downloadListener.onDownloadState(name, state, stage, percent, length);
        }
    }

    /**
     * i1 is a listing code: 0 or 3 clears fileTypeMap before adding, and 2 or 3 prunes afterwards,
     * so code 3 does a whole refresh in one call.
     */
    @Override
    public void onFileListCbk(lgPro pro, int i, int i1, lgPro.lgFileItem[] lgFileItems) {
        if (lgFileItems == null) {
            return;
        }
        synchronized (albumGroups) {
            AlbumGroup albumFolder = null;
            for (AlbumGroup temp : albumGroups) {
                if (SD_CARD_NAME.equals(temp.getName())) {
                    albumFolder = temp;
                    break;
                }
            }
            if (albumFolder != null) {
                if (i1 == 0 || i1 == 3) {
                    fileTypeMap.clear();
                }
                // Every item is added to the SD album and recorded in fileTypeMap with its FType.
                for (lgPro.lgFileItem item : lgFileItems) {
                    albumFolder.addFile(item.Name, sdRootPath);
                    fileTypeMap.put(item.Name, item.FType);

                }
                // 删除 已经删除的文件，清理列表
                if (i1 == 2 || i1 == 3) {
                    // Iterates backwards so that removing an entry does not shift the indexes
                    // still to be visited.
                    int size = albumFolder.getFiles().size();
                    for (int j = size - 1; j >= 0; j--) {
                        MediaFile mediaFile = (MediaFile) albumFolder.getFiles().get(j);
                        // A file survives only if its name appeared in this or an earlier call
                        // since the last clear; for example, after 0 with a and b and 2 with c, a
                        // stored file d is removed.
                        if (!fileTypeMap.containsKey(mediaFile.name)) {
                            AppLog.info(LOG_TAG, "剔除 %s   %d,%d", mediaFile.name,
                                    fileTypeMap.get(mediaFile.name), mediaFile.getFileType());
                            albumFolder.getFiles().remove(mediaFile);
                        }
                    }
                    // 排序
                    Collections.sort(albumFolder.getFiles());
                    for (AlbumGroup temp : albumGroups) {
                        for (MediaFile file : temp.getFiles()) {
                            // Files of type 1 whose previewState is -1 get their result, state and
                            // progress reset to 0, and their observers are notified.
                            if (file.getFileType() == 1 && file.previewState == -1) {
                                file.dlResult = 0;
                                file.previewState = 0;
                                file.progress = 0;
                                file.notifyChanged();
                            }
                        }
                    }
                }
            }
        }
        if (callback != null) {
            // The callback receives the shared albumGroups list itself, outside the lock.
            callback.onFileList(this, albumGroups);
        }
    }

    @Override
    public void onHwInFoCbk(lgPro pro, lgPro.lgHwInFo lgHwInFo) {
        // A null hardware info counts as no SD card.
        channelStatus.hasSdCard = lgHwInFo != null && lgHwInFo.bSdCar;
    }

    @Override
    public void onSrlDataCbk(lgPro pro, byte[] bytes) {
        if (callback != null) {
            callback.onSrlData(this, bytes);
        }
    }

    @Override
    public void onStreamCbk(lgPro pro, lgPro.lgFrameInFo lgFrameInFo) {
        if (lgFrameInFo != null) {
            // Status is updated from every frame, including frames dropped by the window below.
            channelStatus.recordTime = lgFrameInFo.RecTimes;
            channelStatus.pts = lgFrameInFo.Pts;
            if (channelStatus.recordTime > 0) {
                // The first frame with a positive record time fixes recordStartPts; any frame at 0
                // or below clears it, so the next recording takes a new start.
                if (channelStatus.recordStartPts == 0)
                    channelStatus.recordStartPts = channelStatus.pts;
            } else {
                channelStatus.recordStartPts = 0;
            }
        }
        // 设置配置后 500ms 内丢帧
        if (lastSetTime != 0) {
            final long now = System.currentTimeMillis();
            if (now - lastSetTime < 500) {
                return;
            }
            lastSetTime = 0;
        }
        if (lgFrameInFo == null) {
            return;
        }
        frameBuffer.push(
                lgFrameInFo.Pts,
                lgFrameInFo.FrameBuf,
                lgFrameInFo.FrameType,
                lgFrameInFo.W,
                lgFrameInFo.H
        );
    }

    @Override
    public String getStatusText() {
        // BR divides StRecvFps by 1024 to get the value shown as kps.
        return String.format(Locale.ENGLISH,
                "固件:%s 帧CPRB:[%d/%d/%d/%d] BR:%3dkps",
                lgProDevice.mHwInFo.getFmtVer(),
                frameBuffer.size(),
                lgProDevice.VideoPlayFps(),
                lgProDevice.VideoRecvFps(),
                lgProDevice.BadFrameCount(),
                lgProDevice.StRecvFps() / 1024);
    }

    @Override
    public int resync() {
        // Requests the stream config and extended support again; only the GetCfg result is
        // returned.
        int num = lgProDevice.GetCfg(lgPro.lgStrSet.getKId());
        lgProDevice.GetExtendCfg(lgPro.lgExtendCfg.eSupState);
        return num;
    }

    @Override
    public Point getVideoSize(int width, int height, int rotation) {
        // Always returns null.
        return null;
    }

    public class PollThread extends Thread {
        public boolean running = true;
        public boolean enabled = true;
        public int lastIndex = -1;
        public long lastDlTime = 0;
        public long lastSdTime = 0;
        public long lastPollTime = 0;
        public long lastDevCheckTime = 0;
        /**
         * Recomputed every 1000 ms from the storage state; while it is true, no new SD download or
         * preview starts.
         */
        public boolean busy = false;

        @Override
        public void run() {
            // Each pass sleeps 5 ms, so frames are handed on at about 200 per second at most.
            while (running) {
                try {
                    sleep(5);
                } catch (Exception e) {
                    // An interrupt from stopPollThread lands here and ends the loop.
                    break;
                }
                final long now = System.currentTimeMillis();
                if (isConnected()) {
                    // While disconnected, lastPollTime follows the clock, so the first poll comes
                    // about 300 ms after the connection is made.
                    if (now - lastPollTime > 300) {
                        lastPollTime = now;
                        if (pollStrSet) {
                            lgProDevice.GetCfg(lgPro.lgStrSet.getKId());
                        }
                        if (pollSdCfg) {
                            lgProDevice.GetCfg(lgPro.lgSdCarCfg.getKId());
                        }
                        if (pollRealtime) {
                            // The current device time is formatted and sent until a realtime reply
                            // acknowledges it.
                            final String time = AppUtils.formatTime("yyyyMMdd-HHmmssSS", lgPro.SystemTimeMs());
                            final String cmd = lgPro.lgExtendCfg.getSetCmdData(lgPro.lgExtendCfg.keyRealtimeSet, time);
                            lgProDevice.SetCfg(lgPro.lgExtendCfg.getKId(), cmd);
                        }
                        if (pollExtSup) {
                            lgProDevice.GetExtendCfg(lgPro.lgExtendCfg.eSupState); // 查询 扩展功能支持
                        }
                    }
                } else {
                    lastPollTime = now;
                }
                // 设备状态 定时检测控制
                if (now - lastDevCheckTime > 1000 && context != null) {
                    lastDevCheckTime = now;
                    busy = (AppUtils.getStorageState(context, 0) == 1);
                }
                // 下载状态检测
                if (now - lastSdTime > 100 && isConnected() && !busy) {
                    lastSdTime = now;
                    synchronized (albumGroups) {
                        // 有相册仍在处理时, 本轮不发起新的下载
                        boolean albumBusy = false;
                        for (AlbumGroup temp : albumGroups) {
                            if (temp.hasPending(mode)) {
                                albumBusy = true;
                                break;
                            }
                        }
                        if (!albumBusy) {
                            for (AlbumGroup temp : albumGroups) {
                                // The first album that offers a file wins, and the break below
                                // limits each pass to one start.
                                MediaFile mediaFile = temp.pickFile(mode);
                                if (mediaFile != null) {
                                    int index = 0;
                                    switch (mode) {
                                        // Mode 0 uses index 1 for both downloads and previews,
                                        // while mode 1 uses 0 for downloads and 2 for previews.
                                        case 0:
                                            if (mediaFile.needsDownload()) {
                                                index = 1;
                                                mediaFile.dlResult = lgProDevice.SdDlStart(index, mediaFile.name, mediaFile.dlArg);
                                                if (mediaFile.dlResult > 0) {
                                                    mediaFile.dlState = (mediaFile.dlResult < 0) ? 0 : 1;
                                                    // The listener switches to this file only when
                                                    // SdDlStart returns a positive value.
                                                    downloadListener = mediaFile;
                                                }
                                            } else {
                                                if (mediaFile.needsPreview()) {
                                                    index = 1;
                                                    mediaFile.dlResult = lgProDevice.SdDlStart(index, mediaFile.name, mediaFile.dlArg);
                                                    if (mediaFile.dlResult > 0) {
                                                        mediaFile.previewState = (mediaFile.dlResult < 0) ? -1 : 1;
                                                        downloadListener = mediaFile;
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (mediaFile.needsDownload()) {
                                                index = 0;
                                                mediaFile.dlResult = lgProDevice.SdDlStart(index, mediaFile.name, mediaFile.dlArg);
                                                if (mediaFile.dlResult > 0) {
                                                    mediaFile.dlState = (mediaFile.dlResult < 0) ? 0 : 1;
                                                    downloadListener = mediaFile;
                                                }
                                            } else {
                                                if (mediaFile.needsPreview()) {
                                                    index = 2;
                                                    mediaFile.dlResult = lgProDevice.SdDlStart(index, mediaFile.name, mediaFile.dlArg);
                                                    if (mediaFile.dlResult > 0) {
                                                        mediaFile.previewState = (mediaFile.dlResult < 0) ? -1 : 1;
                                                        downloadListener = mediaFile;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // 帧数据回调
                final CameraBase.FrameData frame = frameBuffer.poll();
                if (frame != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFrame(LgcCamera.this, frame.frameType, frame.buffer, frame.width, frame.height);
                            }
                        }
                    });
                }
            }
            // Runs once the loop exits, so frames still buffered after stopping are discarded.
            frameBuffer.clear();
        }
    }
}
