/*
 * Draws a centred pill-shaped label with a flag image at its left end and reports taps through
 * listener. The size comes from explicit layout params. layoutContent fits the pill to the
 * measured name between a minimum and a maximum width, so setText re-runs it, while setImg needs
 * no relayout. Touch events colour the name while pressed and count moves to tell a tap from a
 * drag.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 国家选项按钮
 */
public class lxCountryBtn extends FrameLayout
{
    public static final String TAG = "lxCountryBtn";
    public CountryClickListener listener = null;
    public Context context = null;
    public ImageView flagImage = null;//图像视图
    public TextView nameText = null;//文本视图
    public float viewWidth = 0;
    public float viewHeight = 0;
    public int normalTextColor = 0xFF333333;
    public int pressedTextColor = 0xFFAA0000;
    public boolean pressed = false;
    /**
     * Count of MOVE events since ACTION_DOWN, capped at 200; ACTION_UP reports a tap when it is
     * below 8.
     */
    public int moveCount = 0;

    //回调接口
    public interface CountryClickListener
    {
        void onCountryClick(lxCountryBtn view);
    }

    public lxCountryBtn(@NonNull Context context)
    {
        super(context);
        initViews(context);
    }

    public lxCountryBtn(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public lxCountryBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    //初始化视图
    public final void initViews(@NonNull Context context)
    {
        this.context = context;
        flagImage = ViewFactory.addImageView(this.context, this, 0, true);
        nameText = ViewFactory.addTextView(this.context, this, null, normalTextColor, 0, null);
    }

    /**
     * Returns until setLayoutParams has stored a positive size, so text set earlier is laid out
     * only once the size is known.
     */
    public final void layoutContent(float viewWidth, float viewHeight)
    {
        if (this.viewWidth <= 0 || this.viewHeight <= 0) {
            return;
        }

        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.4f);
        int padding = (int)(viewHeight * 0.2f);
        // The width is the text plus a square flag cell plus padding on both sides. Example 600 ×
        // 60: text size 24 px and padding 12; a 100 px name gives 184, inside the 180 to 420
        // range, so the pill starts at x 208.
        float textWidth = AppUtils.measureTextWidth(nameText) + viewHeight + padding * 2;//计算文本宽度
        float widthMin = viewHeight * 3.0f;
        float widthMax = viewWidth - widthMin;
        // Clamped to between three heights and the width minus three heights, with the maximum
        // checked first.
        textWidth = (textWidth > widthMax) ? widthMax : ((textWidth < widthMin) ? widthMin : textWidth);//根据参数设置宽度最小值和最大值
        float textLeft = (viewWidth - textWidth) / 2;//计算文本左边界

        //用传入参数设置视图对象的大小位置关系
        AppUtils.setViewFrame(textLeft, 0, textWidth, viewHeight, nameText);

        // The flag is square and shares the pill's left edge, so the left padding of height plus
        // padding keeps the name clear of it.
        AppUtils.setViewFrame(textLeft, 0, viewHeight, viewHeight, flagImage);

        nameText.setPadding((int)(padding + viewHeight), 0, padding, 0);
        // A radius of half the height makes both ends round.
        AppUtils.setRoundBackground(0x00000000, 1, 0x80333333, viewHeight / 2, nameText);//用TextView定义一个圆角边框按钮
    }

    public void setText(String name)
    {
        nameText.setText(name);
        layoutContent(viewWidth, viewHeight);
    }

    public void setImg(int resid)
    {
        flagImage.setImageResource(resid);
    }

    public void setImageAndText(int resid,String name)
    {
        setImg(resid);
        setText(name);
    }

    //设置文本框颜色
    private void setTextState(boolean pressed)
    {
        nameText.setTextColor(pressed ? pressedTextColor : normalTextColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        float touchX = event.getX();
        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                {
                    float textLeft = nameText.getLeft(), textRight = textLeft + nameText.getWidth();
                    // Only a press that lands within the pill's horizontal span turns the name to
                    // the pressed colour.
                    pressed = (touchX >= textLeft && touchX <= textRight);
                    moveCount = 0;
                    if (pressed)
                    {
                        setTextState(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                {
                    // Fewer than 8 moves reports a tap through listener; the name then returns to
                    // the normal colour.
                    if (moveCount < 8)
                    {
                        if (listener != null)
                            listener.onCountryClick(this);
                    }
                    setTextState(false);
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                {
                    setTextState(false);
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                {
                    if (moveCount < 200)
                        ++moveCount;
                    break;
                }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        int width = params.width;
        int height = params.height;
        // Negative sizes are skipped; zero passes here, but layoutContent then returns.
        if (width < 0 || height < 0)
            return;

        viewWidth = width;
        viewHeight = height;
        layoutContent(viewWidth, viewHeight);
    }
}
