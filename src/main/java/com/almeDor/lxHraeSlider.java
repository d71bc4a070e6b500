package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Virtual control stick. A square pad (sldViewHeight on a side, centred in the view) shows the
 * background image and a knob. Both axes run from 0 to 1 with 0.5 as centre: horizontal grows to
 * the right, vertical grows upwards. A touch anywhere in the view moves the knob relative to the
 * pad centre; on release every axis springs back to 0.5 unless it is held (holdMode) or driven by
 * the phone's gyro (gyroFlags). In both bit sets 1 means the vertical axis and 2 the horizontal one.
 */
public class lxHraeSlider extends FrameLayout {
    public static final String TAG = "lxHraeSlider";

    public enum TouchEvent { Down, Move, Up }

    public interface Listener {
        void onSliderTouch(lxHraeSlider slider, TouchEvent event);
    }

    /**
     * Which directions the knob may leave the centre in.
     */
    public static class EnableMask {
        public boolean up;
        public boolean down;
        public boolean left;
        public boolean right;

        public EnableMask(boolean up, boolean down, boolean left, boolean right) {
            this.up = up;
            this.down = down;
            this.left = left;
            this.right = right;
        }
    }

    public static final int AXIS_VER = 1;
    public static final int AXIS_HOR = 2;

    public Context context = null;
    public ImageView bgView = null;
    public View knobView = null;

    public Listener listener = null;
    public EnableMask enableMask = new EnableMask(true, true, true, true);
    public boolean leftSide = false;
    public int holdMode = 0;
    public int gyroFlags = 0;

    public float horValue = 0.5f;
    public float verValue = 0.5f;
    public boolean touching = false;

    public float viewWidth = 0;
    public float viewHeight = 0;
    public float padSize = 0;
    public float knobSize = 0;

    public lxHraeSlider(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxHraeSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxHraeSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        bgView = new ImageView(this.context);
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bgView);
        knobView = ViewFactory.addFrame(this.context, this, 0);
    }

    public void setBgImg(int resId) {
        bgView.setImageResource(resId);
    }

    public void setEnMg(EnableMask mask) {
        enableMask = mask;
        setHorValue(horValue);
        setVerValue(verValue);
    }

    public float getHorValue() {
        return horValue;
    }

    public float getVerValue() {
        return verValue;
    }

    public void setHorValue(float value) {
        horValue = clamp(value, enableMask.left ? 0 : 0.5f, enableMask.right ? 1 : 0.5f);
        placeKnob();
    }

    public void setVerValue(float value) {
        verValue = clamp(value, enableMask.down ? 0 : 0.5f, enableMask.up ? 1 : 0.5f);
        placeKnob();
    }

    /**
     * Side of the square stick pad, known as soon as the view has its frame.
     */
    public float getSldViewHeight() {
        return padSize;
    }

    /**
     * Re-applies holdMode and gyroFlags after they changed: an axis that is neither held nor
     * gyro-driven goes back to centre unless a finger is on the stick.
     */
    public void refresh() {
        if (!touching) centreFreeAxes();
        placeKnob();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        // Example: a 960x988 half screen gives a 576 px pad and a 173 px knob.
        padSize = Math.min(viewWidth, viewHeight) * 0.6f;
        knobSize = padSize * 0.3f;
        AppUtils.setViewFrame((viewWidth - padSize) / 2, (viewHeight - padSize) / 2, padSize, padSize, bgView);
        // The knob sits at 0,0 and is moved by translation.
        AppUtils.setViewFrame(0, 0, knobSize, knobSize, knobView);
        AppUtils.setRoundBackground(0xccffffff, 2, 0xff3eb2db, knobSize / 2, knobView);
        placeKnob();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The knob travels (pad - knob) / 2 from the centre; that distance is full deflection.
        float range = (padSize - knobSize) / 2;
        if (range <= 0) return false;
        TouchEvent touch;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touch = TouchEvent.Down;
                break;
            case MotionEvent.ACTION_MOVE:
                touch = TouchEvent.Move;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                centreFreeAxes();
                placeKnob();
                if (listener != null) listener.onSliderTouch(this, TouchEvent.Up);
                return true;
            default:
                return true;
        }
        float dx = event.getX() - viewWidth / 2;
        float dy = event.getY() - viewHeight / 2;
        // Gyro-driven axes ignore the finger.
        if ((gyroFlags & AXIS_HOR) == 0) setHorValue(0.5f + dx / range / 2);
        if ((gyroFlags & AXIS_VER) == 0) setVerValue(0.5f - dy / range / 2);
        if (listener != null) listener.onSliderTouch(this, touch);
        return true;
    }

    public final void centreFreeAxes() {
        if (((holdMode | gyroFlags) & AXIS_HOR) == 0) horValue = 0.5f;
        if (((holdMode | gyroFlags) & AXIS_VER) == 0) verValue = 0.5f;
    }

    public final void placeKnob() {
        float range = (padSize - knobSize) / 2;
        float cx = viewWidth / 2 + (horValue - 0.5f) * 2 * range;
        float cy = viewHeight / 2 - (verValue - 0.5f) * 2 * range;
        knobView.setTranslationX(cx - knobSize / 2);
        knobView.setTranslationY(cy - knobSize / 2);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
