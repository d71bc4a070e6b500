package com.activity.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the full-screen popup windows: a dimmed overlay that covers its parent, swallows the
 * touches meant for the views beneath and reports its buttons by index to a WdsListener. It starts
 * hidden.
 */
public class lxBasicWds extends FrameLayout {
    public static final String TAG = "lxBasicWds";

    public interface WdsListener {
        void onWdsResult(lxBasicWds wds, int index);
    }

    public Context context = null;
    public WdsListener listener = null;
    public boolean showing = false;

    public lxBasicWds(@NonNull Context context) {
        super(context);
        initBasic(context);
    }

    public lxBasicWds(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBasic(context);
    }

    public lxBasicWds(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBasic(context);
    }

    public final void initBasic(@NonNull Context context) {
        this.context = context;
        setBackgroundColor(0x80000000);
        setClickable(true);
        setVisibility(View.GONE);
    }

    /** Replaces any earlier listener, so only the latest caller hears the buttons. */
    public void show(WdsListener listener) {
        this.listener = listener;
        showing = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        showing = false;
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return showing;
    }

    /** Reports button index to the listener; the window stays up until the listener hides it. */
    public final void sendResult(int index) {
        if (listener != null) {
            listener.onWdsResult(lxBasicWds.this, index);
        }
    }
}
