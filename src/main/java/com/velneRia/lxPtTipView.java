/*
 * Draws a speech-bubble tip: a filled, round-cornered rectangle with a triangular arrow on its
 * right edge and a TextView over the rectangle. setLayoutParams with exact pixel sizes computes
 * the body and arrow bounds that dispatchDraw uses, and setContent sets the text, text colour and
 * fill colour. The view starts hidden. show makes it visible and, for a positive duration, posts
 * hideRunnable on handler so that hide runs later; hide cancels any pending post before hiding.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxPtTipView extends FrameLayout {
    public final static String TAG = "lxPtTipView";

    public Context context = null;
    public TextView label = null;
    public int direction = 0;
    public CharSequence text = null;
    public int textColor = 0xFFFFFFFF;
    public int backgroundColor = 0x80292A2C;
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the delayed hide runs
     * on that thread.
     */
    public Handler handler = new Handler();

    public float viewWidth = 0, viewHeight = 0, bodyWidth = 0, bodyHeight = 0,
                  arrowHeight = 0, arrowWidth = 0, bodyTop=0, bodyLeft=0;
    public final Paint paint = new Paint();
    public final Path path = new Path();

    public lxPtTipView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * Both factories leave the tip hidden, because init calls hide; the caller must call show to
     * display it.
     */
    public static lxPtTipView create(@NonNull Context context, ViewGroup parent,
                                     int direction, String text, int textColor, int backgroundColor) {

        lxPtTipView tipView = new lxPtTipView(context);
        tipView.setContent(direction, text, textColor, backgroundColor);
        parent.addView(tipView);
        return tipView;
    }

    public static lxPtTipView createWithDefaults(@NonNull Context context, ViewGroup parent, String text) {

        lxPtTipView tipView = new lxPtTipView(context);
        tipView.setContent(0, text, 0xFFFFFFFF, 0x80292A2C);
        parent.addView(tipView);
        return tipView;
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
    }

    public final void init(@NonNull Context context) {
        this.context = context;
        label = ViewFactory.addTextView(context, this, null, 0xFFFFFFFF, 0, null);
        // Starts hidden, which also cancels any pending hideRunnable.
        hide();
    }

    /**
     * A ViewGroup with no background normally skips onDraw, so the bubble is painted here.
     * Painting before super.dispatchDraw keeps the label on top of the bubble.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // 带右侧箭头的气泡背景
        path.reset();
        path.moveTo(bodyLeft, bodyTop);
        path.lineTo(bodyLeft+bodyWidth, bodyTop);
        // The arrow base is arrowHeight tall and vertically centred. With viewWidth 200 and
        // viewHeight 50, arrowHeight is 15, the base runs from y 17.5 to 32.5 and the next point,
        // the tip, lands at (200, 25).
        path.lineTo(bodyLeft+bodyWidth, bodyTop+(bodyHeight-arrowHeight)/2);
        path.lineTo(bodyLeft+bodyWidth+arrowWidth, bodyTop+(bodyHeight-arrowHeight)/2+arrowHeight/2);
        path.lineTo(bodyLeft+bodyWidth, bodyTop+(bodyHeight-arrowHeight)/2+arrowHeight);
        path.lineTo(bodyLeft+bodyWidth, bodyTop+bodyHeight);
        path.lineTo(bodyLeft, bodyTop+bodyHeight);
        path.close();
        // A radius of 20% of the body height rounds every vertex, including the arrow tip.
        CornerPathEffect pathEffect = new CornerPathEffect(bodyHeight * 0.2f);

        paint.setPathEffect(pathEffect);
        paint.setColor(backgroundColor);
        paint.setShader(null);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path,paint);
        super.dispatchDraw(canvas);
    }

    /**
     * @param direction  方向
     * @param text       内容
     * @param textColor  文本颜色
     * @param background 背景色
     */
    public void setContent(int direction, CharSequence text, int textColor, int background) {
        this.direction = direction;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = background;
        label.setText(text);
        label.setTextColor(textColor);
        // postInvalidate redraws with the new backgroundColor and can also be called from a non-UI
        // thread.
        postInvalidate();
    }

    public void show(CharSequence text, long millis) {

        label.setText(text);
        setVisibility(View.VISIBLE);
        // Cancelling first makes each show restart the timer, so an older post cannot hide the new
        // text early.
        handler.removeCallbacks(hideRunnable);
        if (millis > 0) {
            // Durations are raised to at least 100 ms; zero or a negative value leaves the tip up
            // until hide is called.
            handler.postDelayed(hideRunnable, Math.max(100, millis));
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Only explicit pixel sizes are handled. The arrow is a square with a side of 30% of the
        // height and is taken from the right of the width, so the label covers only the body.
        if (params.width >= 0 && params.height >= 0) {
            viewWidth = params.width;
            viewHeight = params.height;

            // bounds
            arrowHeight = viewHeight * 0.3f;
            arrowWidth = arrowHeight;
            bodyLeft = 0;
            bodyTop = 0;
            bodyWidth = viewWidth - arrowWidth;
            bodyHeight = viewHeight;
            AppUtils.setViewFrame(0,0, bodyWidth, bodyHeight, label);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight*0.33f);
            AppUtils.setRoundBackground(0xFF0000, 0, 0, viewHeight*0.2f, label);
            int hSpacing = (int) (bodyHeight * 0.15f);
            label.setPadding(hSpacing, 0, hSpacing, 0);
        }
    }

    public lxPtTipView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxPtTipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


}
