/*
 * Shows a sensor-check card: a grey title bar, an icon, a multi-line tip and an action button,
 * laid out from fixed proportions of the given height. create and update fill the content, with
 * update also recolouring the tip and backgrounds, and a tap on the button reaches
 * CheckSensorCallback. The button's enabled state is read and set through lxBtn.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxBtn;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxCheckSensor extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxCheckSensor";
    public interface CheckSensorCallback{
        void onActionClick(lxCheckSensor view);
    };
    public CheckSensorCallback listener = null;

    public Context context= null;

    public TextView titleText= null;
    public ImageView iconView= null;
    public TextView tipText= null;

    public lxBtn actionBtn= null;
    public boolean checked = false;
    public int tipColor = 0xFFFFFFFF;



    /**
     * Builds the card with the standard button images and a dark background and adds it to root;
     * tipColor is only stored here, while update and setTipTxtColor also apply it to the tip text.
     */
    public static lxCheckSensor create(@NonNull Context context, ViewGroup root, String title, int iconRes, String tipText, String btnText, int tipColor){
        lxCheckSensor lxCheckSensor = new lxCheckSensor(context);
        lxCheckSensor.setTitleAndButton(title,btnText,
                R.mipmap.chk_sensor_btn_nor,R.mipmap.chk_sensor_btn_sel);
        lxCheckSensor.setIconAndTip(iconRes,tipText);
        lxCheckSensor.tipColor = tipColor;
        lxCheckSensor.setBackgroundColor(0xff141414);
        root.addView(lxCheckSensor);
        return lxCheckSensor;
    }

    public lxCheckSensor(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxCheckSensor(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxCheckSensor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public boolean isBtnEnabled(){
        return  actionBtn.getIsEnable();
    }

    /**
     * Refreshes all content and reapplies the tip colour and the title and card backgrounds.
     */
    public void update(String title, int iconRes, String tipText, String btnText, int tipColor) {
        setTitleAndButton(title,btnText,
                R.mipmap.chk_sensor_btn_nor,R.mipmap.chk_sensor_btn_sel);
        setIconAndTip(iconRes,tipText);
        this.tipColor = tipColor;
        this.tipText.setTextColor(tipColor);
        titleText.setBackgroundColor(0xff1a1a1a);
        setBackgroundColor(0xff141414);
    };

    /**
     * Views are created in drawing order title, icon, tip, button, all on the application context;
     * the tip text may wrap over several lines.
     */
    public final void init(@NonNull Context context) {
        this.context = context.getApplicationContext();
        titleText = ViewFactory.addTextView(this.context, this, null, 0xff9a9a9a, 0, null);
        iconView = ViewFactory.addImageView(this.context, this, 0, true);
        tipText = ViewFactory.addTextView(this.context, this, null, 0xffffffff, 0, null);

        actionBtn = ViewFactory.addButton(this.context, this, false, null, 0xffffffff, 0xff666666, this);

        this.tipText.setSingleLine(false);
    }

    public void setIconAndTip(int iconSrc, String tip) {
        this.iconView.setImageResource(iconSrc);
        this.tipText.setText(tip);
    }

    public void setTitleAndButton(String title, String btnText,int btnRes0, int btnRes1) {
        this.titleText.setText(title);
        this.actionBtn.setText(btnText);
        actionBtn.setImages(false, btnRes0, btnRes1);
    }

    @Override
    public void onClick(View v) {
        // Only the action button reports, and only when a listener is set.
        if(v == actionBtn){
            if(listener != null){
                listener.onActionClick(this);
            }
        }
    }

    public void setEnableBtn(boolean enable){
        actionBtn.setEnable(enable);
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        float width = layoutParams.width;
        float height = layoutParams.height;

        // Heights follow a 1030-unit design: title 140, icon 530, tip 120, button 130, with the
        // remaining 110 split above and below the button. At 1030 px the button is 130 tall, about
        // 578 wide from its 538:121 ratio, at y 845, with about 51.6 px text padding.
        float titleHeight = 140*height/1030f;
        float tipHeight = 530*height/1030f;
        float extPadHeight = 120*height/1030f;

        float actionHeight = 130*height/1030f;
        float actionWidth = actionHeight*538/121.0f;

        // Icon and tip rows are inset on both sides by a tenth of the title height.
        float textHGap = titleHeight*0.1f;



        float actionTxtPad = 48*actionWidth/538.0f;

        AppUtils.setViewFrame(0, 0, width, titleHeight,titleText);
        AppUtils.setViewFrame(0 + textHGap, 0 + titleHeight, width - textHGap * 2, tipHeight,iconView);
        AppUtils.setViewFrame(0 + textHGap, 0 + titleHeight + tipHeight, width - textHGap * 2, extPadHeight,tipText);

        AppUtils.setViewFrame(0 + (width-actionWidth)/2, 0 + titleHeight + tipHeight + extPadHeight + (height-titleHeight-tipHeight-extPadHeight-actionHeight)/2,
                actionWidth, actionHeight,actionBtn);

        // Text sizes follow their own rows: 35% of the title and tip rows, 33% of the button.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleHeight*0.35f);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX,extPadHeight*0.35f);
        actionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,actionHeight*0.33f);

        actionBtn.setPadding((int)(actionTxtPad),0,(int)(actionTxtPad),0);

    }

    public void setTipTxtColor(int color){
        tipColor = color;
        tipText.setTextColor(color);
    }
}
