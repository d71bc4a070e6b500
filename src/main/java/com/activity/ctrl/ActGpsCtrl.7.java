package com.activity.ctrl;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxLoadView;
import com.almeDor.lxPathView;
import com.almeDor.lxPromitView;
import com.almeDor.lxVTextBtn1;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.BaseCamera;
import unnamed.DeviceCheck;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.MediaScanUtil;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener, View.OnClickListener, lxSettingView.SettingListener, lxSettingViewOld.SettingCallback, com.velneRia.Callback,
        lxSettingViewHy1.SettingListener, FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH,
        SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {
    public static class IntArrayBuffer extends Payload {
        public IntArrayBuffer(int[] ints, int before) {
            super(ints, before);
        }
    }

    public static class BytePayload extends Payload {
        public BytePayload(byte[] bytes) {
            super(bytes);
        }
    }

    /**
     * This holds either an int frame with a flag in code, or a byte frame. code stays -1 for byte
     * frames.
     */
    public static class Payload {
        public byte[] bytes = null;
        public int[] ints = null;
        public int code = -1;

        public Payload() {
        }

        public byte[] getBytes() {
            return this.bytes;
        }

        public int[] getInts() {
            return this.ints;
        }

        public int getCode() {
            return this.code;
        }

        public Payload(int[] ints, int before) {
            this.ints = ints;
            this.code = before;
        }

        public Payload(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    public static final boolean DEBUG2 = false;
    public boolean BreakRun = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    public ViewGroup cloudPanel = null;
    public ViewGroup bottomBar2 = null;
    public lxPathView pathView = null;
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
    public int selectedIndex = -1;
    public lxEglView eglView = null;
    public lxCheckTipView checkTipView = null;
    public lxSettingViewOld settingView2 = null;
    public lxAVPlayer avPlayer = null;
    public int flyStatus = 0;
    public float baseX = 0.0f;
    public FrgmGpsCtrl gpsFragment = null;
    public String lastMessage = null;
    public long startTime2 = 0L;
    public boolean isBusy = false;
    public int lastBattery = -1;
    public int classHistory = -1;
    public int lastBarState = -1;
    public int calibState = -1;
    public int retryCount = 0;
    public String currentTag;
    public String recordPath;
    public PointF lastPoint;
    public int lastCommand;
    public boolean gpsReady;
    public String deviceName2;
    public Handler uiHandler;
    public lxGesture gestureDetector;
    public boolean cruiseActive;
    public int gestureState;
    public int bufIndex;
    public Runnable pollTask;
    public boolean hasFence2;
    public boolean fenceSet;
    public boolean exitPending;
    public PopupWindow menuPopup;
    public boolean cruiseStatus;
    public com.almeDor.OnSelectListener clickListener;
    public boolean recordingPending;
    public int menuState;

    @Override
    public void onClose(final lxFlySetView flySetView, boolean changed) {
        // Closing without changes sends nothing and shows no prompt.
        if (!changed) {
            return;
        }
        getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_note), getString(com.mjx.holystone.R.string.set_DroneSetChange), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine0), -1L, new com.almeDor.PromptListener() {
            @Override
            public void onShow(lxPromitView promitView, TextView textView) {
            }

            @Override
            public void onResult(lxPromitView promitView, lxPromitView.Result result) {
                if (result == lxPromitView.Result.Ok) {
                    promitView.hide();
                    // Two paths. When checkTracking is false, one fence packet is built by the fly
                    // protocol and sent directly, and the method returns. Otherwise the settings
                    // go out as queued DroneProtocol2 commands with retries.
                    if (!ActGpsCtrl.checkTracking(ActGpsCtrl.this)) {
                        // This flag stays set until the drone's fence reply arrives in onFlyInfo
                        // below.
                        ActGpsCtrl.setFenceWaiting(ActGpsCtrl.this, true);
                        int i = flySetView.isFenceEnabled() ? 1 : 0;
                        flySetView.isRadiusChanged();
                        byte[] n = ActGpsCtrl.getFlyProtocol(ActGpsCtrl.this).buildFenceData(null, flySetView.getReturnHeight(false), flySetView.getRadius(false), i, 0.0f, flySetView.getFenceHeight(false), flySetView.getFenceDistance(false), new DroneProtocol.FlyInfoCallback() {
                            @Override
                            public void onFlyInfo(DroneProtocol protocol) {
                                ActGpsCtrl.setFenceWaiting(ActGpsCtrl.this, false);
                                AppLog.log("ActGpsCtrl", "HY 设置围栏回复: 高度:%.1f  距离:%.1f", ActGpsCtrl.getFlyProtocol(ActGpsCtrl.this).getMaxHeight(), ActGpsCtrl.getFlyProtocol(ActGpsCtrl.this).getMaxDistance());
                            }
                        });
                        AppUtils.logBytes("设置围栏 发码: ", true, n, n.length);
                        ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).sendData(n);
                        return;
                    }
                    int i2 = 0;
                    boolean beginner = flySetView.isBeginnerMode();
                    DroneProtocol2.Command command = null;
                    if (beginner) {
                        // The height goes through (byte) before (short). Only 0..127 pass
                        // unchanged; 200 becomes (byte) -56 and then stays -56 as a short.
                        ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置新手 围栏", 430L, DroneProtocol2.CmdType.SetFence, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildFence((short) (byte) flySetView.getFenceHeight(true), (short) flySetView.getFenceDistance(true), (byte) flySetView.getReturnHeight(true), null));
                        ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置新手 环绕半径", 430L, DroneProtocol2.CmdType.SetRadius, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildRadius((short) flySetView.getRadius(true), ActGpsCtrl.getCommandContext(ActGpsCtrl.this)));
                        i2 = 2;
                    } else {
                        boolean heightChanged = flySetView.isHeightChanged();
                        boolean distanceChanged = flySetView.isDistanceChanged();
                        boolean returnChanged = flySetView.isReturnHeightChanged();
                        boolean unlimited = flySetView.isHeightUnlimited();
                        boolean radiusChanged = flySetView.isRadiusChanged();
                        boolean defaultMode = flySetView.isDefaultMode();
                        if (!defaultMode && (heightChanged || distanceChanged || returnChanged || radiusChanged)) {
                            // The command context is passed only when the distance did not change.
                            // Otherwise the variable command is passed, and it is always null
                            // here.
                            ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置自定义 围栏", 430L, DroneProtocol2.CmdType.SetFence, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildFence((short) (byte) flySetView.getFenceHeight(false), (short) flySetView.getFenceDistance(false), (byte) flySetView.getReturnHeight(false), !distanceChanged ? ActGpsCtrl.getCommandContext(ActGpsCtrl.this) : command));
                            ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置自定义 环绕半径", 430L, DroneProtocol2.CmdType.SetRadius, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildRadius((short) flySetView.getRadius(false), ActGpsCtrl.getCommandContext(ActGpsCtrl.this)));
                            int maxRetries = QueuedCommand.maxRetries;
                            int retryInterval = QueuedCommand.retryInterval;
                            AppLog.log("ActGpsCtrl", "设置自定义: FH:%d  FD:%d  FRH:%d  R:%d", flySetView.getFenceHeight(false), flySetView.getFenceDistance(false), flySetView.getReturnHeight(false), flySetView.getRadius(false));
                            i2 = 2;
                        } else if (flySetView.isFenceOff()) {
                            // Turning the fence off sends height 65535 when unlimited, else 0. The
                            // (short) cast keeps the 0xFFFF bit pattern, distance 0 and return
                            // height 15, followed by a radius of 5.
                            ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置关闭 围栏", 430L, DroneProtocol2.CmdType.SetFence, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildFence((short) (unlimited ? 65535 : 0), (short) 0, (byte) 15, null));
                            ActGpsCtrl.queueCommand(ActGpsCtrl.this, "设置关闭 环绕半径", 430L, DroneProtocol2.CmdType.SetRadius, ActGpsCtrl.getDroneProtocol2(ActGpsCtrl.this).buildRadius((short) 5, ActGpsCtrl.getCommandContext(ActGpsCtrl.this)));
                            AppLog.log("ActGpsCtrl", "设置关闭: FH:%d  FD:%d  FRH:%d  R:%d", !returnChanged ? 0 : 65535, 0, 15, 5);
                            i2 = 2;
                        }
                    }
                    // i2 counts the commands queued above. Each branch queues two. If nothing was
                    // queued (default mode with no change, and fence not off), no loading view is
                    // shown.
                    if (i2 > 0) {
                        // The timeout allows every queued command to use all of its retries, plus
                        // 5000 of slack. For example, with 3 retries, an interval of 500 and i2 =
                        // 2, it is 3*500*2 + 5000 = 8000.
                        ActGpsCtrl.this.getLoadView().showLoading(ActGpsCtrl.this.getString(com.mjx.holystone.R.string.ShowMsg_Setting), QueuedCommand.maxRetries * QueuedCommand.retryInterval * i2 + 5000, new com.almeDor.HideListener() {
                            @Override
                            public void onHide(lxLoadView loadView) {
                                Context context = ActGpsCtrl.this;
                                AppUtils.showToast(context, context.getString(com.mjx.holystone.R.string.ShowMsg_Timeout));
                            }
                        });
                    }
                }
            }
        });
    }

    public final void runGestureDetectCountdown(final Payload in1, final int width, final int height, final int newState) {
        if (in1 == null || width <= 0 || height <= 0) {
            return;
        }
        lxGesture gesture = this.gestureDetector;
        if (gesture == null) {
            return;
        }
        // This is the number of frames between this call and the previous one. It is kept only for
        // the log line.
        final int last = newState - this.gestureState;
        this.gestureState = newState;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                // Devices that report a low threshold get looser detector thresholds (0.9 / 0.89
                // instead of 0.99 / 0.9).
                if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isLowThreshold()) {
                    ActGpsCtrl.getGesture(ActGpsCtrl.this).mThresholdV1 = 0.9f;
                    ActGpsCtrl.getGesture(ActGpsCtrl.this).mThresholdV2 = 0.89f;
                } else {
                    ActGpsCtrl.getGesture(ActGpsCtrl.this).mThresholdV1 = 0.99f;
                    ActGpsCtrl.getGesture(ActGpsCtrl.this).mThresholdV2 = 0.9f;
                }
                List<lxGesture.lxBox> boxes = null;
                // Only the two subclasses are detected. A plain Payload leaves boxes null and is
                // recorded as an empty sample (0). For int input, code == 1 is passed to Detect as
                // its flag.
                if (in1 instanceof IntArrayBuffer) {
                    boxes = ActGpsCtrl.getGesture(ActGpsCtrl.this).Detect(in1.getInts(), width, height, in1.getCode() == 1);
                } else if (in1 instanceof BytePayload) {
                    boxes = ActGpsCtrl.getGesture(ActGpsCtrl.this).Detect(in1.getBytes(), width, height);
                }
                long currentTimeMillis2 = System.currentTimeMillis();
                // The index is advanced before writing, so the slot written is the new index. It
                // wraps at the buffer length.
                ActGpsCtrl.setSampleIndex(ActGpsCtrl.this, (ActGpsCtrl.getSampleIndex(ActGpsCtrl.this) + 1) % ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this).length);
                if (boxes == null || boxes.size() <= 0) {
                    ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this)[ActGpsCtrl.getSampleIndex(ActGpsCtrl.this)] = 0;
                } else {
                    Object[] args = new Object[5];
                    args[0] = Integer.valueOf(boxes.size());
                    args[1] = boxes.get(0).getClasName();
                    args[2] = Float.valueOf(boxes.get(0).score);
                    args[3] = Long.valueOf(currentTimeMillis2 - currentTimeMillis);
                    args[4] = Integer.valueOf(last);
                    String.format(Locale.ENGLISH, "手势检测结果:%2d个  手势:%-5s  分:%8.5f  时间:%4dms  跳帧:%-3d   ", args);
                    ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this)[ActGpsCtrl.getSampleIndex(ActGpsCtrl.this)] = boxes.get(0).classname;
                }
                long delay;
                // Decisions are made only once a full pass fills the last slot. The buffer is then
                // reset, so every decision looks at a fresh set of samples.
                if (ActGpsCtrl.getSampleIndex(ActGpsCtrl.this) >= ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this).length - 1) {
                    // Enough class-2 samples toggle the gesture run. If the fragment is not
                    // running, a 3-second countdown starts it; if it is running, it stops at once.
                    boolean enough = ActGpsCtrl.checkEnoughSamples(ActGpsCtrl.this, 2);
                    // After a trigger, the next poll waits 3000 instead of 300. This keeps the
                    // same gesture from firing again during the countdown.
                    delay = 3000L;
                    if (enough) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) == null || !ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).isRunning()) {
                                    ActGpsCtrl.getDelayTimsView(ActGpsCtrl.this).start(2999, -4474112, new com.almeDor.CountdownListener() {
                                        @Override
                                        public String formatText(lxDelayTimsView countdownView, long time) {
                                            // This shows whole seconds rounded up. 2999 ms shows
                                            // "3", 1999 shows "2", and anything from 0 to 999
                                            // shows "1".
                                            return String.format(Locale.ENGLISH, "%d", Integer.valueOf((int) ((time / 1000) + 1)));
                                        }

                                        @Override
                                        public void onFinish(lxDelayTimsView countdownView) {
                                            if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                                                ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).onGestureStart(4);
                                            }
                                        }
                                    });
                                } else {
                                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).onGestureStop(false, 4);
                                }
                            }
                        });
                    } else if (ActGpsCtrl.checkSampleStable(ActGpsCtrl.this, 3)) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActGpsCtrl.getDelayTimsView(ActGpsCtrl.this).start(2999, -16729344, new com.almeDor.CountdownListener() {
                                    @Override
                                    public String formatText(lxDelayTimsView countdownView, long time2) {
                                        return String.format(Locale.ENGLISH, "%d", Integer.valueOf((int) ((time2 / 1000) + 1)));
                                    }

                                    @Override
                                    public void onFinish(lxDelayTimsView countdownView) {
                                        ActGpsCtrl.startGestureCapture(ActGpsCtrl.this, true);
                                    }
                                });
                            }
                        });
                    } else {
                        delay = 0L;
                    }
                    ActGpsCtrl.resetSamples(ActGpsCtrl.this);
                } else {
                    delay = 0L;
                }
                // Each run re-posts the gesture task on the handler, so polling continues until
                // that task is removed. Each poll starts a new thread.
                if (delay > 0) {
                    ActGpsCtrl.resetSamples(ActGpsCtrl.this);
                    ActGpsCtrl.getHandler(ActGpsCtrl.this).postDelayed(ActGpsCtrl.getGestureTask(ActGpsCtrl.this), delay);
                } else {
                    ActGpsCtrl.getHandler(ActGpsCtrl.this).postDelayed(ActGpsCtrl.getGestureTask(ActGpsCtrl.this), 300L);
                }
            }
        }).start();
    }

    @Override
    public void onResolutionSelected(lxSettingViewHy0 settingViewHy0, com.velneRia.ResolutionOption eSd2_5K) {
        BaseCamera.Setting eNil = BaseCamera.Setting.eNil;
        // Formatting is confirmed through a prompt and selects no video option. Only the 4K and
        // 2.5K choices are sent to the device.
        switch (eSd2_5K) {
            case eFormat:
                getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_title), getString(com.mjx.holystone.R.string.set_SdFormatTip), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine), -1L, new com.almeDor.PromptListener() {
                    @Override
                    public void onShow(lxPromitView promitView, TextView textView) {
                    }

                    @Override
                    public void onResult(lxPromitView promitView, lxPromitView.Result result) {
                        if (result == lxPromitView.Result.Ok) {
                            promitView.hide();
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSd();
                            // The settings view is hidden only when formatSd returns a positive
                            // result.
                            if (ret > 0) {
                                ActGpsCtrl.getSettingViewHy0(ActGpsCtrl.this).setVisibility(8);
                            }
                            String.format(Locale.ENGLISH, "SD卡格式化: ret = 0x%08x", Integer.valueOf(ret));
                        }
                    }
                });
                break;
            case eSd4K:
                eNil = BaseCamera.Setting.eVideo4K;
                break;
            case eSd2_5K:
                eNil = BaseCamera.Setting.eVideo2p5K;
                break;
            default:
                break;
        }
        if (eNil != BaseCamera.Setting.eNil) {
            this.deviceManager.setVideoOption(eNil, null);
            Objects.toString(eNil);
        }
    }

    /**
     * This is the same detection loop as runGestureDetectCountdown, but without countdowns. A
     * decision is checked after every sample, not only after a full pass.
     */
    public final void runGestureDetect(final Payload in1, final int width, final int height, final int newState) {
        if (in1 == null || width <= 0 || height <= 0) {
            return;
        }
        lxGesture gesture = this.gestureDetector;
        if (gesture == null) {
            return;
        }
        this.gestureState = newState;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<lxGesture.lxBox> boxes = null;
                if (in1 instanceof IntArrayBuffer) {
                    boxes = ActGpsCtrl.getGesture(ActGpsCtrl.this).Detect(in1.getInts(), width, height, in1.getCode() == 1);
                } else if (in1 instanceof BytePayload) {
                    boxes = ActGpsCtrl.getGesture(ActGpsCtrl.this).Detect(in1.getBytes(), width, height);
                }
                ActGpsCtrl.setSampleIndex(ActGpsCtrl.this, (ActGpsCtrl.getSampleIndex(ActGpsCtrl.this) + 1) % ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this).length);
                long j = 0;
                if (boxes != null && boxes.size() > 0) {
                    ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this)[ActGpsCtrl.getSampleIndex(ActGpsCtrl.this) % ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this).length] = boxes.get(0).classname;
                    if (ActGpsCtrl.checkSampleStable(ActGpsCtrl.this, 2)) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).onGestureStart(4);
                                }
                            }
                        });
                        // Class 2 starts the gesture at once and pauses polling for 2000. Class 3
                        // captures and pauses for 1000. Otherwise polling repeats every 300.
                        j = 2000;
                    } else if (ActGpsCtrl.checkSampleStable(ActGpsCtrl.this, 3)) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActGpsCtrl.startGestureCapture(ActGpsCtrl.this, true);
                            }
                        });
                        j = 1000;
                    }
                } else {
                    ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this)[ActGpsCtrl.getSampleIndex(ActGpsCtrl.this) % ActGpsCtrl.getSampleBuffer(ActGpsCtrl.this).length] = 0;
                }
                if (j > 0) {
                    ActGpsCtrl.resetSamples(ActGpsCtrl.this);
                    ActGpsCtrl.getHandler(ActGpsCtrl.this).postDelayed(ActGpsCtrl.getGestureTask(ActGpsCtrl.this), j);
                } else {
                    ActGpsCtrl.getHandler(ActGpsCtrl.this).postDelayed(ActGpsCtrl.getGestureTask(ActGpsCtrl.this), 300L);
                }
            }
        }).start();
    }

    /**
     * This stops any SD-card recording and any local recording for the given state.
     */
    public final void handleStateChange(int n) {
        BaseCamera.SdInfo sdInfo = this.deviceManager.getSdInfo();
        if (sdInfo != null && sdInfo.present && sdInfo.recording && !sdInfo.error) {
            if (this.deviceManager.isLgDevice()) {
                // LG devices stop SD recording on states 1, 2 and 4. They also send the stop
                // command for any of these when over the limit.
                if (n == 1 || n == 2 || n == 4) {
                    this.deviceManager.setRecording(false);
                    if (isOverLimit()) {
                        queueExitCommand("Lg 停止录像命令", DroneProtocol2.CmdType.AppRecord, this.droneCtrl.buildRecord(false));
                    }
                }
            } else {
                if (n == 1 || n == 2 || n == 4) {
                    this.deviceManager.setRecording(false);
                }
                // Other devices stop SD recording on 1, 2 and 4, but send the stop command only on
                // 1 or 4.
                if ((n == 1 || n == 4) && isOverLimit()) {
                    queueExitCommand("Xb 停止录像命令", DroneProtocol2.CmdType.AppRecord, this.droneCtrl.buildRecord(false));
                }
            }
        }
        if (this.eglView.getRecState() != 0) {
            this.eglView.stopRecord();
            if (!TextUtils.isEmpty(this.recordPath)) {
                lxApplication.playSound(4, 0);
                // From API 29 the scan-file broadcast is deprecated, so the file is scanned
                // through MediaScanUtil instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    MediaScanUtil.scanFile(this, new File(this.recordPath));
                } else {
                    try {
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + this.recordPath)));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // The path is cleared so that a later stop does not scan the same file again.
            this.recordPath = null;
            this.eglView.getRecState();
        }
        // This requires settingView2 and gpsFragment to be set. Otherwise it throws a
        // NullPointerException.
        this.settingView2.setRecordState(this.eglView.getRecState() != 0, this.gpsFragment.isFullScreen());
    }

    @Override
    public void resetLink() {
        if (this.gpsFragment == null) {
            return;
        }
        // The link is shown as ready only for LG devices with a ready link. Before the fragment
        // exists, nothing is updated.
        this.gpsFragment.setLinkState(this.deviceManager.isLgDevice() && this.deviceManager.isLinkReady());
    }

    @Override
    public void onCameraChanged(BaseCamera camera) {
        if (camera == null || this.gpsFragment == null) {
            return;
        }
        refreshEisMode();
    }

    public final void initCloudViews() {
        ViewGroup panel = this.cloudPanel;
        this.cloudTestBtn = ViewFactory.addTextButton(this, panel, "云台测试", -1, 0, this);
        FrameLayout layout = ViewFactory.addFrameLayout(this, this.bottomBar2, 0);
        this.calibLayout = layout;
        // The calibration row starts hidden (8 = GONE).
        layout.setVisibility(8);
        this.latitudeText = ViewFactory.addTextButton(this, this.calibLayout, "地磁校准", -1, 0, this);
        this.headingCalibBtn = ViewFactory.addTextButton(this, this.calibLayout, "航向校准", -1, 0, this);
        this.bearingText = ViewFactory.addTextButton(this, this.calibLayout, "下", -1, 0, this);
        this.distanceText = ViewFactory.addTextButton(this, this.calibLayout, "上", -1, 0, this);
        this.levelText3 = ViewFactory.addTextButton(this, this.calibLayout, "右", -1, 0, this);
        this.altitudeText = ViewFactory.addTextButton(this, this.calibLayout, "左", -1, 0, this);
        this.durationText = ViewFactory.addTextButton(this, this.calibLayout, "陀螺校准", -1, 0, this);
        this.statusText = ViewFactory.addTextButton(this, this.calibLayout, "退出", -1, 0, this);
        // The cloud test button is shown (0 = VISIBLE) only in test mode.
        this.cloudTestBtn.setVisibility(DeviceCheck.isTestMode() ? 0 : 8);
    }

    @Override
    public void onLimitDToggle(final lxFlySetView flySetView, final boolean z2) {
        this.checkTipView.show(getString(com.mjx.holystone.R.string.state_fd_promit), 2, false, new com.almeDor.ResultListener() {
            @Override
            public void onResult(lxCheckTipView tipView, int n) {
                // Only a confirm result (1) flips the limit-distance setting to the opposite of
                // z2. The tip is hidden for every result.
                if (n == 1) {
                    flySetView.setLimitDistance(!z2, true);
                }
                tipView.hide();
            }
        });
    }

}
