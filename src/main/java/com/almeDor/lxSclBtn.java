package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Zoom button: a round button at the start of its frame showing the zoom factor. Each tap steps
 * to the next whole factor (1x, 2x ... 5x, then back to 1x) and reports Click. As on lxSclSlider,
 * setValue takes the 0..1 position and getValue() gives the scale 1.0..5.9.
 */
public class lxSclBtn extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxSclBtn";

    public enum Action { Click }

    public interface BtnListener {
        void onBtnAction(lxSclBtn btn, Action action);
    }

    public Context context = null;
    public TextView textView = null;
    public BtnListener mListener = null;
    public float value = 0;

    public lxSclBtn(Context context) {
        super(context);
        initView(context);
    }

    public lxSclBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        textView = ViewFactory.addTextView(this.context, this, null, Color.WHITE, 0, this);
        setValue(0);
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(1, value));
        textView.setText(String.format(Locale.ENGLISH, "%.1fx", getValue()));
    }

    public float getValue() {
        return lxSclSlider.MIN_SCALE + value * lxSclSlider.SCALE_RANGE;
    }

    @Override
    public void onClick(View v) {
        // Next whole factor above the current scale; past the top it goes back to 1x.
        float next = (float) Math.floor(getValue() + 0.001f) + 1;
        if (next > lxSclSlider.MIN_SCALE + lxSclSlider.SCALE_RANGE) next = lxSclSlider.MIN_SCALE;
        setValue((next - lxSclSlider.MIN_SCALE) / lxSclSlider.SCALE_RANGE);
        if (mListener != null) mListener.onBtnAction(this, Action.Click);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        float h = params.height;
        AppUtils.setViewFrame(0, 0, h, h, textView);
        AppUtils.setRoundBackground(0x80333333, 1, Color.WHITE, h / 2, textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.3f);
    }
}
