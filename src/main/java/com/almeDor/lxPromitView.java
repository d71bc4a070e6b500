/*
 * Shows a modal prompt: a translucent layer that fills its own bounds and centres a card holding a
 * title, a scrollable message and two text buttons split by divider lines. The constructors build
 * every child once and leave the whole view gone, and sizes are derived only when setLayoutParams
 * passes a concrete width and height to layoutSizes. Each show variant funnels into showWithColor,
 * which fills the texts, calls the listener's onShow, arms an optional timeout and makes the view
 * visible. The outcome reaches the same listener through onResult, either from a button click or
 * from hideTask when the timeout fires.
 */
package com.almeDor;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import unnamed.AppUtils;

public class lxPromitView extends LinearLayout implements View.OnClickListener {
    public static final String TAG = "lxPromitView";

    /**
     * Callbacks for one showing: onShow runs before the view becomes visible, and onResult reports
     * how the prompt ended.
     */
    public interface PromptListener {
        void onShow(lxPromitView promitView, TextView messageView);
        void onResult(lxPromitView promitView, PromptResult result);
    }

    public enum PromptResult {
        TimOut, No, Ok,
    }

    public final static int BgColor = 0x80000000;
    public final static int NormalColor = 0xff303030;
    public final static int OrangeColor = 0xffdd5555;
    public final static int GrayColor = 0xff999999;
    public final static int LineColor = 0x80999999;

    /**
     * Listener of the current showing; each show call replaces it, and hideTask and onClick read
     * it when they fire.
     */
    public PromptListener listener = null;
    public int cornerMode  = -1;
    public int titleColor  = NormalColor;
    public int dividerColor= LineColor;
    /**
     * Created on the constructing thread, so the delayed hideTask runs on that thread's looper.
     */
    public Handler handler = new Handler();
    public Context context = null;

    public LinearLayout contentLayout = null;
    public TextView titleView = null;
    public TextView messageView = null;
    public FrameLayout buttonBar = null;
    public TextView noButton = null;
    public TextView okButton = null;
    public FrameLayout dividerH = null;
    public FrameLayout dividerV = null;

    /**
     * True from showWithColor until hide; hide returns early while it is false, so repeated hides
     * are harmless.
     */
    public boolean showing = false;
    /**
     * The timeout path hides first and then reports TimOut, so the listener can open a new prompt
     * without it being hidden again.
     */
    public Runnable hideTask = new Runnable(){
        @Override
        public void run() {
            hide();
            if (listener != null) listener.onResult(lxPromitView.this, PromptResult.TimOut);
        }
    };
    public float lastWidth = 0;
    public float lastHeight = 0;
    /**
     * Base size unit from the last layoutSizes call, 30 until then; showWithColor uses it for the
     * title's minimum height.
     */
    public float unitSize = 30;

    public TextView getTipV() {
        return messageView;
    }

    public lxPromitView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxPromitView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxPromitView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Removing the pending hideTask keeps a timeout armed for this prompt from firing later and
     * reporting TimOut. hide itself never notifies the listener.
     */
    public void hide() {
        if (!showing) return;
        handler.removeCallbacks(hideTask);
        showing = false;
        setVisibility(GONE);
    }

    public void showInfo(String title, String message, String noTxt, String okTxt, long millSec, PromptListener listener) {
        showWithColor(titleColor, title, message, noTxt, okTxt, millSec, listener);
    }

    /**
     * Maps the sign of g the same way createText maps hGrav: negative aligns to the start,
     * positive to the end, and zero centres. showWithColor resets the message to centred, so call
     * this from onShow or after showing.
     */
    public void setTextGy(int g){
        messageView.setGravity(g<0?Gravity.START|Gravity.CENTER_VERTICAL:g>0?Gravity.END|Gravity.CENTER_VERTICAL:Gravity.CENTER);
    }

    public void showAlert(String title, String message, String noTxt, String okTxt, long millSec, PromptListener listener) {
        showWithColor(OrangeColor, title, message, noTxt, okTxt, millSec, listener);
    }

    public void show(String title, String message, String noTxt, String okTxt, long millSec, PromptListener listener) {
        showWithColor(0xfffff000, title, message, noTxt, okTxt, millSec, listener);
    }

    public final void initViews(Context context) {
        this.context = context;

        // Children are added in order, so the card stacks title, message, then button bar. The
        // dividers are added to the bar's frame after both buttons, so they draw on top of them.
        contentLayout = createLinear(0, true, this);
        titleView   = createText(null, titleColor, 0, contentLayout);
        messageView = createText(null, titleColor, 0, contentLayout);
        buttonBar   = createFrame(0, contentLayout);
        noButton    = createText(null, titleColor, 0, buttonBar);
        noButton.setOnClickListener(this);
        okButton    = createText(null, titleColor, 0, buttonBar);
        okButton.setOnClickListener(this);

        dividerH        = createFrame(dividerColor, buttonBar);
        dividerV        = createFrame(dividerColor, buttonBar);

        // Scrolling lets a message taller than the maximum height set in layoutSizes scroll inside
        // its own view.
        messageView.setVerticalScrollBarEnabled(true);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        setNoButtonColors(titleColor, GrayColor);
        setOkButtonColors(OrangeColor, GrayColor);

        // A clickable backdrop consumes taps, so touches outside the card do not reach the views
        // beneath it.
        setClickable(true);
        setBackgroundColor(BgColor);

        // Starts hidden; only showWithColor makes it visible.
        setVisibility(GONE);
        setGravity(Gravity.CENTER);
    }

