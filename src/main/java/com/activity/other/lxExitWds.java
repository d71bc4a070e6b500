/*
 * Popup panel over lxBasicWds's dimmed overlay for the two account actions of the user centre.
 * show(mode, listener) sets the title and whether the password field appears, clears the field and
 * then makes the overlay visible. Cancel and confirm go out through sendResult, the listener can
 * read the password with getIptStr, and hide also closes the keyboard. Sizes are worked out
 * whenever layout params with exact pixel sizes arrive, so the panel scales with its parent.
 */
package com.activity.other;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Account popup of the user centre: a white panel with a title, a password field and cancel /
 * confirm buttons, reported as index 0 and 1. Mode 0 deletes the account and asks for the
 * password; any other mode only confirms logging out, without the field.
 */
public class lxExitWds extends lxBasicWds implements View.OnClickListener {
    public static final String TAG = "lxExitWds";

    /**
     * Set by each show call and left as it is until the next one.
     */
    public int mode = 0;
    public FrameLayout panel = null;
    public TextView titleView = null;
    public lxIptView pwdInput = null;
    public FrameLayout topDivider = null, midDivider = null;
    public TextView cancelButton = null, confirmButton = null;

    public lxExitWds(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxExitWds(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxExitWds(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(@NonNull Context context) {
        panel = ViewFactory.addFrame(context, this, Color.WHITE);
        titleView = ViewFactory.addTextView(context, panel, null, Color.BLACK, 0, null);
        pwdInput = ViewFactory.addInputView(context, panel, R.mipmap.iptpwd_icon, lxInputView.InputType.PASW,
                null, context.getString(R.string.ipthint_paswd));
        topDivider = ViewFactory.addFrame(context, panel, 0x40333333);
        midDivider = ViewFactory.addFrame(context, panel, 0x40333333);
        cancelButton = ViewFactory.addTextView(context, panel, context.getString(R.string.promitview_cancel),
                Color.BLACK, 0xff63c8e6, 0, this);
        confirmButton = ViewFactory.addTextView(context, panel, context.getString(R.string.promitview_determine),
                Color.BLACK, 0xff63c8e6, 0, this);
    }

    /** Opens the popup empty; the answer goes to listener as 0 (cancel) or 1 (confirm). */
    public void show(int mode, WdsListener listener) {
        this.mode = mode;
        titleView.setText(context.getString(mode == 0 ? R.string.ActMyCenter_DeleteAccount_txt : R.string.promitview_exitLogin));
        // Clearing first means a password typed during an earlier opening never carries into the
        // next one.
        pwdInput.clear();
        pwdInput.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        show(listener);
    }

    @Override
    public void hide() {
        super.hide();
        // The password field may have had focus, so the soft keyboard is closed along with the
        // popup.
        AppUtils.hideKeyboard(context, pwdInput);
    }

    /** The typed password. */
    public String getIptStr() {
        return pwdInput.getText();
    }

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            sendResult(0);
        } else if (view == confirmButton) {
            sendResult(1);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so frames are computed only when
        // the parent gives exact pixel sizes.
        if (params.width < 0 || params.height < 0) return;
        float w = params.width;
        float h = params.height;
        // With w=1000 and h=600: the panel is 420 x 252, title 75.6, buttons 68.04 high, and the
        // field 336 x 75.6 in the 108.36 between them.
        float panelW = Math.min(w, h) * 0.7f;
        float panelH = panelW * 0.6f;
        float titleH = panelH * 0.3f;
        float buttonH = panelH * 0.27f;
        float middleH = panelH - titleH - buttonH;
        float iptW = panelW * 0.8f;
        // The panel is centred and then raised by one title height; in the 1000 x 600 example it
        // starts at x 290 and y 174 - 75.6 = 98.4.
        AppUtils.setViewFrame((w - panelW) / 2, (h - panelH) / 2 - titleH, panelW, panelH, panel);
        AppUtils.setViewFrame(0, 0, panelW, titleH, titleView);
        // The field, one title height tall, is centred in the middle band; in the example it
        // starts at 75.6 + 16.38 = 91.98.
        AppUtils.setViewFrame((panelW - iptW) / 2, titleH + (middleH - titleH) / 2, iptW, titleH, pwdInput);
        // The one-pixel lines separate the buttons from the field and from each other, the
        // vertical one at the panel's middle where confirm begins.
        AppUtils.setViewFrame(0, titleH + middleH, panelW, 1, topDivider);
        AppUtils.setViewFrame(panelW / 2, titleH + middleH, 1, buttonH, midDivider);
        AppUtils.setViewFrame(0, titleH + middleH, panelW / 2, buttonH, cancelButton);
        AppUtils.setViewFrame(panelW / 2, titleH + middleH, panelW / 2, buttonH, confirmButton);
        float fontSize = titleH * 0.35f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // The corner radius is 7% of the panel height, 17.64 in the example.
        AppUtils.setRoundBackground(Color.WHITE, 0, 0, panelH * 0.07f, panel);
    }
}
