package com.activity.ctrl;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lx2ImgSlider;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxImg;
import com.almeDor.lxLoadView;
import com.almeDor.lxPathView;
import com.almeDor.lxPromitView;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.velneRia.lxDelayConfirmView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import com.velneRia.lxSubmitView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import unnamed.SdCardCommander;
import unnamed.FileUtils;
import unnamed.GpsSource;
import unnamed.DroneProtocol;
import unnamed.AppUtils;
import unnamed.DeviceSession;
import unnamed.BaseCamera;
import unnamed.DroneProtocol2;
import unnamed.CameraController;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic
        implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener, View.OnClickListener, com.velneRia.Listener, com.velneRia.Listener,
        com.velneRia.Callback, com.velneRia.Listener,
        FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener
        , SdCardCommander.DeviceListenerC
        , SdCardCommander.DeviceListenerH
        , SdCardCommander.DeviceListenerJ
        , SdCardCommander.DeviceListenerI
        , SdCardCommander.DeviceListenerB
        , DeviceSession.ProtocolListener

{

    public static final boolean DEBUG2 = false;
    public final boolean debugMode;
    /**
     * The pattern gives a 17-digit timestamp to the millisecond. It is used as the local recording
     * file name.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);//格式化时间格式

    public enum ViewMode {
        Play,
        Map,
    }

    public enum TrackMode {
        Close,
        Point,
        Track,
    }

    public boolean active = false;
    public boolean autoRefresh = true;
    public SdCardCommander deviceManager = SdCardCommander.create();
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();

    public PopupWindow confirmPopup;
    public PopupWindow popup;
    public ViewGroup anchorView = null;
    public lxPathView pathView = null;
    public TextView infoText = null;
    public FrameLayout compassPanel = null;
    public ImageView compassIcon = null;
    public TextView headingText = null;
    public lxImg compassImg = null;
    public ImageView recordIcon = null;
    public TextView cloudTestBtn = null;
    public TextView durationText = null;
    public int selectedIndex = -1;

    public int currentIndex, retryCount2;
    public int flySettingMode;
    public boolean headingLocked;
    public String deviceName2;
    public String recordPath;
    public String currentTag;
    public lxGesture gesture;
    public boolean statusFlag;
    public DroneProtocol2.CommandCallback commandListener;

    public lxEglView eglView = null;
    public lxCheckTipView checkTipView = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;
    public lxFlySetView flySetView = null;

    public final void showTipPopup(String text) {
        FrameLayout confrimView = (FrameLayout) getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
        FrameLayout grayView = ViewFactory.createFrame(this, confrimView, Color.BLACK);
        lxImg closeImg = ViewFactory.createImage(this, grayView, false, R.mipmap.tipclose_nor, R.mipmap.tipclose_sel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getPopupWindow(ActGpsCtrl.this)) {
                    getPopupWindow(ActGpsCtrl.this).dismiss();
                }
            }
        });
        TextView titleText = ViewFactory.createText(this, grayView, text, Color.WHITE,0,null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float gw = dm.widthPixels;
        float gh = dm.heightPixels;
        // The box is 40% of the screen width and 15% of its height, and the text is a quarter of
        // the box height.
        float grayHeight = 0.15f * gh;
        float grayWidth = 0.4f * gw;
        float unit = grayHeight * 0.5f;
        AppUtils.layoutAt(0, 0, grayWidth, grayHeight, grayView);
        AppUtils.layoutAt(0, 0, grayWidth, grayHeight, titleText);
        // The close button is a square half the box height, pinned to the top-right corner.
        AppUtils.layoutAt(grayWidth - unit, 0, unit, unit, closeImg);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, grayHeight * 0.25f);
        AppUtils.setBorder(Color.BLACK, 1, 0x80cccccc, grayHeight * 0.15f, grayView);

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
        ActBasic.onWindowRefocused(getWindow());
    }

    public final void showUploadSuccessTip() {
        FrameLayout confrimView = (FrameLayout) getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
        lxSubmitView confirmView = new lxSubmitView(this);
        confrimView.addView(confirmView);

        String text = getString(R.string.gps_upload_ok_tip);
        int resId = R.mipmap.tippointsuccess_icon;
        confirmView.setContent(text, resId);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float gw = dm.widthPixels;
        float gh = dm.heightPixels;
        float height = gh * 0.5f;
        // The view keeps a 2:1 shape at half the screen height. A 1080 px tall screen gives a
        // 1080x540 popup.
        float width = 1000 * height / 500;
        AppUtils.layoutAt(0, 0, width, height, confirmView);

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
        ActBasic.onWindowRefocused(getWindow());
    }

    public lxAVPlayer avPlayer = null;
    public FrameLayout mapContainer2;
    public lxBtn closeButton;
    public FrameLayout bottomBarLayer;
    public FrgmGpsCtrl gpsFragment = null;
    public int lastCommand;
    public int retryCount = 0;

    @Override
    public void onPrimaryAction() {
        // While active, the settings are not opened at all, and a tip explains why.
        if (active) {
            showTipPopup(getString(R.string.ActCtrl_noLoginSetTip));
            return;
        }

        boolean isConnected = getDeviceManager(ActGpsCtrl.this).isConnected();
        // The fence checks apply only when the device is past the limit and not pending login.
        // They block the action only while connected.
        if (!getDeviceManager(ActGpsCtrl.this).isPendingLogin() && isOverLimit()) {
            if (isConnected && !droneCtrl.gpsInfo.isFenceSet()) {
                AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_unSetting));
                return;
            }

            if (isConnected && !droneCtrl.gpsInfo.isFenceOn()) {
                AppUtils.showToast(ActGpsCtrl.this, getString(R.string.ShowMsg_flyingIsContSetFence));
                return;
            }
        }

        // Past the limit the view shows GPS status, passing null when limiting is disabled.
        // Otherwise it shows the mission state.
        if (isOverLimit()) {
            flySetView.bindStatus(droneCtrl.gpsInfo.isLimitEnabled() ? droneCtrl.gpsInfo : null, getDeviceManager(ActGpsCtrl.this).isPendingLogin());
        } else {
            flySetView.bindMission(droneState, getDeviceManager(ActGpsCtrl.this).isPendingLogin());
        }

        isOverLimit();
        isSdReady();
    }

    @Override
    public void onDataReceived(BaseCamera camera, int channel, String json) {

    }

    @Override
    public void onSdInfoChanged(BaseCamera camera, CameraController.SdInfo info) {
        if (null != gpsFragment) {
            gpsFragment.updateRecordCount(camera.channel, "Acme SrlData:" + info.srlData);
        }
    }

    @Override
    public void onBytesReceived(BaseCamera camera, byte[] data) {

    }

    @Override
    public void onDeviceMessage(BaseCamera camera, String json) {
        if (camera != null) {
            // Empty payloads are dropped before parsing. A payload without a "type" key leaves
            // every view and the takeoff state untouched.
            if (TextUtils.isEmpty(json)) return;
            try {
                JSONObject root = new JSONObject(json);
                String type = root.has("type") ? root.getString("type") : null;

                if (null != type) {
                    if (type.equals("getsdspace_res")) {
                        settingView.setRecording(getDeviceManager(ActGpsCtrl.this).getSdInfo());
                        settingView2.setSdInfo(getDeviceManager(ActGpsCtrl.this).getSdInfo());
                        settingViewHy0.setStorage(getDeviceManager(ActGpsCtrl.this).getSdInfo());
                        settingViewHy1.setSdInfo(getDeviceManager(ActGpsCtrl.this).getSdInfo());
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
                            gpsFragment.setTakeoffVisible(newState);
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
        int value = getDeviceManager(ActGpsCtrl.this).applySetting(BaseCamera.SettingKey.eStAwb, index);
        String text = String.format(Locale.ENGLISH,"白平衡设置:0x%08x  %d", value, index);
    }

    @Override
    public void onHy1ItemSelected(lxSettingViewHy1 view, lxSettingViewHy1.SettingItem item) {
        // eNil is the sentinel for "nothing to send". Items handled in their own branch set it, so
        // the shared send below is skipped.
        BaseCamera.SettingKey none = BaseCamera.SettingKey.eNil;
        BaseCamera.SettingKey key;
        switch (item) {
            case eFormat: {
                getPromitView().show(getString(R.string.promitview_title),
                        getString(R.string.set_SdFormatTip),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine), -1L, new lxPromitView.ResultListener() {
                    @Override
                    public void onResult(lxPromitView promitView, lxPromitView.Result result) {
                        if (result == lxPromitView.Result.Ok) {
                            promitView.hide();
                            int ret = getDeviceManager(ActGpsCtrl.this).formatSdCard();
                            // The settings view closes only when the format call returns a
                            // positive result.
                            if (ret > 0) {
                                getSettingViewHy1(ActGpsCtrl.this).setVisibility(View.GONE);
                            }
                            String.format(Locale.ENGLISH, "SD卡格式化: ret = 0x%08x", ret);
                        }
                    }

                    @Override
                    public void onTextView(lxPromitView promitView, TextView textView) {}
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
                    DroneProtocol2.PtzInfo ptzInfo = droneCtrl.ptzInfo;
                    if (!ptzInfo.checkRequested) {
                        ptzInfo.checkRequested = true;
                    }
                    getLoadView().show(getString(R.string.ptzSetView_ptzCheckingTip), 30000L, new com.almeDor.HideListener() {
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
                    gpsFragment.setPtzTimMode(true);
                }
                settingViewHy1.setVisibility(View.GONE);
                ptzView.setVisibility(View.VISIBLE);
                switchViewMode(ViewMode.Play, true);
                key = none;
                break;
            }
            case eVideo4K:
                key = BaseCamera.SettingKey.eVideo4K;
                break;
            case eVideo2p5K:
                key = BaseCamera.SettingKey.eVideo2p5K;
                break;
            // The 1080P item maps to the 60-frame 1080P key.
            case eVideo1080P:
                key = BaseCamera.SettingKey.eVideo1080P60F;
                break;
            case eEffBlackWhite:
                key = BaseCamera.SettingKey.eEffBlackWhite;
                break;
            case eEffOvercast:
                key = BaseCamera.SettingKey.eEffOvercast;
                break;
            case eEffSunny:
                key = BaseCamera.SettingKey.eEffSunny;
                break;
            case eEffHighcontrast:
                key = BaseCamera.SettingKey.eEffHighcontrast;
                break;
            case eEffNostalgia:
                key = BaseCamera.SettingKey.eEffNostalgia;
                break;
            case eEffNomal:
                key = BaseCamera.SettingKey.eEffNomal;
                break;
            default:
                key = none;
                break;
        }
        // Settings are sent with a null argument. Only the items that map to a real key reach the
        // device.
        if (key != none) {
            getDeviceManager(ActGpsCtrl.this).applySetting(key, null);
            Objects.toString(key);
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
        int state = checkRecordStatus(true);
        if (state != 1)
            return false;
        if (AppUtils.getMemoryState(this, 0) == 1) {
            AppUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
            return false;
        }
        if (!getDeviceManager(ActGpsCtrl.this).isConnected() || !getDeviceManager(ActGpsCtrl.this).isStorageReady()) {
            AppUtils.showToast(this, getString(R.string.plsConnect));
            return false;
        }

        BaseCamera.SdInfo sdinfo = getDeviceManager(ActGpsCtrl.this).getSdInfo();
        BaseCamera.CameraSettings sx = getDeviceManager(ActGpsCtrl.this).getCameraSettings();
        if (sdinfo != null && sdinfo.valid && sdinfo.ready) {
            // A full card only shows a toast here. Execution still goes on to the phone-side
            // recording below.
            if (sdinfo.full) {
                AppUtils.showToast(this, getString(R.string.stPlay_TF_full));
            } else if (id != 2 || getDeviceManager(ActGpsCtrl.this).isDelayReady() || isSdReady()) {
                getDeviceManager(ActGpsCtrl.this).setDelayPending(true);
                if (isOverLimit()) {
                    queueExitCommand("开始录像命令", DroneProtocol2.Command.AppRecord, droneCtrl.buildAppRecord(true));
                }
            }
        }

        if (gpsFragment.isSwarmEnabled()) {
            gpsFragment.setShootMode(false);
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
            boolean is4k = sx != null && sx.uhd ? true : false;
            boolean isFHD = sx != null && sx.fhd ? true : false;
            if (is4k || isFHD) {
                size = new Point(1920, 1080);
            }

            String dir = FileUtils.getStorageDir(this, "Skyline REC");
            FileUtils.ensureDir(dir);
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
                lxApplication.playSound(3, 0);
            }
        }
        settingView2.setRecording(eglView.getRecState() != 0, gpsFragment.isVideoEnabled());

        return true;
    }

    @Override
    public void setRecordSpeed(int seconds) {
        showPopupForState(seconds);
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
    public boolean onHandModeChanged(lxFlySetView view, boolean left) {
        // The label records 0x02 for left-hand throttle and 0x01 for right-hand throttle.
        String actionName = "切换左右手油门:" + (left ? 0x02 : 0x01);
        if (!checkConnected()) {
            return false;
        }

        // Both commands are queued in this order, 16 then 0, and only past the limit. Otherwise
        // the method returns true without sending anything.
        if (isOverLimit()) {
            queueCommand(actionName, 3, DroneProtocol2.Command.SetCmd, droneCtrl.buildPtzCommand((byte) 16, commandListener));
            queueCommand(actionName, 3, DroneProtocol2.Command.SetCmd, droneCtrl.buildPtzCommand((byte) 0, commandListener));
        }
        return true;
    }

    @Override
    public void onSliderChanged(lxSettingView set, lx2ImgSlider view, lx2ImgSlider.SliderListener listener) {
        getDeviceManager(ActGpsCtrl.this).setSliderValue((int) view.value);
    }

    public com.almeDor.OnSelectListener clickListener;

    public final boolean checkPointMode() {
        // Past the limit, point mode means GPS flight mode 2. Otherwise it means work mode 1 from
        // the drone state.
        if (isOverLimit()) {
            if (droneCtrl.gpsInfo.getFlightMode() != 2) {
                AppUtils.showToast(this, getString(R.string.set_tip_TheModeNeedPointMode));
                return false;
            }
        } else if (droneState.getWorkMode() != 1) {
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
            if (gpsFragment.isVideoRecording()) {
                gpsFragment.setVideoRecording(false, 1);
            }
            gpsFragment.delayCountdown = interval;
            gpsFragment.delayStep = scale;
        }

        getDeviceManager(ActGpsCtrl.this).setDelayScale(scale);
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
                getLoadView().show(getString(R.string.ShowMsg_Setting), 10000L, new com.almeDor.HideListener() {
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
        updateMapControls(isMapVisible);
    }

    public final boolean isModeActive(ViewMode play) {
        Object tag = mapContainer2.getTag();
        // An untagged container, or one tagged with something else, matches no mode.
        return (tag instanceof ViewMode) && ((ViewMode) (tag)).equals((play));
    }

    public lxPtzHTimView ptzView = null;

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

}
