/*
 * Vertical two-way control that reports press and release along its height rather than a
 * continuous value. It draws a top bar, a bottom bar, a centred knob and two arrow images, all
 * placed by setFrame from the size given to setLayoutParams. The first touch only widens the
 * control. Later touches while it is wide put the knob above or below centre by touch position and
 * report Down, and lifting the finger reports Up and recentres the knob. Three seconds after the
 * last lift, SlideHandler narrows the control again unless a new touch cancels it.
 */
package com.almeDor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import java.lang.ref.WeakReference;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxPtzSlider extends FrameLayout {
    public static final String TAG = "lxPtzSlider";
    public enum SlideDirection { Down, Up }

    /**
     * Message code for the delayed collapse; onTouchEvent both posts and removes it.
     */
    public static final int MSG_HIDE = 0x5555;

    public interface OnSlideListener {
        void onSlide(lxPtzSlider slider, SlideDirection direction);
    }

    public Context context = null;
    public FrameLayout bgFrame = null;
    public FrameLayout trackFrame = null;
    public FrameLayout knobFrame = null;
    public ImageView arrowUp = null;
    public ImageView arrowDown = null;

    public OnSlideListener listener = null;
    public float sliderWidth = 0;
    public float sliderHeight = 0;
    public boolean pressed = false;
    public float arrowWidth = 0;
    public float trackHeight = 0;
    public float knobWidth = 0;
    public float knobHeight = 0;
    public float arrowSize = 0;
    public boolean enabled = true;
    public float startX = 0;
    public float startY = 0;
    public int value = 0;
    /**
     * Last knob position drawn, starting at -100 so the first setValue always draws.
     */
    public int lastValue = -100;
    /**
     * True during a touch that widened the control, so moves within that touch do not shift the
     * knob.
     */
    private boolean expandingTouch = false;
    public final SlideHandler handler = new SlideHandler(this);

    /**
     * Holds the slider weakly, so a pending collapse does not keep a discarded view alive; if the
     * view is gone, the message is dropped.
     */
    public static class SlideHandler extends Handler {
        public WeakReference<lxPtzSlider> sliderRef = null;

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            lxPtzSlider p = sliderRef.get();
            if (p == null || msg == null) return;
            switch (msg.what){
                case MSG_HIDE:
                    p.setFrame(false);
                    break;
            }
        }

        public SlideHandler(lxPtzSlider slider) {
            this.sliderRef = new WeakReference<>(slider);
        }
    }

    public lxPtzSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxPtzSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxPtzSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;

        bgFrame     = ViewFactory.addFrame(this.context, this, 0xff3eb2db);
        trackFrame  = ViewFactory.addFrame(this.context, this, 0xff8cc63f);
        knobFrame   = ViewFactory.addFrame(this.context, this, 0xffffffff);

        arrowUp     = ViewFactory.addImageView(this.context, this, R.mipmap.ptz_slider_pt, true);
        arrowDown   = ViewFactory.addImageView(this.context, this, R.mipmap.ptz_slider_pt, true);
        // Both arrows use the same image; turning the lower one 180 degrees makes it point the
        // other way.
        arrowDown.setRotation(180);
    }

    public boolean isSliderEnabled(){
        return enabled;
    }

    /**
     * Maps the three positions: 0 gives 0.5, above centre gives 1.0 and below gives 0.0.
     */
    public float getPercent(){
        if (value == 0) return 0.5f;
        return value>0?1.0f:0.0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // super runs first, so a disabled slider returns false only after the base class has seen
        // the event.
        if (!enabled) return false;

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                handler.removeMessages(MSG_HIDE);
                // A touch on a narrow control only widens it.
                expandingTouch = !pressed;
                if (!pressed){
                    setFrame(true);
                }else {
                    // The lower half gives -1 and the upper half gives 1; every tap while the
                    // control is wide reports Down, whichever half is touched.
                    setValue((event.getY() > sliderHeight / 2) ? -1 : 1);
                    if (listener != null) listener.onSlide(this, SlideDirection.Down);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Arms the collapse three seconds after the lift; the next ACTION_DOWN removes it.
                handler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
                // pressed is already true by the time the widening touch lifts, so that touch
                // reports Up with no Down before it.
                if (pressed && listener != null) listener.onSlide(this, SlideDirection.Up);
                setValue(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed && !expandingTouch) setValue((event.getY() > sliderHeight / 2) ? -1 : 1);
                break;
        }
        return true;
    }

    public void setEnable(boolean flag){
        enabled = flag;
        setAlpha(flag?1:0.3f);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!(params.width < 0 || params.height < 0)) {
            sliderWidth = params.width;
            sliderHeight = params.height;

            setFrame(pressed);
        }
    }

    /**
     * With width 100 and height 300: the bars are 14 wide when narrow or 60 when wide, each 123
     * high; the knob is 40 or 90 wide and 21 high, centred at y 139.5; the arrows are 60 high at
     * the top and bottom edges. Until a size is known it returns without changing anything,
     * including pressed.
     */
    private void setFrame(boolean isDown){
        if (sliderWidth <= 0 || sliderHeight <= 0) return;
        pressed                     = isDown;
        float rate                  = 0.14f;
        arrowWidth                  = sliderWidth * (pressed?0.6f:rate);
        rate                        = 0.41f;
        trackHeight                 = sliderHeight * rate;
        rate                        = 0.4f;
        knobWidth                   = sliderWidth * (pressed?0.9f:rate);
        knobHeight                  = sliderHeight * 0.07f;
        arrowSize                   = sliderWidth * 0.6f;

        AppUtils.setViewFrame((sliderWidth - arrowWidth) / 2, 0, arrowWidth, trackHeight, bgFrame);
        AppUtils.setViewFrame((sliderWidth - arrowWidth) / 2, sliderHeight - trackHeight, arrowWidth, trackHeight, trackFrame);
        AppUtils.setViewFrame((sliderWidth - knobWidth) / 2, (sliderHeight - knobHeight) / 2, knobWidth, knobHeight, knobFrame);
        AppUtils.setViewFrame((sliderWidth - arrowWidth) / 2, 0, arrowWidth, arrowSize, arrowUp);
        AppUtils.setViewFrame((sliderWidth - arrowWidth) / 2, sliderHeight - arrowSize, arrowWidth, arrowSize, arrowDown);

        float radius                = arrowWidth / 2f;
        float pad                   = knobHeight * 0.27f;
        float[] arc                 = {radius, radius, radius, radius, 0, 0, 0, 0};
        float[] btm                 = {0, 0, 0, 0, radius, radius, radius, radius};

        AppUtils.setCornerBackground(0xff3eb2db, 0, 0, arc, bgFrame);
        AppUtils.setCornerBackground(0xff8cc63f, 0, 0, btm, trackFrame);
        AppUtils.setRoundBackground(0xffffffff, 0, 0, pad, knobFrame);

        setValue(0);
    }

    /**
     * The knob moves 1.5 knob heights. With knob height 21 and slider height 300, value 1 puts its
     * top at 139.5 - 31.5 = 108 and -1 puts it at 171. value is always stored, but the knob is
     * only moved when the value differs from lastValue.
     */
    public void setValue(int value){
        float offset = 0;
        if (value != 0) {
            offset = 1.5f * (value>0?-knobHeight:knobHeight);
        }
        this.value = value;
        if (lastValue == value) return;
        lastValue = value;
        AppUtils.setViewFrame((sliderWidth - knobWidth) / 2, (sliderHeight - knobHeight) / 2 + offset, knobWidth, knobHeight, knobFrame);
    }
}
