package com.almeDor;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Image button with a normal and a selected image. While pressed it shows the other image of the
 * pair; selecting swaps which image is the resting one. Disabled buttons draw at 30% opacity and
 * ignore clicks.
 */
public class lxImg extends FrameLayout {
    public static final String TAG = "lxImg";
    public Context context = null;

    public ImageView imageView = null;

    public int normalRes = 0;
    public int selectedRes = 0;
    public boolean selected = false;
    public boolean enabled = true;
    public boolean touchEnabled = true;

    // Free tags the screens keep on a button (speed level, flags, follow mode ...).
    public int state = 0;
    public int value = 0;
    public int type = 0;
    public int flag = 0;
    public int userTag = 0;
    public boolean active = false;
    public Object extra = null;

    public lxImg(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxImg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxImg(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        imageView = new ImageView(this.context);
        // The image follows the pressed state of the button.
        imageView.setDuplicateParentStateEnabled(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable so a press is tracked (pressed image, touch listeners get the release) even
        // without a click listener.
        setClickable(true);
    }

    /**
     * Sets both images and the selection at once.
     */
    public void setImages(boolean sel, int normalRes, int selectedRes) {
        this.normalRes = normalRes;
        this.selectedRes = selectedRes;
        setSel(sel);
    }

    /**
     * Sets both images and keeps the current selection.
     */
    public void setImages(int normalRes, int selectedRes) {
        setImages(selected, normalRes, selectedRes);
    }

    public void setSel(boolean sel) {
        selected = sel;
        applyState();
    }

    public boolean getSel() {
        return selected;
    }

    public void toggle() {
        setSel(!selected);
    }

    public void setEnable(boolean flag) {
        enabled = flag;
        setEnabled(flag);
        setAlpha(flag ? 1 : 0.3f);
    }

    public boolean getIsEnable() {
        return enabled;
    }

    /**
     * Off: the button lets touches pass (no pressed image, no click) but still looks enabled.
     */
    public void setThouchEnable(boolean enable) {
        touchEnabled = enable;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        return super.onTouchEvent(event);
    }

    /**
     * Resting image is the selected one when selected, the normal one otherwise; the pressed image
     * is the other of the pair. A resource of 0 draws nothing.
     */
    public void applyState() {
        int rest = selected ? selectedRes : normalRes;
        int pressed = selected ? normalRes : selectedRes;
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != 0) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, pressed));
        }
        if (rest != 0) {
            drawable.addState(new int[]{}, ContextCompat.getDrawable(context, rest));
        }
        imageView.setImageDrawable(drawable);
    }
}
