/*
 * Shows a dimmed full-size overlay with a circular countdown label and drives it from a background
 * thread. startCountdown makes the view visible, styles the circle using the size from
 * setLayoutParams and starts the thread. The thread polls the clock every 5 ms, posts label
 * updates through formatText to the UI thread at most about every 100 ms, and posts a finish step
 * when time runs out. reset hides the view, drops the listener and stops the thread, and the
 * finish step calls it before onFinish.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 延时倒计时显示视图
 */
public class lxDelayTimsView extends FrameLayout
{
    public static final String TAG = "lxDelayTimsView";
    public Context context = null;
    public TextView timeText = null;
    public CountdownListener listener = null;
    public float circleSize = 0;
    public boolean running = false;

    /**
     * At most one worker exists: startTimer creates one only when this is null, and stopTimer
     * clears it.
     */
    public CountdownThread timerThread = null;

    public interface CountdownListener
    {
        /**
         * Returns the label for the given remaining milliseconds; it is called on the UI thread
         * through post.
         */
        String formatText(lxDelayTimsView view, long millis);
        void onFinish(lxDelayTimsView view);
    }
    public class CountdownThread extends Thread
    {
        /**
         * Set by stopTimer from the UI thread; the loop checks it on each pass, and the interrupt
         * ends a sleep early.
         */
        public boolean cancelled = false;//控制循环标志
        public int durationMs = 0;//倒计时时长（毫秒）

        public CountdownThread(int duration)
        {
            durationMs = duration;
        }

        @Override
        public void run()
        {
            long startTime = 0;
            long lastTickTime = 0;
            while (!cancelled)
            {
                try
                {
                    Thread.sleep(5);//减缓运行效率，降低消耗资源
                }
                catch (InterruptedException e)
                {
                    break;
                }
                //获取当前系统的时间，单位是毫秒
                long currentTime = System.currentTimeMillis();
                // The first pass records the start time, so the countdown is measured from the
                // thread's first wake-up.
                if (startTime == 0)
                {
                    startTime = currentTime;
                }
                //确定将要显示的数字
                long remainingMs = durationMs - (currentTime - startTime);
                if (remainingMs <= 0)
                {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is captured first because reset sets it to null; reset
                            // also clears timerThread before onFinish, so the callback can start a
                            // new countdown.
                            CountdownListener finished = listener;
                            reset();
                            if(finished!=null)
                                finished.onFinish(lxDelayTimsView.this);
                        }
                    });
                    break;
                }
                //每隔一百毫秒更新一次时间
                if (currentTime  - lastTickTime > 100)
                {
                    // lastTickTime starts at 0, so the first pass posts a label at once; later
                    // labels follow after more than 100 ms.
                    post(new Runnable()
                    { @Override
                        public void run()
                      { timeText.setText(listener != null ? listener.formatText(lxDelayTimsView.this, remainingMs) : null);
                      }
                    });
                    lastTickTime = currentTime;
                }
            }
        }
    }
    public lxDelayTimsView(Context context)
    {
        super(context);
        //延时时间视图
        initViews(context);
    }

    public lxDelayTimsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public lxDelayTimsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void initViews(Context context)
    {
        // Semi-transparent black dims whatever lies beneath.
        setBackgroundColor(0x80000000);
        this.context = context;
        timeText = ViewFactory.addTextView(this.context, this, null, 0xFFFFFFFF, 0,null);
        // Being clickable, the overlay takes touches meant for the views beneath it.
        setClickable(true);
        // Hidden until startCountdown.
        reset();
    }

    public void reset()
    {
        this.listener = null;
        setVisibility(View.GONE);//隐藏视图
        running = false;
        stopTimer();
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Before setLayoutParams, circleSize is 0, so the circle background gets no radius or stroke.
     */
    public void startCountdown(int duration, int circleColor, CountdownListener listener)
    {
        setVisibility(View.VISIBLE);
        running = true;
        this.listener = listener;

        float size = circleSize;
        AppUtils.setRoundBackground(0x30999999, (int)(size * 0.03f), circleColor, size / 2, timeText);
        startTimer(duration);//启动倒计时线程
    }
    public final void startTimer(int duration)
    {
        // A duration of 0 or less starts no thread, so the view stays visible until reset is
        // called; a second call while running keeps the existing thread and its duration.
        if (timerThread == null && duration > 0)
        {
            timerThread = new CountdownThread(duration);
            timerThread.start();
        }
    }
    public final void stopTimer()
    {
        if (timerThread != null)
        {
            timerThread.cancelled = true;//控制循环标志更新为true
            // The interrupt wakes the sleeping thread so it exits at once; a label or finish step
            // already posted can still run afterwards.
            timerThread.interrupt();
            timerThread = null;
        }
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        float w = params.width;
        float h = params.height;
        if (w <= 0 || h <= 0)
            return;
        // Example 1000 × 600: the circle is 180 px at (410, 210) with 90 px text; startCountdown
        // then uses a 5 px stroke and a 90 px radius.
        float r = Math.min(w, h);
        circleSize = r * 0.3f;
        //用传入参数设置视图对象的大小位置关系
        AppUtils.setViewFrame((w - circleSize) / 2, (h - circleSize) / 2, circleSize, circleSize, timeText);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, circleSize * 0.5f);//用TextView的字体占自身高度的大小为0.5
    }
}
