package com.activity.ctrl;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.google.android.gms.maps.MapView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxPromitView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.almeDor.lxVTextBtn1;
import com.velneRia.VelneRiaHelper;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.Locale;
import unnamed.AppLog;
import unnamed.CameraBase;
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.MessageRecorder;
import unnamed.MjxDeviceClient;
import unnamed.SdCardCommander;

/**
 * Activity for the GPS flight-control screen. It receives device, protocol, gesture and view
 * callbacks and keeps the fragment and overlays in step with the aircraft state.
 */
public class ActGpsCtrl extends ActBasic implements
        com.velneRia.OnActionListener,
        DroneProtocol.StatusCallback,
        com.velneRia.Listener,
        View.OnClickListener,
        lxSettingView.SettingListener,
        lxSettingViewOld.SettingListener,
        com.velneRia.Callback,
        lxSettingViewHy1.SettingListener,
        FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk,
        lxEglView.SnapshotCbk,
        GpsSource.GpsSourceListener,
        SdCardCommander.DeviceListenerC,
        SdCardCommander.DeviceListenerH,
        SdCardCommander.DeviceListenerJ,
        SdCardCommander.DeviceListenerI,
        SdCardCommander.DeviceListenerB,
        DeviceSession.ProtocolListener
{
    public static final boolean DEBUG_ENABLED = false;
    public static int exitCount;
    public static final boolean DEBUG2 = false;
    ////////////////////// 内部控件 ////////////////////////////
    public lxBtn ctrlBtn;
    public lxBtn closeButton;
    /////////////地图//////////////////////////////
    public FrameLayout mapContainer;
    public MapView mapView;
    public FrameLayout mapContainer2;
    public FrameLayout middleFrame;
    public FrameLayout sideFrame;
    public lxHTextBtn leftTextBtn;
    public lxHTextBtn rightTextBtn;
    public lxBtn leftBtn;
    public lxBtn rightBtn;
    ////////////////////// 工作参数////////////////////////////
    public long lastActionTime = 0L;
    public boolean active = false;
    public DeviceSession gpsSession = null;
    public boolean active2 = true;
    public boolean autoRefresh = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public final DroneProtocol droneState = new DroneProtocol();  // 飞行器状态
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();   // 飞行器控制
    public VelneRiaHelper configManager = VelneRiaHelper.getInstance();
    public final VelneRiaHelper.AircraftState ctrlParam = new VelneRiaHelper.AircraftState();
    public ViewGroup anchorView = null;
    public ViewGroup fragmentContainer = null;
    public ViewGroup bottomGroup = null;
    public ConfigStore configStore = ConfigStore.getInstance();
    //////////////////////////////////////////
    public lxSclSlider zoomSlider = null;
    public lxSclBtn scaleBtn = null;
    public TextView coordText = null;
    public TextView headingText = null;
    public TextView durationText = null;
    public TextView hintText = null;
    public lxEglView eglView = null;
    public lxDelayTimsView delayView = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxFlySetView flySetView = null;
    public int flyCount = 0;
    public long lastActionTime2 = 0L;
    public float zoomLevel = 0.0F;
    public FrgmGpsCtrl gpsFragment = null;
    public int lastPtzState = 0;
    public int classHistory = -1;
    public boolean gpsHintEnabled = false;
    public boolean ctrlLocked = false;
    public long lastFlyTime = 0L;
    public long flyReportTime = 0L;
    public boolean flyReportPending = true;
    /**
     * Initial value 3 matches "no signal" so that the first report at that level raises no wind
     * warning.
     */
    public int lastWindLevel = 3;
    public boolean lastCalibDone = false;
    public boolean lastFullSpeed = false;
    /**
     * A value of -1 means nothing has been received yet, so the first report always counts as a
     * change.
     */
    public int lastBattery = -1;
    public int lastGpsStatus = -1;
    public int lastReturnHome = -1;
    public int lastCircle = -1;
    public int calibState = -1;
    public String versionName = "N/A";
    public String deviceVersion = "N/A";
    /**
     * Default video size until the device reports another one.
     */
    public final PointF videoSize = new PointF(640.0F, 480.0F);
    public long lastClickTime = 0L;
    public String deviceName2;
    public CameraBase.ChannelConfig droneState2;
    public boolean fenceSet;
    public int retryCount2;
    public String currentTag;
    public lxGesture gesture;
    public boolean gpsReady;
    public PopupWindow menuPopup;
    public PopupWindow headlessPopup;
    public boolean dirty;
    public boolean exitFollowFlag;
    public BackgroundThread backgroundThread;
    public DroneProtocol2.CommandCallback commandListener;

    public enum TrackMode {
        Close,
        Point,
        Track
    }

    ////////////////////// 数据类型 ////////////////////////////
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

        /////////////////字段//////////////
        public int sid;
        public int rid;
        public BarInfo(int sid, int rid) {
            this.sid = sid;  this.rid = rid;
        }

        @Override
        public String toString() {
            return "lxBarInfo{" +
                    "Sid=" + sid +
                    ", Rid=" + rid +
                    '}';
        }
    }

    public interface ResultCallback {
        void onResult(QueueItem lxProBasePack);
    }

    /**
     * Runs on each flight-controller status report and refreshes the UI from droneState. The last*
     * fields hold values from the previous report so that most actions fire only when a value
     * changes.
     */
    public final void syncFlyState() {
        boolean emiting = this.deviceManager.isFlightCtrlOnline();
        droneState.getRoll();
        droneState.getPitch();
        float rcSig = droneState.getRcSignal();
        boolean bAFix = droneState.hasGpsFix();
        droneState.getGpsAccuracy();
        droneState.getErrorCode();
        droneState.getTemperature();
        droneState.getSwitchState();
        droneState.isBatteryOk();
        int bNoFly = droneState.isSensorReady() ? 1 : 0;
        boolean bCompass = droneState.isCompassReady();
        droneState.getLandingState();
        droneState.getCalibNumber();
        droneState.getFlyStatus();
        droneState.isGpsMode();
        droneState.getCalibStep();
        int speed = droneState.getSpeedMode();
        int gpsStatus = droneState.getGpsStatus();
        droneState.getReturnCount();
        boolean absoluteNavigationDirection2 = droneState.isCalibrationDone();
        int absoluteNavigationDirection3 = droneState.isArmed() ? 1 : 0;
        boolean navigationDirection = droneState.isLocked();
        droneState.getDistanceLimit();
        droneState.isHeadlessMode();
        droneState.getHeightLimit();
        int navControlMode = droneState.getSatelliteCount();
        droneState.getHomeDirection();
        droneState.isHomeSet();
        int nGpsStatus = droneState.getGpsState();
        int nWindLevel = droneState.getSignalLevel();
        droneState.getWindSpeed();

        boolean isLowSpeed = (speed == 0);
        boolean isFullSpeed = (speed == 1);

        double lng = droneState.getLongitude();
        double lat = droneState.getLatitude();
        float height = droneState.getAltitude();
        float height2 = droneState.getDistance();
        float vX = droneState.getSpeed();
        droneState.getClimbRate();
        droneState.getFlyTimeSeconds();
        float absoluteZDirection3 = droneState.getBatteryVoltage();
        float absoluteZDirection4 = droneState.getBatteryPercent();
        float speedY = droneState.getGpsDistance();
        boolean absoluteZDirection5 = droneState.isGpsDistance();
        droneState.getCompassState();
        int ptzValue = droneState.getFlyStatus();
        // When the aircraft flags it, the distance shown comes from getGpsDistance instead of
        // getDistance.
        if (absoluteZDirection5) {
            height2 = speedY;
        }
        // Only the rising edge of calibration-done calls updateCalibState(true). The falling edge
        // is just recorded.
        if (lastCalibDone != absoluteNavigationDirection2) {
            lastCalibDone = absoluteNavigationDirection2;
            if (absoluteNavigationDirection2) {
                updateCalibState(true);
            }
        }
        // lastBattery holds the previous armed flag (0 or 1). The first report only records it,
        // and later changes push the lock state to the fragment.
        if (lastBattery != absoluteNavigationDirection3) {
            if (lastBattery != -1 && gpsFragment != null) {
                long frameCount = deviceManager.getFrameInfo().count;
                gpsFragment.setLockState(navigationDirection, 2);
            }
            lastBattery = absoluteNavigationDirection3;
        }
        // A fly status of 0 while active is shown as status 6.
        if (ptzValue == 0 && active) {
            ptzValue = 6;
        }
        if (gpsFragment != null) {
            gpsFragment.updateFlyState(ptzValue, deviceManager.isFlightCtrlOnline(), active);
        }
        ///////////////////////////////////////////////////////////////////////
        setPtzEnabled(isLowSpeed);
        if (settingView != null) {
            settingView.setPtzCheckEnable(isLowSpeed);
        }
        //////////////////////////////////////////////////////////////////////////////////
        FrgmGpsCtrl.FollowMode mode = FrgmGpsCtrl.FollowMode.Nil;
        if (gpsStatus == 2) {
            mode = FrgmGpsCtrl.FollowMode.Follow;
        } else if (gpsStatus == 3) {
            mode = FrgmGpsCtrl.FollowMode.Point;
        }
        // From here on, gpsFragment and flySetView are dereferenced without a null check, so both
        // must be set before the first status callback arrives.
        gpsFragment.setFollowMode(mode, dirty && deviceManager.isFollowSupported());
        // Sensor state: 0 means sensor and compass are both ready, 1 means the sensor is not
        // ready, and 2 means the compass is not ready. The compass case overrides the sensor case.
        int newClassVisible = bNoFly ^ 1;
        if (!bCompass) {
            newClassVisible = 2;
        }
        {
            showExtraPanel(false);
            gpsFragment.setExtendVisible(false);
            gpsFragment.setSensorState(newClassVisible);
        }
        {
            if (flySetView.getVisibility() == View.VISIBLE) {
                if (deviceManager.isFlightCtrlOnline()) {
                    flySetView.setOnGround(isLowSpeed);
                    // With 7 or more satellites, this passes 1 if GPS state is 1 and 0 otherwise.
                    // With fewer satellites it passes -1.
                    flySetView.setGpsMode(navControlMode >= 7 ? (nGpsStatus == 1 ? 1 : 0) : -1);
                }
                flySetView.setSensorState(newClassVisible);
                if (flySetView.isFlightPage()) {
                    if (lastPtzState != newClassVisible) {
                        // The flight page is hidden only on a direct change from compass-not-ready
                        // (2) to all-ready (0).
                        if (lastPtzState == 2 && newClassVisible == 0) {
                            flySetView.setVisibility(View.GONE);
                        }
                        lastPtzState = newClassVisible;
                    }
                }
            }
        }
        {
            // While the flight page is visible on flySetView, the sensor popup is kept closed.
            if (flySetView.getVisibility() == View.VISIBLE && flySetView.isFlightPage()) {
                if (menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
            } else {
                boolean canShow = menuPopup == null || !menuPopup.isShowing();
                if (canShow && newClassVisible != 0) {
                    // A popup is opened only when the sensor state differs from the last one
                    // shown, so a state the user has already dismissed is not shown again.
                    if (classHistory != newClassVisible) {
                        if (menuPopup != null) {
                            menuPopup.isShowing();
                        }
                        classHistory = newClassVisible;
                        showSensorPopup(newClassVisible);
                    }
                }
            }
            // While the popup is open, it is refreshed on every report and closed once the state
            // returns to 0. When no popup is open, calibState is reset to -1.
            if (menuPopup != null && menuPopup.isShowing()) {
                if (newClassVisible != 0) {
                    showSensorPopup(newClassVisible);
                } else {
                    menuPopup.dismiss();
                }
            } else {
                calibState = -1;
            }
        }
        gpsFragment.setFlyingButtons(speed == 2, speed != 2);
        /////////////////////////////////////////////////////////////
        if (lastFullSpeed != isFullSpeed) {
            lastFullSpeed = isFullSpeed;

            if (isFullSpeed && autoRefresh) {
                autoRefresh = false;
                boolean lockStatus = droneState.getSatelliteCount() < 7;
                // Over the limit, the satellite count comes from droneCtrl.gpsInfo rather than
                // droneState. Below 7 satellites, the low-GPS warning is raised.
                boolean lockStatus2 = isOverLimit() ? (droneCtrl.gpsInfo.getSatelliteCount() < 7) : lockStatus;
                String msg_sys = lockStatus2 ? getString(com.mjx.holystone.R.string.ShowMsg_takeroff_tip_gpslow) : null;
                // The previous GPS state of 0 replaces the low-satellite message with the GPS-off
                // message. The initial value of -1 never triggers it.
                if (lastGpsStatus == 0) {
                    msg_sys = getString(com.mjx.holystone.R.string.ShowMsg_takeroff_tip_gpsoff);
                }
                if (msg_sys != null) {
                    String title = getString(com.mjx.holystone.R.string.promitview_title);
                    String msg = msg_sys;
                    String cancel = getString(com.mjx.holystone.R.string.promitview_cancel);
                    String ok = getString(com.mjx.holystone.R.string.promitview_determine);
                    getPromitView().showInfo(title, msg, cancel, ok, -1L, new com.almeDor.PromptListener() {
                        @Override
                        public void onResult(lxPromitView v, com.almeDor.PromptResult result) {
                            v.hide();
                        }

                        @Override
                        public void onShow(lxPromitView v, TextView tv) {
                        }
                    });
                    return;
                }
                return;
            }
        }
        lastGpsStatus = nGpsStatus;
        //////////////////////////////////////////////////////////////////////////////////////////////
        int b = gpsStatus == 1 ? 1 : 0;
        gpsFragment.setReturnHome(b != 0);
        if (ptzValue == 0 && b != 0) {
            gpsFragment.updateFlyState(3, deviceManager.isFlightCtrlOnline(), active);
        }
        {
            // Acts only on a change. Entering return-home clears the track points, closes track
            // mode and dismisses the headless popup. Both edges pass the matching turn-back
            // command type to the background thread's removeByType.
            if (lastReturnHome != b) {
                lastReturnHome = b;
                if (b != 0) {
                    resetTrackPoints();
                    setTrackMode(TrackMode.Close, false, 0L);
                    if (headlessPopup != null && headlessPopup.isShowing()) {
                        headlessPopup.dismiss();
                    }
                }
                if (backgroundThread != null) {
                    backgroundThread.removeByType(b != 0 ? DroneProtocol2.Command.SetTurnBack : DroneProtocol2.Command.ExitTurnBack);
                }
            }
            updateReturnButton();
        }
        int convertedValue = gpsStatus == 4 ? 1 : 0;
        // Status 4 counts as circling. Leaving it clears the track points and closes track mode.
        if (lastCircle != convertedValue) {
            lastCircle = convertedValue;
            if (convertedValue == 0) {
                resetTrackPoints();
                setTrackMode(TrackMode.Close, false, 0L);
            }
        }
        ////////////////////
        {
            float defaultPercent = 4.0F;
            // 电压换算成 0 ~ 4 档
            int tiltAngleLevel = (int) ((absoluteZDirection3 > 8.3F ? 1.0F
                    : absoluteZDirection3 < 6.8 ? 0.0F : (absoluteZDirection3 - 6.8F) / 1.5F) * 4.0F);
            // A voltage of zero counts as "no voltage reported", and the level comes from the
            // percentage instead: up to 1% gives 1, up to 20% gives 2, up to 60% gives 3, and
            // above that gives 4. The percentage is clamped to 0..100 first.
            if (Math.abs(absoluteZDirection3 - 0.0F) < 0.0001F) {
                float progressDrone = Math.min(Math.max(0.0f, absoluteZDirection4 / 100.0F), 1.0f);
                tiltAngleLevel = progressDrone <= 0.01f ? 1 : ((//
                        progressDrone <= 0.2f) ? 2 : ((//
                        progressDrone <= 0.6f) ? 3 : 4));
            }
            // Fly status 1 forces level 2 and status 2 forces level 1. Any other status shows at
            // least level 3, whatever the voltage gives.
            int speedLevel = ptzValue == 1 ? 2 : (ptzValue == 2 ? 1 : Math.max(tiltAngleLevel, 3));
            gpsFragment.setSatelliteCount(navControlMode);
            gpsFragment.setBatteryLevel(speedLevel);
            // Signal level 3 gives 0 for both the signal and the icon. Otherwise the signal is 1
            // with a GPS fix and 4 without one.
            gpsFragment.setGpsSignal(//
                    nWindLevel == 3 ? 0 : (bAFix ? 1 : 4)//
            );
            gpsFragment.setSignalIcon(nWindLevel == 3 ? 0 : 1);
            // When not emitting, level = 5 - distance / 100, truncated. For example, a distance of
            // 250 gives 2.5, shown as 2, and a distance of 0 gives 5. While emitting, the level
            // stays at 4.
            gpsFragment.setDistanceLevel((int) (!emiting ? (4.0F - height2 / 100.0F + 1.0F) : defaultPercent));
        }
        updateTopBar(5);
        updateGpsButtons();
        updateFlyData(height2, height, vX, absoluteZDirection3);
        // Level 2 shows warning 2, and levels 0 and 1 show warning 0. Level 3 shows nothing new
        // but is still recorded. The initial value of 3 means a first report of 3 shows nothing.
        if (nWindLevel != lastWindLevel) {
            switch (nWindLevel) {
                case 2: {
                    showWindWarning(2);
                }
                break;
                case 0:
                case 1: {
                    showWindWarning(0);
                }
                break;
            }
            lastWindLevel = nWindLevel;
        }
        {
            int maxRadius = flySetView.getRadius(false);
            configStore.recordPosition(lat, lng, maxRadius, rcSig);
        }
        {
            // Position is published only in fly mode (speed 2), and only when ctrlParam.update
            // reports a change.
            if (speed == 2 && ctrlParam.update(this, lat, lng, height, height2, vX)) {
                configManager.publish(ctrlParam);
            }
            long now = System.currentTimeMillis();
            if (speed == 2) {
                // 超过 1.5 秒没有数据则重新开始计时
                if (lastFlyTime == 0L || (now - lastFlyTime) > 1500L) {
                    lastFlyTime = now;
                    flyReportTime = now;
                    flyReportPending = true;
                }
                // This covers flyReportTime being cleared while lastFlyTime was kept, so the 5 s
                // report window still has a start point.
                if (flyReportTime == 0L) {
                    flyReportTime = now;
                    flyReportPending = true;
                }
                long newFlightTime = now - lastFlyTime;
                lastFlyTime = now;
                MessageRecorder.FlyRecord flyRecord = MessageRecorder.flyRecord;
                flyRecord.addFlyTime(this, newFlightTime);
                // The flight is reported once, after more than 5 s of continuous fly mode. It is
                // not reported again until the timer restarts.
                if (flyReportPending && now - flyReportTime > 5000L) {
                    flyReportPending = false;
                    flyReportTime = now;
                    flyRecord.report(this, 1L);
                }
                AppLog.d("ActGpsCtrl", "onlxMjxCtrlProFlyInFoCbk: %s", flyRecord.stats.toString());
            } else {
                stopFlyTimer();
            }
        }
        // active2 starts true, so this runs only on the first status report. It cancels any follow
        // or circle mode the aircraft is already in and increments the static exitCount.
        if (active2) {
            active2 = false;
            exitCount++;
            if (mode == FrgmGpsCtrl.FollowMode.Follow) {
                exitCmdQueue("退出跟随", DroneProtocol2.Command.ExitFollow, droneCtrl.exitFollow(commandListener));
            } else if (mode == FrgmGpsCtrl.FollowMode.Point) {
                exitCmdQueue("退出环绕", DroneProtocol2.Command.ExitCircle, droneCtrl.exitCircle(commandListener));
            }
            if (convertedValue != 0) {
                onCircleActive();
            }
        }
    }

    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int SW) {
        // Scale 1.0 to 5.9 maps to slider value 0 to 1. For example, scale 3.45 gives 0.5.
        zoomSlider.setValue((view.getScale() - 1.0f) / 4.9f);
        scaleBtn.setValue((view.getScale() - 1.0f) / 4.9f);
        headingText.setText(String.format(Locale.ENGLISH, "%.0f", zoomSlider.toDisplayValue(zoomSlider.getValue())));
        coordText.setText(String.format(Locale.ENGLISH, "%.0f", zoomSlider.toDisplayValue(zoomSlider.getValue())));
        // SW 1 enables the slider and SW 0 disables it. Any other value leaves it as it is.
        switch (SW) {
            case 1:
                setScaleSliderEnabled(true);
                break;
            case 0:
                setScaleSliderEnabled(false);
                break;
        }
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int TouchEven) {
        // A touch event of 1 closes the menu if it is open, and otherwise closes the panel. Other
        // events are ignored.
        switch (TouchEven) {
            case 1:
                if (gpsFragment != null) {
                    if (gpsFragment.isMenuShown()) {
                        gpsFragment.showMenu(false);
                    } else if (gpsFragment.isPanelShown()) {
                        gpsFragment.showPanel(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 100 asks for the location permission again on return. All results still
            // go on to the base class.
            case 100:
                requestLocationPermission(true);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    ///////////////////// event ////////////////////////
    @Override
    public boolean applyRecordMode(boolean isVisible, //
            int state) {
        // States 0 to 4 get a named tag, and any other state gets "未定义:" followed by the number.
        String tag = "未定义:" + state;
        if (0 <= state && state <= 4) {
            String[]
                    tagNames = {
                    "0.离开页面",
                    "1.按钮点击",
                    "2.遥控器",
                    "3.断开连接",
                    "4.手势"};
            tag = tagNames[state];

        }
        // When visible, the result comes from isStateActive. Otherwise the state change is handled
        // and false is returned.
        if (isVisible) {
            return isStateActive(state);
        }
        handleStateChange(state);
        return isVisible;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume Back.
        if (gpsFragment != null && gpsFragment.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    ////////////////////// 功能函数 ////////////////////////////
    public final void startPollThread() {
        // Any running thread is stopped first, which leaves the field null, so every call starts a
        // fresh thread.
        stopPollThread();
        if (backgroundThread == null) {
            backgroundThread = new BackgroundThread();
            backgroundThread.start();
        }
    }

    public final void refreshDroneInfo() {
        if (gpsFragment != null && !gpsFragment.isHidden()) {
            deviceManager.isTcpConnected();
        }
        if (gpsFragment != null) {
            gpsFragment.refresh(true);
        }
    }

    public final void stopPollThread() {
        if (backgroundThread != null) {
            // The flag is cleared before interrupting, so that a thread woken from sleep or wait
            // sees it is no longer meant to run.
            backgroundThread.running = false;
            backgroundThread.interrupt();
            backgroundThread = null;
        }
    }

    @Override
    public void onDeviceClosed(CameraBase camera) {
        updateCalibState(false);
    }

    @Override
    public void onDeviceState(CameraBase camera) {
        deviceManager.getFrameInfo();
        if (gpsFragment != null) {
            gpsFragment.setConnState(2);
        }
    }

    @Override
    public void onDeviceData(CameraBase camera, byte[] imgData) {
    }

    public final void refreshInfoText() {
        String log = "";
        {
            // The counter prefix cycles through 0 to 99 and advances on each refresh.
            String str = String.format(Locale.ENGLISH, "(%d) ", lastActionTime2++ % 100L);
            log += str;
            /////////////////////////////
            {
                boolean tcpAlive = deviceManager.isTcpConnected();
                String alive = tcpAlive ? "连接" : "断开";
                log += String.format(Locale.ENGLISH, "TCP:[%s]   ", alive);
            }
            {
                int lastResult = MjxDeviceClient.getInstance().getLastResult();
                long lastRecvIdle = MjxDeviceClient.getInstance().getIdleMillis();
                log += String.format(Locale.ENGLISH, "UDP[%d]:[%dms]   ", lastResult, lastRecvIdle);
            }
            {
                int remoteCount = flyCount;
                long remoteIdle = droneState.getIdleMillis();
                log += String.format(Locale.ENGLISH, "飞控[%d]:[%dms]", remoteCount, remoteIdle);
            }
            if (currentTag != null) {
                log += "\n" + currentTag;
            }
        }
        hintText.setText(log);
    }

    ////////////////////////////////////////////////////
    public final void onExitCircleClick(lxVTextBtn1 circleButton) {
        // Over the limit, the exit-circle command is sent at once and the button is unchecked.
        // Otherwise, only exitFollowFlag is set.
        if (isOverLimit()) {
            if (circleButton != null) {
                circleButton.setChecked(false);
            }
            exitCmdQueue("退出环绕", DroneProtocol2.Command.ExitCircle, droneCtrl.exitCircle(commandListener));
            return;
        }
        exitFollowFlag = true;
    }

    public void updateTopBar(int caseId) {
        boolean emiting = deviceManager.isFlightCtrlOnline();
        boolean reconnecting = deviceManager.isTcpConnected();
        boolean connecting = deviceManager.isSearching();
        boolean gpsModule = deviceManager.hasGpsModule();
        {
            ///////////////// 飞行器状态 /////////////////////////////////
            int flyingMode = droneState.getGpsStatus();
            boolean sonar = droneState.isHeadlessMode();
            boolean isFlying1 = flyingMode == 1;
            boolean isFlying2 = flyingMode == 2;
            boolean isFlying3 = flyingMode == 3;
            boolean isFlying4 = flyingMode == 4;
            boolean lowPower1 = !(droneState.isSensorReady() && droneState.isCompassReady());
            boolean lowPower2 = !droneState.isBatteryOk();
            boolean signalGood = droneState.getSignalLevel() != 3;
            boolean signalBad = droneState.getSignalLevel() == 3;
            boolean gpsLow = droneState.getGpsState() != 1;
            boolean lonpressed = droneState.getFlyStatus() == 1;
            boolean dualpressed = droneState.getFlyStatus() == 2;
            int nGpsLevel = droneState.getSatelliteCount();
            droneState.pollState();
            droneState.pollState();
            ////////////////////////////////////////////////////////////////
            boolean overLimit = isOverLimit();
            int gpsThreshold = 8;
            boolean noFix;
            // Over the limit, every flag comes from the low byte of the mode in droneCtrl.gpsInfo
            // instead of droneState, and the satellite threshold drops from 8 to 7.
            if (overLimit) {
                int userID = (droneCtrl.gpsInfo.getMode() & 0xff);
                sonar = userID == 0x0B;
                isFlying1 = userID == 0x03;
                isFlying2 = userID == 0x04;
                isFlying3 = userID == 0x05;
                isFlying4 = userID == 0x06;
                lowPower1 = userID == 0x09 || userID == 0x0A;
                lowPower2 = userID == 0x08;
                signalGood = droneCtrl.gpsInfo.isSignalOk();
                signalBad = droneCtrl.gpsInfo.isSignalLost();
                gpsLow = droneCtrl.gpsInfo.isGpsWeak();
                noFix = droneCtrl.gpsInfo.getFixQuality() < 1;
                lonpressed = droneCtrl.gpsInfo.isAutoLanding();
                dualpressed = droneCtrl.gpsInfo.isForcedLanding();
                nGpsLevel = droneCtrl.gpsInfo.getSatelliteCount();
                droneCtrl.gpsInfo.getHeadingValue();
                droneCtrl.gpsInfo.getVersion();
                droneCtrl.gpsInfo.getLimitState();
                droneCtrl.gpsInfo.getErrorFlags();
                gpsThreshold = 7;
            } else {
                // Without the over-limit source, "no fix" is the same as "signal bad".
                noFix = signalBad;
            }
            BarInfo barInfo = null;
            {
                // 后面的条件优先级更高，会覆盖前面的结果
                if (reconnecting && connecting) {
                    barInfo = findBarInfo(BarInfo.Code25);
                }
                if (nGpsLevel >= gpsThreshold && !gpsLow) {
                    barInfo = findBarInfo(BarInfo.Code24);
                }
                if (gpsModule && gpsHintEnabled && signalGood) {
                    barInfo = findBarInfo(BarInfo.Code22);
                }
                if (gpsModule && gpsHintEnabled && signalBad) {
                    barInfo = findBarInfo(BarInfo.Code23);
                }
                if (gpsReady) {
                    barInfo = findBarInfo(BarInfo.Code17);
                }
                if (sonar) {
                    barInfo = findBarInfo(BarInfo.Code16);
                }
                if (isFlying1) {
                    barInfo = findBarInfo(BarInfo.Code15);
                }
                if (isFlying2) {
                    barInfo = findBarInfo(BarInfo.Code14);
                }
                if (isFlying3) {
                    barInfo = findBarInfo(BarInfo.Code13);
                }
                if (isFlying4) {
                    barInfo = findBarInfo(BarInfo.Code12);
                }
                if (lonpressed) {
                    barInfo = findBarInfo(BarInfo.Code11);
                }
                if (signalGood && gpsLow) {
                    barInfo = findBarInfo(BarInfo.Code10);
                }
                if (nGpsLevel < gpsThreshold) {
                    barInfo = findBarInfo(BarInfo.Code9);
                }
                if (signalGood && noFix && emiting) {
                    barInfo = findBarInfo(BarInfo.Code8);
                }
                if (dualpressed) {
                    barInfo = findBarInfo(BarInfo.Code5);
                }
                if (signalGood && noFix && !emiting) {
                    barInfo = findBarInfo(BarInfo.Code4);
                }
                if (lowPower1) {
                    barInfo = findBarInfo(BarInfo.Code3);
                }
                if (lowPower2) {
                    barInfo = findBarInfo(BarInfo.Code2);
                }
                // Checked last, so losing the TCP connection always wins over every other bar.
                if (!reconnecting) {
                    barInfo = findBarInfo(BarInfo.Code1);
                }
            }
            // No matching condition leaves the current bar as it is. A resource id of 0 uses the
            // default background, and an exception from the lookup leaves the bar unchanged.
            if (barInfo != null) {
                try {
                    String barTitle = getString(barInfo.sid);
                    if (gpsFragment != null) {
                        gpsFragment.showTopBar(barTitle, //
                                barInfo.rid == 0 ? com.mjx.holystone.R.mipmap.topbg_1 : barInfo.rid);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
