/*
 * Shows an input dialog over a half-transparent backdrop: a white rounded panel with a title, an
 * lxInputView, and cancel and confirm buttons. show fills in the title and input and stores the
 * listener, then makes the view visible. hide makes it GONE and dismisses the keyboard for the
 * input's edit view. Confirm only passes the current text to the listener and does not close the
 * dialog, so the listener has to call hide itself. Cancel closes it without calling the listener.
 * All geometry comes from the layout params given in setLayoutParams.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxIptWindows extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxIptWindows";
    public ResultListener listener = null;

    public Context context = null;

    public FrameLayout panel = null;
    public TextView messageView = null;
    public lxInputView inputView = null;
    public FrameLayout topDivider = null, bottomDivider = null;
    public Button cancelButton = null, confirmButton = null;

    /**
     * Set true by show and false by hide; it mirrors the visibility those two methods set.
     */
    public boolean shown = false;

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        float w = params.width;
        float h = params.height;
        float line = 1;
        // The panel is 70% of the smaller side, and its height is split into a title band (30%), a
        // button band (27%) and a middle band for the input. For example, 1000x2000 gives
        // panelSize 700, panelH 420, topH 126, buttonH 113.4 and middleH 180.6.
        float panelSize = Math.min(w, h) * 0.7f;
        float panelH = panelSize * 0.6f;
        float topH = panelH * 0.3f;
        float buttonH = panelH * 0.27f;
        float middleH = panelH - (topH + buttonH);
        float iptW = panelSize * 0.8f;
        float iptH = topH;
        // The panel's top is raised by one title-band height above true vertical centre. With the
        // example sizes it is 1000 - 210 - 126 = 664.
        AppUtils.setViewFrame((w - panelSize) / 2, h / 2 - panelH / 2 - topH, panelSize, panelH, panel);
        AppUtils.setViewFrame(0, 0, panelSize, topH, messageView);
        // The input is 80% of the panel width and one title band high, centred inside the middle
        // band. With the example sizes it is 560 wide at x 70.
        AppUtils.setViewFrame((panelSize - iptW) / 2, topH + (middleH - iptH) / 2, iptW, iptH, inputView);
        AppUtils.setViewFrame(0, topH + middleH, panelSize, line, topDivider);
        // The vertical 1-pixel line at the panel's midpoint separates the two half-width buttons.
        AppUtils.setViewFrame(panelSize / 2, topH + middleH, line, buttonH, bottomDivider);
        AppUtils.setViewFrame(0, topH + middleH, panelSize / 2, buttonH, cancelButton);
        AppUtils.setViewFrame(panelSize / 2, topH + middleH, panelSize / 2, buttonH, confirmButton);
        // All three texts share a pixel size of 35% of the title band, which is 44.1 px in the
        // example.
        float fontSize = topH * 0.35f;
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        AppUtils.setRoundBackground(Color.WHITE, 0, 0, panelH * 0.07f, panel);
    }

    public lxIptWindows(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxIptWindows(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxIptWindows(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void hide() {
        shown = false;
        setVisibility(GONE);
        // The keyboard is dismissed through the input's edit view, so a hide from the cancel
        // button or from a caller also closes the soft keyboard.
        AppUtils.hideKeyboard(context, inputView.getEditView());
    }

    /**
     * Each call replaces the previous listener, and the input is set up again from type, tip and
     * defaultText.
     */
    public void show(String title, lxInputView.InputType type, String tip, String defaultText, ResultListener listener) {
        messageView.setText(title);
        inputView.setup(type, tip, defaultText);
        this.listener = listener;
        shown = true;
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            if (listener != null) {
                // The dialog stays visible after confirming; the listener receives this window so
                // it can call hide when the result is accepted.
                listener.onConfirm(lxIptWindows.this, inputView.getText());
            }
        } else if (view == cancelButton) {
            hide();
        }
    }

    public final void initView(@NonNull Context context) {
        this.context = context;
        // The backdrop is 50% black. setClickable below makes it take touches, so views behind the
        // dialog do not receive them.
        setBackgroundColor(0x80000000);
        panel = ViewFactory.addFrame(this.context, this, Color.WHITE);
        messageView = ViewFactory.addTextView(this.context, panel, null, Color.BLACK, Gravity.NO_GRAVITY, null);
        inputView = createInput(this.context, panel);
        topDivider = ViewFactory.addFrame(this.context, panel, 0x40333333);
        bottomDivider = ViewFactory.addFrame(this.context, panel, 0x40333333);
        cancelButton = createButton(this.context, this.context.getString(R.string.promitview_cancel), Gravity.NO_GRAVITY, panel);
        confirmButton = createButton(this.context, this.context.getString(R.string.promitview_determine), Gravity.NO_GRAVITY, panel);
        setClickable(true);
        // Called last so that a newly built dialog starts GONE, with shown false.
        hide();
    }

    public final Button createButton(@NonNull Context context, String title, int gravity, FrameLayout parent) {
        Button button = new Button(context);
        parent.addView(button);
        // A negative gravity maps to START, a positive one to END, and zero to CENTER. Both
        // buttons pass Gravity.NO_GRAVITY, which is 0, so their text is centred.
        int g = 0;
        if (gravity < 0) g = Gravity.START;
        else if (gravity > 0) g = Gravity.END;
        else g = Gravity.CENTER;
        button.setGravity(Gravity.CENTER_VERTICAL | g);
        button.setText(title);
        button.setAllCaps(false);
        AppUtils.setTextColorSelector(context, button, Color.BLACK, 0xff63c8e6);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Both buttons route to this class's onClick, which tells them apart by reference.
        button.setOnClickListener(lxIptWindows.this);
        return button;
    }

    public final lxInputView createInput(@NonNull Context context, FrameLayout parent) {
        lxInputView inputView = new lxInputView(context);
        parent.addView(inputView);
        return inputView;
    }

    /**
     * Receives the dialog and the input text when confirm is tapped.
     */
    public interface ResultListener {
        void onConfirm(lxIptWindows window, String result);
    }
}
