/*
 * Shows a rounded dialog panel, inflated from a layout, in one of two modes: an icon tip with text
 * under it, or a confirmation with yes and no buttons. showIconTip and showConfirm set the text,
 * listener and mode, and layoutViews sizes every child and picks which ones are visible from the
 * mode. layoutViews runs only from setLayoutParams, so a mode chosen after layout appears only
 * once layout params are set again. Button taps reach the listener through onClick, as 1 for yes
 * and 0 for no.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;

public class lxSubmitView extends FrameLayout implements View.OnClickListener {
    public interface ChoiceListener {
        void onChoice(lxSubmitView view, int choice);
    }

    public static final String TAG = "lxCalibrationView";

    public Context context = null;
    public View rootView = null;
    public TextView titleView = null;
    public View topLine = null;
    public ImageView iconView = null;
    public TextView tipText = null, noButton = null, yesButton = null;

    public ChoiceListener callback = null;
    /**
     * 0 for the icon tip and 1 for the confirmation. It is read only when layoutViews runs.
     */
    public int mode = 0;

    public float viewHeight = 0, viewWidth = 0;

    public lxSubmitView(@NonNull Context context) {
        super(context);
        init(context);
    }
    public lxSubmitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public lxSubmitView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public final void init(Context context) {
        this.context = context;
        // Inflating with attach set to true returns this view itself, so the later background
        // calls on rootView style the whole panel.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.lx_submit_view, this, true);
        titleView = rootView.findViewById(R.id.lxSubmitViewTipTitle);
        topLine = rootView.findViewById(R.id.lxSubmitViewTopLine);
        tipText = rootView.findViewById(R.id.lxSubmitViewTipText);
        iconView = rootView.findViewById(R.id.lxSubmitViewTipImg);
        noButton = rootView.findViewById(R.id.lxSubmitViewBtnNo);
        yesButton = rootView.findViewById(R.id.lxSubmitViewBtnYes);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
    }

    /**
     * Clears the listener, so yes or no taps that arrive after this do nothing.
     */
    public void showIconTip(String text, int iconResource) {
        this.tipText.setText(text);
        this.iconView.setImageResource(iconResource);
        this.callback = null;
        this.mode = 0;
    }
    /**
     * Keeps the previous icon, which is hidden the next time layoutViews runs in mode 1.
     */
    public void showConfirm(String text, ChoiceListener callback) {
        this.tipText.setText(text);
        this.callback = callback;
        this.mode = 1;
    }

    // mode 0: icon with text below, mode 1: text with yes/no buttons
    public final void layoutViews(float width, float height) {
        // Trace for a 900 by 600 panel: rowHeight is 100, textHeight 120, contentBottom 500,
        // iconHeight 380 and buttonWidth 300. The icon spans y 100..480, and in mode 0 the text
        // spans 480..600.
        float rowHeight = height/6;
        float textHeight = rowHeight*1.2f;
        float contentBottom = height - rowHeight;
        float iconHeight = contentBottom - textHeight;
        float buttonWidth = rowHeight*3;
        AppUtils.setViewFrame(0, 0, width, rowHeight, this.titleView);
        AppUtils.setViewFrame(0, 0 + rowHeight, width,2, this.topLine);
        AppUtils.setViewFrame(0, 0 + rowHeight, width, iconHeight, this.iconView);
        if (this.mode == 0) {
            AppUtils.setViewFrame(0, 0 + rowHeight + iconHeight, width, textHeight, this.tipText);
        }else {
            // In mode 1 the text covers y 100..450, ending where the buttons start at 450.
            AppUtils.setViewFrame(0, rowHeight,width, contentBottom - rowHeight*1.5f, this.tipText);
        }
        // Yes sits left of centre and no to its right. In the example they are at x 75 and 525,
        // each 300 wide with a 150 gap between them.
        AppUtils.setViewFrame(width/2 - buttonWidth*1.25f,height-rowHeight*3/2, buttonWidth, rowHeight, this.yesButton);
        AppUtils.setViewFrame(width/2 + buttonWidth*0.25f,height-rowHeight*3/2, buttonWidth, rowHeight, this.noButton);

        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight*0.5f);
        this.tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight*0.5f);
        this.noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight*0.5f);
        this.yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight*0.5f);
        this.topLine.setBackgroundColor(0xFF999999);
        // The panel radius follows the height (42 px at 600) and the button radii follow the row
        // height (30 px at 100).
        AppUtils.setRoundBackground(0xCC000000, 2, 0xFF999999, height*0.07f, this.rootView);
        AppUtils.setRoundBackground(0x00000000, 2, 0xFF700000, rowHeight*0.3f, this.noButton);
        AppUtils.setRoundBackground(0x00000000, 2, 0xFF5F97ED, rowHeight*0.3f, this.yesButton);

        this.tipText.setPadding((int)(rowHeight/2), 0, (int)(rowHeight/2), 0);
        this.iconView.setPadding((int)(rowHeight/2), (int)(rowHeight/2), (int)(rowHeight/2), (int)(rowHeight/2));
        this.iconView.setVisibility(this.mode == 0 ? VISIBLE : GONE);
        this.noButton.setVisibility(this.mode == 1 ? VISIBLE : GONE);
        this.yesButton.setVisibility(this.mode == 1 ? VISIBLE : GONE);
    }
    @Override
    public void onClick(View v) {
        // Ids other than the two buttons return without calling the listener.
        int choiceVal;
        switch (v.getId()) {
            case R.id.lxSubmitViewBtnNo:
                choiceVal = 0;
                break;
            case R.id.lxSubmitViewBtnYes:
                choiceVal = 1;
                break;
            default:
                return;
        }
        // Reads the field once, so the call uses whatever listener is set at the moment of the
        // tap.
        ChoiceListener choiceCallback = this.callback;
        if (choiceCallback != null) {
            choiceCallback.onChoice(this, choiceVal);
        }
    }
    public void setCallback(ChoiceListener choiceCallback) {
        this.callback = choiceCallback;
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        // Negative sizes such as MATCH_PARENT or WRAP_CONTENT skip layout until an exact size is
        // given.
        if (layoutParams.width < 0 || layoutParams.height < 0) {
            return;
        }
        this.viewHeight = layoutParams.height;
        this.layoutViews(this.viewWidth = layoutParams.width, this.viewHeight);
    }
}
