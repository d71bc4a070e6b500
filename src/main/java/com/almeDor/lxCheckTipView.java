/*
 * Shows a modal prompt: a transparent full-size layer holding a centred rounded panel with a
 * message and either one confirm button or cancel plus confirm. setLayoutParams sizes the panel
 * from the smaller side of the view. show fills in the message, remembers a caller id and a
 * listener, then re-runs layoutButtons for the chosen button count. A button press reports 1 for
 * confirm and 0 for cancel through the listener, and the view stays shown until hide is called.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 检查提示弹窗视图
 */
public class lxCheckTipView extends FrameLayout implements View.OnClickListener
{
    public static final String TAG = "lxCheckTipView";
    public Context context = null;
    public FrameLayout buttonBar = null;
    public TextView messageText = null;//提示信息视图
    public TextView cancelButton = null;//取消按钮
    public TextView confirmButton = null;//确认按钮
    public ResultListener resultListener = null;
    public float viewWidth = 0;
    public float viewHeight = 0;

    /**
     * Caller-chosen id for the current prompt, returned by getUid so one listener can tell prompts
     * apart.
     */
    public int uid = -1;
    public boolean twoButtons = false;//标识使用取消按钮标志
    public boolean shown = false;//弹窗是否正在显示

    public interface ResultListener
    {
        void  onResult(lxCheckTipView view, int result);
    }

    public lxCheckTipView(Context context)
    {
        super(context);
        initViews(context);
    }

    public lxCheckTipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public lxCheckTipView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void initViews(Context context)
    {
        setBackgroundColor(0x00000000);//透明背景

        this.context = context;

        buttonBar = ViewFactory.addFrame(context, this, 0);
        messageText = ViewFactory.addTextView(this.context, buttonBar, null, 0xFFFFFFFF, 0, null);

        cancelButton = ViewFactory.addTextView(this.context, buttonBar, this.context.getString(R.string.promitview_cancel),  0xFFFFFFFF, 0x80FFFFFF, 0, this);
        confirmButton = ViewFactory.addTextView(this.context, buttonBar, this.context.getString(R.string.promitview_determine),  0xFF3EB2DB, 0x803EB2DB, 0, this);

        messageText.setSingleLine(false);//允许多行显示
        cancelButton.setSingleLine(false);//允许多行显示
        confirmButton.setSingleLine(false);//允许多行显示

        // As a clickable full-size layer, it takes touches, so controls underneath do not receive
        // them while the prompt is shown.
        setClickable(true);
        hide();
    }

    // 隐藏对话框
    public void hide()
    {
        shown = false;
        setVisibility(View.GONE);
    }

    //返回弹窗是否正在显示
    public boolean isShowing()
    {
        return shown;
    }

    public void show(String message, int uid, boolean twoButtons, ResultListener resultListener) {
        this.uid = uid;
        messageText.setText(message);
        this.resultListener = resultListener;
        shown = true;
        this.twoButtons = twoButtons;
        // Re-places the buttons for the new count; before setLayoutParams all sizes are 0, so the
        // buttons stay collapsed.
        layoutButtons();//设置控制底部按钮隐藏或显示
        setVisibility(View.VISIBLE);//设置view可见度，可见
    }

    //根据条件确定窗口底部控制按钮显示或隐藏，按钮的大小位置关系
    public final void layoutButtons()
    {
        // Geometry from the smaller side s: the panel height pwi is s / 2 and its width pwh is
        // about 1.71 × pwi; the button height btw is about 0.185 × pwi and the width bth is 2.5 ×
        // btw. Example 1000 × 600: pwi 300, pwh 513.9, btw 55.6, bth 138.9, spacing 18.3. Buttons
        // sit at x 78.7 and 296.3 and y 226.1, leaving three equal gaps of 78.7.
        float pwi = Math.min(viewWidth, viewHeight) * 0.5f;
        float pwh = pwi * 1.712963f;
        float btw = pwi * 0.18518518f;
        float bth = 2.5f * btw;
        float spacing = 0.33f * btw;
        float btx1 = (pwh - 2 * bth) / 3;
        float btx2 = btx1 + btx1 + bth;
        float bty = pwi - spacing - btw;
        if (twoButtons)
        {
            AppUtils.setViewFrame(btx1, bty, bth, btw, cancelButton);//用传入参数设置cancelButton对象的大小位置关系
            AppUtils.setViewFrame(btx2, bty, bth, btw, confirmButton);//用传入参数设置confirmButton对象的大小位置关系
        }
        else
        {
            // A single button is centred: (513.9 - 138.9) / 2 = 187.5 in that example.
            AppUtils.setViewFrame((pwh - bth) / 2, bty, bth, btw, confirmButton);//用传入参数设置confirmButton对象的大小位置关系
        }
        cancelButton.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
    }

    public int getUid()
    {
        return this.uid;
    }

     @Override
    public void onClick(View view)
    {
        if (resultListener != null)
        {
            // Reports 1 for the confirm button and 0 otherwise; nothing here hides the prompt.
            resultListener.onResult(this, view == confirmButton ? 1 : 0);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        //计算窗口底部控制按钮的大小位置
        float w = params.width;
        float h = params.height;
        // Zero or negative sizes, including MATCH_PARENT and WRAP_CONTENT, are ignored and leave
        // the earlier geometry.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        // Same formulas as layoutButtons. The panel is centred, and the message fills its top
        // above the buttons, inset by spacing.
        float pwi = Math.min(viewWidth, viewHeight) * 0.5f;
        float pwh = pwi * 1.712963f;
        float btw = pwi * 0.18518518f;
        float bth = 2.5f * btw;
        float spacing = 0.33f * btw;
        float btx1 = (pwh - 2 * bth) / 3;
        float btx2 = btx1 + btx1 + bth;
        //用传入参数设置buttonBar对象的大小位置关系
        AppUtils.setViewFrame((w - pwh) / 2, (h - pwi) / 2, pwh, pwi, buttonBar);
        //用传入参数设置messageText对象的大小位置关系
        AppUtils.setViewFrame(spacing, spacing, pwh - 2 * spacing, pwi - btw - 2.5f * spacing, messageText);
        float bty = pwi - spacing - btw;
        //用传入参数设置cancelButton对象的大小位置关系
        AppUtils.setViewFrame(btx1, bty, bth, btw, cancelButton);
        //用传入参数设置confirmButton对象的大小位置关系
        AppUtils.setViewFrame(btx2, bty, bth, btw, confirmButton);
        // Both buttons were just framed for two; this call centres confirm and hides cancel when
        // only one is wanted.
        layoutButtons();//按当前单双按钮状态重新布局

        // Text sizes follow the button height: about 22.2 px for the message and 16.7 px for the
        // buttons in the 1000 × 600 example.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, btw * 0.4f);//字体大小按按钮高度计算
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, btw * 0.3f);//字体大小按按钮高度计算
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, btw * 0.3f);//字体大小按按钮高度计算

        //用传入参数设置 buttonbar对象圆角边框背景颜色
        AppUtils.setRoundBackground(0xDD000000, 2, 0x80FFFFFF, btw * 0.3f, buttonBar);
        AppUtils.setRoundBackground(0x00000000, 2, 0x80FFFFFF, btw * 0.23f, cancelButton);//用TextView定义一个圆角边框按钮
        AppUtils.setRoundBackground(0x00000000, 2, 0xFF3EB2DB, btw * 0.23f, confirmButton);//用TextView定义一个圆角边框按钮
    }
}
