package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Trim strip: a "-" button at the start, a "+" button at the end and a track between them with a
 * mark at the current value. Each tap moves the value one step within 0..63, the 6-bit trim code
 * of the control frames (32 is the middle), and reports it. The strip is laid out horizontally;
 * the elevator trim is rotated by its owner.
 */
public class lxTrimSlider extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxTrimSlider";

    public interface Listener {
        void onTrimChanged(lxTrimSlider slider, float value);
    }

    public Context context = null;
    public TextView subBtn = null;
    public TextView addBtn = null;
    public View trackView = null;
    public View midView = null;
    public View markView = null;

    public Listener listener = null;
    public float minValue = 0;
    public float maxValue = 63;
    public float value = 32;
    public float step = 1;

    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxTrimSlider(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxTrimSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxTrimSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        trackView = ViewFactory.addFrame(this.context, this, 0x80333333);
        midView = ViewFactory.addFrame(this.context, this, Color.WHITE);
        markView = ViewFactory.addFrame(this.context, this, 0xff8cc63f);
        subBtn = addButton("-");
        addBtn = addButton("+");
    }

    public final TextView addButton(String text) {
        TextView button = new TextView(context);
        addView(button);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(this);
        return button;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        placeMark();
    }

    public float getMidValue() {
        return Math.round((minValue + maxValue) / 2);
    }

    /**
     * Position of the value inside the range, 0..1: the trim as the codecs take it (32/63 at the
     * middle).
     */
    public float getSeekPrecent() {
        return (value - minValue) / (maxValue - minValue);
    }

    @Override
    public void onClick(View v) {
        setValue(value + (v == addBtn ? step : -step));
        if (listener != null) listener.onTrimChanged(this, value);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        // Square buttons at both ends; the track is a thin bar in the middle of what is left.
        float btn = viewHeight;
        float trackH = viewHeight * 0.2f;
        AppUtils.setViewFrame(0, 0, btn, btn, subBtn);
        AppUtils.setViewFrame(viewWidth - btn, 0, btn, btn, addBtn);
        AppUtils.setViewFrame(btn, (viewHeight - trackH) / 2, viewWidth - btn * 2, trackH, trackView);
        AppUtils.setViewFrame((viewWidth - 2) / 2, viewHeight * 0.2f, 2, viewHeight * 0.6f, midView);
        AppUtils.setRoundBackground(0x80333333, 0, 0, btn / 2, subBtn);
        AppUtils.setRoundBackground(0x80333333, 0, 0, btn / 2, addBtn);
        AppUtils.setRoundBackground(0x80333333, 0, 0, trackH / 2, trackView);
        subBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn * 0.6f);
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn * 0.6f);
        placeMark();
    }

    public final void placeMark() {
        float btn = viewHeight;
        float markW = viewHeight * 0.25f;
        float x = btn + (viewWidth - btn * 2 - markW) * getSeekPrecent();
        AppUtils.setViewFrame(x, viewHeight * 0.15f, markW, viewHeight * 0.7f, markView);
    }
}
