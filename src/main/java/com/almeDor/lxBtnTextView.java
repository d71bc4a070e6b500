/*
 * A row of an lxImg check box and a TextView that both report clicks to this view; onClick tells
 * them apart by identity and forwards a tag to the listener. setLayoutParams and setTextSizeScl
 * both end in layoutContent, so the text size is worked out again whenever the row height or the
 * scale changes.
 */
package com.almeDor;

import android.content.Context;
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

/**
 * Check box followed by a text (agreement / privacy row). Tapping the box toggles it and reports
 * tag 0; tapping the text reports tag 1 (the owner opens the linked page).
 */
public class lxBtnTextView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxBtnTextView";

    public interface OnBtnClickListener {
        void onButtonClick(lxBtnTextView view, int tag);
    }

    public Context context = null;
    public lxImg checkImg = null;
    public TextView textView = null;
    public OnBtnClickListener listener = null;

    /**
     * Default 0.3: a 60 px row gets 18 px text.
     */
    public float textScale = 0.3f;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxBtnTextView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxBtnTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxBtnTextView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        checkImg = new lxImg(this.context);
        addView(checkImg);
        // This click is what toggles the box; lxImg alone only shows its pressed image.
        checkImg.setOnClickListener(this);
        textView = new TextView(this.context);
        addView(textView);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setPadding(0, 0, 0, 0);
        // Setting the listener also makes the text clickable, so taps on it reach onClick.
        textView.setOnClickListener(this);
    }

    public void setImages(int normalRes, int selectedRes) {
        checkImg.setImages(normalRes, selectedRes);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean getSel() {
        return checkImg.getSel();
    }

    /**
     * Changes the box without calling the listener; only a tap reports.
     */
    public void setSel(boolean sel) {
        checkImg.setSel(sel);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * Text size as a share of the row height.
     */
    public void setTextSizeScl(float scl) {
        textScale = scl;
        layoutContent();
    }

    @Override
    public void onClick(View v) {
        if (v == checkImg) {
            // Toggling before the report lets the listener read the new state through getSel.
            checkImg.toggle();
            if (listener != null) listener.onButtonClick(this, 0);
        } else if (v == textView) {
            if (listener != null) listener.onButtonClick(this, 1);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are MATCH_PARENT or WRAP_CONTENT and are skipped, keeping the last fixed
        // size.
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        layoutContent();
    }

    /**
     * The box is a square of the row height at the start; the text takes the rest after a gap of
     * a fifth of the height.
     */
    public final void layoutContent() {
        // If the scale is set before a fixed size is known nothing is placed; the scale is kept
        // and used once setLayoutParams runs.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        float box = viewHeight;
        // Example for a 400x50 row: box 50x50 at 0, text from x 60 and 340 wide.
        float textX = box * 1.2f;
        AppUtils.setViewFrame(0, 0, box, box, checkImg);
        AppUtils.setViewFrame(textX, 0, viewWidth - textX, viewHeight, textView);
        // Pixels, so the text scales with the layout size rather than with the user's font
        // setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * textScale);
    }
}
