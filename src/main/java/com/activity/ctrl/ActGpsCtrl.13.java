package com.activity.ctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.almeDor.lx2ImgSlider;
import com.almeDor.lxBtn;
import com.almeDor.lxHTextBtn;
import com.velneRia.lxCalibrationView;
import com.velneRia.lxConfirmView;
import com.velneRia.lxCtrlSetView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.Locale;
import java.util.Objects;
import unnamed.AppUtils;
import unnamed.BitmapSpan;
import unnamed.CameraBase;
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;

/**
 * This is the control screen. Commands go through the background thread's send queue, and the
 * confirm and calibration dialogs are shown as popups centred over an anchor view.
 */
public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback,
        com.velneRia.Listener, View.OnClickListener, com.velneRia.Listener, com.velneRia.Listener,
        com.velneRia.Callback, com.velneRia.Listener, FrgmGpsCtrl.ControlListener,
        lxEglView.GestureCbk, lxEglView.SnapshotCbk, DeviceSession.ProtocolListener,
        SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ,
        SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, GpsSource.GpsSourceListener {
    public FrameLayout middleFrame;
    public FrameLayout bottomBar3;
    public lxHTextBtn leftTextBtn;
    public lxHTextBtn rightTextBtn;
    public lxBtn actionBtn;
    public boolean autoRefresh = true;
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    public ViewGroup anchorView = null;
    public ViewGroup calibAnchorView = null;
    public ConfigStore configStore = ConfigStore.getInstance();
    //UI
    public TextView infoText = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;
    public long lastActionTime2 = 0L;
    //GPS功能
    public FrgmGpsCtrl gpsFragment = null;
    public int activePointer = -1;
    public boolean isBusy = false;
    public int lastFlightState = -1;
    public int calibState = -1;
    //gps模式下的文本提示
    public String distanceText2 = "N/A";
    public String deviceName = "N/A";
    public String speedText = "N/A";
    public String deviceName2;
    public String recordPath;
    public PointF lastPoint;
    public int currentIndex;
    public CameraBase.ChannelConfig droneState2;
    public int retryCount2;
    public lxGesture gestureDetector;
    public boolean gpsReady;
    public boolean gyroCalibRequested;
    public boolean compassCalibRequested;
    public boolean exitPending;
    public boolean gpsEnabled;
    public boolean closeMode;
    public PopupWindow calibPopup;
    public PopupWindow confirmPopup;
    public boolean isRouteMode;
    public boolean layoutPending;
    public boolean dialogVisible;
    public BackgroundThread backgroundThread;
    public int lastFlightMode;
    public DroneProtocol2.CommandCallback cmdB;

    public enum ViewMode { Play, Map }

    /**
     * Passed to QueueItem.fill and given the queue item it was stored with.
     */
    public interface ResultCallback { void onResult(QueueItem item); }

    @Override
    public void onReturnHome(boolean showCancel) {
        if (showCancel) {
            showConfirmPopup(
                    com.mjx.holystone.R.mipmap.tipgohome_b_cion,
                    getString(com.mjx.holystone.R.string.confirm_view_return_tip1),
                    getString(com.mjx.holystone.R.string.confirm_view_return_tip2),
                    getString(com.mjx.holystone.R.string.confirm_view_return_slider),
                    getString(com.mjx.holystone.R.string.confirm_view_return_botm_l),
                    getString(com.mjx.holystone.R.string.confirm_view_return_botm_r),
                    com.mjx.holystone.R.mipmap.tipgohome_s_icon,
                    new com.velneRia.OnActionListener() {
                        @Override
                        public void onAction(lxConfirmView view, int which) {
                            // Dismissing first runs the dismiss listener set in showConfirmPopup,
                            // before any command is queued. Which 0 leaves everything else
                            // untouched.
                            ActGpsCtrl.getConfirmPopup(ActGpsCtrl.this).dismiss();
                            if (which != 0) {
                                if (ActGpsCtrl.checkTracking(ActGpsCtrl.this)) {
                                    ActGpsCtrl ctrl = ActGpsCtrl.this;
                                    ActGpsCtrl.sendRawCommand(ctrl, "进入返航", DroneProtocol2.Command.SetTurnBack,
                                            ActGpsCtrl.getDroneCtrl(ctrl).buildTurnBack(ActGpsCtrl.getCmdB(ActGpsCtrl.this)));
                                    return;
                                }
                                ActGpsCtrl.displayEnable(ActGpsCtrl.this, true);
                            }
                        }
                    }
            );
            return;
        }
        // Without the cancel prompt, the over-limit path queues an exit with the maximum retry
        // count. Otherwise only isRouteMode is set.
        if (isOverLimit()) { //cancel returning
            queueExitCommand("退出返航", DroneProtocol2.Command.ExitTurnBack, droneCtrl.buildExitTurnBack(cmdB));
            return;
        }
        isRouteMode = true;
    }

    @Override
    public void onStatusChanged(SdCardCommander.ProtocolType type) {
        Objects.toString(type);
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
                new com.velneRia.OnActionListener() {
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
        int ret = deviceManager.setParam(CameraBase.ChannelEvent.eStEis, isEnable);
        String.format(Locale.ENGLISH,"EIS开关设置:0x%08x  %d", ret, (isEnable ? 1 : 0));
    }

    // Queues a command for the background sender with the default timeout
    public final void queueCommand(String name, int count, Object obj, byte[] bytes) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.fill(count, QueueItem.DEFAULT_TIMEOUT, name, bytes, null);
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
    public void setPhotoState(boolean enh) {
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
    public void onPanelClosed() {
        closePanel();
    }

    /**
     * This is the same as the callback-free overload, but the callback is stored in the item.
     */
    public final void queueCommand(String name, int count, Object obj, byte[] bytes, ResultCallback cbk) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.fill(count, QueueItem.DEFAULT_TIMEOUT, name, bytes, cbk);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showCalibrationPopup(int iconRes, String title, String tip, com.velneRia.Callback callback) {
        // Without a calibration anchor nothing is shown, and the callback is never reached.
        if (calibAnchorView == null) {
            return;
        }
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxCalibrationView view = new lxCalibrationView(this);
        group.addView(view);
        view.setContent(iconRes, title, tip, callback);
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
        calibPopup.showAsDropDown(calibAnchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.hideNavigation(getWindow());
    }

    @Override
    public void onSliderChanged(lxSettingViewHy1 view, lx2ImgSlider slider, lx2ImgSlider.Side mode) {
        // The slider value is truncated toward zero by the int cast.
        deviceManager.setLevel((int) slider.value);
    }

    @Override
    public void onOldSettingChanged2(lxSettingViewOld view, int item) {

    }

    /**
     * The count is always QueueItem.MAX_RETRIES, whatever the command.
     */
    public final void queueExitCommand(String name, Object obj, byte[] bytes) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.fill(QueueItem.MAX_RETRIES, QueueItem.DEFAULT_TIMEOUT, name, bytes, null);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showConfirmPopup(int iconRes, String tip1, String tip2, String slider, String bottomLeft,
                                       String bottomRight, int bottomIconRes, com.velneRia.OnActionListener listener) {
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxConfirmView view = new lxConfirmView(this);
        group.addView(view);
        view.setContent(iconRes, tip1, tip2, slider, bottomLeft, bottomRight, bottomIconRes);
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
                    ActGpsCtrl.setNeedsReset(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.needsRefresh(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.hideNavigation(getWindow());
    }

    @Override
    public void onFilterChanged(lxSettingView view, CameraBase.ChannelEvent event, float value) {
        int ret = deviceManager.setParam(event, value);
        String.format(Locale.ENGLISH,"滤镜设置EIS:0x%08x  %s  %.1f", ret, event, value);
    }

    /**
     * The callback is passed as null.
     */
    public final void queueTimedCommand(String name, long time, int count, Object obj, byte[] bytes) {
        queueTimedCommand(name, time, count, obj, bytes, null);
    }

    public final void showCtrlPointPopup(com.velneRia.OnActionListener listener) {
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
            Bitmap scaled = BitmapSpan.scale(bitmap, size, size);
            bottomText.setSpan(new BitmapSpan(this, scaled), markIndex, mark.length() + markIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        view.setRichContent(com.mjx.holystone.R.mipmap.tipsappctl_rl_top,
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
                    ActGpsCtrl.setNeedsReset(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.needsRefresh(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.hideNavigation(getWindow());
    }

    @Override
    public long onCalibrate(lxFlySetView view, int type) {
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
        if (!canCalibrate()) {
            return 0L;
        }
        if (type == 0) {
            activePointer = -1;
        }
        if (isOverLimit()) {
            if (droneCtrl.flightState.isFlying()) {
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
                queueCommand(name, 5, command, droneCtrl.buildCmd((byte) 32, cmdB));
                queueCommand(name, 3, command, droneCtrl.buildCmd((byte) 0, cmdB));
            } else {
                // Compass and gyro calibration require the standby-unlocked state. Otherwise a
                // toast is shown and 0 is returned.
                if (!droneCtrl.flightState.isStandbyUnlocked()) {
                    AppUtils.showToast(this, getString(com.mjx.holystone.R.string.set_tip_KeepStandbyUnlocked));
                    return 0L;
                }
                int count = type == 0 ? 2 : 4;
                DroneProtocol2.Command command = DroneProtocol2.Command.SetCmd;
                queueCommand(name, count, command, droneCtrl.buildCmd(type == 0 ? (byte) 4 : (byte) 2, cmdB));
                queueCommand(name, 5, command, droneCtrl.buildCmd((byte) 0, cmdB));
            }
        } else {
            // This path queues nothing and only sets the request flags. Any other type clears both
            // flags. The full send time is still returned.
            if (droneState.isCalibrating()) {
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
            Objects.toString(cbk);
            if (cbk == CameraBase.ChannelConfig.Ed) {
                droneCtrl.gpsState.mode = 0;
                state.resetState();
                setFragmentFlag(false);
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
                    fragment.setTakeoffVisible(deviceManager.isTakeoffSupported());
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
                        gpsFragment.setPanelVisible(false, 3);
                    }
                }
                FrgmBasic fragment = this.gpsFragment;
                if (fragment != null && fragment.isActive()) {
                    gpsFragment.refreshView();
                }
            }
        }
    }

    /**
     * Like queueCommand, but uses the given time instead of QueueItem.DEFAULT_TIMEOUT.
     */
    public final void queueTimedCommand(String name, long time, int count, Object obj, byte[] bytes, ResultCallback cbk) {
        QueueItem item = new QueueItem(QueueItem.Mode.Count, obj);
        item.fill(count, time, name, bytes, cbk);
        synchronized (BackgroundThread.getSendQueue(backgroundThread)) {
            BackgroundThread.getSendQueue(backgroundThread).add(item);
        }
    }

    public final void showCtrlSetPopup(com.velneRia.Callback callback) {
        ViewGroup group = (FrameLayout) getLayoutInflater().inflate(com.mjx.holystone.R.layout.lx_confirm_window, null);
        lxCtrlSetView view = new lxCtrlSetView(this);
        group.addView(view);
        view.callback = callback;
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
                    ActGpsCtrl.setNeedsReset(ActGpsCtrl.this, false);
                }
                if (ActGpsCtrl.needsRefresh(ActGpsCtrl.this)) {
                    ActGpsCtrl.refreshState(ActGpsCtrl.this);
                }
            }
        });
        confirmPopup.showAsDropDown(anchorView, (int) (screenWidth - popupWidth) / 2,
                (int) (-screenHeight + (screenHeight - popupHeight) / 2.0F));
        ActBasic.hideNavigation(getWindow());
    }

    public enum TrackMode { Close, Point, Track }
}