    public final LinearLayout createLinear(int bgC, boolean vertical, ViewGroup parent) {
        LinearLayout ret = new LinearLayout(context);
        ret.setBackgroundColor(bgC);
        ret.setOrientation(vertical?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
        parent.addView(ret);
        return ret;
    }

    public final FrameLayout createFrame(int color, ViewGroup parent) {
        FrameLayout ret = new FrameLayout(context);
        ret.setBackgroundColor(color);
        parent.addView(ret);
        return ret;
    }

    /**
     * hGrav picks the alignment: below zero gives start plus vertical centre, above zero gives end
     * plus vertical centre, and zero centres fully. TEXT_ALIGNMENT_GRAVITY makes the text follow
     * that gravity.
     */
    public final TextView createText(String token, int color, int hGrav, ViewGroup parent) {
        int grav = Gravity.CENTER;
        if (hGrav < 0) grav = Gravity.START | Gravity.CENTER_VERTICAL;
        else if (hGrav > 0) grav = Gravity.END | Gravity.CENTER_VERTICAL;

        TextView ret = new TextView(context);
        ret.setBackgroundColor(0);
        ret.setPadding(0, 0, 0, 0);
        ret.setAllCaps(false);
        ret.setSingleLine(false);
        ret.setText(token);
        ret.setTextColor(color);
        ret.setGravity(grav);
        ret.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        parent.addView(ret);
        return ret;
    }

    /**
     * Sizes everything from the shorter side. With w 1080 and h 720: card width 504, unit
     * min(79.2, 110) = 79.2, each button 252 wide, message height 158 to min(396, 576) = 396, side
     * padding 19, title text 26.1 px and other text 31.7 px. Non-positive sizes, such as
     * MATCH_PARENT or WRAP_CONTENT passed through setLayoutParams, leave the layout unchanged.
     */
    public final void layoutSizes(float w, float h) {
        if (w <= 0 || h <= 0) return;
        float sWid = Math.min(w, h) * 0.7f;
        float rate = 0.11f;
        // The unit is capped at 110, so on large screens the bar height and text sizes stop
        // growing.
        float unit = Math.min(Math.min(w, h) * rate, 110);
        float hSlv = sWid / 2;
        unitSize = unit;

        messageView.setMinHeight((int) (unit * 2));
        messageView.setMaxHeight((int) Math.min(unit * 5, h * 0.80f));
        titleView.setMinHeight((int) unit);

        AppUtils.setViewSize(sWid, -2, contentLayout);
        AppUtils.setViewSize(sWid, -2, titleView);
        AppUtils.setViewSize(sWid, -2, messageView);
        AppUtils.setViewSize(sWid, unit, buttonBar);
        AppUtils.setViewFrame(0, 0, hSlv, unit, noButton);
        AppUtils.setViewFrame(hSlv, 0, hSlv, unit, okButton);
        // One-pixel lines: a horizontal one across the top of the bar and a vertical one at the
        // split between the two buttons.
        AppUtils.setViewFrame(0, 0, sWid, 1, dividerH);
        AppUtils.setViewFrame(hSlv, 0, 1, unit, dividerV);

        int hrz = (int) (unit/4);
        titleView.setPadding(hrz, 0, hrz, 0);
        messageView.setPadding(hrz, 0, hrz, hrz);

        rate    = 0.33f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * rate);
        rate = 0.4f;
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * rate);
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * rate);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * rate);

        AppUtils.setRoundBackground(cornerMode, 2, 0x80ffffff, unit / 4, contentLayout);
    }

    public void setNoButtonColors(int tColor, int bColor) {
        AppUtils.setTextColorSelector(context, noButton, tColor, bColor);
    }

    public void setOkButtonColors(int tColor, int bColor) {
        AppUtils.setTextColorSelector(context, okButton, tColor, bColor);
    }

    /**
     * Order matters. The old timeout is cancelled before a new one is posted, and onShow runs
     * after the texts, message gravity and Ok colours are reset, so the listener can override any
     * of them, including the message text. Message visibility is decided afterwards from the final
     * text, so an empty message collapses its view. A millSec of zero or less shows the prompt
     * with no timeout.
     */
    public void showWithColor(int color, String title, String message, String noTxt, String okTxt, long millSec, PromptListener listener) {
        this.listener = listener;

        titleView.setText(title);
        titleView.setTextColor(color);
        // An empty title keeps only a fifth of the unit as height, acting as a spacer above the
        // message.
        titleView.setMinHeight((int) (TextUtils.isEmpty(title)?unitSize*0.2f:unitSize));
        messageView.setText(message);

        noButton.setText(noTxt);
        okButton.setText(okTxt);

        handler.removeCallbacks(hideTask);
        messageView.setGravity(Gravity.CENTER);
        setOkButtonColors(OrangeColor, GrayColor);

        if (listener != null) listener.onShow(this, messageView);
        if (millSec > 0) handler.postDelayed(hideTask, millSec);
        showing = true;
        // Raises the view above its siblings, so the prompt covers views that were added after it.
        bringToFront();
        messageView.setVisibility(TextUtils.isEmpty(messageView.getText())?GONE:VISIBLE);
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == noButton) {
            if (listener != null) {
                hide();
                listener.onResult(this, PromptResult.No);
            }
        } else if (view == okButton) {
            if (listener != null) listener.onResult(this, PromptResult.Ok);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        lastWidth = params.width;
        lastHeight = params.height;
        layoutSizes(lastWidth, lastHeight);
    }
}
