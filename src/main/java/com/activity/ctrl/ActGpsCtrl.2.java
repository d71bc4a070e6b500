package com.activity.ctrl;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxPromitView;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.velneRia.lxConfirmView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import unnamed.SdCardCommander;
import unnamed.CoordinateUtils;
import unnamed.GpsSource;
import unnamed.DroneProtocol;
import unnamed.AppUtils;
import unnamed.DeviceSession;
import unnamed.CameraBase;
import unnamed.DroneProtocol2;

/**
 * Activity for GPS flight control. It implements the view, protocol, GPS, SD card and session
 * listener interfaces so it can be registered directly as their callback.
 */
public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener, View.OnClickListener,
        lxSettingView.OnSettingListener, lxSettingViewOld.OnSettingListener, com.velneRia.Callback, lxSettingViewHy1.OnSettingListener, FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener
{
    public static final boolean DEBUG2 = false;

    /**
     * Receives the QueueItem of a sent command. The follow flow uses it to chain the next command
     * after the first one reports back.
     */
    public interface ResultCallback {
        void onResult(QueueItem item);
    }

    /**
     * Pairs a state text (sid, a string resource) with a bar background (rid, a mipmap resource),
     * as filled in stateInfoMap.
     */
    public static class BarInfo {
        public static final String Code1 = "1";
        public static final String Code2 = "2";
        public static final String Code3 = "3";
        public static final String Code4 = "4";
        public static final String Code5 = "5";
        /**
         * The key string includes a leading space, so lookups must use " 7" exactly.
         */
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
            return "lxBarInfo{" +
                    "Sid=" + sid +
                    ", Rid=" + rid +
                    '}';
        }
    }

    public lxSettingViewOld settingView2 = null;

    /**
     * Passed to canEnterMode; the control button requires Play.
     */
    public enum ViewMode {
        Play,
        Map
    }

    public lxAVPlayer avPlayer = null;
    public int flyStatus = 0;
    public long lastActionTime2 = 0;
    public float zoomLevel = 0.0f;
    public int lastCommand = -1;
    public final boolean debugMode = false;
    public boolean autoRefresh = true;
    public String deviceName2 = null;
    public long startTime = 0;
    public long endTime = 0;
    public boolean firstLaunch = true;
    public int lastRecordMode = 3;
    public boolean lastFlyingFlag = false;
    public boolean isBusy = false;
    public int lastBattery = -1;
    public int classHistory = -1;
    public int isRecording2 = -1;
    public lxHTextBtn rightTextBtn;
    public int lastMode = -1;
    public int lastFlightMode = -1;
    public int lastFollowState = -1;
    public int lastBarState = -1;
    public int calibState = -1;
    public int lastAltitude = -1;
    public String distanceText2 = "N/A";
    public String deviceName = "N/A";
    public String speedText = "N/A";
    /**
     * Maps bar state codes to a text resource and a background image. Codes 1–5 use topbg_1, 7–11
     * use topbg_2 and 12–25 use topbg_3. There is no entry for 6, so looking up "6" returns null.
     */
    public final Map<String, BarInfo> stateInfoMap = new HashMap<String, BarInfo>() {{
        this.put(BarInfo.Code1, new BarInfo(R.string.bar_state_disConnect, R.mipmap.topbg_1));
        this.put(BarInfo.Code2, new BarInfo(R.string.bar_state_gyoCheck, R.mipmap.topbg_1));
        this.put(BarInfo.Code3, new BarInfo(R.string.bar_state_geoCheck, R.mipmap.topbg_1));
        this.put(BarInfo.Code4, new BarInfo(R.string.bar_state_ctrlNoSingle, R.mipmap.topbg_1));
        this.put(BarInfo.Code5, new BarInfo(R.string.bar_state_lowReturn, R.mipmap.topbg_1));
        this.put(BarInfo.Code7, new BarInfo(R.string.bar_state_flyIding, R.mipmap.topbg_2));
        this.put(BarInfo.Code8, new BarInfo(R.string.bar_state_ctrlLowSingle, R.mipmap.topbg_2));
        this.put(BarInfo.Code9, new BarInfo(R.string.bar_state_gpsLowSignal, R.mipmap.topbg_2));
        this.put(BarInfo.Code10, new BarInfo(R.string.bar_state_gpsClose, R.mipmap.topbg_2));
        this.put(BarInfo.Code11, new BarInfo(R.string.bar_state_lowPower, R.mipmap.topbg_2));
        this.put(BarInfo.Code12, new BarInfo(R.string.bar_state_flightPath, R.mipmap.topbg_3));
        this.put(BarInfo.Code13, new BarInfo(R.string.bar_state_circleMode, R.mipmap.topbg_3));
        this.put(BarInfo.Code14, new BarInfo(R.string.bar_state_follow, R.mipmap.topbg_3));
        this.put(BarInfo.Code15, new BarInfo(R.string.bar_state_returning, R.mipmap.topbg_3));
        this.put(BarInfo.Code16, new BarInfo(R.string.bar_state_landing, R.mipmap.topbg_3));
        this.put(BarInfo.Code17, new BarInfo(R.string.bar_state_headless, R.mipmap.topbg_3));
        this.put(BarInfo.Code18, new BarInfo(R.string.title_Photography_mode, R.mipmap.topbg_3));
        this.put(BarInfo.Code19, new BarInfo(R.string.title_SlowGear, R.mipmap.topbg_3));
        this.put(BarInfo.Code20, new BarInfo(R.string.title_MindMode, R.mipmap.topbg_3));
        this.put(BarInfo.Code21, new BarInfo(R.string.title_FastGear_SportMode, R.mipmap.topbg_3));
        this.put(BarInfo.Code22, new BarInfo(R.string.bar_state_rcctrl, R.mipmap.topbg_3));
        this.put(BarInfo.Code23, new BarInfo(R.string.bar_state_appctrl, R.mipmap.topbg_3));
        this.put(BarInfo.Code24, new BarInfo(R.string.bar_state_gpsMode, R.mipmap.topbg_3));
        this.put(BarInfo.Code25, new BarInfo(R.string.bar_state_connected, R.mipmap.topbg_3));
    }};
    /**
     * A fixed point that does not depend on the view size.
     */
    public final PointF screenCenter = new PointF(640, 480);
    public Bitmap snapshot = null;
    public long lastEventTime = 0L;
    public int retryCount = 0;
    public String recordPath = null;
    public PointF lastPoint = null;
    public StatusThread activeDialog = null;
    public int currentIndex = 0;
    public CameraBase.ChannelConfig droneState2 = null;
    public lxAVPlayer.Ste playerState = lxAVPlayer.Ste.Nil;
    public boolean fenceSet = false;
    public boolean isAckSent = false;
    public int retryCount2 = -1;
    public String currentTag = null;
    public int flySettingMode = 0;
    public int lastGpsLevel = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * posted tasks such as pollTask run on that thread.
     */
    public Handler uiHandler = new Handler();
    public lxGesture gestureDetector = null;
    public boolean hasFence2 = true;
    public int gestureState = 0;
    public int bufIndex = 0;
    /**
     * Each run calls handleDelayedAction with true; the task does not reschedule itself.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            ActGpsCtrl.handleDelayedAction(ActGpsCtrl.this, true);
        }
    };
    public int[] gridValues = new int[3];

    public boolean gpsReady = false;
    public boolean closeMode = false;
    public boolean tipShown = false;
    public long lastTipTime = 0L;
    public boolean isOverlayShown = false;
    public boolean isLandingWarned = false;
    public boolean exitPending = false;
    public int errorCount = 0;
    public boolean headingLocked = false;
    public boolean isLocked = false;
    public boolean gpsLost = false;
    public boolean gpsEnabled = true;

    public int cameraMode = -1;
    public boolean dialogVisible = false;
    public long lastFlashTime = 0;
    public int lastHomeState = 0;
    public int errorCount2 = 0;
    public boolean actionPending = false;
    public boolean menuVisible = false;
    public PopupWindow menuPopup = null;
    public PopupWindow confirmPopup = null;
    public PopupWindow tipPopup = null;
    public boolean isAltitudeLimited = false;
    public PopupWindow popup = null;
    public boolean dirty = false;
    public boolean cruiseStatus = false;

    public boolean batteryLow = false;
    public boolean cruiseMode = false;
    public boolean cruiseActive = false;
    public boolean headlessActive = false;
    public boolean circleActive = false;

    /**
     * Handles the flight mode buttons in the menu popup. The popup is closed first for every
     * button. For each mode, an unpicked button opens a confirm view to enter that mode, and a
     * picked button stops it.
     */
    public com.almeDor.OnSelectListener clickListener = new com.almeDor.OnSelectListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onSelected(lxVTextBtn1 button) {
            ActGpsCtrl.getMenuPopup(ActGpsCtrl.this).dismiss();

            boolean isPicked = button.isPicked();

            int id = button.getId();
            if (id == R.id.ModeSelViewPointBtn) {
                // setDelayOpen(true) is set while the confirm view is shown; confirming the action
                // clears it.
                if (!isPicked) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, true);
                    float minHeight = 5f;
                    // The 5 minimum is converted to the display unit before formatting.
                    // Locale.ENGLISH keeps the decimal point as '.' whatever the device locale is.
                    minHeight = lxFlySetView.convertValue(ActGpsCtrl.getFlySetView(ActGpsCtrl.this).getIsMetric(), minHeight);
                    String unit = lxFlySetView.getUnitText(ActGpsCtrl.getFlySetView(ActGpsCtrl.this).getIsMetric(), ActGpsCtrl.this);
                    String title = String.format(Locale.ENGLISH, getString(R.string.confirm_view_point_tip2), minHeight, unit);
                    String string = getString(R.string.confirm_view_point_slider);
                    String string7 = getString(R.string.confirm_view_point_botm_l);
                    String string8 = getString(R.string.confirm_view_point_botm_r);
                    ActGpsCtrl.showConfirmView(ActGpsCtrl.this, R.mipmap.tipround_b_icon, getString(R.string.confirm_view_point_tip1),
                            title, string, string7, string8, R.mipmap.tipround_s_icon,
                            new com.velneRia.OnActionListener() {
                                @Override
                                public void onAction(lxConfirmView confirmView, int action) {
                                    // Any non-zero action counts as confirmation and 0 as cancel.
                                    // The confirm popup is dismissed in every case.
                                    if (action != 0) {
                                        ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                                        // Without tracking the button is not selected. The circle
                                        // flag is cleared and flight mode 1 is set, so nothing is
                                        // sent to the drone.
                                        if (ActGpsCtrl.checkTracking(ActGpsCtrl.this)) {
                                            button.applySelected(true);
                                            ActGpsCtrl.sendRawCommand(ActGpsCtrl.this, "进入环绕",
                                                    DroneProtocol2.Command.SetCircle,
                                                    ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildCircleCommand(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                        } else {
                                            ActGpsCtrl.setCircleFlag(ActGpsCtrl.this, false);
                                            ActGpsCtrl.setFlightMode(ActGpsCtrl.this, 1);
                                        }
                                    } else {
                                        ActGpsCtrl.cancelAction(ActGpsCtrl.this);
                                    }
                                    ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                                }
                            });
                    return;
                }
                ActGpsCtrl.stopCircle(ActGpsCtrl.this, button);
                return;
            }
            if (id != R.id.ModeSelViewCtrlBtn)
            {
                if (id == R.id.ModeSelViewFollowBtn)
                {
                    if (!isPicked)
                    {
                        ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, true);
                        // The 5 to 30 range is converted the same way, so the tip shows both
                        // limits in the user's unit.
                        float minDistance = lxFlySetView.convertValue(ActGpsCtrl.getFlySetView(ActGpsCtrl.this).getIsMetric(), 5.0F);
                        float maxDistance = lxFlySetView.convertValue(ActGpsCtrl.getFlySetView(ActGpsCtrl.this).getIsMetric(), 30.0F);
                        String unit = lxFlySetView.getUnitName(ActGpsCtrl.getFlySetView(ActGpsCtrl.this).getIsMetric());
                        String tip = String.format(Locale.ENGLISH, getString(R.string.confirm_view_follow_tip2), minDistance, maxDistance, unit);
                        String string = getString(R.string.confirm_view_follow_tip1);
                        String string3 = getString(R.string.confirm_view_follow_slider);
                        String string4 = getString(R.string.confirm_view_follow_botm_l);
                        String string5 = getString(R.string.confirm_view_follow_botm_r);
                        ActGpsCtrl.showConfirmView(ActGpsCtrl.this, R.mipmap.tipfollowme_b_icon, string, tip, string3, string4, string5, R.mipmap.tipfollowme_s_icon, new com.velneRia.OnActionListener()
                        {
                            @Override
                            public void onAction(lxConfirmView confirmView, int action)
                            {
                                if (action != 0)
                                {
                                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                                    ActGpsCtrl.setFollowMode(ActGpsCtrl.this, true);
                                    ActGpsCtrl.setFollowConfirmed(ActGpsCtrl.this, true);
                                    // Unlike the circle flow, the follow button and flags are set
                                    // before tracking is checked. They stay set even when no
                                    // command can be sent.
                                    button.applySelected(true);
                                    // With a known phone position the position is sent before entering follow mode
                                    if (ActGpsCtrl.getLocationSource(ActGpsCtrl.this).hasLocation() && ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this))
                                    {
                                        ActGpsCtrl.setSendLocation(ActGpsCtrl.this, true);
                                        if (ActGpsCtrl.checkTracking(ActGpsCtrl.this))
                                        {
                                            CoordinateUtils.Position position = ActGpsCtrl.getPathRecorder(ActGpsCtrl.this).getHomePoint();
                                            if (position == null) {
                                                position = new CoordinateUtils.Position();
                                            }
                                            // A missing home point becomes a default Position, and
                                            // an invalid position is sent with flag 3 instead of
                                            // 0, so the GPS info command goes out either way.
                                            int flag = !position.isValid() ? 3 : 0;
                                            ActGpsCtrl.sendCommandWithCallback(ActGpsCtrl.this, "跟随提前标记", 5,
                                                    DroneProtocol2.Command.GPSInFo,
                                                    ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildGpsInfoCommand(position.lat, position.lng, (byte) flag),
                                                    new ResultCallback() {
                                                        @Override
                                                        public void onResult(QueueItem item) {
                                                            // The follow command is sent only from the GPS info
                                                            // command's result callback, so entering follow mode
                                                            // always waits until the GPS info command has
                                                            // reported back.
                                                            ActGpsCtrl.sendRawCommand(ActGpsCtrl.this, "进入跟随1",
                                                                    DroneProtocol2.Command.SetFollow,
                                                                    ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildFollowCommand(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                                        }
                                                    });
                                        }
                                    }
                                    else if (ActGpsCtrl.checkTracking(ActGpsCtrl.this))
                                    {
                                        ActGpsCtrl.sendRawCommand(ActGpsCtrl.this, "进入跟随0", DroneProtocol2.Command.SetFollow,
                                                ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildFollowCommand(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                    }
                                }
                                else {
                                    ActGpsCtrl.cancelAction(ActGpsCtrl.this);
                                }
                                ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            }
                        }
                        );
                        return;
                    }
                    ActGpsCtrl.stopFollow(ActGpsCtrl.this, button);
                    return;
                }
                if (id == R.id.ModeSelViewHeadlessBtn)
                {
                    if (!isPicked)
                    {
                        ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, true);
                        String string = getString(R.string.confirm_view_headless_tip1);
                        String string2 = getString(R.string.confirm_view_headless_tip2);
                        String string3 = getString(R.string.confirm_view_headless_slider);
                        String string4 = getString(R.string.confirm_view_headless_botm_l);
                        String string5 = getString(R.string.confirm_view_headless_botm_r);
                        ActGpsCtrl.showConfirmView(ActGpsCtrl.this, R.mipmap.tipnohead_b_icon, string, string2, string3, string4, string5, R.mipmap.tipnohead_s_icon, new com.velneRia.OnActionListener()
                        {
                            @Override
                            public void onAction(lxConfirmView confirmView, int action)
                            {
                                if (action != 0)
                                {
                                    ActGpsCtrl.setLockState(ActGpsCtrl.this, true);
                                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                                    button.applySelected(true);
                                    if (ActGpsCtrl.checkTracking(ActGpsCtrl.this))
                                    {
                                        // The delayed call is made first but fires 200 ms later.
                                        // The value-0 headless command from the next line
                                        // therefore goes out first, and the value-1 command
                                        // follows it.
                                        ActGpsCtrl.sendCommandDelayed(ActGpsCtrl.this, "进入无头", 200L, 5, DroneProtocol2.Command.SetCmd,
                                                ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildHeadlessCommand((byte) 1, ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                        ActGpsCtrl.sendCommand(ActGpsCtrl.this, "进入无头", 5, DroneProtocol2.Command.SetCmd,
                                                ActGpsCtrl.getProtocol(ActGpsCtrl.this).buildHeadlessCommand((byte) 0, ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                    }
                                    else {
                                        // Without tracking the headless request is only marked
                                        // pending; no command is sent here.
                                        ActGpsCtrl.setNoHeadPending(ActGpsCtrl.this, true);
                                    }
                                }
                                else {
                                    ActGpsCtrl.cancelAction(ActGpsCtrl.this);
                                }
                                ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            }
                        }
                        );
                        return;
                    }
                    ActGpsCtrl.dispatchBtnStop(ActGpsCtrl.this, button);
                    return;
                }
                // Buttons other than view point, control, follow and headless are ignored.
                return;
            }
            // The control button is handled only when canEnterMode allows the Play view mode.
            if (ActGpsCtrl.canEnterMode(ActGpsCtrl.this, ViewMode.Play))
            {
                if (!ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this)) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, true);
                    ActGpsCtrl.showConfirmDialog(ActGpsCtrl.this, new com.velneRia.OnActionListener() {
                        @Override
                        public void onAction(lxConfirmView confirmView, int action) {
                            ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                            ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            // In this dialog action 1 requests close mode and action 2 leaves the
                            // current mode. Any other value cancels. The popup is dismissed before
                            // the action runs.
                            if (action == 1) {
                                ActGpsCtrl.setCloseRequested(ActGpsCtrl.this, true);
                                ActGpsCtrl.this.refreshState(ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this));
                            }
                            else if (action == 2) {
                                ActGpsCtrl.exitCurrentMode(ActGpsCtrl.this);
                            } else {
                                ActGpsCtrl.cancelAction(ActGpsCtrl.this);
                            }
                        }
                    });
                    return;
                }
                // Close mode is turned off only once the protocol's GPS info is ready. Until then,
                // tapping the control button while close mode is on does nothing.
                if (ActGpsCtrl.getProtocol(ActGpsCtrl.this).gpsInfo.isReady()) {
                    ActGpsCtrl.setCloseRequested(ActGpsCtrl.this, false);
                    ActGpsCtrl.this.refreshState(ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this));
                }
            }

        }
    };
    public String lastTipText = null;
    public boolean hasFence = false;
    public boolean cruiseFlag = false;
    public BackgroundThread backgroundThread = null;
    public int activePointer = -1;

    public DroneProtocol2.CommandCallback commandListener = new DroneProtocol2.CommandCallback() {
        public DroneProtocol2.Command prevCommand = null;
        public long prevTime = 0;
        @Override
        public void onCommand(DroneProtocol2.Command command, boolean success, byte value) {
            // Result handler for queued drone commands. Repeated results are dropped first;
            // UpCruise has its own handler; other results become a prompt, a toast, or nothing.
            if (ActGpsCtrl.getBackgroundThread(ActGpsCtrl.this) != null) {
                // Each result removes every queued item of the same command type from the
                // background thread, so pending copies of a command stop once any result for it
                // arrives.
                ActGpsCtrl.getBackgroundThread(ActGpsCtrl.this).removeByType(command);
            }
            long currentTime = System.currentTimeMillis();
            long interval = currentTime - prevTime;
            prevTime = currentTime;
            // The same result arriving again within the retry window is ignored
            if (prevCommand == command && interval < QueueItem.DEFAULT_TIMEOUT * 1.5f) {
                return;
            }
            // prevCommand changes only after the repeat check, so a different command always gets
            // through no matter how soon it follows.
            prevCommand = command;
            getLoadView().hide();
            // UpCruise results skip the result code lookup and the messages below.
            if(command == DroneProtocol2.Command.UpCruise){
                ActGpsCtrl.handleUpCruise(ActGpsCtrl.this, success);
                return;
            }
            // A resource id of 0 means no message for this result. The else branch below is then
            // the only place a SetCruise result resets the path recorder.
            int resourceId = DroneProtocol2.resolveResultCode(command, success, value, (byte)-1);

            if (resourceId != 0) {
                // Fence messages need the prompt view to be dismissed, while every other message
                // is a transient toast. Both prompt buttons only hide the view.
                if (DroneProtocol2.isFenceTip(resourceId)) {
                    getPromptView().showInfo(getString(R.string.promitview_title), getString(resourceId),
                            getString(R.string.promitview_cancel), getString(R.string.promitview_determine),
                            -1L, new com.almeDor.PromptListener() {
                                @Override
                                public void onResult(lxPromitView promitView1, com.almeDor.PromptResult promptResult) {
                                    promitView1.hide();
                                }
                                @Override
                                public void onShow(lxPromitView promitView, TextView textView) {

                                }
                            });
                } else {
                    Context context = ActGpsCtrl.this;
                    AppUtils.showToast(context, context.getString(resourceId));
                }
            }
            else {
                if (DroneProtocol2.Command.SetCruise == command) {
                    ActGpsCtrl.getPathRecorder(ActGpsCtrl.this).reset();
                }
                Objects.toString(command);
            }
        }
    };

}
