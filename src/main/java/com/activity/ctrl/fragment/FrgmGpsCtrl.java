/*
 * Builds and runs an on-screen flight-control overlay: a top status bar, two virtual sticks with
 * trims, side button columns, a time-lapse picker and an SD-card readout. initViews creates these
 * views and layoutViews sizes and places them from the screen size. Taps arrive in onClick and
 * most are passed to a ControlListener host; the host's results come back through setters such as
 * setTakeoffState, setGpsSats and updateSdInfo. buildControlData reads the sticks and button
 * values into a DroneProtocol2 control frame. A StatusThread, started in onCreate and stopped in
 * onDestroy, wakes every 25 ms to refresh the SD and time-lapse texts on the UI thread and to
 * clear one-shot button values after a timeout.
 */
package com.activity.ctrl.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activity.album.ActAlbum;
import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmAlbum;
import com.almeDor.lxHraeSlider;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxPtzSlider;
import com.almeDor.lxTrimSlider;
import com.mjx.holystone.R;
import com.velneRia.lxDelayConfirmView;
import com.velneRia.lxDlyTimView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtTipView;
import com.velneRia.lxTextImg;

import java.util.Locale;

import unnamed.StateEntry;
import unnamed.SdCardCommander;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.IconSpan;
import unnamed.CameraBase;
import unnamed.DroneProtocol2;
import unnamed.PrefUtils;
import unnamed.ViewFactory;

/**
 * Fragment that is its own click, path, slider and trim listener, so every button and slider made
 * in initViews reports back here. The handlers tell the sources apart by comparing references with
 * the view fields.
 */
