package com.activity.ctrl;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.MapView;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.velneRia.VelneRiaHelper;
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
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.widget.PopupWindow;
import com.lgProLib.lxGesture;
import com.almeDor.lxPromitView;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.velneRia.lxConfirmView;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import unnamed.CoordinateUtils;
import unnamed.AppUtils;
import unnamed.CameraBase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.lgProLib.lxRect;
import com.almeDor.lx2ImgSlider;
import com.velneRia.lxCalibrationView;
import com.velneRia.lxDelayConfirmView;
import java.io.File;
import unnamed.AppLog;
import java.util.Iterator;
import unnamed.ViewFactory;
import android.text.SpannableString;
import android.text.Spanned;
import com.velneRia.lxSubmitView;
import unnamed.IconSpan;
import android.graphics.Point;
import android.util.TypedValue;
import com.activity.basic.lxApplication;
import com.almeDor.lxLoadView;
import java.util.Date;
import org.json.JSONObject;
import unnamed.FileUtils;
import unnamed.MjxCameraController;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import unnamed.DeviceCheck;
import unnamed.MediaScanUtil;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import androidx.fragment.app.FragmentTransaction;
import com.lgProLib.lgPro;
import unnamed.AnimUtils;
import unnamed.PrefUtils;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import com.velneRia.lxCtrlSetView;
import unnamed.RoundOutlineProvider;
import unnamed.DroneEvents;
import unnamed.MessageRecorder;
import unnamed.MjxDeviceClient;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import androidx.annotation.NonNull;
import com.activity.basic.FrgmBasic;
import unnamed.DeviceLink;

/**
 * Activity for GPS flight control. It implements the view, protocol, GPS, SD card and session
 * listener interfaces so it can be registered directly as their callback.
 */
/**
 * Activity for the GPS flight-control screen. It receives device, protocol, gesture and view
 * callbacks and keeps the fragment and overlays in step with the aircraft state.
 */
/**
 * This is the control screen. Commands go through the background thread's send queue, and the
 * confirm and calibration dialogs are shown as popups centred over an anchor view.
 */
