/*
 * Wraps one EditText that fills the frame and is built by initView from each constructor, so
 * editText is set once construction ends. Its callers talk to it through this wrapper, and setup
 * maps the InputType enum onto Android's input-type flags. Text size is not fixed: it follows the
 * pixel height given to setLayoutParams.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One-line text field filling the view. setup() picks the keyboard and masking for the kind of
 * input and sets the starting text and the hint.
 */
public class lxInputView extends FrameLayout {
    public static final String TAG = "lxInputView";

    /**
     * PASW is masked; PASWVIS is a password-like field shown in clear (order numbers).
     */
    public enum InputType { EMAIL, PASW, PASWVIS, NUMBER }

    public Context context = null;
    public EditText editText = null;

    public lxInputView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxInputView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Adds the EditText as the only child, stretched to both sides of the frame; the accessors
     * below all act on this one child.
     */
    public final void initView(Context context) {
        this.context = context;
        editText = new EditText(this.context);
        editText.setSingleLine(true);
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(0xff999999);
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setup(InputType type, String text, String hint) {
        int inputType;
        // EMAIL, PASW and NUMBER are matched by name; PASWVIS, and any value not listed, falls to
        // the default visible-password text.
        switch (type) {
            case EMAIL:
                inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case PASW:
                inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case NUMBER:
                inputType = android.text.InputType.TYPE_CLASS_NUMBER;
                break;
            default:
                inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                break;
        }
        // Each call replaces the keyboard kind, the starting text and the hint, so setup can be
        // run again to turn the field into another kind.
        editText.setInputType(inputType);
        editText.setText(text);
        editText.setHint(hint);
    }

    public String getText() {
        // Gives the current content as a plain String, without any styling spans.
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void clear() {
        editText.setText("");
    }

    public EditText getEditView() {
        return editText;
    }

    public void setIptBackgroundColor(int color) {
        editText.setBackgroundColor(color);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are the MATCH_PARENT or WRAP_CONTENT markers and carry no pixels, so the
        // text size is left unchanged.
        if (params.width < 0 || params.height < 0) return;
        editText.setPadding(0, 0, 0, 0);
        // The text is 40% of the row height, e.g. a 100 px tall field gets 40 px text; padding was
        // zeroed just above so the text has the whole height.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.4f);
    }
}
