package com.activity.ctrl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.MapView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPromitView;
import com.almeDor.lxVTextBtn1;
import com.velneRia.track.AircraftState;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.Locale;
import java.util.Objects;
import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic
        implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener, View.OnClickListener, com.velneRia.Listener, com.velneRia.Listener, com.velneRia.Callback, com.velneRia.Listener, FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {

    public lxBtn ctrlBtn;
    public lxBtn closeButton;
    public FrameLayout mapContainer;
    public MapView mapView;
    public FrameLayout mapContainer2;
    public FrameLayout videoLayout;
    public FrameLayout controlLayout;
    public lxBtn centerBtn;
    public lxBtn actionBtn;
    public boolean active = false;
    public DeviceSession gpsSession = null;
    public boolean needInit = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    public final AircraftState ctrlParam = new AircraftState();
    public ConfigStore configStore = ConfigStore.getInstance();
    public MapScaleView scaleView = null;
    public TextView infoText = null;
    public FrameLayout statusLayout = null;
    public ImageView statusImg = null;
    public lxImg compassImg = null;
    public ImageView recordIcon = null;
    public TextView cloudTestBtn = null;
    public FrameLayout calibLayout = null;
    public TextView latitudeText = null;
    public TextView headingCalibBtn = null;
    public TextView altitudeText = null;
    public TextView levelText3 = null;
    public TextView bearingText = null;
    public TextView distanceText = null;
    public TextView durationText = null;
    public TextView statusText = null;
    public int calibIndex = -1;
    public TextView tipText = null;
    public boolean followActive = false;
    public Bitmap snapshotBitmap = null;
    public lxEglView eglView = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;
    public lxFlySetView flySetView = null;
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted to uiHandler, and removed from it in onDestroy.
            ActGpsCtrl.getTipView(ActGpsCtrl.this).setVisibility(View.GONE);
        }
    };
    public float lastZoom = 0.0F;
    public FrgmGpsCtrl gpsFragment = null;
    public int lastMode = -1;
    public long startTime = 0L;
    public long endTime = 0L;
    public boolean firstLaunch = true;
    public boolean flyStarted = false;
    public int signalLevel = -1;
    public String distanceText2 = "N/A";
    public String deviceName = "N/A";
    public String speedText = "N/A";
    /**
     * Starts at 640 by 480; onResume overwrites it with the snapshot's size while disconnected.
     */
    public final PointF screenCenter = new PointF(640.0F, 480.0F);
    public int retryCount = 0;
    public final boolean largeScreen;
    public String versionName;
    public String modelName;
    public int batteryLevel;
    public lxAVPlayer.Ste playerState;
    public int videoWidth;
    public int videoHeight;
    public Handler uiHandler;
    public lxGesture gesture;
    public int flyMode;
    public boolean gpsReady;
    public boolean lockState;
    public long lastClickTime;
    public boolean mapReady;
    public PopupWindow menuPopup;
    public PopupWindow tipPopup;
    public boolean gpsModeOn;
    public boolean dirty;
    public boolean returnMode;
    public boolean batteryLow;
    public boolean exitFollowFlag;
    public boolean cruiseMode;
    public com.velneRia.Listener textBtnListener;
    public DroneProtocol2.CommandListener commandListener;

    /**
     * Only Point mode makes map taps add waypoints.
     */
    public enum TrackMode {
        Close,
        Point,
        Track
    }

    public enum ViewMode {
        Play,
        Map
    }

    /**
     * A Sid and Rid pair, returned by findBarInfo for a string key.
     */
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
        public static final String Code25 = "25";
        public static final String Code23 = "23";
        public static final String Code24 = "24";
        public int Sid, Rid;

        public BarInfo(int _Sid, int _Rid) {
            Sid = _Sid;
            Rid = _Rid;
        }

        @Override
        public String toString() {
            return "lxBarInfo{" +
                    "Sid=" + Sid +
                    ", Rid=" + Rid +
                    '}';
        }
    }

    @Override
    public void onClick(View view) {
        // While the fragment menu is open, the first tap on the small container only closes the
        // menu.
        if (view == mapContainer2) {
            if (gpsFragment != null && gpsFragment.isMenuOpen()) {
                gpsFragment.setMenuOpen(false);
                return;
            }
            // The container's tag names the view it currently shows, and a tap swaps to the other
            // one. A tag that is not a ViewMode makes the tap do nothing.
            if (mapContainer2.getTag() instanceof ViewMode) {
                ViewMode button = (ViewMode) mapContainer2.getTag();
                Objects.toString(button);
                switchMainView(button == ViewMode.Map ? ViewMode.Play : ViewMode.Map, true);
                return;
            }
        } else if (view == actionBtn) {
            // With follow active, this button switches to Track and ctrlBtn switches to Point.
            // Without follow, both buttons only leave cruise mode.
            if (followActive) {
                animateToMode(TrackMode.Track, false, 150L);
            } else {
                exitCruiseMode();
            }
            return;
        } else if (view == ctrlBtn) {
            if (followActive) {
                animateToMode(TrackMode.Point, false, 150L);
            } else {
                exitCruiseMode();
            }
            return;
        } else if (view == closeButton) {
            // Adjust is requested only when follow is not active.
            boolean adjust = !followActive;
            Objects.toString(TrackMode.Close);
            animateToMode(TrackMode.Close, adjust, 150L);
            return;
        } else if (view == centerBtn) {
            configStore.moveToCurrent();
            return;
        } else if (view == compassImg) {
            compassImg.toggle();
            // The record icon is hidden while the compass image is selected.
            recordIcon.setVisibility(compassImg.getSel() ? View.GONE : View.VISIBLE);
            return;
        } else if (view == cloudTestBtn) {
            if (gpsFragment != null) {
                gpsFragment.setMenuOpen(true);
            }
            // Opening calibration also forces the Play view.
            calibLayout.setVisibility(View.VISIBLE);
            switchMainView(ViewMode.Play, true);
            return;
        } else if (view == latitudeText) {
            // The calibration buttons act only when the second protocol is current. Each one maps
            // to a fixed index from 0 to 6.
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(6);
            }
            return;
        } else if (view == headingCalibBtn) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(5);
            }
            return;
        } else if (view == levelText3) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(3);
            }
            return;
        } else if (view == altitudeText) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(4);
            }
            return;
        } else if (view == bearingText) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(2);
            }
            return;
        } else if (view == distanceText) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(1);
            }
            return;
        } else if (view == durationText) {
            if (isOverLimit()) {
                droneCtrl.ptzState.startCalibration(0);
            }
            return;
        } else if (view == statusText) {
            if (gpsFragment != null) {
                gpsFragment.setMenuOpen(false);
            }
            calibLayout.setVisibility(View.GONE);
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lastText = "ActGpsCtrl";
        super.onCreate(savedInstanceState);
        // active mirrors the "bTouristMode" extra and defaults to false when the extra is absent.
        active = getIntent().getBooleanExtra("bTouristMode", false);
        ctrlParam.reset();
        // This runs after reset(), so the start time is the last value written.
        ctrlParam.setStartTime(System.currentTimeMillis());
        deviceManager.register(this, savedInstanceState);
        deviceManager.start();
        gpsSession = new DeviceSession(this);
        configStore.init(this, savedInstanceState, mapContainer, mapView, getLayoutHeight());
        configStore.setOnMapListener(new ConfigStore.MapEventListener() {
            @Override
            public void onMapClick(double lat, double lon) {
                // While the fragment menu is open, a map tap only closes the menu.
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null && ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).isMenuOpen()) {
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setMenuOpen(false);
                    return;
                }

                // Map taps are ignored while the drone flies in GPS mode.
                if ((ActGpsCtrl.callIsOverLimit(ActGpsCtrl.this) && (ActGpsCtrl.getDroneCtrl(ActGpsCtrl.this).gpsInfo.getFlyMode() == 6)) ||
                        (ActGpsCtrl.callIsIdle(ActGpsCtrl.this) && ActGpsCtrl.getDroneState(ActGpsCtrl.this).isGpsFlyMode())) {
                    return;
                }

                // Only Point mode adds a waypoint. Every tap that is not filtered above still
                // refreshes the store.
                switch (ActGpsCtrl.getTrackMode(ActGpsCtrl.this)) {
                    case Point:
                        ActGpsCtrl.getConfigStore(ActGpsCtrl.this).addPoint(lat, lon);
                        break;
                    default:
                        break;
                }
                Objects.toString(ActGpsCtrl.getTrackMode(ActGpsCtrl.this));
                ActGpsCtrl.getConfigStore(ActGpsCtrl.this).refresh();
            }

            @Override
            public void onLocation(double lat, double lon, boolean success, String time) {
                // The map is recentered only once, on the first successful fix with both
                // coordinates above zero. A fix with either coordinate at zero or below leaves the
                // flag set.
                if (ActGpsCtrl.isMirrorOn(ActGpsCtrl.this) && (lat > 0) && (lon > 0) && success) {
                    ActGpsCtrl.setMirrorOn(ActGpsCtrl.this, false);
                    ActGpsCtrl.getConfigStore(ActGpsCtrl.this).moveTo(lat, lon);
                }
                // Validity is updated on every fix, including failed ones, before the top bar is
                // refreshed.
                ActGpsCtrl.setPhoneGpsValid(ActGpsCtrl.this, success);
                ActGpsCtrl.this.updateTopBar(2);
                // While recording, track points are appended whether or not the fix succeeded.
                if (ActGpsCtrl.isTrackRecording(ActGpsCtrl.this)) {
                    ActGpsCtrl.getAircraftState(ActGpsCtrl.this).addTrackPoint(lat, lon, time);
                }
            }

            @Override
            public void onMarkerCount(int count) {
                // Touch stays enabled only while at least one marker exists.
                ActGpsCtrl.this.setTouchEnabled(count > 0);
            }

            @Override
            public void onMapTypeChanged(ConfigStore.MapType style) {
                boolean visibility = ActGpsCtrl.isViewMode(ActGpsCtrl.this, ViewMode.Map);
                // The scale bar is visible only in Map view with the Google map type.
                ActGpsCtrl.getScaleView(ActGpsCtrl.this).setVisibility(visibility && ActGpsCtrl.getConfigStore(ActGpsCtrl.this).isMapType(ConfigStore.MapType.Google) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCameraMove(double lat, double lon, float zoom, float scale) {
                ActGpsCtrl.getScaleView(ActGpsCtrl.this).update(zoom, lat);
            }
        });
        startStatusThread();
        startPollThread();
        setMapBackground(false);
        switchMainView(ViewMode.Play, true);
        exitCruiseMode();
        checkLocationPermission();
    }

    @Override
    public void onDestroy() {
        configStore.destroy();
        stopStatusThread();
        stopPollThread();
        // The device is stopped before this activity unregisters from it.
        deviceManager.stop();
        deviceManager.unregister(this);
        releasePlayer();
        // A pending tip-hiding callback is removed so it cannot run after the activity is
        // destroyed.
        uiHandler.removeCallbacks(hideRunnable);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        configStore.lowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // Every listener attached in onResume is detached here, so no device, protocol or gimbal
        // callback reaches the activity while it is paused. A new listener must be added to both
        // methods, or it keeps firing after pause.
        deviceManager.deviceConnectListener = null;
        deviceManager.vc = null;
        deviceManager.deviceRecordListener = null;
        deviceManager.playListener = null;
        deviceManager.deviceReportListener = null;
        gpsSession.protocolListener = null;
        droneCtrl.listener = null;
        droneState.statusCallback = null;
        configStore.pause();
        deviceManager.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These assignments mirror the ones cleared in onPause. They run after super.onResume, and
        // before any refresh below that may trigger callbacks.
        droneCtrl.listener = ptzListener;
        droneState.statusCallback = this;
        deviceManager.deviceConnectListener = this;
        deviceManager.vc = this;
        deviceManager.deviceRecordListener = this;
        deviceManager.playListener = this;
        deviceManager.deviceReportListener = this;
        gpsSession.protocolListener = this;
        configStore.resume();
        Objects.toString(deviceManager.getCurrentDevice());
        deviceManager.isConnected();
        if (deviceManager.isConnected()) {
            deviceManager.resume();
            setFragmentFlag(false);
        }
        // While disconnected, the stored snapshot is shown unrotated instead of live video.
        if (!deviceManager.isConnected()) {
            if (eglView != null) {
                eglView.set(snapshotBitmap);
                eglView.setRotate(0.0F);
                eglView.requestRender();
                // screenCenter takes the bitmap's full width and height. When there is no
                // snapshot, it keeps its previous value.
                if (snapshotBitmap != null)
                    screenCenter.set(snapshotBitmap.getWidth(), snapshotBitmap.getHeight());
            }
        }
        updateTopBar(3);
        refreshDroneInfo();
        if (gpsFragment != null)
            gpsFragment.setTakeoffVisible(deviceManager.hasTakeoff());

        // All four setting views get the same brand, version, record state and storage state. None
        // of them is null-checked, so all must be assigned before the first onResume.
        settingView.setDevice(deviceManager.getBrandId(), deviceManager.getGwVersion());
        settingView2.setDevice(deviceManager.getBrandId(), deviceManager.getGwVersion());
        settingViewHy0.setDevice(deviceManager.getBrandId(), deviceManager.getGwVersion());
        settingViewHy1.setDevice(deviceManager.getBrandId(), deviceManager.getGwVersion());
        settingView.setRecordState(deviceManager.getRecordState());
        settingView2.setRecordState(deviceManager.getRecordState());
        settingViewHy0.setRecordState(deviceManager.getRecordState());
        settingViewHy1.setRecordState(deviceManager.getRecordState());
        settingView.setStorageState(deviceManager.getStorageState());
        settingView2.setStorageState(deviceManager.getStorageState());
        settingViewHy0.setStorageState(deviceManager.getStorageState());
        settingViewHy1.setStorageState(deviceManager.getStorageState());


        if (gpsFragment != null) {
            gpsFragment.updateRecordCount(deviceManager.getRecordState(), "Acme onResume");
            gpsFragment.setSliderPanel(canShowFragmentBar());
        }

        if (active) {
            if ((gpsFragment != null) && gpsFragment.isAdded()) {
                gpsFragment.setStateTip(6, deviceManager.getLinkState(), active);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        configStore.saveInstanceState(outState);
    }

    @Override
    public void onSnapshotCbk(int width, int height, int textureId, int top, int bottom, int fps, int[] bits, String errorMsg) {}

    @Override
    public void onStart() {
        super.onStart();
        configStore.start();
    }

    @Override
    public void onStop() {
        configStore.stop();
        super.onStop();
    }

    @Override
    public void onStatus(DroneProtocol drone) {
        // While disconnected, the fragment state is reset on every status update, on whichever
        // thread delivers it.
        if (!deviceManager.isConnected())
            resetFragmentState();
        // The refresh always runs on the UI thread: directly when already there, otherwise posted.
        if (AppUtils.isUiThread()) {
            refreshFlyStatus();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActGpsCtrl.callRefreshFlyStatus(ActGpsCtrl.this);
            }
        });
    }

    public final void exitFollowMode(lxVTextBtn1 button) {
        exitFollowFlag = true;
        batteryLow = false;
        cruiseMode = false;
        if (button != null)
            button.setChecked(false);
        if (isOverLimit()) {
            // The local follow flags above are cleared even when nothing is sent. The exit command
            // is queued only when the second protocol is current.
            queueExitCommand("退出跟随", DroneProtocol2.Command.ExitFollow, droneCtrl.buildExitFollow(commandListener));
        }
    }

    public final void styleLabel(TextView button, float vsc, float weightSum, float height, float gravity) {
        AppUtils.setTextColors(this, button, 0xffffffff, 0xff666666);
        // The first layout argument is vsc times height. For example, 0.5 and 40 give 20.
        ViewFactory.setLayout(vsc * height, weightSum, height, gravity, button);
        button.setBackgroundColor(0xff333333);
    }

    @Override
    public void onSettingChanged(lxSettingViewHy1 view, int type) {
        int value = deviceManager.sendEvent(CameraBase.ChannelEvent.eStExpISO, type);
        String tipRaw = "ISO设置:0x%08x  %d";
        String.format(Locale.ENGLISH, tipRaw, value, type);
    }

    @Override
    public void onGpsToggle(lxFlySetView view, boolean flag) {
        // The GPS info is reset before any check runs, so even a toggle rejected below clears it.
        droneCtrl.gpsInfo.reset();
        String value = flag ? "开GPS" : "关GPS";
        if (!canSendCommand()) {
            return;
        }
        boolean authorized = true;
        // Fewer than 7 satellites counts as a weak GPS signal.
        boolean lowSignal = droneState.getSatelliteCount() < 7;
        // Satellite count and standby unlock are read from whichever protocol is current. The
        // first protocol has no unlock check, so authorized stays true for it.
        if (isOverLimit()) {
            lowSignal = droneCtrl.gpsInfo.getSatelliteCount() < 7;
            authorized = droneCtrl.gpsInfo.isStandbyUnlocked();
        }
        // Low signal is checked before authorization, so at most one tip is shown per toggle.
        if (lowSignal) {
            AppUtils.showTip(this, getString(com.mjx.holystone.R.string.bar_state_gpsLowSignal));
            return;
        } else if (!authorized) {
            AppUtils.showTip(this, getString(com.mjx.holystone.R.string.set_tip_KeepStandbyUnlocked));
            return;
        }
        // Even after all checks pass, a command is queued only when the second protocol is
        // current. With the first one current, the toggle ends here with nothing sent.
        if (isOverLimit()) {
            queueCommand(value, 3, DroneProtocol2.Command.GpsOnOffCmd, droneCtrl.buildGpsSwitch(flag, commandListener));
        }
    }

    public final void exitHeadlessMode(lxVTextBtn1 button) {
        dirty = false;
        if (button != null)
            button.setChecked(false);
        if (isOverLimit()) {
            DroneProtocol2.Command command = DroneProtocol2.Command.SetCmd;
            // Two headless commands are queued under SetCmd with the same argument 5. Value 1 is
            // queued with a 200 ms delay, and value 0 without a delay.
            queueCommandWithDelay("退出无头", 200L, 5, command, droneCtrl.buildHeadless((byte) 1, commandListener));
            queueCommand("退出无头", 5, command, droneCtrl.buildHeadless((byte) 0, commandListener));
            return;
        }
        // gpsReady is cleared only on the first-protocol path, because the second-protocol branch
        // returns before this line.
        gpsReady = false;
    }

    public void resetFlyState() {
        firstLaunch = true;
        // The chained assignment clears both times to 0.
        endTime = startTime = 0;
    }

    public BarInfo findBarInfo(String key) {
        // Returns null when the key is absent.
        if (stateInfoMap.containsKey(key))
            return stateInfoMap.get(key);
        return null;
    }

    public void refreshState(boolean active) {
        // gpsFragment is dereferenced without a check, so it must exist before this is called.
        gpsFragment.setCtrlEnabled(deviceManager.isControlEnabled() && active);
        boolean flag = (droneState.getSpeedMode() == 0);
        // Low-speed mode comes from whichever protocol is current. For the first protocol, a speed
        // mode of 0 counts as low speed.
        updateFlyVisibility(isOverLimit() ? droneCtrl.gpsInfo.isLowSpeedMode() : flag);
        updatePtzVisibility(active);
    }

    @Override
    public void onPlayerStateChanged(CameraBase device, lxAVPlayer.Ste state) {
        // The top bar is refreshed before playerState is stored, so that refresh runs while the
        // field still holds the previous state.
        updateTopBar(1);
        playerState = state;
    }

    /**
     * This is the exact negation of isOverLimit(), so at any moment exactly one of the two
     * protocols is treated as current.
     */
    public final boolean isIdle() {
        return !isOverLimit();
    }

    public final void updateDistanceText(float distance, float height, float velocity, float battery) {
        boolean metric = flySetView.getIsMetric();
        // Velocity is shown with one decimal and "/s", and battery with two decimals and "v". For
        // example, 3.7 gives "3.70v".
        String velocityText = String.format(Locale.ENGLISH, "%.1f%s/s", lxFlySetView.convertValue(metric, velocity), lxFlySetView.getUnitName(metric));
        String voltageText = String.format(Locale.ENGLISH, "%.2fv", battery);
        // Distance and height are rounded to whole units in the current metric or imperial
        // setting.
        setInfoText(String.format(Locale.ENGLISH, "%.0f%s", lxFlySetView.convertValue(metric, distance), lxFlySetView.getUnitName(metric)),
                String.format(Locale.ENGLISH, "%.0f%s", lxFlySetView.convertValue(metric, height), lxFlySetView.getUnitName(metric)), velocityText, voltageText);
    }

    @Override
    public void onOldSettingSelected(lxSettingViewOld button, lxSettingViewOld.Item item) {
        // The event stays eNil for record, format, photo and unlisted items, so nothing is sent to
        // the device for them.
        CameraBase.ChannelEvent event = CameraBase.ChannelEvent.eNil;
        switch (item) {
            case eSd4K:
                event = CameraBase.ChannelEvent.eVideo4K;
                break;
            case eSd2_5K:
                event = CameraBase.ChannelEvent.eVideo2p5K;
                break;

            case eRecode:
                if (gpsFragment != null) {
                    gpsFragment.toggleVideo(1);
                }
                break;

            case eFormat:
                getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_title), getString(com.mjx.holystone.R.string.set_SdFormatTip), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine), -1L, new com.almeDor.PromptListener() {
                    @Override
                    public void onResult(lxPromitView promptView, com.almeDor.PromptResult result) {
                        if (result == com.almeDor.PromptResult.Ok) {
                            promptView.hide();
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSd();
                            // The old setting view is hidden only when formatSd returns a positive
                            // value.
                            if (ret > 0)
                                ActGpsCtrl.getSettingViewOld(ActGpsCtrl.this).setVisibility(View.GONE);
                            Locale locale = Locale.ENGLISH;
                            String.format(locale, "SD卡格式化: ret = 0x%08x", ret);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView promptView, TextView title) {
                    }
                });
                break;

            case ePhoto:
                syncFlyState(true);
                break;

            case eEffBlackWhite:
                event = CameraBase.ChannelEvent.eEffBlackWhite;
                break;
            case eEffOvercast:
                event = CameraBase.ChannelEvent.eEffOvercast;
                break;
            case eEffSunny:
                event = CameraBase.ChannelEvent.eEffSunny;
                break;
            case eEffHighcontrast:
                event = CameraBase.ChannelEvent.eEffHighcontrast;
                break;
            case eEffNostalgia:
                event = CameraBase.ChannelEvent.eEffNostalgia;
                break;
            case eEffNomal:
                event = CameraBase.ChannelEvent.eEffNomal;
                break;
            default:
                break;
        }
        if (event != CameraBase.ChannelEvent.eNil) {
            deviceManager.sendEvent(event, null);
            Objects.toString(event);
        }
    }

    // True when the second protocol has reported more recently than the first one.
    public final boolean isOverLimit() {
        // Ties count as not current: when both protocols report the same update time, the first
        // protocol is treated as the live one, and isIdle() returns true.
        return droneCtrl.getUpdateTime() > droneState.getUpdateTime();
    }

    public final void setInfoText(String dis, String ht, String sp, String bat) {
        // A null or empty argument keeps the previous value. Each value starts as "N/A" until
        // first set.
        if (!TextUtils.isEmpty(dis))
            distanceText2 = dis;
        if (!TextUtils.isEmpty(ht))
            deviceName = ht;
        if (!TextUtils.isEmpty(sp))
            speedText = sp;
        // Each value is left-aligned and padded to at least 7 characters. For example, "12m" and
        // "5m" give "D 12m     H 5m     ", with posD 0, mIndex1 2, posN 10 and mIndex2 12.
        String tip = "D %-7s H %-7s";
        String tex = String.format(Locale.ENGLISH, tip, distanceText2, deviceName);
        SpannableStringBuilder text = new SpannableStringBuilder(tex);
        int posD = tex.indexOf("D ");
        int mIndex1 = posD + 2;
        int posN = tex.indexOf("H ");
        int mIndex2 = posN + 2;
        // The "D " and "H " labels are drawn at 0.6 size, and the values after them at full size.
        text.setSpan(new RelativeSizeSpan(0.6f), posD, mIndex1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new RelativeSizeSpan(1.0f), mIndex1, posN, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.6f), posN, mIndex2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new RelativeSizeSpan(1.0f), mIndex2, tex.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Only the two labels get an explicit white color span; the values keep the view's own
        // text color.
        text.setSpan(new ForegroundColorSpan(0xffffffff), posD, mIndex1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new ForegroundColorSpan(0xffffffff), posN, mIndex2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        infoText.setText(text);

    }

}
