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
import com.almeDor.lxLoadView;
import com.mjx.holystone.R;
import com.velneRia.lxConfirmView;
import com.velneRia.lxDelayConfirmView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.text.SimpleDateFormat;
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
import unnamed.WaypointData;

public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback,
        com.velneRia.Listener, View.OnClickListener, lxSettingView.SettingListener, lxSettingViewOld.SettingListener, com.velneRia.Callback, lxSettingViewHy1.SettingListener, FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {
    public static final boolean DEBUG = false;

    public long lastCommandTime;
    public boolean dialogVisible;
    public String recordPath;
    public int currentIndex;
    public StatusThread activeDialog;
    public String deviceName2;

    public PopupWindow popup;
    public boolean isOverlayShown;
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    public lxGesture gestureDetector;

    public boolean fenceSet;
    public int lastCommand;
    public boolean cruiseStatus;
    public boolean active2 = true;

    public SdCardCommander deviceManager;
    public boolean circleActive;

    public boolean autoRefresh;
    public ViewGroup bottomBar2;
    public ViewGroup bottomGroup;
    public ConfigStore configStore;
    public lxSettingViewOld settingView2;
    public lxFlySetView flySetView;
    public boolean exitPending;
    public boolean hasFence2;
    public lxAVPlayer avPlayer;

    {
        deviceManager = SdCardCommander.getInstance();
        autoRefresh = true;
        bottomBar2 = null;
        bottomGroup = null;
        configStore = ConfigStore.getInstance();
        settingView2 = null;
        flySetView = null;
        avPlayer = null;
        active2 = true;
    }

    public final void submitRoute() {
        // Over the limit, the route goes out in batches without a confirm popup, and the method
        // returns here.
        if (isOverLimit()) {
            int pointCount = configStore.visitPoints(5, new ConfigStore.PointVisitor() {
                @Override
                public void visit(int point, int total, WaypointData.GeoPoint... points) {
                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                    // point / 3 is the batch index. The batch that reaches the end (point + 3 >=
                    // total) waits 1000 ms; every other batch waits 150 ms.
                    sendCommandWithTimeout(ctrl, "提交巡航数据", point + 3 >= total ? 1_000L : 150L, 1, DroneProtocol2.Command.UpCruise, getDroneProtocol2(ctrl).buildCruiseData(point / 3, total, getCommandCallback(ActGpsCtrl.this), points));
                }
            });
            // With 7 points, 7 / 3 + 1 = 3, so the wait covers three full retry windows plus 5 s.
            // lastCommandTime stores this duration, not a timestamp.
            long timeout = QueueItem.DEFAULT_TIMEOUT * QueueItem.MAX_RETRIES * (pointCount / 3 + 1) + 5_000;
            lastCommandTime = timeout;
            // This loader only reports a timeout when it hides; completion handling must hide it
            // sooner.
            getLoadView().show(getString(R.string.ShowMsg_Setting), timeout, new com.almeDor.HideListener() {
                @Override
                public void onHide(lxLoadView loadView) {
                    loadView.hide();
                    Context context = ActGpsCtrl.this;
                    AppUtils.showToast(context, context.getString(R.string.ShowMsg_Timeout));
                }
            });
            return;
        }

        // With no points stored, nothing is sent and no popup is shown.
        if (configStore.getPointCount() < 1) {
            configStore.getPointCount();
            return;
        }
        // Set before the popup opens and cleared in the callback for every choice, including
        // cancel.
        circleActive = true;
        showConfirmPopup(R.mipmap.tippoint_b_icon, getString(R.string.confirm_view_gps_point_tip1),
                getString(R.string.confirm_view_gps_point_tip2),
                getString(R.string.confirm_view_gps_point_slider),
                getString(R.string.confirm_view_gps_botm_l),
                getString(R.string.confirm_view_gps_botm_r), R.mipmap.tippoint_s_icon, new com.velneRia.OnActionListener() {
            @Override
            public void onAction(lxConfirmView confirmView, int choice) {
                // The popup is dismissed first for every choice; a choice of 0 sends nothing.
                getPopup(ActGpsCtrl.this).dismiss();
                if (choice != 0) {
                    setCameraMode(ActGpsCtrl.this, -1);
                    setMapZoom(ActGpsCtrl.this, 0);
                    int count = getConfigStore(ActGpsCtrl.this).getPointCount();
                    // The loader gets 300 ms per point plus one spare; for 4 points that is 1500
                    // ms.
                    getLoadView().show(getString(R.string.ShowMsg_Setting), (count + 1) * 300, new com.almeDor.HideListener() {
                        @Override
                        public void onHide(lxLoadView loadView) {
                            loadView.hide();
                            // This undoes the setMapType(ActGpsCtrl.this, 1) made below once the
                            // loader is showing.
                            setMapType(ActGpsCtrl.this, 0);
                            Context context = ActGpsCtrl.this;
                            AppUtils.showToast(context, context.getString(R.string.ShowMsg_Timeout));
                        }
                    });
                    setMapType(ActGpsCtrl.this, 1);
                }
                setCircleActive(ActGpsCtrl.this, false);
                updateOverlay(ActGpsCtrl.this);
            }
        });
    }

    @Override
    public PointF getStickPosition() {
        if (gestureDetector != null) {
            return new PointF(gestureDetector.mThresholdV1, gestureDetector.mThresholdV2);
        }
        return new PointF(0.0f, 0.0f);
    }

    @Override
    public void setStickValues(float x, float y) {
        // Values are dropped while no gesture detector exists; they are not stored for later.
        if (gestureDetector != null) {
            gestureDetector.setThreshold(x, y);
        }
    }

    @Override
    public void onFilterSettingChanged(lxSettingViewOld view, CameraBase.ChannelEvent event, float value) {
        int result = deviceManager.setCameraParam(event, value);
        String.format(Locale.ENGLISH, "滤镜设置:0x%08x  %s  %.1f", result, event, value);
    }

    @Override
    public void onAwbSettingChanged(lxSettingView view, int value) {
        int result = deviceManager.setCameraParam(CameraBase.ChannelEvent.eStAwb, value);
        String.format(Locale.ENGLISH, "白平衡设置:0x%08x  %d", result, value);
    }

    @Override
    public void setDelayMode(final lxDelayConfirmView.Mode mode, final FrgmGpsCtrl.DelayCallback callback) {

        showConfirmWindow(mode, new com.velneRia.Callback() {
            @Override
            public void onResult(lxDelayConfirmView delayConfirmView, int result) {
                // Stays false on cancel or when the camera request fails, so the callback still
                // reports an outcome.
                boolean sent = false;
                if (result == 1) {
                    Objects.toString(mode);

                    DroneProtocol2.Command command = null;
                    byte[] data = null;
                    switch (mode) {
                        case Line:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d.%s  %ds  %dx  %dm/s  %ds", mode, delayConfirmView.getActVl(), delayConfirmView.getActName(ActGpsCtrl.this), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyLineFb;
                            data = getDroneProtocol2(ActGpsCtrl.this).buildDelayLine(delayConfirmView.getActVl(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl());
                            break;
                        case GoAg:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d:%d°  %ds  %dx  %dm/s  %ds", mode, delayConfirmView.getAgUid(), delayConfirmView.getAgVl(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyGoAg;
                            data = getDroneProtocol2(ActGpsCtrl.this).buildDelayGoAngle(delayConfirmView.getAgUid(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl());
                            break;
                        case Round:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d.%s  %dm  %dmin  %dx  %ds %ds", mode, delayConfirmView.getClkVl(), delayConfirmView.getClkName(ActGpsCtrl.this), delayConfirmView.getRadVl(), delayConfirmView.getFlyVl(), delayConfirmView.getSclVl(), delayConfirmView.getDurVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyRound;
                            data = getDroneProtocol2(ActGpsCtrl.this).buildDelayRound(delayConfirmView.getClkVl(), delayConfirmView.getRadVl(), delayConfirmView.getFlyVl(), delayConfirmView.getDlyRecTimes());
                            break;
                        case Auto:
                            // Auto asks for the camera with true and sends no command or payload;
                            // the other modes use the shared send below.
                            if (requestCamera(true)) {
                                sent = ActGpsCtrl.sendDelayCommand(ActGpsCtrl.this, mode, delayConfirmView.getSclVl(), delayConfirmView.getDlyRecTimes(), null, null);
                            }

                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %dx  open:%d", mode, delayConfirmView.getSclVl(), sent ? 1 : 0);
                            break;
                        default:
                            break;
                    }

                    // Only Line, GoAg and Round set data; Auto and unknown modes skip this send.
                    if (data != null) {
                        // The && short-circuits, so nothing is sent when requestCamera(false)
                        // returns false.
                        sent = requestCamera(false) && ActGpsCtrl.sendDelayCommand(ActGpsCtrl.this, mode, delayConfirmView.getSclVl(), delayConfirmView.getDlyRecTimes(), command, data);
                    }
                }

                // The callback runs before the delay popup is dismissed and gets the same mode it
                // was given.
                if (callback != null) {
                    callback.onDelayConfirm(mode, sent);
                }

                if (delayConfirmView.popup != null) {
                    delayConfirmView.popup.dismiss();
                }
            }
        }, callback);
    }

    @Override
    public void setLandState(boolean isLanding) {
        String msg;
        if (!isLanding) {
            // flySetView starts as null, so it must be set before a takeoff prompt is requested.
            float height = lxFlySetView.convertValue(flySetView.getIsMetric(), 1.2f);
            // A converted height within 0.01 of 3.936 is shown as 4.0 instead of the raw product.
            if (Math.abs(height - 3.936f) < 0.01) {
                height = 4.0f;
            }

            msg = String.format(Locale.ENGLISH, getString(R.string.confirm_view_takeoff_tip2), height, lxFlySetView.getUnitText(flySetView.getIsMetric(), this));
            showConfirmPopup(R.mipmap.tiptakeoff_b_icon, getString(R.string.confirm_view_takeoff_tip1), msg, getString(R.string.confirm_view_takeoff_slider), null, null, 0, new com.velneRia.OnActionListener() {
                @Override
                public void onAction(lxConfirmView confirmView, int choice) {
                    getPopup(ActGpsCtrl.this).dismiss();
                    if (choice != 0) {
                        // Without tracking, only local follow and flight state change; with
                        // tracking, two SetCmd packets go out.
                        if (!checkTracking(ActGpsCtrl.this)) {
                            setFollowing(ActGpsCtrl.this, true);
                            applyFlightState(ActGpsCtrl.this, false);
                        } else {
                            // Byte 8 is sent first and byte 0 second; keep this order.
                            sendCommand(ActGpsCtrl.this, "一键起飞", 5, DroneProtocol2.Command.SetCmd, getDroneProtocol2(ActGpsCtrl.this).buildCmd((byte) 8, getCommandCallback(ActGpsCtrl.this)));
                            sendCommand(ActGpsCtrl.this, "一键起飞", 5, DroneProtocol2.Command.SetCmd, getDroneProtocol2(ActGpsCtrl.this).buildCmd((byte) 0, getCommandCallback(ActGpsCtrl.this)));
                        }
                    }
                }
            });
        } else {
            msg = getString(R.string.confirm_view_landing_tip1);
            showConfirmPopup(R.mipmap.tipland_b_icon, msg, getString(R.string.confirm_view_landing_tip2), getString(R.string.confirm_view_landing_slider), null, null, 0, new com.velneRia.OnActionListener() {
                @Override
                public void onAction(lxConfirmView confirmView, int choice) {
                    getPopup(ActGpsCtrl.this).dismiss();
                    if (choice != 0) {
                        if (!checkTracking(ActGpsCtrl.this)) {
                            setFollowing(ActGpsCtrl.this, false);
                            applyFlightState(ActGpsCtrl.this, true);
                        } else {
                            // Same two-packet order as takeoff: byte 8, then byte 0.
                            sendCommand(ActGpsCtrl.this, "一键降落", 5, DroneProtocol2.Command.SetCmd, getDroneProtocol2(ActGpsCtrl.this).buildCmd((byte) 8, getCommandCallback(ActGpsCtrl.this)));
                            sendCommand(ActGpsCtrl.this, "一键降落", 5, DroneProtocol2.Command.SetCmd, getDroneProtocol2(ActGpsCtrl.this).buildCmd((byte) 0, getCommandCallback(ActGpsCtrl.this)));
                        }
                    }
                }
            });
        }
    }
}
