/*
 * A translucent overlay that covers its area, shows a countdown in a round label and calls a
 * TimerListener when the countdown ends. start3 makes it visible, styles the ring and starts a
 * CountdownThread. That thread measures elapsed wall time and posts label updates and the final
 * notice to the UI thread, where the listener formats the text and receives onFinished. reset and
 * stopTimer hide the overlay and cancel the thread, and setLayoutParams sets the ring size that
 * start3 depends on.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/*
TimerView
<FrameLayout>
    <TextView timeView>
 */

public class lxDelayTimsView extends FrameLayout {
    public static final String TAG = "lxDelayTimsView";

    public Context hostContext = null;
    public TextView timeView = null;
    public TimerListener listener = null;
    public float ringSize = 0;
    public boolean active = false;

    public CountdownThread timer = null;

    public interface TimerListener {
        String formatTime( lxDelayTimsView view, long timeMillis );
        void onFinished( lxDelayTimsView view );
    }

    public lxDelayTimsView(Context context) {
        super(context);
        init( context );
    }
    public lxDelayTimsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }
    public lxDelayTimsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( context );
    }
    public void init( Context context ){
        setBackgroundColor(0x80000000);

        hostContext = context;

        timeView = ViewFactory.addTextView(hostContext,this,
                null,0xffffffff,0,null);

        setClickable(true); // keep modal
        // The overlay stays hidden and inactive until start3 is called.
        reset();
    }

    public void reset() {
        listener = null;
        setVisibility(GONE);
        active = false;
        stopTimer();
    }
    public boolean isActive() { return active; }
    /**
     * ringSize comes from the last setLayoutParams, so layout must come first, or the ring gets
     * zero border and radius. A radius of ringSize/2 on the square label makes it a circle. A
     * non-positive msDly shows the overlay without a countdown, and it then stays up until reset.
     */
    public void start3( int msDly, int color, TimerListener listener ){
        setVisibility(VISIBLE);
        active = true;
        this.listener = listener;
        AppUtils.setRoundBackground( 0x30999999,
                (int)(ringSize*.03f), color, ringSize/2, timeView);
        startTimer( msDly );
    }

    /**
     * Ignored while a timer exists, so a second start does not restart the running countdown.
     */
    public final void startTimer(int duration) {
        if (timer == null && duration > 0) {
            timer = new CountdownThread(duration);
            timer.start();
        }
    }
    public final void stopTimer() {
        if (timer != null) {
            // The flag and the interrupt together end the loop whether it is sleeping or between
            // polls; dropping the reference makes any pending finish post ignore itself.
            timer.cancelled = true;
            timer.interrupt();
            timer = null;
        }
    }
    public class CountdownThread extends Thread {
        public int duration;
        public boolean cancelled = false;

        public CountdownThread(int duration) {
            this.duration = duration;
        }

        @Override
        public void run() {
            long start = 0;
            long nextTime = 0;
            while (!cancelled) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
                long now = System.currentTimeMillis();
                // The start time is taken at the first wake-up, about 5 ms after start, not when
                // the thread is created.
                if ( start == 0 ) {
                    start = now;
                }
                // Remaining milliseconds: a 3000 ms duration with 1200 ms elapsed gives 1800.
                final long period = duration - (now-start);
                if (period <= 0) {
                    // Runs on the UI thread. Reset hides the overlay and clears the listener, then
                    // the listener taken before it is notified.
                    lxDelayTimsView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // A timer that was stopped or replaced since this post must not reset
                            // the view or fire onFinished.
                            if (timer != CountdownThread.this) {
                                return;
                            }
                            TimerListener listener = lxDelayTimsView.this.listener;
                            reset();
                            if (listener != null) {
                                listener.onFinished( lxDelayTimsView.this );
                            }
                        }
                    });
                    break;
                }
                // nextTime starts at 0, so the first update is posted at once; after that, at most
                // one is posted about every 100 ms.
                if ( now - nextTime > 100 ) {
                    nextTime = now;
                    lxDelayTimsView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a listener, the label is set to null text, which clears it.
                            String s = null;
                            TimerListener listener = lxDelayTimsView.this.listener;
                            if (listener != null) {
                                s = listener.formatTime( lxDelayTimsView.this, period );
                            }
                            timeView.setText(s);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        float viewWidth = (float) params.width;
        float viewHeight = (float) params.height;
        if ( viewWidth <= 0 || viewHeight <= 0 )     return;

        // The ring side is 30% of the shorter side: 400 x 300 gives 90 px, placed at 155, 105 with
        // 45 px text.
        float msr = Math.min( viewWidth, viewHeight );
        float r = msr * .3f;
        ringSize = r;
        AppUtils.setViewFrame( (viewWidth-r)/2,(viewHeight-r)/2,r,r,timeView);

        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r*.5f );

    }
}
