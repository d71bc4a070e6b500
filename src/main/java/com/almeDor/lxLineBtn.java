/*
 * Draws a text label with an underline bar that appears only when selected, and uses a color pair
 * whose roles swap between the selected and normal states. setSel stores the state, applies the
 * text color selector and underline visibility, then lays out again. setIsEnable dims the view and
 * detaches the click listener while disabled, and setSel is ignored in that state. The click
 * listener and the last layout size are cached so that later text, color or enable changes can
 * restore them and recompute the layout.
 */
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

// 下划线按钮:
public class lxLineBtn extends FrameLayout {
    public static final String TAG = "lxVTextBtn";
    public Context context = null;

    public TextView textView = null;
    public FrameLayout selectedLine = null;

    public Object tag = null;
    public int defaultIndex = -1;
    /**
     * normalColor and selectedColor also feed the underline's round background, which always uses
     * selectedColor.
     */
    public int normalColor = 0, selectedColor = 0;
    public boolean enabled = true;
    public OnClickListener clickListener = null;
    public boolean selected = false;
    /**
     * The last valid size from setLayoutParams. It stays 0 until then, so layoutContent is
     * skipped.
     */
    public float viewWidth = 0, viewHeight = 0;

    public lxLineBtn(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxLineBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxLineBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * setSel is called again so that the new colors take effect straight away while the current
     * selection is kept.
     */
    public void setColors(int normal, int selected) {
        normalColor = normal;
        selectedColor = selected;
        setSel(this.selected);
    }

    public void setTextAndColors(String text, int normal, int selected) {
        normalColor = normal;
        selectedColor = selected;
        setText(text);
        setSel(this.selected);
    }

    public boolean isSelectedState() {
        return selected;
    }

    /**
     * The underline is the text width plus 20% of the height, capped at 90% of the width, and 5%
     * of the height thick at the bottom edge. For example, w=200, h=40 and text 60 give a 68x2 bar
     * at x 66, y 38.
     */
    public final void layoutContent(float w, float h) {
        if (w <= 0 || h <= 0) return;
        float textW = AppUtils.measureTextWidth(textView);
        float viewSize = Math.min(textW + h * 0.2f, w * 0.9f);
        float line = h * 0.05f;
        AppUtils.setViewFrame(0, 0, w, h, textView);
        AppUtils.setViewFrame((w - viewSize) / 2, h - line, viewSize, line, selectedLine);
        AppUtils.setRoundBackground(selectedColor, 0, 0, line / 2.f, selectedLine);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.33f);
    }

    public void setText(String text) {
        textView.setText(text);
        layoutContent(viewWidth, viewHeight);
    }

    /**
     * While disabled the text gets a single plain color, and setSel is blocked. Re-enabling calls
     * setSel again to restore the selector and reattaches the cached click listener.
     */
    public void setIsEnable(boolean enable) {
        enabled = enable;
        this.setAlpha(enabled ? 1 : 0.3f);
        if (enable)
            setSel(selected);
        else textView.setTextColor(selected ? selectedColor : normalColor);
        super.setOnClickListener(enable ? clickListener : null);
    }

    public final void initView(Context context) {
        this.context = context;
        textView = ViewFactory.addTextView(this.context, lxLineBtn.this,
                null, Color.BLACK, Gravity.NO_GRAVITY, null);
        selectedLine = ViewFactory.addFrame(this.context, lxLineBtn.this, Color.BLACK);

        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setPadding(0, 0, 0, 0);
        setSel(this.selected);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        float w = params.width, h = params.height;
        viewWidth = w;
        viewHeight = h;
        layoutContent(w, h);
    }

    /**
     * The listener is cached so that setIsEnable can reattach it after passing null to the parent.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    public void setSel(boolean sel) {
        // Calls made while disabled are dropped, not deferred, so the selection stays as it was
        // before disabling.
        if (!enabled) return;
        selected = sel;
        int textColor = 0;
        int selColor = 0;
        // Selected state puts selectedColor first and normalColor second in the selector;
        // unselected state reverses them.
        if (sel) {
            textColor = selectedColor;
            selColor = normalColor;
        } else {
            textColor = normalColor;
            selColor = selectedColor;
        }
        AppUtils.setTextColorSelector(context, textView, textColor, selColor);
        selectedLine.setVisibility(selected ? VISIBLE : GONE);
        layoutContent(viewWidth, viewHeight);
    }
}
