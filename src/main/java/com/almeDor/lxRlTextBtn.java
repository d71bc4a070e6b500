/*
 * Form row that shows a label at the start, a value at the end, an optional square icon at the
 * right edge and a thin line along the bottom. The value appears either as read-only text or as an
 * inline editor, chosen by setEdViewVsb, and edits are copied into the read-only value so getValue
 * reflects them. layoutViews positions everything from the size given to setLayoutParams and pads
 * the value past the measured label width so the two do not overlap.
 */
package com.almeDor;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxRlTextBtn extends FrameLayout {
    public static final String TAG = "lxRlTextBtn";

    public Context context = null;

    public TextView valueView = null;
    public TextView labelView = null;
    public EditText editView = null;
    public ImageView iconView = null;
    public FrameLayout lineView = null;

    /**
     * Free slot for caller data; nothing in this class reads it.
     */
    public Object tag = null;
    public int lastInputType = -1;
    /**
     * Last concrete size from setLayoutParams, reused by setTextValue to relayout the row.
     */
    public float viewWidth = 0;
    public float viewHeight = 0;
    /**
     * Text size as a fraction of row height; a change through settxtScl takes effect at the next
     * layoutViews.
     */
    public float textScale = 0.4f;

    public lxRlTextBtn(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxRlTextBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxRlTextBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Changes only the label, with no relayout, so the value padding still reflects the previous
     * label width until layoutViews runs again.
     */
    public void setText(String text){
        labelView.setText(text);
    }
    public void setText(CharSequence s){ labelView.setText(s); }
    /**
     * Setting the editor's text also fires its watcher, which copies the same text into valueView
     * again.
     */
    public void setValue(String text){
        valueView.setText(text);
        editView.setText(text);
    }
    public void setTextValue(String text, String value){
        labelView.setText(text);
        valueView.setText(value);
        editView.setText(value);
        layoutViews(viewWidth, viewHeight);
    }
    public void settxtScl(float scl)
    {
        textScale=scl;
    }

    public void setBtLineColor(int color)
    {
        lineView.setBackgroundColor(color);
    }
    public final void initViews(Context context) {
        this.context = context;

        // The value, label and editor share the same frame; the padding set in layoutViews keeps
        // the value text clear of the label.
        valueView       = ViewFactory.addTextView(this.context, this, null, 0x80333333, 1, null);
        labelView       = ViewFactory.addTextView(this.context, this, null, 0xff333333, -1, null);
        editView        = createEditText(this.context, this, null, 100, InputType.TYPE_CLASS_TEXT);
        iconView        = ViewFactory.addImageView(this.context, this, 0, true);
        lineView        = ViewFactory.addFrame(this.context, this, 0x30333333);

        iconView.setVisibility(GONE);
        editView.setVisibility(GONE);
        editView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Copies edits into the read-only value, so switching back with setEdViewVsb(false) shows
        // what was typed.
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                valueView.setText(s);
            }
        });
        editView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // The Next action hides the keyboard, drops focus and is consumed; any other
                // action returns false and gets the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT){
                    AppUtils.hideKeyboard(context, editView);
                    editView.clearFocus();
                    return true;
                }
                return false;
            }
        });
        editView.setBackgroundColor(0x00ff0000);
    }

    public void setTextColors(int labelColor, int valueColor){
        labelView.setTextColor(labelColor);
        valueView.setTextColor(valueColor);
        editView.setTextColor(valueColor);
    }

    public void setEdMaxLength(int len){
        ViewFactory.setMaxLength(editView, len);
    }
    public String getEdValue() { return editView.getText().toString(); }
    public EditText getEditView(){return editView;}

    public void setEdType(int type){ editView.setInputType(type); }
    /**
     * Afterwards exactly one of the editor and the read-only value is visible.
     */
    public void setEdViewVsb(boolean flag){
        editView.setVisibility(flag?VISIBLE:GONE);
        valueView.setVisibility(flag?GONE:VISIBLE);
    }
    public String getValue(){
        return valueView.getText().toString();
    }
    public final EditText createEditText(Context context, ViewGroup parent, String hint, int max, int type){
        EditText ret = new EditText(context);
        ret.setHintTextColor(0xff999fb5);
        ret.setTextColor(0xff333333);
        ret.setHint(hint);
        ret.setInputType(type);
        ViewFactory.setMaxLength(ret, max);
        parent.addView(ret);
        return ret;
    }

    /**
     * An id of 0 hides the icon. layoutViews reads the icon's visibility, so widths and right
     * padding only follow this change at the next layout.
     */
    public void setRimg(int id){
        iconView.setImageResource(id);
        iconView.setVisibility(id==0?GONE:VISIBLE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!(params.width < 0 || params.height < 0)) {
            viewWidth = params.width;
            viewHeight = params.height;

            layoutViews(viewWidth, viewHeight);
        }
    }

    @Override
    public void clearFocus() {
        editView.clearFocus();
        super.clearFocus();
    }

    /**
     * With w 600, h 60, the icon shown and a label 100 px wide: value and editor are 540 wide, the
     * icon sits at x 540 and is 60 square, text is 24 px at scale 0.4, label padding is 20, value
     * left padding is 30 + 100 = 130 and right padding is 0 (20 without the icon), and the line is
     * at x 20, y 59, width 560.
     */
    public final void layoutViews(float w, float h){
        if (w <= 0 || h <= 0) return;
        boolean btVis = iconView.getVisibility() == VISIBLE;
        AppUtils.setViewFrame(0, 0, w - (btVis?h:0), h, valueView);
        AppUtils.setViewFrame(0, 0, w - (btVis?h:0), h, editView);
        AppUtils.setViewFrame(0, 0, w, h, labelView);
        AppUtils.setViewFrame(w - h, 0, h, h, iconView);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScale);//0.4
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScale);//0.4
        editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScale);//0.4
        int pad = (int) (h / 3);
        labelView.setPadding(pad, 0, 0, 0);
        float ww = AppUtils.measureTextWidth(labelView);
        int padValue = (int) (h / 2 + ww);
        valueView.setPadding(padValue, 0, btVis?0:pad, 0);
        editView.setPadding(padValue, 0, btVis?0:pad, 0);
        AppUtils.setViewFrame(pad, h-1, w-pad*2, 1, lineView);
    }
}