public class FrgmGpsCtrl extends FrgmBasic
        implements View.OnClickListener, lxPathView.Listener, lxHraeSlider.Listener, lxTrimSlider.Listener {
    /**
     * Preference key for a Boolean that initViews reads with a FALSE default to decide whether the
     * debug text starts visible.
     */
    public static final String DEBUG_TEXT_KEY = "mDebugTxetKey";
    public static final int PROGRESS_SCALE = 100;
    public static final int INITIAL_MODE = 0;
    public static final boolean DEBUG_ENABLED = false;
    public static final String TAG = "FrgmGpsCtrl";
    /**
     * Preference keys: SPEED_KEY holds an Integer read by getSpeedLevel, MODE_KEY holds the
     * control mode that setControlMode applied (1 or 2), and the two trim keys each hold a Float
     * that is written on every trim change and by resetTrims.
     */
    public static final String SPEED_KEY = "eCtrlSpeedKey";
    public static final String MODE_KEY = "eCtrlModeKey";
    public static final String TRIM_ELEV_KEY = "eTrimElevKey";
    public static final String TRIM_AILE_KEY = "eTrimAileKey";
    public static final boolean SHOW_SPEED = false;
    public static final boolean SHOW_TRIM = true;
    public static final boolean SHOW_PTZ = false;
    public static final boolean SHOW_DELAY = true;
    public static final boolean SHOW_LAMP = false;
    public lxTextImg gpsImg;
    public lxTextImg planeBatteryImg;
    public lxTextImg rockerBatteryImg;
    public lxTextImg ctrlSignalImg;
    public lxTextImg wifiImg;
    public View menuShadeLeft;
    public View menuShadeRight;
    /**
     * Taps on the GPS icon since the last long press. The long-press handler compares it with
     * exactly 10 and then sets it back to 0.
     */
    public int clickCount = 0;
    public ControlListener controlListener = null;
    public FrameLayout rootLayout = null;
    public View shadeView = null;
    public lxImg homeImg = null;
    public lxImg eyeCloseImg = null;
    public lxImg settingImg = null;
    public TextView noDroneText = null;
    public lxImg headImg = null;
    public FrameLayout menuLayout = null;
    public lxImg menuCloseImg = null;
    public lxImg vr3dImg = null;
    public lxImg mirrorImg = null;
    public TextView stateTipText = null;
    public FrameLayout bottomLayout = null;
    public FrameLayout rightLayout = null;
    public FrameLayout sliderLayout = null;
    public lxPathView pathView = null;
    public lxHraeSlider leftSlider = null;
    public lxHraeSlider rightSlider = null;
    public lxTrimSlider elevTrimSlider = null;
    public lxTrimSlider aileTrimSlider = null;
    public lxPtzSlider ptzSlider = null;
    public lxImg lampImg = null;
    public lxImg mailImg = null;
    public lxImg menuFunImg = null;
    public lxImg goHomeImg = null;
    public lxImg takeoffImg = null;
    public lxImg lockImg = null;
    public lxImg albumImg = null;
    public FrameLayout dimLayout = null;
    public lxImg swarmImg = null;
    public lxImg photoImg = null;
    public lxImg videoImg = null;
    public lxImg parameterImg = null;
    public lxImg delayImg = null;
    public lxImg delayExitImg = null;
    public lxPtTipView delayTipView = null;
    public lxDlyTimView delayTimerView = null;
    public FrameLayout delayLayout = null;
    public lxImg delayAutoImg = null;
    public lxImg delayAgImg = null;
    public lxImg delayLineImg = null;
    public lxImg delayRoundImg = null;
    public TextView debugText = null;
    public TextView lowTipText = null;
    public TextView recTipText = null;
    public TextView sdInfoText = null;
    public SeekBar yawSeek = null;
    public SeekBar pitchSeek = null;
    /**
     * False while initViews builds the views and true once it has finished; isInitialized returns
     * it.
     */
    public boolean initialized = false;
    /**
     * Read again on each initViews call. refreshStateText passes it to lxFlySetView to convert the
     * distances and pick the unit name.
     */
    public boolean metricUnits = true;
    /**
     * Shared by both seek bars. Only the end of a drag reports, and it always sends both bars'
     * progress divided by 100: a yaw bar at 99 and a pitch bar at 90 send 0.99 and 0.9.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            bar.getProgress();
            if (FrgmGpsCtrl.this.controlListener != null) {
                FrgmGpsCtrl.this.controlListener.setStickValues(
                        FrgmGpsCtrl.getYawSeek(FrgmGpsCtrl.this).getProgress() / 100f,
                        FrgmGpsCtrl.getPitchSeek(FrgmGpsCtrl.this).getProgress() / 100f);
            }
        }
    };
    /**
     * Measurements that layoutViews caches for later calls. updateSdInfo uses the three sdText
     * values, showRecordTip uses recTipSize, setDelayIconStyle uses cornerRadius, and
     * refreshStateText sizes its icon from iconHalfSize. They stay 0 until the first layout, and
     * updateSdInfo does nothing while sdTextHeight is 0.
     */
    public float gapPx = 0f;
    public float btnSize = 0f;
    public float btnSizeAlt = 0f;
    public float iconHalfSize = 0f;
    public float sdTextHeight = 0f;
    public float sdTextTop = 0f;
    public float sdTextRightMargin = 0f;
    public float cornerRadius = 0f;
    /**
     * True until the record tip first shows. That first showing also switches the screen from
     * photo mode to video mode.
     */
    public boolean firstTip = true;
    public float recTipSize = 0f;
    public float slotStep = 0f;
    /**
     * Flips on every showRecordTip call that shows the tip, which alternates the tip's fill;
     * hiding the tip resets it to false.
     */
    public boolean blinkState = false;
    /**
     * Stick layout. setControlMode stores only 1 or 2, but the slider helpers below also have
     * branches for 3 and 4.
     */
    public int ctrlMode = 2;
    /**
     * Offset set by onPathMove and zeroed by resetStick; getStickX and getStickY read it.
     */
    public final PointF stickOffset = new PointF(0.0F, 0.0F);
    public int touchState = 0;
    public final StateEntry.Item stateCache = new StateEntry.Item();
    public long lastSpeedTime = 0L;
    public long lastFlightTime = 0L;
    public long lastSampleTime = 0L;
    public boolean autoRefresh = true;
    /**
     * Time of the last accepted photo tap, used by the one-second debounce in onClick.
     */
    public long lastClickTime = 0L;
    /**
     * Time-lapse mode picked in the picker. It is set before the host confirms and cleared when
     * setDelayMode(false) leaves time-lapse; updateDelayButtons and updateDelayCountdown read it.
     */
    public lxDelayConfirmView.Mode delayMode = null;
    /**
     * Countdown length in seconds for the StatusThread timer. Below 0 hides the timer, 0 shows
     * elapsed time and a value above 0 shows time left. delayStep is the multiplier printed before
     * the x and the divisor used for the remaining count.
     */
    public int delayCountdown = -1;
    public int delayStep = 1;
    /**
     * Last record count and index seen by updateRecordCount. The -2 start marks that nothing has
     * been seen yet, so the first report with other values updates the video button.
     */
    public int lastRecCount = -2;
    public int lastRecIndex = -2;
    public int modeFlag = 0;
    /**
     * Icons that setGestureTip puts in place of the markers *1 and *2, in that order.
     */
    public final int[] gestureIcons = {R.mipmap.gesture_yes, R.mipmap.gesture_zhang};
    /**
     * Code of the tip shown in stateTipText. It starts at -1, so the first setStateTip call with
     * any other code always redraws.
     */
    public int stateCode = -1;
    /**
     * Set by updateIdleCounter and updateHoldCounter. The StatusThread puts either one back to 0
     * once it has stayed non-zero for more than 2 seconds.
     */
    public int idleCounter = 0;
    public int holdCounter = 0;
    /**
     * Whether the time-lapse button may show, as last set by setDelayAvailable.
     * setDelayMode(false) reads it to decide whether to bring the button back.
     */
    public boolean delayShown = false;
    public int settleCount = 0;
    public int lastMode = -1;
    /**
     * At most one background loop exists. startStatusThread creates it only when this is null, and
     * stopStatusThread sets it back to null so that a later start makes a fresh thread.
     */
    public StatusThread statusThread = null;

    /**
     * The path view starts hidden until setPanelVisible shows it. Its listener receives
     * onPathMove.
     */
    private lxPathView createPathView(Context context, FrameLayout layout, lxPathView.Listener listener) {
        lxPathView view = new lxPathView(context);
        view.listener = listener;
        layout.addView(view);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Counts the visit through FrgmAlbum before it starts ActAlbum with no extras.
     */
    private void openAlbum() {
        FrgmAlbum.addFreeShowCount(this.activity);
        AppUtils.startActivity(this.activity, ActAlbum.class, null);
    }

    /**
     * Clears the drawn path and zeroes the offset, so getStickX and getStickY return 0 until the
     * next onPathMove.
     */
    private void resetStick() {
        this.pathView.clearPath();
        this.stickOffset.x = 0.0F;
        this.stickOffset.y = 0.0F;
    }

    /**
     * Static accessors like this one let the anonymous listeners and the StatusThread reach the
     * fragment's fields.
     */
    public static int getClickCount(FrgmGpsCtrl ctrl) {
        return ctrl.clickCount;
    }

    public static TextView getDebugText(FrgmGpsCtrl ctrl) {
        return ctrl.debugText;
    }

    /**
     * Shows or hides the small round record tip. Each call that shows the tip flips blinkState, so
     * repeated calls from the StatusThread alternate the fill between 0xFFFF6666 and 0x80333333.
     * Hiding clears the text and sets every colour argument to transparent. The corner radius is
     * half of recTipSize and the tip view is square.
     */
    private void showRecordTip(boolean show, String text) {
        // The StatusThread starts in onCreate and can call in here before initViews has created
        // this view.
        if (this.recTipText == null) {
            return;
        }
        this.blinkState = !this.blinkState;
        if (!show) {
            this.blinkState = false;
        }

        this.recTipText.setText(show ? text : "");
        AppUtils.setRoundBackground(show ? (this.blinkState ? 0xFFFF6666 : 0x80333333) : 0x00000000, 1,
                show ? 0xFFFFFFFF : 0x00000000, this.recTipSize / 2.0F, this.recTipText);
        // The first showing switches the screen to video mode; firstTip limits this to once per
        // fragment instance.
        if (this.firstTip && show) {
            this.firstTip = false;
            this.setPhotoMode(false);
        }
    }

    public static lxDlyTimView getDelayTimer(FrgmGpsCtrl ctrl) {
        return ctrl.delayTimerView;
    }

    private void applyGestureMode(boolean flag) {
    }

    public static int getHoldCounter(FrgmGpsCtrl ctrl) {
        return ctrl.holdCounter;
    }

    public static int getIdleCounter(FrgmGpsCtrl ctrl) {
        return ctrl.idleCounter;
    }

    private void updateRecordState(boolean flag) {
    }

    public static lxImg getLampImg(FrgmGpsCtrl ctrl) {
        return ctrl.lampImg;
    }

    /**
     * Sets hold mode to 1 on the primary slider and 2 on the secondary slider, or 0 on both. In
     * mode 2 both helpers return the right slider, so the second assignment leaves it at 2. In
     * mode 1 the left slider gets 1 and the right gets 2. The host hears of the change only after
     * both sliders have refreshed.
     */
    private void applySliderMode(boolean hold) {
        this.resetFlightState();
        lxHraeSlider primary = this.getPrimarySlider();
        primary.holdMode = hold ? 1 : 0;
        lxHraeSlider secondary = this.getSecondarySlider();
        secondary.holdMode = hold ? 2 : 0;
        primary.refresh();
        secondary.refresh();
        if (this.controlListener != null) {
            this.controlListener.onSliderModeChanged(hold);
        }
    }

    public static lxImg getLockImg(FrgmGpsCtrl ctrl) {
        return ctrl.lockImg;
    }

    public static SeekBar getYawSeek(FrgmGpsCtrl ctrl) {
        return ctrl.yawSeek;
    }

    public static SeekBar getPitchSeek(FrgmGpsCtrl ctrl) {
        return ctrl.pitchSeek;
    }

    public static lxImg getPhotoImg(FrgmGpsCtrl ctrl) {
        return ctrl.photoImg;
    }

    public static int getTouchState(FrgmGpsCtrl ctrl) {
        return ctrl.touchState;
    }

    public static void setClickCount(FrgmGpsCtrl ctrl, int count) {
        ctrl.clickCount = count;
    }

    private void applyTipState(boolean flag) {
    }

    private void startStatusThread() {
        if (this.statusThread == null) {
            this.statusThread = new StatusThread(this.activity);
            this.statusThread.start();
        }
    }

    public static void setHoldCounter(FrgmGpsCtrl ctrl, int count) {
        ctrl.holdCounter = count;
    }

    /**
     * Shows or hides the path view and always clears the stick offset, so a reopened panel starts
     * from the centre.
     */
    private void setPanelVisible(boolean visible) {
        this.resetFlightState();
        this.refreshPrimarySlider();
        this.pathView.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.resetStick();
    }

    /**
     * Sets the stop flag and then interrupts. A thread asleep in its 25 ms sleep returns at once
     * through the InterruptedException branch; a thread between sleeps leaves at the next loop
     * test.
     */
    private void stopStatusThread() {
        if (this.statusThread != null) {
            this.statusThread.stopRequested = true;
            this.statusThread.interrupt();
            this.statusThread = null;
        }
    }

    public static void setIdleCounter(FrgmGpsCtrl ctrl, int count) {
        ctrl.idleCounter = count;
    }

    /**
     * Asks the host to take a photo and sets photoImg.value to 1 on success and 0 otherwise. The
     * StatusThread puts a 1 back to 0 about a second later.
     */
    private void syncPhotoState() {
        int active = (this.controlListener != null && this.controlListener.takePhoto()) ? 1 : 0;
        this.photoImg.value = active;
    }

    public static void showStatusText(FrgmGpsCtrl ctrl, boolean show, String text) {
        ctrl.showRecordTip(show, text);
    }

    /**
     * Limits the value to the range [-1, 1]: -3 gives -1, 0.4 stays 0.4 and 2 gives 1.
     */
    private float clampUnit(float value) {
        if (value < -1.0F) {
            return -1.0F;
        } else {
            return value > 1.0F ? 1.0F : value;
        }
    }

    public static ActBasic getHostActivity(FrgmGpsCtrl ctrl) {
        return ctrl.activity;
    }

    private void exitActivity() {
        this.activity.finish();
    }

    public static ActBasic getSdStatusHost(FrgmGpsCtrl ctrl) {
        return ctrl.activity;
    }

    private void applyViewMode(boolean flag) {
    }

    public static ActBasic getSdStatusUiHost(FrgmGpsCtrl ctrl) {
        return ctrl.activity;
    }

    public static ActBasic getDelayHost(FrgmGpsCtrl ctrl) {
        return ctrl.activity;
    }

    public static ActBasic getDelayUiHost(FrgmGpsCtrl ctrl) {
        return ctrl.activity;
    }

    /**
     * Fills the text view with the gesture tip string, with each numbered marker drawn as its
     * icon.
     */
    private void setGestureTip(TextView textview) {
        String tip = this.getString(R.string.openGestureTipText);
        SpannableString span = new SpannableString(tip);
        for (int i = 0; i < this.gestureIcons.length; ++i) {
            // Markers are numbered from 1, so index 0 looks for *1 and index 1 looks for *2. The
            // string must contain each marker, because indexOf returns -1 for a missing one and
            // setSpan rejects a negative start.
            String key = String.format(Locale.ENGLISH, "*%d", i + 1);
            int start = tip.indexOf(key);
            IconSpan icon = new IconSpan(this.activity, this.gestureIcons[i]);
            span.setSpan(icon, start, start + key.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        textview.setText(span);
    }

    private void stopControlLoop() {
        if (this.controlListener != null) {
            this.controlListener.stopControlLoop();
        }
    }

    /**
     * Returns the left slider in modes 3 and 4 and the right slider otherwise, so in modes 1 and 2
     * it is the right slider. setSliderValues feeds its horizontal axis.
     */
    private lxHraeSlider getSecondarySlider() {
        int mode = this.ctrlMode;
        return (mode != 3 && mode != 4) ? this.rightSlider : this.leftSlider;
    }

    private void resetControlLoop() {
        if (this.controlListener != null) {
            this.controlListener.stopControlLoop();
        }
    }

    private void clearPendingAction() {
    }

    /**
     * Returns the left slider in modes 1 and 3 and the right slider otherwise: mode 1 gives the
     * left slider and mode 2 the right. setSliderValues feeds its vertical axis, and
     * applySliderMode gives it hold mode 1.
     */
    private lxHraeSlider getPrimarySlider() {
        int mode = this.ctrlMode;
        return (mode != 1 && mode != 3) ? this.rightSlider : this.leftSlider;
    }

    private void onModeChangeNoop(int value) {
    }

    /**
     * The fragment hears of the change only when the host accepts the request. With no host, or
     * after a refusal, the UI stays as it was.
     */
    private void tryToggleFlight(boolean targetState) {
        if (this.controlListener != null && this.controlListener.requestFlight(targetState)) {
            this.onFlightStateChange(targetState);
        }
    }

    private void hidePanel() {
        this.setSliderPanel(false);
    }

    private void applySpeedMode(boolean flag) {
    }

    private void setTrimVisible(boolean visible) {
        this.aileTrimSlider.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.elevTrimSlider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * true asks for mode 2 and false for mode 1. Nothing is stored when the mode already matches.
     * Otherwise the mode setControlMode actually applied is saved under MODE_KEY, which initViews
     * reads back at startup.
     */
    private void setControlModeByFlag(boolean flag) {
        int mode = flag ? 2 : 1;
        if (this.ctrlMode != mode) {
            int applied = this.setControlMode(mode);
            PrefUtils.put(this.activity, MODE_KEY, applied);
        }
    }

    /**
     * Puts both trims at 32 and stores the same value as a Float, matching the cast in
     * initViews.
     */
    private void resetTrims() {
        Float midValue = 32.0F;
        this.aileTrimSlider.setValue(32.0F);
        this.elevTrimSlider.setValue(32.0F);
        PrefUtils.put(this.activity, TRIM_AILE_KEY, midValue);
        PrefUtils.put(this.activity, TRIM_ELEV_KEY, midValue);
    }

    private void resetFlightState() {
    }

    private void refreshPrimarySlider() {
        this.getPrimarySlider();
    }

    /**
     * Builds the whole view tree in stacking order: the top bar, then the body frame holding the
     * sliders and the right-hand button frame, then the time-lapse picker and the eye menu, and
     * last the record tip and SD text on top. Views are only created here; their sizes and
     * positions come from layoutViews. The stored mode, trims and stick position are applied near
     * the end, because those calls need the views to exist.
     */
    @Override
    public void initViews(ViewGroup group) {
        this.initialized = false;
        this.metricUnits = lxFlySetView.readMetricPref(this.activity);
        group.setBackgroundColor(Color.TRANSPARENT);
        // Top bar with a translucent black fill. The status icons and the home, eye and setting
        // buttons are added to it.
        this.rootLayout = ViewFactory.addFrame(this.activity, group, 0x80000000);
        this.homeImg = ViewFactory.addImgBtn(this.activity, this.rootLayout, false, R.mipmap.home_nor, R.mipmap.home_sel, this);
        this.eyeCloseImg = ViewFactory.addImgBtn(this.activity, this.rootLayout, false, R.mipmap.topmenueyeclose_nor, R.mipmap.topmenueyeclose_sel, this);
        this.noDroneText = ViewFactory.addTextView(this.activity, this.rootLayout, "无人机未连接", Color.WHITE, -1, null);
        this.shadeView = ViewFactory.addFrame(this.activity, this.rootLayout, 0x30FFFFFF);
        this.headImg = ViewFactory.addImgBtn(this.activity, this.rootLayout, false, R.mipmap.nohead_icon, R.mipmap.nohead_icon, this);
        this.gpsImg = this.createTextImg(this.activity, this.rootLayout, "N/A", Color.WHITE, R.mipmap.topgpssing_off, R.mipmap.topgpssing_on);
        this.planeBatteryImg = this.createTextImg(this.activity, this.rootLayout, null, Color.TRANSPARENT, R.mipmap.topplanebattery_0, R.mipmap.topplanebattery_1, R.mipmap.topplanebattery_2, R.mipmap.topplanebattery_3, R.mipmap.topplanebattery_4);
        this.rockerBatteryImg = this.createTextImg(this.activity, this.rootLayout, null, Color.TRANSPARENT, R.mipmap.toprockerbattry_0, R.mipmap.toprockerbattry_1, R.mipmap.toprockerbattry_2, R.mipmap.toprockerbattry_3, R.mipmap.toprockerbattry_4);
        this.ctrlSignalImg = this.createTextImg(this.activity, this.rootLayout, null, Color.TRANSPARENT, R.mipmap.topctrlsing_0, R.mipmap.topctrlsing_3);
        this.wifiImg = this.createTextImg(this.activity, this.rootLayout, null, Color.TRANSPARENT, R.mipmap.topwifi_0, R.mipmap.topwifi_1, R.mipmap.topwifi_2, R.mipmap.topwifi_3, R.mipmap.topwifi_4);
        this.settingImg = ViewFactory.addImgBtn(this.activity, this.rootLayout, false, R.mipmap.topset_nor, R.mipmap.topset_sel, this);
        // The rocker battery icon is created but starts hidden; setRockerBattery still updates its
        // state.
        this.rockerBatteryImg.setVisibility(View.GONE);
        this.bottomLayout = ViewFactory.addFrame(this.activity, group, Color.TRANSPARENT);
        this.stateTipText = ViewFactory.addTextView(this.activity, this.bottomLayout, null, Color.WHITE, -1, null);
        this.sliderLayout = ViewFactory.addFrame(this.activity, this.bottomLayout, Color.TRANSPARENT);
        this.rightLayout = ViewFactory.addFrame(this.activity, this.bottomLayout, Color.TRANSPARENT);
        this.pathView = this.createPathView(this.activity, this.sliderLayout, this);
        this.leftSlider = ViewFactory.addHraeSlider(this.activity, this.sliderLayout, 0.0F, 100.0F, this);
        this.rightSlider = ViewFactory.addHraeSlider(this.activity, this.sliderLayout, 0.0F, 100.0F, this);
        this.elevTrimSlider = ViewFactory.addTrimSlider(this.activity, this.sliderLayout, this);
        this.aileTrimSlider = ViewFactory.addTrimSlider(this.activity, this.sliderLayout, this);
        this.ptzSlider = new lxPtzSlider(this.activity);
        this.bottomLayout.addView(this.ptzSlider);
        this.debugText = ViewFactory.addTextView(this.activity, this.bottomLayout, "", Color.RED, 0, null);
        this.debugText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.debugText.setBackgroundColor(Color.TRANSPARENT);
        this.lowTipText = ViewFactory.addTextView(this.activity, this.bottomLayout, this.getString(R.string.lowTipText), Color.RED, 0, null);
        this.lampImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.lamp_nor, R.mipmap.lamp_sel, this);
        this.mailImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.mailnul_sel, R.mipmap.mailnul_nor, this);
        this.lockImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.ctrl_lock_nor, R.mipmap.ctrl_lock_sel, this);
        this.goHomeImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.gohome_nor, R.mipmap.gohome_sel, this);
        this.takeoffImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.takeoff_nor, R.mipmap.takeoff_sel, this);
        this.menuFunImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.menufun_nor, R.mipmap.menufun_sel, this);
        this.dimLayout = ViewFactory.addFrame(this.activity, this.rightLayout, 0x80880000);
        this.dimLayout.setVisibility(View.GONE);
        this.swarmImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.swprbtn_nor, R.mipmap.swprbtn_sel, this);
        this.photoImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.pic_nor, R.mipmap.pic_sel, this);
        this.videoImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.video_nor, R.mipmap.video_sel, this);
        this.delayImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.delay_nor, R.mipmap.delay_sel, this);
        this.delayExitImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.delay_exit_nor, R.mipmap.delay_exit_sel, this);
        this.parameterImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.parameter_l, R.mipmap.parameter_h, this);
        this.albumImg = ViewFactory.addImgBtn(this.activity, this.rightLayout, false, R.mipmap.album_nor, R.mipmap.album_sel, this);
        this.parameterImg.setVisibility(View.GONE);
        // With false the dim layer gets a fill of 0, which is fully transparent.
        this.setDelayIconStyle(false);
        this.delayTipView = lxPtTipView.create(this.activity, this.rightLayout, 0, null, Color.WHITE, 0x80292A2C);
        this.delayTimerView = lxDlyTimView.create(this.activity, this.bottomLayout);
        // delayMode is still null at this point, so this call leaves the timer view untouched.
        this.updateDelayCountdown(null);
        this.delayLayout = ViewFactory.addFrame(this.activity, group, 0x80292A2C);
        this.delayAutoImg = ViewFactory.addImgBtn(this.activity, this.delayLayout, false, R.mipmap.delay_auto_nor, R.mipmap.delay_auto_sel, this);
        this.delayAgImg = ViewFactory.addImgBtn(this.activity, this.delayLayout, false, R.mipmap.delay_ag_nor, R.mipmap.delay_ag_sel, this);
        this.delayLineImg = ViewFactory.addImgBtn(this.activity, this.delayLayout, false, R.mipmap.delay_line_nor, R.mipmap.delay_line_sel, this);
        this.delayRoundImg = ViewFactory.addImgBtn(this.activity, this.delayLayout, false, R.mipmap.delay_round_nor, R.mipmap.delay_round_sel, this);
        this.delayLayout.setVisibility(View.GONE);
        // Starts outside time-lapse: the exit button and the tip are hidden, delayMode and
        // delayCountdown are reset, and photo or video shows according to the swarm button's
        // selection.
        this.setDelayMode(false);
        this.menuLayout = ViewFactory.addFrame(this.activity, group, 0x80000000);
        this.menuShadeLeft = ViewFactory.addFrame(this.activity, this.menuLayout, 0x80FFFFFF);
        this.menuShadeRight = ViewFactory.addFrame(this.activity, this.menuLayout, 0x80FFFFFF);
        this.menuCloseImg = ViewFactory.addImgBtn(this.activity, this.menuLayout, false, R.mipmap.topmenuclose_nor, R.mipmap.topmenuclose_sel, this);
        this.vr3dImg = ViewFactory.addImgBtn(this.activity, this.menuLayout, false, R.mipmap.gps_vr3d_nor, R.mipmap.gps_vr3d_sel, this);
        this.mirrorImg = ViewFactory.addImgBtn(this.activity, this.menuLayout, false, R.mipmap.gps_mirror_nor, R.mipmap.gps_mirror_sel, this);
        this.recTipText = ViewFactory.addTextView(this.activity, group, "", Color.WHITE, 0, null);
        this.sdInfoText = ViewFactory.addTextView(this.activity, group, "", Color.WHITE, 0, null);
        // The stored mode comes back as an Integer with a default of 2; setControlMode maps any
        // value other than 1 to 2.
        this.setControlMode((Integer) PrefUtils.get(this.activity, MODE_KEY, 2));
        this.setTrimVisible(false);
        // Starts with the sliders hidden. setSliderPanel also stops the host's control loop and
        // zeroes the stick.
        this.setSliderPanel(false);
        this.setMenuVisible(false);
        this.hidePanel();
        // Trims come back as Floats. A missing preference falls back to each slider's own middle
        // value.
        this.aileTrimSlider.setValue((Float) PrefUtils.get(this.activity, TRIM_AILE_KEY, this.aileTrimSlider.getMidValue()));
        this.elevTrimSlider.setValue((Float) PrefUtils.get(this.activity, TRIM_ELEV_KEY, this.elevTrimSlider.getMidValue()));
        this.takeoffImg.active = false;
        this.takeoffImg.value = 0;
        this.lockImg.value = 0;
        this.settleCount = 0;
        this.yawSeek = new SeekBar(this.activity);
        group.addView(this.yawSeek);
        this.yawSeek.setOnSeekBarChangeListener(this.seekListener);
        this.pitchSeek = new SeekBar(this.activity);
        group.addView(this.pitchSeek);
        this.pitchSeek.setOnSeekBarChangeListener(this.seekListener);
        // With no host the seek bars start at 99 and 90, which are 0.99 and 0.9 times 100,
        // truncated.
        PointF stickPoint = this.controlListener != null ? this.controlListener.getStickPosition() : new PointF(0.99F, 0.9F);
        this.setStickProgress(stickPoint.x, stickPoint.y);
        this.yawSeek.setVisibility(View.GONE);
        this.pitchSeek.setVisibility(View.GONE);
        this.ptzSlider.setVisibility(View.GONE);
        this.lowTipText.setVisibility(View.GONE);
        this.lampImg.setVisibility(View.GONE);
        this.mailImg.setVisibility(View.GONE);
        this.lockImg.setVisibility(View.GONE);
        this.menuLayout.setVisibility(View.GONE);
        this.headImg.setVisibility(View.GONE);
        this.takeoffImg.setVisibility(View.VISIBLE);
        this.clickCount = 0;
        // Read as a Boolean with a FALSE default; a null result also hides the text.
        Boolean debugVisible = (Boolean) PrefUtils.get(this.activity, DEBUG_TEXT_KEY, Boolean.FALSE);
        this.debugText.setVisibility(debugVisible == null || !debugVisible ? View.GONE : View.VISIBLE);
        // Ten taps on the GPS icon followed by a long press toggle the debug text.
        this.gpsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgmGpsCtrl.getDebugText(FrgmGpsCtrl.this).getVisibility();
                FrgmGpsCtrl.setClickCount(FrgmGpsCtrl.this, FrgmGpsCtrl.getClickCount(FrgmGpsCtrl.this) + 1);
                FrgmGpsCtrl.getClickCount(FrgmGpsCtrl.this);
            }
        });
        this.gpsImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press after any count other than 10 hides the text for now and leaves the
                // stored preference unchanged. Either way the tap count goes back to 0.
                boolean showDebug = false;
                if (FrgmGpsCtrl.getClickCount(FrgmGpsCtrl.this) == 10) {
                    showDebug = FrgmGpsCtrl.getDebugText(FrgmGpsCtrl.this).getVisibility() != View.VISIBLE;
                    // This literal is the same key as DEBUG_TEXT_KEY, which initViews reads
                    // back.
                    PrefUtils.put(FrgmGpsCtrl.getHostActivity(FrgmGpsCtrl.this), "mDebugTxetKey", showDebug);
                }
                FrgmGpsCtrl.getClickCount(FrgmGpsCtrl.this);
                FrgmGpsCtrl.getDebugText(FrgmGpsCtrl.this).setVisibility(showDebug ? View.VISIBLE : View.GONE);
                FrgmGpsCtrl.setClickCount(FrgmGpsCtrl.this, 0);
                return true;
            }
        });
        // Photo mode is the starting state each time the views are built.
        this.setPhotoMode(true);
        this.initialized = true;
    }

    public final boolean isControlActive() {
        return this.controlListener != null && this.controlListener.isConnected();
    }

    /**
     * If availability is withdrawn while a time-lapse runs, cancelDelay runs first: it tells the
     * host to stop before the UI leaves time-lapse mode.
     */
    public void setDelayAvailable(boolean available) {
        this.delayShown = available;
        if (!available && this.isDelayRunning()) {
            this.cancelDelay();
        }
        this.delayImg.setVisibility(this.delayShown ? View.VISIBLE : View.GONE);
    }

    /**
     * While the parameter button shows, the dim layer behind it gets a 0xBB333333 fill with
     * rounded corners.
     */
    public void setParameterPanel(boolean show) {
        this.parameterImg.setVisibility(show ? View.VISIBLE : View.GONE);
        this.setDelayIconStyle(show);
    }

    /**
     * Sizes everything from two units: gap is 1/64 of the width, and btn is 9% of the shorter
     * side, capped at 110 px. For a 1920 x 1080 screen, gap = 30 and btn = min(97.2, 110) = 97.2.
     * The top bar is then 97.2 high, the body below it 982.8, the home button 194.4 wide and each
     * wide button 145.8.
     */
    @Override
    public void layoutViews(float width, float height) {
        float gap = 0.015625F * width;
        float btn = Math.min(Math.min(width, height) * 0.09F, 110.0F);
        AppLog.debug(TAG, "onSetLayout: x:%.0f  y:%.0f  btnh:%.0f ", width, height, btn);
        float bodyHeight = height - btn;
        float homeWidth = btn * 2.0F;
        float wideBtn = btn * 1.5F;
        // The top bar sits at the top and the body frame below it. The right-hand button frame is
        // one button shorter than the body, and the slider frame and path view fill the body.
        AppUtils.setViewFrame(0.0F, 0.0F, width, btn, this.rootLayout);
        AppUtils.setViewFrame(0.0F, btn, width, bodyHeight, this.bottomLayout);
        AppUtils.setViewFrame(0.0F, 0.0F, width, bodyHeight - btn, this.rightLayout);
        AppUtils.setViewFrame(0.0F, 0.0F, width, bodyHeight, this.sliderLayout);
        AppUtils.setViewFrame(0.0F, 0.0F, width, bodyHeight, this.pathView);
        float halfBtn = this.iconHalfSize = 0.5F * btn;
        AppUtils.setViewFrame(btn, 0.0F, width - homeWidth - wideBtn, btn, this.stateTipText);
        float textSize = btn * 0.4F;
        this.stateTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        float halfWidth = width / 2.0F;
        // sliderLeft works out to 0, so the left stick covers the left half of the body and the
        // right stick covers the right half.
        float sliderLeft = (halfWidth - halfWidth) / 2.0F;
        AppUtils.setViewFrame(sliderLeft, 0.0F, halfWidth, bodyHeight, this.leftSlider);
        AppUtils.setViewFrame(sliderLeft + halfWidth, 0.0F, halfWidth, bodyHeight, this.rightSlider);
        float ptzHeight = btn * 4.0F;
        float settingLeft = width - wideBtn;
        float centerY = height / 2.0F;
        // The gimbal slider is a column four buttons tall, placed just left of the setting
        // button's x and lifted one button above the vertical centre.
        AppUtils.setViewFrame(settingLeft - btn - 0.6F * gap, centerY - ptzHeight / 2.0F - btn, btn, ptzHeight, this.ptzSlider);
        float seekLeft = (width - halfWidth) / 2.0F;
        // The two hidden seek bars span the middle half of the width at a fixed 50 px height, one
        // 60 px above the centre line and one 10 px below it.
        AppUtils.setViewFrame(seekLeft, centerY - 60.0F, halfWidth, 50.0F, this.yawSeek);
        AppUtils.setViewFrame(seekLeft, centerY + 10.0F, halfWidth, 50.0F, this.pitchSeek);
        float sldViewHeight = this.leftSlider.getSldViewHeight();
        // Trim length scales with the stick view: trimHeight is 100/587 of sldViewHeight, so a 587
        // px stick view gives a 100 px trim. Both trims are sldViewHeight wide and centred across
        // the width, and the aileron trim sits one gap above the bottom of the body.
        float trimHeight = 100.0F * sldViewHeight / 587.0F;
        float trimLeft = (width - sldViewHeight) / 2.0F;
        AppUtils.setViewFrame(trimLeft, bodyHeight - trimHeight - gap, sldViewHeight, trimHeight, this.aileTrimSlider);
        AppUtils.setViewFrame(trimLeft, bodyHeight - (sldViewHeight - trimHeight) - gap - btn, sldViewHeight, trimHeight, this.elevTrimSlider);
        // The elevator trim is laid out flat and then turned 270 degrees about its centre so that
        // it stands vertical.
        this.elevTrimSlider.setRotation(270.0F);
        // Top-bar icons run right to left from the setting button, topStep apart. With the example
        // numbers, topStep = 30 * 1.5 + 97.2 = 142.2. The setting button starts at 1774.2, the eye
        // at 1632, wifi at 1489.8, signal at 1347.6 and battery at 1205.4. GPS, a wide button plus
        // a gap further left, starts at 1029.6 and the head icon at 908.4.
        float topStep = gap * 1.5F + btn;
        AppUtils.setViewFrame(0.0F, btn - 1.0F, width, 1.0F, this.shadeView);
        AppUtils.setViewFrame(0.0F, 0.0F, homeWidth, btn, this.homeImg);
        AppUtils.setViewFrame(homeWidth + 0.0F, 0.0F, halfWidth, btn, this.noDroneText);
        AppUtils.setViewFrame(settingLeft, 0.0F, wideBtn, btn, this.settingImg);
        float eyeLeft = settingLeft - topStep;
        AppUtils.setViewFrame(eyeLeft, 0.0F, btn, btn, this.eyeCloseImg);
        float wifiLeft = eyeLeft - topStep;
        AppUtils.setViewFrame(wifiLeft, 0.0F, btn, btn, this.wifiImg);
        float signalLeft = wifiLeft - topStep;
        AppUtils.setViewFrame(signalLeft, 0.0F, btn, btn, this.ctrlSignalImg);
        float batteryLeft = signalLeft - topStep;
        AppUtils.setViewFrame(batteryLeft, 0.0F, btn, btn, this.planeBatteryImg);
        float gpsLeft = batteryLeft - (wideBtn + gap);
        AppUtils.setViewFrame(gpsLeft, 0.0F, wideBtn, btn, this.gpsImg);
        AppUtils.setViewFrame(gpsLeft - (0.8F * gap + btn), 0.0F, btn, btn, this.headImg);
        int padding = (int) (0.2F * btn);
        this.noDroneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.noDroneText.setPadding(padding, 0, padding, 0);
        float lineInset = 0.15F * btn;
        float menuHeight = btn * 3.0F;
        // The eye menu drops below the eye button. It holds the close image and then two rows,
        // each row under a 1 px divider inset by 15% of a button on each side.
        AppUtils.setViewFrame(eyeLeft, btn, btn, menuHeight, this.menuLayout);
        AppUtils.setViewFrame(0.0F, 0.0F, btn, btn, this.menuCloseImg);
        float firstRowTop = btn + 0.0F;
        float lineWidth = btn - lineInset * 2.0F;
        AppUtils.setViewFrame(lineInset, firstRowTop, lineWidth, 1.0F, this.menuShadeLeft);
        AppUtils.setViewFrame(0.0F, firstRowTop, btn, btn, this.vr3dImg);
        float secondRowTop = firstRowTop + btn;
        AppUtils.setViewFrame(lineInset, secondRowTop, lineWidth, 1.0F, this.menuShadeRight);
        AppUtils.setViewFrame(0.0F, secondRowTop, btn, btn, this.mirrorImg);
        float menuRadius = 0.1F * btn;
        AppUtils.setCornerBackground(Integer.MIN_VALUE, 0, 0,
                new float[]{0.0F, 0.0F, 0.0F, 0.0F, menuRadius, menuRadius, menuRadius, menuRadius}, this.menuLayout);
        // These cached values are read later by updateSdInfo, showRecordTip and setDelayIconStyle.
        this.gapPx = gap;
        this.btnSize = btn;
        this.btnSizeAlt = btn;
        this.recTipSize = 0.45F * btn;
        this.slotStep = gap * 2.0F + btn;
        // leftColX centres the left column under the home button: (194.4 - 97.2) / 2 = 48.6.
        // leftColTop centres five buttons and four gaps and then lifts them by one button: (1080 -
        // 486 - 120) / 2 - 97.2 = 139.8. Mail and lamp share the first slot and both start hidden.
        float leftColX = (homeWidth - btn) / 2.0F;
        float leftColTop = (height - 5.0F * btn - gap * 4.0F) / 2.0F - btn;
        AppUtils.setViewFrame(leftColX, leftColTop, btn, btn, this.mailImg);
        AppUtils.setViewFrame(leftColX, leftColTop, btn, btn, this.lampImg);
        float leftStep = btn + gap;
        float funTop = leftColTop + leftStep;
        AppUtils.setViewFrame(leftColX, funTop, btn, btn, this.menuFunImg);
        float goHomeTop = funTop + leftStep;
        AppUtils.setViewFrame(leftColX, goHomeTop, btn, btn, this.goHomeImg);
        float takeoffTop = goHomeTop + leftStep;
        AppUtils.setViewFrame(leftColX, takeoffTop, btn, btn, this.takeoffImg);
        AppUtils.setViewFrame(leftColX, takeoffTop + leftStep, btn, btn, this.lockImg);
        float rightPad = (wideBtn - btn) / 2.0F;
        float rightColHeight = menuHeight + rightPad * 4.0F;
        float rightStep = rightPad + btn;
        // The two rightStep terms cancel, so rightColTop is (height - rightColHeight) / 2 - btn.
        // In the example, rightPad = 24.3, rightColHeight = 291.6 + 97.2 = 388.8 and rightColTop =
        // 345.6 - 97.2 = 248.4.
        float rightColTop = (height - rightColHeight) / 2.0F - rightStep - btn + rightStep;
        // The SD box is about 6.5% of the height, about 70 px at 1080. Its right edge sits
        // sdTextRightMargin = leftColX + btn = 145.8 px in from the right.
        float sdHeight = this.sdTextHeight = 0.06481481F * height;
        float halfGap = gap / 2.0F;
        this.sdTextTop = btn + halfGap;
        float sdMargin = this.sdTextRightMargin = leftColX + btn;
        this.sdInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdHeight * 0.4F);
        float rightEdge = width - sdMargin;
        float tipSize = this.recTipSize;
        // The record tip is a recTipSize square (0.45 of btn, 43.74 px in the example). It is
        // centred vertically on the SD box and horizontally in a button-wide slot that starts at
        // the box's right edge.
        AppUtils.setViewFrame((btn - tipSize) / 2.0F + rightEdge, this.sdTextTop + (this.sdTextHeight - tipSize) / 2.0F, tipSize, tipSize, this.recTipText);
        float sdRight = width - this.sdTextRightMargin;
        float sdBoxHeight = this.sdTextHeight;
        // First frame for the SD text, three box heights wide; updateSdInfo resizes it to fit its
        // text.
        AppUtils.setViewFrame(sdRight - sdBoxHeight * 3.0F, this.sdTextTop, sdBoxHeight * 3.0F, sdBoxHeight, this.sdInfoText);
        AppUtils.setViewFrame(rightEdge - ptzHeight, rightColTop, ptzHeight, btn, this.delayTipView);
        // delayX puts the time-lapse buttons flush with the right edge: 1774.2 + 48.6 + 97.2 =
        // 1920. The delay and exit buttons share this slot, and setDelayMode shows one at a time.
        float delayX = settingLeft + leftColX;
        float delayY = btn + rightColTop - btn - halfGap;
        AppUtils.setViewFrame(delayX, delayY, btn, btn, this.delayExitImg);
        AppUtils.setViewFrame(delayX, delayY, btn, btn, this.delayImg);
        // The right column starts at 1920 - 97.2 - 48.6 = 1774.2 in the example. Photo and video
        // share one slot, and setPhotoMode shows only one of them.
        float rightColX = width - btn - leftColX;
        AppUtils.setViewFrame(rightColX, rightColTop, btn, btn, this.albumImg);
        float swarmTop = rightColTop + rightStep;
        AppUtils.setViewFrame(rightColX, swarmTop, btn, btn, this.swarmImg);
        float photoTop = swarmTop + rightStep;
        AppUtils.setViewFrame(rightColX, photoTop, btn, btn, this.photoImg);
        AppUtils.setViewFrame(rightColX, photoTop, btn, btn, this.videoImg);
        AppUtils.setViewFrame(rightColX, photoTop + rightStep, btn, btn, this.parameterImg);
        // 388.8 * 0.08 gives about 31.1 px in the example; setDelayIconStyle uses it for the dim
        // layer's corners.
        this.cornerRadius = rightColHeight * 0.08F;
        this.recTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.recTipSize * 0.4F);
        // Hides the record tip and clears its blink state for the new size.
        this.showRecordTip(false, null);
        AppUtils.setViewFrame(0.0F, btn, width, btn, this.lowTipText);
        AppUtils.setViewFrame(0.0F, 0.0F, width, bodyHeight, this.debugText);
        float lowTextSize = 0.35F * btn;
        this.lowTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowTextSize);
        this.debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowTextSize);
        int sidePadding = (int) wideBtn;
        this.debugText.setPadding(sidePadding, (int) btn, sidePadding, (int) halfBtn);
        // sdTextHeight is set by now and status is null, so this draws the no-card text in red at
        // once.
        this.updateSdInfo(null);
    }

    /**
     * Makes a status view that pairs text with a list of icons and adds it to the group.
     */
    public final lxTextImg createTextImg(@NonNull Context context, ViewGroup group, String text, int color, int... icons) {
        lxTextImg img = new lxTextImg(context);
        img.setTextWithIcons(text, color, icons);
        group.addView(img);
        return img;
    }

    /**
     * Keeps the count for the mail click handler, which passes it to the host, and hides the icon.
     */
    public void setMailCount(int count) {
        this.mailImg.value = count;
        this.mailImg.setVisibility(View.GONE);
    }

    @Override
    public void onPageHidden() {
    }

    /** A time-lapse mode picked in the picker: the host confirms and starts it, then the exit button shows. */
    public final void pickDelayMode(lxImg img) {
        this.clearDelayModeSel();
        img.setSel(true);
        // Auto, GoAg and Line match their buttons; any other image maps to Round.
        lxDelayConfirmView.Mode mode = img == this.delayAutoImg ? lxDelayConfirmView.Mode.Auto
                : img == this.delayAgImg ? lxDelayConfirmView.Mode.GoAg
                : img == this.delayLineImg ? lxDelayConfirmView.Mode.Line : lxDelayConfirmView.Mode.Round;
        this.setDelayCallback(mode, new DelayCallback() {
            @Override
            public void onDelayConfirm(lxDelayConfirmView.Mode mode, boolean confirmed) {
                // A refusal leaves the picker open with the choice selected and delayMode already
                // set. Only a confirmation switches the screen into time-lapse.
                if (confirmed) {
                    FrgmGpsCtrl.this.setDelayMode(true);
                }
            }
        });
    }

    /**
     * delayMode is recorded before the host decides, so updateDelayButtons and the countdown icon
     * see it as soon as setDelayMode(true) runs.
     */
    public void setDelayCallback(lxDelayConfirmView.Mode mode, DelayCallback callback) {
        this.delayMode = mode;
        if (this.controlListener != null) {
            this.controlListener.setDelayMode(mode, callback);
        }
    }

    public void setRightLayoutVisible(boolean visible) {
        this.rightLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the host's control loop, hides the slider panel (which also zeroes the stick) and
     * clears the takeoff selection.
     */
    public void resetAll() {
        this.resetControlLoop();
        this.clearPendingAction();
        this.hidePanel();
        this.resetFlightState();
        this.stopControlLoop();
        this.takeoffImg.setSel(false);
    }

    /**
     * Scales 0..1 to progress with truncation, so 0.999 becomes 99; getStickProgress divides by
     * 100 again.
     */
    public void setStickProgress(float x, float y) {
        this.yawSeek.setProgress((int) (x * 100.0F));
        this.pitchSeek.setProgress((int) (y * 100.0F));
    }

    public final void setFollowEnabled(boolean enable) {
        if (this.controlListener != null) {
            this.controlListener.setGoHome(enable);
        }
    }

    public void updateHoldCounter(int count) {
        this.holdCounter = count;
    }

    public void updateIdleCounter(int count) {
        this.idleCounter = count;
    }

    public void onFlightStateChange(boolean flying) {
    }

    /**
     * Opening also closes the eye menu. The host hears of every change, open or closed.
     */
    public void setMenuOpen(boolean open) {
        this.menuCloseImg.setSel(open);
        if (open) {
            this.setMenuVisible(false);
        }

        if (this.controlListener != null) {
            this.controlListener.onMenuOpen(open);
        }
    }

    public void setTakeoffSel(boolean sel) {
        this.takeoffImg.setSel(sel);
    }

    public final void setParameterOpen(boolean open) {
        if (this.controlListener != null) {
            this.controlListener.onParameterOpen(open);
        }
    }

    public void showTakeoff(boolean show) {
        this.takeoffImg.setVisibility(View.VISIBLE);
    }

    public void setLampOn(boolean on) {
        this.lampImg.value = 1;
    }

    /**
     * background is a drawable resource id that is set behind the text.
     */
    public void setConnectState(String text, int background) {
        this.noDroneText.setText(text);
        this.noDroneText.setBackgroundResource(background);
    }

    /**
     * The mirror flag follows only a change that the host accepts.
     */
    public void setVrMode(boolean mirror, boolean fromUser) {
        if (this.controlListener != null && this.controlListener.setMirror(mirror, fromUser)) {
            this.setMirrorFlag(mirror);
        }
    }

    /**
     * y drives the primary slider's vertical axis and x the secondary slider's horizontal axis. In
     * mode 2 both are the right slider; in mode 1 y goes to the left slider and x to the right.
     */
    public void setSliderValues(float x, float y) {
        lxHraeSlider primary = this.getPrimarySlider();
        lxHraeSlider secondary = this.getSecondarySlider();
        primary.setVerValue(y);
        secondary.setHorValue(x);
    }

    public void setMenuVisible(boolean visible) {
        this.eyeCloseImg.setSel(visible);
        this.menuLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updatePhotoMode(boolean photo) {
        this.setPhotoMode(photo);
    }

    /**
     * Only a status that is online, has a card in and is not paused counts. The video button is
     * then selected whenever the count is positive, and it is redrawn only when the count or the
     * index has changed.
     */
    public void updateRecordCount(CameraBase.ChannelStatus status, String preview) {
        if (status != null && status.online && status.sdInserted && !status.paused && this.videoImg != null) {
            if (this.lastRecCount != status.recordCount || this.lastRecIndex != status.recordIndex) {
                this.lastRecCount = status.recordCount;
                this.lastRecIndex = status.recordIndex;
                this.videoImg.setSel(this.lastRecCount > 0);
            }
        }
    }

    /**
     * The button shows recording only when the host accepted the request; with no host, or after a
     * refusal, it is cleared. The parameter button is enabled only while not recording and when
     * the SD commander supports parameters, and disabling it also closes the parameter panel.
     */
    public void setVideoRecording(boolean recording, int mode) {
        boolean started = this.controlListener != null && this.controlListener.applyRecordMode(recording, mode);
        this.videoImg.setSel(started);
        this.setParameterEnabled(!this.videoImg.getSel() && SdCardCommander.getInstance().isParameterSupported());
    }

    public void toggleVideoRecording(int mode) {
        this.setVideoRecording(!this.videoImg.getSel(), mode);
    }

    public void clearDelayModeSel() {
        this.delayAutoImg.setSel(false);
        this.delayAgImg.setSel(false);
        this.delayLineImg.setSel(false);
        this.delayRoundImg.setSel(false);
    }

    public void setLockIcon(boolean locked) {
        this.lockImg.value = 1;
    }

    public void setMirrorFlag(boolean mirror) {
        this.mirrorImg.active = mirror;
    }

    public void setParameterEnabled(boolean enable) {
        this.parameterImg.setEnable(enable);
        if (!enable) {
            this.setParameterOpen(false);
        }
    }

    /**
     * Switches the right column between normal mode and time-lapse. true shows the cancel tip and
     * the exit button. false hides the tip and timer, forgets delayMode and delayCountdown, and
     * stamps lastSdCheckTime so the StatusThread holds off the SD refresh for 1.5 s. Both paths
     * close the picker first and end by refreshing the locked buttons and clearing the picker
     * selection.
     */
    public final void setDelayMode(boolean show) {
        this.setDelaySel(false);
        if (show) {
            this.delayTipView.show(this.getString(R.string.dlyRec_clickCancel), -1L);
        } else {
            this.delayTipView.hide();
            this.delayMode = null;
            this.delayCountdown = -1;
            StatusThread thread = this.statusThread;
            if (thread != null) {
                thread.lastSdCheckTime = System.currentTimeMillis();
            }
            this.delayTimerView.setVisibility(View.GONE);
        }
        this.delayExitImg.setVisibility(show ? View.VISIBLE : View.GONE);
        // In time-lapse the delay, photo and video buttons all hide. Outside it the delay button
        // comes back only if delayShown is set, and photo or video follows isPhotoMode.
        this.delayImg.setVisibility(!show && this.delayShown ? View.VISIBLE : View.GONE);
        this.photoImg.setVisibility(!show && this.isPhotoMode() ? View.VISIBLE : View.GONE);
        this.videoImg.setVisibility(!show && !this.isPhotoMode() ? View.VISIBLE : View.GONE);
        if (this.controlListener != null) {
            this.controlListener.onDelayModeChanged();
        }
        this.updateDelayButtons();
        this.clearDelayModeSel();
    }

    public void setRockerBattery(int level) {
        this.rockerBatteryImg.setState(level);
    }

    /**
     * GoAg, Line and Round lock the function-menu and takeoff buttons; Auto or no mode leaves both
     * enabled.
     */
    public void updateDelayButtons() {
        lxDelayConfirmView.Mode mode = this.delayMode;
        boolean moving = mode == lxDelayConfirmView.Mode.GoAg || mode == lxDelayConfirmView.Mode.Line
                || mode == lxDelayConfirmView.Mode.Round;
        this.menuFunImg.setEnable(!moving);
        this.takeoffImg.setEnable(!moving);
    }

    public void setPlaneBattery(int level) {
        this.planeBatteryImg.setState(level);
    }

    public void setGoHomeSel(boolean sel) {
        this.goHomeImg.setSel(sel);
    }

    /**
     * Time-lapse state lives in the exit button's visibility, and only setDelayMode changes that
     * visibility.
     */
    public boolean isDelayRunning() {
        return this.delayExitImg.getVisibility() == View.VISIBLE;
    }

    public void hideLamp(boolean flag) {
        this.lampImg.setVisibility(View.GONE);
    }

    /**
     * With more than zero satellites the on icon shows the count, capped at 19: 23 shows 19 and 8
     * shows 8. Zero or fewer shows N/A with the off icon.
     */
    public void setGpsSats(int sats) {
        this.gpsImg.setState(sats > 0 ? 1 : 0);
        this.gpsImg.setText(sats > 0 ? String.valueOf(Math.min(sats, 19)) : "N/A");
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setLockVisible(boolean visible) {
        this.lockImg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Paints the dim layer with 0xBB333333 when flag is set and with 0 otherwise. It uses
     * cornerRadius for the first two and last two radius entries.
     */
    public final void setDelayIconStyle(boolean flag) {
        float radius = this.cornerRadius;
        AppUtils.setCornerBackground(flag ? 0xBB333333 : 0, 0, 0,
                new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius}, this.dimLayout);
    }

    public void setLampSel(boolean sel) {
        this.lampImg.setSel(sel);
    }

    /**
     * Fills protocol.ctrlState from the current UI state and returns the encoded packet. Mode 1
     * takes elevator from the left stick's Y and throttle from the right stick's Y; every other
     * mode swaps the two. Aileron always comes from the right X and rudder from the left X.
     */
    public byte[] buildControlData(DroneProtocol2 protocol) {
        if (this.ctrlMode == 1) {
            protocol.ctrlState.elevator = this.leftSlider.getVerValue();
            protocol.ctrlState.throttle = this.rightSlider.getVerValue();
        } else {
            protocol.ctrlState.elevator = this.rightSlider.getVerValue();
            protocol.ctrlState.throttle = this.leftSlider.getVerValue();
        }
        protocol.ctrlState.aileron = this.rightSlider.getHorValue();
        protocol.ctrlState.rudder = this.leftSlider.getHorValue();
        DroneProtocol2.ControlState data = protocol.ctrlState;
        // The lock and lamp bits follow the buttons' value fields. The StatusThread puts these
        // back to 0 about a second after they become non-zero, so each bit is sent for about a
        // second and then cleared.
        data.isLock = this.lockImg.value == 1;
        // High speed and stop are sent cleared in every frame.
        data.isHSpeed = false;
        data.isStop = false;
        // The GPS-mode flag is set only when the drone reports 7 or more satellites.
        data.isGpsMode = protocol.gpsInfo.getSatelliteCount() >= 7;
        data.isLightOn = this.lampImg.value == 1;
        // An exact 0.5 sets neither isPTZUp nor isPTZDown. The 0.5 that getPtzPercent returns when
        // there is no slider falls into this neutral case.
        data.isPTZUp = this.ptzSlider.getPercent() > 0.5F;
        data.isPTZDown = this.ptzSlider.getPercent() < 0.5F;
        return protocol.buildCtrlCmd(protocol.ctrlState);
    }

    public void setPtzVisible(boolean visible) {
        View view = this.ptzSlider;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Horizontal value of the slider getSecondarySlider would pick: the left slider in modes 3 and
     * 4, the right otherwise.
     */
    public float getSecondaryXValue() {
        int mode = this.ctrlMode;
        return (mode != 3 && mode != 4 ? this.rightSlider : this.leftSlider).getHorValue();
    }

    public void onSdStateChanged(SdCardCommander.State state) {
    }

    /**
     * Vertical value of the slider getPrimarySlider would pick: the left slider in modes 1 and 3,
     * the right otherwise.
     */
    public float getPrimaryYValue() {
        int mode = this.ctrlMode;
        return (mode != 1 && mode != 3 ? this.rightSlider : this.leftSlider).getVerValue();
    }

    /**
     * The button counts as active when a follow mode is set or sel is true. Follow and Point pick
     * their own icon pairs, Nil with sel picks the headless icons, and otherwise the default
     * function-menu icons come back. The mode is kept in the button's extra field for
     * getFollowState.
     */
    public void setFollowMode(FollowMode mode, boolean sel) {
        boolean active = mode != FollowMode.Nil || sel;
        this.menuFunImg.extra = mode;
        if (active && mode == FollowMode.Follow) {
            this.menuFunImg.setImages(R.mipmap.tipfollowme_s_icon, R.mipmap.tipfollowme_s_icon_sel);
        } else if (active && mode == FollowMode.Point) {
            this.menuFunImg.setImages(R.mipmap.tipround_s_icon, R.mipmap.tipround_s_icon_sel);
        } else if (active && sel) {
            this.menuFunImg.setImages(R.mipmap.tipnohead_s_icon, R.mipmap.tipnohead_s_icon_sel);
        } else {
            this.menuFunImg.setImages(R.mipmap.menufun_nor, R.mipmap.menufun_sel);
        }

        this.menuFunImg.setSel(active);
        this.headImg.setVisibility(View.GONE);
    }

    public void setCompassState(int level) {
        this.ctrlSignalImg.setState(level);
    }

    /**
     * A repeat of the current code is ignored, so a change of units alone needs refreshStateText
     * to be called directly.
     */
    public void setStateTip(int tipType, boolean critical, boolean nearMode) {
        if (this.stateCode == tipType) {
            return;
        }
        this.stateCode = tipType;
        this.refreshStateText(critical, nearMode);
    }

    public void refreshStateText(boolean critical, boolean nearMode) {
        // Can be called before initViews has created the view.
        if (this.stateTipText == null) {
            return;
        }
        String text;
        int color = -3840;
        int icon = R.mipmap.state_low1_img;
        // Tips 1 and 4 keep the default colour and first icon. Tip 3 uses -1, which is
        // Color.WHITE, and tip 5 has its own colour and the second icon. Any other code, including
        // 2 and -1, clears the text and returns.
        switch (this.stateCode) {
            case 1:
                // Tip 1 fills in two distances. Near mode uses 15 (critical) or 30 for both.
                // Otherwise critical gives 120 and 300, and non-critical gives 30 and 50. Each
                // distance is converted by lxFlySetView into the current units.
                int firstDistance = nearMode ? (critical ? 15 : 30) : (critical ? 120 : 30);
                text = String.format(Locale.ENGLISH, this.getString(R.string.state_low1_tip),
                        Float.valueOf(lxFlySetView.convertValue(this.metricUnits, firstDistance)),
                        lxFlySetView.getUnitName(this.metricUnits),
                        Float.valueOf(lxFlySetView.convertValue(this.metricUnits,
                                nearMode ? (float) (critical ? 15 : 30) : critical ? 300 : 50)),
                        lxFlySetView.getUnitName(this.metricUnits));
                break;
            case 3:
                text = this.getString(R.string.state_wri_tip);
                color = -1;
                break;
            case 4:
                text = this.getString(R.string.state_mh_tip);
                break;
            case 5:
                text = String.format(Locale.ENGLISH, this.getString(R.string.state_fh_tip),
                        Float.valueOf(lxFlySetView.convertValue(this.metricUnits, 120.0F)),
                        lxFlySetView.getUnitName(this.metricUnits));
                color = -1769454;
                icon = R.mipmap.state_low2_img;
                break;
            default:
                this.stateTipText.setText(null);
                return;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), icon);
        Bitmap scaled = IconSpan.scaleBitmap(bitmap, (int) this.iconHalfSize, (int) this.iconHalfSize);
        IconSpan span = new IconSpan(this.activity, scaled, 2);
        // The leading 1 is a placeholder covered by the icon span, followed by two spaces and then
        // the text. The icon is sized from iconHalfSize, which stays 0 until layoutViews runs.
        SpannableString spannable = new SpannableString("1  " + text);
        spannable.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.stateTipText.setText(spannable);
        this.stateTipText.setTextColor(color);
    }

    /**
     * Saves the slider's own value, not the callback argument, under the key for whichever trim
     * moved.
     */
    @Override
    public void onTrimChanged(lxTrimSlider slider, float value) {
        if (slider == this.aileTrimSlider) {
            PrefUtils.put(this.activity, TRIM_AILE_KEY, slider.getValue());
            return;
        }
        if (slider == this.elevTrimSlider) {
            PrefUtils.put(this.activity, TRIM_ELEV_KEY, slider.getValue());
        }
    }

    /**
     * Returns Nil when extra holds no FollowMode, as happens before setFollowMode has run.
     */
    public FollowMode getFollowState() {
        Object mode = this.menuFunImg.extra;
        if (mode instanceof FollowMode) {
            return (FollowMode) mode;
        }
        return FollowMode.Nil;
    }

    /**
     * active mirrors the flying state, which requestLand later sends to the host. While flying,
     * the icon pair switches to the landing images.
     */
    public void setTakeoffState(boolean flying, boolean landing) {
        this.takeoffImg.active = flying;
        this.takeoffImg.setImages(landing && flying, flying ? R.mipmap.land_nor : R.mipmap.takeoff_nor,
                flying ? R.mipmap.land_sel : R.mipmap.takeoff_sel);
    }

    public void onGpsModeChanged(boolean flag) {
    }

    public boolean isReturnHome() {
        return false;
    }

    /**
     * Index 2 selects mode 2; any other index selects mode 1.
     */
    public void setModeByIndex(int index) {
        this.setControlModeByFlag(index == 2);
    }

    public boolean isTrackingMode() {
        return false;
    }

    public boolean isLocked() {
        return this.lockImg.value == 1;
    }

    public void setWifiState(int level) {
        this.wifiImg.setState(level);
    }

    /**
     * Divides by 20 and scales by 0.26. x is clamped to [-1, 1] before the scaling and y is scaled
     * as it is. A point (30, 10) gives x = clamp(1.5) * 0.26 = 0.26 and y = 0.5 * 0.26 = 0.13; a
     * point y of 40 gives 0.52.
     */
    @Override
    public void onPathMove(lxPathView view, PointF point) {
        this.stickOffset.set(this.clampUnit(point.x / 20.0F * 1.0F) * 0.26F, point.y / 20.0F * 1.0F * 0.26F);
    }

    public boolean isMirror() {
        return this.mirrorImg.active;
    }

    /**
     * The host stops the time-lapse recording before the UI leaves time-lapse mode.
     */
    public void cancelDelay() {
        if (this.controlListener != null) {
            this.controlListener.stopDelayRecord();
        }
        this.setDelayMode(false);
    }

    public float getStickX() {
        return this.stickOffset.x;
    }

    /**
     * The swarm button's selection is the photo or video state that isPhotoMode reads; exactly one
     * of the photo and video buttons is left visible.
     */
    public final void setPhotoMode(boolean photo) {
        this.swarmImg.setSel(photo);
        this.photoImg.setVisibility(photo ? View.VISIBLE : View.GONE);
        this.videoImg.setVisibility(!photo ? View.VISIBLE : View.GONE);
    }

    public float getStickY() {
        return this.stickOffset.y;
    }

    /**
     * Sends the flying state held in takeoffImg.active, as last set by setTakeoffState.
     */
    public void requestLand(boolean flag) {
        if (this.controlListener != null) {
            this.controlListener.onTakeoffClick(this.takeoffImg.active);
        }
    }

    @Override
    public void onSliderTouch(lxHraeSlider slider, lxHraeSlider.TouchEvent touchEvent) {
    }

    /**
     * 0.5 is the neutral value, which sets neither gimbal bit in buildControlData.
     */
    public float getPtzPercent() {
        if (this.ptzSlider != null) {
            return this.ptzSlider.getPercent();
        }
        return 0.5F;
    }

    public boolean isVideoEnabled() {
        return this.videoImg.getIsEnable();
    }

    /**
     * Dispatches by comparing the view with each button field. Most branches read the button's
     * current selection or state and ask for the opposite, leaving the selection change to the
     * called method or the host.
     */
    @Override
    public void onClick(View v) {
        if (v == this.homeImg) {
            this.exitActivity();
        } else {
            if (v == this.lockImg) {
                if (this.controlListener != null) {
                    this.controlListener.setLockState(!this.lockImg.getSel());
                }
            } else if (v == this.menuCloseImg) {
                this.setMenuOpen(true);
            } else if (v == this.mirrorImg) {
                this.setVrMode(!this.mirrorImg.active, true);
            } else if (v == this.vr3dImg) {
                this.setMenuVisible(false);
                this.setVrEnabledUi(!this.vr3dImg.getSel());
            } else if (v == this.eyeCloseImg) {
                this.setMenuVisible(!this.eyeCloseImg.getSel());
            } else if (v == this.goHomeImg) {
                this.setFollowEnabled(!this.goHomeImg.getSel());
            } else if (v == this.takeoffImg) {
                this.requestLand(!this.takeoffImg.getSel());
            } else if (v == this.swarmImg) {
                this.setPhotoMode(!this.swarmImg.getSel());
            } else if (v == this.photoImg) {
                // Debounce: taps at t = 0 and t = 600 ms count once, and a third tap at t = 1200
                // ms counts again.
                long now = System.currentTimeMillis();
                if (now - this.lastClickTime > 1000L) {
                    this.lastClickTime = now;
                    this.syncPhotoState();
                }
            } else if (v == this.videoImg) {
                // Taps record with mode 1; onPause stops recording with mode 0.
                this.setVideoRecording(!this.videoImg.getSel(), 1);
            } else if (v == this.albumImg) {
                this.openAlbum();
            } else if (v == this.menuFunImg) {
                if (this.controlListener != null) {
                    this.controlListener.onFunctionMenu(this.menuFunImg.getSel());
                }
            } else if (v == this.parameterImg) {
                this.setParameterOpen(!this.parameterImg.getSel());
            } else if (v == this.mailImg) {
                if (this.controlListener != null) {
                    this.controlListener.onMailClick(this.mailImg.value);
                }
            } else if (v == this.lampImg) {
                this.setLampOn(!this.lampImg.getSel());
            } else if (v == this.settingImg && this.controlListener != null) {
                this.controlListener.onSettingClick();
            } else if (v == this.delayImg) {
                this.setDelaySel(!this.delayImg.getSel());
            } else if (v == this.delayExitImg) {
                this.cancelDelay();
            } else if (v == this.delayAutoImg || v == this.delayAgImg || v == this.delayLineImg || v == this.delayRoundImg) {
                this.pickDelayMode((lxImg) v);
            }
        }
    }

    /**
     * The status thread starts here, before initViews, which is why showRecordTip and updateSdInfo
     * check their views. The fragment's timers are reset as well.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.startStatusThread();
        this.resetTimers();
    }

    @Override
    public void onDestroy() {
        this.stopStatusThread();
        super.onDestroy();
    }

    /**
     * Stops any recording and zeroes the stick before the superclass pause.
     */
    @Override
    public void onPause() {
        this.setVideoRecording(false, 0);
        this.updateRecordState(false);
        this.resetStick();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isRecording() {
        return this.videoImg.getSel();
    }

    /**
     * Does nothing until initViews has created takeoffImg and sliderLayout. Otherwise it stops
     * the control loop, leaves hold mode and zeroes the stick before changing visibility.
     */
    public void setSliderPanel(boolean visible) {
        if (this.takeoffImg != null && this.sliderLayout != null) {
            this.resetControlLoop();
            this.stopControlLoop();
            this.applySliderMode(false);
            this.resetFlightState();
            this.resetStick();
            this.sliderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public PointF getStickProgress() {
        return new PointF(this.yawSeek.getProgress() / 100.0F, this.pitchSeek.getProgress() / 100.0F);
    }

    /**
     * Does nothing while no mode is chosen or before the timer view exists. Otherwise it shows the
     * chosen mode's normal icon beside the given text.
     */
    public void updateDelayCountdown(String text) {
        lxDelayConfirmView.Mode mode = this.delayMode;
        if (mode != null && this.delayTimerView != null) {
            int icon;
            switch (mode) {
                case Auto:
                    icon = R.mipmap.delay_auto_nor;
                    break;
                case GoAg:
                    icon = R.mipmap.delay_ag_nor;
                    break;
                case Line:
                    icon = R.mipmap.delay_line_nor;
                    break;
                case Round:
                    icon = R.mipmap.delay_round_nor;
                    break;
                default:
                    icon = 0;
                    break;
            }
            this.delayTimerView.setImage(icon, text);
        }
    }

    public float getFirstXValue() {
        int mode = this.ctrlMode;
        return (mode != 1 && mode != 2 ? this.rightSlider : this.leftSlider).getHorValue();
    }

    /**
     * Runs only after layoutViews has set sdTextHeight. It also refreshes time-lapse availability
     * from the SD commander on every call. A status that is online, has a card and a size above
     * zero shows used/total in white; anything else, including null, shows the no-card text in
     * red.
     */
    public void updateSdInfo(CameraBase.ChannelStatus status) {
        if (this.sdInfoText != null && this.sdTextHeight != 0.0F) {
            // A time-lapse records onto the drone's card, so its button needs the card.
            this.setDelayAvailable(SdCardCommander.getInstance().isDelayReady());
            float viewWidth = this.getViewWidth();
            boolean hasInfo = status != null && status.online && status.sdInserted && status.sdSize > 0L;
            String text = this.getString(R.string.ctrlview_NoSdCarInFoTip);
            if (hasInfo) {
                text = AppUtils.formatFileSize(status.usedSize) + "/" + AppUtils.formatFileSize(status.sdSize);
            }
            this.sdInfoText.setText(text);
            // The plain text is set first so that the measured width covers the words alone, and
            // 1.5 box heights are added to it. For example, 120 px of text in a 70 px box gives a
            // 225 px box ending sdTextRightMargin in from the right edge.
            float textWidth = AppUtils.measureTextWidth(this.sdInfoText);
            float boxHeight = this.sdTextHeight;
            float boxWidth = textWidth + 1.5F * boxHeight;
            AppUtils.setViewFrame(viewWidth - this.sdTextRightMargin - boxWidth, this.sdTextTop, boxWidth, boxHeight, this.sdInfoText);
            float iconHeight = this.sdTextHeight * 0.4F;
            Bitmap bitmap = IconSpan.scaleToHeight(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ctrl_sdcarinfo_ic), (int) iconHeight);
            IconSpan span = new IconSpan(this.activity, bitmap, 2);
            // A single placeholder character is covered by the icon span, followed by one space
            // before the text.
            SpannableString spannable = new SpannableString("1 " + text);
            spannable.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            this.sdInfoText.setText(spannable);
            this.sdInfoText.setTextColor(hasInfo ? Color.WHITE : Color.RED);
            AppUtils.setRoundBackground(0x40000000, 0, 0, this.sdTextHeight * 0.5F, this.sdInfoText);
        }
    }

    /**
     * With VR on, the eye button shows the VR icon for both its states; turning VR off restores
     * the eye icons. The host is told afterwards.
     */
    public void setVrEnabledUi(boolean enabled) {
        this.vr3dImg.setSel(enabled);
        if (enabled) {
            this.eyeCloseImg.setImages(R.mipmap.ctrl_vr3d_nor, R.mipmap.ctrl_vr3d_nor);
        } else {
            this.eyeCloseImg.setImages(R.mipmap.topmenueyeclose_nor, R.mipmap.topmenueyeclose_sel);
        }
        if (this.controlListener != null) {
            this.controlListener.setVrEnabled(enabled);
        }
    }

    /**
     * Left slider in modes 2 and 4 and right otherwise; returns 0.5 before initViews has created
     * the sliders.
     */
    public float getSecondYValue() {
        if (this.leftSlider != null && this.rightSlider != null) {
            int mode = this.ctrlMode;
            if (mode != 2 && mode != 4) {
                return this.rightSlider.getVerValue();
            }
            return this.leftSlider.getVerValue();
        }
        return 0.5F;
    }

    /**
     * Turns automatic refresh back on and clears the sample and flight timestamps.
     */
    public void resetTimers() {
        this.autoRefresh = true;
        this.lastSampleTime = 0L;
        this.lastFlightTime = 0L;
    }

    public boolean isGestureMode() {
        return false;
    }

    public boolean isVrEnabled() {
        return this.vr3dImg.getSel();
    }

    /**
     * Re-enables all four axes on both sliders. It then maps 1 to mode 1 and any other value to
     * mode 2, with the matching background images, and returns the mode it applied so callers can
     * store it.
     */
    public int setControlMode(int mode) {
        this.leftSlider.setEnMg(new lxHraeSlider.EnableMask(true, true, true, true));
        this.rightSlider.setEnMg(new lxHraeSlider.EnableMask(true, true, true, true));
        if (mode != 1) {
            this.ctrlMode = 2;
            this.leftSlider.setBgImg(R.mipmap.udrl_hr);
            this.rightSlider.setBgImg(R.mipmap.udrl_ea);
        } else {
            this.ctrlMode = 1;
            this.leftSlider.setBgImg(R.mipmap.udrl_er);
            this.rightSlider.setBgImg(R.mipmap.udrl_ha);
        }
        return this.ctrlMode;
    }

    public boolean isPhotoMode() {
        return this.swarmImg.getSel();
    }

    public boolean isMenuOpen() {
        return this.menuCloseImg != null && this.menuCloseImg.getSel();
    }

    public void setDebugText(String text) {
        if (this.debugText != null) {
            this.debugText.setText(text);
        }
    }

    /**
     * Lets the superclass handle the press, then always finishes the activity and returns the
     * superclass's answer.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = super.onBackPressed();
        this.exitActivity();
        return handled;
    }

    /**
     * The picker layer follows the delay button's selection.
     */
    public final void setDelaySel(boolean sel) {
        this.delayImg.setSel(sel);
        this.delayLayout.setVisibility(this.delayImg.getSel() ? View.VISIBLE : View.GONE);
    }

    // Called by the host ActGpsCtrl.

    /** Phone tilt on the 0..100 scale, 50 centred, onto the sticks. */
    public void setGravityPosition(float x, float y) {
        // Input from 0 to 100 becomes 0 to 1, so 50 gives 0.5 on both axes.
        this.setSliderValues(x / 100f, y / 100f);
    }

    /**
     * The trims as stick offsets: a full trim moves the stick by about 32 of 255 codes (±0.125),
     * the same as a trim in the control frame.
     */
    public float getPitchTrim() {
        // (value - middle) / maxValue * 0.25. For example, a value 16 above the middle on a slider
        // whose maxValue is 64 gives 16 / 64 * 0.25 = 0.0625.
        return (this.elevTrimSlider.getValue() - this.elevTrimSlider.getMidValue()) / this.elevTrimSlider.maxValue * 0.25F;
    }

    public float getRollTrim() {
        return (this.aileTrimSlider.getValue() - this.aileTrimSlider.getMidValue()) / this.aileTrimSlider.maxValue * 0.25F;
    }

    /** The speed level stored by the flight screens. */
    public int getSpeedLevel() {
        // The stored value must be an Integer, since the cast unboxes it; the default is
        // INITIAL_MODE, which is 0.
        return (int) PrefUtils.get(this.activity, SPEED_KEY, INITIAL_MODE);
    }

    /** The device family changed: the lock is offered only where the app flies the drone directly. */
    public void onSpeedChange(SdCardCommander.ProtocolType type) {
        this.setLockVisible(SdCardCommander.isRollSupported(this.activity));
    }

    /**
     * True while the eye menu is open.
     */
    public boolean isPanelShown() {
        return this.menuLayout.getVisibility() == View.VISIBLE;
    }

    /** Sensor state of the flight controller: 0 ready, 1 gyro not ready, 2 compass not ready. Take-off needs it ready. */
    public void setSensorState(int state) {
        this.takeoffImg.setEnable(state == 0);
    }

    /**
     * Everything the fragment hands to its host. Every call site checks controlListener for null
     * first, so the screen still builds and responds with no host. Boolean results decide UI
     * changes, as in setVideoRecording, setVrMode and tryToggleFlight.
     */
    public interface ControlListener {
        CameraBase.ChannelStatus getRecordInfo();

        void onMailClick(int count);

        void onSettingClick();

        void resetLink();

        void onMenuOpen(boolean open);

        void onParameterOpen(boolean open);

        boolean requestSwitch(boolean on);

        void onSliderModeChanged(boolean hold);

        boolean requestFlight(boolean takeoff);

        long getDelayRemaining();

        boolean takePhoto();

        boolean hasSdCard();

        boolean setMirror(boolean mirror, boolean fromUser);

        boolean isConnected();

        void onDelayModeChanged();

        void setVrEnabled(boolean enabled);

        boolean stopControlLoop();

        PointF getStickPosition();

        void setStickValues(float x, float y);

        void setDelayMode(lxDelayConfirmView.Mode mode, DelayCallback callback);

        void onTakeoffClick(boolean flying);

        boolean applyRecordMode(boolean recording, int mode);

        void setGoHome(boolean on);

        void setLockState(boolean locked);

        void onFunctionMenu(boolean selected);

        void stopDelayRecord();
    }

    /**
     * Background loop started by onCreate. It touches views only through runOnUiThread, while the
     * button-value and counter resets write plain fields from this thread.
     */
    public class StatusThread extends Thread {
        public boolean stopRequested = false;
        public long[] photoPressTimes = {0L};
        public long[] videoPressTimes = {0L};
        public long[] touchUpTimes = {0L};
        public long[] touchDownTimes = {0L};
        public long[] lockPressTimes = {0L};
        public long lastStatusTime = 0L;
        public long lastBatteryTime = 0L;
        public long lastSdUpdateTime = 0L;
        public long lastPhotoCheckTime = 0L;
        public long lastRockerCheckTime = 0L;
        public long lastIdleTime = 0L;
        public long lastHoldTime = 0L;
        public long lastDelayUpdate = 0L;
        public long lastSdCheckTime = 0L;
        public Activity hostActivity;

        public StatusThread(@NonNull Activity activity) {
            this.hostActivity = activity;
        }

        /**
         * Views may only be changed on the UI thread, so the deselect is posted there; null is
         * ignored.
         */
        public final void deselectOnUi(final lxImg img) {
            if (img == null) {
                return;
            }
            this.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img.setSel(false);
                }
            });
        }

        /**
         * times[0] holds the last moment the button was seen unselected. Once the button has
         * stayed selected for longer than timeout, a deselect is posted. With a 3000 ms timeout, a
         * button selected at t = 10000 is cleared on the first check after t = 13000. The
         * one-element array lets the caller own the timestamp.
         */
        public final void deselectAfterTimeout(lxImg img, long[] times, long timeout) {
            if (img != null && times != null) {
                long now = System.currentTimeMillis();
                if (img.getSel()) {
                    if (now - times[0] > timeout) {
                        this.deselectOnUi(img);
                    }
                } else {
                    times[0] = now;
                }
            }
        }

        @Override
        public void run() {
            // Each pass sleeps 25 ms. An interrupt during the sleep ends the thread, and passes
            // while the fragment is inactive do nothing else.
            while (!this.stopRequested) {
                try {
                    sleep(25L);
                } catch (InterruptedException e) {
                    return;
                }

                if (!FrgmGpsCtrl.this.isActive()) {
                    continue;
                }

                long now = System.currentTimeMillis();
                // The SD tip updates at most every 500 ms. It also waits 1.5 s after
                // setDelayMode(false) stamps lastSdCheckTime; a value of 0 means no stamp.
                if (FrgmGpsCtrl.getSdStatusHost(FrgmGpsCtrl.this) != null && now - this.lastSdUpdateTime > 500L
                        && (this.lastSdCheckTime == 0L || now - this.lastSdCheckTime > 1500L)) {
                    this.lastSdUpdateTime = now;
                    FrgmGpsCtrl.getSdStatusUiHost(FrgmGpsCtrl.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // remaining stays -1 without a host. The tip shows whenever the prefix
                            // plus the dash and the formatted time is non-empty, but only the
                            // prefix is displayed: TF with a card and an empty string without one.
                            long remaining = -1L;
                            if (FrgmGpsCtrl.this.controlListener != null) {
                                remaining = FrgmGpsCtrl.this.controlListener.getDelayRemaining();
                            }

                            String remainingText = AppUtils.formatDuration(remaining);
                            boolean hasSd = FrgmGpsCtrl.this.controlListener != null && FrgmGpsCtrl.this.controlListener.hasSdCard();
                            String prefix = hasSd ? "TF" : "";
                            String separator = (remaining > 0L && hasSd ? "-" : "") + remainingText;
                            FrgmGpsCtrl.showStatusText(FrgmGpsCtrl.this, !TextUtils.isEmpty(prefix + separator), prefix);
                        }
                    });
                }

                // The time-lapse timer refreshes at most every 250 ms, and only while the exit
                // button shows that a time-lapse is running.
                if (FrgmGpsCtrl.getDelayHost(FrgmGpsCtrl.this) != null && now - this.lastDelayUpdate > 250L) {
                    this.lastDelayUpdate = now;
                    FrgmGpsCtrl.getDelayUiHost(FrgmGpsCtrl.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (FrgmGpsCtrl.this.isDelayRunning()) {
                                // A negative countdown means there is no timer to show, so the
                                // view is hidden.
                                if (FrgmGpsCtrl.this.delayCountdown < 0) {
                                    if (FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).getVisibility() != View.GONE) {
                                        FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).setVisibility(View.GONE);
                                    }

                                    return;
                                }

                                // With a zero countdown the timer shows elapsed time. With
                                // delayStep 1, 5 recordings and 3000 ms of duration, the total is
                                // 3000 + 1 * 1 * 1000 = 4000 ms, giving 1x  TF 00:04->00:05.
                                if (FrgmGpsCtrl.this.delayCountdown == 0) {
                                    CameraBase.ChannelStatus status = FrgmGpsCtrl.this.controlListener != null ? FrgmGpsCtrl.this.controlListener.getRecordInfo() : null;
                                    long totalCount = status == null ? 0L : (long) Math.max(0, status.recordCount);
                                    long totalDuration = status == null ? 0L : status.getDuration();
                                    totalDuration += (long) FrgmGpsCtrl.this.delayStep * Math.min(totalCount, 1L) * 1000L;
                                    long totalSeconds = totalDuration / 1000L;
                                    String text = String.format(Locale.ENGLISH, "%dx  TF %02d:%02d->%02d:%02d",
                                            FrgmGpsCtrl.this.delayStep,
                                            totalSeconds / 60L,
                                            totalSeconds % 60L,
                                            totalCount / 60L,
                                            totalCount % 60L);
                                    FrgmGpsCtrl.this.updateDelayCountdown(text);
                                    if (FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).getVisibility() != View.VISIBLE) {
                                        FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).setVisibility(View.VISIBLE);
                                    }

                                    return;
                                }

                                // A positive countdown shows what is left. With a countdown of
                                // 120, delayStep 2, 10 recordings and 19000 ms, the total is 21 s,
                                // leaving 99 s, and the count left is 120 / 2 - 10 = 50. The text
                                // is 2x  TF 01:39->00:50.
                                CameraBase.ChannelStatus status = FrgmGpsCtrl.this.controlListener != null ? FrgmGpsCtrl.this.controlListener.getRecordInfo() : null;
                                long totalCount = status == null ? 0L : (long) Math.max(0, status.recordCount);
                                long totalDuration = status == null ? 0L : status.getDuration();
                                totalDuration += (long) FrgmGpsCtrl.this.delayStep * Math.min(totalCount, 1L) * 1000L;
                                long remainingSeconds = FrgmGpsCtrl.this.delayCountdown - totalDuration / 1000L;
                                int delayStep = FrgmGpsCtrl.this.delayStep;
                                long remainingCount = FrgmGpsCtrl.this.delayCountdown / delayStep - totalCount;
                                if (remainingSeconds > 0L) {
                                    String text = String.format(Locale.ENGLISH, "%dx  TF %02d:%02d->%02d:%02d",
                                            delayStep,
                                            remainingSeconds / 60L,
                                            remainingSeconds % 60L,
                                            remainingCount / 60L,
                                            remainingCount % 60L);
                                    FrgmGpsCtrl.this.updateDelayCountdown(text);
                                    if (FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).getVisibility() != View.VISIBLE) {
                                        FrgmGpsCtrl.getDelayTimer(FrgmGpsCtrl.this).setVisibility(View.VISIBLE);
                                    }

                                    return;
                                }

                                // Once no time is left, the countdown is reset and cancelDelay
                                // stops recording and leaves time-lapse.
                                FrgmGpsCtrl.this.delayCountdown = -1;
                                FrgmGpsCtrl.this.cancelDelay();
                            }
                        }
                    });
                }

                // A non-zero photo value is put back to 0 once more than a second has passed since
                // it was last seen at 0.
                if (FrgmGpsCtrl.getPhotoImg(FrgmGpsCtrl.this).value != 0) {
                    if (now - this.lastPhotoCheckTime > 1000L) {
                        FrgmGpsCtrl.getPhotoImg(FrgmGpsCtrl.this).value = 0;
                    }
                } else {
                    this.lastPhotoCheckTime = now;
                }

                // The same one-second reset applies to the lock value that buildControlData sends
                // as isLock.
                if (FrgmGpsCtrl.getLockImg(FrgmGpsCtrl.this).value != 0) {
                    if (now - this.lastRockerCheckTime > 1000L) {
                        FrgmGpsCtrl.getLockImg(FrgmGpsCtrl.this).value = 0;
                    }
                } else {
                    this.lastRockerCheckTime = now;
                }

                // The idle and hold counters are each reset after staying non-zero for more than 2
                // seconds.
                if (FrgmGpsCtrl.getIdleCounter(FrgmGpsCtrl.this) != 0) {
                    if (now - this.lastIdleTime > 2000L) {
                        FrgmGpsCtrl.setIdleCounter(FrgmGpsCtrl.this, 0);
                    }
                } else {
                    this.lastIdleTime = now;
                }

                if (FrgmGpsCtrl.getHoldCounter(FrgmGpsCtrl.this) != 0) {
                    if (now - this.lastHoldTime > 2000L) {
                        FrgmGpsCtrl.setHoldCounter(FrgmGpsCtrl.this, 0);
                    }
                } else {
                    this.lastHoldTime = now;
                }

                // Records the last time touchState was seen as non-zero or as zero.
                if (FrgmGpsCtrl.getTouchState(FrgmGpsCtrl.this) != 0) {
                    this.touchDownTimes[0] = now;
                } else {
                    this.touchUpTimes[0] = now;
                }

                // The lamp value also resets after a second; while it is non-zero, the timestamp
                // update below is skipped.
                if (FrgmGpsCtrl.getLampImg(FrgmGpsCtrl.this).value != 0) {
                    if (now - this.lastBatteryTime > 1000L) {
                        FrgmGpsCtrl.getLampImg(FrgmGpsCtrl.this).value = 0;
                    }
                    continue;
                }
                this.lastBatteryTime = now;
            }
        }
    }

    /**
     * Function-menu state kept in menuFunImg.extra; setFollowMode gives each value its own icon
     * pair.
     */
    public enum FollowMode {
        Nil,
        Follow,
        Point;

        FollowMode() {
        }

        /**
         * Returns a new array in declaration order on each call.
         */
        public static FollowMode[] getAllValues() {
            return new FollowMode[]{Nil, Follow, Point};
        }
    }

    /**
     * The host's answer to a picked time-lapse mode; confirmed set to true switches the screen
     * into time-lapse.
     */
    public interface DelayCallback {
        void onDelayConfirm(lxDelayConfirmView.Mode mode, boolean confirmed);
    }
}
