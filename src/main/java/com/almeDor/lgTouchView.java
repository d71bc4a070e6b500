package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Transparent seek area laid over the players' progress bar. The players keep minValue, maxValue
 * and curValue at the playback position (in ms) and set ready once the duration is known. A drag
 * moves curValue from where it was by the finger's travel, the full width being the whole range,
 * and reports it to the callback: 1 on touch, 2 while dragging, 3 on release.
 */
public class lgTouchView extends FrameLayout {
    public static final String TAG = "lgTouchView";

    public TouchCallback callback = null;
    public float minValue = 0;
    public float maxValue = 1000;
    public float curValue = 0;
    public boolean ready = false;

    public float downX = 0;
    public float downValue = 0;

    public lgTouchView(@NonNull Context context) {
        super(context);
    }

    public lgTouchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public lgTouchView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready || getWidth() <= 0) return false;
        int state;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downValue = curValue;
                state = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                float value = downValue + (event.getX() - downX) / getWidth() * (maxValue - minValue);
                curValue = Math.max(minValue, Math.min(maxValue, value));
                state = 2;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = 3;
                break;
            default:
                return true;
        }
        if (callback != null) callback.onTouchGesture(curValue, state);
        return true;
    }
}
