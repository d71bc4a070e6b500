package com.activity.ctrl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lgPro;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.mjx.holystone.R;
import com.velneRia.VelneRiaHelper;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import unnamed.AnimUtils;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.ConfigStore;
import unnamed.CoordinateUtils;
import unnamed.DeviceCheck;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.PrefUtils;
import unnamed.SdCardCommander;

public class ActGpsCtrl extends ActBasic implements
        com.velneRia.OnActionListener,
        DroneProtocol.StatusCallback,
        com.velneRia.Listener,
        View.OnClickListener,
        lxSettingView.SettingCallback,
        lxSettingViewOld.SettingCallback,
        com.velneRia.Callback,
        lxSettingViewHy1.SettingCallback,
        FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk,
        lxEglView.SnapshotCbk,
        GpsSource.GpsSourceListener,
        SdCardCommander.DeviceListenerC,
        SdCardCommander.DeviceListenerH,
        SdCardCommander.DeviceListenerJ,
        SdCardCommander.DeviceListenerI,
        SdCardCommander.DeviceListenerB,
        DeviceSession.ProtocolListener {

    /**
     * 追踪和回拉模式
     */
    public enum TrackMode {
        Close,
        Point,
        Track
    }

    /**
     * 地图和视频切换
     */
    public enum ViewMode {
        Play,
        Map
    }


    @Override
    public void onDroneMessage(CameraBase context, int type, int id, String data) {

        AppLog.d("ActGpsCtrl", "onLgcCfigCbk: 0x%x   0x%x   %s", type, id, data);

        if (lgPro.lgExtendCfg.getKId() == id) {
            try {
                JSONObject jsData = new JSONObject(data);
                // Keys that are absent read as -1.
                int cmd = jsData.has(lgPro.lgExtendCfg.keyCmd) ? jsData.getInt(lgPro.lgExtendCfg.keyCmd) : -1;
                int result = jsData.has(lgPro.lgExtendCfg.keyResult) ? jsData.getInt(lgPro.lgExtendCfg.keyResult) : -1;
                if (jsData.has(lgPro.lgExtendCfg.keyData))
                    jsData.getJSONObject(lgPro.lgExtendCfg.keyData);

                // A missing result key reads as -1, so it stops here too. The return sits inside
                // the try, so it also skips onSetPtzViewVisibility below. That call runs only on a
                // zero result or after a parse exception.
                if (0 != result) return;

                if (cmd == lgPro.lgExtendCfg.eSupState) {
                    String.format(Locale.ENGLISH, "扩展 配置回调: cmd:0x%08x  %s", cmd, data);

                    deviceManager.checkExtendSupport();

                    // When the extension is not supported, cruise and extend mode are both turned
                    // off.
                    if (!deviceManager.checkExtendSupport()) {
                        this.cruiseActive = false;
                        setExtendMode(false);
                    }
                } else if (cmd == lgPro.lgExtendCfg.eSetState) {
                    String.format(Locale.ENGLISH, "扩展 设置回复: cmd:0x%08x  %s", cmd, data);

                    deviceManager.checkExtendSupport();
                }

                // All four panels get the new config even when hidden, so whichever panel opens
                // next is current.
                settingView.updateVideoConfig(deviceManager.getVideoConfig());
                settingView2.updateVideoConfig(deviceManager.getVideoConfig());
                settingViewHy0.updateVideoConfig(deviceManager.getVideoConfig());
                settingViewHy1.updateVideoConfig(deviceManager.getVideoConfig());

                // The open or closed state is kept, but the panel is re-chosen for the current
                // device type.
                updateSettingVisibility(settingView.getVisibility() == View.VISIBLE || settingView2.getVisibility() == View.VISIBLE || settingViewHy0.getVisibility() == View.VISIBLE || settingViewHy1.getVisibility() == View.VISIBLE);

            } catch (Exception e) {
            }

            onSetPtzViewVisibility(isModeActive(ViewMode.Play));

        } else if (lgPro.lgStrSet.getKId() == id) {
            refreshEisMode();
        }
    }


    /**
     * Values come from droneState unless isOverLimit() is true, in which case gpsInfo is used.
     */
    @Override
    public void onMetricChanged(lxFlySetView view, boolean isMetric) {
        if (null != gpsFragment) {
            gpsFragment.metricUnits = isMetric;
            gpsFragment.refreshStateText(deviceManager.isGpsDevice(), active);

            float altitude = droneState.getAltitude();
            float height = droneState.getCurrentHeight();
            float speed = droneState.getSpeed();
            float distance = droneState.getPitch();
            if (isOverLimit()) {
                altitude = droneCtrl.gpsInfo.getAltitude();
                height = droneCtrl.gpsInfo.getDistance();
                speed = droneCtrl.gpsInfo.getSpeed();
                distance = droneCtrl.gpsInfo.getPitch();
            }

            updateDistanceText(height, altitude, speed, distance);
        }
    }

    @Override
    public void onRecordSelected(lxFlySetView view, VelneRiaHelper.AircraftState recordModel) {
        Object object = mapContainer2.getTag();
        // When the map is already shown the record appears at once. Otherwise the view switches to
        // Map and the record is shown 1000 ms later.
        if (object instanceof ViewMode && ViewMode.Map.equals(object)) {
            configStore.showRecord(recordModel);
        } else {
            switchMainView(ViewMode.Map, false);
            // Handler() binds to the calling thread's looper, so the delayed call runs on that
            // same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getConfigStore(ActGpsCtrl.this).showRecord(recordModel);
                }
            }, 1000l);
        }

        // The fly settings panel closes in both branches.
        flySetView.setVisibility(View.GONE);
    }


    public int lastCommand;
    public long lastActionTime = 0;
    public boolean active = false;
    /**
     * Set by a subtype-4 frame and cleared by any subtype other than 2 or 4.
     */
    public boolean isAckSent;
    public DeviceSession gpsSession = null;

    public boolean active2 = true;
    public boolean autoRefresh = true;

    public SdCardCommander deviceManager = SdCardCommander.getInstance();

    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();

    public FrameLayout mapContainer2;
    public FrameLayout bottomBarLayer;
    public FrameLayout bottomBar3; // 底部栏3

    public ConfigStore configStore = ConfigStore.getInstance();

    public lxBtn closeButton;

    public lxPathView pathView = null;

    public lxImg compassImg = null;
    public ImageView recordIcon = null;

    public lxBtn ctrlBtn;
    public lxBtn actionBtn;

    public lxEglView eglView = null;

    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;
    public lxFlySetView flySetView = null;

    public lxHTextBtn leftTextBtn;
    public lxHTextBtn rightTextBtn;

    public float zoomLevel = 0f;
    public float baseX = 0f;


    public FrgmGpsCtrl gpsFragment = null;

    public int activePointer = -1;

    public boolean cruiseActive;

    public TrackMode ctrlMode = TrackMode.Close;
    public boolean followActive = false;

    public int lastFollowState = -1;
    public long lastEventTime = 0;

    public int lastBarState = -1;
    public boolean exitFollowFlag;

    public String deviceName2;
    public String recordPath;
    public boolean exitPending;
    public int retryCount = 0;

    public boolean cruiseMode;
    public boolean stateFlag;

    public int currentIndex;
    public String currentTag;

    public lxGesture gesture;
    public PopupWindow popupWindow;

    public DroneProtocol2.CommandCallback commandListener;


    /**
     * 启动前检查连接、TF卡、飞行状态及GPS条件
     */
    @Override
    public boolean requestCamera(boolean bEisDev) {
        if (!deviceManager.isConnected() || !deviceManager.isDeviceReady()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.plsConnect));
            return false;
        }

        CameraBase.ChannelStatus chl = deviceManager.getChannelStatus();
        if (null == chl || !chl.valid || !chl.hasSdCard) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_NoSdCarTip));
            return false;
        }

        if (chl.sdFull) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.stPlay_TF_full));

            return false;
        }

        if (droneCtrl.gpsInfo.isNotFlying()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_NotStartFly));

            return false;
        }

        if (droneCtrl.gpsInfo.isReturningHome()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_RTHingNotOn));

            return false;
        }

        if (droneCtrl.gpsInfo.isLanding()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_LandingNotOn));

            return false;
        }

        // EIS devices skip the location, altitude and distance limits.
        if (!bEisDev) {

            CoordinateUtils.GeoPoint location = configStore.getLocation();
            // A null location is treated as an empty one and refused.
            if (location == null) location = new CoordinateUtils.GeoPoint();

            if (location.isEmpty()) {
                AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_noGpsNotRun));

                return false;
            }

            // Below 30 m altitude the request is refused. The toast shows 30 m in the unit
            // currently chosen in flySetView.
            if (droneCtrl.gpsInfo.getAltitude() < 30.0f) {
                boolean isMetric = flySetView.getIsMetric();
                float convertMetric = lxFlySetView.convertValue(isMetric, 30.0f);
                String distance = String.format(Locale.ENGLISH, "%.0f %s", convertMetric, isMetric ? getString(R.string.dlyRecSet_unit) : "ft");

                AppUtils.showToast(ActGpsCtrl.this, String.format(Locale.ENGLISH, getString(R.string.dlyRecSet_upOver30M), distance));
                return false;
            }

            // Beyond 1000 m distance the request is refused. In metric the text is the fixed "1
            // km", otherwise the limit is converted to ft.
            if (droneCtrl.gpsInfo.getDistance() > 1000.0f) {
                boolean isMetric = flySetView.getIsMetric();
                String distance = "1 km";
                if (!isMetric) {
                    float convertFeet = lxFlySetView.convertValue(isMetric, 1000.0f);
                    distance = String.format(Locale.ENGLISH, "%.0f ft", convertFeet);
                }

                AppUtils.showToast(ActGpsCtrl.this, String.format(Locale.ENGLISH, getString(R.string.dlyRecSet_exceeded1km), distance));
                return false;
            }

        }

        return true;
    }

    public static class BarInfo {
        public static final String Code1 = "1";
        public static final String Code2 = "2";
        public static final String Code3 = "3";
        public static final String Code4 = "4";
        public static final String Code5 = "5";
        public static final String Code7 = " 7";
        public static final String Code8 = "8";
        public static final String Code9 = "9";
        public static final String Code10 = "10";
        public static final String Code11 = "11";
        public static final String Code12 = "12";
        public static final String Code13 = "13";
        public static final String Code14 = "14";
        public static final String Code15 = "15";
        public static final String Code16 = "16";
        public static final String Code17 = "17";
        public static final String Code18 = "18";
        public static final String Code19 = "19";
        public static final String Code20 = "20";
        public static final String Code21 = "21";
        public static final String Code22 = "22";
        public static final String Code23 = "23";
        public static final String Code24 = "24";
        public static final String Code25 = "25";

        /**
         * Sid takes bar11 and Rid takes cmd.
         */
        public BarInfo(int bar11, int cmd) {
            Sid = bar11;
            Rid = cmd;
        }

        public int Sid;
        public int Rid;

        @Override
        public String toString() {
            return "lxBarInfo{" +
                    "Sid=" + Sid +
                    ", Rid=" + Rid +
                    '}';
        }


    }

    public final void refreshEisMode() {
        // Nothing happens until the GL view exists.
        if (null == eglView)
            return;

        // 是否EIS设备
        if (deviceManager.isEisDevice()) {

            // The mirror state is read with false as the default and applied to both axes. It is
            // then written back, so the key exists afterwards.
            Object resultPref = PrefUtils.getPref(this, "eMirrorStateKey", false);
            boolean bMirror = (resultPref instanceof Boolean) ? (Boolean) resultPref : false;

            eglView.setMirror(bMirror, bMirror);
            eglView.requestRender();

            PrefUtils.putPref(this, "eMirrorStateKey", bMirror);

            if (null != gpsFragment) {
                gpsFragment.setMirrorFlag(bMirror);
            }

        } else {

            // Non-EIS video is never mirrored locally. The fragment's flag follows the device
            // config, where any nonzero mirror value counts as on.
            boolean _bMirror = deviceManager.getVideoConfig().mirror != 0;
            eglView.setMirror(false, false);
            eglView.requestRender();

            if (null != gpsFragment) {
                gpsFragment.setMirrorFlag(_bMirror);
            }
        }

        Integer bEisDev = deviceManager.isEisDevice() ? 1 : 0;
        AppLog.d("ActGpsCtrl", "update bEisDev:%d  btn.selected:%d", bEisDev, null == gpsFragment ? -1 : (gpsFragment.isMirrorOn() ? 1 : 0));
    }

    /**
     * 清空数据
     */
    public final void resetFragmentState() {
        // The fragment is zeroed only while it is attached.
        if (null != gpsFragment && gpsFragment.isAdded()) {
            gpsFragment.setGpsSats(0);
            gpsFragment.setPlaneBattery(0);
            gpsFragment.setRockerBattery(0);
            gpsFragment.setCompassState(0);
            gpsFragment.setWifiState(0);
        }
    }

    @Override
    public void setVrMode(boolean lock) {
        if (gpsFragment != null) {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (lock) {
                    ft.hide(gpsFragment);
                } else {
                    ft.show(gpsFragment);
                }
                ft.commit();

                // The buttons are updated only when the fragment transaction commits without
                // throwing.
                updateVrButtons(lock);
            } catch (Exception e) {
            }
        }
    }

    public static class BytePayload extends Payload {
        public BytePayload(byte[] data) {
            super(data);
        }
    }

    public final void closeTurnBackTip() {
        // Clearing the track also disables both turn-back buttons.
        configStore.clearTrack();

        setTouchEnabled(false);
    }

    public final void syncFragmentValue() {
        if (deviceManager.isGpsDevice()) {
            // Mode index 2 is used unless isOverLimit() is true. In that case the index comes from
            // gpsInfo.
            int modeType = 2;
            if (isOverLimit()) {
                modeType = droneCtrl.gpsInfo.getModeIndex();
            }

            if (null != gpsFragment) {
                gpsFragment.setModeByIndex(modeType);
            }
        }
    }

    public final void setPlayMode(boolean show) {
        // Both icons need show to be true and DeviceCheck.isSupported() to hold.
        recordIcon.setVisibility(show && DeviceCheck.isSupported() ? View.VISIBLE : View.GONE);
        compassImg.setVisibility(show && DeviceCheck.isSupported() ? View.VISIBLE : View.GONE);
    }


    public final void unusedHook(boolean isForce) {
    }

    /**
     * 刷新并显示/隐藏设置面板
     */
    @Override
    public void onSettingToggled(boolean toOpen) {
        // Opening refreshes channel status and video config before pushing them to all four
        // panels. Closing skips the refresh.
        if (toOpen) {
            deviceManager.refreshChannelStatus();
            deviceManager.refreshVideoConfig();

            settingView.updateChannelStatus(deviceManager.getChannelStatus());
            settingView2.updateChannelStatus(deviceManager.getChannelStatus());
            settingViewHy0.updateChannelStatus(deviceManager.getChannelStatus());
            settingViewHy1.updateChannelStatus(deviceManager.getChannelStatus());

            settingView.updateVideoConfig(deviceManager.getVideoConfig());
            settingView2.updateVideoConfig(deviceManager.getVideoConfig());
            settingViewHy0.updateVideoConfig(deviceManager.getVideoConfig());
            settingViewHy1.updateVideoConfig(deviceManager.getVideoConfig());
        }

        updateSettingVisibility(toOpen);
    }


    @Override
    public void onIsoChanged(lxSettingView sender, final int iso) {
        int result = deviceManager.sendSetting(CameraBase.ChannelEvent.eStExpISO, iso);

        String.format(Locale.ENGLISH, "ISO设置:0x%08x  %d", result, iso);
    }

    /**
     * EIS开关
     */
    @Override
    public void onEisChanged(lxSettingView sender, final boolean isOpen) {
        int result = deviceManager.sendSetting(CameraBase.ChannelEvent.eStEis, isOpen);
        String.format(Locale.ENGLISH, "EIS开关设置:0x%08x  %d", result, isOpen ? 1 : 0);
    }


    /**
     * Raw frames are dispatched on data[0]. Family 0 carries a type byte at data[1], and family 1
     * carries a text payload from byte 2 on. A null or empty frame is ignored.
     */
    @Override
    public void onDroneRaw(CameraBase context, byte[] data) {
        if (null == data || data.length < 1) {
            return;
        }

        if (0 == data[0] && data.length > 1) {
            // The byte is masked to 0..255 so it compares against the unsigned type codes. For
            // example, byte -120 becomes 0x88.
            int type = 0xFF & data[1];

            // Types 0x71 and 0x72 act only on exact two-byte frames. Longer frames with those
            // types are ignored.
            if (0x71 == type && data.length == 2) {
                syncFlyState(true);

            } else if (0x66 == type) {
                // The subtype at data[5] is read only when the frame has at least six bytes and
                // its length is larger than the value in data[2].
                if (data.length > 5 && data.length > data[2]) {
                    int subType = 0xFF & data[5];

                    if (2 == subType) {
                        // fenceSet latches, so syncFlyState(true) runs once per run of subtype-2
                        // frames. It can run again only after a frame with another subtype clears
                        // the latch.
                        if (!fenceSet) {
                            fenceSet = true;
                            syncFlyState(true);
                        }

                    } else if (4 == subType) {
                        // isAckSent latches the same way, so toggleVideo(2) runs once per run of
                        // subtype-4 frames.
                        if (!isAckSent) {
                            isAckSent = true;

                            if (null != gpsFragment) {
                                gpsFragment.toggleVideo(2);
                            }
                        }

                    } else {
                        // Any subtype other than 2 or 4 re-arms both latches.
                        fenceSet = false;
                        isAckSent = false;
                    }
                }

            } else if (0x72 == type && data.length == 2) {
                if (null != gpsFragment) {
                    gpsFragment.toggleVideo(2);
                }

            } else if (0x88 == type && data.length >= 5) {
                byte[] bytes = new byte[data.length - 1];
                System.arraycopy(data, 1, bytes, 0, bytes.length);
            }

        } else if (1 == data[0]) {
            if (0x65 == data[1]) {
                String message = new String(data, 2, data.length - 2);

            } else if (0x67 == data[1]) {
                String message = new String(data, 2, data.length - 2);
            }
        }
    }

    /**
     * Set by a subtype-2 frame and cleared by any subtype other than 2 or 4.
     */
    public boolean fenceSet;


    @Override
    public void setFlightState(boolean isFlying) {
        // The session is locked while flying.
        gpsSession.setLocked(isFlying);

        if (isFlying) {
            int rotation = ((WindowManager) ActGpsCtrl.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // While flying, orientation is pinned to the current landscape side. ROTATION_270 maps
            // to reverse landscape, and every other rotation maps to landscape. On the ground the
            // user may choose either side.
            setRequestedOrientation(rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }


    /**
     * At most one panel is visible. The order of precedence is Hy0, then Hy1, then devices with no
     * settings, then EIS versus older devices.
     */
    public final void updateSettingVisibility(boolean toOpen) {
        deviceManager.isEisDevice();

        int visibility;

        if (toOpen) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        // Hy0 and Hy1 devices ignore the EIS check.
        if (deviceManager.isHy0Device()) {
            settingView.setVisibility(View.GONE);
            settingView2.setVisibility(View.GONE);
            settingViewHy0.setVisibility(toOpen ? View.VISIBLE : View.GONE);
            settingViewHy1.setVisibility(View.GONE);
            return;
        }

        if (deviceManager.isHy1Device()) {
            settingView.setVisibility(View.GONE);
            settingView2.setVisibility(View.GONE);
            settingViewHy0.setVisibility(View.GONE);
            settingViewHy1.setVisibility(toOpen ? View.VISIBLE : View.GONE);
            return;
        }

        if (deviceManager.hasNoSettings()) {
            settingView.setVisibility(View.GONE);
            settingView2.setVisibility(View.GONE);
            settingViewHy0.setVisibility(View.GONE);
            settingViewHy1.setVisibility(View.GONE);
            return;
        }

        settingViewHy0.setVisibility(View.GONE);
        settingViewHy1.setVisibility(View.GONE);

        if (deviceManager.isEisDevice()) {
            settingView.setVisibility(visibility);
            settingView2.setVisibility(View.GONE);
        } else {
            settingView2.setVisibility(visibility);
            settingView.setVisibility(View.GONE);
        }
    }


    /**
     * 地图背景
     */
    public final void setMapBackground(boolean isType1) {
        // isType1 selects the satellite background and stores that choice in configStore.
        bottomBarLayer.setBackgroundResource(isType1 ? R.mipmap.map_wx_type : R.mipmap.map_nom_type);
        configStore.setSatelliteMap(isType1);
    }


    public void setTouchEnabled(boolean enabled) {
        leftTextBtn.setEnableTouch(enabled);
        rightTextBtn.setEnableTouch(enabled);
    }


    public final void refreshTurnBack() {
        boolean isPlayMode = isModeActive(ViewMode.Play);

        // Cruise means flyMode 4 from droneState, or flightMode 6 from gpsInfo when isOverLimit()
        // is true.
        boolean isCruise = droneState.getFlyMode() == 4;
        if (isOverLimit()) {
            isCruise = droneCtrl.gpsInfo.getFlightMode() == 6;
        }

        // Bottom bar 3 shows only on the map view, with a track mode other than Close, and while
        // not cruising.
        bottomBar3.setVisibility(!isPlayMode && ctrlMode != TrackMode.Close && !isCruise ? View.VISIBLE : View.GONE);
        // Turn-back buttons accept touch only once at least one point exists.
        setTouchEnabled(configStore.getPointCount() > 0);
    }


    public final void animateToMode(TrackMode toMode, boolean resume, long duration) {
        // The new mode is stored before refreshTurnBack and pathView read ctrlMode.
        followActive = resume;
        ctrlMode = toMode;

        ctrlBtn.setSel(TrackMode.Point == ctrlMode);
        actionBtn.setSel(TrackMode.Track == ctrlMode);

        refreshTurnBack();

        // The path view appears only on the map, in Track mode, before any point has been placed.
        pathView.setVisibility(isModeActive(ViewMode.Map) && ctrlMode == TrackMode.Track && configStore.getPointCount() == 0 ? View.VISIBLE : View.GONE);

        float width = getLayoutWidth();
        float height = getLayoutHeight();
        // Button size is 9% of the shorter layout side, capped at 110.
        float viewSize = Math.min(Math.min(getLayoutWidth(), getLayoutHeight()) * 0.09f, 110);
        float topY = zoomLevel;
        // This works out to 1.5 × viewSize. For example, a 1920×1080 layout gives viewSize =
        // min(1080 × 0.09, 110) = 97.2 and spacing = 145.8. That puts rightX at 1774.2, startX1 at
        // 1628.4 and startX2 at 1482.6.
        float spacing = (viewSize * 2 - viewSize) / 2 + viewSize;
        float rightX = width - spacing;
        final float startX1 = width - 2.0f * spacing;
        final float startX2 = width - spacing * 3.0f;

        final View closeView = closeButton;
        final View ctrlView = ctrlBtn;
        final View actionView = actionBtn;
        final float size = viewSize;

        AnimUtils.AnimPoint closeStart = new AnimUtils.AnimPoint(closeView.getLeft(), topY);
        AnimUtils.AnimPoint ctrlStart = new AnimUtils.AnimPoint(ctrlView.getLeft(), topY);
        AnimUtils.AnimPoint actionStart = new AnimUtils.AnimPoint(actionView.getLeft(), topY);
        AnimUtils.AnimPoint closeEnd = new AnimUtils.AnimPoint(rightX, topY);
        AnimUtils.AnimPoint ctrlEnd = new AnimUtils.AnimPoint(startX1, topY);
        AnimUtils.AnimPoint actionEnd = new AnimUtils.AnimPoint(startX2, topY);

        AnimUtils.start(duration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AnimUtils.AnimPoint point = (AnimUtils.AnimPoint) animation.getAnimatedValue();
                AppUtils.setViewPosition(point.x, point.y, size, size, closeView);
            }
        }, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ActGpsCtrl.getCloseButton(ActGpsCtrl.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boolean show = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Map);
                // After the slide, close stays visible only on the map view, and only in Close
                // mode or when resuming. Otherwise it turns INVISIBLE, which keeps its layout.
                ActGpsCtrl.getCloseButton(ActGpsCtrl.this).setVisibility(show && (ActGpsCtrl.getCtrlMode(ActGpsCtrl.this) == TrackMode.Close || resume) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }, closeStart, closeEnd);

        AnimUtils.start(duration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AnimUtils.AnimPoint point = (AnimUtils.AnimPoint) animation.getAnimatedValue();
                AppUtils.setViewPosition(point.x, point.y, size, size, ctrlView);
            }
        }, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ActGpsCtrl.getCtrlButton(ActGpsCtrl.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boolean isPlayMode = ActGpsCtrl.isPlayViewShown(ActGpsCtrl.this);
                boolean isMapMode = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Map);
                // Ctrl stays visible when a view is shown and either the mode is Point or resume
                // is true.
                ActGpsCtrl.getCtrlButton(ActGpsCtrl.this).setVisibility(!isPlayMode && !isMapMode || ActGpsCtrl.getCtrlMode(ActGpsCtrl.this) != TrackMode.Point && !resume ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }, ctrlStart, !resume ? closeEnd : ctrlEnd);


        AnimUtils.start(duration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AnimUtils.AnimPoint point = (AnimUtils.AnimPoint) animation.getAnimatedValue();
                AppUtils.setViewPosition(point.x, point.y, size, size, actionView);
            }
        }, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ActGpsCtrl.getActionButton(ActGpsCtrl.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boolean isPlayMode = ActGpsCtrl.isPlayViewShown(ActGpsCtrl.this);
                boolean isMapMode = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Map);
                ActGpsCtrl.getActionButton(ActGpsCtrl.this).setVisibility(!isPlayMode && !isMapMode || ActGpsCtrl.getCtrlMode(ActGpsCtrl.this) != TrackMode.Track && !resume ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }, actionStart, !resume ? closeEnd : actionEnd);
    }


    public final void exitCruiseMode() {
        Objects.toString(ctrlMode);

        closeTurnBackTip();
        // A zero duration snaps the buttons to the collapsed Close layout.
        animateToMode(TrackMode.Close, false, 0);

        // Without isOverLimit() only a flag is set and no command is sent. With it, the exit
        // command is sent only while gpsInfo reports flightMode 6.
        if (!isOverLimit()) {
            exitFollowFlag = true;

        } else if (droneCtrl.gpsInfo.getFlightMode() == 6) {
            DroneProtocol2.Command cmd = DroneProtocol2.Command.ExitCruise;

            queueExitCommand("退出巡航模式", cmd, droneCtrl.buildCommand(commandListener));
            // The same ExitCruise command is queued a second time through queueCommandWithDelay,
            // with arguments 50 and 8.
            queueCommandWithDelay("退出巡航模式", 50, 8, cmd, droneCtrl.buildCommand(commandListener));
        }
    }


}
