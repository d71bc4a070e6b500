package com.activity.ctrl;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.velneRia.lxConfirmView;
import com.velneRia.lxCtrlSetView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import com.velneRia.lxSubmitView;
import java.util.Locale;
import java.util.Objects;

import unnamed.RoundOutlineProvider;
import unnamed.SdCardCommander;
import unnamed.CoordinateUtils;
import unnamed.CommandCodec;
import unnamed.GpsSource;
import unnamed.DroneProtocol;
import unnamed.AppUtils;
import unnamed.DeviceSession;
import unnamed.ConfigStore;
import unnamed.CameraBase;
import unnamed.DroneProtocol2;
import unnamed.PrefUtils;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener, View.OnClickListener, lxSettingView.SettingListener, lxSettingViewOld.OldSettingListener, com.velneRia.Callback, lxSettingViewHy1.Hy1Listener, FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {
    public FrameLayout mapContainer;
    public FrameLayout mapContainer2;
    public lxBtn centerBtn;
    public boolean active = true;

    // 设备适配
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    // 无人机状态
    public final DroneProtocol droneState = new DroneProtocol();
    // 控制协议
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();

    public ViewGroup overlayGroup = null;
    public ViewGroup fragmentContainer = null;
    public ViewGroup topButtons = null;
    public ConfigStore configStore = ConfigStore.getInstance();
    public MapScaleView scaleView = null;
    public lxSclSlider zoomSlider = null;
    public lxSclBtn scaleBtn = null;
    public TextView coordText = null;
    public FrameLayout baseContainer2 = null;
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
    public ViewGroup bottomBar = null;
    public TextView tipText = null;
    // 当前模式
    public TrackMode ctrlMode = TrackMode.Close;
    public lxEglView eglView = null;
    public lxDelayTimsView delayView = null;
    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxPtzHTimView ptzView = null;
    public lxAVPlayer avPlayer = null;

    /**
     * Hides the speed-level bar; posted by setSpeedLevel 1.5 s after each change.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            ActGpsCtrl.getBottomBar(ActGpsCtrl.this).setVisibility(View.GONE);
        }
    };
    public long lastUpdateTime = 0L;
    public float baseX = 0.0F;
    public FrgmGpsCtrl gpsFragment = null;
    public long startTime2 = 0L;
    public boolean isOverlayShown = false;
    /**
     * Holds the last frame's width and height rather than a midpoint. It starts at 640x480 until a
     * frame with positive size arrives.
     */
    public final PointF screenCenter = new PointF(640.0F, 480.0F);
    public Bitmap snapShot = null;
    public int currentIndex = 0;
    public String deviceName2;
    public StatusThread statusThread;
    public int modeIndex;
    public CameraBase.ChannelConfig droneState2;
    // 播放器状态
    public lxAVPlayer.Ste playerState;
    public int stepCount;
    public Handler uiHandler;
    public int[] gridValues;
    public boolean cruiseStatus;
    public long lastCommandTime;
    public boolean circleActive;
    public boolean autoRefresh;
    public boolean exitPending;
    public boolean isAltitudeLimited;
    public boolean submitShowNow;
    // 控制回调
    public com.almeDor.OnSelectListener clickListener;
    public boolean dialogVisible;
    public BackgroundThread backgroundThread;
    public int selectedTab;

    public enum TrackMode {
        Close,
        Point,
        Track
    }

    public enum ViewMode {
        Play,
        Map
    }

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
                ViewFactory.setFrame(0, 0, mainW, mainH, mapContainer);
                ViewFactory.setFrame(margin, mainH - miniH - margin, miniW - margin * 2f, miniH, eglView);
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
                ViewFactory.setFrame(0, 0, mainW, mainH, eglView);
                ViewFactory.setFrame(margin, mainH - miniH - margin, miniW - margin * 2f, miniH, mapContainer);
                mapContainer.bringToFront();

                RoundOutlineProvider rop = new RoundOutlineProvider(25);
                mapContainer.setOutlineProvider(rop);
                eglView.setOutlineProvider(null);
            }

            if (gpsFragment != null) {
                gpsFragment.setSliderPanel(deviceManager.hasSlider() && !isMapMode && cruiseStatus); // 地图不显示拖杆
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
            setControlsVisible(gpsFragment != null && gpsFragment.isMenuOpen());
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
        showCtrlSetPopup(new com.velneRia.ModeListener() {
            @Override
            public void onModeChanged(lxCtrlSetView view, int mode) {
                if (ActGpsCtrl.getGpsFragment(ActGpsCtrl.this) != null) {
                    ActGpsCtrl.getGpsFragment(ActGpsCtrl.this).setControlMode(mode);
                }
            }
            @Override
            public void onCancel(lxCtrlSetView view) {
                ActGpsCtrl.getPopupWindow(ActGpsCtrl.this).dismiss();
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
        getPromptView().showInfo(getString(R.string.promitview_title), getString(R.string.lcPermissionGpsRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1L, new com.almeDor.PromptListener() {
            @Override
            public void onShow(lxPromitView view, TextView btn) {
            }

            @Override
            public void onResult(lxPromitView view, com.almeDor.PromptResult result) {
                if (result ==  com.almeDor.PromptResult.Ok) {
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
        ViewFactory.setFrame(0, 0, w, h, calibLayout);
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
            showConfirmPopup(R.mipmap.tippoint_b_icon, getString(R.string.confirm_view_gps_point_tip1), getString(R.string.confirm_view_gps_point_tip2), getString(R.string.confirm_view_gps_point_slider), getString(R.string.confirm_view_gps_botm_l), getString(R.string.confirm_view_gps_botm_r), R.mipmap.tippoint_s_icon, new com.velneRia.OnActionListener() {
                @Override
                public void onAction(lxConfirmView view, int action) {
                    ActGpsCtrl.getPopupWindow(ActGpsCtrl.this).dismiss();
                    if (action != 0) {
                        Objects.toString(TrackMode.Point);
                        ActGpsCtrl ctrl = ActGpsCtrl.this;
                        ActGpsCtrl.sendCommandWithCallback(ctrl, "进入巡航模式", 5, DroneProtocol2.Command.SetCruise,
                                ActGpsCtrl.getCtrlProtocol(ctrl).buildCruiseCommand(ActGpsCtrl.getCommandCallback(ActGpsCtrl.this)), new ResultCallback() {
                                    @Override
                                    public void onResult(QueueItem item) {
                                        Context context = ActGpsCtrl.this;
                                        // This callback only reports a timeout to the user; it
                                        // does not change the cruise state.
                                        AppUtils.showToast(context, context.getString(R.string.ShowMsg_Timeout));
                                    }
                                });
                        ActGpsCtrl ctrl1 = ActGpsCtrl.this;
                        ActGpsCtrl.setCruiseTime(ctrl1, ActGpsCtrl.getCruiseTime(ctrl1) + 2000L);
                    } else {
                        ActGpsCtrl.setCruiseTime(ActGpsCtrl.this, 0L);
                    }
                    ActGpsCtrl.setConfirmState(ActGpsCtrl.this, false);
                    ActGpsCtrl.refreshCruiseState(ActGpsCtrl.this);
                }
            });
            return;
        }
        lastCommandTime = 0L;
        showUploadWindow(new com.velneRia.ChoiceListener() {
            @Override
            public void onChoice(lxSubmitView view, int mode) {
                ActGpsCtrl.getPopupWindow(ActGpsCtrl.this).dismiss();
                // Only choice 1 ends point mode; any other choice just closes the popup.
                if (mode == 1) { // 终止
                    ActGpsCtrl.stopPointMode(ActGpsCtrl.this);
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
        return notDelay && (deviceManager.isOnline() || deviceManager.isA0() || connected);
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
     * As in updateControls, A0 devices use baseContainer2 and the rest use coordText. Only one can
     * be visible, and only while enabled.
     */
    public final void setScaleSliderEnabled(boolean enabled) {
        boolean isA0 = deviceManager.isA0();
        int dataType = backgroundThread.lastMapFlag;
        baseContainer2.setVisibility(enabled && isA0 ? View.VISIBLE : View.GONE);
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

    @Override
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

    public interface ResultCallback {
        void onResult(QueueItem command);
    }

    public static class BytePayload extends Payload {
        public BytePayload(byte[] bytes) {
            super(bytes);
        }
    }

    public static class Payload {
        public byte[] bytes = null;
        public int[] ints = null;
        /**
         * code stays -1 unless the int-array constructor sets it; bytes and ints are null when
         * their constructor is not used.
         */
        public int code = -1;

        public Payload() {

        }
        public Payload(byte[] bytes) {
            this.bytes = bytes;
        }
        public Payload(int[] ints, int code) {
            this.ints = ints;
            this.code = code;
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
    }

    @Override
    public void onCommand(int command, CommandCodec.CommandInfo params) {

    }

    @Override
    public void onFlyDataUpdate(GpsSource gpsSource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public boolean isSdReady() {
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
                && mSocketManager.ready
                && !mSocketManager.busy
                && mSocketManager.count > 0;
    }

    /**
     * On non-A0 devices the local mirror is cleared. The device is asked to mirror only when
     * showError is true, and false is returned if it answers <= 0. On A0 the mirror is applied
     * locally on both axes and saved under "eMirrorStateKey", and false is returned only when
     * there is no eglView.
     */
    @Override
    public boolean applyVrState(boolean enabled, boolean showError) {
        boolean isA0 = deviceManager.isA0();
        if (!isA0) {
            if (eglView != null) {
                eglView.setMirror(false, false);
            }
            if (showError && deviceManager.setMirrorMode(enabled) <= 0) {
                return false;
            }
        } else {
            if (eglView != null) {
                eglView.setMirror(enabled, enabled);
                eglView.requestRender();
                PrefUtils.putBoolean(this, "eMirrorStateKey", enabled);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isAutoRunning() {
        return false;
    }

    @Override
    public void onUpdateToolbar() {
        if (gpsFragment == null) {
            return;
        }
        gpsFragment.showToolbar(canShowFragmentBar());
    }

    @Override
    public void onVr3dChanged(boolean enabled) {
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
    public void onFrameData(CameraBase session, SdCardCommander.FrameData frame) {
        if (session == null || frame == null) {
            return;
        }
        int width = frame.width;
        int height = frame.height;
        if (deviceManager.isOnline()) {
            if (gpsFragment != null) {
                gpsFragment.updateChannelStatus(deviceManager.getChannelStatus(), "Lgc");
            }
        }
        int type = frame.type;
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
                boolean isVertical = session.isVerticalCam();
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
                    if (!droneCtrl.ptzState.checking) {
                        droneCtrl.ptzState.checking = true;
                    }
                    // The loader waits up to 30 s; if it hides on its own, a timeout toast is
                    // shown.
                    getLoadView().show(getString(R.string.ptzSetView_ptzCheckingTip), 30000L, new com.almeDor.HideListener() {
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
                getPromptView().showInfo(getString(R.string.promitview_title), getString(R.string.set_SdFormatTip), getString(R.string.promitview_cancel), getString(R.string.promitview_determine), -1L, new com.almeDor.PromptListener() {
                    @Override
                    public void onShow(lxPromitView view, TextView btn) {

                    }

                    @Override
                    public void onResult(lxPromitView uview, com.almeDor.PromptResult result) {
                        if (result == com.almeDor.PromptResult.Ok) {
                            uview.hide();
                            // Formatting runs only after the user confirms. The settings view is
                            // hidden only when the device returns a positive result.
                            int ret = ActGpsCtrl.getDeviceManager(ActGpsCtrl.this).formatSdCard();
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
            Objects.toString(id);
        }
    }
}
