package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * One limit row of the fly-set panel: a title (with the default value under it) at the start, a
 * track with a thumb, the current value and a button that puts the default back. Values are kept
 * in metres and shown multiplied by the unit scale. Touching the track sets the value from the
 * finger position and reports TDown/TMove/TUp; the default button reports ReDef, the title LBtn.
 * A limit range (setLimtRange) caps the value below the top of the full range: the track keeps
 * the full range and shows the part past the limit darker; the thumb stops at the limit.
 */
public class lxTBSlider extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxTBSlider";

    public enum SliderEvent { LBtn, ReDef, TDown, TMove, TUp }

    public interface OnSliderListener {
        void onSliderEvent(lxTBSlider slider, SliderEvent event);
    }

    public Context context = null;
    public TextView titleText = null;
    public FrameLayout trackView = null;
    public FrameLayout thumbView = null;
    public TextView valueText = null;
    public TextView defaultBtn = null;
    public FrameLayout lineView = null;
    public FrameLayout limitView = null;

    public OnSliderListener listener = null;
    public float minValue = 0;
    public float maxValue = 100;
    public float defValue = 0;
    public float value = 0;
    // Top of the limit range; setRange puts it at maxValue.
    public float limtMaxValue = 100;
    // setLimtLabels: the title also shows the limit.
    public boolean limtLabels = false;
    // Owner-kept states: unlimited (no limit sent), adjustable (may be edited at all).
    public boolean unlimited = false;
    public boolean adjustable = true;
    public boolean extendedRange = false;
    public boolean enabled = true;
    public boolean preset = false;
    public boolean sliding = false;
    // Large ranges move in steps of 5.
    public boolean large = false;

    public float unitScale = 1;
    public String unitName = "";
    public String title = "";
    public String defPrefix = "";
    public float rightTextScale = 0.3f;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxTBSlider(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxTBSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxTBSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        titleText = ViewFactory.addTextView(this.context, this, null, 0xff333333, -1, this);
        trackView = ViewFactory.addFrame(this.context, this, 0);
        limitView = ViewFactory.addFrame(this.context, this, 0xff5a5a5a);
        thumbView = ViewFactory.addFrame(this.context, this, 0);
        valueText = ViewFactory.addTextView(this.context, this, null, 0xff333333, 0, null);
        defaultBtn = ViewFactory.addTextView(this.context, this, null, 0xff4c8ced, 0, this);
        lineView = ViewFactory.addFrame(this.context, this, 0x30333333);
    }

    public void setRange(float min, float max, float def) {
        minValue = min;
        maxValue = max;
        defValue = def;
        limtMaxValue = max;
        setValue(value);
    }

    /**
     * The limit range: min and def are the slider's, max caps the value. The full range keeps its
     * top (it grows to hold the limit), so 30..200 after 30..350 leaves the track at 30..350.
     */
    public void setLimtRange(float min, float max, float def) {
        minValue = min;
        maxValue = Math.max(maxValue, max);
        defValue = def;
        limtMaxValue = max;
        setValueLimt(value);
    }

    public float getmaxLimtValue() {
        return limtMaxValue;
    }

    public void setValue(float value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        refresh();
    }

    /** As setValue, within the limit range. */
    public void setValueLimt(float value) {
        setValue(Math.min(limtMaxValue, value));
    }

    public void setExtendedRange(boolean extended) {
        extendedRange = extended;
    }

    public void setLge(boolean large) {
        this.large = large;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isPreset() {
        return preset;
    }

    public boolean isSliding() {
        return sliding;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
        setAlpha(enable ? 1 : 0.3f);
    }

    public void setDefaultText(String text) {
        defaultBtn.setText(text);
    }

    /**
     * scale converts metres to the shown unit (1 or 3.28 for feet).
     */
    public void setLabels(float scale, String title, String defPrefix, String unit) {
        limtLabels = false;
        unitScale = scale;
        this.title = title;
        this.defPrefix = defPrefix;
        unitName = unit;
        refresh();
    }

    /**
     * As setLabels, and the title tells the top of the limit range.
     */
    public void setLimtLabels(float scale, String title, String defPrefix, String unit) {
        setLabels(scale, title, defPrefix, unit);
        limtLabels = true;
        refresh();
    }

    /**
     * 1 hides the divider under the row.
     */
    public void setHidLine(int hide) {
        lineView.setVisibility(hide == 1 ? GONE : VISIBLE);
    }

    /**
     * Size of the value text as a share of the row height.
     */
    public void setRtextScl(float scale) {
        rightTextScale = scale;
        layoutContent();
    }

    public void setVTxtHidden(boolean hidden) {
        valueText.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (!enabled) return;
        if (v == defaultBtn) {
            setValue(defValue);
            preset = true;
            if (listener != null) listener.onSliderEvent(this, SliderEvent.ReDef);
        } else if (v == titleText) {
            if (listener != null) listener.onSliderEvent(this, SliderEvent.LBtn);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float trackX = viewWidth * 0.26f;
        float trackW = viewWidth * 0.44f;
        if (!enabled || trackW <= 0) return false;
        SliderEvent sliderEvent;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the track starts a slide.
                if (event.getX() < trackX || event.getX() > trackX + trackW) return false;
                sliding = true;
                preset = false;
                sliderEvent = SliderEvent.TDown;
                break;
            case MotionEvent.ACTION_MOVE:
                sliderEvent = SliderEvent.TMove;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sliding = false;
                sliderEvent = SliderEvent.TUp;
                break;
            default:
                return true;
        }
        float frac = (event.getX() - trackX) / trackW;
        float raw = minValue + Math.max(0, Math.min(1, frac)) * (maxValue - minValue);
        float step = large ? 5 : 1;
        setValueLimt(Math.round(raw / step) * step);
        if (listener != null) listener.onSliderEvent(this, sliderEvent);
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        layoutContent();
    }

    /**
     * Title 24% of the width, track to 70%, value to 85%, default button the rest.
     */
    public final void layoutContent() {
        if (viewWidth <= 0 || viewHeight <= 0) return;
        float w = viewWidth;
        float h = viewHeight;
        float trackH = h * 0.08f;
        AppUtils.setViewFrame(0, 0, w * 0.24f, h, titleText);
        AppUtils.setViewFrame(w * 0.26f, (h - trackH) / 2, w * 0.44f, trackH, trackView);
        AppUtils.setViewFrame(w * 0.70f, 0, w * 0.15f, h, valueText);
        AppUtils.setViewFrame(w * 0.85f, h * 0.2f, w * 0.15f, h * 0.6f, defaultBtn);
        AppUtils.setViewFrame(0, h - 1, w, 1, lineView);
        AppUtils.setRoundBackground(0xffb2b2b2, 0, 0, trackH / 2, trackView);
        AppUtils.setRoundBackground(Color.TRANSPARENT, 2, 0xff4c8ced, h * 0.15f, defaultBtn);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.22f);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * rightTextScale);
        defaultBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.22f);
        refresh();
    }

    /**
     * Texts and thumb position for the current value.
     */
    public final void refresh() {
        String limitText = limtLabels ? String.format(Locale.ENGLISH, " \u2264%d%s", (int) (limtMaxValue * unitScale), unitName) : "";
        titleText.setText(String.format(Locale.ENGLISH, "%s%s\n%s %d%s", title, limitText, defPrefix, (int) (defValue * unitScale), unitName));
        valueText.setText(String.format(Locale.ENGLISH, "%d%s", (int) (value * unitScale), unitName));
        if (viewWidth <= 0 || viewHeight <= 0) return;
        float thumb = viewHeight * 0.4f;
        float trackX = viewWidth * 0.26f;
        float trackW = viewWidth * 0.44f;
        float frac = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0;
        float limit = maxValue > minValue ? (Math.min(limtMaxValue, maxValue) - minValue) / (maxValue - minValue) : 1;
        float trackH = viewHeight * 0.08f;
        AppUtils.setViewFrame(trackX + trackW * limit, (viewHeight - trackH) / 2, trackW * (1 - limit), trackH, limitView);
        AppUtils.setViewFrame(trackX + trackW * frac - thumb / 2, (viewHeight - thumb) / 2, thumb, thumb, thumbView);
        AppUtils.setRoundBackground(0xff4c8ced, 0, 0, thumb / 2, thumbView);
    }
}
