/*
 * Builds a full-size panel: an image across the top 85%, and a dark bottom band holding reset and
 * exit text buttons at its ends, a centred image with a tip text under it, and left and right
 * image buttons on either side of that tip. init creates the children; setLayoutParams with exact
 * pixel sizes places them all in proportion to width and height. Taps on the four buttons become
 * PtzAction values that are passed to listener when it is set.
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

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxImg;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxPtzHTimView extends FrameLayout implements View.OnClickListener{
    public final static String TAG = "lxPtzHTimView";
    /**
     * onClick sends only eReset, eExit, eLbtn and eRbtn; Null is not produced here.
     */
    public enum PtzAction {
        Null, eReset, eExit,
        eLbtn, eRbtn;

        public static PtzAction[] allValues() {
            return new PtzAction[]{Null, eReset, eExit, eLbtn, eRbtn};
        }
    }
    public interface OnActionListener {
        void onButtonClick(lxPtzHTimView ptzTimView, PtzAction button);
    }
    public Context context = null;
    public ImageView checkImage = null;
    public ViewGroup contentLayout = null;
    public TextView resetButton = null,
                    exitButton = null;
    public ImageView middleImage = null;
    public TextView tipText = null;
    public lxImg leftButton = null;
    public lxImg rightButton = null;
    public OnActionListener listener = null;

    public lxPtzHTimView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxPtzHTimView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxPtzHTimView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        checkImage = ViewFactory.addImageView(this.context, this, R.mipmap.ptz_checkimg, true);
        contentLayout = ViewFactory.addFrame(this.context, this, 0xFF202123);
        resetButton = ViewFactory.addTextView(this.context, contentLayout, this.context.getString(R.string.ptzSetView_ptzTimResetBtn), 0xFFFFFFFF, 0xFF3EB2DB, 0, this);
        exitButton = ViewFactory.addTextView(this.context, contentLayout, this.context.getString(R.string.ptzSetView_ptzTimExitBtn), 0xFFFFFFFF, 0xFF3EB2DB, 0, this);
        middleImage = ViewFactory.addImageView(this.context, contentLayout, R.mipmap.ptz_midimg, true);
        tipText = ViewFactory.addTextView(this.context, contentLayout, this.context.getString(R.string.ptzSetView_ptzTimTip), 0xFFFFFFFF, 0, this);
        leftButton = ViewFactory.addImgBtn(this.context, contentLayout, false, R.mipmap.ptz_lbtn_nor, R.mipmap.ptz_lbtn_sel, this);
        rightButton = ViewFactory.addImgBtn(this.context, contentLayout, false, R.mipmap.ptz_rbtn_nor, R.mipmap.ptz_rbtn_sel, this);
        // Multi-line mode lets the resource strings wrap inside their fixed frames.
        resetButton.setSingleLine(false);
        exitButton.setSingleLine(false);
        tipText.setSingleLine(false);
        // Making the whole panel clickable makes it consume taps on empty areas, so they do not
        // reach views behind it; onClick then ignores them.
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from the panel itself carry no action. Any other view without a branch, such as
        // tipText, also falls through without calling the listener.
        if (view == this) {
            return;
        }
        if (view == resetButton) {
            if (listener != null) {
                listener.onButtonClick(this, PtzAction.eReset);
            }
        } else if (view == exitButton) {
            if (listener != null) {
                listener.onButtonClick(this, PtzAction.eExit);
            }
        } else if (view == leftButton) {
            if (listener != null) {
                listener.onButtonClick(this, PtzAction.eLbtn);
            }
        } else if (view == rightButton) {
            if (listener != null) {
                listener.onButtonClick(this, PtzAction.eRbtn);
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Worked example with width 2000 and height 1000: contentH is 150 at y 850, the middle
        // image is 99 tall and ≈164 wide, the tip text is 51 tall and ≈329 wide, and the text
        // buttons are 82.5 tall. Negative sizes such as MATCH_PARENT or WRAP_CONTENT skip layout.
        if (params.width >= 0 && params.height >= 0) {
            float width = params.width;
            float height = params.height;
            float contentH = height * 0.15f;
            float topH = height - contentH;
            float midImgH = contentH * 0.66f;
            float midImgW = midImgH * 1.66f;
            float midTipH = contentH - midImgH;
            float midTipW = midImgW * 2;
            float buttTipH = contentH * 0.55f;
            float spaceW = contentH * 0.3f;
            float lrW = contentH;
            float rbW = contentH * 1.2f;

            AppUtils.setViewFrame(0, 0, width, topH, checkImage);

            AppUtils.setViewFrame(0, topH, width, contentH, contentLayout);

            // The rows below use y from 0 to contentH, the band's own height. In the example, the
            // image and tip are centred at x 1000, the left button runs from ≈686 to the tip's
            // left edge at ≈836, and the right button starts at the tip's right edge at ≈1164.
            AppUtils.setViewFrame((width - midImgW)/2, 0, midImgW, midImgH, middleImage);
            AppUtils.setViewFrame((width - midTipW)/2, midImgH, midTipW, midTipH, tipText);
            AppUtils.setViewFrame(width/2 - midTipW/2 - lrW - spaceW * 0.0f, 0, lrW, contentH, leftButton);
            AppUtils.setViewFrame(width/2 + midTipW/2 + spaceW * 0.0f, 0, lrW, contentH, rightButton);

            // Reset is inset spaceW (45) from the left and is 2·contentH wide; exit is rbW (180)
            // wide and ends spaceW from the right, so it starts at 1775. Both are vertically
            // centred in the band.
            AppUtils.setViewFrame(spaceW, (contentH-buttTipH)/2, contentH*2, buttTipH, resetButton);
            AppUtils.setViewFrame(width-spaceW-rbW, (contentH-buttTipH)/2, rbW, buttTipH, exitButton);

            // Each text size is a third of its row's height.
            resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttTipH * 0.33f);
            exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttTipH * 0.33f);
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, midTipH * 0.33f);

            AppUtils.setRoundBackground(0, 2, 0xFFFFFFFF, buttTipH *0.2f, resetButton);
            AppUtils.setRoundBackground(0, 2, 0xFFFFFFFF, buttTipH *0.2f, exitButton);
        }
    }
}
