/*
 * Drives the countdown with a main-looper Handler that reposts tickRunnable. endTime is an
 * absolute uptime, and each tick works the remaining time out again from the clock, so late ticks
 * do not add up. start replaces any running countdown; cancel drops the pending tick and the
 * listener and hides the view, which also starts out hidden.
 */
package com.almeDor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Hold-to-confirm countdown: start(ms, listener) shows the remaining seconds in a circle in the
 * middle of the view and calls onFinish once the time is up; cancel() (finger lifted early) stops
 * it without calling. The overlay takes no touches.
 */
public class lxStopTimsView extends FrameLayout {
    public static final String TAG = "lxStopTimsView";
    public static final long TICK_MS = 100;

    public interface Listener {
        void onFinish(lxStopTimsView view);
    }

    public Context context = null;
    public TextView timeText = null;
    public Listener listener = null;
    /**
     * Uptime deadline in ms, set by start.
     */
    public long endTime = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public lxStopTimsView(Context context) {
        super(context);
        initViews(context);
    }

    public lxStopTimsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        timeText = ViewFactory.addTextView(this.context, this, null, 0xFFFFFFFF, 0, null);
        setVisibility(GONE);
    }

    public void start(int durationMs, Listener listener) {
        // Drops a pending tick so a second start does not run two tick chains at once.
        handler.removeCallbacks(tickRunnable);
        this.listener = listener;
        endTime = SystemClock.uptimeMillis() + durationMs;
        setVisibility(VISIBLE);
        // The first tick runs at once so the text shows immediately. A zero or negative duration
        // finishes inside start, calling onFinish before start returns.
        tick();
    }

    public void cancel() {
        handler.removeCallbacks(tickRunnable);
        listener = null;
        setVisibility(GONE);
    }

    public final void tick() {
        long remaining = endTime - SystemClock.uptimeMillis();
        if (remaining <= 0) {
            // The listener is kept before cancel clears it. The call comes after the view is
            // hidden, so the listener may start a new countdown.
            Listener finished = listener;
            cancel();
            if (finished != null) finished.onFinish(this);
            return;
        }
        // Remaining time in seconds with one decimal, e.g. 2300 ms shows "2.3".
        timeText.setText(String.format(Locale.ENGLISH, "%.1f", remaining / 1000f));
        // The wait is never past the deadline, e.g. 40 ms left schedules the next tick at 40 ms,
        // so the finish is not late by up to a whole tick.
        handler.postDelayed(tickRunnable, Math.min(TICK_MS, remaining));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        float w = params.width;
        float h = params.height;
        // Unlike the other views, a zero size is skipped here too, so the circle is never
        // zero-sized.
        if (w <= 0 || h <= 0) return;
        // The circle is 20% of the shorter side, e.g. 1920 x 1080 gives 216 px.
        float size = Math.min(w, h) * 0.2f;
        AppUtils.setViewFrame((w - size) / 2, (h - size) / 2, size, size, timeText);
        AppUtils.setRoundBackground(0x80333333, 0, 0, size / 2, timeText);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.35f);
    }
}
