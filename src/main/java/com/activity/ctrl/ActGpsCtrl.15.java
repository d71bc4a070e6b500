package com.activity.ctrl;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.google.android.gms.maps.MapView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxPathView;
import com.almeDor.lxVTextBtn1;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import unnamed.ConfigStore;
import unnamed.DeviceLink;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsData;
import unnamed.GpsSource;
import unnamed.LogUtil;
import unnamed.SdCardCommander;

public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback,
        com.velneRia.Listener, View.OnClickListener, com.velneRia.Listener, com.velneRia.Listener,
        com.velneRia.Callback, com.velneRia.Listener, FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC,
        SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI,
        SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {

    public static final boolean DEBUG = false;
    public static final boolean DEBUG_ENABLED = false;
    public static final int MAX_ITEMS = 100;
    public static final int MIN_STABLE_COUNT = 2;
    public lxBtn actionBtn;
    public FrameLayout mapContainer;
    public MapView mapView;
    public FrameLayout controlLayout;
    public lxHTextBtn rightTextBtn;
    public lxBtn ctrlBtn;
    public boolean autoRefresh = true;
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    public com.velneRia.VelneRiaHelper viewHelper = com.velneRia.VelneRiaHelper.getInstance();
    public ViewGroup bottomBar2 = null;
    public ConfigStore configStore = ConfigStore.getInstance();
    public lxPathView pathView = null;
    public TextView infoText = null;
    public lxEglView eglView = null;
    public lxCheckTipView checkTipView = null;
    public int flyStatus = 0;
    public long lastActionTime2 = 0L;
    public boolean isBusy = false;
    public int lastMode = -1;
    public int lastAltitude = -1;
    public final PointF screenCenter = new PointF(640.0F, 480.0F);
    public int retryCount = 0;
    public String deviceName2;
    public PointF lastPoint;
    public StatusThread activeDialog;
    public int bufIndex;
    public DeviceLink.State linkState;
    public lxGesture gestureDetector;
    public int gestureState;
    public int lastCommand;
    public Runnable pollTask;
    public boolean cruiseStatus;
    public boolean cruiseMode;
    public boolean locked;
    public int errorCount;
    public boolean overlayShown;
    public boolean closeMode;
    public PopupWindow popup;
    public boolean circleActive;
    public boolean fenceSet;
    public com.almeDor.OnSelectListener clickListener;
    public BackgroundThread backgroundThread;
    public int currentIndex;
    public DroneProtocol2.CommandCallback commandListener;

    public interface ResultCallback {
        void onResult(QueueItem item);
    }

    // Works off the command queue, resends the GPS position and sends the periodic control frames.
    public class BackgroundThread extends Thread {
        public final List<QueueItem> queue = new ArrayList<>();
        /**
         * Starts at -1 so the first pass sees a size change even for an empty queue and stamps the
         * head item's start time.
         */
        public int lastIndex = -1;
        public int default2 = 3;
        public boolean connected = true;
        public int lastMapFlag = -1;
        public int lastPlayFlag = -1;
        public long lastCheckTime = 0L;
        public long lastFrameTime2 = 0L;
        public long lastAltTime = 0L;
        public long lastStatusTime = 0L;
        public long lastMirrorCheck = 0L;
        public long lastHoldTime = 0L;
        public long lastEventTime = 0L;
        /**
         * Holds the send interval of the last serviced item and gates the next queue pass. It
         * starts at 0, so the first tick services the queue at once.
         */
        public long lastCalibTime = 0L;
        public long lastCheckTime2 = 0L;
        public long lastCompassTime = 0L;
        public long lastDelayTime = 0L;
        public long lastCaptureTime = 0L;
        public long lastGestureTime = 0L;
        public long lastOnlineTime = 0L;
        public long lastFenceTime = 0L;
        public byte[] lastPayload = null;
        public boolean lastSdFullFlag = false;
        public long lastUpdateTime = 0L;
        public long lastDrawTime = 0L;
        public long lastLandTime = 0L;
        public long lastAutoTime = 0L;

        public final void tick() {
            long currentTimeMillis = System.currentTimeMillis();
            // The record start time is a duration measured from the last tick on which it was
            // still zero. For example, if it is set to 3000, it is cleared about 3 s later.
            if (ActGpsCtrl.getRecordStartTime(ActGpsCtrl.this) > 0L) {
                if (currentTimeMillis - lastOnlineTime >= ActGpsCtrl.getRecordStartTime(ActGpsCtrl.this)) {
                    ActGpsCtrl.setRecordStartTime(ActGpsCtrl.this, 0L);
                }
            } else {
                lastOnlineTime = currentTimeMillis;
            }
            boolean mirrorOn = ActGpsCtrl.isMirrorOn(ActGpsCtrl.this);
            int index = 0;
            if (mirrorOn) {
                // While mirroring is on, follow mode is switched off every 5 s. The timer tracks
                // the current time while mirroring is off, so the first switch-off comes 5 s after
                // mirroring starts.
                if (currentTimeMillis - lastGestureTime > 5000L) {
                    lastGestureTime = currentTimeMillis;
                    ActGpsCtrl.setFollowMode(ActGpsCtrl.this, false);
                }
            } else {
                lastGestureTime = currentTimeMillis;
            }
            ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getState();
            // Both states are forced on again on every tick while the GPS is locked without
            // errors.
            if (ActGpsCtrl.isGpsLocked(ActGpsCtrl.this) && !ActGpsCtrl.hasErrors(ActGpsCtrl.this)) {
                ActGpsCtrl.setCruiseState(ActGpsCtrl.this, true);
                ActGpsCtrl.setRecordingState(ActGpsCtrl.this, true);
            }
            boolean tracking = ActGpsCtrl.isTrackingActive(ActGpsCtrl.this);
            String noMessage = null;
            // Sends the novice fence and orbit radius at most once a second
            if (tracking && ActGpsCtrl.isGpsLocked(ActGpsCtrl.this)
                    && ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isNoviceSetupNeeded()
                    && currentTimeMillis - lastFenceTime > 1000L) {
                lastFenceTime = currentTimeMillis;
                boolean novice = ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isNoviceMode();
                ActGpsCtrl fenceCtrl = ActGpsCtrl.this;
                ActGpsCtrl.enqueueCommand(fenceCtrl, "\u8bbe\u7f6e\u65b0\u624b \u56f4\u680f", 430L,
                        DroneProtocol2.Command.SetFence,
                        ActGpsCtrl.getProtocol2(fenceCtrl).buildFence((short) (novice ? 15 : 30),
                                (short) (novice ? 15 : 30), (byte) 15, null));
                ActGpsCtrl radiusCtrl = ActGpsCtrl.this;
                ActGpsCtrl.enqueueCommand(radiusCtrl, "\u8bbe\u7f6e\u65b0\u624b \u73af\u7ed5\u534a\u5f84", 430L,
                        DroneProtocol2.Command.SetRadius,
                        ActGpsCtrl.getProtocol2(radiusCtrl).buildRadius((short) 5, new DroneProtocol2.CommandCallback() {
                    @Override
                    public void onResult(DroneProtocol2.Command command, boolean success, byte value) {
                        // Only a successful SetRadius result clears the recording state. A failed
                        // result leaves it set.
                        if (success && DroneProtocol2.Command.SetRadius == command) {
                            ActGpsCtrl.setRecordingState(ActGpsCtrl.this, false);
                        }
                        Objects.toString(command);
                    }
                }));
            }
            // The queue is serviced no more often than the interval of the item serviced last.
            if (currentTimeMillis - lastCheckTime2 >= lastCalibTime) {
                lastCheckTime2 = currentTimeMillis;
                synchronized (queue) {
                    QueueItem item;
                    if (queue.size() > 0) {
                        item = queue.get(0);
                    } else {
                        item = null;
                    }
                    // Restarts the timing of the head item whenever the queue size changes
                    if (lastIndex != queue.size()) {
                        lastIndex = queue.size();
                        if (item != null) {
                            QueueItem.setStartTime(item, System.currentTimeMillis());
                        }
                    }
                    // These early returns leave tick() entirely, not just the queue step. On such
                    // passes no pulse or hold timeouts are applied and no control frames are sent.
                    if (item == null) {
                        if (ActGpsCtrl.isOverlayShown(ActGpsCtrl.this) || ActGpsCtrl.getRecordStartTime(ActGpsCtrl.this) > 0L
                                || ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getState() == 6
                                || ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getState() == 5) {
                            return;
                        }
                        byte state = ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getState();
                        int noFixFlag = 3;
                        if (state == 3) {
                            return;
                        }
                        // Nothing queued: send the current GPS position instead
                        item = new QueueItem(QueueItem.Mode.Times, DroneProtocol2.Command.GPSInFo);
                        GpsData.Point point = ActGpsCtrl.getConfigStore(ActGpsCtrl.this).getLastPoint();
                        if (point == null) {
                            // A missing stored point falls back to a default point. The RSSI below
                            // is then 0 whenever that point reports itself unset.
                            point = new GpsData.Point();
                        }
                        // The RSSI is 0 in close mode unless the GPS state is 4 or mirroring is
                        // on. Otherwise it is 3 for a set point and 0 for an unset one.
                        if (ActGpsCtrl.isCloseMode(ActGpsCtrl.this) && ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getState() != 4
                                && !ActGpsCtrl.isMirrorOn(ActGpsCtrl.this)) {
                            ActGpsCtrl.setRssi(ActGpsCtrl.this, 0);
                        } else {
                            ActGpsCtrl.setRssi(ActGpsCtrl.this, point.isUnset() ? 0 : noFixFlag);
                        }
                        byte[] gpsData = ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildGpsData(point.latitude, point.longitude,
                                (byte) ActGpsCtrl.getBufferCount(ActGpsCtrl.this));
                        // A timeout of 0 means processTimed() never expires this item.
                        item.update(0L, QueueItem.DEFAULT_INTERVAL, "GpsData", gpsData, null);
                    }
                    // The interval is taken before sending, so it also paces the next pass when
                    // this item is finished now.
                    lastCalibTime = item.interval;
                    switch (item.mode) {
                        case Count:
                            processCount(item);
                            break;
                        case Times:
                            processTimed(item);
                            break;
                        // Any other mode is neither sent nor removed.
                        default:
                            break;
                    }
                }
            }
            // Momentary control values fall back after a short time
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pulseValue != 0) {
                if (currentTimeMillis - lastStatusTime > 300L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pulseValue = 0;
                }
            } else {
                // While the value is zero the timestamp follows the current time, so the 300 ms
                // are counted from the first tick that sees a nonzero value.
                lastStatusTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pressStage == 1) {
                if (currentTimeMillis - lastMirrorCheck > 500L) {
                    // A held stage 1 advances to stage 2 after 500 ms rather than falling back to
                    // 0.
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pressStage = 2;
                }
            } else {
                lastMirrorCheck = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pulseFlag) {
                if (currentTimeMillis - lastAltTime > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.pulseFlag = false;
                }
            } else {
                lastAltTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.holdFlag) {
                if (currentTimeMillis - lastHoldTime > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.holdFlag = false;
                }
            } else {
                lastHoldTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.isPending()) {
                if (currentTimeMillis - ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.activeSince > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.clear();
                }
            } else {
                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.activeSince = currentTimeMillis;
            }
            // Control frames go out at most every 200 ms while control is enabled.
            if (currentTimeMillis - lastFrameTime2 > 200L && ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isControlEnabled()) {
                lastFrameTime2 = currentTimeMillis;
                float vertical;
                if (ActGpsCtrl.getControlFragment(ActGpsCtrl.this) != null) {
                    vertical = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getVerticalValue();
                } else {
                    // With no control fragment the value is 0.0, which gives a direction of -1
                    // below.
                    vertical = 0.0F;
                }
                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control.direction =
                        Math.abs(vertical - 0.5F) < 0.01F ? 0 : vertical > 0.5F ? 1 : -1;
                byte[] frame;
                // A visibility of 0 is View.VISIBLE. The PTZ frame is used while the container is
                // shown.
                if (ActGpsCtrl.getContainerLayout(ActGpsCtrl.this).getVisibility() == 0) {
                    frame = ActGpsCtrl.getProtocol2(ActGpsCtrl.this)
                            .buildPtzFrame(ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control,
                                    ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isNoviceMode());
                } else {
                    frame = ActGpsCtrl.getProtocol2(ActGpsCtrl.this)
                            .buildFrame(ActGpsCtrl.getProtocol2(ActGpsCtrl.this).control,
                                    ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isNoviceMode());
                }
                if (frame != null && frame.length > 0 && ActGpsCtrl.getSdCommander(ActGpsCtrl.this) != null) {
                    ActGpsCtrl.getSdCommander(ActGpsCtrl.this).send(frame);
                }
            }
            if (ActGpsCtrl.getSdCommander(ActGpsCtrl.this) != null && ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isFragmentControlEnabled()
                    && ActGpsCtrl.isCloseMode(ActGpsCtrl.this) && queue.size() == 0) {
                if (ActGpsCtrl.isRecording(ActGpsCtrl.this)) {
                    if (currentTimeMillis - lastCaptureTime > 500L) {
                        lastCaptureTime = currentTimeMillis;
                        ActGpsCtrl.setAutoAlign(ActGpsCtrl.this, false);
                    }
                } else {
                    lastCaptureTime = currentTimeMillis;
                }
                // A gap of at least 65 ms limits this to about 15 frames a second.
                if (currentTimeMillis - lastCompassTime >= 65L && ActGpsCtrl.getControlFragment(ActGpsCtrl.this) != null) {
                    lastCompassTime = currentTimeMillis;
                    byte[] frame = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).buildFrame(ActGpsCtrl.getProtocol2(ActGpsCtrl.this));
                    if (ActGpsCtrl.getSdCommander(ActGpsCtrl.this) != null && frame != null) {
                        ActGpsCtrl.getSdCommander(ActGpsCtrl.this).send(frame);
                    }
                    // When no frame was built, the message shown is null.
                    ActGpsCtrl.showMessage(ActGpsCtrl.this, frame != null ? LogUtil.dumpBytes(null, true, frame, frame.length) : noMessage);
                    // Finds where the new frame first differs from the previous one; the result is not used
                    if (lastPayload != null && frame != null) {
                        for (; index < frame.length; index++) {
                            byte[] previous = lastPayload;
                            if (index >= previous.length || previous[index] != frame[index]) {
                                break;
                            }
                        }
                    }
                    // A null frame is stored too, which turns off the comparison on the next pass.
                    lastPayload = frame;
                }
            }
        }

        /**
         * Items that are null or have no data are skipped. Without a commander the result counts
         * as -1 and nothing is logged.
         */
        public final void send(QueueItem item) {
            if (item != null) {
                byte[] data = item.data;
                if (data != null && data.length != 0) {
                    int sent;
                    if (ActGpsCtrl.getSdCommander(ActGpsCtrl.this) != null) {
                        sent = ActGpsCtrl.getSdCommander(ActGpsCtrl.this).send(item.data);
                    } else {
                        sent = -1;
                    }
                    // The routine GPS position resend has no callback and is kept out of the log,
                    // so only real commands are dumped after a successful send.
                    if (sent > 0 && (item.tag != DroneProtocol2.Command.GPSInFo || item.callback != null)) {
                        String message = String.format(Locale.ENGLISH, "\u53d1\u7801[%d] %s", Integer.valueOf(sent), item.description);
                        byte[] payload = item.data;
                        LogUtil.dumpBytes(message, true, payload, payload.length);
                    }
                }
            }
        }

        /**
         * Removal happens under the queue lock, while the item's callback always runs later on the
         * UI thread. Removing an item that is not in the list does no harm.
         */
        public final void finish(QueueItem item) {
            synchronized (this.queue) {
                if (item != null && this.queue.size() > 0) {
                    this.queue.remove(item);
                }
            }
            ActGpsCtrl.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QueueItem finished = item;
                    if (finished != null) {
                        ResultCallback callback = finished.callback;
                        if (callback != null) {
                            callback.onResult(finished);
                        }
                    }
                }
            });
        }

        public final void sendControlFrame() {
            // Frames are built only when the commander is ready and reports protocol type 1.
            if (ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isReady() && ActGpsCtrl.getSdCommander(ActGpsCtrl.this).getProtocolType() == 1) {
                float vertical = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getVerticalValue();
                System.currentTimeMillis();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).throttle = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getThrottle();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).yaw = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getYaw();
                // Pitch and roll are sent with their trim added.
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).pitch = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getPitch()
                        + ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getPitchTrim();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).roll = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getRoll()
                        + ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getRollTrim();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).throttleCenter = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).yawCenter = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).pitchCenter = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).rollCenter = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).following = ActGpsCtrl.isFollowing(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).locked = ActGpsCtrl.isLocked(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).auxFlag = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).extraFlag = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).routeMode = ActGpsCtrl.isRouteMode(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).holdMode = ActGpsCtrl.isHoldMode(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).fence = ActGpsCtrl.hasFence(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).circle = ActGpsCtrl.isCircleActive(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).valid = true;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).frameType = 1;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionFlag = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionValue = 0;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).speedLevel = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getSpeedLevel();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).reserved = 0;
                // Unlike the dead band in tick(), only exactly 0.5 gives 0 here. Any value above
                // gives 1 and any value below gives 2.
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).verticalDirection = vertical > 0.5F ? 1 : vertical < 0.5F ? 2 : 0;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).offline = ActGpsCtrl.isOffline(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).dialogShown = ActGpsCtrl.isDialogShown(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).active = ActGpsCtrl.isActive(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).waiting = ActGpsCtrl.isWaiting(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).modeValue = ActGpsCtrl.getControlFragment(ActGpsCtrl.this).getModeValue();
                // For a new GpsPro with a code flag of 0, only a message is shown and no frame is
                // sent.
                if (ActGpsCtrl.getSdCommander(ActGpsCtrl.this).isNewGpsPro()
                        && ActGpsCtrl.getSdCommander(ActGpsCtrl.this).getDeviceInfo().codeFlag == 0) {
                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                    ActGpsCtrl.showMessage(ctrl,
                            String.format(Locale.ENGLISH, "New GpsPro \u4e0d\u53d1\u7801:%d",
                            Integer.valueOf(ActGpsCtrl.getSdCommander(ctrl).getDeviceInfo().codeFlag)));
                    return;
                }
                byte[] frame = ActGpsCtrl.getDroneState(ActGpsCtrl.this).build();
                if (frame != null) {
                    ActGpsCtrl.getSdCommander(ActGpsCtrl.this).send(frame);
                }
                if (frame != null) {
                    ActGpsCtrl.showMessage(ActGpsCtrl.this, LogUtil.dumpBytes(null, true, frame, frame.length));
                }
            }
        }

        // Sends an item a given number of times, then removes it from the queue
        public final void processCount(QueueItem item) {
            // A count of 3 is sent on three passes and the item is removed on the third. A count
            // that starts at 0 is sent on every pass without end. A negative count sends nothing.
            if (item != null && QueueItem.getCount(item) >= 0L) {
                if (QueueItem.getCount(item) > 0L) {
                    QueueItem.setCount(item, QueueItem.getCount(item) - 1L);
                    send(item);
                    if (QueueItem.getCount(item) == 0L) {
                        // The item is marked -1 before it is removed, so any later pass over it is
                        // a no-op.
                        QueueItem.setCount(item, -1L);
                        finish(item);
                        return;
                    }
                } else {
                    send(item);
                }
            }
        }

        // Sends an item until its time is up, then removes it from the queue
        public final void processTimed(QueueItem item) {
            // A timeout of -1 marks an item that has already been finished.
            if (item == null || QueueItem.getTimeout(item) < 0L) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The elapsed time counts from the start time set when the queue size last changed.
            // Enqueueing or removing another command while this item is at the head therefore
            // restarts its timeout.
            if (QueueItem.getTimeout(item) != 0L && currentTimeMillis - QueueItem.getStartTime(item) > QueueItem.getTimeout(item)) {
                QueueItem.setTimeout(item, -1L);
                finish(item);
                return;
            }
            send(item);
        }

        /**
         * The item is appended at the tail and starts only after every earlier item has been sent
         * or has expired.
         */
        public void enqueueCount(int count, String description, Object tag, @NonNull byte[] data, ResultCallback callback) {
            synchronized (queue) {
                QueueItem item = new QueueItem(QueueItem.Mode.Count, tag);
                item.update(count, QueueItem.DEFAULT_INTERVAL, description, data, null);
                queue.add(item);
            }
        }

        /**
         * A timeout of 0 keeps the item at the head indefinitely, blocking everything queued
         * behind it.
         */
        public void enqueueTimed(long timeout, String description, Object tag, @NonNull byte[] data, ResultCallback callback) {
            synchronized (queue) {
                QueueItem item = new QueueItem(QueueItem.Mode.Times, tag);
                item.update(timeout, QueueItem.DEFAULT_INTERVAL, description, data, null);
                queue.add(item);
            }
        }

        // Removes all queued items of the given command, or every item when the command is null
        public void removeCommands(DroneProtocol2.Command command) {
            synchronized (queue) {
                if (command != null) {
                    Iterator<QueueItem> iterator = queue.iterator();
                    while (iterator.hasNext()) {
                        // Tags are matched with equals(), so items tagged with anything other than
                        // this command stay queued. Removing an item changes the queue size, which
                        // restarts the new head's timing.
                        if (command.equals(iterator.next().tag)) {
                            iterator.remove();
                        }
                    }
                    return;
                }
                queue.clear();
            }
        }
    }
}
