package com.activity.ctrl;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxPathView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxVTextBtn1;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.CoordinateUtils;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.GpsSource;
import unnamed.SdCardCommander;

public class ActGpsCtrl extends ActBasic implements
    com.velneRia.OnActionListener,
    DroneProtocol.StatusCallback,
    com.velneRia.Listener,
    View.OnClickListener,
    com.velneRia.Listener,
    com.velneRia.Listener,
    com.velneRia.Callback,
    com.velneRia.Listener,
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

    public static final String TAG3 = "ActGpsCtrl";
    public static final String mirrorStateKey = "eMirrorStateKey";
    public static final boolean DEBUG2 = false;

    public lxHTextBtn hTextBtn;
    public lxBtn actionBtn;
    public boolean autoRefresh = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public ViewGroup cloudPanel = null;
    public lxPathView pathView = null;
    public MapScaleView scaleView = null;
    public lxSclBtn scaleBtn = null;
    public FrameLayout compassPanel = null;
    public TextView durationText = null;
    public lxEglView eglView = null;
    public lxSettingViewOld settingView2 = null;
    public long lastActionTime2 = 0L;
    public float zoomLevel = 0.0F;
    public float zoomOffset = 0.0F;
    public String deviceName2 = null;
    public long lastActionTime = 0L;
    public int flyStatus = 0;
    public int lastRemoteMode = -1;
    public boolean isBusy = false;
    public boolean showMore = false;
    public Bitmap cachedSnapshot = null;
    public long lastSnapshotTime = 0L;
    public int retryCount = 0;
    public final boolean debugMode;
    public String recordPath;
    public String realName;
    public PointF touchPoint;
    public SendThread sendThread;
    public int retryCount2;
    public lxAVPlayer.Ste playerState;
    public int lastCommand;
    public lxGesture gesture;
    public int controlSpeed;
    public int activePointer;
    public long startTime;
    public PopupWindow menuPopup;
    public PopupWindow popup;
    public boolean cruiseMode;
    public boolean cruiseStatus;
    public com.almeDor.OnSelectListener clickListener;
    public String statusSrc;
    public int count;

    /**
     * Background poller for the control screen. It wakes about every 5 ms and runs each check on
     * its own timer: storage 1000 ms, SD card 500 ms, map/play/panel/debug 200 ms, refresh 300 ms.
     * It then drives the device protocol. All view work is posted to the UI thread.
     */
    public class BackgroundThread extends Thread {
        public final List<QueueItem> queue = new ArrayList<>();
        public int activeId = -1;
        public int retryLimit = 3;
        public boolean connected = true;
        public int lastMapFlag = -1;
        public int lastPlayFlag = -1;
        public long lastCheckTime2 = 0L;
        public long lastFrameTime2 = 0L;
        public long lastEventTime = 0L;
        public long lastCheckTime5 = 0L;
        public long lastCaptureTime = 0L;
        public long lastGestureTime = 0L;
        public int errorCode = -1;
        public long lastFrameTime = 0L;
        public long lastRefreshTime = 0L;
        public boolean lastSdFullFlag = false;
        public long lastAutoTime = 0L;
        public long lastSendTime = 0L;
        public long lastRecvTime = 0L;

        @Override
        public void run() {
            // Zero makes the first pass run the storage check at once, since current minus 0 is
            // far above 1000.
            lastFrameTime = 0L;
            // The loop stops only when connected is cleared or the sleep throws.
            while (connected) {
                try {
                    sleep(5);
                } catch (Exception e) {
                    // An interrupted sleep ends the thread outright, without finishing the current
                    // pass.
                    return;
                }

                // Until the fragment and device manager exist, no timer is advanced. Every check
                // then runs on the first pass that gets through.
                if (getFrgmGpsCtrl(ActGpsCtrl.this) == null || getDeviceManager(ActGpsCtrl.this) == null) {
                    continue;
                }

                // Both conditions are needed because the checks below call into the fragment and
                // update its views.
                if (!getFrgmGpsCtrl(ActGpsCtrl.this).isInitialized() || !getFrgmGpsCtrl(ActGpsCtrl.this).isAdded()) {
                    continue;
                }

                final long current = System.currentTimeMillis();

                /// 手机存储状态
                if ((current - lastFrameTime) > 1000) {
                    lastFrameTime = current;
                    // Any checkStorage result other than 1 counts as 0. Only the change to 1
                    // raises the toast.
                    final int storageStatus = AppUtils.checkStorage(ActGpsCtrl.this, 0) == 1 ? 1 : 0;
                    // errorCode starts at -1, so the first result always differs and is stored.
                    // The toast and recording stop then fire once per change, not once a second.
                    if (storageStatus != errorCode) {
                        errorCode = storageStatus;
                        if (storageStatus == 1) {
                            ActGpsCtrl.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Context context = ActGpsCtrl.this;
                                    AppUtils.showToast(context, context.getString(com.mjx.holystone.R.string.phoneMemoryIsFull));
                                    // Recording is stopped only if it is running when the storage
                                    // is found full.
                                    if (getFrgmGpsCtrl(ActGpsCtrl.this) != null && getFrgmGpsCtrl(ActGpsCtrl.this).isRecording()) {
                                        getFrgmGpsCtrl(ActGpsCtrl.this).setVideoRecording(false, 0);
                                    }
                                }
                            });
                        }
                    }
                }


                /// 内存卡状态
                if ((current - lastEventTime) > 500) {
                    // This is posted every 500 ms whether or not the status changed. The SD status
                    // is read on the UI thread.
                    lastEventTime = current;
                    ActGpsCtrl.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraBase.ChannelStatus sds = getDeviceManager(ActGpsCtrl.this).getSdStatus();
                            if (getFrgmGpsCtrl(ActGpsCtrl.this) != null && getFrgmGpsCtrl(ActGpsCtrl.this).isAdded()) {
                                getFrgmGpsCtrl(ActGpsCtrl.this).updateSdInfo(sds);
                            }

                            // A null or invalid status counts as not full. Full also needs
                            // mounted, the full flag and a capacity above 0.
                            boolean sdFull = sds != null && sds.valid && sds.mounted && sds.full && sds.capacity > 0;

                            if (sdFull != lastSdFullFlag) {
                                if (sdFull) {
                                    // If a tip is already showing, the flag stays unchanged, so
                                    // the next pass retries the full warning.
                                    if (!getCheckTipView(ActGpsCtrl.this).isShowing()) {
                                        // The flag is set only when the warning is actually shown.
                                        lastSdFullFlag = sdFull;
                                        getCheckTipView(ActGpsCtrl.this).show(getString(com.mjx.holystone.R.string.ctrlview_SdCarFullTip), 1, false, new com.almeDor.ResultListener() {
                                            @Override
                                            public void onResult(lxCheckTipView view, int result) {
                                                view.hide();
                                            }
                                        });
                                    }
                                } else {
                                    lastSdFullFlag = sdFull;
                                    // Only a showing tip whose uid is 1 is hidden. Tips with other
                                    // uids stay on screen.
                                    if (getCheckTipView(ActGpsCtrl.this).getUid() == 1
                                        && getCheckTipView(ActGpsCtrl.this).isShowing()) {
                                        getCheckTipView(ActGpsCtrl.this).hide();
                                    }
                                }
                            }
                        }
                    });
                }


                if ((current - lastCheckTime2) > 200) {
                    lastCheckTime2 = current;
                    // lastMapFlag starts at -1, so the first pass always posts updateControls.
                    // After that it posts only when the map flag flips.
                    boolean enableMap = getDeviceManager(ActGpsCtrl.this).isMapEnabled();
                    int mapFlag = (enableMap ? 1 : 0);
                    if (lastMapFlag != mapFlag) {
                        lastMapFlag = mapFlag;
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateControls(isModeEnabled(ActGpsCtrl.this, ViewMode.Map));
                            }
                        });
                    }

                    /// 参数面板
                    ActGpsCtrl.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getFrgmGpsCtrl(ActGpsCtrl.this) != null && getFrgmGpsCtrl(ActGpsCtrl.this).isAdded()) {
                                getFrgmGpsCtrl(ActGpsCtrl.this).setParameterPanel(canShowFragmentBar());
                            }
                        }
                    });

                    boolean enablePlay = getDeviceManager(ActGpsCtrl.this).isPlayEnabled();
                    int playFlag = (enablePlay ? 1 : 0);
                    // Same change detection as the map flag. lastPlayFlag starts at -1, so the
                    // first pass always updates.
                    if (lastPlayFlag != playFlag) {
                        lastPlayFlag = playFlag;
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePlayControls(ActGpsCtrl.this, isModeEnabled(ActGpsCtrl.this, ViewMode.Play));
                            }
                        });
                    }

                    /// 调试信息
                    ActGpsCtrl.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float maxDistance = getDroneState(ActGpsCtrl.this).getMaxDistance();
                            float currentHeight = getDroneState(ActGpsCtrl.this).getCurrentHeight();
                            String describe = getDroneState(ActGpsCtrl.this).describe();
                            // While tracking is active, distance, height and the state text come
                            // from the tracking flight state, and its timeout in ms is appended.
                            if (checkTracking(ActGpsCtrl.this)) {
                                maxDistance = getTracking(ActGpsCtrl.this).flightState.getMaxDistance();
                                currentHeight = getTracking(ActGpsCtrl.this).flightState.getCurrentHeight();
                                describe = String.format(Locale.ENGLISH, "%s 飞控超时[Mjx]:%-4dms",
                                    getTracking(ActGpsCtrl.this).flightState.describe(),
                                    getTracking(ActGpsCtrl.this).getTimeout());
                            }

                            String str2 = String.format(Locale.ENGLISH, "SDK:%s  连接:%s  Ply:%s  SSID:%s  %s\n%s",
                                getDeviceManager(ActGpsCtrl.this).getSdkVersion(),
                                getDeviceManager(ActGpsCtrl.this).getConnectionState(),
                                getPlayerState(ActGpsCtrl.this),
                                AppUtils.getWifiSsid(ActGpsCtrl.this),
                                getDeviceManager(ActGpsCtrl.this).getStatusInfo(),
                                getDebugInfo(ActGpsCtrl.this)
                            );
                            String deviceName = (getDeviceName(ActGpsCtrl.this) != null ? ("\n" + getDeviceName(ActGpsCtrl.this)) : "");

                            CoordinateUtils.GeoPoint home = getLocationTracker(ActGpsCtrl.this).getHomePoint();
                            CoordinateUtils.GeoPoint plane = getLocationTracker(ActGpsCtrl.this).getPlanePoint();
                            String info;
                            // If either point is invalid, no distance is computed. p is 1 when the
                            // home point is valid, and f is 1 when the plane point is invalid.
                            if (home.isInvalid() || plane.isInvalid()) {
                                info = String.format(Locale.ENGLISH, "手机距离:N/Am(p:%d,f:%d)  起飞距离:%.2fm/围栏:%.2fm",
                                    (home.isInvalid() ? 0 : 1),
                                    (plane.isInvalid() ? 1 : 0),
                                    currentHeight,
                                    maxDistance
                                );
                            } else {
                                info = String.format(Locale.ENGLISH, "手机距离:%.2fm  起飞距离:%.2fm/围栏:%.2fm",
                                    (float) CoordinateUtils.distance(home, plane),
                                    currentHeight,
                                    maxDistance
                                );
                            }

                            if (getFrgmGpsCtrl(ActGpsCtrl.this) != null && getFrgmGpsCtrl(ActGpsCtrl.this).isAdded()) {
                                getFrgmGpsCtrl(ActGpsCtrl.this).setDebugText(describe + "  " + str2 + "\n" + deviceName + "  " + info);
                            }
                        }
                    });
                }


                // This runs only when getDeviceRefresh returns exactly 1. It is posted through the
                // handler rather than runOnUiThread.
                if (getDeviceRefresh(ActGpsCtrl.this) == 1 && (current - lastRefreshTime) > 300) {
                    lastRefreshTime = current;
                    getHandler(ActGpsCtrl.this).post(new Runnable() {
                        @Override
                        public void run() {
                            updateUI(ActGpsCtrl.this);
                        }
                    });
                }

                // The UI checks above run even while disconnected. Only the protocol step is
                // skipped when there is no connection or the device type is 0.
                if (!getDeviceManager(ActGpsCtrl.this).isConnected() || (getDeviceManager(ActGpsCtrl.this).getDeviceType() == 0)) {
                    continue;
                }

                // Each pass runs either tick or runCycle, never both.
                if (checkTracking(ActGpsCtrl.this)) {
                    tick();
                } else {
                    runCycle();
                }
            }
        }

        public BackgroundThread() {
        }
    }

    public enum ViewMode {
        Play,
        Map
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
        public int sid;
        public int rid;

        public BarInfo(int sid, int rid) {
            this.sid = sid;
            this.rid = rid;
        }

        @Override
        public String toString() {
            return "lxBarInfo{Sid=" + this.sid + ", Rid=" + this.rid + '}';
        }
    }

    /**
     * One queued command packet. Its lifetime is counted either in time (Times) or in sends
     * (Count), chosen by mode.
     */
    public static class QueueItem {
        /**
         * The default gap between sends, used until update sets interval.
         */
        public static int DEFAULT_TIMEOUT = 350; /// 默认超时
        public static int MAX_RETRIES = 5;

        public long interval = QueueItem.DEFAULT_TIMEOUT;
        public Object tag = null;

        public byte[] data = null;
        public String description = null;
        public ResultCallback callback = null;

        public long count;
        public long times;
        public long elapsed;
        public Mode mode;

        /**
         * count, times and elapsed start at 0. mode must not be null, because update switches on
         * it.
         */
        public QueueItem(@NonNull Mode mode, Object tag) {
            this.count = 0L;
            this.times = 0L;
            this.elapsed = 0L;
            this.mode = mode;
            this.tag = tag;
        }

        /**
         * This returns the times field, not interval. update sets times only in Times mode, so in
         * Count mode it keeps its earlier value.
         */
        public static long getTimeout(QueueItem item) {
            return item.times;
        }

        public static long getElapsed(QueueItem item) {
            return item.elapsed;
        }

        public static long getCount(QueueItem item) {
            return item.count;
        }

        public static void setTimeout(QueueItem item, long times) {
            item.times = times;
        }

        public static void setElapsed(QueueItem item, long elapsed) {
            item.elapsed = elapsed;
        }

        public static void setCount(QueueItem item, long count) {
            item.count = count;
        }

        /**
         * 设置数据包
         *
         * @param times    次数
         * @param interval 间隔
         * @param data     数据
         * @param callback 回调
         */
        public void update(long times, long interval, String description, @NonNull byte[] data, ResultCallback callback) {
            // The first argument goes into count or times, depending on mode. The other field is
            // left as it was. For example, in Count mode, update(5, 350, ...) sets count to 5 and
            // leaves times at 0.
            switch (this.mode) {
                case Count:
                    this.count = times;
                    break;
                case Times:
                    this.times = times;
                    break;
                default:
                    break;
            }
            // interval, description, data and callback are replaced on every call, whatever the
            // mode.
            this.interval = interval;
            this.description = description;
            this.data = data;
            this.callback = callback;
        }

        public enum Mode {
            /**
             * 以时序作为有效期
             */
            Times,
            /**
             * 以次数作为有效期
             */
            Count
        }
    }

    /**
     * Holds either an int array with a code or a byte array. The other array stays null, and code
     * stays -1 for byte payloads.
     */
    public static class Payload {
        public int code = -1;
        public int[] ints = null;
        public byte[] bytes = null;

        public Payload() {
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int[] getInts() {
            return ints;
        }

        public int getCode() {
            return code;
        }

        /**
         * The int form always carries a code. Callers read getInts and getCode together.
         */
        public Payload(int[] data, int code) {
            this.ints = data;
            this.code = code;
        }

        /**
         * The byte form leaves ints null and code at -1.
         */
        public Payload(byte[] data) {
            this.bytes = data;
        }
    }

    public interface ResultCallback {
        void onResult(QueueItem item);
    }

    public static class BytePayload extends Payload {
        public BytePayload(byte[] data) {
            super(data);
        }
    }

    public static class IntArrayBuffer extends Payload {
        public IntArrayBuffer(int[] ints, int code) {
            super(ints, code);
        }
    }
}
