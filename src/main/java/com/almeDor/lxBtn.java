/*
 * Adds a full-size TextView over lxImg's image; the text copies the button's pressed state, and
 * applyState, which runs on every selection or colour change, rebuilds one ColorStateList so the
 * text colour switches in step with the image.
 */
package com.almeDor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * lxImg with a centred text over its images. The text colour follows the selection like the
 * image: normal colour at rest, selected colour when selected, the other one while pressed.
 */
public class lxBtn extends lxImg {
    public static final String TAG = "lxBtn";

    public TextView textView = null;
    /**
     * Both colours start as the same dark grey, so the text does not change colour until
     * setTextColors is called.
     */
    public int normalColor = 0xff333333;
    public int selectedColor = 0xff333333;
    public Object tagObject = null;

    public lxBtn(@NonNull Context context) {
        super(context);
        initText();
    }

    public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    public final void initText() {
        textView = new TextView(context);
        // Lets the text see the button's pressed state, which the colour list keys on.
        textView.setDuplicateParentStateEnabled(true);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setPadding(0, 0, 0, 0);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the default colours right away and rebuilds the image drawable from the
        // inherited images.
        applyState();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setTextColors(int normal, int selected) {
        normalColor = normal;
        selectedColor = selected;
        applyState();
    }

    @Override
    public void applyState() {
        // The image drawable is rebuilt first, then the matching text colours.
        super.applyState();
        int rest = selected ? selectedColor : normalColor;
        int pressed = selected ? normalColor : selectedColor;
        // The pressed entry comes first because a ColorStateList uses the first matching state
        // set; the empty set matches everything else.
        textView.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressed, rest}));
    }
}