public class ActGpsCtrl extends ActBasic
implements lxPtzHTimView.OnActionListener
,DroneProtocol.StatusCallback
,lxFlySetView.Listener
,View.OnClickListener
,lxSettingView.SettingListener
,lxSettingViewOld.SettingListener
,lxSettingViewHy0.Callback
,lxSettingViewHy1.SettingListener
,FrgmGpsCtrl.ControlListener
,lxEglView.GestureCbk
,lxEglView.SnapshotCbk
,GpsSource.GpsSourceListener
,SdCardCommander.DeviceListenerC
,SdCardCommander.DeviceListenerH
,SdCardCommander.DeviceListenerJ
,SdCardCommander.DeviceListenerI
,SdCardCommander.DeviceListenerB
,DeviceSession.ProtocolListener
{
    public static final String TAG3 = "ActGpsCtrl";
    public static final boolean DEBUG_ENABLED = false;
    public static final String touristModeKey= "bTouristMode";
    public static final String mirrorStateKey= "eMirrorStateKey";

    public static final boolean DEBUG = false;
    
    /**
     * Static, so the count is shared by all instances and survives recreation of the activity
     * while the process lives.
     */
    public static int exitCount=0;
    
    public static final int MAX_ITEMS = 100;

    public static final boolean DEBUG2 = false;
    public static final int MIN_SAMPLE_COUNT = 2;
    public static final int MIN_STABLE_COUNT = 2;
    
    /**
     * Shared by every instance. The pattern always produces 17 digits: 4 for the year, then 2 each
     * for month, day, hour, minute and second, then 3 for milliseconds. Locale.ENGLISH keeps the
     * digits ASCII whatever the device locale.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    ////////////////////// 内部控件 ////////////////////////////
    public lxBtn ctrlBtn;
    public lxBtn closeButton;
    /////////////地图//////////////////////////////
    public FrameLayout mapContainer;
    public MapView mapView;
    public FrameLayout mapContainer2;

    public FrameLayout bottomBarLayer;
    public FrameLayout controlLayout;
    public FrameLayout middleFrame;
    public FrameLayout topFrame;
    
    public lxHTextBtn leftTextBtn, rightTextBtn;
    public lxBtn centerBtn, actionBtn;
    ////////////////////// 工作参数////////////////////////////
    public long lastActionTime = 0L;
    public boolean active=false;
    public DeviceSession gpsSession=null;
    public boolean active2=true;
    public boolean autoRefresh=true;
    /**
     * These getInstance() objects are fetched once, when the field initializers run, and are
     * shared beyond this activity.
     */
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    
    /**
     * Final, so each activity keeps the same protocol objects for its whole life.
     */
    public final DroneProtocol droneState = new DroneProtocol();
    // 控制协议
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    
    public VelneRiaHelper flightRecords = VelneRiaHelper.getInstance();
    public final VelneRiaHelper.AircraftState aircraftState = new VelneRiaHelper.AircraftState();
    public ViewGroup anchorView = null;
    
    public ViewGroup fragmentContainer = null;
    public ViewGroup cloudPanel = null;
    public ViewGroup bottomBar2 = null;
    public ViewGroup bottomGroup = null;
    
    public ConfigStore configStore = ConfigStore.getInstance();
    public lxPathView pathView = null;
    public MapScaleView scaleView = null;
    //UI
    public TextView infoText = null;
    //////////////////////////////////////////
    public lxSclSlider zoomSlider = null;
    public lxSclBtn scaleBtn = null;
    public TextView coordText = null;

    public FrameLayout compassPanel = null;
    public ImageView compassIcon = null;
    public TextView headingText = null;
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
    /**
     * -1 means nothing is selected, as it is below any valid list index.
     */
    public int selectedIndex = -1;
    public TextView hintText = null;
    public ViewGroup bottomBar = null;
    public TextView tipText = null;
    
    /**
     * Starts as Close, so no point or track mode is active until it is set.
     */
    public TrackMode ctrlMode = TrackMode.Close;

    public enum TrackMode
    {
        Close,
        Point,
        Track
    }

    public boolean followActive = false;
    public Bitmap snapshotBitmap = null;
    
    public lxEglView eglView = null;

    public lxDelayTimsView delayView = null;
    public lxCheckTipView checkTipView = null;

    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;

    public lxFlySetView flySetView = null;
    public lxPtzHTimView ptzView = null;
    /**
     * Final, so the list is never replaced. Callers add and remove entries in place.
     */
    public final List<FrgmGpsCtrl> fragments = new ArrayList<FrgmGpsCtrl>();
    
    public lxAVPlayer avPlayer = null;

    public boolean isSurfaceReady = true;
    public boolean isAutoRefresh = true;
    
    public int flyStatus = 0;
    
    // Hides the overlay group returned by getOverlayGroup().
    public Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getOverlayGroup(ActGpsCtrl.this).setVisibility(View.GONE);
        }
    };

    public int flyCount = 0;
    public long lastActionTime2=0;

    public float zoomLevel = 0;
    public float baseX = 0;
    //GPS功能
    public FrgmGpsCtrl gpsFragment = null;
    public String lastMessage = null;
    public long startTime2 = 0;
    public long lastSampleTime = 0;
    public int lastPtzState = 0;
    /**
     * -1 means no pointer is tracked, since MotionEvent pointer ids are never negative.
     */
    public int activePointer = -1;
    public boolean isRecording = false;
    public boolean isFlyMode = false;

    public boolean isPointing = false;
    public boolean flagDirty = false;
    public boolean isTouristMode = false;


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

    /**
     * Passed to isModeActiveOf; the control button requires Play.
     */
    public enum ViewMode {
        Play,
        Map
    }
    public int lastCommand = -1;
    public final boolean debugMode = false;
    public String deviceName2 = null;
    public long startTime = 0;
    public long endTime = 0;
    public boolean firstLaunch = true;
    public int lastRecordMode = 3;
    public boolean lastFlyingFlag = false;
    public boolean isBusy = false;
    /**
     * A value of -1 means nothing has been received yet, so the first report always counts as a
     * change.
     */
    public int lastBattery = -1;
    public int classHistory = -1;
    public int isRecording2 = -1;
    public int lastMode = -1;
    public int lastFlightMode = -1;
    public int lastFollowState = -1;
    public int lastBarState = -1;
    public int calibState = -1;
    public int lastAltitude = -1;
    //gps模式下的文本提示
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
     * Holds the last frame's width and height rather than a midpoint. It starts at 640x480 until a
     * frame with positive size arrives.
     */
    public final PointF screenCenter = new PointF(640.0F, 480.0F);
    public Bitmap snapshot = null;
    public long lastEventTime = 0L;
    public int retryCount = 0;
    public String recordPath = null;
    public PointF lastPoint = null;
    public StatusThread activeDialog = null;
    public int currentIndex = 0;
    public CameraBase.ChannelConfig droneState2 = null;
    public lxAVPlayer.Ste playerState = lxAVPlayer.Ste.Nil;

    /**
     * Set by a subtype-2 frame and cleared by any subtype other than 2 or 4.
     */
    public boolean fenceSet;
    /**
     * Set by a subtype-4 frame and cleared by any subtype other than 2 or 4.
     */
    public boolean isAckSent;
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
            ActGpsCtrl.setFollowEnabled(ActGpsCtrl.this, true);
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
    public lxVTextBtn1.OnSelectListener clickListener = new lxVTextBtn1.OnSelectListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onSelected(lxVTextBtn1 button) {
            ActGpsCtrl.getModePopup(ActGpsCtrl.this).dismiss();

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
                    ActGpsCtrl.this.showConfirmPopup(R.mipmap.tipround_b_icon, getString(R.string.confirm_view_point_tip1),
                            title, string, string7, string8, R.mipmap.tipround_s_icon,
                            new lxConfirmView.OnActionListener() {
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
                                            ActGpsCtrl.queueShortCommand(ActGpsCtrl.this, "进入环绕",
                                                    DroneProtocol2.Command.SetCircle,
                                                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildSetCircle(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                        } else {
                                            ActGpsCtrl.setCircleActive(ActGpsCtrl.this, false);
                                            ActGpsCtrl.setFlightMode(ActGpsCtrl.this, 1);
                                        }
                                    } else {
                                        ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                                    }
                                    ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                                }
                            });
                    return;
                }
                ActGpsCtrl.dispatchBtnStart(ActGpsCtrl.this, button);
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
                        ActGpsCtrl.this.showConfirmPopup(R.mipmap.tipfollowme_b_icon, string, tip, string3, string4, string5, R.mipmap.tipfollowme_s_icon, new lxConfirmView.OnActionListener()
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
                                    if (ActGpsCtrl.getConfigStore(ActGpsCtrl.this).hasLocation() && ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this))
                                    {
                                        ActGpsCtrl.setSendLocation(ActGpsCtrl.this, true);
                                        if (ActGpsCtrl.checkTracking(ActGpsCtrl.this))
                                        {
                                            CoordinateUtils.GeoPoint position = ActGpsCtrl.getConfigStore(ActGpsCtrl.this).getHomePoint();
                                            if (position == null) {
                                                position = new CoordinateUtils.GeoPoint();
                                            }
                                            // A missing home point becomes a default Position, and
                                            // an invalid position is sent with flag 3 instead of
                                            // 0, so the GPS info command goes out either way.
                                            int flag = position.isInvalid() ? 3 : 0;
                                            ActGpsCtrl.queueCommandWithCallback(ActGpsCtrl.this, "跟随提前标记", 5,
                                                    DroneProtocol2.Command.GPSInFo,
                                                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildGpsInfo(position.longitude, position.latitude, (byte) flag),
                                                    new ResultCallback() {
                                                        @Override
                                                        public void onResult(QueueItem item) {
                                                            // The follow command is sent only from the GPS info
                                                            // command's result callback, so entering follow mode
                                                            // always waits until the GPS info command has
                                                            // reported back.
                                                            ActGpsCtrl.queueShortCommand(ActGpsCtrl.this, "进入跟随1",
                                                                    DroneProtocol2.Command.SetFollow,
                                                                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildFollowCommand(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                                        }
                                                    });
                                        }
                                    }
                                    else if (ActGpsCtrl.checkTracking(ActGpsCtrl.this))
                                    {
                                        ActGpsCtrl.queueShortCommand(ActGpsCtrl.this, "进入跟随0", DroneProtocol2.Command.SetFollow,
                                                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildFollowCommand(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                    }
                                }
                                else {
                                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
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
                        ActGpsCtrl.this.showConfirmPopup(R.mipmap.tipnohead_b_icon, string, string2, string3, string4, string5, R.mipmap.tipnohead_s_icon, new lxConfirmView.OnActionListener()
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
                                        ActGpsCtrl.this.queueTimedCommand("进入无头", 200L, 5, DroneProtocol2.Command.SetCmd,
                                                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildCmd((byte) 1, ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                        ActGpsCtrl.queueCommand(ActGpsCtrl.this, "进入无头", 5, DroneProtocol2.Command.SetCmd,
                                                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildCmd((byte) 0, ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                    }
                                    else {
                                        // Without tracking the headless request is only marked
                                        // pending; no command is sent here.
                                        ActGpsCtrl.setNoHeadPending(ActGpsCtrl.this, true);
                                    }
                                }
                                else {
                                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                                }
                                ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            }
                        }
                        );
                        return;
                    }
                    ActGpsCtrl.dispatchBtnPause(ActGpsCtrl.this, button);
                    return;
                }
                // Buttons other than view point, control, follow and headless are ignored.
                return;
            }
            // The control button is handled only when canEnterMode allows the Play view mode.
            if (ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Play))
            {
                if (!ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this)) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, true);
                    ActGpsCtrl.this.showCtrlPointPopup(new lxConfirmView.OnActionListener() {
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
                                ActGpsCtrl.this.onFunctionMenu(true);
                            } else {
                                ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                            }
                        }
                    });
                    return;
                }
                // Close mode is turned off only once the protocol's GPS info is ready. Until then,
                // tapping the control button while close mode is on does nothing.
                if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.hasReceived()) {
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

    /**
     * The Mjx-GPS flight controller's reports (set in onResume): the drone's position moves its
     * marker on the map, as syncFlyState does for the HY family.
     */
    public DroneProtocol2.ControlListener ptzListener = new DroneProtocol2.ControlListener() {
        @Override
        public void onRecordState(byte state) {
        }

        @Override
        public void onPtzState(DroneProtocol2.PtzState state) {
        }

        @Override
        public void onPhotoState(byte state) {
        }

        @Override
        public void onGpsInfo(final DroneProtocol2.GpsInfo info) {
            final double lat = info.getLatitude();
            final double lng = info.getLongitude();
            final float yaw = info.getYaw();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configStore.recordPosition(lat, lng, flySetView.getRadiusValue(false), yaw);
                    syncGpsInfo(info);
                }
            });
        }

        @Override
        public void onWiFiChannelState(byte state) {
        }
    };

    /**
     * The Mjx-GPS side of syncFlyState: each GPSInfo report refreshes the top bar icons, the
     * take-off and return buttons, the headless flag, the compass calibration tip, the state bar
     * and the D / H / H.S text.
     */
    public final void syncGpsInfo(DroneProtocol2.GpsInfo info) {
        if (gpsFragment == null) {
            return;
        }
        int mode = info.getFlightMode();
        boolean flying = info.getFlightState(true) != 0;
        gpsFragment.setGpsSats(info.getSatelliteCount());
        gpsFragment.setPlaneBattery(info.getBatteryLevel());
        gpsFragment.setCompassState(info.getSignalLevel() > 0 ? 1 : 0);
        gpsFragment.setWifiState(Math.min(info.getSignalLevel(), 4));
        gpsFragment.setTakeoffState(flying, !flying);
        gpsFragment.setGoHomeSel(mode == DroneProtocol2.GpsInfo.MODE_RETURN);
        // A follow or orbit the drone flies shows on the function button, which then ends it.
        gpsFragment.setFollowMode(mode == DroneProtocol2.GpsInfo.MODE_FOLLOW ? FrgmGpsCtrl.FollowMode.Follow
                : mode == DroneProtocol2.GpsInfo.MODE_CIRCLE ? FrgmGpsCtrl.FollowMode.Point : FrgmGpsCtrl.FollowMode.Nil, false);
        // The long report's last byte tells whether the drone flies headless.
        if (info.longFrame) {
            gpsReady = info.rawFlag == 1;
        }
        // Compass calibration: the drone is turned level first (mode 9), then nose down (mode 10).
        updateCalibTip(mode == DroneProtocol2.GpsInfo.MODE_COMPASS_HORIZONTAL_CALIBRATION ? 1
                : mode == DroneProtocol2.GpsInfo.MODE_COMPASS_VERTICAL_CALIBRATION ? 2 : 0);
        updateTopBar(4);
        boolean metric = flySetView.getIsMetric();
        String unit = lxFlySetView.getUnitName(metric);
        updateInfoBar(String.format(Locale.ENGLISH, "%.0f%s", lxFlySetView.convertValue(metric, info.getDistance()), unit),
                String.format(Locale.ENGLISH, "%.0f%s", lxFlySetView.convertValue(metric, info.getAltitude()), unit),
                String.format(Locale.ENGLISH, "%.1f%s/s", lxFlySetView.convertValue(metric, info.getSpeed()), unit), null);
    }

    public DroneProtocol2.CommandCallback commandListener = new DroneProtocol2.CommandCallback() {
        public DroneProtocol2.Command prevCommand = null;
        public long prevTime = 0;
        @Override
        public void onResult(DroneProtocol2.Command command, boolean success, byte value) {
            // Result handler for queued drone commands. Repeated results are dropped first;
            // UpCruise has its own handler; other results become a prompt, a toast, or nothing.
            if (ActGpsCtrl.getBackgroundThread(ActGpsCtrl.this) != null) {
                // Each result removes every queued item of the same command type from the
                // background thread, so pending copies of a command stop once any result for it
                // arrives.
                ActGpsCtrl.getBackgroundThread(ActGpsCtrl.this).removeCommands(command);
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
            int resourceId = DroneProtocol2.getTipResId(command, success, value, (byte)-1);

            if (resourceId != 0) {
                // Fence messages need the prompt view to be dismissed, while every other message
                // is a transient toast. Both prompt buttons only hide the view.
                if (DroneProtocol2.isFenceTip(resourceId)) {
                    getPromptView().showInfo(getString(R.string.promitview_title), getString(resourceId),
                            getString(R.string.promitview_cancel), getString(R.string.promitview_determine),
                            -1L, new lxPromitView.PromptListener() {
                                @Override
                                public void onResult(lxPromitView promitView1, lxPromitView.PromptResult promptResult) {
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
                    ActGpsCtrl.getConfigStore(ActGpsCtrl.this).clearTrack();
                }
            }
        }
    };

    public static final int REQUIRED_MATCHES = 2;
    public static final int REQUIRED_RUN = 2;
    /**
     * Produces 17-digit stamps down to milliseconds, with English digits whatever the device
     * locale.
     */
    public static SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    public lxBtn switchBtn;
    public int lastFrameResult = 0;
    public long lastTime = 0L;
    public int calibTipState = -1;
    public boolean manualScrolling;
    public Runnable pendingTask;
    public boolean isPhoto1;
    public boolean isPhoto2;
    public int flightMode;
    public int mapZoom;
    public int mapType;
    public PopupWindow calibPopup;
    public boolean tracking;
    public boolean exitFollowFlag;
    public boolean gpsLocked;
    public boolean isRouteMode;
    public boolean hasPendingUpload;
    public int handlerState;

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
        actGpsCtrl.queueCommand(command, size, tag, data);
    }

    public static lxSettingViewHy0 getSettingViewHy0(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingViewHy0;
    }

    public static void setMapZoom(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.mapZoom = i;
    }

    public static void queueCommandWithCallback(ActGpsCtrl actGpsCtrl, String command, int size, Object tag, byte[] data,
            ResultCallback callback) {
        actGpsCtrl.queueCommand(command, size, tag, data, callback);
    }

    public static lxSettingViewHy1 getSettingViewHy1(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingViewHy1;
    }

    public static void setMapType(ActGpsCtrl actGpsCtrl, int i) {
        actGpsCtrl.mapType = i;
    }

    public static void queueShortCommand(ActGpsCtrl actGpsCtrl, String command, Object tag, byte[] data) {
        actGpsCtrl.queueExitCommand(command, tag, data);
    }

    @Override
    public void onSliderChanged(lxSettingViewOld old, lx2ImgSlider slider, lx2ImgSlider.Action action) {
        // The slider's fractional value is truncated toward zero before it is sent.
        deviceManager.setSliderValue((int) slider.value);
    }

    @Override
    public void onDroneStatusChanged(CameraBase camera, CameraBase.ChannelStatus settings) {
        // All four setting views must already exist when a channel change arrives, or this throws.
        settingView.updateChannelStatus(settings);
        settingView2.updateChannelStatus(settings);
        settingViewHy0.setStorage(settings);
        settingViewHy1.updateChannelStatus(settings);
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

    public final void showDelayConfirmDialog(lxDelayConfirmView.Mode mode, lxDelayConfirmView.Callback callback,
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
        AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, confirm);
        confirm.popup = confirmPopup = new PopupWindow(popupContent, (int) popupWidth, (int) popupHeight);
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
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).clearDelayModeSel();
                }
                ActGpsCtrl.this.getString(com.mjx.holystone.R.string.dlyRec);
            }
        });
        // The x offset centres the popup horizontally: (1920 - 1153) / 2 = 383. The y offset moves
        // up by the full screen height, then back down by half the unused height: -1080 + 240 =
        // -840.
        confirmPopup.showAsDropDown(anchorView, (int) (width - popupWidth) / 2, (int) (-height + (height - popupHeight) / 2.0F));
        ActBasic.applyWindowStyle(getWindow());
    }

    @Override
    public void onDroneDataBytes(CameraBase camera, byte[] frameData) {
        // Null frames and frames shorter than 5 bytes are dropped. Each accepted frame goes first
        // to the state parser, then to the control dispatcher.
        if (frameData != null && frameData.length >= 5) {
            parseDroneState(frameData);
            droneCtrl.dispatchFrame(frameData);
        }
    }

    /** The HY parser's result for a frame; the first HY frame it takes starts one read-back of the drone's fence. */
    private int parseDroneState(byte[] frameData) {
        boolean hyStarts = droneState.getLastPacketMillis() == 0;
        int result = droneState.parsePacket(frameData);
        settingAcked |= hyStarts && result == 0;
        return result;
    }

    @Override
    public void onAccelerate(float x, float y) {
        FrgmGpsCtrl gpsFragment = this.gpsFragment;
        if (gpsFragment != null && gpsFragment.isGestureMode()) {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // In ROTATION_270 the device is turned the other way, so both axes are flipped.
            if (rotation == Surface.ROTATION_270) {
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
            if (droneCtrl.gpsInfo.getFlightMode() == 11) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_Landing_notUse));
                return false;
            }
            if (droneCtrl.gpsInfo.getFlightMode() == 3) {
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
        CoordinateUtils.GeoPoint origin = configStore.getHomePoint();
        CoordinateUtils.GeoPoint aircraft = configStore.getAircraftLocation();
        if (!origin.isEmpty() && !aircraft.isEmpty()) {
            float distance = (float) CoordinateUtils.distanceBetween(origin, aircraft);
            AppLog.debug("ActGpsCtrl", "onCheckCanFollow distance: %.2fm", distance);
            // Follow needs home and aircraft between 5 m and 30 m apart, both ends inclusive. For
            // example, 4.9 m is rejected and 30.0 m is allowed.
            if (distance < 5.0F || distance > 30.0F) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.set_tip_setfollowError1));
                return false;
            }
        } else {
            // If either location is empty, the distance rule is skipped and follow is allowed. The
            // log shows 1 for each empty point.
            AppLog.debug("ActGpsCtrl", "onCheckCanFollow distance: %d  %d", origin.isEmpty() ? 1 : 0, aircraft.isEmpty() ? 1 : 0);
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
            showCalibrationPopup(vertical != 0 ? com.mjx.holystone.R.mipmap.tipcalib_v_icon : com.mjx.holystone.R.mipmap.tipcalib_h_icon, null,
                    getString(vertical != 0 ? com.mjx.holystone.R.string.calibration_v_tp2
                    : com.mjx.holystone.R.string.calibration_h_tp2), new lxCalibrationView.CalibrationCallback() {
                @Override
                public void onAction(lxCalibrationView view, int result) {
                    ActGpsCtrl.getCalibPopup(ActGpsCtrl.this).dismiss();
                }
            });
        }
    }

    @Override
    public void onDroneStatusBytes(CameraBase camera, byte[] frameData) {
        if (frameData != null && frameData.length >= 5) {
            // Unlike device frames, the parser's result for control frames is kept in
            // lastFrameResult.
            lastFrameResult = parseDroneState(frameData);
            droneCtrl.dispatchFrame(frameData);
        }
    }

    public boolean mIsAutoRefresh = true;
    public ConfigStore mConfigStore = ConfigStore.getInstance();
    public int mDebugMode = -1;
    public float mZoom = 0.0F;
    public boolean mIsRouteMode = false;
    public long mTimestamp = 0L;
    public int mRetryCount;
    public int mCurrentIndex;
    public Handler mHandler;
    public int mBufIndex;
    public long mLastFlashTime;
    public PopupWindow mPopup;
    public boolean mIsExitMode;
    public boolean mIsCruiseMode;
    public boolean mIsCruiseStat;
    public boolean mIsPending;
    public boolean mIsChecked;

    @Override
    public void onLayoutInit() {
        anchorView = getViewGroup(0);
        fragmentContainer = getViewGroup(1);
        cloudPanel = getViewGroup(2);
        bottomBar2 = getViewGroup(3);
        // Everything below runs only when the video, overlay and control layers all exist.
        // Otherwise the fields stay null and the view mode, fragment and setting panels are never
        // set up.
        if (anchorView != null && cloudPanel != null && fragmentContainer != null) {
            anchorView.setVisibility(View.VISIBLE);
            anchorView.setBackgroundColor(Color.BLACK);
            cloudPanel.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.VISIBLE);
            bottomGroup = ViewFactory.addFrame(this, anchorView, 0);
            // The map container is the first child of the EGL container, and the EGL view is added
            // to it later. Later children draw on top, so the map sits underneath the video
            // surface.
            mapContainer = ViewFactory.addFrame(this, bottomGroup, 0);
            mapView = new MapView(this);
            mapContainer.addView(mapView);
            mapView.setBackgroundColor(0xFF999999);
            mapContainer2 = ViewFactory.addFrame(this, cloudPanel, 0);
            mapContainer2.setOnClickListener(this);
            mapContainer2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true even when map switching is refused still consumes the long
                    // press, so no click on the touch layer follows it.
                    if (!ActGpsCtrl.getConfigStore(ActGpsCtrl.this).canSwitchMap()) {
                        return true;
                    }
                    // The map type is read before refreshMapType runs, and the toast names that
                    // value. 0, 1 and 2 each have a label; any other value shows "null".
                    int mapType = ActGpsCtrl.getConfigStore(ActGpsCtrl.this).getMapType();
                    ActGpsCtrl.getConfigStore(ActGpsCtrl.this).switchMapType();
                    AppUtils.showToast(ActGpsCtrl.this,
                            mapType == 0 ? "Automatic" : mapType == 1 ? "Gaode" : mapType == 2 ? "Google" : "null");
                    return true;
                }
            });
            snapshotBitmap = BitmapFactory.decodeResource(getResources(), com.mjx.holystone.R.mipmap.ctrlbgimg);
            eglView = new lxEglView(this);
            bottomGroup.addView(eglView);
            eglView.mGestureCbk = this;
            // The scale limits 1.0 to 5.9 must match the divisor 4.9 used when the slider syncs on
            // Down. If one changes, the other must change too.
            eglView.setLimtScale(1.0F, 5.9F);
            eglView.set(snapshotBitmap);
            eglView.setRotate(0.0F);
            // Auto rendering is off, so every scale change below needs its own requestRender call
            // or the surface will not redraw.
            eglView.bAutoRander = false;
            eglView.setRanderFps(20);
            pathView = new lxPathView(this);
            anchorView.addView(pathView);
            pathView.setVisibility(View.GONE);
            pathView.setLine(6.0F, Color.RED);
            pathView.mPathListener = new lxPathView.PathListener() {
                @Override
                public void onPathEvent(lxPathView view, int state) {
                    // Only path states 1 and 3 store the drawn points. A null point list leaves
                    // the path drawn and visible.
                    if (state == 3 || state == 1) {
                        List<PointF> pointList = view.getPointList();
                        if (pointList != null) {
                            ActGpsCtrl.getConfigStore(ActGpsCtrl.this).setTrackPoints(pointList);
                            view.clearPath();
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            };
            coordText = ViewFactory.addTextView(this, cloudPanel, null, Color.WHITE, 0, null);
            coordText.setVisibility(View.GONE);
            zoomSlider = new lxSclSlider(this);
            cloudPanel.addView(zoomSlider);
            scaleBtn = new lxSclBtn(this);
            cloudPanel.addView(scaleBtn);
            zoomSlider.mListener = new lxSclSlider.SliderListener() {
                @Override
                public void onSliderAction(lxSclSlider slider, lxSclSlider.Action action) {
                    // Click resets the slider to 0 and returns before the label update below, so
                    // both scale labels keep their last text.
                    if (action == lxSclSlider.Action.Click) {
                        slider.setValue(0.0F);
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, false);
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(slider.getValue());
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                        return;
                    }
                    // On Down the slider takes the view's current scale, so a drag starts from
                    // what is on screen. For example, scale 3.45 gives (3.45 - 1.0) / 4.9 = 0.5.
                    if (action == lxSclSlider.Action.Down) {
                        // scale range 1.0..5.9 mapped onto slider range 0..1
                        slider.setValue((ActGpsCtrl.getEglView(ActGpsCtrl.this).getScale() - 1.0F) / 4.9F);
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, true);
                    } else if (action == lxSclSlider.Action.Up) {
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, false);
                    }
                    // Both labels show the same display value with no decimals. Locale.ENGLISH
                    // keeps the digits independent of the device locale.
                    ActGpsCtrl.getScaleTipText(ActGpsCtrl.this).setText(
                            String.format(Locale.ENGLISH, "%.0f", slider.toDisplayValue(slider.getValue())));
                    ActGpsCtrl.getScaleValueText(ActGpsCtrl.this).setText(
                            String.format(Locale.ENGLISH, "%.0f", slider.toDisplayValue(slider.getValue())));
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(slider.getValue());
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                }
            };
            scaleBtn.mListener = new lxSclBtn.BtnListener() {
                @Override
                public void onBtnAction(lxSclBtn btn, lxSclBtn.Action action) {
                    // Only a Click on the scale button changes the view; other button actions are
                    // ignored.
                    if (action == lxSclBtn.Action.Click) {
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(btn.getValue());
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                    }
                }
            };
            compassPanel = ViewFactory.addFrame(this, cloudPanel, 0);
            compassIcon = ViewFactory.addImageView(this, compassPanel, com.mjx.holystone.R.mipmap.scl_icon, true);
            headingText = ViewFactory.addTextView(this, compassPanel, null, Color.WHITE, 0, null);
            compassPanel.setVisibility(View.GONE);
            scaleView = new MapScaleView(this);
            anchorView.addView(scaleView);
            centerBtn = ViewFactory.addButton(this, cloudPanel, false, com.mjx.holystone.R.mipmap.map_center_nor,
                    com.mjx.holystone.R.mipmap.map_center_sel, this);
            centerBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ActGpsCtrl.getConfigStore(ActGpsCtrl.this).resetCenter();
                    return true;
                }
            });
            infoText = ViewFactory.addTextView(this, cloudPanel, null, Color.WHITE, -1, null);
            // The debug toggle is installed only when mDebugMode is not -1 at this point. It flips
            // between 0 and 1, and the debug text is visible only at 1.
            if (mDebugMode != -1) {
                infoText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ActGpsCtrl ctrl = ActGpsCtrl.this;
                        ActGpsCtrl.setDebugMode(ctrl, ActGpsCtrl.getDebugMode(ctrl) == 0 ? 1 : 0);
                        // hintText is created after this listener is registered. That is fine,
                        // because the listener only runs on a later long press.
                        ActGpsCtrl.getDebugText(ActGpsCtrl.this).setVisibility(
                                ActGpsCtrl.getDebugMode(ActGpsCtrl.this) != 1 ? View.GONE : View.VISIBLE);
                        return true;
                    }
                });
            }
            hintText = ViewFactory.addTextView(this, cloudPanel, null, Color.RED, 0, null);
            hintText.setVisibility(mDebugMode == 1 ? View.VISIBLE : View.GONE);
            actionBtn = ViewFactory.addButton(this, cloudPanel, false, com.mjx.holystone.R.mipmap.track_nor,
                    com.mjx.holystone.R.mipmap.track_sel, this);
            ctrlBtn = ViewFactory.addButton(this, cloudPanel, false, com.mjx.holystone.R.mipmap.point_nor,
                    com.mjx.holystone.R.mipmap.point_sel, this);
            closeButton = ViewFactory.addButton(this, cloudPanel, false, com.mjx.holystone.R.mipmap.path_nor,
                    com.mjx.holystone.R.mipmap.path_sel, this);
            bottomBar3 = ViewFactory.addFrame(this, cloudPanel, Integer.MIN_VALUE);
            leftTextBtn = ViewFactory.addTextButton(this, bottomBar3, com.mjx.holystone.R.mipmap.deletep_nor,
                    com.mjx.holystone.R.mipmap.deletep_sel,
                    getString(com.mjx.holystone.R.string.act_stplay_gpsinfo_del), Color.WHITE, 0xFF5F97ED,
                    new lxHTextBtn.ClickListener() {
                @Override
                public void onClick(lxHTextBtn btn) {
                    // The play-control state is read even when the drone status decides the
                    // outcome. Deleting is refused while drone task state is 4, or while
                    // play-control state is 6 when the drone status is not in use.
                    boolean playCtrlBusy = ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode() == 6;
                    boolean busy = ActGpsCtrl.checkRecordable(ActGpsCtrl.this)
                            ? ActGpsCtrl.getDroneState(ActGpsCtrl.this).getGpsStatus() == 4
                            : playCtrlBusy;
                    if (busy) {
                        AppUtils.showToast(ActGpsCtrl.this,
                                ActGpsCtrl.this.getString(com.mjx.holystone.R.string.set_tip_DontDelPoint));
                        return;
                    }
                    ActGpsCtrl.this.closeTurnBackTip();
                    // The Track check must run before the mode is set to Close, otherwise the
                    // drawn path would never be cleared and shown again for redrawing.
                    if (ActGpsCtrl.getCtrlMode(ActGpsCtrl.this) == TrackMode.Track) {
                        ActGpsCtrl.getPathView(ActGpsCtrl.this).clearPath();
                        ActGpsCtrl.getPathView(ActGpsCtrl.this).setVisibility(View.VISIBLE);
                    }
                    ActGpsCtrl.this.animateToMode(TrackMode.Close, false, 0L);
                }
            });
            rightTextBtn = ViewFactory.addTextButton(this, bottomBar3, com.mjx.holystone.R.mipmap.submit_nor,
                    com.mjx.holystone.R.mipmap.submit_sel,
                    getString(com.mjx.holystone.R.string.act_stplay_gpsinfo_sub), Color.WHITE, 0xFF5F97ED,
                    new lxHTextBtn.ClickListener() {
                @Override
                public void onClick(lxHTextBtn btn) {
                    ActGpsCtrl.this.submitRoute();
                }
            });
            bottomBarLayer = ViewFactory.addFrame(this, cloudPanel, 0);
            controlLayout = ViewFactory.addFrame(this, bottomBarLayer, 0);
            middleFrame = ViewFactory.addFrame(this, bottomBarLayer, 0);
            controlLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActGpsCtrl.this.setMapBackground(false);
                }
            });
            middleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActGpsCtrl.this.setMapBackground(true);
                }
            });
            recordIcon = ViewFactory.addImageView(this, anchorView, com.mjx.holystone.R.mipmap.eislineimg, false);
            compassImg = ViewFactory.addImgBtn(this, bottomBar2, false,
                    com.mjx.holystone.R.mipmap.parameter_l, com.mjx.holystone.R.mipmap.parameter_h, this);
            setPlayMode(isModeActive(ViewMode.Play));
            delayView = new lxDelayTimsView(this);
            anchorView.addView(delayView);
            // Clearing first keeps a second initViews call from stacking duplicate fragments.
            // Every fragment in the list reports back to this activity.
            fragments.clear();
            fragments.add(new FrgmGpsCtrl());
            Iterator<FrgmGpsCtrl> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                iterator.next().controlListener = this;
            }
            // All setting panels start hidden and report back to this activity. The check-tip view
            // is the only one here left at its default visibility.
            settingView = new lxSettingView(this);
            bottomBar2.addView(settingView);
            settingView.mCallback = this;
            settingView.setVisibility(View.GONE);
            settingView2 = new lxSettingViewOld(this);
            bottomBar2.addView(settingView2);
            settingView2.mCallback = this;
            settingView2.setVisibility(View.GONE);
            settingViewHy0 = new lxSettingViewHy0(this);
            bottomBar2.addView(settingViewHy0);
            settingViewHy0.callback = this;
            settingViewHy0.setVisibility(View.GONE);
            settingViewHy1 = new lxSettingViewHy1(this);
            bottomBar2.addView(settingViewHy1);
            settingViewHy1.mCallback = this;
            settingViewHy1.setVisibility(View.GONE);
            flySetView = new lxFlySetView(this);
            bottomBar2.addView(flySetView);
            flySetView.callback = this;
            flySetView.setVisibility(View.GONE);
            checkTipView = new lxCheckTipView(this);
            bottomBar2.addView(checkTipView);
            ptzView = new lxPtzHTimView(this);
            bottomBar2.addView(ptzView);
            ptzView.listener = this;
            ptzView.setVisibility(View.GONE);
            bottomBar = ViewFactory.addFrame(this, bottomBar2, Integer.MIN_VALUE);
            // Being clickable makes the link group consume touches, so taps on it do not reach the
            // views beneath.
            bottomBar.setClickable(true);
            tipText = ViewFactory.addTextView(this, bottomBar, null, Color.WHITE, -1, 0, null);
            bottomBar.setVisibility(View.VISIBLE);
            initCloudViews();
            // The fly state is set to -1 and views are laid out before the first fragment is
            // shown.
            setSpeedLevel(-1);
            onLayoutChanged(getLayoutWidth(), getLayoutHeight());
            showFragment(fragments.get(0), 0);
            // This line dereferences gpsFragment, which starts null, so it depends on
            // showFragment having set it. It must also come after flySetView is created.
            gpsFragment.metricUnits = flySetView.getIsMetric();
            // All-null arguments give the info view its initial contents before any GPS or status
            // data arrives.
            setInfoText(null, null, null, null);
        }
    }

    /**
     * Returns true only when the aircraft counts as landed. With play control, that means fly
     * state 1 or 2 (state 11 is rejected outright); otherwise the drone land state must be 2.
     * Every refusal shows the same not-landed toast and returns false.
     */
    public final boolean checkOnGround() {
        if (isOverLimit()) {
            if (droneCtrl.gpsInfo.getFlightMode() == 11) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
                return false;
            }
            if (droneCtrl.gpsInfo.getFlightMode() != 1 && droneCtrl.gpsInfo.getFlightMode() != 2) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
                return false;
            }
        } else if (droneState.getFlightState() != 2) {
            AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
            return false;
        }
        return true;
    }

	public FrameLayout bottomBar3;
	public boolean optionEnabled = false;
	public int lastStateValue;
	public PopupWindow headlessPopup;
	public boolean popupPending;

	public final void showModeSelectWindow()
	{
		FrameLayout p = (FrameLayout) this.getLayoutInflater().inflate(R
				.layout.lx_modesel_window,
				null);
		FrameLayout mainFrame = p.findViewById(R.id.ActStPlayModeSelMainView);
		TextView titleText = p.findViewById(R.id.ModeSelViewTitleText);
		View topLine = p.findViewById(R.id.ModeSelViewTopLene);
		View midLine1 = p.findViewById(R.id.ModeSelViewMidLene1);
		View midLine2 = p.findViewById(R.id.ModeSelViewMidLene2);
		View midLine3 = p.findViewById(R.id.ModeSelViewMidLene3);
		lxVTextBtn1 ctrlBtn = p.findViewById(R.id.ModeSelViewCtrlBtn);
		ctrlBtn.listener = clickListener;
		lxVTextBtn1 followBtn = p.findViewById(R.id.ModeSelViewFollowBtn);
		followBtn.listener = clickListener;
		lxVTextBtn1 pointBtn = p.findViewById(R.id.ModeSelViewPointBtn);
		pointBtn.listener = clickListener;
		lxVTextBtn1 headlessBtn = p.findViewById(R.id.ModeSelViewHeadlessBtn);
		headlessBtn.listener = clickListener;
		boolean flightCtrlOnline = deviceManager.isFlightCtrlOnline();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		boolean appCtrlSupported = deviceManager.supportsAppCtrl();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		// Popup height is three button rows of the 1063-high layout plus a 2% margin top and
		// bottom, capped at 380 px. For h = 1080 that is 3 × 123.95 + 43.2 = 415.05, so 380 is
		// used, giving a title height of 83.6 and a square button side of 296.4.
		float popupHeight = 122.0F * h / 1063.0F;
		popupHeight *= 3;
		popupHeight += h * 0.02F * 2;
		popupHeight = Math.min(popupHeight, 380.0F);
		float titleHeight = popupHeight * 0.22F;
		float buttonSide = popupHeight - titleHeight;
		float ctrlWidth = appCtrlSupported ? buttonSide : 0.0F;
		float headlessWidth = flightCtrlOnline ? buttonSide : 0.0F;
		// Popup width: follow and point buttons always, ctrl and headless only when supported
		float popupWidth = buttonSide + buttonSide + ctrlWidth + headlessWidth;
		String ctrlLabel = this.getString(R.string.act_stplay_modesel_ctrl);
		SpannableString spannableString = new SpannableString(ctrlLabel);
		String iconMarker = String.format(Locale.ENGLISH, "*%d", 1);
		// The ctrl label string must contain the marker "*1". The icon span replaces exactly those
		// two characters.
		int idx = ctrlLabel.indexOf(iconMarker);
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.tipsappctl_s_icon);
		// The icon side is 12% of a button side, for example 35 px when the button side is 296.4.
		int iconSize = (int) (buttonSide * 0.15F * 0.8F);
		bmp = IconSpan.scaleBitmap(bmp, iconSize, iconSize);
		spannableString.setSpan(new IconSpan(this, bmp), idx,
				idx + iconMarker.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ctrlBtn.setData(R.mipmap.tipsappctl_nor,
				R.mipmap.tipsappctl_sel, spannableString, 0xFFFFFFFF,
				0xFF5F97ED);
		followBtn.setData(R.mipmap.tipsfollow_nor
				, R.mipmap.tipsfollow_sel,
				this.getString(R.string.act_stplay_modesel_follow),
				0xFFFFFFFF, 0xFF5F97ED);
		pointBtn.setData(R.mipmap.tipsround_nor
				, R.mipmap.tipsround_sel,
				this.getString(R.string.act_stplay_modesel_point),
				0xFFFFFFFF, 0xFF5F97ED);
		headlessBtn.setData(R.mipmap.tipnohead_nor,
				R.mipmap.tipnohead_sel,
				this.getString(R.string.act_stplay_modesel_headless),
				0xFFFFFFFF, 0xFF5F97ED);
		FrgmGpsCtrl.FollowMode followState;
		if (this.gpsFragment != null)
		{
			followState = this.gpsFragment.getFollowState();
		}
		else
		{
			followState = FrgmGpsCtrl.FollowMode.Nil;
		}

		ctrlBtn.setSelectTextstatus(false);
		ctrlBtn.applySelected(cruiseActive);
		followBtn.applySelected(followState == FrgmGpsCtrl.FollowMode
				.Follow);
		pointBtn.applySelected(followState == FrgmGpsCtrl.FollowMode
				.Point);
		// Headless shows as selected only when gpsReady is set and the device supports headless.
		headlessBtn.applySelected(gpsReady && flightCtrlOnline);
		ctrlBtn.setTextClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDelayOpen(ActGpsCtrl.this, false);
				getModePopup(ActGpsCtrl.this).dismiss();
				showCtrlSettings();
			}
		});
		float imgScale = 0.85F;
		ctrlBtn.setImgSel(imgScale);
		float textOffsetY = -buttonSide * 0.1F;
		float textScale = 1.8F;
		ctrlBtn.setTextOffsets(textOffsetY, textScale);
		followBtn.setImgSel(imgScale);
		followBtn.setOffsetTextY(textOffsetY);
		pointBtn.setImgSel(imgScale);
		pointBtn.setOffsetTextY(textOffsetY);
		headlessBtn.setImgSel(imgScale);
		headlessBtn.setOffsetTextY(textOffsetY);
		AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, mainFrame);
		AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, titleHeight, titleText);
		AppUtils.setViewFrame(0.0F, titleHeight, popupWidth, 1.0F, topLine);
		ctrlBtn.setVisibility(appCtrlSupported ? View.VISIBLE : View.GONE);
		midLine1.setVisibility(appCtrlSupported ? View.VISIBLE : View.GONE);
		followBtn.setVisibility(View.VISIBLE);
		midLine2.setVisibility(View.VISIBLE);
		midLine3.setVisibility(flightCtrlOnline ? View.VISIBLE : View.GONE);
		headlessBtn.setVisibility(flightCtrlOnline ? View.VISIBLE : View.GONE);
		// nextLeft is the running x of the next button. Each divider is drawn 1 px left of the next
		// button's edge, over the last column of the previous button.
		float nextLeft = 0.0F;
		if (appCtrlSupported)
		{
			AppUtils.setViewFrame(0.0F, titleHeight, buttonSide, buttonSide, ctrlBtn);
			nextLeft += buttonSide;
			AppUtils.setViewFrame(nextLeft - 1.0F, titleHeight, 1.0F, buttonSide, midLine1);
		}

		AppUtils.setViewFrame(nextLeft, titleHeight, buttonSide, buttonSide, followBtn);
		nextLeft += buttonSide;
		AppUtils.setViewFrame(nextLeft - 1.0F, titleHeight, 1.0F, buttonSide, midLine2);
		AppUtils.setViewFrame(nextLeft, titleHeight, buttonSide, buttonSide, pointBtn);
		nextLeft += buttonSide;
		if (flightCtrlOnline)
		{
			AppUtils.setViewFrame(nextLeft - 1.0F, titleHeight, 1.0F, buttonSide, midLine3);
			AppUtils.setViewFrame(nextLeft, titleHeight, buttonSide, buttonSide, headlessBtn);
		}

		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight * 0.4F);
		AppUtils.setRoundBackground(0xDD000000, 1, 0xFF999999, popupHeight * 0.07F, mainFrame);
		headlessPopup = new PopupWindow(p, (int) popupWidth, (int) popupHeight);
		// A background drawable is set, fully transparent, so that outside touches can dismiss the
		// popup.
		headlessPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		headlessPopup.setFocusable(true);
		headlessPopup.setOutsideTouchable(true);
		headlessPopup.update();
		headlessPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
			}
		});
		// The x offset centres the popup horizontally. The y offset, -(h + popupHeight) / 2, centres it
		// vertically only when the anchor's bottom edge is at the screen bottom.
		headlessPopup.showAsDropDown(anchorView, (int) (w - popupWidth) / 2,
				(int) (-h + (h - popupHeight) / 2.0F));
		isAltitudeLimited = false;
		ActBasic.applyWindowStyle(getWindow());
	}

	@Override
	public void onSettingValueChanged(lxSettingViewHy1 seekBar, CameraBase.ChannelEvent id,
									  float progress)
	{
		deviceManager.sendSetting(id, progress);
	}

	/**
	 * isOverLimit() selects which protocol receives the gimbal request. A turn is only set while
	 * none is pending (0), so repeated presses before it is consumed are dropped. Reset is handled
	 * only in the first branch.
	 */
	@Override
	public void onButtonClick(lxPtzHTimView view,
							  lxPtzHTimView.PtzAction action)
	{
		if (this.isOverLimit())
		{
			switch (action)
			{
				case eReset:
					if (!droneCtrl.ptzState.bitA)
					{
						droneCtrl.ptzState.bitA = true;
					}
					break;
				case eLbtn:
					if (droneCtrl.ptzState.horizontal == 0)
					{
						droneCtrl.ptzState.horizontal = 1;
					}
					break;
				case eRbtn:
					if (droneCtrl.ptzState.horizontal == 0)
					{
						droneCtrl.ptzState.horizontal = -1;
					}
					break;
				// Exit closes the fragment menu as well as hiding the gimbal panel, so both stay
				// in step.
				case eExit:
					if (gpsFragment != null)
					{
						gpsFragment.setMenuOpen(false);
					}
					view.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		else
		{
			switch (action)
			{
				// In this protocol left is 1 and right is 2. The other protocol uses 1 and -1.
				case eLbtn:
					if (this.droneState.packedValueAt14 == 0)
					{
						this.droneState.packedValueAt14 = 1;
					}
					break;
				case eRbtn:
					if (this.droneState.packedValueAt14 == 0)
					{
						this.droneState.packedValueAt14 = 2;
					}
					break;
				case eExit:
					if (this.gpsFragment != null)
					{
						this.gpsFragment.setMenuOpen(false);
					}
					view.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	}

	// Sizes derive from a base unit of 9% of the shorter side, capped at 110 px.
	@Override
	public void onLayoutChanged(float width, float height)
	{
		// Example for 1920 × 1080: unit = 97.2, leftColumnWidth = 194.4, rightColumnWidth = 145.8,
		// margin = 14.58, mapHeight = 139.97.
		float unit = Math.min(Math.min(width, height) * 0.09F, 110.0F);
		float leftColumnWidth = unit * 2.0F;
		float rightColumnWidth = unit * 1.5F;
		float margin = unit * 0.15F;
		float mapHeight = leftColumnWidth * 0.72F;
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, bottomGroup);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, delayView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, checkTipView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, settingView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, settingView2);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, settingViewHy0);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, settingViewHy1);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, flySetView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, bottomBar2);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, ptzView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, eglView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, pathView);
		AppUtils.setViewFrame(0.0F, 0.0F, width, height, bottomBar);
		float mapTop = height - mapHeight - margin;
		float twoMargins = margin * 2.0F;
		// Both map containers get the same frame in the lower-left corner, inset by margin.
		// switchMainView below decides which of them is shown.
		AppUtils.setViewFrame(margin, mapTop, leftColumnWidth - twoMargins, mapHeight, mapContainer2);
		AppUtils.setViewFrame(margin, mapTop, leftColumnWidth - twoMargins, mapHeight, mapContainer);
		float scaleTop = height - unit;
		float bottomRowTop = scaleTop - margin;
		AppUtils.setViewFrame(leftColumnWidth, bottomRowTop, unit, unit, centerBtn);
		float halfWidth = width / 2.0F;
		AppUtils.setViewFrame(leftColumnWidth * 2.0F, bottomRowTop, halfWidth, unit, infoText);
		this.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.5F);
		float tipHeight = height * 0.2F;
		AppUtils.setViewFrame(width * 0.15F, tipHeight, width * 0.7F, height * 0.65F,
				this.hintText);
		this.hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.48F * unit);
		this.hintText.setBackgroundColor(0x0000FF00);
		float sliderHeight = unit * 0.8F;
		// The slider keeps a 350:80 aspect. With sliderHeight = 77.76 its width is 340.2.
		float sliderWidth = 350.0F * sliderHeight / 80.0F;
		float sliderLeft = halfWidth + width / 8.0F + sliderHeight / 2.0F;
		AppUtils.setViewFrame(sliderLeft, bottomRowTop, sliderWidth, sliderHeight, this.zoomSlider);
		AppUtils.setViewFrame(sliderLeft, bottomRowTop, sliderWidth, sliderHeight, this.scaleBtn);
		float coordWidth = sliderWidth / 2.0F;
		AppUtils.setViewFrame((width - coordWidth) / 2.0F, (height - sliderHeight) / 2.0F, coordWidth, sliderHeight,
				this.coordText);
		AppUtils.setRoundBackground(0xBB333333
				, 1, 0xFFB5B5B6, sliderHeight / 4.0F, this.coordText);
		this.coordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sliderHeight * 0.45F);
		float compassHeight = height * 0.7F;
		// The compass panel keeps the 1.568 aspect of its image. The heading text is placed at
		// fixed fractions of that image.
		float compassWidth = compassHeight * 1.568082F;
		float headingHeight = compassHeight * 0.07320644F;
		AppUtils.setViewFrame((width - compassWidth) / 2.0F, (height - compassHeight) / 2.0F, compassWidth, compassHeight,
				compassPanel);
		AppUtils.setViewFrame(0.0F, 0.0F, compassWidth, compassHeight, compassIcon);
		AppUtils.setViewFrame(compassWidth * 0.41549954F - headingHeight, compassHeight * 0.59736454F, headingHeight * 2.0F, headingHeight,
				headingText);
		headingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingHeight * 0.6F);
		// textBtnHeight is the height of one text button. bottomBar3 stacks the left and right
		// buttons, so it is 2 × textBtnHeight high.
		float textBtnHeight = 90.0F * height / 1063.0F - margin / 2.0F;
		float textBtnWidth = rightColumnWidth * 1.1F;
		float cornerRadius = textBtnHeight * 0.1F;
		float textBtnLeft = width - textBtnWidth;
		AppUtils.setViewFrame(textBtnLeft - unit * 1.3F, scaleTop, unit, unit, scaleView);
		float textBarHeight = textBtnHeight * 2.0F;
		float textBarTop = height - textBarHeight;
		AppUtils.setViewFrame(textBtnLeft + 2.0F, textBarTop, textBtnWidth, textBarHeight, bottomBar3);
		AppUtils.setViewFrame(0.0F, 0.0F, textBtnWidth, textBtnHeight, leftTextBtn);
		AppUtils.setViewFrame(0.0F, textBtnHeight, textBtnWidth, textBtnHeight, rightTextBtn);
		AppUtils.setCornerBackground(0xBB333333, 0, 0, new float[]{cornerRadius, cornerRadius, 0.0F, 0.0F, 0.0F,
				0.0F, cornerRadius, cornerRadius}, bottomBar3);
		// zoomLevel and baseX hold the y and x of the frame shared by actionBtn, ctrlBtn and
		// closeButton. That frame sits unit + margin/4 above bottomBar3, with its x equal to width - 1.5
		// × unit.
		this.zoomLevel = textBarTop - unit - margin / 4.0F;
		float lastUnitLeft = width - unit;
		this.baseX = lastUnitLeft - (leftColumnWidth - unit) / 2.0F;
		AppUtils.setViewFrame(this.baseX, this.zoomLevel, unit, unit, this.actionBtn);
		AppUtils.setViewFrame(this.baseX, this.zoomLevel, unit, unit, this.ctrlBtn);
		AppUtils.setViewFrame(this.baseX, this.zoomLevel, unit, unit, this.closeButton);
		float barLayerHeight = unit * 0.6F;
		float barHalfWidth = 109.0F * barLayerHeight / 75.0F;
		float barLayerWidth = barHalfWidth * 2.0F;
		AppUtils.setViewFrame(width - rightColumnWidth - unit - barLayerWidth - margin * 1.5F * 3.0F,
				0.06481481F * height + unit + twoMargins, barLayerWidth, barLayerHeight, bottomBarLayer);
		AppUtils.setViewFrame(0.0F, 0.0F, barHalfWidth, barLayerHeight, controlLayout);
		AppUtils.setViewFrame(barHalfWidth, 0.0F, barHalfWidth, barLayerHeight, middleFrame);
		AppUtils.setViewFrame(leftColumnWidth, 0.0F, width - leftColumnWidth - rightColumnWidth, height, recordIcon);
		AppUtils.setViewFrame(lastUnitLeft / 2.0F, unit + margin, unit, unit, compassImg);
		// The tip font is 3% of the screen height.
		this.tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.3F * tipHeight * 0.5F);
		float highWidth = Math.max(tipHeight, AppUtils.measureTextWidth(this.tipText, this.getString(R
				.string.rcHlTipText_H)));
		float padding = margin * 4.0F;
		// The tip box is sized for the wider of its two texts, never narrower than tipHeight, plus 4 ×
		// margin padding. Either text then fits without a relayout.
		float tipWidth = Math.max(highWidth + padding,
				Math.max(tipHeight, AppUtils.measureTextWidth(this.tipText, this.getString(R.string
						.rcHlTipText_L))) + padding);
		AppUtils.setViewFrame((width - tipWidth) / 2.0F, (height - tipHeight) /
				2.0F, tipWidth, tipHeight, this.tipText);
		AppUtils.setRoundBackground(0xFF060608
				, 2, 0xFFFFFFFF, tipHeight * 0.15F, this.tipText);
		layoutTabs(width, height);
		// mapContainer2's tag records the current ViewMode. It is reapplied after the frames are
		// reset so the swapped layout survives a size change. Any mode other than Map is treated
		// as Play, and a tag that is not a ViewMode leaves the layout as set above.
		if (this.mapContainer2.getTag() instanceof ViewMode)
		{
			ActGpsCtrl.ViewMode mode = (ActGpsCtrl.ViewMode) this
					.mapContainer2.getTag();
			ActGpsCtrl.ViewMode map = ActGpsCtrl.ViewMode.Map;
			switchMainView(mode != map ? ActGpsCtrl.ViewMode.Play : map, true);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each showing its own toast. The only
	 * exception is an unready device, which returns false with no toast here.
	 */
	public final boolean checkFlyPrerequisites()
	{
		if (!this.deviceManager.isReady())
		{
			return false;
		}
		if (this.requestLocationPermission(false) == 0)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PlsEnableLocationPermission));
			return false;
		}
		if (!CoordinateUtils.isLocationEnabled(this))
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PlsOpenLocationService));
			return false;
		}
		// Both protocols require at least 7 satellites. The second also requires flight mode 1 and
		// GPS state 2, while the first requires flight state 2.
		if (this.isOverLimit())
		{
			if (this.droneCtrl.gpsInfo.getFlightMode() != 2 || this.droneCtrl.gpsInfo.getSatelliteCount() < 7)
			{
				AppUtils.showToast(this, this.getString(R.string
						.set_tip_DroneHmodeOrGpsLow));
				return false;
			}
		}
		else if (this.droneState.getGearMode() != 1
		|| this.droneState.getControlMode() < 7 || this.droneState.getGpsSignal() != 2)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_DroneHmodeOrGpsLow));
			return false;
		}
		// headlessActive is the last gate, and its failure shows the phone-GPS message.
		if (!headlessActive)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PhoneGpsLow));
			return false;
		}
		return true;
	}

	public final void showUploadWindow(lxSubmitView.ChoiceListener choiceListener)
	{
		FrameLayout p = (FrameLayout) this.getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
		lxSubmitView submitView = new lxSubmitView(this);
		p.addView(submitView);
		submitView.showConfirm(this.getString(R.string.gps_upload_again),
				choiceListener);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		float popupHeight = 0.5F * h;
		// The popup keeps a 2:1 aspect at half the screen height. For example, h = 1080 gives 1080
		// × 540.
		float popupWidth = 1000.0F * popupHeight / 500.0F;
		AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, submitView);
		this.confirmPopup = new PopupWindow(p, (int) popupWidth, (int) popupHeight);
		this.confirmPopup.setBackgroundDrawable(new ColorDrawable
				(Color.parseColor("#00000000")));
		this.confirmPopup.setFocusable(true);
		this.confirmPopup.setOutsideTouchable(true);
		this.confirmPopup.update();
		this.confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
			}
		});
		this.confirmPopup.showAsDropDown(this.anchorView, (int) (w - popupWidth) / 2,
				(int) (-h + (h - popupHeight) / 2.0F));
		ActBasic.applyWindowStyle(getWindow());
	}

	@Override
	public CameraBase.ChannelStatus getRecordInfo()
	{
		// Returns null when there is no connection or no record info yet, so callers must handle
		// null.
		if (!this.deviceManager.isConnected()
		|| !this.deviceManager.hasRecordInfo())
		{
			return null;
		}

		return this.deviceManager.getChannelStatus();
	}

	public final boolean checkStateAllowsAction() {
		if (this.isOverLimit()) {
			// State 11 is refused with the landing message, and state 3 with the returning
			// message.
			if (this.droneCtrl.gpsInfo.getFlightMode() == 11) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_Landing_notUse));
				return false;
			}
			if (this.droneCtrl.gpsInfo.getFlightMode() == 3) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_returning_notUse));
				return false;
			}
		} else {
			if (this.droneState.isLanded()) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_Landing_notUse));
				return false;
			}
			if (this.droneState.isReturnHome()) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_returning_notUse));
				return false;
			}
			float limitHeight = this.droneState.getMaxDistance();
			// A distance equal to the fence limit is already refused.
			if (this.droneState.getCurrentHeight() >= limitHeight) {
				AppUtils.showToast(this, this.getString(R.string.ShowMsg_SetFence));
				return false;
			}
		}
		return true;
	}

    public lxGesture gesture;
    public boolean statusFlag;

    public final void showTipPopup(String text) {
        FrameLayout confrimView = (FrameLayout) getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
        FrameLayout grayView = ViewFactory.addFrame(this, confrimView, Color.BLACK);
        lxImg closeImg = ViewFactory.addImgBtn(this, grayView, false, R.mipmap.tipclose_nor, R.mipmap.tipclose_sel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getPopupWindow(ActGpsCtrl.this)) {
                    getPopupWindow(ActGpsCtrl.this).dismiss();
                }
            }
        });
        TextView titleText = ViewFactory.addTextView(this, grayView, text, Color.WHITE,0,null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float gw = dm.widthPixels;
        float gh = dm.heightPixels;
        // The box is 40% of the screen width and 15% of its height, and the text is a quarter of
        // the box height.
        float grayHeight = 0.15f * gh;
        float grayWidth = 0.4f * gw;
        float unit = grayHeight * 0.5f;
        AppUtils.setViewFrame(0, 0, grayWidth, grayHeight, grayView);
        AppUtils.setViewFrame(0, 0, grayWidth, grayHeight, titleText);
        // The close button is a square half the box height, pinned to the top-right corner.
        AppUtils.setViewFrame(grayWidth - unit, 0, unit, unit, closeImg);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, grayHeight * 0.25f);
        AppUtils.setRoundBackground(Color.BLACK, 1, 0x80cccccc, grayHeight * 0.15f, grayView);

        // Dismiss the previous tip before the field is overwritten. Otherwise the old popup would
        // stay on screen with no reference left to close it.
        if (this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
        }
        this.popup = new PopupWindow(confrimView, (int) grayWidth, (int) grayHeight);
        // A non-null, fully transparent background lets outside touches and the back key dismiss
        // the popup without drawing anything behind it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.update();
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // The offsets centre the popup on the screen. x is half the spare width, and y first lifts
        // it by a full screen height and then drops it by half the spare height. On a 1920x1080
        // screen the box is 768x162, giving x = 576 and y = -1080 + 459 = -621.
        popup.showAsDropDown(this.anchorView, (int) (gw - grayWidth) / 2, (int) (-gh + (gh - grayHeight) / 2));
        ActBasic.applyWindowStyle(getWindow());
    }

    public final void showUploadSuccessTip() {
        FrameLayout confrimView = (FrameLayout) getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
        lxSubmitView confirmView = new lxSubmitView(this);
        confrimView.addView(confirmView);

        String text = getString(R.string.gps_upload_ok_tip);
        int resId = R.mipmap.tippointsuccess_icon;
        confirmView.showIconTip(text, resId);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float gw = dm.widthPixels;
        float gh = dm.heightPixels;
        float height = gh * 0.5f;
        // The view keeps a 2:1 shape at half the screen height. A 1080 px tall screen gives a
        // 1080x540 popup.
        float width = 1000 * height / 500;
        AppUtils.setViewFrame(0, 0, width, height, confirmView);

        this.confirmPopup = new PopupWindow(confrimView, (int) width, (int) height);
        this.confirmPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        this.confirmPopup.setFocusable(true);
        this.confirmPopup.setOutsideTouchable(true);
        this.confirmPopup.update();
        this.confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        this.confirmPopup.showAsDropDown(this.anchorView, (int) (gw - width) / 2, (int) (-gh + (gh - height) / 2));
        ActBasic.applyWindowStyle(getWindow());
    }

    @Override
    public void onSettingClick() {
        // While active, the settings are not opened at all, and a tip explains why.
        if (active) {
            showTipPopup(getString(R.string.ActCtrl_noLoginSetTip));
            return;
        }

        boolean isConnected = getDeviceManager(ActGpsCtrl.this).isConnected();
        // The fence checks apply only when the device is past the limit and not pending login.
        // They block the action only while connected.
        if (!getDeviceManager(ActGpsCtrl.this).isPendingLogin() && isOverLimit()) {
            if (isConnected && !droneCtrl.gpsInfo.hasReceived()) {
                AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_unSetting));
                return;
            }

            if (isConnected && !droneCtrl.gpsInfo.isGroundMode()) {
                AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_flyingIsContSetFence));
                return;
            }
        }

        // Past the limit the view shows GPS status, passing null when limiting is disabled.
        // Otherwise it shows the mission state.
        if (isOverLimit()) {
            flySetView.bindStatus(droneCtrl.gpsInfo.hasReceived() ? droneCtrl.gpsInfo : null, getDeviceManager(ActGpsCtrl.this).isPendingLogin());
        } else {
            flySetView.bindMission(droneState, getDeviceManager(ActGpsCtrl.this).isPendingLogin());
        }

        isOverLimit();
        hasSdCard();
    }

    @Override
    public void onDroneError(CameraBase camera, int channel, String json) {

    }

    @Override
    public void onDroneReady(CameraBase camera, MjxCameraController.SdInfo info) {
        if (null != gpsFragment) {
            gpsFragment.updateRecordCount(camera.channelStatus, "Acme SrlData:" + info);
        }
    }

    @Override
    public void onDroneBytes(CameraBase camera, byte[] data) {

    }

    @Override
    public void onDroneText(CameraBase camera, String json) {
        if (camera != null) {
            // Empty payloads are dropped before parsing. A payload without a "type" key leaves
            // every view and the takeoff state untouched.
            if (TextUtils.isEmpty(json)) return;
            try {
                JSONObject root = new JSONObject(json);
                String type = root.has("type") ? root.getString("type") : null;

                if (null != type) {
                    if (type.equals("getsdspace_res")) {
                        settingView.updateChannelStatus(getDeviceManager(ActGpsCtrl.this).getChannelStatus());
                        settingView2.updateChannelStatus(getDeviceManager(ActGpsCtrl.this).getChannelStatus());
                        settingViewHy0.setStorage(getDeviceManager(ActGpsCtrl.this).getChannelStatus());
                        settingViewHy1.updateChannelStatus(getDeviceManager(ActGpsCtrl.this).getChannelStatus());
                    } else if (type.equals("getmediaattr_res")) {
                        settingView.setCameraSettings(getDeviceManager(ActGpsCtrl.this).getCameraSettings());
                        settingView2.setCameraSettings(getDeviceManager(ActGpsCtrl.this).getCameraSettings());
                        settingViewHy0.setResolutionFromState(getDeviceManager(ActGpsCtrl.this).getCameraSettings());
                        settingViewHy1.setCameraSettings(getDeviceManager(ActGpsCtrl.this).getCameraSettings());
                        // The settings panel counts as shown if any one of the four setting views
                        // is visible.
                        updateSettingVisibility(settingView.getVisibility() == View.VISIBLE ||
                                settingView2.getVisibility() == View.VISIBLE ||
                                settingViewHy0.getVisibility() == View.VISIBLE ||
                                settingViewHy1.getVisibility() == View.VISIBLE
                        );
                    } else if (type.equals("setmediaattr_res")) {


                    } else if (type.equals("getversioninfo")) {
                        refreshEisMode();
                        onSetPtzViewVisibility(isModeActive(ViewMode.Play));
                    } else if (type.equals("NoUdpData_ret")) {
                        currentTag = json;
                    }
                    // This sync runs after every message that has a type, whatever that type is.
                    // Messages without a type skip it.
                    boolean isRecordingActive = getDeviceManager(ActGpsCtrl.this).isRecordingActive();
                    boolean newState = isRecordingActive;
                    // retryCount2 caches the last recording state as 0 or 1, so setTakeoffVisible
                    // runs only on a change. The cache is updated only when the fragment exists,
                    // so a change seen without a fragment is applied on a later message.
                    if (retryCount2 != (newState ? 1 : 0)) {
                        if (null != gpsFragment) {
                            retryCount2 = newState ? 1 : 0;
                            gpsFragment.showTakeoff(newState);
                        }
                    }
                }
            } catch (Exception e) {
                // malformed messages are ignored
            }
        }
    }

    @Override
    public void onHy1Select(lxSettingViewHy1 view, int index) {
        int value = getDeviceManager(ActGpsCtrl.this).sendSetting(CameraBase.ChannelEvent.eStAwb, index);
        String text = String.format(Locale.ENGLISH,"白平衡设置:0x%08x  %d", value, index);
    }

    @Override
    public void onHy1ItemSelected(lxSettingViewHy1 view, lxSettingViewHy1.SettingItem item) {
        // eNil is the sentinel for "nothing to send". Items handled in their own branch set it, so
        // the shared send below is skipped.
        CameraBase.ChannelEvent none = CameraBase.ChannelEvent.eNil;
        CameraBase.ChannelEvent key;
        switch (item) {
            case eFormat: {
                getPromptView().show(getString(R.string.promitview_title),
                        getString(R.string.set_SdFormatTip),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine), -1L, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView promitView, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            promitView.hide();
                            int ret = getDeviceManager(ActGpsCtrl.this).formatSd();
                            // The settings view closes only when the format call returns a
                            // positive result.
                            if (ret > 0) {
                                getSettingViewHy1(ActGpsCtrl.this).setVisibility(View.GONE);
                            }
                            String.format(Locale.ENGLISH, "SD卡格式化: ret = 0x%08x", ret);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView promitView, TextView textView) {}
                });
                key = none;
                break;
            }
            case ePtzCheck: {
                if (!getDeviceManager(ActGpsCtrl.this).isConnected()) {
                    AppUtils.showToast(this, getString(R.string.plsConnect));
                    return;
                }
                // The gimbal check is requested only past the limit. The loading view waits up to
                // 30 s, and its hide callback reports a timeout.
                if (isOverLimit()) {
                    DroneProtocol2.PtzState ptzInfo = droneCtrl.ptzState;
                    if (!ptzInfo.bitB) {
                        ptzInfo.bitB = true;
                    }
                    getLoadView().show(getString(R.string.ptzSetView_ptzCheckingTip), 30000L, new lxLoadView.HideListener() {
                        @Override
                        public void onHide(lxLoadView view) {
                            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_Timeout));
                        }
                    });
                }
                key = none;
                break;
            }
            // Timed gimbal mode needs the play view, so the settings view is hidden and the view
            // mode is forced to Play.
            case ePtzTim: {
                if (null != gpsFragment) {
                    gpsFragment.setPtzVisible(true);
                }
                settingViewHy1.setVisibility(View.GONE);
                ptzView.setVisibility(View.VISIBLE);
                switchMainView(ViewMode.Play, true);
                key = none;
                break;
            }
            case eVideo4K:
                key = CameraBase.ChannelEvent.eVideo4K;
                break;
            case eVideo2p5K:
                key = CameraBase.ChannelEvent.eVideo2p5K;
                break;
            // The 1080P item maps to the 60-frame 1080P key.
            case eVideo1080P:
                key = CameraBase.ChannelEvent.eVideo1080P60F;
                break;
            case eEffBlackWhite:
                key = CameraBase.ChannelEvent.eEffBlackWhite;
                break;
            case eEffOvercast:
                key = CameraBase.ChannelEvent.eEffOvercast;
                break;
            case eEffSunny:
                key = CameraBase.ChannelEvent.eEffSunny;
                break;
            case eEffHighcontrast:
                key = CameraBase.ChannelEvent.eEffHighcontrast;
                break;
            case eEffNostalgia:
                key = CameraBase.ChannelEvent.eEffNostalgia;
                break;
            case eEffNomal:
                key = CameraBase.ChannelEvent.eEffNomal;
                break;
            default:
                key = none;
                break;
        }
        // Settings are sent with a null argument. Only the items that map to a real key reach the
        // device.
        if (key != none) {
            getDeviceManager(ActGpsCtrl.this).sendSetting(key, null);
        }
    }


    public final void stopDelayPhoto() {
        if (getDeviceManager(ActGpsCtrl.this).isDelayReady()) {
            //停止延迟摄影
            if (null != gpsFragment && gpsFragment.isDelayRunning()) {
                // A countdown of -1 marks the delayed shooting as stopped on the fragment side.
                gpsFragment.delayCountdown = -1;
                getDeviceManager(ActGpsCtrl.this).setDelayPending(false);
                lxDelayConfirmView.Mode mode;
                byte[] data = null;
                DroneProtocol2.Command command = null;
                // Flight modes 14 and 15 exit the line mode, 16 exits GoAg and 17 exits Round. Any
                // other mode counts as Auto and sends no exit command, so only the local pending
                // flag is cleared.
                switch (droneCtrl.gpsInfo.getFlightMode()) {
                    case 14:
                    case 15: {
                        data = droneCtrl.buildExitDlyLineFb();
                        command = DroneProtocol2.Command.SetDlyLineFb;
                        mode = lxDelayConfirmView.Mode.Line;
                        break;
                    }
                    case 16: {
                        data = droneCtrl.buildExitDlyGoAg();
                        command = DroneProtocol2.Command.SetDlyGoAg;
                        mode = lxDelayConfirmView.Mode.GoAg;
                        break;
                    }
                    case 17: {
                        data = droneCtrl.buildExitDlyRound();
                        command = DroneProtocol2.Command.SetDlyRound;
                        mode = lxDelayConfirmView.Mode.Round;
                        break;
                    }
                    default: {
                        mode = lxDelayConfirmView.Mode.Auto;
                        break;
                    }
                }
                if (null != data) {
                    queueExitCommand("停止 延迟摄影:" + mode, command, data);
                }
            }
        }
    }

    public final boolean isStateActive(int id) {
        // Recording proceeds only when checkRecordStatus returns 1. Any other state returns false.
        int state = requestStoragePermission(true);
        if (state != 1)
            return false;
        if (AppUtils.getStorageState(this, 0) == 1) {
            AppUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
            return false;
        }
        if (!getDeviceManager(ActGpsCtrl.this).isConnected() || !getDeviceManager(ActGpsCtrl.this).isReady()) {
            AppUtils.showToast(this, getString(R.string.plsConnect));
            return false;
        }

        CameraBase.ChannelStatus sdinfo = getDeviceManager(ActGpsCtrl.this).getChannelStatus();
        CameraBase.CameraSettings sx = getDeviceManager(ActGpsCtrl.this).getCameraSettings();
        if (sdinfo != null && sdinfo.valid && sdinfo.sdInserted) {
            // A full card only shows a toast here. Execution still goes on to the phone-side
            // recording below.
            if (sdinfo.full) {
                AppUtils.showToast(this, getString(R.string.stPlay_TF_full));
            } else if (id != 2 || getDeviceManager(ActGpsCtrl.this).isDelayReady() || hasSdCard()) {
                getDeviceManager(ActGpsCtrl.this).setDelayPending(true);
                if (isOverLimit()) {
                    queueExitCommand("开始录像命令", DroneProtocol2.Command.AppRecord, droneCtrl.buildAppRecord(true));
                }
            }
        }

        if (gpsFragment.isPhotoMode()) {
            gpsFragment.setPhotoMode(false);
        }

        // Only ids 1, 2 and 4 start a recording on the phone. Other ids still update the settings
        // view and return true.
        if (id == 1 || id == 2 || id == 4) {
            eglView.getRecState();
            // If a recording is already running, it returns true without starting a second one or
            // touching the settings view.
            if (eglView.getRecState() != 0) {
                return true;
            }

            // Recording defaults to 1280x720. Both the 4K and the FHD camera settings record
            // locally at 1920x1080, never at 4K.
            Point size = new Point(1280, 720);
            boolean is4k = sx != null && sx.is4K ? true : false;
            boolean isFHD = sx != null && sx.sdRlt1080P ? true : false;
            if (is4k || isFHD) {
                size = new Point(1920, 1080);
            }

            String dir = FileUtils.getDirPath(this, "HolyStone REC");
            FileUtils.mkdirs(dir);
            Date date = new Date();
            String name = timeFormat.format(date);
            // The file name is the millisecond timestamp from timeFormat. The thumbnail is written
            // next to it with ".pic" added.
            recordPath = new File(dir, name + ".mp4").getAbsolutePath();
            int rc = eglView.startARecord(size.x, size.y, deviceName2, recordPath, false, this);
            if (rc == 0) {
                // The snapshot is scaled so that its shorter side is 480 px. For 1280x720 the
                // ratio is 0.667, giving 853x480, and for 1920x1080 the ratio is 0.444, also
                // giving 853x480.
                float ratio = 480f / Math.min(size.x, size.y);
                eglView.snapshot((int) (ratio * size.x), (int) (ratio * size.y), 1, recordPath + ".pic");
                lxApplication.postEvent(3, 0);
            }
        }
        settingView2.setRecordState(eglView.getRecState() != 0, gpsFragment.isVideoEnabled());

        return true;
    }

    @Override
    public void onMailClick(int seconds) {
        updateCalibTip(seconds);
    }

    public final boolean checkConnected() {
        // A disconnected device shows a toast, so callers only need to return early.
        boolean connected = getDeviceManager(ActGpsCtrl.this).isConnected();
        if (!connected) {
            AppUtils.showToast(this, getString(R.string.set_tip_Disconnect));
        }
        return connected;
    }

    @Override
    public boolean onCtrlModeClick(lxFlySetView view, boolean left) {
        // The label records 0x02 for left-hand throttle and 0x01 for right-hand throttle.
        String actionName = "切换左右手油门:" + (left ? 0x02 : 0x01);
        if (!checkConnected()) {
            return false;
        }

        // Both commands are queued in this order, 16 then 0, and only past the limit. Otherwise
        // the method returns true without sending anything.
        if (isOverLimit()) {
            queueCommand(actionName, 3, DroneProtocol2.Command.SetCmd, droneCtrl.buildCmd((byte) 16, commandListener));
            queueCommand(actionName, 3, DroneProtocol2.Command.SetCmd, droneCtrl.buildCmd((byte) 0, commandListener));
        }
        return true;
    }

    @Override
    public void onSliderChanged(lxSettingView set, lx2ImgSlider view, lx2ImgSlider.Action listener) {
        getDeviceManager(ActGpsCtrl.this).setSliderValue((int) view.value);
    }

    public final boolean checkPointMode() {
        // Past the limit, point mode means GPS flight mode 2. Otherwise it means work mode 1 from
        // the drone state.
        if (isOverLimit()) {
            if (droneCtrl.gpsInfo.getFlightMode() != 2) {
                AppUtils.showToast(this, getString(R.string.set_tip_TheModeNeedPointMode));
                return false;
            }
        } else if (droneState.getGearMode() != 1) {
            AppUtils.showToast(this, getString(R.string.set_tip_TheModeNeedPointMode));
            return false;
        }
        return true;
    }

    public final boolean startDelayPhoto(lxDelayConfirmView.Mode mode, int scale, int interval, DroneProtocol2.Command command, byte[] data) {

        if (!getDeviceManager(ActGpsCtrl.this).isDelayReady()) {
            return false;
        }

        // Running video is stopped before delayed shooting starts. The interval becomes the
        // countdown and the scale becomes the step.
        if (null != gpsFragment) {
            if (gpsFragment.isRecording()) {
                gpsFragment.setVideoRecording(false, 1);
            }
            gpsFragment.delayCountdown = interval;
            gpsFragment.delayStep = scale;
        }

        getDeviceManager(ActGpsCtrl.this).setSliderValue(scale);
        getDeviceManager(ActGpsCtrl.this).setDelayPending(true);

        String text;
        // Auto mode is local only and sends no command. A non-Auto mode with a null command or
        // null data also sends nothing, yet still returns true.
        if (mode == lxDelayConfirmView.Mode.Auto) {
            text = String.format(Locale.ENGLISH,"进入 延迟摄影: 自由模式(%dx)", scale);
        } else if (command != null && data != null) {
            if (null != gpsFragment) {
                // The 10 s loading view appears only when the fragment exists. Its hide callback
                // reports a timeout.
                getLoadView().show(getString(R.string.ShowMsg_Setting), 10000L, new lxLoadView.HideListener() {
                    @Override
                    public void onHide(lxLoadView view) {
                        AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_Timeout));
                    }
                });
            }
            text = "进入 延迟摄影:" + mode;
            queueExitCommand(text, command, data);
        }
        return true;
    }

    public final void setBottomVisibility(boolean full) {
        // The container tag holds the current ViewMode. The bottom bar and close button show only
        // in Map mode and when not in full view.
        boolean isMapVisible = mapContainer2.getTag() instanceof ViewMode && ((ViewMode) mapContainer2.getTag()).equals(ViewMode.Map);
        bottomBarLayer.setVisibility(!full && isMapVisible ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(!full && isMapVisible ? View.VISIBLE : View.GONE);
        infoText.setVisibility(full ? View.GONE : View.VISIBLE);
        updateControls(isMapVisible);
    }

    public final boolean isModeActive(ViewMode play) {
        Object tag = mapContainer2.getTag();
        // An untagged container, or one tagged with something else, matches no mode.
        return (tag instanceof ViewMode) && ((ViewMode) (tag)).equals((play));
    }

    public final boolean isRecordReady() {
        boolean isMapVisible = isModeActive(ViewMode.Play);
        // Ready means Play mode with flight state 4. Past the limit, this is replaced by GPS
        // flight mode 6.
        boolean isRecordReady = isMapVisible && droneState.getFlightState() == 4;
        if (isOverLimit()) {
            isRecordReady = isMapVisible && droneCtrl.gpsInfo.getFlightMode() == 6;
        }
        return isRecordReady;
    }

    public boolean BreakRun = true;
    public boolean recordingPending;
    public int menuState;

    @Override
    public void onClose(final lxFlySetView flySetView, boolean changed) {
        // Closing without changes sends nothing and shows no prompt.
        if (!changed) {
            return;
        }
        getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_note), getString(com.mjx.holystone.R.string.set_DroneSetChange), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine0), -1L, new lxPromitView.PromptListener() {
            @Override
            public void onShow(lxPromitView promitView, TextView textView) {
            }

            @Override
            public void onResult(lxPromitView promitView, lxPromitView.PromptResult result) {
                if (result == lxPromitView.PromptResult.Ok) {
                    promitView.hide();
                    // Two paths. When checkTracking is false, one fence packet is built by the fly
                    // protocol and sent directly, and the method returns. Otherwise the settings
                    // go out as queued DroneProtocol2 commands with retries.
                    if (!ActGpsCtrl.checkTracking(ActGpsCtrl.this)) {
                        // This flag stays set until the drone's fence reply arrives in onFlyInfo
                        // below.
                        ActGpsCtrl.setSettingReady(ActGpsCtrl.this, true);
                        int i = flySetView.isLimitDOn() ? 1 : 0;
                        flySetView.hasRadiusChanged();
                        byte[] n = ActGpsCtrl.getDroneState(ActGpsCtrl.this).buildFlyInfoPacket(null, flySetView.getReturnValue(false), flySetView.getRadiusValue(false), i, 0.0f, flySetView.getAltitudeValue(false), flySetView.getDistanceValue(false), new DroneProtocol.FlyInfoCallback() {
                            @Override
                            public void onFlyInfo(DroneProtocol protocol) {
                                ActGpsCtrl.setSettingReady(ActGpsCtrl.this, false);
                                AppLog.info("ActGpsCtrl", "HY 设置围栏回复: 高度:%.1f  距离:%.1f", ActGpsCtrl.getDroneState(ActGpsCtrl.this).getMaxHeight(), ActGpsCtrl.getDroneState(ActGpsCtrl.this).getMaxDistance());
                            }
                        });
                        AppLog.dumpBytes("设置围栏 发码: ", true, n, n.length);
                        ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).send(n);
                        return;
                    }
                    int queuedCount = 0;
                    boolean beginner = flySetView.isNovice();
                    DroneProtocol2.Command command = null;
                    if (beginner) {
                        // The height goes through (byte) before (short). Only 0..127 pass
                        // unchanged; 200 becomes (byte) -56 and then stays -56 as a short.
                        ActGpsCtrl.this.queueCountCommand("设置新手 围栏", 430L, DroneProtocol2.Command.SetFence, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildFence((short) (byte) flySetView.getAltitudeValue(true), (short) flySetView.getDistanceValue(true), (byte) flySetView.getReturnValue(true), null));
                        ActGpsCtrl.this.queueCountCommand("设置新手 环绕半径", 430L, DroneProtocol2.Command.SetRadius, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildRadius((short) flySetView.getRadiusValue(true), ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                        queuedCount = 2;
                    } else {
                        boolean heightChanged = flySetView.hasParamChanges();
                        boolean distanceChanged = flySetView.hasLimitDChanges();
                        boolean returnChanged = flySetView.hasLimitHChanges();
                        boolean unlimited = flySetView.isLimitHOn();
                        boolean radiusChanged = flySetView.hasRadiusChanged();
                        boolean defaultMode = flySetView.areSlidersEnabled();
                        if (!defaultMode && (heightChanged || distanceChanged || returnChanged || radiusChanged)) {
                            // The command context is passed only when the distance did not change.
                            // Otherwise the variable command is passed, and it is always null
                            // here.
                            ActGpsCtrl.this.queueCountCommand("设置自定义 围栏", 430L, DroneProtocol2.Command.SetFence, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildFence((short) (byte) flySetView.getAltitudeValue(false), (short) flySetView.getDistanceValue(false), (byte) flySetView.getReturnValue(false), !distanceChanged ? ActGpsCtrl.getCommandListener(ActGpsCtrl.this) : null));
                            ActGpsCtrl.this.queueCountCommand("设置自定义 环绕半径", 430L, DroneProtocol2.Command.SetRadius, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildRadius((short) flySetView.getRadiusValue(false), ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                            int maxRetries = QueueItem.MAX_RETRIES;
                            int retryInterval = QueueItem.DEFAULT_TIMEOUT;
                            AppLog.info("ActGpsCtrl", "设置自定义: FH:%d  FD:%d  FRH:%d  R:%d", flySetView.getAltitudeValue(false), flySetView.getDistanceValue(false), flySetView.getReturnValue(false), flySetView.getRadiusValue(false));
                            queuedCount = 2;
                        } else if (flySetView.areSlidersEnabled()) {
                            // Turning the fence off sends height 65535 when unlimited, else 0. The
                            // (short) cast keeps the 0xFFFF bit pattern, distance 0 and return
                            // height 15, followed by a radius of 5.
                            ActGpsCtrl.this.queueCountCommand("设置关闭 围栏", 430L, DroneProtocol2.Command.SetFence, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildFence((short) (unlimited ? 65535 : 0), (short) 0, (byte) 15, null));
                            ActGpsCtrl.this.queueCountCommand("设置关闭 环绕半径", 430L, DroneProtocol2.Command.SetRadius, ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildRadius((short) 5, ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                            AppLog.info("ActGpsCtrl", "设置关闭: FH:%d  FD:%d  FRH:%d  R:%d", !returnChanged ? 0 : 65535, 0, 15, 5);
                            queuedCount = 2;
                        }
                    }
                    // queuedCount counts the commands queued above. Each branch queues two. If nothing was
                    // queued (default mode with no change, and fence not off), no loading view is
                    // shown.
                    if (queuedCount > 0) {
                        // The timeout allows every queued command to use all of its retries, plus
                        // 5000 of slack. For example, with 3 retries, an interval of 500 and queuedCount =
                        // 2, it is 3*500*2 + 5000 = 8000.
                        ActGpsCtrl.this.getLoadView().show(ActGpsCtrl.this.getString(com.mjx.holystone.R.string.ShowMsg_Setting), QueueItem.MAX_RETRIES * QueueItem.DEFAULT_TIMEOUT * queuedCount + 5000, new lxLoadView.HideListener() {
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
                if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isSsdMode()) {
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
                    boolean enough = ActGpsCtrl.checkSampleMatched(ActGpsCtrl.this, 2);
                    // After a trigger, the next poll waits 3000 instead of 300. This keeps the
                    // same gesture from firing again during the countdown.
                    delay = 3000L;
                    if (enough) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) == null || !ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).isRecording()) {
                                    ActGpsCtrl.getTimsView(ActGpsCtrl.this).startCountdown(2999, -4474112, new lxDelayTimsView.CountdownListener() {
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
                                                ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).toggleVideoRecording(4);
                                            }
                                        }
                                    });
                                } else {
                                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setVideoRecording(false, 4);
                                }
                            }
                        });
                    } else if (ActGpsCtrl.checkSampleStable(ActGpsCtrl.this, 3)) {
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActGpsCtrl.getTimsView(ActGpsCtrl.this).startCountdown(2999, -16729344, new lxDelayTimsView.CountdownListener() {
                                    @Override
                                    public String formatText(lxDelayTimsView countdownView, long time2) {
                                        return String.format(Locale.ENGLISH, "%d", Integer.valueOf((int) ((time2 / 1000) + 1)));
                                    }

                                    @Override
                                    public void onFinish(lxDelayTimsView countdownView) {
                                        ActGpsCtrl.this.syncFlyState(true);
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
    public void onResolutionSelected(lxSettingViewHy0 settingViewHy0, lxSettingViewHy0.ResolutionOption eSd2_5K) {
        CameraBase.ChannelEvent eNil = CameraBase.ChannelEvent.eNil;
        // Formatting is confirmed through a prompt and selects no video option. Only the 4K and
        // 2.5K choices are sent to the device.
        switch (eSd2_5K) {
            case eFormat:
                getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_title), getString(com.mjx.holystone.R.string.set_SdFormatTip), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine), -1L, new lxPromitView.PromptListener() {
                    @Override
                    public void onShow(lxPromitView promitView, TextView textView) {
                    }

                    @Override
                    public void onResult(lxPromitView promitView, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            promitView.hide();
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSd();
                            // The settings view is hidden only when formatSd returns a positive
                            // result.
                            if (ret > 0) {
                                ActGpsCtrl.getSettingViewHy0(ActGpsCtrl.this).setVisibility(View.GONE);
                            }
                            String.format(Locale.ENGLISH, "SD卡格式化: ret = 0x%08x", Integer.valueOf(ret));
                        }
                    }
                });
                break;
            case eSd4K:
                eNil = CameraBase.ChannelEvent.eVideo4K;
                break;
            case eSd2_5K:
                eNil = CameraBase.ChannelEvent.eVideo2p5K;
                break;
            default:
                break;
        }
        if (eNil != CameraBase.ChannelEvent.eNil) {
            this.deviceManager.sendSetting(eNil, null);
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
                                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).toggleVideoRecording(4);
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
                                ActGpsCtrl.this.syncFlyState(true);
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
        CameraBase.ChannelStatus sdInfo = this.deviceManager.getChannelStatus();
        if (sdInfo != null && sdInfo.sdInserted && sdInfo.state == 1 && !sdInfo.sdError) {
            if (this.deviceManager.isLgcMode()) {
                // LG devices stop SD recording on states 1, 2 and 4. They also send the stop
                // command for any of these when over the limit.
                if (n == 1 || n == 2 || n == 4) {
                    this.deviceManager.setRecord(false);
                    if (isOverLimit()) {
                        queueExitCommand("Lg 停止录像命令", DroneProtocol2.Command.AppRecord, this.droneCtrl.buildAppRecord(false));
                    }
                }
            } else {
                if (n == 1 || n == 2 || n == 4) {
                    this.deviceManager.setRecord(false);
                }
                // Other devices stop SD recording on 1, 2 and 4, but send the stop command only on
                // 1 or 4.
                if ((n == 1 || n == 4) && isOverLimit()) {
                    queueExitCommand("Xb 停止录像命令", DroneProtocol2.Command.AppRecord, this.droneCtrl.buildAppRecord(false));
                }
            }
        }
        if (this.eglView.getRecState() != 0) {
            this.eglView.stopRecord();
            if (!TextUtils.isEmpty(this.recordPath)) {
                lxApplication.postEvent(4, 0);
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
        this.settingView2.setRecordState(this.eglView.getRecState() != 0, this.gpsFragment.isVideoEnabled());
    }

    @Override
    public void resetLink() {
        if (this.gpsFragment == null) {
            return;
        }
        // The link is shown as ready only for LG devices with a ready link. Before the fragment
        // exists, nothing is updated.
        this.gpsFragment.setLockVisible(this.deviceManager.isLgcMode() && this.deviceManager.isReady());
    }

    @Override
    public void onDroneMirrorChanged(CameraBase camera) {
        if (camera == null || this.gpsFragment == null) {
            return;
        }
        refreshEisMode();
    }

    public final void initCloudViews() {
        ViewGroup panel = this.cloudPanel;
        this.cloudTestBtn = ViewFactory.addTextView(this, panel, "云台测试", -1, 0, this);
        FrameLayout layout = ViewFactory.addFrame(this, this.bottomBar2, 0);
        this.calibLayout = layout;
        // The calibration row starts hidden (8 = GONE).
        layout.setVisibility(View.GONE);
        this.latitudeText = ViewFactory.addTextView(this, this.calibLayout, "地磁校准", -1, 0, this);
        this.headingCalibBtn = ViewFactory.addTextView(this, this.calibLayout, "航向校准", -1, 0, this);
        this.bearingText = ViewFactory.addTextView(this, this.calibLayout, "下", -1, 0, this);
        this.distanceText = ViewFactory.addTextView(this, this.calibLayout, "上", -1, 0, this);
        this.levelText3 = ViewFactory.addTextView(this, this.calibLayout, "右", -1, 0, this);
        this.altitudeText = ViewFactory.addTextView(this, this.calibLayout, "左", -1, 0, this);
        this.durationText = ViewFactory.addTextView(this, this.calibLayout, "陀螺校准", -1, 0, this);
        this.statusText = ViewFactory.addTextView(this, this.calibLayout, "退出", -1, 0, this);
        // The cloud test button is shown (0 = VISIBLE) only in test mode.
        this.cloudTestBtn.setVisibility(DeviceCheck.isTestMode() ? 0 : 8);
    }

    @Override
    public void onLimitDClick(final lxFlySetView flySetView, final boolean isOn) {
        this.checkTipView.show(getString(com.mjx.holystone.R.string.state_fd_promit), 2, false, new lxCheckTipView.ResultListener() {
            @Override
            public void onResult(lxCheckTipView tipView, int n) {
                // Only a confirm result (1) flips the limit-distance setting to the opposite of
                // isOn. The tip is hidden for every result.
                if (n == 1) {
                    flySetView.setLimitDOn(!isOn, true);
                }
                tipView.hide();
            }
        });
    }



    @Override
    public void onLgcConfig(CameraBase context, int type, int id, String data) {

        AppLog.debug("ActGpsCtrl", "onLgcCfigCbk: 0x%x   0x%x   %s", type, id, data);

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

                    deviceManager.supportsAppCtrl();

                    // When the extension is not supported, cruise and extend mode are both turned
                    // off.
                    if (!deviceManager.supportsAppCtrl()) {
                        this.cruiseActive = false;
                        setExtendMode(false);
                    }
                } else if (cmd == lgPro.lgExtendCfg.eSetState) {
                    String.format(Locale.ENGLISH, "扩展 设置回复: cmd:0x%08x  %s", cmd, data);

                    deviceManager.supportsAppCtrl();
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
    public void onUnitClick(lxFlySetView view, boolean isMetric) {
        if (null != gpsFragment) {
            gpsFragment.metricUnits = isMetric;
            gpsFragment.refreshStateText(deviceManager.isFlightCtrlOnline(), active);

            float altitude = droneState.getAltitude();
            float height = droneState.getCurrentHeight();
            float speed = droneState.getSpeed();
            float distance = droneState.getPitch();
            if (isOverLimit()) {
                altitude = droneCtrl.gpsInfo.getAltitude();
                height = droneCtrl.gpsInfo.getDistance();
                speed = droneCtrl.gpsInfo.getSpeed();
                distance = droneCtrl.gpsInfo.getVoltage();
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
    public boolean stateFlag;
    public PopupWindow popupWindow;


    /**
     * 启动前检查连接、TF卡、飞行状态及GPS条件
     */
    @Override
    public boolean requestSwitch(boolean bEisDev) {
        if (!deviceManager.isConnected() || !deviceManager.isReady()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.plsConnect));
            return false;
        }

        CameraBase.ChannelStatus chl = deviceManager.getChannelStatus();
        if (null == chl || !chl.valid || !chl.sdInserted) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_NoSdCarTip));
            return false;
        }

        if (chl.full) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.stPlay_TF_full));

            return false;
        }

        if (droneCtrl.gpsInfo.isGroundMode()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_NotStartFly));

            return false;
        }

        if (droneCtrl.gpsInfo.isReturningHome()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_RTHingNotOn));

            return false;
        }

        if (droneCtrl.gpsInfo.isDescending()) {
            AppUtils.showToast(ActGpsCtrl.this, getString(R.string.dlyRecSet_LandingNotOn));

            return false;
        }

        // EIS devices skip the location, altitude and distance limits.
        if (!bEisDev) {

            CoordinateUtils.GeoPoint location = configStore.getHomePoint();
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

    public final void refreshEisMode() {
        // Nothing happens until the GL view exists.
        if (null == eglView)
            return;

        // 是否EIS设备
        if (deviceManager.isEisDevice()) {

            // The mirror state is read with false as the default and applied to both axes. It is
            // then written back, so the key exists afterwards.
            Object resultPref = PrefUtils.get(this, "eMirrorStateKey", false);
            boolean bMirror = (resultPref instanceof Boolean) ? (Boolean) resultPref : false;

            eglView.setMirror(bMirror, bMirror);
            eglView.requestRender();

            PrefUtils.put(this, "eMirrorStateKey", bMirror);

            if (null != gpsFragment) {
                gpsFragment.setMirrorFlag(bMirror);
            }

        } else {

            // Non-EIS video is never mirrored locally. The fragment's flag follows the device
            // config, where any nonzero mirror value counts as on.
            boolean _bMirror = deviceManager.getVideoConfig().mirror;
            eglView.setMirror(false, false);
            eglView.requestRender();

            if (null != gpsFragment) {
                gpsFragment.setMirrorFlag(_bMirror);
            }
        }

        Integer bEisDev = deviceManager.isEisDevice() ? 1 : 0;
        AppLog.debug("ActGpsCtrl", "update bEisDev:%d  btn.selected:%d", bEisDev, null == gpsFragment ? -1 : (gpsFragment.isMirror() ? 1 : 0));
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
    public void onMenuOpen(boolean lock) {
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
                setBottomVisibility(lock);
            } catch (Exception e) {
            }
        }
    }

    public final void closeTurnBackTip() {
        // Clearing the track also disables both turn-back buttons.
        configStore.clearTrack();

        setTouchEnabled(false);
    }

    public final void syncFragmentValue() {
        if (deviceManager.isFlightCtrlOnline()) {
            // Mode index 2 is used unless isOverLimit() is true. In that case the index comes from
            // gpsInfo.
            int modeType = 2;
            if (isOverLimit()) {
                modeType = droneCtrl.gpsInfo.getFlightMode();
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
    public void onParameterOpen(boolean toOpen) {
        // Opening refreshes channel status and video config before pushing them to all four
        // panels. Closing skips the refresh.
        if (toOpen) {
            deviceManager.refreshChannelStatus();
            deviceManager.refreshVideoConfig();

            settingView.updateChannelStatus(deviceManager.getChannelStatus());
            settingView2.updateChannelStatus(deviceManager.getChannelStatus());
            settingViewHy0.setStorage(deviceManager.getChannelStatus());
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
    public void onDroneCommand(CameraBase context, byte[] data) {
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
                                gpsFragment.toggleVideoRecording(2);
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
                    gpsFragment.toggleVideoRecording(2);
                }

            } else if (0x88 == type && data.length >= 5) {
                byte[] bytes = new byte[data.length - 1];
                System.arraycopy(data, 1, bytes, 0, bytes.length);
            }

        } else if (1 == data[0] && data.length > 1) {
            if (0x65 == data[1]) {
                String message = new String(data, 2, data.length - 2);

            } else if (0x67 == data[1]) {
                String message = new String(data, 2, data.length - 2);
            }
        }
    }


    @Override
    public void onSliderModeChanged(boolean isFlying) {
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

        if (!deviceManager.isParameterSupported()) {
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
        boolean isCruise = droneState.getGpsStatus() == 4;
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
                AppUtils.setViewFrame(point.x, point.y, size, size, closeView);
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
                AppUtils.setViewFrame(point.x, point.y, size, size, ctrlView);
            }
        }, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ActGpsCtrl.getCtrlButton(ActGpsCtrl.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boolean isPlayMode = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Play);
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
                AppUtils.setViewFrame(point.x, point.y, size, size, actionView);
            }
        }, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ActGpsCtrl.getActionButton(ActGpsCtrl.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boolean isPlayMode = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Play);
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

        closeTurnBackTip();
        // A zero duration snaps the buttons to the collapsed Close layout.
        animateToMode(TrackMode.Close, false, 0);

        // Without isOverLimit() only a flag is set and no command is sent. With it, the exit
        // command is sent only while gpsInfo reports flightMode 6.
        if (!isOverLimit()) {
            exitFollowFlag = true;

        } else if (droneCtrl.gpsInfo.getFlightMode() == 6) {
            DroneProtocol2.Command cmd = DroneProtocol2.Command.ExitCruise;

            queueExitCommand("退出巡航模式", cmd, droneCtrl.buildExitCruise(commandListener));
            // The same ExitCruise command is queued a second time through queueCommandWithDelay,
            // with arguments 50 and 8.
            queueTimedCommand("退出巡航模式", 50, 8, cmd, droneCtrl.buildExitCruise(commandListener));
        }
    }


    public ViewGroup overlayGroup = null;
    public ViewGroup topButtons = null;
    public long lastUpdateTime = 0L;
    public Bitmap snapShot = null;
    public StatusThread statusThread;
    public int modeIndex;
    public int stepCount;
    public long lastCommandTime;
    public boolean submitShowNow;
    public int selectedTab;

    /**
     * Levels 0, 1 and 2 show L, M or H with a tip line. Any other value hides the bar at once.
     */
    public final void setSpeedLevel(int level) {
        String text = null;
        String iconDesc = null;

        switch (level) {
            case 0:
                text = "L";
                iconDesc = getString(R.string.rcHlTipText_L);
                break;
            case 1:
                text = "M";
                iconDesc = getString(R.string.rcHlTipText_M);
                break;
            case 2:
                text = "H";
                iconDesc = getString(R.string.rcHlTipText_H);
                break;
        }

        if (text != null && iconDesc != null) {
            String combinedText = String.format(Locale.ENGLISH, "%s\n%s", text, iconDesc);
            Spannable spannable = new SpannableStringBuilder(combinedText);

            // 设置主文字样式
            int mainStart = combinedText.indexOf(text);
            int mainEnd = mainStart + text.length();
            spannable.setSpan(new RelativeSizeSpan(3.0f), mainStart, mainEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(1f), mainEnd, combinedText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), mainStart, mainEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tipText.setText(spannable);
            bottomBar.setVisibility(View.VISIBLE);
            // The pending hide is removed first, so repeated level changes restart the 1.5 s
            // window and an earlier post cannot hide the bar early.
            uiHandler.removeCallbacks(hideRunnable);
            uiHandler.postDelayed(hideRunnable, 1500);//显示1.5秒
        } else {
           bottomBar.setVisibility(View.GONE);
        }
    }

    // 视图切换
    public final void switchMainView(ViewMode mode, boolean refreshMap) {
        float sw = getLayoutWidth();
        float sh = getLayoutHeight();
        // The mini view is sized from the shorter screen side and capped at 110. For 1920x1080,
        // padding = min(97.2, 110) = 97.2, miniW = 194.4, margin = 14.58 and miniH = 139.97. The
        // mini frame is then 165.24 wide and sits at y = 1080 - 139.97 - 14.58 = 925.45. Once the
        // shorter side passes about 1222 px, padding stays at 110.
        float padding = Math.min(Math.min(sw, sh) * 0.09f, 110.0f);
        float miniW = padding * 2f;
        float margin = padding * 0.15f;
        float miniH = 0.72f * miniW;
        float mainW = sw;
        float mainH = sh;
        try {
            mapContainer2.setTag(mode);
            // Clipping must be on, or the RoundOutlineProvider set below only shapes the shadow
            // and the mini view's corners stay square.
            eglView.setClipToOutline(true);    // 让它真正裁切
            mapContainer.setClipToOutline(true);    // 让它真正裁切
            boolean isMapMode = mode.equals(ViewMode.Map);

            if (isMapMode) {
                // 加消息给用户
                if (checkLocationPermission() == 1) {
                    if (configStore.getMapStatus() != 1) {
                        AppUtils.showToast(ActGpsCtrl.this, getString(R.string.map_load_error));
                    }
                }
                // 地图模式：小图播放 ➕ 大图地图
                AppUtils.setViewFrame(0, 0, mainW, mainH, mapContainer);
                AppUtils.setViewFrame(margin, mainH - miniH - margin, miniW - margin * 2f, miniH, eglView);
                // The mini view is raised so it draws over the full-screen view that now shares
                // its parent.
                eglView.bringToFront();

                RoundOutlineProvider rop = new RoundOutlineProvider(25);
                eglView.setOutlineProvider(rop);
                // Only the mini view keeps a rounded outline, so the full-screen view's provider
                // is cleared after a swap.
                mapContainer.setOutlineProvider(null);
            } else {
                // 默认模式：大图播放 ➕ 小图地图
                AppUtils.setViewFrame(0, 0, mainW, mainH, eglView);
                AppUtils.setViewFrame(margin, mainH - miniH - margin, miniW - margin * 2f, miniH, mapContainer);
                mapContainer.bringToFront();

                RoundOutlineProvider rop = new RoundOutlineProvider(25);
                mapContainer.setOutlineProvider(rop);
                eglView.setOutlineProvider(null);
            }

            if (gpsFragment != null) {
                gpsFragment.setSliderPanel(deviceManager.supportsAppCtrl() && !isMapMode && cruiseStatus); // 地图不显示拖杆
            }
            // 更新ptz
            onSetPtzViewVisibility(!isMapMode);
            // 视频缩放在切换视图后，自动恢复大小
            float minScale = 1.0f;
            eglView.setScale(minScale);
            eglView.requestRender();
            // This maps zoom scale 1.0..5.9 onto slider progress 0..1. Right after the reset to
            // 1.0, it gives 0 if getScale reflects the value just set.
            float progress = (eglView.getScale() - minScale) / 4.9f;
            zoomSlider.setValue(progress);
            scaleBtn.setValue(progress);
            updateControls(isMapMode);
            setPlayMode(!isMapMode);
            setBottomVisibility(gpsFragment != null && gpsFragment.isMenuOpen());
            centerBtn.setVisibility(isMapMode ? View.VISIBLE : View.GONE);
            scaleView.setVisibility(isMapMode && configStore.isMapType(ConfigStore.MapType.Google) ? View.VISIBLE : View.GONE);
            if (refreshMap) {
                configStore.refresh();
            }
            configStore.setSmallMode(!isMapMode);
            // This runs after the frames and visibility above are set, so the animation uses the
            // new layout.
            animateToMode(ctrlMode, false, 0);
            mode.toString();
        } catch (Exception e) {
            String error = e.getLocalizedMessage();
        }
    }

    public final void showCtrlSettings() {
        isAltitudeLimited = true;
        showCtrlSetPopup(new lxCtrlSetView.ModeListener() {
            @Override
            public void onModeChanged(lxCtrlSetView view, int mode) {
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setControlMode(mode);
                }
            }
            @Override
            public void onCancel(lxCtrlSetView view) {
                ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
            }
        });
    }

    /**
     * Returns 0 after showing a prompt when location services are off; otherwise returns what
     * requestLocationPermission(true) returns. Confirming the prompt opens the system location
     * settings with request code 100.
     */
    public final int checkLocationPermission() {
        boolean needGps = CoordinateUtils.isLocationEnabled(ActGpsCtrl.this);
        if (needGps) {
            return requestLocationPermission(true);
        }
        getPromptView().showInfo(getString(R.string.promitview_title), getString(R.string.lcPermissionGpsRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1L, new lxPromitView.PromptListener() {
            @Override
            public void onShow(lxPromitView view, TextView btn) {
            }

            @Override
            public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                if (result ==  lxPromitView.PromptResult.Ok) {
                    view.hide();
                    // 跳转到系统定位设置
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 100);
                }
            }
        });
        return 0;
    }

    /**
     * Eight labels share a bottom row 12% of h tall, one column each. For 1600x900 the row is 108
     * high at y = 792 and columns are 200 wide. cloudTestBtn is passed 3.5, between the columns
     * given 3 and 4.
     */
    public final void layoutTabs(float w, float h) {
        float rowHeight = h * 0.12f;
        float columnWidth = w / 8.0f;
        float row0Y = h - rowHeight;

        styleLabel(cloudTestBtn, 3.5f, row0Y, columnWidth, rowHeight);
        AppUtils.setViewFrame(0, 0, w, h, calibLayout);
        styleLabel(latitudeText, 0, row0Y, columnWidth, rowHeight);
        styleLabel(headingCalibBtn, 1, row0Y, columnWidth, rowHeight);
        styleLabel(altitudeText, 2, row0Y, columnWidth, rowHeight);
        styleLabel(levelText3, 3, row0Y, columnWidth, rowHeight);
        styleLabel(bearingText, 4, row0Y, columnWidth, rowHeight);
        styleLabel(distanceText, 5, row0Y, columnWidth, rowHeight);
        styleLabel(durationText, 6, row0Y, columnWidth, rowHeight);
        styleLabel(statusText, 7, row0Y, columnWidth, rowHeight);
    }

    /**
     * With entering = true, a confirm popup is shown, and a non-zero action sends SetCruise and
     * adds 2000 ms to the cruise time. Cancelling sets that time to 0. Both paths clear the
     * confirm state and refresh the cruise state. With entering = false, lastCommandTime is reset
     * and a stop window is shown.
     */
    public final void showPointConfirm(boolean entering) {
        if (entering) {
            circleActive = true;
            showConfirmPopup(R.mipmap.tippoint_b_icon, getString(R.string.confirm_view_gps_point_tip1), getString(R.string.confirm_view_gps_point_tip2), getString(R.string.confirm_view_gps_point_slider), getString(R.string.confirm_view_gps_botm_l), getString(R.string.confirm_view_gps_botm_r), R.mipmap.tippoint_s_icon, new lxConfirmView.OnActionListener() {
                @Override
                public void onAction(lxConfirmView view, int action) {
                    ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                    if (action != 0) {
                        ActGpsCtrl ctrl = ActGpsCtrl.this;
                        ActGpsCtrl.queueCommandWithCallback(ctrl, "进入巡航模式", 5, DroneProtocol2.Command.SetCruise,
                                ActGpsCtrl.getProtocol2(ctrl).buildSetCruise(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)), new ResultCallback() {
                                    @Override
                                    public void onResult(QueueItem item) {
                                        Context context = ActGpsCtrl.this;
                                        // This callback only reports a timeout to the user; it
                                        // does not change the cruise state.
                                        AppUtils.showToast(context, context.getString(R.string.ShowMsg_Timeout));
                                    }
                                });
                        ActGpsCtrl ctrl1 = ActGpsCtrl.this;
                        ActGpsCtrl.setRecordStartTime(ctrl1, ActGpsCtrl.getRecordStartTime(ctrl1) + 2000L);
                    } else {
                        ActGpsCtrl.setRecordStartTime(ActGpsCtrl.this, 0L);
                    }
                    ActGpsCtrl.setCircleActive(ActGpsCtrl.this, false);
                    ActGpsCtrl.this.refreshTurnBack();
                }
            });
            return;
        }
        lastCommandTime = 0L;
        showUploadWindow(new lxSubmitView.ChoiceListener() {
            @Override
            public void onChoice(lxSubmitView view, int mode) {
                ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                // Only choice 1 ends point mode; any other choice just closes the popup.
                if (mode == 1) { // 终止
                    ActGpsCtrl.this.exitCruiseMode();
                }
            }
        });
    }

    /**
     * gpsFragment is dereferenced here, so callers must have a fragment shown; onUpdateToolbar
     * checks this first.
     */
    public boolean canShowFragmentBar() {
        boolean connected = deviceManager.hasVideoSource() || deviceManager.hasAltVideoSource();
        boolean notDelay = !gpsFragment.isDelayRunning();
        return notDelay && (deviceManager.isConnected() || deviceManager.isA0() || connected);
    }

    /**
     * In play mode with the menu closed, A0 devices get the zoom button and all others get the
     * slider. Map mode or an open menu hides both.
     */
    public void updateControls(boolean isMapMode) {
        boolean isA0 = deviceManager.isA0();
        boolean fragmentVisible = gpsFragment != null && gpsFragment.isMenuOpen();
        boolean canZoom = !isMapMode && isA0 && !fragmentVisible;
        scaleBtn.setVisibility(canZoom ? View.VISIBLE : View.GONE);
        boolean showSlider = !isMapMode && !isA0 && !fragmentVisible;
        zoomSlider.setVisibility(showSlider ? View.VISIBLE : View.GONE);
        if (gpsFragment != null && gpsFragment.isAdded()) {
            gpsFragment.setRightLayoutVisible(!isMapMode);
        }
    }

    /**
     * As in updateControls, A0 devices use compassPanel and the rest use coordText. Only one can
     * be visible, and only while enabled.
     */
    public final void setScaleSliderEnabled(boolean enabled) {
        boolean isA0 = deviceManager.isA0();
        int dataType = backgroundThread.lastMapFlag;
        compassPanel.setVisibility(enabled && isA0 ? View.VISIBLE : View.GONE);
        coordText.setVisibility(enabled && !isA0 ? View.VISIBLE : View.GONE);
    }

    // 录像中返回已录时长，否则返回 -1
    @Override
    public long getDelayRemaining() {
        return eglView != null && eglView.getRecState() == 2 ? eglView.getRecTimeMs() : -1;
    }

    @Override
    public boolean requestFlight(boolean com) {
        return true;
    }

    public void onOldSettingChanged(final lxSettingViewOld lxSettingViewOld, final int newMode) {

    }

    /**
     * cmer > 0 slides in from the right, cmer < 0 from the left, and 0 uses no animation. A
     * fragment not yet added is added under its class name after the current one is hidden. An
     * added one is swapped in by hide/show. gpsFragment is updated before commit so later calls
     * see the new fragment.
     */
    public final void showFragment(FrgmGpsCtrl fragment, int cmer) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (cmer > 0) {
            transaction.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out); // 进入动画, 退出动画
        } else if (cmer < 0) {
            transaction.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out); // 进入动画, 退出动画
        }
        if (!fragment.isAdded()) {
            if (gpsFragment != null) {
                transaction.hide(gpsFragment);
            }
            transaction.add(fragmentContainer.getId(), fragment, fragment.getClass().getName());
        } else {
            if (gpsFragment != fragment) {
                transaction.hide(gpsFragment).show(fragment);
            }
        }

        gpsFragment = fragment;
        transaction.commit();
    }

    @Override
    public void onDroneEvent(int command, DroneEvents.EventData params) {

    }

    @Override
    public void onOverlayChanged(GpsSource gpsSource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public boolean takePhoto() {
        return syncFlyState(true);
    }

    /**
     * Returns false on a null status; the channel must be online, ready, not busy and report a
     * count above zero.
     */
    @Override
    public boolean hasSdCard() {
        CameraBase.ChannelStatus mSocketManager = deviceManager.getChannelStatus();
        return mSocketManager != null
                && mSocketManager.online
                && mSocketManager.sdInserted
                && !mSocketManager.sdError
                && mSocketManager.sdSize > 0;
    }

    /**
     * On non-A0 devices the local mirror is cleared. The device is asked to mirror only when
     * showError is true, and false is returned if it answers <= 0. On A0 the mirror is applied
     * locally on both axes and saved under "eMirrorStateKey", and false is returned only when
     * there is no eglView.
     */
    @Override
    public boolean setMirror(boolean enabled, boolean showError) {
        boolean isA0 = deviceManager.isA0();
        if (!isA0) {
            if (eglView != null) {
                eglView.setMirror(false, false);
            }
            if (showError && deviceManager.setMirror(enabled) <= 0) {
                return false;
            }
        } else {
            if (eglView != null) {
                eglView.setMirror(enabled, enabled);
                eglView.requestRender();
                PrefUtils.put(this, "eMirrorStateKey", enabled);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean stopControlLoop() {
        return false;
    }

    @Override
    public void onDelayModeChanged() {
        if (gpsFragment == null) {
            return;
        }
        gpsFragment.setParameterPanel(canShowFragmentBar());
    }

    @Override
    public void setVrEnabled(boolean enabled) {
        if (eglView != null) {
            eglView.setVr3d(enabled);
        }
    }

    /**
     * Both session and frame must be non-null. Type 1 is a compressed image decoded to a bitmap.
     * Types 2 and 3 are raw data with the frame's own size. Other types are not drawn, but their
     * size can still update screenCenter.
     */
    @Override
    public void onVideoFrame(CameraBase session, SdCardCommander.VideoFrame frame) {
        if (session == null || frame == null) {
            return;
        }
        int width = frame.width;
        int height = frame.height;
        if (deviceManager.isConnected()) {
            if (gpsFragment != null) {
                gpsFragment.updateRecordCount(deviceManager.getChannelStatus(), "Lgc");
            }
        }
        int type = frame.format;
        if (type == 1) { // 图片帧
            byte[] data = frame.data;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // If decoding fails, the method returns before screenCenter is touched, so the
            // previous size is kept.
            if (bitmap == null) {
                return;
            }
            if (eglView != null) {
                snapShot = bitmap;
                width = bitmap.getWidth();
                height = snapShot.getHeight();
                // 短边 <320 的竖向画面需要旋转
                boolean smallFrame = Math.min(height, width) < 320;
                boolean isVertical = session.needRotate();
                // A 240x320 frame from a vertical camera has a short side of 240 < 320. It is
                // turned -90 degrees and stored as 320x240, so screenCenter holds the displayed
                // orientation.
                if (smallFrame && isVertical) {
                    eglView.setRotate(-90.0f);
                    int tmp = height;
                    height = width;
                    width = tmp;
                } else {
                    eglView.setRotate(0.0f);
                }
                eglView.set(bitmap);
                eglView.requestRender();
            }
        } else if (type == 2) {
            if (eglView != null) {
                eglView.set(frame.data, frame.width, frame.height);
                eglView.requestRender();
            }
        } else if (type == 3) {
            if (eglView != null) {
                eglView.set(frame.data, frame.width, frame.height, 2);
                eglView.requestRender();
            }
        }

        // Zero or negative sizes are ignored, so the 640x480 default or the last valid size
        // remains.
        if (width > 0 && height > 0) {
            screenCenter.set(width, height);
        }
    }

    @Override
    public boolean isConnected() {
        SdCardCommander manager = deviceManager;
        return manager != null && manager.isConnected();
    }

    @Override
    public void onSettingItemClick(lxSettingView v, lxSettingView.SettingItem item) {
        // Only effect and resolution items map to a channel event. Items that open views or
        // dialogs leave eNil, so nothing is sent at the end.
        CameraBase.ChannelEvent id = CameraBase.ChannelEvent.eNil;
        switch (item) {
            case eEffNomal:
                id = CameraBase.ChannelEvent.eEffNomal;
                break;
            case eEffNostalgia:
                id = CameraBase.ChannelEvent.eEffNostalgia;
                break;
            case eEffHighcontrast:
                id = CameraBase.ChannelEvent.eEffHighcontrast;
                break;
            case eEffSunny:
                id = CameraBase.ChannelEvent.eEffSunny;
                break;
            case eEffOvercast:
                id = CameraBase.ChannelEvent.eEffOvercast;
                break;
            case eEffBlackWhite:
                id = CameraBase.ChannelEvent.eEffBlackWhite;
                break;
            case ePtzTim:
                id = CameraBase.ChannelEvent.eNil;
                if (gpsFragment != null) {
                    gpsFragment.setMenuOpen(true);
                }
                settingView.setVisibility(View.GONE);
                ptzView.setVisibility(View.VISIBLE);
                // The PTZ view is only shown with video full screen, so the map is moved to the
                // mini view and refreshed.
                switchMainView(ViewMode.Play, true);
                break;
            case ePtzCheck:
                id = CameraBase.ChannelEvent.eNil;
                boolean isConnected = deviceManager.isConnected();
                if (!isConnected) {
                    AppUtils.showToast(ActGpsCtrl.this, ActGpsCtrl.this.getString(R.string.plsConnect));
                    // Returns without sending anything or showing the loader when the device is
                    // not connected.
                    return;
                }

                if (isOverLimit()) {
                    if (!droneCtrl.ptzState.bitB) {
                        droneCtrl.ptzState.bitB = true;
                    }
                    // The loader waits up to 30 s; if it hides on its own, a timeout toast is
                    // shown.
                    getLoadView().show(getString(R.string.ptzSetView_ptzCheckingTip), 30000L, new lxLoadView.HideListener() {
                        @Override
                        public void onHide(lxLoadView v) {
                            Context context = ActGpsCtrl.this;
                            AppUtils.showToast(context, context.getString(R.string.ShowMsg_Timeout));
                        }
                    });
                }
                break;
            case eFormat:
                id = CameraBase.ChannelEvent.eNil;
                getPromptView().showInfo(getString(R.string.promitview_title), getString(R.string.set_SdFormatTip), getString(R.string.promitview_cancel), getString(R.string.promitview_determine), -1L, new lxPromitView.PromptListener() {
                    @Override
                    public void onShow(lxPromitView view, TextView btn) {

                    }

                    @Override
                    public void onResult(lxPromitView uview, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            uview.hide();
                            // Formatting runs only after the user confirms. The settings view is
                            // hidden only when the device returns a positive result.
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSd();
                            if (ret > 0) {
                                ActGpsCtrl.getSettingView2(ActGpsCtrl.this).setVisibility(View.GONE);
                            }
                            String.format(Locale.ENGLISH, "SD卡格式化: ret = 0x%08x", Integer.valueOf(ret));
                        }
                    }
                });
                break;
            case eVideo1080P:
                // The 1080P menu item sends the 60-frame 1080P event.
                id = CameraBase.ChannelEvent.eVideo1080P60F;
                break;
            case eVideo2p5K:
                id = CameraBase.ChannelEvent.eVideo2p5K;
                break;
            case eVideo4K:
                id = CameraBase.ChannelEvent.eVideo4K;
                break;
            default:
                id = CameraBase.ChannelEvent.eNil;
                break;
        }

        // 设备控制
        if (id != CameraBase.ChannelEvent.eNil) {
            deviceManager.sendSetting(id, null);
        }
    }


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
                public void visit(int point, int total, CoordinateUtils.GeoPoint... points) {
                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                    // point / 3 is the batch index. The batch that reaches the end (point + 3 >=
                    // total) waits 1000 ms; every other batch waits 150 ms.
                    ctrl.queueTimedCommand("提交巡航数据", point + 3 >= total ? 1_000L : 150L, 1, DroneProtocol2.Command.UpCruise, getProtocol2(ctrl).buildUpCruise(point / 3, total, getCommandListener(ActGpsCtrl.this), points));
                }
            });
            // With 7 points, 7 / 3 + 1 = 3, so the wait covers three full retry windows plus 5 s.
            // lastCommandTime stores this duration, not a timestamp.
            long timeout = QueueItem.DEFAULT_TIMEOUT * QueueItem.MAX_RETRIES * (pointCount / 3 + 1) + 5_000;
            lastCommandTime = timeout;
            // This loader only reports a timeout when it hides; completion handling must hide it
            // sooner.
            getLoadView().show(getString(R.string.ShowMsg_Setting), timeout, new lxLoadView.HideListener() {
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
                getString(R.string.confirm_view_gps_botm_r), R.mipmap.tippoint_s_icon, new lxConfirmView.OnActionListener() {
            @Override
            public void onAction(lxConfirmView confirmView, int choice) {
                // The popup is dismissed first for every choice; a choice of 0 sends nothing.
                getConfirmPopup(ActGpsCtrl.this).dismiss();
                if (choice != 0) {
                    setCameraMode(ActGpsCtrl.this, -1);
                    setMapZoom(ActGpsCtrl.this, 0);
                    int count = getConfigStore(ActGpsCtrl.this).getPointCount();
                    // The loader gets 300 ms per point plus one spare; for 4 points that is 1500
                    // ms.
                    getLoadView().show(getString(R.string.ShowMsg_Setting), (count + 1) * 300, new lxLoadView.HideListener() {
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
                refreshTurnBack();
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
        int result = deviceManager.sendSetting(event, value);
        String.format(Locale.ENGLISH, "滤镜设置:0x%08x  %s  %.1f", result, event, value);
    }

    @Override
    public void onAwbSettingChanged(lxSettingView view, int value) {
        int result = deviceManager.sendSetting(CameraBase.ChannelEvent.eStAwb, value);
        String.format(Locale.ENGLISH, "白平衡设置:0x%08x  %d", result, value);
    }

    @Override
    public void setDelayMode(final lxDelayConfirmView.Mode mode, final FrgmGpsCtrl.DelayCallback callback) {

        showDelayConfirmDialog(mode, new lxDelayConfirmView.Callback() {
            @Override
            public void onResult(lxDelayConfirmView delayConfirmView, int result) {
                // Stays false on cancel or when the camera request fails, so the callback still
                // reports an outcome.
                boolean sent = false;
                if (result == 1) {

                    DroneProtocol2.Command command = null;
                    byte[] data = null;
                    switch (mode) {
                        case Line:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d.%s  %ds  %dx  %dm/s  %ds", mode, delayConfirmView.getActVl(), delayConfirmView.getFlyDirText(ActGpsCtrl.this), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyLineFb;
                            data = getProtocol2(ActGpsCtrl.this).buildSetDlyLineFb(delayConfirmView.getActVl(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl());
                            break;
                        case GoAg:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d:%d°  %ds  %dx  %dm/s  %ds", mode, delayConfirmView.getAgUid(), delayConfirmView.getAgVl(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyGoAg;
                            data = getProtocol2(ActGpsCtrl.this).buildSetDlyGoAg(delayConfirmView.getAgUid(), delayConfirmView.getDurVl(), delayConfirmView.getSclVl(), delayConfirmView.getSpedVl());
                            break;
                        case Round:
                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %d.%s  %dm  %dmin  %dx  %ds %ds", mode, delayConfirmView.getClkVl(), delayConfirmView.getClockText(ActGpsCtrl.this), delayConfirmView.getRadVl(), delayConfirmView.getFlyVl(), delayConfirmView.getSclVl(), delayConfirmView.getDurVl(), delayConfirmView.getDlyRecTimes());

                            command = DroneProtocol2.Command.SetDlyRound;
                            data = getProtocol2(ActGpsCtrl.this).buildSetDlyRound(delayConfirmView.getClkVl(), delayConfirmView.getRadVl(), delayConfirmView.getFlyVl(), delayConfirmView.getDlyRecTimes());
                            break;
                        case Auto:
                            // Auto asks for the camera with true and sends no command or payload;
                            // the other modes use the shared send below.
                            if (requestSwitch(true)) {
                                sent = ActGpsCtrl.this.startDelayPhoto(mode, delayConfirmView.getSclVl(), delayConfirmView.getDlyRecTimes(), null, null);
                            }

                            String.format(Locale.ENGLISH, "onlxConfirmViewCbk: %s  %dx  open:%d", mode, delayConfirmView.getSclVl(), sent ? 1 : 0);
                            break;
                        default:
                            break;
                    }

                    // Only Line, GoAg and Round set data; Auto and unknown modes skip this send.
                    if (data != null) {
                        // The && short-circuits, so nothing is sent when requestSwitch(false)
                        // returns false.
                        sent = requestSwitch(false) && ActGpsCtrl.this.startDelayPhoto(mode, delayConfirmView.getSclVl(), delayConfirmView.getDlyRecTimes(), command, data);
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
    public void onTakeoffClick(boolean isLanding) {
        String msg;
        if (!isLanding) {
            // flySetView starts as null, so it must be set before a takeoff prompt is requested.
            float height = lxFlySetView.convertValue(flySetView.getIsMetric(), 1.2f);
            // A converted height within 0.01 of 3.936 is shown as 4.0 instead of the raw product.
            if (Math.abs(height - 3.936f) < 0.01) {
                height = 4.0f;
            }

            msg = String.format(Locale.ENGLISH, getString(R.string.confirm_view_takeoff_tip2), height, lxFlySetView.getUnitText(flySetView.getIsMetric(), this));
            showConfirmPopup(R.mipmap.tiptakeoff_b_icon, getString(R.string.confirm_view_takeoff_tip1), msg, getString(R.string.confirm_view_takeoff_slider), null, null, 0, new lxConfirmView.OnActionListener() {
                @Override
                public void onAction(lxConfirmView confirmView, int choice) {
                    getConfirmPopup(ActGpsCtrl.this).dismiss();
                    if (choice != 0) {
                        // Without tracking, only local follow and flight state change; with
                        // tracking, two SetCmd packets go out.
                        if (!checkTracking(ActGpsCtrl.this)) {
                            setFollowing(ActGpsCtrl.this, true);
                            setLocked(ActGpsCtrl.this, false);
                        } else {
                            // Byte 8 is sent first and byte 0 second; keep this order.
                            queueCommand(ActGpsCtrl.this, "一键起飞", 5, DroneProtocol2.Command.SetCmd, getProtocol2(ActGpsCtrl.this).buildCmd((byte) 8, getCommandListener(ActGpsCtrl.this)));
                            queueCommand(ActGpsCtrl.this, "一键起飞", 5, DroneProtocol2.Command.SetCmd, getProtocol2(ActGpsCtrl.this).buildCmd((byte) 0, getCommandListener(ActGpsCtrl.this)));
                        }
                    }
                }
            });
        } else {
            msg = getString(R.string.confirm_view_landing_tip1);
            showConfirmPopup(R.mipmap.tipland_b_icon, msg, getString(R.string.confirm_view_landing_tip2), getString(R.string.confirm_view_landing_slider), null, null, 0, new lxConfirmView.OnActionListener() {
                @Override
                public void onAction(lxConfirmView confirmView, int choice) {
                    getConfirmPopup(ActGpsCtrl.this).dismiss();
                    if (choice != 0) {
                        if (!checkTracking(ActGpsCtrl.this)) {
                            setFollowing(ActGpsCtrl.this, false);
                            setLocked(ActGpsCtrl.this, true);
                        } else {
                            // Same two-packet order as takeoff: byte 8, then byte 0.
                            queueCommand(ActGpsCtrl.this, "一键降落", 5, DroneProtocol2.Command.SetCmd, getProtocol2(ActGpsCtrl.this).buildCmd((byte) 8, getCommandListener(ActGpsCtrl.this)));
                            queueCommand(ActGpsCtrl.this, "一键降落", 5, DroneProtocol2.Command.SetCmd, getProtocol2(ActGpsCtrl.this).buildCmd((byte) 0, getCommandListener(ActGpsCtrl.this)));
                        }
                    }
                }
            });
        }
    }

    public FrameLayout sideFrame;
    public lxBtn leftBtn;
    public lxBtn rightBtn;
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
    public int lastGpsStatus = -1;
    public int lastReturnHome = -1;
    public int lastCircle = -1;
    public String versionName = "N/A";
    public String deviceVersion = "N/A";
    /**
     * Default video size until the device reports another one.
     */
    public final PointF videoSize = new PointF(640.0F, 480.0F);
    public long lastClickTime = 0L;

    /**
     * Runs on each flight-controller status report and refreshes the UI from droneState. The last*
     * fields hold values from the previous report so that most actions fire only when a value
     * changes.
     */
    public final void syncFlyState() {
        boolean emiting = this.deviceManager.isFlightCtrlOnline();
        droneState.getVelocityX();
        droneState.getPitch();
        float rcSig = droneState.getVelocityZ();
        boolean bAFix = droneState.isGpsFixed();
        droneState.isHomeRecorded();
        droneState.isAirborne();
        droneState.isMotorOn();
        droneState.isLedOn();
        droneState.isLowBattery();
        int bNoFly = droneState.isGyroOk() ? 1 : 0;
        boolean bCompass = droneState.isCalibrated();
        droneState.getBatteryPercent();
        droneState.getAltitudeMeters();
        droneState.getRemoteStatus();
        droneState.isRcConnected();
        droneState.getGearMode();
        int speed = droneState.getSpeedMode();
        int gpsStatus = droneState.getGpsStatus();
        droneState.getFlightState();
        boolean absoluteNavigationDirection2 = droneState.isCalibrated();
        int absoluteNavigationDirection3 = droneState.isRadarOn() ? 1 : 0;
        boolean navigationDirection = droneState.isReturnHome();
        droneState.isAlertActive();
        droneState.isLanded();
        droneState.isGyroOk();
        int navControlMode = droneState.getControlMode();
        droneState.isHovering();
        droneState.getRemoteSignal();
        int nGpsStatus = droneState.getGpsSignal();
        int nWindLevel = droneState.getWindLevel();
        droneState.getSensorLevel();

        boolean isLowSpeed = (speed == 0);
        boolean isFullSpeed = (speed == 1);

        double lng = droneState.getLongitude();
        double lat = droneState.getLatitude();
        float height = droneState.getAltitude();
        float height2 = droneState.getCurrentHeight();
        float vX = droneState.getSpeed();
        droneState.getYaw();
        droneState.getDistanceValue();
        float absoluteZDirection3 = droneState.getPitch();
        float absoluteZDirection4 = droneState.getBatteryPercent();
        float speedY = droneState.getRelativeHeight();
        boolean absoluteZDirection5 = droneState.isZeroFlagSet();
        droneState.isFast();
        int ptzValue = droneState.getRemoteStatus();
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
                gpsFragment.setLockIcon(navigationDirection);
            }
            lastBattery = absoluteNavigationDirection3;
        }
        // A fly status of 0 while active is shown as status 6.
        if (ptzValue == 0 && active) {
            ptzValue = 6;
        }
        if (gpsFragment != null) {
            gpsFragment.setStateTip(ptzValue, deviceManager.isFlightCtrlOnline(), active);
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
        gpsFragment.setFollowMode(mode, dirty && deviceManager.isFlightCtrlOnline());
        // Sensor state: 0 means sensor and compass are both ready, 1 means the sensor is not
        // ready, and 2 means the compass is not ready. The compass case overrides the sensor case.
        int newClassVisible = bNoFly ^ 1;
        if (!bCompass) {
            newClassVisible = 2;
        }
        {
            setExtendMode(false);
            gpsFragment.hideLamp(false);
            gpsFragment.setSensorState(newClassVisible);
        }
        {
            if (flySetView.getVisibility() == View.VISIBLE) {
                if (deviceManager.isFlightCtrlOnline()) {
                    flySetView.onLimitChanged(isLowSpeed);
                    // With 7 or more satellites, this passes 1 if GPS state is 1 and 0 otherwise.
                    // With fewer satellites it passes -1.
                    flySetView.setGpsState(navControlMode >= 7 ? (nGpsStatus == 1 ? 1 : 0) : -1);
                }
                flySetView.showCeoTip(newClassVisible);
                if (flySetView.isCheckMode()) {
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
            if (flySetView.getVisibility() == View.VISIBLE && flySetView.isCheckMode()) {
                if (calibPopup != null && calibPopup.isShowing()) {
                    calibPopup.dismiss();
                }
            } else {
                boolean canShow = calibPopup == null || !calibPopup.isShowing();
                if (canShow && newClassVisible != 0) {
                    // A popup is opened only when the sensor state differs from the last one
                    // shown, so a state the user has already dismissed is not shown again.
                    if (classHistory != newClassVisible) {
                        if (calibPopup != null) {
                            calibPopup.isShowing();
                        }
                        classHistory = newClassVisible;
                        updateCalibTip(newClassVisible);
                    }
                }
            }
            // While the popup is open, it is refreshed on every report and closed once the state
            // returns to 0. When no popup is open, calibState is reset to -1.
            if (calibPopup != null && calibPopup.isShowing()) {
                if (newClassVisible != 0) {
                    updateCalibTip(newClassVisible);
                } else {
                    calibPopup.dismiss();
                }
            } else {
                calibTipState = -1;
            }
        }
        gpsFragment.setTakeoffState(speed == 2, speed != 2);
        /////////////////////////////////////////////////////////////
        if (lastFullSpeed != isFullSpeed) {
            lastFullSpeed = isFullSpeed;

            if (isFullSpeed && autoRefresh) {
                autoRefresh = false;
                boolean lockStatus = droneState.getControlMode() < 7;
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
                    getPromptView().showInfo(title, msg, cancel, ok, -1L, new lxPromitView.PromptListener() {
                        @Override
                        public void onResult(lxPromitView v, lxPromitView.PromptResult result) {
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
        gpsFragment.setGoHomeSel(b != 0);
        if (ptzValue == 0 && b != 0) {
            gpsFragment.setStateTip(3, deviceManager.isFlightCtrlOnline(), active);
        }
        {
            // Acts only on a change. Entering return-home clears the track points, closes track
            // mode and dismisses the headless popup. Both edges pass the matching turn-back
            // command type to the background thread's removeByType.
            if (lastReturnHome != b) {
                lastReturnHome = b;
                if (b != 0) {
                    closeTurnBackTip();
                    animateToMode(TrackMode.Close, false, 0L);
                    if (headlessPopup != null && headlessPopup.isShowing()) {
                        headlessPopup.dismiss();
                    }
                }
                if (backgroundThread != null) {
                    backgroundThread.removeCommands(b != 0 ? DroneProtocol2.Command.SetTurnBack : DroneProtocol2.Command.ExitTurnBack);
                }
            }
            updateReturnButton();
        }
        int convertedValue = gpsStatus == 4 ? 1 : 0;
        // Status 4 counts as circling. Leaving it clears the track points and closes track mode.
        if (lastCircle != convertedValue) {
            lastCircle = convertedValue;
            if (convertedValue == 0) {
                closeTurnBackTip();
                animateToMode(TrackMode.Close, false, 0L);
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
            gpsFragment.setGpsSats(navControlMode);
            gpsFragment.setPlaneBattery(speedLevel);
            // Signal level 3 gives 0 for both the signal and the icon. Otherwise the signal is 1
            // with a GPS fix and 4 without one.
            gpsFragment.setRockerBattery(//
                    nWindLevel == 3 ? 0 : (bAFix ? 1 : 4)//
            );
            gpsFragment.setCompassState(nWindLevel == 3 ? 0 : 1);
            // When not emitting, level = 5 - distance / 100, truncated. For example, a distance of
            // 250 gives 2.5, shown as 2, and a distance of 0 gives 5. While emitting, the level
            // stays at 4.
            gpsFragment.setWifiState((int) (!emiting ? (4.0F - height2 / 100.0F + 1.0F) : defaultPercent));
        }
        updateTopBar(5);
        syncFragmentValue();
        updateDistanceText(height2, height, vX, absoluteZDirection3);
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
            int maxRadius = flySetView.getRadiusValue(false);
            configStore.recordPosition(lat, lng, maxRadius, rcSig);
        }
        {
            // Position is published only in fly mode (speed 2), and only when aircraftState.update
            // reports a change.
            if (speed == 2 && aircraftState.update(this, lat, lng, height, height2, vX)) {
                flightRecords.publish(aircraftState);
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
                MessageRecorder.UserAccountData flyRecord = MessageRecorder.userAccount;
                flyRecord.addFlyTime(this, newFlightTime);
                // The flight is reported once, after more than 5 s of continuous fly mode. It is
                // not reported again until the timer restarts.
                if (flyReportPending && now - flyReportTime > 5000L) {
                    flyReportPending = false;
                    flyReportTime = now;
                    flyRecord.addFlyCount(this, 1L);
                }
                AppLog.debug("ActGpsCtrl", "onlxMjxCtrlProFlyInFoCbk: %s", flyRecord.flyStats.toString());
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
                queueExitCommand("退出跟随", DroneProtocol2.Command.ExitFollow, droneCtrl.buildExitFollow(commandListener));
            } else if (mode == FrgmGpsCtrl.FollowMode.Point) {
                queueExitCommand("退出环绕", DroneProtocol2.Command.ExitCircle, droneCtrl.buildExitCircle(commandListener));
            }
            if (convertedValue != 0) {
                exitCruiseMode();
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
                    if (gpsFragment.isMenuOpen()) {
                        gpsFragment.setMenuOpen(false);
                    } else if (gpsFragment.isPanelShown()) {
                        gpsFragment.setMenuVisible(false);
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
        if (gpsFragment != null && gpsFragment.onBackPressed()) {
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
            gpsFragment.refreshUi();
        }
    }

    public final void stopPollThread() {
        if (backgroundThread != null) {
            // The flag is cleared before interrupting, so that a thread woken from sleep or wait
            // sees it is no longer meant to run.
            backgroundThread.connected = false;
            backgroundThread.interrupt();
            backgroundThread = null;
        }
    }

    @Override
    public void onDroneRawData(CameraBase camera, byte[] imgData) {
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
                long remoteIdle = droneState.getPacketAge();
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
                circleButton.applySelected(false);
            }
            queueExitCommand("退出环绕", DroneProtocol2.Command.ExitCircle, droneCtrl.buildExitCircle(commandListener));
            return;
        }
        exitFollowFlag = true;
    }

    public void updateTopBar(int caseId) {
        boolean emiting = deviceManager.isFlightCtrlOnline();
        boolean reconnecting = deviceManager.isTcpConnected();
        boolean connecting = deviceManager.isSearching();
        boolean gpsModule = deviceManager.isFlightCtrlOnline();
        {
            ///////////////// 飞行器状态 /////////////////////////////////
            int flyingMode = droneState.getGpsStatus();
            boolean sonar = droneState.isLanded();
            boolean isFlying1 = flyingMode == 1;
            boolean isFlying2 = flyingMode == 2;
            boolean isFlying3 = flyingMode == 3;
            boolean isFlying4 = flyingMode == 4;
            boolean lowPower1 = !(droneState.isGyroOk() && droneState.isCalibrated());
            boolean lowPower2 = !droneState.isGyroOk();
            boolean signalGood = droneState.getWindLevel() != 3;
            boolean signalBad = droneState.getWindLevel() == 3;
            boolean gpsLow = droneState.getGpsSignal() != 1;
            boolean lonpressed = droneState.getRemoteStatus() == 1;
            boolean dualpressed = droneState.getRemoteStatus() == 2;
            int nGpsLevel = droneState.getControlMode();
            droneState.isStatusFresh();
            droneState.isStatusFresh();
            ////////////////////////////////////////////////////////////////
            boolean overLimit = isOverLimit();
            int gpsThreshold = 8;
            boolean noFix;
            // Over the limit, every flag comes from the low byte of the mode in droneCtrl.gpsInfo
            // instead of droneState, and the satellite threshold drops from 8 to 7.
            if (overLimit) {
                int userID = (droneCtrl.gpsInfo.getFlightMode() & 0xff);
                sonar = userID == 0x0B;
                isFlying1 = userID == 0x03;
                isFlying2 = userID == 0x04;
                isFlying3 = userID == 0x05;
                isFlying4 = userID == 0x06;
                lowPower1 = userID == 0x09 || userID == 0x0A;
                lowPower2 = userID == 0x08;
                signalGood = droneCtrl.gpsInfo.isSignalBit3Clear();
                signalBad = droneCtrl.gpsInfo.isSignalBit3();
                gpsLow = droneCtrl.gpsInfo.getSatelliteQuality() != 1;
                noFix = droneCtrl.gpsInfo.getSignalLevel() < 1;
                lonpressed = droneCtrl.gpsInfo.isStatus1Bit0();
                dualpressed = droneCtrl.gpsInfo.isStatus1Bit1();
                nGpsLevel = droneCtrl.gpsInfo.getSatelliteCount();
                droneCtrl.gpsInfo.getYaw();
                droneCtrl.gpsInfo.getSatelliteCount();
                droneCtrl.gpsInfo.getFenceAltitude();
                droneCtrl.gpsInfo.getSignalRaw();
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
                        gpsFragment.setConnectState(barTitle, //
                                barInfo.rid == 0 ? com.mjx.holystone.R.mipmap.topbg_1 : barInfo.rid);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public FrameLayout videoLayout;
    public boolean needInit = true;
    public FrameLayout statusLayout = null;
    public ImageView statusImg = null;
    public int calibIndex = -1;
    public float lastZoom = 0.0F;
    public boolean flyStarted = false;
    public int signalLevel = -1;
    public boolean largeScreen;
    public String modelName;
    public int batteryLevel;
    public int videoWidth;
    public int videoHeight;
    public int flyMode;
    public boolean lockState;
    public boolean mapReady;
    public boolean gpsModeOn;
    public boolean returnMode;
    public lxFlySetView.Listener textBtnListener;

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
        aircraftState.reset();
        // This runs after reset(), so the start time is the last value written.
        aircraftState.setStartTime(System.currentTimeMillis());
        deviceManager.attach(this, savedInstanceState);
        deviceManager.start();
        gpsSession = new DeviceSession(this);
        configStore.init(this, savedInstanceState, mapContainer, mapView, getLayoutHeight());
        configStore.setOnMapListener(new ConfigStore.MapEventListener() {
            @Override
            public void onMapClicked(double lat, double lon) {
                // While the fragment menu is open, a map tap only closes the menu.
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null && ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).isMenuOpen()) {
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setMenuOpen(false);
                    return;
                }

                // Map taps are ignored while the drone flies in GPS mode.
                if ((ActGpsCtrl.checkTracking(ActGpsCtrl.this) && (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode() == 6)) ||
                        (ActGpsCtrl.checkRecordable(ActGpsCtrl.this) && ActGpsCtrl.getDroneState(ActGpsCtrl.this).getGpsStatus() == 4)) {
                    return;
                }

                // Only Point mode adds a waypoint. Every tap that is not filtered above still
                // refreshes the store.
                switch (ActGpsCtrl.getCtrlMode(ActGpsCtrl.this)) {
                    case Point:
                        ActGpsCtrl.getConfigStore(ActGpsCtrl.this).addPoint(lat, lon);
                        break;
                    default:
                        break;
                }
                Objects.toString(ActGpsCtrl.getCtrlMode(ActGpsCtrl.this));
                ActGpsCtrl.getConfigStore(ActGpsCtrl.this).refresh();
            }

            @Override
            public void onLocationUpdated(double lat, double lon, boolean success, String time) {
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
            public void onWaypointsChanged(int count) {
                // Touch stays enabled only while at least one marker exists.
                ActGpsCtrl.this.setTouchEnabled(count > 0);
            }

            @Override
            public void onMapTypeChanged(ConfigStore.MapType style) {
                boolean visibility = ActGpsCtrl.isModeActiveOf(ActGpsCtrl.this, ViewMode.Map);
                // The scale bar is visible only in Map view with the Google map type.
                ActGpsCtrl.getScaleView(ActGpsCtrl.this).setVisibility(visibility && ActGpsCtrl.getConfigStore(ActGpsCtrl.this).isMapType(ConfigStore.MapType.Google) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCameraChanged(double lat, double lon, float zoom, float scale) {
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
        deviceManager.detach(this);
        cleanupPlayer();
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
        deviceManager.statusListener = null;
        deviceManager.videoListener = null;
        deviceManager.streamListener = null;
        deviceManager.stateListener = null;
        deviceManager.offlineListener = null;
        gpsSession.protocolListener = null;
        droneCtrl.listener = null;
        droneState.statusCallback = null;
        configStore.pause();
        deviceManager.pause(this);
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
        deviceManager.statusListener = this;
        deviceManager.videoListener = this;
        deviceManager.streamListener = this;
        deviceManager.stateListener = this;
        deviceManager.offlineListener = this;
        gpsSession.protocolListener = this;
        configStore.resume();
        Objects.toString(deviceManager.getDeviceInfo());
        deviceManager.isConnected();
        if (deviceManager.isConnected()) {
            deviceManager.resume(this);
            updateSettingVisibility(false);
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
            gpsFragment.showTakeoff(deviceManager.supportsAppCtrl());

        // All four setting views get the same brand, version, record state and storage state. None
        // of them is null-checked, so all must be assigned before the first onResume.
        settingView.setDeviceInfo(deviceManager.camera.getModel(), deviceManager.camera.getVersion());
        settingView2.setDeviceInfo(deviceManager.camera.getModel(), deviceManager.camera.getVersion());
        settingViewHy0.setDeviceInfo(deviceManager.camera.getModel(), deviceManager.camera.getVersion());
        settingViewHy1.setDeviceInfo(deviceManager.camera.getModel(), deviceManager.camera.getVersion());
        settingView.setRecordState(deviceManager.isRecordingActive(), deviceManager.isSdReady());
        settingView2.setRecordState(deviceManager.isRecordingActive(), deviceManager.isSdReady());
        settingViewHy0.setRecordState(deviceManager.isRecordingActive(), deviceManager.isSdReady());
        settingViewHy1.setRecordState(deviceManager.isRecordingActive(), deviceManager.isSdReady());
        settingView.updateChannelStatus(deviceManager.getChannelStatus());
        settingView2.updateChannelStatus(deviceManager.getChannelStatus());
        settingViewHy0.setStorage(deviceManager.getChannelStatus());
        settingViewHy1.updateChannelStatus(deviceManager.getChannelStatus());


        if (gpsFragment != null) {
            gpsFragment.updateRecordCount(deviceManager.getChannelStatus(), "Acme onResume");
            gpsFragment.setSliderPanel(canShowFragmentBar());
        }

        if (active) {
            if ((gpsFragment != null) && gpsFragment.isAdded()) {
                gpsFragment.setStateTip(6, deviceManager.isFlightCtrlOnline(), active);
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
            syncFlyState();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActGpsCtrl.this.syncFlyState();
            }
        });
    }

    public final void exitFollowMode(lxVTextBtn1 button) {
        exitFollowFlag = true;
        batteryLow = false;
        cruiseMode = false;
        if (button != null)
            button.applySelected(false);
        if (isOverLimit()) {
            // The local follow flags above are cleared even when nothing is sent. The exit command
            // is queued only when the second protocol is current.
            queueExitCommand("退出跟随", DroneProtocol2.Command.ExitFollow, droneCtrl.buildExitFollow(commandListener));
        }
    }

    public final void styleLabel(TextView button, float vsc, float weightSum, float height, float gravity) {
        AppUtils.setTextColorSelector(this, button, 0xffffffff, 0xff666666);
        // The first layout argument is vsc times height. For example, 0.5 and 40 give 20.
        AppUtils.setViewFrame(vsc * height, weightSum, height, gravity, button);
        button.setBackgroundColor(0xff333333);
    }

    @Override
    public void onSettingChanged(lxSettingViewHy1 view, int type) {
        int value = deviceManager.sendSetting(CameraBase.ChannelEvent.eStExpISO, type);
        String tipRaw = "ISO设置:0x%08x  %d";
        String.format(Locale.ENGLISH, tipRaw, value, type);
    }

    @Override
    public void onGpsClick(lxFlySetView view, boolean flag) {
        // The GPS info is reset before any check runs, so even a toggle rejected below clears it.
        droneCtrl.gpsInfo.reset();
        String value = flag ? "开GPS" : "关GPS";
        if (!checkConnected()) {
            return;
        }
        boolean authorized = true;
        // Fewer than 7 satellites counts as a weak GPS signal.
        boolean lowSignal = droneState.getControlMode() < 7;
        // Satellite count and standby unlock are read from whichever protocol is current. The
        // first protocol has no unlock check, so authorized stays true for it.
        if (isOverLimit()) {
            lowSignal = droneCtrl.gpsInfo.getSatelliteCount() < 7;
            authorized = droneCtrl.gpsInfo.isIdleMode();
        }
        // Low signal is checked before authorization, so at most one tip is shown per toggle.
        if (lowSignal) {
            AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_gpsLowSignal));
            return;
        } else if (!authorized) {
            AppUtils.showToast(this, getString(com.mjx.holystone.R.string.set_tip_KeepStandbyUnlocked));
            return;
        }
        // Even after all checks pass, a command is queued only when the second protocol is
        // current. With the first one current, the toggle ends here with nothing sent.
        if (isOverLimit()) {
            queueCommand(value, 3, DroneProtocol2.Command.GpsOnOffCmd, droneCtrl.buildGpsOnOff(flag, commandListener));
        }
    }

    public final void exitHeadlessMode(lxVTextBtn1 button) {
        dirty = false;
        if (button != null)
            button.applySelected(false);
        if (isOverLimit()) {
            DroneProtocol2.Command command = DroneProtocol2.Command.SetCmd;
            // Two headless commands are queued under SetCmd with the same argument 5. Value 1 is
            // queued with a 200 ms delay, and value 0 without a delay.
            queueTimedCommand("退出无头", 200L, 5, command, droneCtrl.buildCmd((byte) 1, commandListener));
            queueCommand("退出无头", 5, command, droneCtrl.buildCmd((byte) 0, commandListener));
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
        gpsFragment.setSliderPanel(deviceManager.isControlEnabled() && active);
        boolean flag = (droneState.getSpeedMode() == 0);
        // Low-speed mode comes from whichever protocol is current. For the first protocol, a speed
        // mode of 0 counts as low speed.
        updateFlyVisibility(isOverLimit() ? droneCtrl.gpsInfo.isGroundMode() : flag);
        onSetPtzViewVisibility(active);
    }

    @Override
    public void onDronePlayerState(CameraBase device, lxAVPlayer.Ste state) {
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
                    gpsFragment.toggleVideoRecording(1);
                }
                break;

            case eFormat:
                getPromptView().showInfo(getString(com.mjx.holystone.R.string.promitview_title), getString(com.mjx.holystone.R.string.set_SdFormatTip), getString(com.mjx.holystone.R.string.promitview_cancel), getString(com.mjx.holystone.R.string.promitview_determine), -1L, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView promptView, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            promptView.hide();
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSd();
                            // The old setting view is hidden only when formatSd returns a positive
                            // value.
                            if (ret > 0)
                                ActGpsCtrl.getSettingView2(ActGpsCtrl.this).setVisibility(View.GONE);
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
            deviceManager.sendSetting(event, null);
        }
    }

    // True when the second protocol has reported more recently than the first one.
    public final boolean isOverLimit() {
        // Ties count as not current: when both protocols report the same update time, the first
        // protocol is treated as the live one, and isIdle() returns true.
        return droneCtrl.getLastReceiveTime() > droneState.getLastPacketMillis();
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

    public int lastFlightState = -1;
    public boolean gyroCalibRequested;
    public boolean compassCalibRequested;
    public boolean layoutPending;

    @Override
    public void setGoHome(boolean showCancel) {
        if (showCancel) {
            showConfirmPopup(
                    com.mjx.holystone.R.mipmap.tipgohome_b_cion,
                    getString(com.mjx.holystone.R.string.confirm_view_return_tip1),
                    getString(com.mjx.holystone.R.string.confirm_view_return_tip2),
                    getString(com.mjx.holystone.R.string.confirm_view_return_slider),
                    getString(com.mjx.holystone.R.string.confirm_view_return_botm_l),
                    getString(com.mjx.holystone.R.string.confirm_view_return_botm_r),
                    com.mjx.holystone.R.mipmap.tipgohome_s_icon,
                    new lxConfirmView.OnActionListener() {
                        @Override
                        public void onAction(lxConfirmView view, int which) {
                            // Dismissing first runs the dismiss listener set in showConfirmPopup,
                            // before any command is queued. Which 0 leaves everything else
                            // untouched.
                            ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            if (which != 0) {
                                if (ActGpsCtrl.checkTracking(ActGpsCtrl.this)) {
                                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                                    ActGpsCtrl.queueShortCommand(ctrl, "进入返航", DroneProtocol2.Command.SetTurnBack,
                                            ActGpsCtrl.getProtocol2(ctrl).buildSetTurnBack(ActGpsCtrl.getCommandListener(ActGpsCtrl.this)));
                                    return;
                                }
                                ActGpsCtrl.setRouteMode(ActGpsCtrl.this, true);
                            }
                        }
                    }
            );
            return;
        }
        // Without the cancel prompt, the over-limit path queues an exit with the maximum retry
        // count. Otherwise only isRouteMode is set.
        if (isOverLimit()) { //cancel returning
            queueExitCommand("退出返航", DroneProtocol2.Command.ExitTurnBack, droneCtrl.buildExitTurnBack(commandListener));
            return;
        }
        isRouteMode = true;
    }

    @Override
    public void onDroneUpdate(SdCardCommander.UpdateInfo info) {
        SdCardCommander.ProtocolType type = info.protocol;
        FrgmGpsCtrl fragment = this.gpsFragment;
        if (fragment != null) {
            fragment.onSpeedChange(type);
        }
    }

    public final void updateInfoBar(String remaining, String recordTime, String rcState, String gpsState) {
        // A null or empty argument keeps the previous text, which starts as "N/A". Passing nothing
        // therefore redraws the last known values.
        if (!TextUtils.isEmpty(remaining)) distanceText2 = remaining;
        if (!TextUtils.isEmpty(recordTime)) deviceName = recordTime;
        if (!TextUtils.isEmpty(rcState)) speedText = rcState;
        // %-7s left-aligns each value and pads it to at least seven characters, so "12m" becomes
        // "12m" plus four spaces. Longer values are not cut. indexOf takes the first match, so the
        // values must not contain label text.
        String fullText = String.format(Locale.ENGLISH,"D:%-7s H:%-7s H.S:%-7s"
                ,distanceText2 ,deviceName ,speedText);
        SpannableStringBuilder sb = new SpannableStringBuilder(fullText) ;
        // The end offsets are exclusive, so only the letters before each colon are bold: "D" is 0
        // to 1, "H" is one character, and "H.S" is three. The colons stay regular.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, fullText.indexOf("D:") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf("H:"), fullText.indexOf("H:") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf("H.S:"), fullText.indexOf("H.S:") + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        infoText.setText(sb);
    }

    @Override
    public void setLockState(boolean isLocked) {
        showConfirmPopup(
                com.mjx.holystone.R.mipmap.tipunlock_b_icon,
                getString(com.mjx.holystone.R.string.confirm_view_unlock_tip1),
                getString(com.mjx.holystone.R.string.confirm_view_unlock_tip2),
                getString(com.mjx.holystone.R.string.confirm_view_unlock_slider),
                null,
                null,
                0,
                new lxConfirmView.OnActionListener() {
                    @Override
                    public void onAction(lxConfirmView view, int which) {
                        ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                        // The lock icon is set only on a non-zero choice and when a fragment
                        // exists.
                        if (which != 0 && ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                            ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setLockIcon(true);
                        }
                    }
                }
        );
    }

    @Override
    public void onEisToggled(lxSettingViewHy1 view, boolean isEnable) {
        int ret = deviceManager.sendSetting(CameraBase.ChannelEvent.eStEis, isEnable);
        String.format(Locale.ENGLISH,"EIS开关设置:0x%08x  %d", ret, (isEnable ? 1 : 0));
    }

    // Queues a command for the background sender with the default timeout
    public final void queueCommand(String name, int count, Object obj, byte[] bytes) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.update(count, QueueItem.DEFAULT_TIMEOUT, name, bytes, null);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void updateInfoBarCompact(String distance, String height, String speed, String extra) {
        if (!TextUtils.isEmpty(distance)) distanceText2 = distance;
        if (!TextUtils.isEmpty(height)) deviceName = height;
        if (!TextUtils.isEmpty(speed)) speedText = speed;
        String fullText = String.format(Locale.ENGLISH, "D %-7s H %-7s HS %-7s", distanceText2, deviceName, speedText);
        SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
        int distanceLabel = fullText.indexOf("D ");
        int distanceValue = distanceLabel + 2;
        int heightLabel = fullText.indexOf("H ");
        int heightValue = heightLabel + 2;
        int speedLabel = fullText.indexOf("HS ");
        int speedValue = speedLabel + 3;
        // labels are drawn smaller and grey, values at normal size
        sb.setSpan(new RelativeSizeSpan(0.6F), distanceLabel, distanceValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Each value span runs from the end of its label to the start of the next label, so the
        // padding spaces get the value size. Example: with "D 12m     H 3m      HS 1.0", the
        // distance value runs from 2 to 12.
        sb.setSpan(new RelativeSizeSpan(1.0F), distanceValue, heightLabel, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.6F), heightLabel, heightValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.0F), heightValue, speedLabel, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.6F), speedLabel, speedValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.0F), speedValue, fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // -6710887 is the ARGB int 0xFF999999, an opaque grey. Only the label ranges are coloured.
        sb.setSpan(new ForegroundColorSpan(-6710887), distanceLabel, distanceValue, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(-6710887), heightLabel, heightValue, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(-6710887), speedLabel, speedValue, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        infoText.setText(sb);
    }

    @Override
    public void onFunctionMenu(boolean enh) {
        // With a fragment present, this only leaves follow, point or headless mode and never opens
        // the mode window. The mode window opens when enh is false or no fragment exists.
        if (enh) {
            FrgmGpsCtrl fragment = this.gpsFragment;
            if (fragment != null) {
                FrgmGpsCtrl.FollowMode model = fragment.getFollowState();
                if (model == FrgmGpsCtrl.FollowMode.Follow) {
                    exitFollowMode(null);
                    return;
                }
                if (model == FrgmGpsCtrl.FollowMode.Point) {
                    onExitCircleClick(null);
                    return;
                }
                if (gpsReady && deviceManager.isConnected()) {
                    exitHeadlessMode(null);
                }
                return;
            }
        }
        showModeSelectWindow();
    }

    @Override
    public void stopDelayRecord() {
        stopDelayPhoto();
    }

    /**
     * This is the same as the callback-free overload, but the callback is stored in the item.
     */
    public final void queueCommand(String name, int count, Object obj, byte[] bytes, ResultCallback cbk) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.update(count, QueueItem.DEFAULT_TIMEOUT, name, bytes, cbk);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showCalibrationPopup(int iconRes, String title, String tip, lxCalibrationView.CalibrationCallback callback) {
        // Without a calibration anchor nothing is shown, and the callback is never reached.
        if (anchorView == null) {
            return;
        }
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxCalibrationView view = new lxCalibrationView(this);
        group.addView(view);
        view.setContentWithCallback(iconRes, title, tip, callback);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        // The height is half the screen and the width is twice the height. Example: a 1080 px tall
        // screen gives 540x1080.
        float popupHeight = 0.5F * screenHeight;
        float popupWidth = 1000.0F * popupHeight / 500.0F;
        AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, view);
        (calibPopup = new PopupWindow(group, (int) popupWidth, (int) popupHeight))
                .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        // Focusable plus outside-touchable lets an outside touch or the back key dismiss the
        // popup, which runs the dismiss listener.
        calibPopup.setFocusable(true);
        calibPopup.setOutsideTouchable(true);
        calibPopup.update();
        calibPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {}
        });
        // Offsets are measured from the anchor's bottom-left corner. They centre the popup only
        // when that corner is the screen's bottom-left. Example: on a 2400x1080 screen with a
        // 1080x540 popup, x = 660 and y = -1080 + 270 = -810.
        calibPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.applyWindowStyle(getWindow());
    }

    @Override
    public void onSliderChanged(lxSettingViewHy1 view, lx2ImgSlider slider, lx2ImgSlider.Action mode) {
        // The slider value is truncated toward zero by the int cast.
        deviceManager.setSliderValue((int) slider.value);
    }

    public void onOldSettingChanged2(lxSettingViewOld view, int item) {

    }

    /**
     * The count is always QueueItem.MAX_RETRIES, whatever the command.
     */
    public final void queueExitCommand(String name, Object obj, byte[] bytes) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.update(QueueItem.MAX_RETRIES, QueueItem.DEFAULT_TIMEOUT, name, bytes, null);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showConfirmPopup(int iconRes, String tip1, String tip2, String slider, String bottomLeft,
                                       String bottomRight, int bottomIconRes, lxConfirmView.OnActionListener listener) {
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxConfirmView view = new lxConfirmView(this);
        group.addView(view);
        view.show(iconRes, tip1, tip2, slider, bottomLeft, bottomRight, bottomIconRes);
        view.setCallback(listener);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        // The height is 60% of the screen, capped at 600 px, and the width follows a 1000:550
        // ratio. Example: a 1080 px tall screen gives 600x1090.
        float popupHeight = Math.min(0.6F * screenHeight, 600.0F);
        float popupWidth = 1000.0F * popupHeight / 550.0F;
        AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, view);
        (confirmPopup = new PopupWindow(group, (int) popupWidth, (int) popupHeight))
                .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        confirmPopup.setFocusable(true);
        confirmPopup.setOutsideTouchable(true);
        confirmPopup.update();
        confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ActGpsCtrl.needsReset(ActGpsCtrl.this)) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.applyWindowStyle(getWindow());
    }

    @Override
    public void onFilterChanged(lxSettingView view, CameraBase.ChannelEvent event, float value) {
        int ret = deviceManager.sendSetting(event, value);
        String.format(Locale.ENGLISH,"滤镜设置EIS:0x%08x  %s  %.1f", ret, event, value);
    }

    /**
     * The callback is passed as null.
     */
    public final void queueTimedCommand(String name, long time, int count, Object obj, byte[] bytes) {
        queueTimedCommand(name, time, count, obj, bytes, null);
    }

    public final void showCtrlPointPopup(lxConfirmView.OnActionListener listener) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        boolean isGerman = "de".equals(getString(com.mjx.holystone.R.string.help_language));
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        float popupHeight = Math.min(0.6F * screenHeight, 600.0F);
        // German text gets a 2:1 width, other languages 980:600. Both are capped at 90% of the
        // screen width, and the height is not reduced when the cap applies.
        float popupWidth = Math.min(isGerman ? popupHeight * 2.0F : 980.0F * popupHeight / 600.0F, 0.9F * screenWidth);
        float topHeight = 0.28F * popupHeight;
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxConfirmView view = new lxConfirmView(this);
        group.addView(view);
        String tip = getString(com.mjx.holystone.R.string.confirm_view_ctrl_point_tip2);
        SpannableString tipText = new SpannableString(tip);
        int lineBreak = tip.indexOf("\n");
        // text after the line break is shown in red
        tipText.setSpan(new ForegroundColorSpan(-65536), lineBreak, tipText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        int[] icons = {com.mjx.holystone.R.mipmap.ctrl_s_icon, com.mjx.holystone.R.mipmap.tipsappctl_s_icon};
        String bottom = getString(com.mjx.holystone.R.string.confirm_view_ctrl_botm);
        SpannableString bottomText = new SpannableString(bottom);
        // topHeight is 0.28 of the height, so the icon size is (1 - 0.84) / 2 = 0.08 of the popup
        // height. Example: height 600 gives (600 - 168 - 336) * 0.5 = 48 px.
        float iconSize = (popupHeight - topHeight - topHeight * 2.0F) * 0.5F;
        // the placeholders *1 and *2 are replaced by icons
        for (int i = 0; i < 2; i++) {
            String mark = String.format(Locale.ENGLISH, "*%d", i + 1);
            // The bottom string must contain both "*1" and "*2". A missing mark gives -1 here and
            // setSpan fails. Each bitmap span covers the two mark characters.
            int markIndex = bottom.indexOf(mark);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icons[i]);
            int size = (int) iconSize;
            Bitmap scaled = IconSpan.scaleBitmap(bitmap, size, size);
            bottomText.setSpan(new IconSpan(this, scaled), markIndex, mark.length() + markIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        view.showWithSpan(com.mjx.holystone.R.mipmap.tipsappctl_rl_top,
                getString(com.mjx.holystone.R.string.confirm_view_ctrl_point_tip1), tipText,
                getString(com.mjx.holystone.R.string.confirm_view_ctrl_point_slider), bottomText, listener);
        AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, view);
        (confirmPopup = new PopupWindow(group, (int) popupWidth, (int) popupHeight))
                .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        confirmPopup.setFocusable(true);
        confirmPopup.setOutsideTouchable(true);
        confirmPopup.update();
        confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ActGpsCtrl.needsReset(ActGpsCtrl.this)) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.applyWindowStyle(getWindow());
    }

    @Override
    public long onSensorCheck(lxFlySetView view, int type) {
        // The name is only a label for the queued items. Unknown types get "<type>.null" and are
        // rejected in the over-limit branch.
        String name;
        if (type == 0) {
            name = "地磁校准";
        } else if (type == 1) {
            name = "陀螺仪校准";
        } else if (type == 2) {
            name = "云台校准";
        } else {
            name = type + ".null";
        }
        // canCalibrate is checked before anything changes. Only after it passes does a compass
        // request clear activePointer, even if a later check rejects the request.
        if (!checkConnected()) {
            return 0L;
        }
        if (type == 0) {
            activePointer = -1;
        }
        if (isOverLimit()) {
            if (droneCtrl.gpsInfo.hasStatus2Bits7And3()) {
                return 0L;
            }
            // Type 2 sends command byte 32 five times and then 0 three times. Types 0 and 1 send 4
            // twice or 2 four times, then 0 five times. The zero command is always added after the
            // calibration command.
            if (type != 0 && type != 1) {
                if (type != 2) {
                    return 0L;
                }
                DroneProtocol2.Command command = DroneProtocol2.Command.SetCmd;
                queueCommand(name, 5, command, droneCtrl.buildCmd((byte) 32, commandListener));
                queueCommand(name, 3, command, droneCtrl.buildCmd((byte) 0, commandListener));
            } else {
                // Compass and gyro calibration require the standby-unlocked state. Otherwise a
                // toast is shown and 0 is returned.
                if (!droneCtrl.gpsInfo.isIdleMode()) {
                    AppUtils.showToast(this, getString(com.mjx.holystone.R.string.set_tip_KeepStandbyUnlocked));
                    return 0L;
                }
                int count = type == 0 ? 2 : 4;
                DroneProtocol2.Command command = DroneProtocol2.Command.SetCmd;
                queueCommand(name, count, command, droneCtrl.buildCmd(type == 0 ? (byte) 4 : (byte) 2, commandListener));
                queueCommand(name, 5, command, droneCtrl.buildCmd((byte) 0, commandListener));
            }
        } else {
            // This path queues nothing and only sets the request flags. Any other type clears both
            // flags. The full send time is still returned.
            if (!droneState.isCalibrated()) {
                return 0L;
            }
            compassCalibRequested = type == 0;
            gyroCalibRequested = type == 1;
        }
        // time the queued commands need to be sent
        return QueueItem.DEFAULT_TIMEOUT * QueueItem.MAX_RETRIES + 100;
    }

    @Override
    public void onDroneStateChanged(CameraBase state, CameraBase.ChannelConfig cbk) {
        // A null state is ignored completely. droneState2 and gpsEnabled are not touched.
        if (state != null) {
            Objects.toString(state.getName());
            if (cbk == CameraBase.ChannelConfig.Ed) {
                droneCtrl.gpsInfo.setFlightMode((byte) 0);
                state.resetState();
                updateSettingVisibility(false);
                syncFragmentValue();
                configStore.reload();
                onSetPtzViewVisibility(isModeActive(ViewMode.Play));
                // All four setting views must already exist when an Ed event arrives. They start
                // as null and are dereferenced here.
                settingView.setDeviceInfo(state.getModel(), state.getVersion());
                settingView2.setDeviceInfo(state.getModel(), state.getVersion());
                settingViewHy0.setDeviceInfo(state.getModel(), state.getVersion());
                settingViewHy1.setDeviceInfo(state.getModel(), state.getVersion());
                FrgmGpsCtrl fragment = this.gpsFragment;
                if (fragment != null) {
                    fragment.showTakeoff(deviceManager.supportsAppCtrl());
                }
            } else if (cbk == CameraBase.ChannelConfig.Dis) {
                // A disconnect sets retryCount2 to -1.
                retryCount2 = -1;
                resetFragmentState();
            }
            if (cbk == CameraBase.ChannelConfig.Ed || cbk == CameraBase.ChannelConfig.Dis) {
                updateTopBar(0);
                refreshDroneInfo();
            }
            // droneState2 holds the last channel state seen. The fragment is refreshed only when
            // it changes, and gpsEnabled is set on every change.
            if (droneState2 != cbk) {
                droneState2 = cbk;
                gpsEnabled = true;
                if (droneState2 == CameraBase.ChannelConfig.Dis) {
                    FrgmBasic fragment = this.gpsFragment;
                    if (fragment != null && fragment.isActive()) {
                        gpsFragment.setVideoRecording(false, 3);
                    }
                }
                FrgmBasic fragment = this.gpsFragment;
                if (fragment != null && fragment.isActive()) {
                    gpsFragment.resetAll();
                }
            }
        }
    }

    /**
     * Like queueCommand, but uses the given time instead of QueueItem.DEFAULT_TIMEOUT.
     */
    public final void queueTimedCommand(String name, long time, int count, Object obj, byte[] bytes, ResultCallback cbk) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.update(count, time, name, bytes, cbk);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showCtrlSetPopup(lxCtrlSetView.ModeListener callback) {
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxCtrlSetView view = new lxCtrlSetView(this);
        group.addView(view);
        view.listener = callback;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        float popupHeight = Math.min(screenHeight * 0.8F, 800.0F);
        // The popup keeps a 1560:915 aspect ratio. If the width reaches the screen width, the
        // width becomes 80% of the screen and the height is recomputed. Example: a 1000x800 screen
        // gives height 640 and width 1091, so the result becomes 800x469.
        float popupWidth = popupHeight * 1560.0F / 915.0F;
        if (popupWidth >= screenWidth) {
            popupWidth = screenWidth * 0.8F;
            popupHeight = 915.0F * popupWidth / 1560.0F;
        }
        AppUtils.setViewFrame(0.0F, 0.0F, popupWidth, popupHeight, view);
        (confirmPopup = new PopupWindow(group, (int) popupWidth, (int) popupHeight))
                .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        confirmPopup.setFocusable(true);
        confirmPopup.setOutsideTouchable(true);
        confirmPopup.update();
        confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ActGpsCtrl.needsReset(ActGpsCtrl.this)) {
                    ActGpsCtrl.setDelayOpen(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.applyWindowStyle(getWindow());
    }

    public static final String KEY_MIRROR_STATE = "eMirrorStateKey";
    public static final boolean DEBUG_FLAG = false;
    /**
     * Locale.ENGLISH keeps ASCII digits whatever the device locale. The pattern gives 17 digits
     * with no separators.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    public lxBtn optionBtn;
    public boolean exiting = false;
    public DeviceSession deviceSession = null;
    public boolean firstResume = true;
    public boolean showTips = true;
    public SdCardCommander commander = SdCardCommander.getInstance();
    public final DroneProtocol droneProtocol = new DroneProtocol();
    public ViewGroup rootLayout = null;
    public ViewGroup ctrlLayout = null;
    public lxSettingViewOld settingViewOld = null;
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
    public DeviceLink.State linkState;
    public boolean linked;
    public int screenWidth;
    public int screenHeight;
    public int[] location;
    public boolean lockOn;
    public boolean holdOn;
    public int routeCount;
    public boolean routeOn;
    public boolean landing;
    public boolean takingOff;
    public lxVTextBtn1.OnSelectListener selectListener;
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
                if (getDeviceManager(ActGpsCtrl.this) != null && getDeviceManager(ActGpsCtrl.this).isReady()
                        && now - frameTime > 500L && getGpsFragment(ActGpsCtrl.this) != null
                        && getGpsFragment(ActGpsCtrl.this).isAdded()) {
                    if (getSettingView2(ActGpsCtrl.this) != null) {
                        // The views are touched only from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSettingView2(ActGpsCtrl.this).setRecordState(getDeviceManager(ActGpsCtrl.this).hasVideoSource() && getDeviceManager(ActGpsCtrl.this).isRecordingActive(), true);
                                getSettingViewHy1(ActGpsCtrl.this).updateChannelStatus(getDeviceManager(ActGpsCtrl.this).getChannelStatus());
                            }
                        });
                    }
                    frameTime = now;
                }
            }
        }
    }

    public com.velneRia.VelneRiaHelper viewHelper = com.velneRia.VelneRiaHelper.getInstance();
    public boolean locked;
    public boolean overlayShown;


    public lxHTextBtn hTextBtn;
    public float zoomOffset = 0.0F;
    public int lastRemoteMode = -1;
    public boolean showMore = false;
    public Bitmap cachedSnapshot = null;
    public long lastSnapshotTime = 0L;
    public String realName;
    public int controlSpeed;
    public String statusSrc;
    public int count;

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

    // ===== accessors and methods that the parts call, written for the merge =====
    public boolean sendLocation, settingReady, settingAcked, checkActive, offline, timeoutActive;

    public static SdCardCommander getDeviceManager(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.deviceManager;
    }

    public static DroneProtocol2 getProtocol2(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.droneCtrl;
    }

    public static FrgmGpsCtrl getGpsFragment(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.gpsFragment;
    }

    public static lxSettingViewOld getSettingView2(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingView2;
    }

    public static ConfigStore getConfigStore(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.configStore;
    }

    public static DroneProtocol2.CommandCallback getCommandListener(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.commandListener;
    }

    public static BackgroundThread getBackgroundThread(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.backgroundThread;
    }

    public static PopupWindow getPopupWindow(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.popup;
    }

    public static PopupWindow getConfirmPopup(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.confirmPopup;
    }

    public static PopupWindow getModePopup(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.headlessPopup;
    }

    public static PopupWindow getCalibPopup(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.calibPopup;
    }

    public static lxGesture getGesture(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.gestureDetector;
    }

    public static Runnable getGestureTask(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.pendingTask;
    }

    public static Handler getHandler(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.uiHandler;
    }

    public static int[] getSampleBuffer(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.gridValues;
    }

    public static int getSampleIndex(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.bufIndex;
    }

    public static lxBtn getCloseButton(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.closeButton;
    }

    public static lxBtn getCtrlButton(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.ctrlBtn;
    }

    public static lxBtn getActionButton(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.actionBtn;
    }

    public static TrackMode getCtrlMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.ctrlMode;
    }

    public static int getDebugMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.mDebugMode;
    }

    public static void setDebugMode(ActGpsCtrl actGpsCtrl, int mode) {
        actGpsCtrl.mDebugMode = mode;
    }

    public static TextView getDebugText(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.hintText;
    }

    public static TextView getScaleTipText(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.headingText;
    }

    public static TextView getScaleValueText(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.coordText;
    }

    public static void showScaleTip(ActGpsCtrl actGpsCtrl, boolean show) {
        actGpsCtrl.compassPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static lxPathView getPathView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.pathView;
    }

    public static MapScaleView getScaleView(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.scaleView;
    }

    public static boolean isModeActiveOf(ActGpsCtrl actGpsCtrl, ViewMode mode) {
        return actGpsCtrl.isModeActive(mode);
    }

    public static boolean isCloseModeOn(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.closeMode;
    }

    public static void setCloseRequested(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.closeMode = z;
    }

    // Refreshes the controls for the current close mode, as the control dialog does after it.
    public static void refreshState(ActGpsCtrl actGpsCtrl) {
        actGpsCtrl.refreshState(actGpsCtrl.closeMode);
    }

    public static boolean isCircleActive(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.circleActive;
    }

    public static void setCircleActive(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.circleActive = z;
    }

    // Set while a mode confirm view is open.
    public static boolean needsReset(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.dialogVisible;
    }

    public static void setDelayOpen(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.dialogVisible = z;
    }

    // Headless mode is shown as on while gpsReady is set; exitHeadlessMode clears it.
    public static void setLockState(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.gpsReady = z;
    }

    public static boolean isHeadlessMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.actionPending;
    }

    public static void setNoHeadPending(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.actionPending = z;
    }

    // The phone's own GPS fix, checked last before a GPS flight starts.
    public static void setPhoneGpsValid(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.headlessActive = z;
    }

    // Stays set until the first phone fix has centred the map.
    public static boolean isMirrorOn(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.needInit;
    }

    public static void setMirrorOn(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.needInit = z;
    }

    public static boolean isTrackRecording(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.flyStarted;
    }

    public static VelneRiaHelper.AircraftState getAircraftState(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.aircraftState;
    }

    // exitFollowMode clears this flag again.
    public static void setFollowConfirmed(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.cruiseMode = z;
    }

    public static void setSendLocation(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.sendLocation = z;
    }

    public static boolean isFollowing(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.hasPendingUpload;
    }

    public static boolean isLocked(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isLocked;
    }

    public static void setLocked(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.isLocked = z;
    }

    public static void setRouteMode(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.isRouteMode = z;
    }

    public static boolean isFenceEnabled(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.hasFence;
    }

    public static void setFenceEnabled(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.hasFence = z;
    }

    public static boolean isFenceSynced(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.fenceSet;
    }

    // Fence settings waiting to be sent (and answered) on the HyGps link.
    public static boolean isAutoActive(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingReady;
    }

    public static void setSettingReady(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.settingReady = z;
    }

    // Fence read-back waiting for its answer.
    public static boolean isSettingAcked(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.settingAcked;
    }

    public static void setSettingAcked(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.settingAcked = z;
    }

    public static boolean isCheckActive(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.checkActive;
    }

    public static void setCheckActive(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.checkActive = z;
    }

    public static boolean isOffline(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.offline;
    }

    public static void setOffline(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.offline = z;
    }

    public static boolean isTimeoutActive(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.timeoutActive;
    }

    public static void setTimeoutActive(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.timeoutActive = z;
    }

    public static void setWaiting(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.exitFollowFlag = z;
    }

    public static int getFlightMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.flightMode;
    }

    // The route upload keeps the last answered point in cameraMode, the next index in mapZoom and
    // its state (1 sending, 2 done) in mapType.
    public static int getLastFlyingFlag(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.cameraMode;
    }

    public static int getRouteIndex(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.mapZoom;
    }

    public static int getRouteStatus(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.mapType;
    }

    // A span in ms during which the GPS resend waits (route upload, entering cruise).
    public static long getRecordStartTime(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.lastCommandTime;
    }

    public static void setRecordStartTime(ActGpsCtrl actGpsCtrl, long j) {
        actGpsCtrl.lastCommandTime = j;
    }

    public static boolean isOverlayShown(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isOverlayShown;
    }

    public static boolean hasErrors(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.errorCount != 0;
    }

    public static void setCruiseState(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.cruiseStatus = z;
    }

    public static boolean isRecording(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.isRecording;
    }

    public static void setRecordingState(ActGpsCtrl actGpsCtrl, boolean z) {
        actGpsCtrl.isRecording = z;
    }

    public static boolean isHoldMode(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.holdOn;
    }

    // The GPS level sent with the phone position.
    public static void setRssi(ActGpsCtrl actGpsCtrl, int level) {
        actGpsCtrl.lastGpsLevel = level;
    }

    public static int getBufferCount(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.lastGpsLevel;
    }

    // The last frame sent, shown in the debug text.
    public static void showMessage(ActGpsCtrl actGpsCtrl, String message) {
        actGpsCtrl.lastMessage = message;
    }

    public static String getDebugInfo(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.lastMessage;
    }

    public static lxAVPlayer.Ste getPlayerState(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.playerState;
    }

    public static String getDeviceName(ActGpsCtrl actGpsCtrl) {
        return actGpsCtrl.deviceName2;
    }

    /**
     * The answer to the route upload: the loader goes, the GPS resend no longer waits, and a tip
     * tells whether the points were taken. Once they are, the user confirms the start of the
     * cruise (SetCruise).
     */
    public static void handleUpCruise(ActGpsCtrl actGpsCtrl, boolean success) {
        actGpsCtrl.getLoadView().hide();
        actGpsCtrl.lastCommandTime = 0L;
        AppUtils.showToast(actGpsCtrl, actGpsCtrl.getString(success ? R.string.set_tip_Ok : R.string.set_tip_SubmitPointErr));
        if (success) {
            actGpsCtrl.showPointConfirm(true);
        }
    }

    /**
     * Takes a photo of the video. A request that came from the aircraft or its remote
     * (fromDevice) also makes an LGC or SSD camera with a usable card take its own photo.
     */
    public final boolean syncFlyState(boolean fromDevice) {
        if (requestStoragePermission(true) != 1) {
            return false;
        }
        if (AppUtils.getStorageState(this, 0) == 1) {
            AppUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
            return false;
        }
        if (!deviceManager.isConnected() || !deviceManager.isReady()) {
            AppUtils.showToast(this, getString(R.string.plsConnect));
            return false;
        }
        String dir = FileUtils.getDirPath(this, "HolyStone PIC");
        FileUtils.mkdirs(dir);
        String path = new File(dir, timeFormat.format(new Date()) + ".jpg").getAbsolutePath();
        // screenCenter holds the size of the last frame; photos are at least 720 on the short side.
        Point size = deviceManager.getCaptureSize((int) screenCenter.x, (int) screenCenter.y, true, true);
        if (Math.min(size.x, size.y) < 720) {
            size = size.x > size.y ? new Point(1280, 720) : new Point(720, 1280);
        }
        eglView.snapshot(size.x, size.y, 1, path);
        if (fromDevice && (deviceManager.isLgcMode() || deviceManager.isSsdMode()) && hasSdCard()) {
            deviceManager.takePhoto(1);
        }
        lxApplication.postEvent(0, 0);
        AppUtils.showToast(this, getString(R.string.actctrl_snapshot));
        return true;
    }

    public final void startStatusThread() {
        stopStatusThread();
        statusThread = new StatusThread();
        statusThread.start();
    }

    public final void stopStatusThread() {
        if (statusThread != null) {
            statusThread.stopRequested = true;
            statusThread.interrupt();
            statusThread = null;
        }
    }

    // The gimbal slider belongs to the video view.
    public final void onSetPtzViewVisibility(boolean show) {
        if (gpsFragment != null) {
            gpsFragment.setPtzVisible(show);
        }
    }

    // The gimbal panel takes input only while the aircraft is on the ground.
    public final void setPtzEnabled(boolean onGround) {
        if (ptzView != null) {
            ptzView.setEnabled(onGround);
        }
    }

    public final void setExtendMode(boolean show) {
        if (gpsFragment != null) {
            gpsFragment.hideLamp(show);
        }
    }

    // Level 2 is a weak remote-control signal; 0 means the signal is good again.
    public final void showWindWarning(int level) {
        if (level == 2) {
            AppUtils.showToast(this, getString(R.string.bar_state_ctrlLowSingle));
        }
    }

    // A finished calibration, or a closed device, ends the calibration tip.
    public final void updateCalibState(boolean done) {
        updateCalibTip(0);
        if (done) {
            AppUtils.showToast(this, getString(R.string.set_tip_Ok));
        }
    }

    public final void updateReturnButton() {
        if (gpsFragment != null) {
            gpsFragment.setGoHomeSel(lastReturnHome == 1);
        }
    }

    // Out of fly mode the report window closes; the next flight opens a new one.
    public final void stopFlyTimer() {
        flyReportTime = 0L;
    }

    // The takeoff button shows landing while the aircraft is off the ground.
    public final void updateFlyVisibility(boolean onGround) {
        if (gpsFragment != null) {
            gpsFragment.setTakeoffSel(!onGround);
        }
    }

    // A photo or record request from the aircraft's remote.
    @Override
    public void onDroneRequestPhoto(CameraBase camera) {
        syncFlyState(false);
    }

    @Override
    public void onDroneRequestRecord(CameraBase camera) {
        if (gpsFragment != null) {
            gpsFragment.toggleVideoRecording(2);
        }
    }

    // ===== BackgroundThread: ActGpsCtrl.16.java (loop), .15.java (queue, tick) and .14.java (HyGps cycle, its tick as runCycle) =====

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
        /**
         * Starts at -1 so the first pass sees a size change even for an empty queue and stamps the
         * head item's start time.
         */
        public int lastIndex = -1;
        public int default2 = 3;
        public long lastCheckTime = 0L;
        public long lastAltTime = 0L;
        public long lastStatusTime = 0L;
        public long lastMirrorCheck = 0L;
        public long lastHoldTime = 0L;
        /**
         * Holds the send interval of the last serviced item and gates the next queue pass. It
         * starts at 0, so the first tick services the queue at once.
         */
        public long lastCalibTime = 0L;
        // When the queue was last serviced (the run loop's 200 ms checks keep their own time).
        public long lastQueueTime = 0L;
        public long lastCompassTime = 0L;
        public long lastDelayTime = 0L;
        public long lastOnlineTime = 0L;
        public long lastFenceTime = 0L;
        public byte[] lastPayload = null;
        public long lastUpdateTime = 0L;
        public long lastDrawTime = 0L;
        public long lastLandTime = 0L;
        public final List<QueueItem> sendQueue = new ArrayList<>();
        public int curIndex = -1;
        public int retryCount = 3;
        public boolean running = true;
        public int lastCmd = -1;
        public int lastState = -1;
        public long lastPingTime = 0L;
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
                if (getGpsFragment(ActGpsCtrl.this) == null || getDeviceManager(ActGpsCtrl.this) == null) {
                    continue;
                }

                // Both conditions are needed because the checks below call into the fragment and
                // update its views.
                if (!getGpsFragment(ActGpsCtrl.this).isInitialized() || !getGpsFragment(ActGpsCtrl.this).isAdded()) {
                    continue;
                }

                final long current = System.currentTimeMillis();

                /// 手机存储状态
                if ((current - lastFrameTime) > 1000) {
                    lastFrameTime = current;
                    // Any getStorageState result other than 1 counts as 0. Only the change to 1
                    // raises the toast.
                    final int storageStatus = AppUtils.getStorageState(ActGpsCtrl.this, 0) == 1 ? 1 : 0;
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
                                    if (getGpsFragment(ActGpsCtrl.this) != null && getGpsFragment(ActGpsCtrl.this).isRecording()) {
                                        getGpsFragment(ActGpsCtrl.this).setVideoRecording(false, 0);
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
                            CameraBase.ChannelStatus sds = getDeviceManager(ActGpsCtrl.this).getChannelStatus();
                            if (getGpsFragment(ActGpsCtrl.this) != null && getGpsFragment(ActGpsCtrl.this).isAdded()) {
                                getGpsFragment(ActGpsCtrl.this).updateSdInfo(sds);
                            }

                            // A null or invalid status counts as not full. Full also needs
                            // mounted, the full flag and a capacity above 0.
                            boolean sdFull = sds != null && sds.valid && sds.sdInserted && sds.full && sds.sdSize > 0;

                            if (sdFull != lastSdFullFlag) {
                                if (sdFull) {
                                    // If a tip is already showing, the flag stays unchanged, so
                                    // the next pass retries the full warning.
                                    if (!getCheckTipView(ActGpsCtrl.this).isShowing()) {
                                        // The flag is set only when the warning is actually shown.
                                        lastSdFullFlag = sdFull;
                                        getCheckTipView(ActGpsCtrl.this).show(getString(com.mjx.holystone.R.string.ctrlview_SdCarFullTip), 1, false, new lxCheckTipView.ResultListener() {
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
                    boolean enableMap = getDeviceManager(ActGpsCtrl.this).isFlightCtrlOnline();
                    int mapFlag = (enableMap ? 1 : 0);
                    if (lastMapFlag != mapFlag) {
                        lastMapFlag = mapFlag;
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateControls(isModeActiveOf(ActGpsCtrl.this, ViewMode.Map));
                            }
                        });
                    }

                    /// 参数面板
                    ActGpsCtrl.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getGpsFragment(ActGpsCtrl.this) != null && getGpsFragment(ActGpsCtrl.this).isAdded()) {
                                getGpsFragment(ActGpsCtrl.this).setParameterPanel(canShowFragmentBar());
                            }
                        }
                    });

                    boolean enablePlay = getDeviceManager(ActGpsCtrl.this).isConnected();
                    int playFlag = (enablePlay ? 1 : 0);
                    // Same change detection as the map flag. lastPlayFlag starts at -1, so the
                    // first pass always updates.
                    if (lastPlayFlag != playFlag) {
                        lastPlayFlag = playFlag;
                        ActGpsCtrl.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPlayMode(isModeActiveOf(ActGpsCtrl.this, ViewMode.Play));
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
                                maxDistance = getProtocol2(ActGpsCtrl.this).gpsInfo.getFenceDistance();
                                currentHeight = getProtocol2(ActGpsCtrl.this).gpsInfo.getAltitude();
                                describe = String.format(Locale.ENGLISH, "%s 飞控超时[Mjx]:%-4dms",
                                    getProtocol2(ActGpsCtrl.this).gpsInfo.toDisplayString(),
                                    getProtocol2(ActGpsCtrl.this).getElapsedSinceReceive());
                            }

                            String str2 = String.format(Locale.ENGLISH, "SDK:%s  连接:%s  Ply:%s  SSID:%s  %s\n%s",
                                getDeviceManager(ActGpsCtrl.this).getUpdateInfo(),
                                getDeviceManager(ActGpsCtrl.this).isConnected(),
                                getPlayerState(ActGpsCtrl.this),
                                AppUtils.getWifiSsid(ActGpsCtrl.this),
                                getDeviceManager(ActGpsCtrl.this).getDeviceInfo(),
                                getDebugInfo(ActGpsCtrl.this)
                            );
                            String deviceName = (getDeviceName(ActGpsCtrl.this) != null ? ("\n" + getDeviceName(ActGpsCtrl.this)) : "");

                            CoordinateUtils.GeoPoint home = getConfigStore(ActGpsCtrl.this).getHomePoint();
                            CoordinateUtils.GeoPoint plane = getConfigStore(ActGpsCtrl.this).getAircraftLocation();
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
                                    (float) CoordinateUtils.distanceBetween(home, plane),
                                    currentHeight,
                                    maxDistance
                                );
                            }

                            if (getGpsFragment(ActGpsCtrl.this) != null && getGpsFragment(ActGpsCtrl.this).isAdded()) {
                                getGpsFragment(ActGpsCtrl.this).setDebugText(describe + "  " + str2 + "\n" + deviceName + "  " + info);
                            }
                        }
                    });
                }


                // This runs only when getDeviceRefresh returns exactly 1. It is posted through the
                // handler rather than runOnUiThread.
                if (getDebugMode(ActGpsCtrl.this) == 1 && (current - lastRefreshTime) > 300) {
                    lastRefreshTime = current;
                    getHandler(ActGpsCtrl.this).post(new Runnable() {
                        @Override
                        public void run() {
                            refreshInfoText();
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

        public static List<QueueItem> getSendQueue(BackgroundThread thread) {
            return thread.queue;
        }

    // Works off the command queue, resends the GPS position and sends the periodic control frames.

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
            ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode();
            // Both states are forced on again on every tick while the GPS is locked without
            // errors.
            if (ActGpsCtrl.getGpsLocked(ActGpsCtrl.this) && !ActGpsCtrl.hasErrors(ActGpsCtrl.this)) {
                ActGpsCtrl.setCruiseState(ActGpsCtrl.this, true);
                ActGpsCtrl.setRecordingState(ActGpsCtrl.this, true);
            }
            boolean tracking = ActGpsCtrl.isTracking(ActGpsCtrl.this);
            String noMessage = null;
            // Sends the novice fence and orbit radius at most once a second
            if (tracking && ActGpsCtrl.getGpsLocked(ActGpsCtrl.this)
                    && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isFlightCtrlOnline()
                    && currentTimeMillis - lastFenceTime > 1000L) {
                lastFenceTime = currentTimeMillis;
                boolean novice = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isFlightCtrlOnline();
                ActGpsCtrl fenceCtrl = ActGpsCtrl.this;
                fenceCtrl.queueCountCommand("\u8bbe\u7f6e\u65b0\u624b \u56f4\u680f", 430L,
                        DroneProtocol2.Command.SetFence,
                        ActGpsCtrl.getProtocol2(fenceCtrl).buildFence((short) (novice ? 15 : 30),
                                (short) (novice ? 15 : 30), (byte) 15, null));
                ActGpsCtrl radiusCtrl = ActGpsCtrl.this;
                radiusCtrl.queueCountCommand("\u8bbe\u7f6e\u65b0\u624b \u73af\u7ed5\u534a\u5f84", 430L,
                        DroneProtocol2.Command.SetRadius,
                        ActGpsCtrl.getProtocol2(radiusCtrl).buildRadius((short) 5, new DroneProtocol2.CommandCallback() {
                    @Override
                    public void onResult(DroneProtocol2.Command command, boolean success, byte value) {
                        // Only a successful SetRadius result clears the recording state. A failed
                        // result leaves it set.
                        if (success && DroneProtocol2.Command.SetRadius == command) {
                            ActGpsCtrl.setRecordingState(ActGpsCtrl.this, false);
                        }
                    }
                }));
            }
            // The queue is serviced no more often than the interval of the item serviced last.
            if (currentTimeMillis - lastQueueTime >= lastCalibTime) {
                lastQueueTime = currentTimeMillis;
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
                            QueueItem.setElapsed(item, System.currentTimeMillis());
                        }
                    }
                    // These early returns leave tick() entirely, not just the queue step. On such
                    // passes no pulse or hold timeouts are applied and no control frames are sent.
                    if (item == null) {
                        if (ActGpsCtrl.isOverlayShown(ActGpsCtrl.this) || ActGpsCtrl.getRecordStartTime(ActGpsCtrl.this) > 0L
                                || ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode() == 6
                                || ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode() == 5) {
                            return;
                        }
                        byte state = ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode();
                        int noFixFlag = 3;
                        if (state == 3) {
                            return;
                        }
                        // Nothing queued: send the current GPS position instead
                        item = new QueueItem(QueueItem.Mode.Times, DroneProtocol2.Command.GPSInFo);
                        CoordinateUtils.GeoPoint point = ActGpsCtrl.getConfigStore(ActGpsCtrl.this).getHomePoint();
                        if (point == null) {
                            // A missing stored point falls back to a default point. The RSSI below
                            // is then 0 whenever that point reports itself unset.
                            point = new CoordinateUtils.GeoPoint();
                        }
                        // The RSSI is 0 in close mode unless the GPS state is 4 or mirroring is
                        // on. Otherwise it is 3 for a set point and 0 for an unset one.
                        if (ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this) && ActGpsCtrl.getProtocol2(ActGpsCtrl.this).gpsInfo.getFlightMode() != 4
                                && !ActGpsCtrl.isMirrorOn(ActGpsCtrl.this)) {
                            ActGpsCtrl.setRssi(ActGpsCtrl.this, 0);
                        } else {
                            ActGpsCtrl.setRssi(ActGpsCtrl.this, point.isEmpty() ? 0 : noFixFlag);
                        }
                        byte[] gpsData = ActGpsCtrl.getProtocol2(ActGpsCtrl.this).buildGpsInfo(point.longitude, point.latitude,
                                (byte) ActGpsCtrl.getBufferCount(ActGpsCtrl.this));
                        // A timeout of 0 means processTimed() never expires this item.
                        item.update(0L, QueueItem.DEFAULT_TIMEOUT, "GpsData", gpsData, null);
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
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.horizontal != 0) {
                if (currentTimeMillis - lastStatusTime > 300L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.horizontal = 0;
                }
            } else {
                // While the value is zero the timestamp follows the current time, so the 300 ms
                // are counted from the first tick that sees a nonzero value.
                lastStatusTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.mode == 1) {
                if (currentTimeMillis - lastMirrorCheck > 500L) {
                    // A held stage 1 advances to stage 2 after 500 ms rather than falling back to
                    // 0.
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.mode = 2;
                }
            } else {
                lastMirrorCheck = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.bitA) {
                if (currentTimeMillis - lastAltTime > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.bitA = false;
                }
            } else {
                lastAltTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.bitB) {
                if (currentTimeMillis - lastHoldTime > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.bitB = false;
                }
            } else {
                lastHoldTime = currentTimeMillis;
            }
            if (ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.hasCmd()) {
                if (currentTimeMillis - ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.cmdTime > 500L) {
                    ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.clearCmd();
                }
            } else {
                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.cmdTime = currentTimeMillis;
            }
            // Control frames go out at most every 200 ms while control is enabled.
            if (currentTimeMillis - lastFrameTime2 > 200L && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isControlEnabled()) {
                lastFrameTime2 = currentTimeMillis;
                float vertical;
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                    vertical = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getPtzPercent();
                } else {
                    // With no control fragment the value is 0.0, which gives a direction of -1
                    // below.
                    vertical = 0.0F;
                }
                ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState.vertical =
                        Math.abs(vertical - 0.5F) < 0.01F ? 0 : vertical > 0.5F ? 1 : -1;
                byte[] frame;
                // A visibility of 0 is View.VISIBLE. The PTZ frame is used while the container is
                // shown.
                if (ActGpsCtrl.getContainerLayout(ActGpsCtrl.this).getVisibility() == 0) {
                    frame = ActGpsCtrl.getProtocol2(ActGpsCtrl.this)
                            .buildPtzCmdBit(ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState,
                                    ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isRelayRc());
                } else {
                    frame = ActGpsCtrl.getProtocol2(ActGpsCtrl.this)
                            .buildPtzCmd(ActGpsCtrl.getProtocol2(ActGpsCtrl.this).ptzState,
                                    ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isRelayRc());
                }
                if (frame != null && frame.length > 0 && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this) != null) {
                    ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).send(frame);
                }
            }
            if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this) != null && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isControlEnabled()
                    && ActGpsCtrl.isCloseModeOn(ActGpsCtrl.this) && queue.size() == 0) {
                if (ActGpsCtrl.isRecording(ActGpsCtrl.this)) {
                    if (currentTimeMillis - lastCaptureTime > 500L) {
                        lastCaptureTime = currentTimeMillis;
                        ActGpsCtrl.setAutoAlign(ActGpsCtrl.this, false);
                    }
                } else {
                    lastCaptureTime = currentTimeMillis;
                }
                // A gap of at least 65 ms limits this to about 15 frames a second.
                if (currentTimeMillis - lastCompassTime >= 65L && ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                    lastCompassTime = currentTimeMillis;
                    byte[] frame = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).buildControlData(ActGpsCtrl.getProtocol2(ActGpsCtrl.this));
                    if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this) != null && frame != null) {
                        ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).send(frame);
                    }
                    // When no frame was built, the message shown is null.
                    ActGpsCtrl.showMessage(ActGpsCtrl.this, frame != null ? AppLog.dumpBytes(null, true, frame, frame.length) : noMessage);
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
                    if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this) != null) {
                        sent = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).send(item.data);
                    } else {
                        sent = -1;
                    }
                    // The routine GPS position resend has no callback and is kept out of the log,
                    // so only real commands are dumped after a successful send.
                    if (sent > 0 && (item.tag != DroneProtocol2.Command.GPSInFo || item.callback != null)) {
                        String message = String.format(Locale.ENGLISH, "\u53d1\u7801[%d] %s", Integer.valueOf(sent), item.description);
                        byte[] payload = item.data;
                        AppLog.dumpBytes(message, true, payload, payload.length);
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
            if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isReady() && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).getDeviceType() == 1) {
                float vertical = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getPtzPercent();
                System.currentTimeMillis();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).throttleStick = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getSecondYValue();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).yawStick = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getFirstXValue();
                // Pitch and roll are sent with their trim added.
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).pitchStick = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getPrimaryYValue()
                        + ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getPitchTrim();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).rollStick = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getSecondaryXValue()
                        + ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getRollTrim();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).throttleTrim = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).yawTrim = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).pitchTrim = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).rollTrim = 0.5F;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit0 = ActGpsCtrl.isFollowing(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte8Bit7 = ActGpsCtrl.isLocked(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit1 = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit2 = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit3 = ActGpsCtrl.isRouteMode(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit4 = ActGpsCtrl.isHoldMode(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit5 = ActGpsCtrl.isFenceEnabled(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit7 = ActGpsCtrl.isCircleActive(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte9Bit6 = true;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte8Bit4 = 1;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte8Bit5 = false;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).packedValueAt13 = 0;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bits4 = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).getSpeedLevel();
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte11Bit4 = 0;
                // Unlike the dead band in tick(), only exactly 0.5 gives 0 here. Any value above
                // gives 1 and any value below gives 2.
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bits6 = vertical > 0.5F ? 1 : vertical < 0.5F ? 2 : 0;
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bit0 = ActGpsCtrl.isOffline(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bit1 = ActGpsCtrl.needsReset(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bit2 = ActGpsCtrl.getActive(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).optionByte10Bit3 = ActGpsCtrl.isWaiting(ActGpsCtrl.this);
                ActGpsCtrl.getDroneState(ActGpsCtrl.this).packedValueAt11 = ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).ctrlMode;
                // For a new GpsPro with a code flag of 0, only a message is shown and no frame is
                // sent.
                if (ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).isLgcMode()
                        && ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).getAppCtrlState() == 0) {
                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                    ActGpsCtrl.showMessage(ctrl,
                            String.format(Locale.ENGLISH, "New GpsPro \u4e0d\u53d1\u7801:%d",
                            Integer.valueOf(ActGpsCtrl.getDeviceManager(ctrl).getAppCtrlState())));
                    return;
                }
                byte[] frame = ActGpsCtrl.getDroneState(ActGpsCtrl.this).buildControlPacket();
                if (frame != null) {
                    ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).send(frame);
                }
                if (frame != null) {
                    ActGpsCtrl.showMessage(ActGpsCtrl.this, AppLog.dumpBytes(null, true, frame, frame.length));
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
            if (QueueItem.getTimeout(item) != 0L && currentTimeMillis - QueueItem.getElapsed(item) > QueueItem.getTimeout(item)) {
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
                item.update(count, QueueItem.DEFAULT_TIMEOUT, description, data, null);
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
                item.update(timeout, QueueItem.DEFAULT_TIMEOUT, description, data, null);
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

    /**
     * Periodic sender. Each call to tick compares the clock with the due times below and sends the
     * packets that are due.
     */

        // One pass of the send loop: clears flags that stayed set too long and sends the packets that are due.
        public final void runCycle() {
            long now = System.currentTimeMillis();
            if (!isFollowing(ActGpsCtrl.this)) {
                BackgroundThread.this.followTime = now;
            } else if (now - BackgroundThread.this.followTime > 1200) {
                setFollowing(ActGpsCtrl.this, false);
            }
            if (!isLocked(ActGpsCtrl.this)) {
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
            if (isAutoActive(ActGpsCtrl.this) && getDeviceManager(ActGpsCtrl.this).isFlightCtrlOnline() && now - BackgroundThread.this.fenceSetTime > 300) {
                BackgroundThread.this.fenceSetTime = now;
                boolean unit = getDeviceManager(ActGpsCtrl.this).isFlightCtrlOnline();
                int dynamic = getFlySetView(ActGpsCtrl.this).isLimitDOn() ? 1 : 0;
                float height = getFlySetView(ActGpsCtrl.this).getReturnValue(false);
                // When active, both speed limits ignore the setting view: 15 in metric units and
                // 30 otherwise. When inactive, the view's values are sent.
                float hSpeed = getActive(ActGpsCtrl.this) ? unit ? 15 : 30 : getFlySetView(ActGpsCtrl.this).getAltitudeValue(false);
                float vSpeed = getActive(ActGpsCtrl.this) ? (float) (unit ? 15 : 30)
                        : getFlySetView(ActGpsCtrl.this).getDistanceValue(false);
                float distance = getFlySetView(ActGpsCtrl.this).getRadiusValue(false);
                byte[] bytes = getDroneState(ActGpsCtrl.this).buildFlyInfoPacket(null, height, distance, dynamic, 0.0f, hSpeed, vSpeed, new DroneProtocol.FlyInfoCallback() {
                    @Override
                    public void onFlyInfo(DroneProtocol packet) {
                        setSettingReady(ActGpsCtrl.this, false);
                        AppLog.info("ActGpsCtrl", "设置围栏回复: 高度:%.1f  距离:%.1f", getDroneState(ActGpsCtrl.this).getMaxHeight(), getDroneState(ActGpsCtrl.this).getMaxDistance());
                    }
                });
                getDeviceManager(ActGpsCtrl.this).send(bytes);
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
                            setSettingAcked(ActGpsCtrl.this, true);
                            setSettingReady(ActGpsCtrl.this, true);
                        }
                        AppLog.info("ActGpsCtrl", "获取围栏回复: 高度:%.1f  距离:%.1f", getDroneState(ActGpsCtrl.this).getMaxHeight(), getDroneState(ActGpsCtrl.this).getMaxDistance());
                    }
                });
                getDeviceManager(ActGpsCtrl.this).send(bytes2);
            }

            // The switch packet is sent every 120 ms regardless of any flag.
            if (now - BackgroundThread.this.switchTime > 120) {
                BackgroundThread.this.switchTime = now;
                byte[] bytes3 = getDroneState(ActGpsCtrl.this).buildSwitchPacket(false);
                getDeviceManager(ActGpsCtrl.this).send(bytes3);
            }

            getDroneState(ActGpsCtrl.this).isStateTwo();

            // Location is sent at most every 220 ms, and only while hovering in state two or in
            // headless mode.
            if (now - BackgroundThread.this.locationTime > 220) {
                BackgroundThread.this.locationTime = now;
                if (getDroneState(ActGpsCtrl.this).isHovering() && (getDroneState(ActGpsCtrl.this).isStateTwo() || isHeadlessMode(ActGpsCtrl.this))) {
                    CoordinateUtils.GeoPoint pos = getConfigStore(ActGpsCtrl.this).getHomePoint();
                    byte[] bytes = getDroneState(ActGpsCtrl.this).buildPositionPacket(pos.latitude, pos.longitude);
                    getDeviceManager(ActGpsCtrl.this).send(bytes);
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
                CoordinateUtils.GeoPoint pos2 = getConfigStore(ActGpsCtrl.this).getHomePoint();
                byte[] bytes2 = getDroneState(ActGpsCtrl.this).buildGpsAroundPacket(pos2.latitude, pos2.longitude, 8.0f, getDroneState(ActGpsCtrl.this).getAltitude(), getFlySetView(ActGpsCtrl.this).getRadiusValue(true), 0, new DroneProtocol.CmdByteCallback() {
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
                getDeviceManager(ActGpsCtrl.this).send(bytes2);
            }
            // Route packets go out at most every 200 ms while route status is 1. Building and
            // sending happen on the UI thread.
            if (now - getRecordStart(ActGpsCtrl.this) > 200) {
                setRecordStart(ActGpsCtrl.this, now);
                if (getRouteStatus(ActGpsCtrl.this) == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {

                            CoordinateUtils.GeoPoint pos = getConfigStore(ActGpsCtrl.this).getPointAt(getRouteIndex(ActGpsCtrl.this));
                            // No point at the current index means nothing is sent on this tick.
                            if (pos == null) {
                                return;
                            }
                            byte[] packet2 = getDroneState(ActGpsCtrl.this).buildRoutePacket(pos.latitude, pos.longitude, getRouteIndex(ActGpsCtrl.this), getDroneState(ActGpsCtrl.this).getAltitude(), 5.0f, 0, new DroneProtocol.CmdByteCallback() {
                                @Override
                                public void onCmdByte(DroneProtocol packet, byte flag) {
                                    // Only a reply flag that differs from the last flying flag
                                    // advances the route. Repeated replies with the same flag do
                                    // nothing.
                                    if (getLastFlyingFlag(ActGpsCtrl.this) != flag) {
                                        setCameraMode(ActGpsCtrl.this, flag);
                                        getConfigStore(ActGpsCtrl.this).getPointCount();

                                        // While a further point exists, its index goes to
                                        // setMapZoom. The record start is zeroed so the next tick
                                        // sends at once instead of waiting 200 ms.
                                        if (getLastFlyingFlag(ActGpsCtrl.this) + 1 < getConfigStore(ActGpsCtrl.this).getPointCount()) {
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
                            getDeviceManager(ActGpsCtrl.this).send(packet2);
                            AppLog.dumpBytes("HyGps RoutData: ", true, packet2, packet2.length);
                        }
                    });
                }
            }
            // Frames go out at most every 65 ms.
            if (now - BackgroundThread.this.frameTime > 65) {
                BackgroundThread.this.frameTime = now;
                sendControlFrame();
            }
        }
    }
}
