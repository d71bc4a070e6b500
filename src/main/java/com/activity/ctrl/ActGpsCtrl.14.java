package com.activity.ctrl;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxLoadView;
import com.almeDor.lxVTextBtn1;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CoordinateUtils;
import unnamed.DeviceLink;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.GpsSource;
import unnamed.SdCardCommander;

public class ActGpsCtrl extends ActBasic
        implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener,
        View.OnClickListener, lxSettingView.OnSettingListener, lxSettingViewOld.OnSettingListener,
        com.velneRia.Callback, lxSettingViewHy1.OnSettingListener, FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener,
        SdCardCommander.ConnectListener, SdCardCommander.DataListener, SdCardCommander.StateListener,
        SdCardCommander.ReplyListener, SdCardCommander.StatusListener,
        DeviceSession.ProtocolListener {
    public static final String KEY_MIRROR_STATE = "eMirrorStateKey";
    public static final boolean DEBUG_FLAG = false;
    /**
     * Locale.ENGLISH keeps ASCII digits whatever the device locale. The pattern gives 17 digits
     * with no separators.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    public lxBtn ctrlBtn;
    public lxBtn optionBtn;
    public long startTime = 0L;
    public boolean exiting = false;
    public DeviceSession deviceSession = null;
    public boolean firstResume = true;
    public boolean showTips = true;
    public SdCardCommander commander = SdCardCommander.getInstance();
    public final DroneProtocol droneProtocol = new DroneProtocol();
    public ViewGroup rootLayout = null;
    public ViewGroup ctrlLayout = null;
    public lxCheckTipView checkTipView = null;
    public lxSettingViewOld settingViewOld = null;
    public lxAVPlayer avPlayer = null;
    public int viewMode = 0;
    public boolean recording = false;
    public boolean mirrorOn = false;
    public String firmwareInfo = "N/A";
    public String hardwareInfo = "N/A";
    public String deviceInfo = "N/A";
    public long lastBackTime = 0L;
    public int backCount = 0;
    public String photoPath;
    public String videoPath;
    public PointF touchPoint;
    public StatusThread statusThread;
    public int signalLevel;
    public DeviceLink.State linkState;
    public boolean linked;
    public int ctrlMode;
    public lxGesture gesture;
    public int screenWidth;
    public int screenHeight;
    public Runnable hideRunnable;
    public int[] location;
    public boolean gpsReady;
    public boolean lockOn;
    public boolean holdOn;
    public int routeCount;
    public boolean routeOn;
    public PopupWindow menuPopup;
    public PopupWindow tipPopup;
    public boolean landing;
    public boolean takingOff;
    public com.almeDor.OnSelectListener selectListener;
    public boolean followOn;

    // Refreshes the recording and SD card state of the setting views every half second.
    public class StatusThread extends Thread {
        public boolean stopRequested = false;

        @Override
        public void run() {
            long frameTime = 0L;
            while (!this.stopRequested) {
                try {
                    // The 2 ms sleep keeps the loop from spinning, and an interrupt ends the
                    // thread.
                    sleep(2L);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                // frameTime moves only when an update happens. The first pass after the link and
                // fragment are ready therefore updates at once, and later passes update at most
                // every 500 ms.
                if (getDeviceManager(ActGpsCtrl.this) != null && getDeviceManager(ActGpsCtrl.this).isLinkReady()
                        && now - frameTime > 500L && getFragment(ActGpsCtrl.this) != null
                        && getFragment(ActGpsCtrl.this).isAttached()) {
                    if (getSettingView2(ActGpsCtrl.this) != null) {
                        // The views are touched only from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSettingView2(ActGpsCtrl.this).setStateValue(getDeviceManager(ActGpsCtrl.this).isStreaming() && getDeviceManager(ActGpsCtrl.this).isRecording(), true);
                                getSettingViewHy1(ActGpsCtrl.this).setStateValue(getDeviceManager(ActGpsCtrl.this).isSdAvailable(), true);
                            }
                        });
                    }
                    frameTime = now;
                }
            }
        }
    }

    /**
     * Periodic sender. Each call to tick compares the clock with the due times below and sends the
     * packets that are due.
     */
    public class BackgroundThread extends Thread {
        public final List<QueueItem> sendQueue = new ArrayList<>();
        public int curIndex = -1;
        public int retryCount = 3;
        public boolean running = true;
        public int lastCmd = -1;
        public int lastState = -1;
        public long lastSendTime = 0L;
        public long lastRecvTime = 0L;
        public long lastCheckTime = 0L;
        public long lastPingTime = 0L;
        public long lastStatusTime = 0L;
        public long lastVersionTime = 0L;
        public long lastBatteryTime = 0L;
        public long lastGpsTime = 0L;
        public long lastAttitudeTime = 0L;
        public long lastSpeedTime = 0L;
        public long lastHeightTime = 0L;
        public long lastModeTime = 0L;
        public long lastCameraTime = 0L;
        public long lastSdTime = 0L;
        public long lastTickTime = 0L;
        public byte[] pendingData = null;
        public int pendingIndex = -1;
        public long waitStart = 0L;
        public long waitTime = 0L;
        public boolean waiting = false;
        public long frameTime = 0L;
        public long fenceTime = 0L;
        public long circleTime = 0L;
        public long waitFlagTime = 0L;
        public long offlineTime = 0L;
        public long timeoutTime = 0L;
        public long locationTime = 0L;
        public long aroundTime = 0L;
        public long checkTime = 0L;
        public long switchTime = 0L;
        public long followTime = 0L;
        public long lockTime = 0L;
        public long routeModeTime = 0L;
        public String[] devStatus = {"断开", "连接中", "已经连接", "校验中", "校验错误", "校验成功", "未定义"};
        public long fenceSetTime = 0L;
        public long fenceGetTime = 0L;
        public long lastStateTime = 0L;

        // One pass of the send loop: clears flags that stayed set too long and sends the packets that are due.
        public final void tick() {
            long now = System.currentTimeMillis();
            if (!isFollowing(ActGpsCtrl.this)) {
                BackgroundThread.this.followTime = now;
            } else if (now - BackgroundThread.this.followTime > 1200) {
                setFollowing(ActGpsCtrl.this, false);
            }
            if (!checkLocked(ActGpsCtrl.this)) {
                BackgroundThread.this.lockTime = now;
            } else if (now - BackgroundThread.this.lockTime > 1200) {
                setLocked(ActGpsCtrl.this, false);
            }
            if (!isRouteMode(ActGpsCtrl.this)) {
                BackgroundThread.this.routeModeTime = now;
            } else if (now - BackgroundThread.this.routeModeTime > 1200) {
                setRouteMode(ActGpsCtrl.this, false);
            }

            if (!isFenceEnabled(ActGpsCtrl.this)) {
                BackgroundThread.this.fenceTime = now;
            } else if (now - BackgroundThread.this.fenceTime > 1200) {
                setFenceEnabled(ActGpsCtrl.this, false);
            }

            if (!isCircleActive(ActGpsCtrl.this)) {
                BackgroundThread.this.circleTime = now;
            } else if (now - BackgroundThread.this.circleTime > 1200) {
                setCircleActive(ActGpsCtrl.this, false);
            }

            if (!isWaiting(ActGpsCtrl.this)) {
                BackgroundThread.this.waitFlagTime = now;
            } else if (now - BackgroundThread.this.waitFlagTime > 1000) {
                setWaiting(ActGpsCtrl.this, false);
            }

            if (!isOffline(ActGpsCtrl.this)) {
                BackgroundThread.this.offlineTime = now;
            } else {
                // Unlike the other flags, offline also resets its timestamp at the moment it is
                // cleared.
                if (now - BackgroundThread.this.offlineTime > 1200) {
                    BackgroundThread.this.offlineTime = now;
                    setOffline(ActGpsCtrl.this, false);
                }
            }

            if (!isTimeoutActive(ActGpsCtrl.this)) {
                BackgroundThread.this.timeoutTime = now;
            } else if (now - BackgroundThread.this.timeoutTime > 2200) {
                setTimeoutActive(ActGpsCtrl.this, false);
            }

            if (!isCheckActive(ActGpsCtrl.this)) {
                BackgroundThread.this.checkTime = now;
            } else if (now - BackgroundThread.this.checkTime > 1200) {
                setCheckActive(ActGpsCtrl.this, false);
            }

            // Resends the fence settings at most every 300 ms while the auto flag stays set and
            // the device accepts commands. The reply clears the setting-ready flag.
            if (isAutoActive(ActGpsCtrl.this) && getDeviceManager(ActGpsCtrl.this).isCommandReady() && now - BackgroundThread.this.fenceSetTime > 300) {
                BackgroundThread.this.fenceSetTime = now;
                boolean unit = getDeviceManager(ActGpsCtrl.this).isMetricUnit();
                int dynamic = getFlySetView(ActGpsCtrl.this).isDynamicMode() ? 1 : 0;
                float height = getFlySetView(ActGpsCtrl.this).getHeightLimit(false);
                // When active, both speed limits ignore the setting view: 15 in metric units and
                // 30 otherwise. When inactive, the view's values are sent.
                float hSpeed = getActive(ActGpsCtrl.this) ? unit ? 15 : 30 : getFlySetView(ActGpsCtrl.this).getHorizontalSpeed(false);
                float vSpeed = getActive(ActGpsCtrl.this) ? (float) (unit ? 15 : 30)
                        : getFlySetView(ActGpsCtrl.this).getVerticalSpeed(false);
                float distance = getFlySetView(ActGpsCtrl.this).getDistanceLimit(false);
                byte[] bytes = getDroneState(ActGpsCtrl.this).buildFlyInfoPacket(null, height, distance, dynamic, 0.0f, hSpeed, vSpeed, new DroneProtocol.FlyInfoCallback() {
                    @Override
                    public void onFlyInfo(DroneProtocol packet) {
                        setSettingReady(ActGpsCtrl.this, false);
                        AppLog.log("ActGpsCtrl", "设置围栏回复: 高度:%.1f  距离:%.1f", getDroneState(ActGpsCtrl.this).getMaxHeight(), getDroneState(ActGpsCtrl.this).getMaxDistance());
                    }
                });
                getDeviceManager(ActGpsCtrl.this).sendBytes(bytes);
            }

            // Reads the fence back with an all-zero packet. The reply clears the acked flag, so
            // requests stop once an answer arrives.
            if (isSettingAcked(ActGpsCtrl.this) && now - BackgroundThread.this.fenceGetTime > 300) {
                BackgroundThread.this.fenceGetTime = now;
                byte[] bytes2 = getDroneState(ActGpsCtrl.this).buildFlyInfoPacket(null, 0.0f, 0.0f, 0, 0.0f, 0.0f, 0.0f, new DroneProtocol.FlyInfoCallback() {
                    @Override
                    public void onFlyInfo(DroneProtocol packet) {
                        setSettingAcked(ActGpsCtrl.this, false);
                        // If the read-back shows the fence is not synced while active, both flags
                        // are raised again. The set and get requests then repeat every 300 ms
                        // until the device reports it synced.
                        if (getActive(ActGpsCtrl.this) && !isFenceSynced(ActGpsCtrl.this)) {
                            setCheckRequired(ActGpsCtrl.this, true);
                            setSettingReady(ActGpsCtrl.this, true);
                        }
                        AppLog.log("ActGpsCtrl", "获取围栏回复: 高度:%.1f  距离:%.1f", getDroneState(ActGpsCtrl.this).getMaxHeight(), getDroneState(ActGpsCtrl.this).getMaxDistance());
                    }
                });
                getDeviceManager(ActGpsCtrl.this).sendBytes(bytes2);
            }

            // The switch packet is sent every 120 ms regardless of any flag.
            if (now - BackgroundThread.this.switchTime > 120) {
                BackgroundThread.this.switchTime = now;
                byte[] bytes3 = getDroneState(ActGpsCtrl.this).buildSwitchPacket(false);
                getDeviceManager(ActGpsCtrl.this).sendBytes(bytes3);
            }

            getDroneState(ActGpsCtrl.this).isStateTwo();

            // Location is sent at most every 220 ms, and only while hovering in state two or in
            // headless mode.
            if (now - BackgroundThread.this.locationTime > 220) {
                BackgroundThread.this.locationTime = now;
                if (getDroneState(ActGpsCtrl.this).isHovering() && (getDroneState(ActGpsCtrl.this).isStateTwo() || isHeadlessMode(ActGpsCtrl.this))) {
                    CoordinateUtils.GeoPoint pos = getRouteHelper(ActGpsCtrl.this).getCurrentPoint();
                    byte[] bytes = getDroneState(ActGpsCtrl.this).buildLocationPacket(pos.lat, pos.lng);
                    getDeviceManager(ActGpsCtrl.this).sendBytes(bytes);
                }
            }

            // While the flight mode counter is above zero it steps up every 300 ms and a
            // GPS-around packet goes out on each step. It passes 5 and drops to 0 on the same
            // tick, so a start at 1 sends five packets over about 1.5 s.
            if (getFlightMode(ActGpsCtrl.this) > 0 && now - BackgroundThread.this.aroundTime > 300) {
                BackgroundThread.this.aroundTime = now;
                ActGpsCtrl actGpsCtrl2 = ActGpsCtrl.this;
                setFlightMode(actGpsCtrl2, getFlightMode(actGpsCtrl2) + 1);
                if (getFlightMode(ActGpsCtrl.this) > 5) {
                    setFlightMode(ActGpsCtrl.this, 0);
                }
                CoordinateUtils.GeoPoint pos2 = getRouteHelper(ActGpsCtrl.this).getNextPoint();
                byte[] bytes2 = getDroneState(ActGpsCtrl.this).buildGpsAroundPacket(pos2.lat, pos2.lng, 8.0f, getDroneState(ActGpsCtrl.this).getAltitude(), getFlySetView(ActGpsCtrl.this).getDistanceLimit(true), 0, new DroneProtocol.CmdByteCallback() {
                    @Override
                    public void onCmdByte(DroneProtocol packet, byte flag) {
                        // The mask reads the flag as unsigned, so only a byte of exactly 1 ends
                        // the sequence early. That reply also raises the check flag, which the
                        // 1200 ms rule above clears again.
                        if ((flag & 255) == 1) {
                            setFlightMode(ActGpsCtrl.this, 0);
                            setCheckActive(ActGpsCtrl.this, true);
                        }
                    }
                });
                getDeviceManager(ActGpsCtrl.this).sendBytes(bytes2);
            }
            // Route packets go out at most every 200 ms while route status is 1. Building and
            // sending happen on the UI thread.
            if (now - getRecordStart(ActGpsCtrl.this) > 200) {
                setRecordStart(ActGpsCtrl.this, now);
                if (getRouteStatus(ActGpsCtrl.this) == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {

                            CoordinateUtils.GeoPoint pos = getRouteHelper(ActGpsCtrl.this).getPointAt(getRouteIndex(ActGpsCtrl.this));
                            // No point at the current index means nothing is sent on this tick.
                            if (pos == null) {
                                return;
                            }
                            byte[] packet2 = getDroneState(ActGpsCtrl.this).buildRoutePacket(pos.lat, pos.lng, getRouteIndex(ActGpsCtrl.this), getDroneState(ActGpsCtrl.this).getAltitude(), 5.0f, 0, new DroneProtocol.CmdByteCallback() {
                                @Override
                                public void onCmdByte(DroneProtocol packet, byte flag) {
                                    // Only a reply flag that differs from the last flying flag
                                    // advances the route. Repeated replies with the same flag do
                                    // nothing.
                                    if (getLastFlyingFlag(ActGpsCtrl.this) != flag) {
                                        setCameraMode(ActGpsCtrl.this, flag);
                                        getRouteHelper(ActGpsCtrl.this).getPointCount();

                                        // While a further point exists, its index goes to
                                        // setMapZoom. The record start is zeroed so the next tick
                                        // sends at once instead of waiting 200 ms.
                                        if (getLastFlyingFlag(ActGpsCtrl.this) + 1 < getRouteHelper(ActGpsCtrl.this).getPointCount()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    lxLoadView loadView = ActGpsCtrl.this.getLoadView();
                                                    if (loadView.isShowing()) {
                                                        loadView.setText(ActGpsCtrl.this.getString(com.mjx.holystone.R.string.ShowMsg_Setting));
                                                    }
                                                }
                                            });

                                            setMapZoom(ActGpsCtrl.this, getLastFlyingFlag(ActGpsCtrl.this) + 1);
                                            setRecordStart(ActGpsCtrl.this, 0L);
                                            return;
                                        }
                                        // After the last point the route finishes. The timeout
                                        // flag is raised and then cleared by the tick after 2200
                                        // ms, the loader is hidden, and a success toast is shown.
                                        setMapType(ActGpsCtrl.this, 2);
                                        setTimeoutActive(ActGpsCtrl.this, true);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ActGpsCtrl.this.getLoadView().hide();
                                                Context context = ActGpsCtrl.this;
                                                AppUtils.showToast(context, context.getString(com.mjx.holystone.R.string.set_tip_Ok));
                                            }
                                        });
                                    }
                                }
                            });
                            getDeviceManager(ActGpsCtrl.this).sendBytes(packet2);
                            AppUtils.logBytes("HyGps RoutData: ", true, packet2, packet2.length);
                        }
                    });
                }
            }
            // Frames go out at most every 65 ms.
            if (now - BackgroundThread.this.frameTime > 65) {
                BackgroundThread.this.frameTime = now;
                sendFrame();
            }
        }
    }

}
