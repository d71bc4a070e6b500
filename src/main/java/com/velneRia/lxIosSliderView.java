/*
 * Shows a five-stop slider over a row of 13 tick marks, with labels 100, 200, 400, 800 and 1600
 * under every third tick, a round thumb above the selected stop and a tappable value box on the
 * right. init builds the children; setLayoutParams with exact pixel sizes runs layoutChildren,
 * which derives all geometry from width and height and then re-places the thumb through setValue.
 * Touches map the x position to a stop index and go through setValueAndNotify, which moves the
 * thumb and reports the TouchAction to the listener. Tapping the value box clears the selection to
 * -1, which hides the thumb.
 */
package com.velneRia;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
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

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxIosSliderView extends FrameLayout implements View.OnClickListener{
    public final static String TAG = "lxIosSliderView";

    public Context context = null;
    public List<View > tickViews = new ArrayList<>();
    public List<TextView > labelViews = new ArrayList<>();
    public View thumbView = null;
    public TextView valueText = null;

    public OnValueChangedListener listener = null;

    public float viewWidth = 0, viewHeight = 0, trackWidth = 0, thumbSize = 0,
                 thumbY = 0,    tickSpacing = 0, labelSpacing = 0, textSize=0;
    /**
     * Selected stop, 0 to 4 for the five labels, or -1 for none; getCurValue turns it into 100 ×
     * 2^index.
     */
    public int index = -1;
    public boolean enabled = true, ready = false;

    public lxIosSliderView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * Clamps any negative index to -1 and anything past the last label to 4. With -1 the thumb is
     * hidden and the value box gets the 0xFF3EB2DB background; otherwise the box gets 0xFF333333
     * and the thumb is centred over the matching anchor tick.
     */
    private void setValue(int index) {
        if (index < 0) {
            index = -1;
        } else if (index >= labelViews.size()) {
            index = labelViews.size()-1;
        }
        this.index = index;
        if (index < 0) {
            thumbView.setVisibility(View.GONE);
            AppUtils.setRoundBackground(0xFF3EB2DB, 0, 0, textSize * 0.2f, valueText);
        } else {
            thumbView.setVisibility(View.VISIBLE);
            AppUtils.setRoundBackground(0xFF333333, 0, 0, textSize * 0.2f, valueText);

            // Stop k sits on tick 3k, and ticks start 1.5 spacings in, so index 2 gives 6 + 1.5 =
            // 7.5 tick spacings, the same x as tick 6.
            float x = 3 * index * tickSpacing + 1.5f * tickSpacing;
            AppUtils.setViewFrame(x-thumbSize/2, thumbY, thumbSize, thumbSize, thumbView);
            AppUtils.setRoundBackground(0xFF666666, 0, 0, thumbSize/2, thumbView);
        }
    }

    public final void init(Context context ) {
        this.context = context;
        tickViews.clear();
        labelViews.clear();

        // Thirteen ticks, and a label at i = 0, 3, 6, 9 and 12; i/3.0f is then a whole exponent,
        // so the labels read 100, 200, 400, 800 and 1600 in index order.
        for (int i=0; i<13; i++) {
            tickViews.add(ViewFactory.addFrame(this.context, this, 0xFF666666));
            if (i%3 == 0) {
                int value = (int) Math.pow(2.0, i / 3.0f) * 100;
                labelViews.add(ViewFactory.addTextView(this.context, this, value + "", 0xFFFFFFFF, 0, null));
            }
        }
        thumbView = ViewFactory.addFrame(this.context, this, 0xFF666666);
        valueText = ViewFactory.addTextView(this.context, this, null, 0xFFFFFFFF, 0, this);
        AppUtils.setTextColorSelector(this.context, valueText, 0xFFFFFFFF, 0xFF666666);
    }

    /**
     * Only the upper bound is clamped here; negative indexes are folded to -1 by setValue. The
     * listener is called whenever notify is true, even if the index did not change, so a drag
     * reports every move event.
     */
    public final void setValueAndNotify(int index, TouchAction action, boolean notify) {
        if (index >= labelViews.size()) {
            index = labelViews.size()-1;
        }
        if (index != this.index) {
            setValue(index);
        }
        if (listener != null && notify) {
            listener.onValueChanged(this, action);
        }
    }
    /**
     * Worked example with w = 590 and h = 100: textSize 70, trackWidth 405 (the right 185 px go to
     * the value box), tickSpacing 27, labelSpacing 81, thumbSize ≈16.7, tick width ≈5.3, baseline
     * y = 58 and thumbY ≈2.7. Non-positive sizes return early and keep the previous geometry.
     */
    public final void layoutChildren(float w, float h) {
        if (w <= 0 || h <= 0 ) {
            return;
        }
        textSize = h * 0.7f;
        trackWidth = w - w*0.31355932f;   // 右侧数值文本占比
        tickSpacing = trackWidth/15;
        // labelSpacing is three tick spacings, so each touch bucket of that width is centred on
        // one label.
        labelSpacing = trackWidth/5;

        thumbSize = h/3/2;
        float tickWidth = thumbSize * 0.31578946f;
        float y = h*0.58f;
        // The thumb's bottom edge sits 0.16·h/3 above the top of the anchor ticks, which rise h/3
        // above y.
        thumbY = y - h/3*1.16f - thumbSize;

        AppUtils.setViewFrame(trackWidth, (h-textSize)/2, w*0.31355932f, textSize, valueText);
        AppUtils.setRoundBackground(0xFF3EB2DB, 0, 0, textSize*0.2f, valueText);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.4f);
        // Re-splits the value text into two sizes at the new scale; text with no '(' is left as it
        // is.
        updateLabelSize((int)(textSize * 0.4f));

        for (int i=0; i<tickViews.size(); i++) {
            boolean anchorFlag = (i%3 == 0);
            View view = tickViews.get(i);
            // Anchor ticks (every third) are h/3 tall and carry a label below y; the others are
            // thumbSize tall. All ticks share the bottom edge y.
            float height = anchorFlag ? h/3 : thumbSize;
            float x = i*tickSpacing + 1.5f*tickSpacing;
            AppUtils.setViewFrame(x-tickWidth/2, y-height, tickWidth, height, view);
            AppUtils.setRoundBackground(0xFF666666, 0, 0, tickWidth/2, view);
            if (anchorFlag) {
                TextView name = labelViews.get(i/3);
                x = 1.5f*tickSpacing + i/3.0f*labelSpacing;
                AppUtils.setViewFrame(x-labelSpacing/2, y, labelSpacing, h/3, name);
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, h/3*0.65f);
            }
        }
        // Re-runs setValue so the thumb follows the new tickSpacing and thumbSize.
        setValue(index);
    }

    /**
     * Text before the first '(' gets size px and the rest gets 60% of it; for example, size 28
     * gives 28 and 16. setRText does not call this, so new text gets the split sizes only at the
     * next layoutChildren or explicit call.
     */
    public final void updateLabelSize(int size) {
        final float par = 0.6f;
        int subSize = (int) (size*par);
        String string = valueText.getText().toString();
        int index = (string != null) ? string.indexOf("(") : -1;
        if (index < 0) {
            return;
        }
        Spannable span = new SpannableStringBuilder(string);
        span.setSpan(new AbsoluteSizeSpan(size), 0, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(subSize), index, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        valueText.setText(span);
    }

    public int getCurValue() {
        // Index 0 gives 100, 2 gives 400 and 4 gives 1600. With -1 the power is 0.5, which the int
        // cast turns into 0, so no selection yields 0.
        int value = (int) Math.pow(2.0, index) * 100;
        return value;
    }

    public int getIndex() {
        return index;
    }



    @Override
    public void onClick(View v) {
        // Tapping the value box clears the selection to -1 and reports Click.
        if (v == valueText) {
            setValueAndNotify(-1, TouchAction.Click, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the slider keeps the rest of the gesture; when disabled, events
        // are consumed without changing the value.
        super.onTouchEvent(event);
        if (!enabled) {
            return true;
        } else {
            float x = event.getX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // x / labelSpacing picks the bucket: with labelSpacing 81, x = 200 gives 2
                    // (400). An x past the track gives 5 or more, which is clamped to 4, and the
                    // int cast truncates small negative x to 0.
                    setValueAndNotify((int)(x/labelSpacing), TouchAction.TouchDown, true);
                    // Stops the parent from intercepting the following move events, so a scrolling
                    // container does not take over the drag.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setValueAndNotify((int)(x/labelSpacing), TouchAction.TouchMove, true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setValueAndNotify((int)(x/labelSpacing), TouchAction.TouchUp, true);
                    break;
            }
        }
        return true;
    }

    // 选中数值仍小于给定值的最后一个索引
    public void setCurValue(int value) {
        // Walks up while value is above each stop and keeps the last such i. 300 gives 1 (200),
        // 400 also gives 1 because the test is strict, 50 gives 0 and 5000 gives 4. setValue is
        // called directly, so the listener is not told.
        int index = 0;
        for (int i=0; i<labelViews.size() && value > (int) Math.pow(2.0, i) * 100; i++) {
            index = i;
        }
        setValue(index);
    }

    /**
     * Besides setting the flag that onTouchEvent reads, removes the value box's click listener, so
     * a tap there no longer clears the selection, and dims the whole view to 30% alpha.
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        valueText.setEnabled(this.enabled);
        valueText.setOnClickListener(this.enabled ? this : null);
        valueText.setClickable(this.enabled);
        valueText.setFocusable(this.enabled);
        setAlpha(enable ? 1.0f : 0.3f);
    }

    public void setIndex(int index) {
        setValue(index);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes trigger
        // layoutChildren.
        if (params.width >= 0 && params.height >= 0) {
            viewWidth  = params.width;
            viewHeight = params.height;
            layoutChildren(viewWidth, viewHeight);
        }
    }

    public void setRText(String string) {
        valueText.setText(string);
    }

    public lxIosSliderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxIosSliderView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public enum TouchAction {
        TouchDown, TouchMove, TouchUp, Click;

        public static TouchAction[] allValues(){
            return new TouchAction[]{TouchDown,TouchMove, TouchUp, Click};
        }
    }

    // 数值调整监听
    public interface OnValueChangedListener {
        void onValueChanged(lxIosSliderView view, TouchAction action);
    }

}
