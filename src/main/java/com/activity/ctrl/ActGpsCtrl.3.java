package com.activity.ctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lgProLib.lxRect;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lx2ImgSlider;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxVTextBtn1;
import com.velneRia.lxCalibrationView;
import com.velneRia.lxDelayConfirmView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import unnamed.SdCardCommander;
import unnamed.CoordinateUtils;
import unnamed.AppLog;
import unnamed.GpsSource;
import unnamed.DroneProtocol;
import unnamed.AppUtils;
import unnamed.DeviceSession;
import unnamed.ConfigStore;
import unnamed.CameraBase;
import unnamed.DroneProtocol2;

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
    public static final boolean DEBUG_ENABLED = false;

    public static final String touristModeKey = "bTouristMode";
    public static final String mirrorStateKey = "eMirrorStateKey";

    public static final boolean DEBUG = false;
    public static int exitCount;
    public static final int MAX_ITEMS = 100;
    public static final boolean DEBUG2 = false;
    public static final int REQUIRED_MATCHES = 2;
    public static final int REQUIRED_RUN = 2;
    /**
     * Produces 17-digit stamps down to milliseconds, with English digits whatever the device
     * locale.
     */
    public static SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);

    public lxBtn actionBtn;
    public lxBtn switchBtn;
    public boolean active = false;
    public boolean autoRefresh = true;
    public boolean active2 = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    public ViewGroup anchorView = null;
    public ConfigStore configStore = ConfigStore.getInstance();
    public FrameLayout calibLayout = null;
    public TextView infoText = null;
    public TextView statusText = null;
    public ViewGroup bottomBar = null;
    public lxEglView eglView = null;
    public lxDelayTimsView delayView = null;
    public lxCheckTipView checkTipView = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;
    public lxFlySetView flySetView = null;
    public lxAVPlayer avPlayer = null;
    public int lastFrameResult = 0;
    public long lastTime = 0L;
    public FrgmGpsCtrl gpsFragment = null;
    public long startTime = 0L;
    public long endTime = 0L;
    public int flyCount = 0;
    public int calibState = -1;
    public long startTime2 = 0L;
    public long lastSampleTime = 0L;
    public boolean isBusy = false;
    public int calibTipState = -1;
    public String deviceName;
    public int currentIndex;
    public CameraBase.ChannelConfig droneState2;
    public lxAVPlayer.Ste playerState;
    public boolean fenceSet;
    public boolean cruiseActive;
    public int errorCount;
    public String currentTag;
    public int errorCount2;
    public int lastHomeState;
    public Handler uiHandler;
    public lxGesture gestureDetector;
    public boolean manualScrolling;
    public int gestureState;
    public int bufIndex;
    public Runnable pendingTask;
    public int[] gridValues;
    public boolean isPhoto1;
    public boolean isPhoto2;
    public int flightMode;
    public boolean isAltitudeLimited;
    public int cameraMode;
    public long lastFlashTime;
    public int mapZoom;
    public int mapType;
    public PopupWindow calibPopup;
    public PopupWindow confirmPopup;
    public boolean exitPending;
    public boolean tracking;
    public boolean exitFollowFlag;
    public boolean gpsLocked;
    public boolean cruiseMode;
    public boolean isRouteMode;
    public boolean hasPendingUpload;
    public boolean headingLocked;
    public BackgroundThread backgroundThread;
    public int handlerState;
    public DroneProtocol2.CommandCallback commandListener;

    /**
     * A command carries either an int array with a code or a raw byte array. A code of -1 means no
     * code was given.
     */
    public static class CommandData {
        public int code;
        public int[] values;
        public byte[] bytes;

        public CommandData() {
            code = -1;
            values = null;
            bytes = null;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int[] getValues() {
            return values;
        }

        public int getCode() {
            return code;
        }

        public CommandData(int[] values, int code) {
            bytes = null;
            this.values = values;
            this.code = code;
        }

        public CommandData(byte[] bytes) {
            code = -1;
            values = null;
            this.bytes = bytes;
        }
    }

    public interface ResultCallback {
        void onResult(QueueItem item);
    }

    /** Counts how often the value occurs among the collected samples. */
    private boolean isSampleStable(int value) {
        // gridValues must be assigned before any sample check runs, or this loop throws on a null
        // array.
        int index = 0;
        int matches = 0;
        while (true) {
            int[] gridValues = this.gridValues;
            if (index >= gridValues.length) {
                break;
            }
            if (gridValues[index] == value) {
                matches++;
            }
            index++;
        }
        deviceManager.isReady();
        // Math.max(2, 1) is 2, so two matching slots are required. For value 4, {4,0,4} passes and
        // {4,0,0} fails.
        return matches >= Math.max(2, 1);
    }

    public static boolean getActive(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.active;
    }

    public static boolean getGpsLocked(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.gpsLocked;
    }

    public static void setHandlerState(ActGpsCtrl actGpsCtrl, int state) {
        actGpsCtrl.handlerState = state;
    }

    /** When the device is ready, only a run of matching samples at the end counts. */
    private boolean isSampleConsecutive(int value) {
        // When the device reports ready, matches must be consecutive and reach the end of the
        // buffer.
        if (deviceManager.isReady()) {
            int index = 0;
            int matches = 0;
            while (true) {
                int[] gridValues = this.gridValues;
                if (index >= gridValues.length) {
                    break;
                }
                if (gridValues[index] == value) {
                    matches++;
                } else {
                    // A mismatch resets the count, so only the run ending at the last slot
                    // decides. For value 3, samples {3,3,1} give 0 matches and {1,3,3} give 2.
                    matches = 0;
                }
                index++;
            }
            return matches >= 2;
        }
        // When not ready, the result matches isSampleStable: the total count anywhere in the
        // buffer must be at least two.
        int index = 0;
        int matches = 0;
        while (true) {
            int[] gridValues = this.gridValues;
            if (index >= gridValues.length) {
                break;
            }
            if (gridValues[index] == value) {
                matches++;
            }
            index++;
        }
        deviceManager.isReady();
        return matches >= Math.max(2, 1);
    }

    private void cleanupPlayer() {
        lxAVPlayer player = avPlayer;
        if (player != null) {
            // Playback is stopped before the player is released. The field is then cleared, so a
            // second call does nothing.
            player.StopPlay();
            avPlayer.lgAvRelease();
            avPlayer = null;
        }
    }

    public static lxCheckTipView getCheckTipView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.checkTipView;
    }

    public static String getCurrentTag(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.currentTag;
    }

    public static void setGpsLocked(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.gpsLocked = z;
    }

    /** Value 2 needs a single matching sample, all others need more. */
    private boolean isSampleMatched(int value) {
        int index = 0;
        int matches = 0;
        while (true) {
            int[] gridValues = this.gridValues;
            if (index >= gridValues.length) {
                break;
            }
            if (gridValues[index] == value) {
                matches++;
            }
            index++;
        }
        if (value == 2) {
            return matches >= 1;
        }
        deviceManager.isReady();
        // Every value other than 2 uses the same two-match threshold as isSampleStable.
        return matches >= Math.max(2, 1);
    }

    private void startLocalPlayback() {
        (avPlayer = new lxAVPlayer(this)).Interface = new lxAVPlayer.AVPlayerInterface() {
            @Override
            public void lgAVPlayerSateCallback(lxAVPlayer player, lxAVPlayer.Ste ste) {
                Objects.toString(ste);
            }

            @Override
            public void lgAVPlayerStreamCallback(lxAVPlayer player, long timestamp, byte[] data, int format, int width, int height) {
                // Format 0 carries an encoded image that is decoded to a Bitmap. Formats 1 and 2
                // pass raw data, with their dimensions and format number, straight to the view.
                // Any other format only triggers a redraw.
                if (format == 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).set(bitmap);
                } else if (format == 1) {
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).set(data, width, height, 1);
                } else if (format == 2) {
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).set(data, width, height, 2);
                }
                // A render is requested for every callback, even when no new frame was set.
                ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
            }

            @Override
            public void lgAVPlayerTailDataCbk(lxAVPlayer player, byte[] data) {}
        };
        // Playback reads a fixed file from the app's external "X-DRONE REC" directory.
        File externalFilesDir = getExternalFilesDir("X-DRONE REC");
        String path = externalFilesDir != null ? externalFilesDir.getPath() : null;
        avPlayer.StartPlay(false, -1, path + "/20210416213935713.mp4");
    }

    public static int getCalibState(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.calibState;
    }

    public static FrameLayout getContainerLayout(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.calibLayout;
    }

    public static void setRecordStart(ActGpsCtrl actGpsCtrl, long j) {
        actGpsCtrl.lastFlashTime = j;
    }

    private void clearSamples() {
        // The write index is reset along with the contents, so the next sample goes into slot 0.
        bufIndex = 0;
        int index = 0;
        while (true) {
            int[] gridValues = this.gridValues;
            if (index >= gridValues.length) {
                return;
            }
            // After clearing, every slot holds 0. A check for value 0 therefore passes once the
            // buffer has two or more slots.
            gridValues[index] = 0;
            index++;
        }
    }

    public static long getStartTime2(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.startTime2;
    }

    public static ViewGroup getOverlayGroup(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.bottomBar;
    }

    public static void setTracking(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.tracking = z;
    }

    public static TextView getHintText(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.statusText;
    }

    public static long getRecordStart(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.lastFlashTime;
    }

    public static void setEndTime(ActGpsCtrl actGpsCtrl, long j) {
        actGpsCtrl.endTime = j;
    }

    public static lxDelayTimsView getTimsView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.delayView;
    }

    public static boolean isTracking(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.tracking;
    }

    public static void setStartTime(ActGpsCtrl actGpsCtrl, long j) {
        actGpsCtrl.startTime = j;
    }

    public static lxFlySetView getFlySetView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.flySetView;
    }

    public static long getEndTime(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.endTime;
    }

    public static boolean checkSampleStable(ActGpsCtrl actGpsCtrl, int i) {
        return actGpsCtrl.isSampleStable(i);
    }

    public static int getFlyCount(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.flyCount;
    }

    public static long getStartTime(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.startTime;
    }

    public static boolean checkSampleMatched(ActGpsCtrl actGpsCtrl, int i) {
        return actGpsCtrl.isSampleMatched(i);
    }

    public static lxEglView getEglView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.eglView;
    }

    public static void setCameraMode(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.cameraMode = i;
    }

    public static void resetSamples(ActGpsCtrl actGpsCtrl) {
        actGpsCtrl.clearSamples();
    }

    public static boolean isCruiseMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.cruiseMode;
    }

    public static void setSampleIndex(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.bufIndex = i;
    }

    public static void dispatchBtnStart(ActGpsCtrl actGpsCtrl, lxVTextBtn1 lxvtextbtn1) {
        actGpsCtrl.onExitCircleClick(lxvtextbtn1);
    }

    public static long getLastSampleTime(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.lastSampleTime;
    }

    public static void setFollowEnabled(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.autoRefresh = z;
    }

    public static void dispatchBtnStop(ActGpsCtrl actGpsCtrl, lxVTextBtn1 lxvtextbtn1) {
        actGpsCtrl.exitFollowMode(lxvtextbtn1);
    }

    public static boolean isWaiting(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.exitFollowFlag;
    }

    public static void setAutoAlign(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.headingLocked = z;
    }

    public static void dispatchBtnPause(ActGpsCtrl actGpsCtrl, lxVTextBtn1 lxvtextbtn1) {
        actGpsCtrl.exitHeadlessMode(lxvtextbtn1);
    }

    private List<lxRect> toRects(List<lxGesture.lxBox> boxes) {
        // Null input gives null output, and an empty list gives an empty list. Box fields are
        // copied one-to-one into rects.
        if (boxes == null) {
            return null;
        }
        List<lxRect> rects = new ArrayList<>();
        for (lxGesture.lxBox box : boxes) {
            rects.add(new lxRect(box.x, box.y, box.w, box.h));
        }
        return rects;
    }

    public static DroneProtocol getDroneState(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.droneState;
    }

    public static void setFollowMode(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.exitPending = z;
    }

    public static boolean checkRecordable(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isIdle();
    }

    public static boolean isRouteMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isRouteMode;
    }

    public static void setFollowing(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.hasPendingUpload = z;
    }

    public static boolean checkTracking(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isOverLimit();
    }

    public static lxSettingView getSettingView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingView;
    }

    public static void setFlightMode(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.flightMode = i;
    }

    public static void queueCommand(ActGpsCtrl actGpsCtrl, String command, int size, Object tag, byte[] data) {
        actGpsCtrl.sendCommand(command, size, tag, data);
    }

    public static lxSettingViewHy0 getSettingViewHy0(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingViewHy0;
    }

    public static void setMapZoom(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.mapZoom = i;
    }

    public static void queueCommandWithCallback(ActGpsCtrl actGpsCtrl, String command, int size, Object tag, byte[] data,
            ResultCallback callback) {
        actGpsCtrl.sendCommandWithCallback(command, size, tag, data, callback);
    }

    public static lxSettingViewHy1 getSettingViewHy1(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingViewHy1;
    }

    public static void setMapType(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.mapType = i;
    }

    public static void queueShortCommand(ActGpsCtrl actGpsCtrl, String command, Object tag, byte[] data) {
        actGpsCtrl.sendShortCommand(command, tag, data);
    }

    @Override
    public void onSliderChanged(lxSettingViewOld old, lx2ImgSlider slider, lx2ImgSlider.Action action) {
        // The slider's fractional value is truncated toward zero before it is sent.
        deviceManager.setSliderValue((int) slider.value);
    }

    @Override
    public void onChannelChanged(CameraBase camera, CameraBase.Settings settings) {
        // All four setting views must already exist when a channel change arrives, or this throws.
        settingView.updateChannel(settings);
        settingView2.updateChannel(settings);
        settingViewHy0.updateChannel(settings);
        settingViewHy1.updateChannel(settings);
    }

    public final void queueCountCommand(String command, long count, Object tag, byte[] data) {
        TextUtils.isEmpty(command);
        QueueItem item = new QueueItem(QueueItem.Mode.Count, tag);
        // Count-mode items start with QueueItem.MAX_RETRIES and carry the given count.
        item.update(QueueItem.MAX_RETRIES, count, command, data, null);
        // Adding to the send queue holds the queue's own lock, so it cannot interleave with other
        // code synchronized on the same queue.
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showDelayConfirmDialog(lxDelayConfirmView.Mode mode, com.velneRia.Callback callback,
            FrgmGpsCtrl.DelayCallback delayCallback) {
        ViewGroup popupContent = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxDelayConfirmView confirm = new lxDelayConfirmView(this);
        popupContent.addView(confirm);
        confirm.show(mode, callback);
        confirm.setCallback(callback);
        DisplayMetrics display = getResources().getDisplayMetrics();
        float width = display.widthPixels;
        float height = display.heightPixels;
        // Height is capped at 60% of the screen and at 600 px. Width keeps roughly a 1000:520
        // ratio to that height and is capped at 70% of the screen. On a 1920x1080 screen, height
        // is min(648, 600) = 600 and width is min(1344, 1153.8) = 1153.8.
        float popupHeight = Math.min(0.6F * height, 600.0F);
        float popupWidth = Math.min(0.7F * width, 1000.0F * popupHeight / 520.0F);
        AppUtils.positionView(0.0F, 0.0F, popupWidth, popupHeight, confirm);
        confirm.popupWindow = confirmPopup = new PopupWindow(popupContent, (int) popupWidth, (int) popupHeight);
        getString(com.mjx.holystone.R.string.dlyRec);
        // A background drawable is set so outside touches and back presses can dismiss the popup.
        // Being fully transparent, it adds no visible frame.
        confirmPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        confirmPopup.setFocusable(true);
        confirmPopup.setOutsideTouchable(true);
        confirmPopup.update();
        confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The fragment may not exist yet, so the delay icons are reset only when it does.
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).resetDelayIcons();
                }
                ActGpsCtrl.this.getString(com.mjx.holystone.R.string.dlyRec);
            }
        });
        // The x offset centres the popup horizontally: (1920 - 1153) / 2 = 383. The y offset moves
        // up by the full screen height, then back down by half the unused height: -1080 + 240 =
        // -840.
        confirmPopup.showAsDropDown(anchorView, (int) (width - popupWidth) / 2, (int) (-height + (height - popupHeight) / 2.0F));
        ActBasic.onWindowRefocused(getWindow());
    }

    @Override
    public void lgRecvDeviceFrame(CameraBase camera, byte[] frameData) {
        // Null frames and frames shorter than 5 bytes are dropped. Each accepted frame goes first
        // to the state parser, then to the control dispatcher.
        if (frameData != null && frameData.length >= 5) {
            droneState.parsePacket(frameData);
            droneCtrl.dispatchFrame(frameData);
        }
    }

    @Override
    public void onAccelerateCallback(float x, float y) {
        FrgmGpsCtrl gpsFragment = this.gpsFragment;
        if (gpsFragment != null && gpsFragment.isGravityMode()) {
            int rotation = ((WindowManager) getSystemService("window")).getDefaultDisplay().getRotation();
            // Rotation 3 is Surface.ROTATION_270. In that orientation the device is turned the
            // other way, so both axes are flipped.
            if (rotation == 3) {
                x = -x;
                y = -y;
            }
            Locale locale = Locale.ENGLISH;
            String.format(locale, "onAccelerateCallback 0: %3d %4.1f %4.1f", Integer.valueOf(rotation),
                    Float.valueOf(x), Float.valueOf(y));
            // Readings within +-1 are treated as no tilt
            float offsetY = -((y < 1.0F && y > -1.0F ? 0.0F : y) * 10.0F);
            // Tilt is scaled by 10. For example, y = 2.5 and x = -1.5 give offsetY = -25 and
            // offsetX = -15.
            float offsetX = (x < 1.0F && x > -1.0F ? 0.0F : x) * 10.0F;
            String.format(locale, "onAccelerateCallback 1: %4.1f %4.1f %4.1f", Float.valueOf(50.0F), Float.valueOf(offsetY),
                    Float.valueOf(offsetX));
            // Positions are centred on 50, so the example above lands at (75, 65). Nothing clamps
            // the result here: readings beyond ±5 fall outside 0..100.
            this.gpsFragment.setGravityPosition(50.0F - offsetY, 50.0F - offsetX);
        }
    }

    public final boolean onCheckCanFollow() {
        // Flight state comes from droneCtrl when isOverLimit() is true and from droneState
        // otherwise. Each source rejects with the same landing and returning messages.
        if (isOverLimit()) {
            if (droneCtrl.gpsInfo.getMode() == 11) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_Landing_notUse));
                return false;
            }
            if (droneCtrl.gpsInfo.getMode() == 3) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_returning_notUse));
                return false;
            }
        } else {
            if (droneState.isLanded()) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_Landing_notUse));
                return false;
            }
            if (droneState.getGpsStatus() != 0) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_returning_notUse));
                return false;
            }
        }
        CoordinateUtils.GeoPoint origin = configStore.getHomeLocation();
        CoordinateUtils.GeoPoint aircraft = configStore.getAircraftLocation();
        if (!origin.isEmpty() && !aircraft.isEmpty()) {
            float distance = (float) CoordinateUtils.getDistance(origin, aircraft);
            AppLog.logDebug("ActGpsCtrl", "onCheckCanFollow distance: %.2fm", distance);
            // Follow needs home and aircraft between 5 m and 30 m apart, both ends inclusive. For
            // example, 4.9 m is rejected and 30.0 m is allowed.
            if (distance < 5.0F || distance > 30.0F) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.set_tip_setfollowError1));
                return false;
            }
        } else {
            // If either location is empty, the distance rule is skipped and follow is allowed. The
            // log shows 1 for each empty point.
            AppLog.logDebug("ActGpsCtrl", "onCheckCanFollow distance: %d  %d", origin.isEmpty() ? 1 : 0, aircraft.isEmpty() ? 1 : 0);
        }
        return true;
    }

    public final void updateCalibTip(int state) {
        // Repeating the same state does nothing. The field starts at -1, so the first call with
        // any other value takes effect.
        if (calibTipState == state) {
            return;
        }
        calibTipState = state;
        // Only the low two bits decide visibility. A state such as 4 or 8 hides the tip.
        if ((state & 3) == 0) {
            PopupWindow window = calibPopup;
            if (window != null && window.isShowing()) {
                calibPopup.dismiss();
            }
        } else {
            int vertical;
            // Only exactly 2 selects the vertical tip. Other states with a low bit set, such as 1,
            // 3 or 5, show the horizontal one.
            if (state == 2) {
                vertical = 1;
            } else {
                vertical = 0;
            }
            // Any tip already showing is dismissed first, so at most one calibration popup is
            // open.
            PopupWindow window = calibPopup;
            if (window != null && window.isShowing()) {
                calibPopup.dismiss();
            }
            showCalibPopup(vertical != 0 ? com.mjx.holystone.R.mipmap.tipcalib_v_icon : com.mjx.holystone.R.mipmap.tipcalib_h_icon, null,
                    getString(vertical != 0 ? com.mjx.holystone.R.string.calibration_v_tp2
                    : com.mjx.holystone.R.string.calibration_h_tp2), new com.velneRia.Callback() {
                @Override
                public void onClose(lxCalibrationView view, int result) {
                    ActGpsCtrl.getCalibPopup(ActGpsCtrl.this).dismiss();
                }
            });
        }
    }

    @Override
    public void lgRecvControlFrame(CameraBase camera, byte[] frameData) {
        if (frameData != null && frameData.length >= 5) {
            // Unlike device frames, the parser's result for control frames is kept in
            // lastFrameResult.
            lastFrameResult = droneState.parsePacket(frameData);
            droneCtrl.dispatchFrame(frameData);
        }
    }
}
