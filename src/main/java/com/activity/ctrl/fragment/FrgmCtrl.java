/*
 * Runs a flight-control screen: top buttons, two touch sliders used as sticks, trim sliders, side
 * buttons, tip labels and two hidden seek bars. Taps, slider touches and path drawing only change
 * widget state. buildControlData later copies that state into the shared CtrlModel and returns its
 * packet, while onCtrlStateChanged copies parsed model state back into the widgets and adds up
 * flight time. A RefreshThread polls every 25 ms to clear momentary states after a fixed hold.
 * Most methods use views made in initViews, and layoutSideBtns uses sizes saved by layoutViews, so
 * those two must run first.
 */
package com.activity.ctrl.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activity.album.ActAlbum;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmAlbum;
import com.almeDor.lxHraeSlider;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxPromitView;
import com.almeDor.lxStopTimsView;
import com.almeDor.lxTrimSlider;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CtrlModel;
import unnamed.IconSpan;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

/**
 * Listens to its own buttons, sliders, trims and path view, and to the CtrlModel's state and key
 * events. Every handler only updates widget state, which reaches the aircraft on the next
 * buildControlData call.
 */
public class FrgmCtrl extends FrgmBasic implements View.OnClickListener,
        CtrlModel.StateListener, CtrlModel.KeyListener, lxPathView.Listener, lxHraeSlider.Listener,
        lxTrimSlider.Listener {

    public static final String TAG = "FrgmCtrl";
    /**
     * Preference keys for the speed index, stick mode (1 or 2) and the two trim values; each is
     * written as soon as the user changes it.
     */
    public static final String SPEED_KEY = "eCtrlSpeedKey";
    public static final String MODE_KEY = "eCtrlModeKey";
    public static final String ELEV_KEY = "eTrimElevKey";
    public static final String AILE_KEY = "eTrimAileKey";
    /**
     * Milliseconds the stop button must be held before lxStopTimsView reports its finish and the
     * button becomes selected.
     */
    public static final int LONG_PRESS_MS = 500;
    /**
     * Divisor that turns seek bar progress into a 0..1 fraction, so progress 99 becomes 0.99.
     */
    public static final int SEEK_SCALE = 100;
    /**
     * Default speed index used when no speed has been saved yet.
     */
    public static final int INIT_VALUE = 0;

    /**
     * Host callbacks. Every call site checks ctrlListener for null first, so without a host the
     * requests count as refused and the getters fall back to 0, false or -1. Where a request
     * returns a boolean, the fragment changes its buttons only when the host returns true.
     */
    public interface CtrlListener {
        void onStickFlagsChanged(boolean gyroCtrlOn);

        boolean requestSpeechMode(boolean speechOn);

        long getRecordTime();

        boolean takePhoto();

        boolean hasTfCard();

        boolean requestRecord(boolean recEnabled);

        boolean requestMirrorMode(boolean mirrorEnabled, boolean updateUi);

        int getCtrlState();

        void setVrMode(boolean vrOn);

        boolean isLinked();

        PointF getStickPos();

        void setStickValues(float x, float y);

        void stopCtrl();
    }

    /**
     * Polling thread. Because it is an inner class, it reads and writes the fragment's buttons and
     * the rollAction, rollDir and pitchDir fields directly, and it posts any view change to the UI
     * thread.
     */
    public class RefreshThread extends Thread {
        public boolean stopped = false;
        /**
         * One-element arrays so that checkHold can overwrite the stored timestamp in place.
         */
        public long[] gestureHoldTimes = {0L};
        public long[] stopHoldTimes = {0L};
        public long[] rollActionTimes = {0L};
        public long[] rollHoldTimes = {0L};
        public long[] gyroHoldTimes = {0L};
        /**
         * Each tick records the last poll at which the matching state was idle, so "now minus
         * tick" is how long that state has been active.
         */
        public long lastTakeLandTick = 0L;
        public long lastRefreshTick = 0L;
        public long lastPhotoTick = 0L;
        public long lastLockTick = 0L;
        public long lastRollDirTick = 0L;
        public long lastPitchDirTick = 0L;
        public Activity activity;

        public RefreshThread(@NonNull Activity activity) {
            this.activity = activity;
        }

        /**
         * Clears rollAction on this thread at once, so the next packet stops carrying the roll
         * action, but posts the deselect to the UI thread because lxImg is a view.
         */
        public final void resetImage(final lxImg imageView) {
            if (imageView == null) return;
            if (imageView == rollBtn) {
                rollAction = 0;
            }

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setSel(false);
                }
            });
        }

        // Releases a selected button once it has stayed selected longer than the interval
        public final void checkHold(lxImg imageView, long[] holds, long interval) {
            if (imageView == null || holds == null || holds.length == 0) return;
            // holds[0] is refreshed on every poll while the button is unselected, so once it is
            // selected the difference measures the selected time. Example: selected just after
            // 1000 ms with an interval of 1000, the button is released at the first poll after
            // 2000 ms.
            long tick = System.currentTimeMillis();
            if (imageView.getSel()) {
                if (tick - holds[0] > interval) {
                    resetImage(imageView);
                }
            } else {
                holds[0] = tick;
            }
        }

        @Override
        public void run() {
            // The loop ends either when stopped is set or when interrupt() wakes the sleep, which
            // lands in the catch and breaks.
            while (!stopped) {
                try {
                    sleep(25);
                } catch (InterruptedException ex) {
                    break;
                }
                // While the fragment is inactive the loop keeps sleeping and skips all work, so it
                // resumes without a new thread.
                if (!FrgmCtrl.this.isActive()) continue;
                long askTick = System.currentTimeMillis();

                if (FrgmCtrl.this.activity != null) {
                    // The record label is refreshed at most every 500 ms. Each refresh flips
                    // blinkPhase inside showRecordText, so the label alternates colour roughly
                    // once per second.
                    if (askTick - lastRefreshTick > 500) {
                        lastRefreshTick = askTick;
                        FrgmCtrl.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // -1 stands for "no host" when nothing can report a record time.
                                long time = ctrlListener != null ? ctrlListener.getRecordTime() : -1;
                                String timeStr = AppUtils.formatDuration(time);
                                boolean tf = ctrlListener != null && ctrlListener.hasTfCard();
                                String tfStr = tf ? "TF" : "";
                                String sep = "";
                                // The dash appears only when there is both a card and a positive
                                // record time.
                                if (tf && time > 0) sep = "-";
                                String text = tfStr + sep + timeStr;
                                boolean show = !TextUtils.isEmpty(text);
                                showRecordText(show, tfStr);
                            }
                        });
                    }
                }

                // takeLandBtn.state is a pulse. setTakeLandMode sets 1 or 2, buildControlData
                // sends take-off or land while it is nonzero, and about one second later this
                // resets it to 0.
                if (takeLandBtn.state != 0) {
                    if (askTick - lastTakeLandTick > 1000) {
                        takeLandBtn.state = 0;
                    }
                } else {
                    lastTakeLandTick = askTick;
                }
                // Same one-second pulse for the photo flag set by updatePhotoState.
                if (photoBtn.state != 0) {
                    if (askTick - lastPhotoTick > 1000) {
                        photoBtn.state = 0;
                    }
                } else {
                    lastPhotoTick = askTick;
                }
                // Same one-second pulse for the lock flag set by triggerLock.
                if (lockBtn.state != 0) {
                    if (askTick - lastLockTick > 1000) {
                        lockBtn.state = 0;
                    }
                } else {
                    lastLockTick = askTick;
                }
                // Direction requests from setRollDirValue and setPitchDirValue are held for two
                // seconds, then fall back to 0 so the sticks take over again.
                if (rollDir != 0) {
                    if (askTick - lastRollDirTick > 2000) {
                        rollDir = 0;
                    }
                } else {
                    lastRollDirTick = askTick;
                }
                if (pitchDir != 0) {
                    if (askTick - lastPitchDirTick > 2000) {
                        pitchDir = 0;
                    }
                } else {
                    lastPitchDirTick = askTick;
                }

                // While a roll action is pending, rollHoldTimes is kept fresh so the 3-second idle
                // rule cannot fire. rollActionTimes stopped updating when the action began, so the
                // roll button is released about 500 ms later, and resetImage then zeroes
                // rollAction.
                if (rollAction != 0) {
                    rollHoldTimes[0] = askTick;
                    checkHold(rollBtn, rollActionTimes, 500);
                } else {
                    rollActionTimes[0] = askTick;
                }
                // With no action pending, a roll button left selected for more than 3 s without a
                // qualifying stick flick is deselected.
                checkHold(rollBtn, rollHoldTimes, 3000);
                // Gyro calibrate and stop are one-second pulses: buildControlData reads their
                // selection, and these calls clear it.
                checkHold(gyroChkBtn, gyroHoldTimes, 1000);
                checkHold(stopBtn, stopHoldTimes, 1000);
            }
        }
    }

    /**
     * Set by the host. Null is allowed everywhere it is read.
     */
    @Nullable
    public CtrlListener ctrlListener = null;

    /**
     * Holds both the outgoing control fields filled by buildControlData and the support flags
     * (hasCtrlMode, hasLock, hasLowTip, hasUdrlSwitch) that enable or disable buttons.
     */
    public CtrlModel ctrlModel = new CtrlModel(255.0F, 63.0F, 32.0F, 2);

    public FrameLayout buttonLayer = null;

    public lxImg returnBtn = null;

    public lxImg nHandleBtn = null;
    public lxImg speedBtn = null;
    public lxImg gyroChkBtn = null;
    public lxImg udrlSwitchBtn = null;
    public lxImg lockBtn = null;
    public lxImg gyroCtrlBtn = null;
    public lxImg stopBtn = null;
    public lxImg mirrorBtn = null;
    public lxImg vr3dBtn = null;
    public lxImg moreBtn = null;

    public FrameLayout rightLayer = null;

    public FrameLayout innerLayer = null;

    public lxPathView pathView = null;
    public lxHraeSlider leftSlider = null;
    public lxHraeSlider rightSlider = null;
    public lxTrimSlider elevTrim = null;
    public lxTrimSlider aileTrim = null;

    public lxImg speakerBtn = null;

    public lxImg rollBtn = null;

    public lxImg trimSwBtn = null;

    public lxImg pathBtn = null;

    public lxImg gestureBtn = null;

    public lxImg udrlModeBtn = null;

    // 起飞/降落按钮
    public lxImg takeLandBtn = null;
    // 拍照按钮
    public lxImg photoBtn = null;
    // 录像按钮
    public lxImg recBtn = null;
    // 相册按钮
    public lxImg albumBtn = null;

    public TextView infoText = null;

    public TextView lowBatteryText = null;

    public TextView timeText = null;

    public TextView specTipText = null;

    public lxStopTimsView stopTimeView = null;

    public SeekBar posSeekX = null;

    public SeekBar posSeekY = null;

    /**
     * Only the end of a drag matters: when either bar is released, both bar positions go to the
     * host as one stick position.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.getProgress();
            if (ctrlListener != null) {
                // Example: progress 99 and 90 are sent as 0.99 and 0.90.
                ctrlListener.setStickValues(
                        (float) posSeekX.getProgress() / SEEK_SCALE,
                        (float) posSeekY.getProgress() / SEEK_SCALE
                );
            }
        }
    };
    /**
     * Spacing and button sizes saved by layoutViews, so layoutSideBtns can place buttons again
     * later from onSettingChanged. They are zero until the first layout.
     */
    public float margin = 0;
    public float itemWidth = 0;
    public float itemHeight = 0;
    public boolean paused = false;
    /**
     * Side length of the round record label; half of it is used as the corner radius, which makes
     * the label a circle.
     */
    public float tipSize = 0;
    public float topOffset = 0;
    /**
     * Flipped on each visible showRecordText call to choose between the two blink colours.
     */
    public boolean blinkPhase = false;

    // 1 or 2: decides which slider carries which channel
    public int ctrlMode = 2;
    /**
     * Offset from path drawing that is added to aileron and elevator. onPathMove limits x to
     * ±0.26, but y has no limit.
     */
    public final PointF stickOffset = new PointF(0.0f, 0.0f);
    /**
     * Pending roll flick: 0 means none, ±1 a horizontal flick, ±2 a vertical flick. onSliderTouch
     * sets it; the refresh thread clears it.
     */
    public int rollAction = 0;

    /**
     * Record and photo changes are ignored on the first state, because lastState then still holds
     * default values rather than a real earlier state.
     */
    public boolean firstUpdate = true;
    /**
     * Previous model state, kept so that onCtrlStateChanged reacts only to fields that changed.
     */
    public final CtrlModel.State lastState = new CtrlModel.State();
    public long lastStateTime = 0;

    /**
     * Flight tracking: lastTrackTime is the previous flying sample, actionStartTime the start of
     * the current flight, and timeoutFlag stays true until that flight has been counted.
     */
    public long lastTrackTime = 0;
    public long actionStartTime = 0;
    public boolean timeoutFlag = true;

    /**
     * Timestamp of the last accepted photo tap, used for a one-second debounce.
     */
    public long lastClickTime = 0;
    /**
     * Icon i replaces the marker "*" followed by i+1 in the gesture tip text.
     */
    public final int[] gestureIcons = {R.mipmap.gesture_yes, R.mipmap.gesture_zhang};

    /**
     * Sign picks a fixed deflection in buildControlData: negative gives 0.25, positive 0.75.
     */
    public int rollDir = 0;
    public int pitchDir = 0;
    public int stopCount = 0;
    /**
     * -1 means the stop flag has not been sampled yet, so the first sample is stored without being
     * counted.
     */
    public int lastStopState = -1;

    public RefreshThread refreshThread = null;
    /**
     * Set true by resetRecording.
     */
    public boolean needRefresh = true;

    @Override
    public void initViews(ViewGroup parent) {
        // Transparent, so whatever lies behind the fragment stays visible.
        parent.setBackgroundColor(0x00000000);

        // The top button bar is its own frame, so layoutViews can size the whole row at once.
        buttonLayer = ViewFactory.addFrame(activity, parent, Integer.MIN_VALUE);
        returnBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_return_nor, R.mipmap.ctrl_return_sel, this
        );
        nHandleBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_nhandl_nor, R.mipmap.ctrl_nhandl_sel, this
        );
        speedBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_speed1_nor, R.mipmap.ctrl_speed1_sel, this
        );
        gyroChkBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_gyochk_nor, R.mipmap.ctrl_gyochk_sel, this
        );
        udrlSwitchBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_udrlsw_nor, R.mipmap.ctrl_udrlsw_sel, this
        );
        lockBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_lock_nor, R.mipmap.ctrl_lock_sel, this
        );
        gyroCtrlBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_gyoctrl_nor, R.mipmap.ctrl_gyoctrl_sel, this
        );
        // No click listener: the stop button can only become selected through the long-press touch
        // handler below.
        stopBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_stop_nor, R.mipmap.ctrl_stop_sel, null
        );
        mirrorBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_mirror_nor, R.mipmap.ctrl_mirror_sel, this
        );
        vr3dBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_vr3d_nor, R.mipmap.ctrl_vr3d_sel, this
        );
        moreBtn = ViewFactory.addImgBtn(
                activity, buttonLayer, false,
                R.mipmap.ctrl_more_nor, R.mipmap.ctrl_more_sel, this
        );
        // The stop button only fires after being held down
        stopBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing down starts the LONG_PRESS_MS countdown; only if it finishes is the
                // stop button selected. Lifting the finger or a cancelled gesture stops the
                // countdown, so a short tap sends nothing. Returning false lets the view handle
                // the touch as usual.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        stopTimeView.start(LONG_PRESS_MS, new lxStopTimsView.Listener() {
                            @Override
                            public void onFinish(lxStopTimsView view) {
                                stopBtn.setSel(true);
                            }
                        });
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopTimeView.cancel();
                        break;
                }
                return false;
            }
        });

        // rightLayer holds everything under the top bar, and innerLayer inside it holds the
        // sticks, so setCtrlEnabled can hide all stick widgets in one step.
        rightLayer = ViewFactory.addFrame(activity, parent, 0);
        innerLayer = ViewFactory.addFrame(activity, rightLayer, 0);

        // The path view is added before the sliders, so the sliders draw above it.
        pathView = createPathView(activity, innerLayer, this);
        leftSlider = ViewFactory.addHraeSlider(activity, innerLayer, 0.0f, 100.0f, this);
        leftSlider.leftSide = true;
        rightSlider = ViewFactory.addHraeSlider(activity, innerLayer, 0.0f, 100.0f, this);
        elevTrim = ViewFactory.addTrimSlider(activity, innerLayer, this);
        aileTrim = ViewFactory.addTrimSlider(activity, innerLayer, this);

        infoText = ViewFactory.addTextView(activity, rightLayer, "",
                0xffff6666, 0x00000000, null);
        infoText.setVisibility(View.GONE);

        lowBatteryText = ViewFactory.addTextView(activity, rightLayer, getString(R.string.lowTipText),
                0xffff0000, 0x00000000, null);
        lowBatteryText.setVisibility(View.GONE);

        specTipText = ViewFactory.addTextView(activity, rightLayer, getString(R.string.spechText),
                0xff999999, 0x00000000, null);
        specTipText.setVisibility(View.GONE);

        speakerBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_spker_nor, R.mipmap.ctrl_spker_sel, this
        );
        rollBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_roll_nor, R.mipmap.ctrl_roll_sel, this
        );
        trimSwBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_trimsw_nor, R.mipmap.ctrl_trimsw_sel, this
        );
        pathBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_path_nor, R.mipmap.ctrl_path_sel, this
        );
        gestureBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_gesture_nor, R.mipmap.ctrl_gesture_sel, this
        );
        udrlModeBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_udrlmode1, R.mipmap.ctrl_udrlmode2, this
        );
        takeLandBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_takeland_nor, R.mipmap.ctrl_takeland_sel, this
        );
        photoBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_photo_nor, R.mipmap.ctrl_photo_sel, this
        );
        recBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_rec_nor, R.mipmap.ctrl_rec_sel, this
        );
        albumBtn = ViewFactory.addImgBtn(
                activity, rightLayer, false,
                R.mipmap.ctrl_album_nor, R.mipmap.ctrl_album_sel, this
        );
        timeText = ViewFactory.addTextView(activity, parent, "",
                0xffffffff, 0x00000000, null);

        parent.addView(stopTimeView = new lxStopTimsView(activity));

        // applyCtrlMode turns any stored value other than 1 into 2, and the button's selection
        // means mode 2.
        final int savedMode = (int) PrefUtils.get(activity, MODE_KEY, 2);
        final int actualMode = applyCtrlMode(savedMode);
        udrlModeBtn.setSel(actualMode == 2);

        // The screen opens with trims hidden, side buttons hidden and control off.
        // setCtrlEnabled(false) also hides innerLayer, so the sticks stay hidden until
        // udrlSwitchBtn is turned on.
        setTrimVisible(false);
        setCtrlEnabled(false);
        setRightButtonsVisible(false);
        updateGyroEnable();
        // Trims start from their saved values, or from the slider's own midpoint when nothing is
        // saved.
        aileTrim.setValue((float) PrefUtils.get(
                activity, AILE_KEY, aileTrim.getMidValue()));
        elevTrim.setValue((float) PrefUtils.get(
                activity, ELEV_KEY, elevTrim.getMidValue()));
        // Only the speed index is restored here; the speed icon changes in applySpeed.
        speedBtn.state = (int) PrefUtils.get(activity, SPEED_KEY, INIT_VALUE);
        // Pulse states and the stop counter start from zero.
        takeLandBtn.state = 0;
        lockBtn.state = 0;
        stopCount = 0;

        // Two seek bars set the stick position sent to the host. They start at the host's
        // position, or at 0.99, 0.9 (progress 99 and 90) without a host, and stay hidden.
        parent.addView(posSeekX = new SeekBar(activity));
        posSeekX.setOnSeekBarChangeListener(seekListener);

        parent.addView(posSeekY = new SeekBar(activity));
        posSeekY.setOnSeekBarChangeListener(seekListener);

        PointF pos;
        if (ctrlListener != null) {
            pos = ctrlListener.getStickPos();
        } else {
            pos = new PointF(0.99f, 0.9f);
        }
        setSeekProgress(pos.x, pos.y);
        posSeekX.setVisibility(View.GONE);
        posSeekY.setVisibility(View.GONE);
    }

    @Override
    public void refreshUi() {

    }

    @Override
    public void layoutViews(float w, float h) {
        // Example at 1920×1080: smallBtn is 30, btnSize is 91.8 (8.5% of the shorter side), and
        // rightH is 988.2 for the area under the top bar.
        float smallBtn = w * 0.015625f;
        float btnSize = Math.min(w, h) * 0.085f;
        float rightH = h - btnSize;

        // The stop countdown view covers the whole fragment.
        AppUtils.setViewFrame(0, 0, w, h, stopTimeView);
        AppUtils.setViewFrame(0, 0, w, btnSize, buttonLayer);
        AppUtils.setViewFrame(0, btnSize, w, rightH, rightLayer);
        AppUtils.setViewFrame(0, 0, w, rightH, innerLayer);
        AppUtils.setViewFrame(0, 0, w, rightH, pathView);

        // pad works out to 0, so each stick slider takes exactly half the width: the left one at
        // x=0 and the right one at x=half.
        float half = w / 2.0f;
        float pad = (half - half) / 2.0f;
        AppUtils.setViewFrame(pad, 0, half, rightH, leftSlider);
        AppUtils.setViewFrame(pad + half, 0, half, rightH, rightSlider);

        float smartLeft = (w - half) / 2.0f;
        float smartW = half;
        float smartY = h / 2.0f;
        // Both seek bars are centred horizontally and take half the width: one ends 10 px above
        // mid-height, the other starts 10 px below it.
        AppUtils.setViewFrame(smartLeft, smartY - 60, smartW, 50, posSeekX);
        AppUtils.setViewFrame(smartLeft, smartY + 10, smartW, 50, posSeekY);

        // Trim length follows the slider's drawing height, and thickness keeps a 100:587 ratio, so
        // a length of 587 gives a thickness of 100. Aileron trim sits centred near the bottom.
        float trimW = leftSlider.getSldViewHeight();
        float trimH = 100 * trimW / 587;
        float trimL = (w - trimW) / 2.0f;
        AppUtils.setViewFrame(trimL, rightH - trimH - smallBtn, trimW, trimH, aileTrim);
        AppUtils.setViewFrame(trimL, rightH - (trimW - trimH) - smallBtn - btnSize,
                trimW, trimH, elevTrim);
        // Rotating 270° about its centre stands the elevator trim upright; the (trimW - trimH)
        // term in its frame allows for the rotated length.
        elevTrim.setRotation(270);

        float left = smallBtn;
        // Top-bar spacing is a button plus 1.5 gaps, so 91.8 + 45 = 136.8 at 1920 px wide. Six
        // buttons go rightward from the left edge.
        float step = btnSize + smallBtn * 1.5f;
        AppUtils.setViewFrame(left, 0, btnSize, btnSize, returnBtn);
        AppUtils.setViewFrame(left + step, 0, btnSize, btnSize, nHandleBtn);
        AppUtils.setViewFrame(left + step * 2, 0, btnSize, btnSize, speedBtn);
        AppUtils.setViewFrame(left + step * 3, 0, btnSize, btnSize, gyroChkBtn);
        AppUtils.setViewFrame(left + step * 4, 0, btnSize, btnSize, udrlSwitchBtn);
        AppUtils.setViewFrame(left + step * 5, 0, btnSize, btnSize, lockBtn);

        // Five buttons go leftward from the right edge using the same spacing.
        float rightEnd = w - (smallBtn + btnSize);
        AppUtils.setViewFrame(rightEnd, 0, btnSize, btnSize, moreBtn);
        AppUtils.setViewFrame(rightEnd - step, 0, btnSize, btnSize, vr3dBtn);
        AppUtils.setViewFrame(rightEnd - step * 2, 0, btnSize, btnSize, mirrorBtn);
        AppUtils.setViewFrame(rightEnd - step * 3, 0, btnSize, btnSize, stopBtn);
        AppUtils.setViewFrame(rightEnd - step * 4, 0, btnSize, btnSize, gyroCtrlBtn);

        // Left column in rightLayer: starts two gaps down, one button plus one gap per row.
        float leftStart = smallBtn * 2.0f;
        float leftGap = smallBtn + btnSize;
        AppUtils.setViewFrame(smallBtn, leftStart, btnSize, btnSize, speakerBtn);
        AppUtils.setViewFrame(smallBtn, leftStart + leftGap, btnSize, btnSize, trimSwBtn);
        AppUtils.setViewFrame(smallBtn, leftStart + leftGap * 2, btnSize, btnSize, gestureBtn);

        margin = smallBtn;
        itemWidth = btnSize;
        itemHeight = btnSize;
        // When roll is supported, the lock button is hidden, because setLockVisible(true) means
        // hide.
        final boolean rollSupported = SdCardCommander.isRollSupported(activity);
        layoutSideBtns(rollSupported);
        setLockVisible(rollSupported);
        tipSize = btnSize * 0.6f;

        float topLeft = smallBtn;
        topOffset = btnSize + smallBtn * 2.0f;
        float topRight = w - topLeft - btnSize;
        // Photo and record sit in the right column. The round time label goes below record,
        // centred on the column, with text half its size.
        AppUtils.setViewFrame(topRight, leftStart, btnSize, btnSize, photoBtn);
        AppUtils.setViewFrame(topRight, leftStart + leftGap, btnSize, btnSize, recBtn);
        AppUtils.setViewFrame(
                topRight + (btnSize - tipSize) / 2.0f,
                leftStart + leftGap + btnSize + btnSize + smallBtn,
                tipSize, tipSize, timeText);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize * 0.5f);
        // Hides the record label at first and resets the blink phase.
        showRecordText(false, null);

        // Album and take-off/land sit in the bottom corners of rightLayer.
        float bottomBaseY = rightH - topLeft - btnSize;
        AppUtils.setViewFrame(topRight, bottomBaseY, btnSize, btnSize, albumBtn);
        AppUtils.setViewFrame(topLeft, bottomBaseY, btnSize, btnSize, takeLandBtn);

        // The three tip labels are stacked as full-width rows, one button tall each, with text
        // half a button high.
        AppUtils.setViewFrame(0, 0, w, btnSize, specTipText);
        AppUtils.setViewFrame(0, btnSize, w, btnSize, lowBatteryText);
        AppUtils.setViewFrame(0, btnSize * 2.0f, w, btnSize, infoText);
        float tipTextSize = btnSize * 0.5f;
        specTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipTextSize);
        lowBatteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipTextSize);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipTextSize);
    }

    @Override
    public void onRecordKey(byte key) {
        toggleRec();
    }

    @Override
    public void onPhotoKey(byte key) {
        updatePhotoState();
    }

    /**
     * Posted every 500 ms by the refresh thread while the fragment is active. Hiding also resets
     * the phase, so the next visible call flips it to true and starts with the red fill.
     */
    public final void showRecordText(boolean visible, String text) {
        TextView view = this.timeText;
        if (view == null) {
            return;
        }
        // Alternates the background color on every call while visible
        blinkPhase = !blinkPhase;
        if (!visible) {
            blinkPhase = false;
        }
        view.setText(visible ? text : "");

        // Visible: alternates between red and a half-transparent dark grey with a white ring.
        // Hidden: fully transparent.
        int bg = visible ? (blinkPhase ? 0xffff6666 : 0x80333333) : 0x00000000;
        int stroke = visible ? 0xffffffff : 0x00000000;
        AppUtils.setRoundBackground(bg, 1, stroke, tipSize / 2.0f, view);
    }

    public void sendData(byte[] data) {
        // Incoming bytes go straight to the model's parser; the model is set at construction.
        if (this.ctrlModel != null) this.ctrlModel.parsePacket(data);
    }

    private int applyCtrlMode(int mode) {
        // Every call enables all four axes on both sliders first, so no axis stays disabled after
        // a mode switch.
        leftSlider.setEnMg(new lxHraeSlider.EnableMask(true, true, true, true));
        rightSlider.setEnMg(new lxHraeSlider.EnableMask(true, true, true, true));

        // Any mode other than 1, including 3 or 4, becomes 2. The normalised value is returned so
        // callers save what was actually applied.
        if (mode != 1) {
            ctrlMode = 2;
            leftSlider.setBgImg(R.mipmap.udrl_hr);
            rightSlider.setBgImg(R.mipmap.udrl_ea);
        } else {
            ctrlMode = 1;
            leftSlider.setBgImg(R.mipmap.udrl_er);
            rightSlider.setBgImg(R.mipmap.udrl_ha);
        }
        return ctrlMode;
    }

    private void setRightButtonsVisible(boolean visible) {
        // moreBtn's selection mirrors whether the side buttons are shown; layoutSideBtns reads it.
        // The roll button also needs protocol support.
        final boolean rollSupported = SdCardCommander.isRollSupported(activity);
        moreBtn.setSel(visible);
        speakerBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        rollBtn.setVisibility((visible && rollSupported) ? View.VISIBLE : View.GONE);
        trimSwBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        pathBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        gestureBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        udrlModeBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The protocol type itself is not used; only the roll-support flag, read again, decides the
     * side layout and lock visibility.
     */
    public void onSettingChanged(SdCardCommander.ProtocolType type) {
        final boolean rollSupported = SdCardCommander.isRollSupported(activity);
        layoutSideBtns(rollSupported);
        setLockVisible(rollSupported);
    }

    public void onStateChanged(boolean synced) {

    }

    /**
     * udrlSwitchBtn's selection is the master control switch, and it is set first because
     * updateLockBtn, updateFlyBtn and updateCtrlModeEnable read it. Gyro stick control is switched
     * off both when turning on and when turning off, and any drawn path offset is cleared.
     */
    private void setCtrlEnabled(boolean enabled) {
        udrlSwitchBtn.setSel(enabled);
        trimSwBtn.setEnable(enabled);
        rollBtn.setEnable(enabled);
        pathBtn.setEnable(enabled);
        gyroCtrlBtn.setEnable(enabled);
        nHandleBtn.setEnable(enabled);
        takeLandBtn.setEnable(enabled);
        speakerBtn.setEnable(enabled);
        speedBtn.setEnable(enabled);
        updateLockBtn();
        updateFlyBtn();
        setStickFlags(false);
        updateCtrlModeEnable();
        resetStick();
        innerLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public final void applySpeed(int speedTag) {
        // Wraps at the model's speed level count. Example with 4 levels: state 3 plus one click
        // passes 4, giving 0 and the first-speed icon. Values outside 1..3 show the first-speed
        // icon.
        speedBtn.state = speedTag % ctrlModel.getSpeedLevels();
        int nor;
        int sel;
        switch (speedBtn.state) {
            case 1:
                nor = R.mipmap.ctrl_speed2_nor;
                sel = R.mipmap.ctrl_speed2_sel;
                break;
            case 2:
                nor = R.mipmap.ctrl_speed3_nor;
                sel = R.mipmap.ctrl_speed3_sel;
                break;
            case 3:
                nor = R.mipmap.ctrl_speed4_nor;
                sel = R.mipmap.ctrl_speed4_sel;
                break;
            default:
                nor = R.mipmap.ctrl_speed1_nor;
                sel = R.mipmap.ctrl_speed1_sel;
                break;
        }
        speedBtn.setImages(false, nor, sel);
    }

    public final void setFlySel(boolean sel) {
        gyroChkBtn.setSel(sel);
    }

    public final void setHeadlessSel(boolean sel) {
        nHandleBtn.setSel(sel);
    }

    public final void setRollSel(boolean sel) {
        rollBtn.setSel(sel);
    }

    public final void setStopSel(boolean sel) {
        stopBtn.setSel(sel);
    }

    public final void setModeToggle(boolean enabled) {
        // Selected means mode 2, unselected mode 1. The slider backgrounds change and the mode is
        // saved at once.
        udrlModeBtn.setSel(enabled);
        int mode = applyCtrlMode(enabled ? 2 : 1);
        PrefUtils.put(activity, MODE_KEY, mode);
    }

    public final void setSpeechMode(boolean enabled) {
        // The speaker button follows only when the host accepts, so a refused switch-off leaves
        // the speaker state and tip text as they were.
        if (ctrlListener != null && ctrlListener.requestSpeechMode(enabled)) {
            setSpeakerState(enabled);
        }
    }

    /**
     * The parameter means hide: true removes the lock button from view.
     */
    public void setLockVisible(boolean hide) {
        if (lockBtn == null) return;
        lockBtn.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // The host activity is finished whatever super returns, and that result is passed on.
        boolean handled = super.onBackPressed();
        finishHost();
        return handled;
    }

    private void finishHost() {
        activity.finish();
    }

    /**
     * Needs layoutViews to have run first, since margin and item sizes start at 0.
     */
    public void layoutSideBtns(boolean visible) {
        if (rollBtn == null || moreBtn == null || pathBtn == null || udrlModeBtn == null)
            return;
        // Second column, one button plus two gaps from the left. With margin 30 and item 91.8 it
        // starts at x=151.8, y=60. When roll is shown it takes that first slot and pushes path and
        // mode down a row, to 181.8 and 303.6.
        float left = itemHeight + margin * 2.0f;
        float top = margin * 2.0f;
        rollBtn.setVisibility(visible && moreBtn.getSel() ? View.VISIBLE : View.GONE);
        if (visible) {
            AppUtils.setViewFrame(left, top, itemWidth, itemHeight, rollBtn);
            top += itemHeight + margin;
        }
        AppUtils.setViewFrame(left, top, itemWidth, itemHeight, pathBtn);
        AppUtils.setViewFrame(left, top + (margin + itemHeight), itemWidth, itemHeight, udrlModeBtn);

        // The shared SdCardCommander instance is told after every re-layout.
        SdCardCommander.getInstance().notifyLayoutChanged();
    }

    /**
     * Clears flight timing, so the next flying state starts a new flight.
     */
    public void resetFlags() {
        timeoutFlag = true;
        actionStartTime = 0;
        lastTrackTime = 0;
    }

    /**
     * Both trims go to the model's midpoint and are saved at once. onCtrlStateChanged calls this
     * when the status changes to 1.
     */
    public final void resetTrim() {
        float value = ctrlModel.getTrimMid();
        aileTrim.setValue(value);
        elevTrim.setValue(value);
        PrefUtils.put(activity, AILE_KEY, value);
        PrefUtils.put(activity, ELEV_KEY, value);
    }

    public final void updateCtrlModeEnable() {
        // Roll needs control on, gyro stick control off and path mode off. The stick-mode button
        // also needs the model to support modes.
        boolean udrlEnabled = udrlSwitchBtn.getSel();
        boolean gyroEnabled = !gyroCtrlBtn.getSel();
        boolean pathEnabled = !pathBtn.getSel();
        boolean rollEnabled = udrlEnabled && gyroEnabled && pathEnabled;
        boolean supported = ctrlModel.support.hasCtrlMode();
        boolean modeEnabled = supported && rollEnabled;
        udrlModeBtn.setEnable(modeEnabled);
        rollBtn.setEnable(rollEnabled);
        AppLog.debug(TAG, "setCtrlModeBtnEnable %d  %d",
                rollEnabled ? 1 : 0,
                modeEnabled ? 1 : 0
        );
    }

    public final void updateFlyBtn() {
        // With no link the calibrate button stays usable. Once linked, it needs control on and
        // mode support.
        boolean linked = ctrlListener != null && ctrlListener.isLinked();
        boolean gyroReady = udrlSwitchBtn.getSel() && ctrlModel.support.hasCtrlMode();
        boolean enable = !linked || gyroReady;
        gyroChkBtn.setEnable(enable);
    }

    public final void updateLockBtn() {
        // Same rule for the lock button, but it depends on lock support.
        boolean linked = ctrlListener != null && ctrlListener.isLinked();
        boolean modeReady = udrlSwitchBtn.getSel() && ctrlModel.support.hasLock();
        boolean enable = !linked || modeReady;
        lockBtn.setEnable(enable);
    }

    public final void updateTipText() {
        // The low-battery label shows only when linked, when the model supports the tip, and when
        // isAlarmActive(2000L) holds. Its colour comes from the model on every call.
        boolean linked = ctrlListener != null && ctrlListener.isLinked();
        int tipColor = ctrlModel.support.getTipColor();
        boolean tipEnabled = ctrlModel.support.hasLowTip();
        boolean alarm = ctrlModel.isAlarmActive(2000L);
        boolean showLow = linked && tipEnabled && alarm;
        lowBatteryText.setVisibility(showLow ? View.VISIBLE : View.GONE);
        lowBatteryText.setTextColor(tipColor);
    }

    public final void updateGyroEnable() {
        // Without a link the control switch stays enabled. Without udrl support, control is also
        // forced off, even when not linked.
        boolean linked = ctrlListener != null && ctrlListener.isLinked();
        boolean udrlSupported = ctrlModel.support.hasUdrlSwitch();
        boolean allow = !linked || udrlSupported;
        udrlSwitchBtn.setEnable(allow);
        if (!udrlSupported) {
            setCtrlEnabled(false);
        }
    }

    public final int getCtrlState() {
        // 0 without a host. onCtrlStateChanged handles only states 1 and 2.
        return ctrlListener != null ? ctrlListener.getCtrlState() : 0;
    }

    public final void updatePhotoState() {
        // A successful photo sets a one-second pulse. A refused or hostless request writes 0,
        // which also cancels a pulse still pending.
        boolean taken = ctrlListener != null && ctrlListener.takePhoto();
        photoBtn.state = taken ? 1 : 0;
    }

    public void resetRecording() {
        // The record button is cleared locally without requestRecord, because the host was already
        // told to stop through stopCtrl.
        if (ctrlListener != null) ctrlListener.stopCtrl();
        needRefresh = true;
        recBtn.setSel(false);
    }

    public void resetAll() {
        // Re-runs every link-dependent enable rule and clears the take-off/land selection.
        updateLockBtn();
        updateTipText();
        updateGyroEnable();
        updateCtrlModeEnable();
        updateFlyBtn();
        takeLandBtn.setSel(false);
    }

    public final void openAlbum() {
        // Counts the visit with FrgmAlbum before opening the album screen.
        FrgmAlbum.addFreeShowCount(activity);
        AppUtils.startActivity(activity, ActAlbum.class, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The refresh thread lives from creation to onDestroy; startRefreshThread does nothing if
        // a thread already exists.
        startRefreshThread();
        resetFlags();
    }

    @Override
    public void onCtrlStateChanged(CtrlModel model, CtrlModel.State state) {
        // Ignores states from any other model, and null states.
        if (model != this.ctrlModel || state == null) return;

        // Each field is acted on only when it differs from the stored previous state. On the first
        // call lastState is a default State, so any field that differs from its default is
        // applied.
        if (this.lastState.speed != state.speed) {
            applySpeed(state.speed);
        }

        if (this.lastState.headless != state.headless) {
            setHeadlessSel(state.headless);
        }

        if (this.lastState.features != state.features) {
            updateGyroEnable();
        }

        // In control state 1 a new photo-key press takes a photo and a record change is followed.
        // In state 2 only record changes are followed. Any other state ignores both.
        if (!firstUpdate) {
            int ctrlState = getCtrlState();
            if (ctrlState == 1) {
                if (this.lastState.photoKey != state.photoKey && state.photoKey) updatePhotoState();
                if (this.lastState.record != state.record) setRecordState(state.record);
            } else if (ctrlState == 2) {
                if (this.lastState.record != state.record) setRecordState(state.record);
            }
        }
        if (firstUpdate) firstUpdate = false;

        // When the status changes, take-off/land and lock selection follow the aircraft, the
        // enable rules are checked again, and status 1 also resets the trims.
        if (this.lastState.status != state.status) {
            takeLandBtn.setSel(state.isFlying());
            lockBtn.setSel(state.isLocked());
            updateLockBtn();
            updateFlyBtn();
            updateCtrlModeEnable();
            if (state.status == 1)
                resetTrim();
        }

        long now = System.currentTimeMillis();
        if (lastStateTime == 0) {
            lastStateTime = now;
        }
        lastStateTime = now;
        // Copied before the flight logic, so the early return for a grounded aircraft still stores
        // the newest state.
        this.lastState.copyFrom(state);
        updateTipText();

        long time = System.currentTimeMillis();
        // Grounded states clear tracking, so the next flying state starts a new flight.
        if (!state.isFlying()) {
            resetFlags();
            return;
        }

        // Accumulates flight time; a gap over 1.5 s starts a new flight
        if (lastTrackTime == 0 || time - lastTrackTime > 1500) {
            lastTrackTime = time;
            actionStartTime = time;
            timeoutFlag = true;
        }
        if (actionStartTime == 0) {
            actionStartTime = time;
            timeoutFlag = true;
        }

        long diff = time - lastTrackTime;
        lastTrackTime = time;
        MessageRecorder.UserAccountData account = MessageRecorder.userAccount;
        // Flight time and count go to the shared account in MessageRecorder, with the activity
        // passed along.
        account.addFlyTime(activity, diff);

        // Counts a flight once it has lasted more than 5 s
        if (timeoutFlag && time - actionStartTime > 5000) {
            timeoutFlag = false;
            actionStartTime = time;
            account.addFlyCount(activity, 1L);
        }

        AppLog.debug(TAG, "onlxMjxCtrlProFlyInFoCbk: %s", account.flyStats.toString());
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity. Gyro control, speech and path mode exclude each other:
        // turning one on first turns the other two off.
        if (v == returnBtn) {
            finishHost();
        } else if (v == nHandleBtn) {
            setHeadlessSel(!nHandleBtn.getSel());
        } else if (v == speedBtn) {
            // Advances the speed with wrap-around and saves the wrapped index.
            applySpeed(speedBtn.state + 1);
            PrefUtils.put(activity, SPEED_KEY, speedBtn.state);
        } else if (v == gyroChkBtn) {
            // Calibration only selects here; the refresh thread releases it after about one
            // second.
            setFlySel(true);
        } else if (v == udrlSwitchBtn) {
            setCtrlEnabled(!udrlSwitchBtn.getSel());
        } else if (v == lockBtn) {
            // Starts a one-second lock pulse.
            triggerLock(true);
        } else if (v == gyroCtrlBtn) {
            setPathMode(false);
            setSpeechMode(false);
            setStickFlags(!gyroCtrlBtn.getSel());
        } else if (v == mirrorBtn) {
            requestMirror(!mirrorBtn.active, true);
        } else if (v == vr3dBtn) {
            setVrMode(!vr3dBtn.getSel());
        } else if (v == moreBtn) {
            setRightButtonsVisible(!moreBtn.getSel());
        } else if (v == speakerBtn) {
            setStickFlags(false);
            setPathMode(false);
            setSpeechMode(!speakerBtn.getSel());
        } else if (v == rollBtn) {
            setRollSel(!rollBtn.getSel());
        } else if (v == trimSwBtn) {
            setTrimVisible(!trimSwBtn.getSel());
        } else if (v == pathBtn) {
            setStickFlags(false);
            setSpeechMode(false);
            setPathMode(!pathBtn.getSel());
        } else if (v == gestureBtn) {
            showPromptDialog(!gestureBtn.getSel());
        } else if (v == udrlModeBtn) {
            setModeToggle(!udrlModeBtn.getSel());
        } else if (v == takeLandBtn) {
            setTakeLandMode(!takeLandBtn.getSel());
        } else if (v == photoBtn) {
            // A photo tap is accepted at most once per second.
            long now = System.currentTimeMillis();
            if (now - lastClickTime > 1000) {
                lastClickTime = now;
                updatePhotoState();
            }
        } else if (v == recBtn) {
            setRecordState(!recBtn.getSel());
        } else if (v == albumBtn) {
            openAlbum();
        }
    }

    // A stick pushed far out while the roll button is selected picks a roll direction
    @Override
    public void onSliderTouch(lxHraeSlider sldView, lxHraeSlider.TouchEvent sldbar) {
        // Only the first flick after the roll button is selected counts, because rollAction must
        // still be 0. In mode 2 both pickers return the right slider, so one touch is checked for
        // both axes, and the horizontal test runs first and returns.
        if (sldView == null) return;
        if (rollBtn.getSel() && rollAction == 0) {
            boolean isAile = sldView == pickRollSlider();
            boolean isElev = sldView == pickPitchSlider();
            if (isAile) {
                // 0.5 is the centre. Moving more than 0.25 either way counts as a flick: 0.8 gives
                // 1, 0.2 gives -1, and 0.7 gives nothing.
                if (Math.abs(sldView.getHorValue() - 0.5f) > 0.25f) {
                    rollAction = (sldView.getHorValue() - 0.5f > 0) ? 1 : -1;
                    return;
                }
            }

            if (isElev) {
                if (Math.abs(sldView.getVerValue() - 0.5f) > 0.25f) {
                    rollAction = (sldView.getVerValue() - 0.5f > 0) ? 2 : -2;
                }
            }
        }
    }

    @Override
    public void onTrimChanged(lxTrimSlider sldView, float position) {
        if (sldView == aileTrim) {
            PrefUtils.put(activity, AILE_KEY, sldView.getValue());
        } else if (sldView == elevTrim) {
            PrefUtils.put(activity, ELEV_KEY, sldView.getValue());
        }
    }

    @Override
    public void onPathMove(lxPathView pathView, PointF position) {
        // Path coordinates are divided by 20. x is limited to ±1 before scaling by 0.26, y is not.
        // Example: (30, 30) gives (1.5→1.0, 1.5), so the offset is (0.26, 0.39).
        float weightX = clampUnit(position.x / 20.0f * 1.0f);
        float weightY = position.y / 20.0f * 1.0f;
        stickOffset.set(weightX * 0.26f, weightY * 0.26f);
    }

    public void setSpeakerState(boolean sel) {
        // The speech tip text shows only while the speaker button is selected.
        speakerBtn.setSel(sel);
        specTipText.setVisibility(sel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        // Removing both listeners stops state and key events during the pause. The paused flag is
        // copied into each packet, and recording, calibration and the path offset are cleared.
        ctrlModel.stateListener = null;
        ctrlModel.keyListener = null;
        paused = true;
        resetRecording();
        setFlySel(false);
        resetStick();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Listeners are attached again after super.onResume, so state updates start arriving
        // again.
        ctrlModel.stateListener = this;
        ctrlModel.keyListener = this;
    }

    @Override
    public void onDestroy() {
        // Stops the polling thread before the fragment is torn down.
        stopRefreshThread();
        super.onDestroy();
    }

    public void setTakeLandSel(boolean sel) {
        takeLandBtn.setSel(sel);
    }

    public void setRecSel(boolean sel) {
        recBtn.setSel(sel);
    }

    // Recording needs a card in the drone, or a recording that already runs
    public void setRecordAvailable(boolean available) {
        // The record button is only enabled or disabled here; its selection is unchanged.
        recBtn.setEnable(available);
    }

    public boolean isMirrorOn() {
        // Reads the active flag, which setMirror sets, not the button's selection.
        return mirrorBtn.active;
    }

    public boolean isUdrlSel() {
        return udrlSwitchBtn.getSel();
    }

    public boolean isGyroCtrlSel() {
        return gyroCtrlBtn.getSel();
    }

    public boolean isRecSel() {
        return recBtn.getSel();
    }

    public boolean isVrSel() {
        return vr3dBtn.getSel();
    }

    public boolean isGestureSel() {
        return gestureBtn.getSel();
    }

    /**
     * Whatever sel is, this starts a lock pulse that the refresh thread clears after about one
     * second.
     */
    public void triggerLock(boolean sel) {
        lockBtn.state = 1;
    }

    public final void setTrimVisible(boolean visible) {
        // The trim button's selection and both trims' visibility change together.
        trimSwBtn.setSel(visible);
        aileTrim.setVisibility(visible ? View.VISIBLE : View.GONE);
        elevTrim.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setPathMode(boolean enabled) {
        // Path mode hides the pitch slider and shows the drawing view. Any earlier path and offset
        // are cleared, so old drawing does not bias the sticks.
        pathBtn.setSel(enabled);
        updateCtrlModeEnable();
        updatePathVisible();
        pathView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        resetStick();
    }

    public void setTakeLandMode(boolean enabled) {
        // 1 means take off, 2 means land. Turning the button off therefore sends land, not idle,
        // for about one second.
        takeLandBtn.state = enabled ? 1 : 2;
    }

    public void setMirror(boolean enable) {
        // Changes local state only; requestMirror sets it after the host accepts.
        mirrorBtn.active = enable;
    }

    public void requestMirror(boolean enable, boolean updateUi) {
        if (ctrlListener != null && ctrlListener.requestMirrorMode(enable, updateUi)) {
            setMirror(enable);
        }
    }

    public final void setStickFlags(boolean enabled) {
        // Bit 1 marks the pitch slider and bit 2 the roll slider. Both are cleared before being
        // set, so in mode 2, where both are the right slider, that slider ends with flags 3 when
        // enabled and 0 when disabled.
        gyroCtrlBtn.setSel(enabled);
        updateCtrlModeEnable();
        lxHraeSlider pitchSlider = pickPitchSlider();
        lxHraeSlider rollSlider = pickRollSlider();
        pitchSlider.gyroFlags = 0;
        rollSlider.gyroFlags = 0;
        pitchSlider.gyroFlags |= enabled ? 1 : 0;
        rollSlider.gyroFlags |= enabled ? 2 : 0;

        pitchSlider.refresh();
        rollSlider.refresh();
        if (ctrlListener != null) ctrlListener.onStickFlagsChanged(enabled);
    }

    public final void updatePathVisible() {
        // Hides the pitch slider while path mode is selected.
        pickPitchSlider().setVisibility(pathBtn.getSel() ? View.GONE : View.VISIBLE);
    }

    public final lxHraeSlider pickPitchSlider() {
        // Stick map, with pitch/roll/throttle/rudder as L or R: mode 1 is L/R/R/L, mode 2 R/R/L/L,
        // mode 3 L/L/R/R, mode 4 R/L/L/R. applyCtrlMode only ever sets 1 or 2.
        return ctrlMode == 1 || ctrlMode == 3 ?
                leftSlider : rightSlider;
    }

    public final lxHraeSlider pickRollSlider() {
        return ctrlMode == 3 || ctrlMode == 4 ?
                leftSlider : rightSlider;
    }

    /**
     * In mode 2 the throttle is the left slider's vertical value. In mode 1 it is the right
     * slider's.
     */
    public float getThrottleValue() {
        return ctrlMode == 2 || ctrlMode == 4 ?
                leftSlider.getVerValue() :
                rightSlider.getVerValue();
    }

    public float getAileValue() {
        // Uses the same slider rule as pickRollSlider.
        return ctrlMode == 3 || ctrlMode == 4 ?
                leftSlider.getHorValue() :
                rightSlider.getHorValue();
    }

    public float getElevValue() {
        // Uses the same slider rule as pickPitchSlider.
        return ctrlMode == 1 || ctrlMode == 3 ?
                leftSlider.getVerValue() :
                rightSlider.getVerValue();
    }

    /**
     * Rudder is the left slider's horizontal value in modes 1 and 2.
     */
    public float getRudderValue() {
        return ctrlMode == 1 || ctrlMode == 2 ?
                leftSlider.getHorValue() :
                rightSlider.getHorValue();
    }

    public void setSeekProgress(float x, float y) {
        // Fractions are truncated to whole percent, so 0.999 becomes 99.
        posSeekX.setProgress((int) (x * 100));
        posSeekY.setProgress((int) (y * 100));
    }

    public PointF getStickPos() {
        // Reverses setSeekProgress: progress 90 comes back as 0.90.
        return new PointF(posSeekX.getProgress() / 100f, posSeekY.getProgress() / 100f);
    }

    public void setSliderValues(float x, float y) {
        lxHraeSlider pitch = pickPitchSlider();
        lxHraeSlider roll = pickRollSlider();

        // y drives the pitch slider's vertical value, and x drives the roll slider's horizontal
        // value.
        pitch.setVerValue(y);
        roll.setHorValue(x);
    }

    // Tilt control gives percent positions (50 at the centre); the sliders take 0..1
    public void setAccelerateValues(float x, float y) {
        setSliderValues(x / 100f, y / 100f);
    }

    private void setVrMode(boolean enabled) {
        vr3dBtn.setSel(enabled);
        if (ctrlListener != null) ctrlListener.setVrMode(enabled);
    }

    public float getStickX() {
        return stickOffset.x;
    }

    public float getStickY() {
        return stickOffset.y;
    }

    public void setPitchDirValue(int dir) {
        this.pitchDir = dir;
    }

    public void setRollDirValue(int dir) {
        this.rollDir = dir;
    }

    public byte[] buildControlData(boolean revCtrlRangle, boolean recOrPhotoOn) {
        // A pending direction overrides the stick with a fixed deflection
        float rollDirValue = rollDir < 0 ?
                0.25f :
                (rollDir > 0 ? 0.75f : 0.5f);
        float pitchDirValue = pitchDir < 0 ?
                0.25f :
                (pitchDir > 0 ? 0.75f : 0.5f);

        // Rudder and throttle always come from the sticks. Aileron is replaced by the fixed value
        // while pitchDir is nonzero, and elevator while rollDir is nonzero. Otherwise the path
        // offset is added without a limit, so 0.9 + 0.26 gives 1.16.
        ctrlModel.rudder = getRudderValue();
        ctrlModel.throttle = getThrottleValue();
        ctrlModel.aileron = pitchDir == 0 ?
                (getAileValue() + getStickX()) : pitchDirValue;
        ctrlModel.elevator = rollDir == 0 ?
                (getElevValue() + getStickY()) : rollDirValue;
        // Channels 5 and 6 are always sent centred.
        ctrlModel.channel5 = 0.5f;
        ctrlModel.channel6 = 0.5f;

        ctrlModel.aileTrim = aileTrim.getSeekPrecent();
        ctrlModel.elevTrim = elevTrim.getSeekPrecent();

        // Pulse states become flags: take-off for state 1, land for 2, and lock and photo while
        // their pulse is active. Stop, roll and calibrate follow button selection.
        ctrlModel.takeOff = takeLandBtn.state == 1;
        ctrlModel.land = takeLandBtn.state == 2;
        ctrlModel.stop = stopBtn.getSel();
        ctrlModel.roll = rollBtn.getSel();
        ctrlModel.spareFlag = false;
        ctrlModel.headless = nHandleBtn.getSel();
        ctrlModel.gyroCalibrate = gyroChkBtn.getSel();
        ctrlModel.enabled = true;
        ctrlModel.spareMode = 0;
        ctrlModel.speed = speedBtn.state;
        ctrlModel.lock = lockBtn.state != 0;
        ctrlModel.photo = photoBtn.state == 1;
        // recOrPhotoOn sets the record flag even when the record button is off.
        ctrlModel.record = recOrPhotoOn || recBtn.getSel();
        ctrlModel.spareLevel = 0;
        ctrlModel.spareValue = 0;
        ctrlModel.udrlSwitch = udrlSwitchBtn.getSel();
        ctrlModel.spareSwitch = false;
        ctrlModel.reverse = revCtrlRangle;
        ctrlModel.paused = paused;
        ctrlModel.rollAction = rollAction;

        // Counts each press of the stop button
        int curStop = ctrlModel.stop ? 1 : 0;
        // Counts only rising edges. Because the refresh thread holds a stop selection for about
        // one second, one press is counted once no matter how many packets are built meanwhile.
        if (lastStopState < 0) lastStopState = curStop;
        if (curStop != lastStopState) {
            lastStopState = curStop;
            if (curStop == 1) {
                stopCount++;
                if (infoText.getVisibility() == View.VISIBLE)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoText.setText("stopCount:" + stopCount);
                        }
                    });
            }
        }
        return ctrlModel.buildControlPacket();
    }

    /**
     * Limits a value to -1..1; onPathMove uses it for the x offset.
     */
    public final float clampUnit(float value) {
        if (value < -1.0f) {
            return -1.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    public void toggleRec() {
        setRecordState(!recBtn.getSel());
    }

    public void setRecordState(boolean enabled) {
        // The button follows the host's answer, so a refused request, whether to start or to stop,
        // or no host at all, leaves it unselected.
        boolean canRec = ctrlListener != null && ctrlListener.requestRecord(enabled);
        recBtn.setSel(canRec);
    }

    public final lxPathView createPathView(Context context, FrameLayout parent,
                                           lxPathView.Listener touchListener) {
        // Starts hidden and becomes visible only through setPathMode.
        lxPathView view = new lxPathView(context);
        view.listener = touchListener;
        parent.addView(view);
        view.setVisibility(View.GONE);
        return view;
    }

    public final void startRefreshThread() {
        if (refreshThread == null) {
            refreshThread = new RefreshThread(activity);
            refreshThread.start();
        }
    }

    public final void stopRefreshThread() {
        RefreshThread thread = refreshThread;
        if (thread != null) {
            // Setting the flag and interrupting wakes a sleeping thread so it exits at once. The
            // method does not wait for it, and the field is cleared so a later start makes a new
            // thread.
            thread.stopped = true;
            thread.interrupt();
            refreshThread = null;
        }
    }

    public final void resetStick() {
        // Clears the drawn path and the offset that buildControlData adds to aileron and elevator.
        pathView.clearPath();
        stickOffset.x = 0.0f;
        stickOffset.y = 0.0f;
    }

    public final void showPromptDialog(boolean enabled) {
        if (enabled) {
            // Gesture mode needs a confirmation: only Ok selects the button, so Cancel leaves it
            // off. If there is no prompt view, it is selected at once. Turning it off needs no
            // prompt.
            lxPromitView pop = activity != null ? activity.getPromptView() : null;
            if (pop != null) {
                pop.show(getString(R.string.promitview_title), null,
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine),
                        -1L, new lxPromitView.PromptListener() {
                            @Override
                            public void onResult(lxPromitView promptView,
                                                 lxPromitView.PromptResult result) {
                                if (result == lxPromitView.PromptResult.Ok) {
                                    promptView.hide();
                                    gestureBtn.setSel(true);
                                }
                            }

                            @Override
                            public void onShow(lxPromitView promptView, TextView tipView) {
                                fillGestureTip(tipView);
                            }
                        });
            } else {
                gestureBtn.setSel(true);
            }
        } else {
            gestureBtn.setSel(false);
        }
    }

    // Replaces the "*1", "*2" markers in the tip text with gesture icons
    public final void fillGestureTip(TextView tipView) {
        // The tip string must contain both markers. Each marker's characters, such as "*1" found
        // at index 10 (span 10 to 12), are covered by an icon span, while the text itself stays
        // unchanged.
        String source = getString(R.string.openGestureTipText);
        SpannableString span = new SpannableString(source);
        for (int i = 0; i < gestureIcons.length; i++) {
            String tag = String.format(Locale.ENGLISH, "*%d", i + 1);
            int start = source.indexOf(tag);
            int end = start + tag.length();
            span.setSpan(
                    new IconSpan(activity, gestureIcons[i]),
                    start,
                    end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
        }
        tipView.setText(span);
    }
}
