/*
 * The FrameLayout itself is the touch target: icon and text take no touches but copy its pressed
 * state, so one press highlights both and one click reaches the listener. setEnableTouch can
 * switch the whole button off, and sizes are applied only when setLayoutParams gets fixed
 * dimensions.
 */
package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;

/**
 * Horizontal button: a square icon at the start and a text after it. While pressed the icon
 * shows its selected image and the text its selected colour.
 */
public class lxHTextBtn extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxHTextBtn";

    public interface ClickListener {
        void onClick(lxHTextBtn btn);
    }

    public Context context = null;
    public lxImg iconView = null;
    public TextView textView = null;
    public ClickListener listener = null;
    public boolean touchEnabled = true;

    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxHTextBtn(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxHTextBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxHTextBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        iconView = new lxImg(this.context);
        addView(iconView);
        // The icon only mirrors this button's pressed state; the button takes the touches.
        iconView.setClickable(false);
        iconView.setDuplicateParentStateEnabled(true);
        textView = new TextView(this.context);
        addView(textView);
        textView.setDuplicateParentStateEnabled(true);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setPadding(0, 0, 0, 0);
        // Setting a click listener also makes this layout clickable, so it receives the press and
        // the click.
        setOnClickListener(this);
    }

    public void setImages(int normalRes, int selectedRes) {
        // Unselected, so the normal image rests and the selected image shows only while pressed.
        iconView.setImages(false, normalRes, selectedRes);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Same pattern as lxBtn: the pressed colour is listed first because the first matching state
     * set wins.
     */
    public void setTextColors(int normalColor, int pressedColor) {
        textView.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressedColor, normalColor}));
    }

    public void setEnableTouch(boolean enable) {
        touchEnabled = enable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event leaves the touch to views below: no pressed look and
        // no click.
        if (!touchEnabled) return false;
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(this);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        // Example for a 300x40 button: icon 40x40 at 0, text from x 44 and 256 wide at 16 px.
        float icon = viewHeight;
        AppUtils.setViewFrame(0, 0, icon, icon, iconView);
        AppUtils.setViewFrame(icon * 1.1f, 0, viewWidth - icon * 1.1f, viewHeight, textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.4f);
    }
}
