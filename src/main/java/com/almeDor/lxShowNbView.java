package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Counter of the user centre: a big number with an optional smaller unit after it, and a caption
 * below (e.g. "1.5 min" over "Flight time").
 */
public class lxShowNbView extends FrameLayout {
    public static final String TAG = "lxShowNbView";
    public Context context = null;
    public TextView valueText = null;
    public TextView captionText = null;

    public lxShowNbView(Context context) {
        super(context);
        initViews(context);
    }

    public lxShowNbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        valueText = ViewFactory.addTextView(this.context, this, null, Color.WHITE, 0, null);
        captionText = ViewFactory.addTextView(this.context, this, null, Color.WHITE, 0, null);
        valueText.setGravity(Gravity.CENTER);
        captionText.setGravity(Gravity.CENTER);
    }

    /**
     * The unit (may be null) is drawn at half the size of the number.
     */
    public void setValue(String value, String unit) {
        if (unit == null) {
            valueText.setText(value);
            return;
        }
        SpannableString text = new SpannableString(value + " " + unit);
        text.setSpan(new RelativeSizeSpan(0.5f), value.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(text);
    }

    public void setText(String text) {
        captionText.setText(text);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        float w = params.width;
        float h = params.height;
        // The number takes the upper 60%, the caption the rest.
        AppUtils.setViewFrame(0, 0, w, h * 0.6f, valueText);
        AppUtils.setViewFrame(0, h * 0.6f, w, h * 0.4f, captionText);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.35f);
        captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.18f);
    }
}
