/*
 * Builds a single-line input row from an icon, an lxInputView and a thin bottom divider, and
 * forwards text, background and clear calls to the input. Layout is done by hand in
 * setLayoutParams, which reads the icon's visibility to decide how much width the input gets. For
 * the icon slot to match, showIcon has to run before the layout params are applied.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import unnamed.AppUtils;

public class lxIptView extends FrameLayout {
    public static final String TAG = "lxIptView";
    public Context context = null;

    public ImageView imageView = null;
    public lxInputView inputView = null;
    public FrameLayout dividerView = null;

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are the MATCH_PARENT and WRAP_CONTENT constants, not pixel values, so no
        // frames are computed until real pixel sizes arrive.
        if (params.width < 0 || params.height < 0) return;

        float w = params.width;
        float h = params.height;
        // A visible icon gets a slot 1.1 times the row height and the input takes the rest. For
        // example, w=300 and h=40 give an icon 44 wide and an input starting at 44, 256 wide. A
        // hidden icon gives a slot of 0, so the input spans the full width.
        float imageSize = (imageView.getVisibility() == VISIBLE) ? h * 1.1f : 0;

        AppUtils.setViewFrame(0, 0, imageSize, h, imageView);
        AppUtils.setViewFrame(imageSize, 0, w - imageSize, params.height, inputView);
        // The divider is a 1-pixel strip along the bottom edge across the full width.
        AppUtils.setViewFrame(0, h - 1, w, 1, dividerView);
    }

    public lxIptView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxIptView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxIptView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void clear() {
        inputView.clear();
    }

    public void setIptBackgroundColor(int color) {
        inputView.setIptBackgroundColor(color);
    }

    public void showIcon(int imageID, lxInputView.InputType type, String tip, String defaultText) {
        imageView.setImageResource(imageID);
        inputView.setup(type, tip, defaultText);
        // Resource ID 0 hides the icon. The slot width only changes the next time setLayoutParams
        // runs.
        imageView.setVisibility(imageID == 0 ? GONE : VISIBLE);
    }

    public String getText() {
        return inputView.getText();
    }

    /**
     * The children are added in this order, so the divider is drawn over the other two.
     */
    public final void initView(@NonNull Context context) {
        this.context = context;
        imageView = new ImageView(this.context);
        inputView = new lxInputView(this.context);
        dividerView = new FrameLayout(this.context);

        addView(imageView);
        addView(inputView);
        addView(dividerView);

        dividerView.setBackgroundColor(0x76000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setText(String text) {
        inputView.setText(text);
    }
}
