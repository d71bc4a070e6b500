package com.almeDor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger-drawn path. Every touch event is reported to mPathListener with its action (0 down,
 * 1 up, 2 move, 3 cancel) and the drawn points can be read back. When a Listener is set, the path
 * is flown once the finger lifts: it is walked at a constant speed and every PLAY_MS the current
 * direction is handed on as a vector of length 20 (x to the right, y upwards), then a zero vector
 * ends the flight and the path is cleared.
 */
public class lxPathView extends FrameLayout {
    public static final String TAG = "lxPathView";
    public static final long PLAY_MS = 50;
    public static final float STEP_LENGTH = 20;

    public interface Listener {
        void onPathMove(lxPathView view, PointF direction);
    }

    public interface PathListener {
        void onPathEvent(lxPathView view, int state);
    }

    public Context context = null;
    public Listener listener = null;
    public PathListener mPathListener = null;

    public final List<PointF> points = new ArrayList<>();
    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Playback position: segment index and distance already walked inside it.
    public int playIndex = 0;
    public float playOffset = 0;

    public final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            playStep();
        }
    };

    public lxPathView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxPathView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxPathView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setLine(6, Color.WHITE);
    }

    public void setLine(float width, int color) {
        paint.setStrokeWidth(width);
        paint.setColor(color);
        invalidate();
    }

    /**
     * The drawn points in view coordinates, or null when less than a line was drawn.
     */
    public List<PointF> getPointList() {
        if (points.size() < 2) return null;
        return new ArrayList<>(points);
    }

    /**
     * Stops a running flight and removes the path.
     */
    public void clearPath() {
        handler.removeCallbacks(playRunnable);
        points.clear();
        path.reset();
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                clearPath();
                points.add(new PointF(x, y));
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                points.add(new PointF(x, y));
                path.lineTo(x, y);
                break;
        }
        invalidate();
        if (mPathListener != null) mPathListener.onPathEvent(this, action);
        if (action == MotionEvent.ACTION_UP && listener != null && points.size() > 1) {
            playIndex = 0;
            playOffset = 0;
            handler.post(playRunnable);
        }
        return true;
    }

    /**
     * One playback tick: moves STEP along the path (a screen width takes about 4 s) and reports
     * the direction of the segment reached. At the end a zero vector is sent and the path goes.
     */
    public final void playStep() {
        float step = Math.max(getWidth(), 1) / (4000f / PLAY_MS);
        playOffset += step;
        while (playIndex < points.size() - 1 && playOffset >= segmentLength(playIndex)) {
            playOffset -= segmentLength(playIndex);
            playIndex++;
        }
        if (playIndex >= points.size() - 1) {
            clearPath();
            if (listener != null) listener.onPathMove(this, new PointF(0, 0));
            return;
        }
        PointF a = points.get(playIndex);
        PointF b = points.get(playIndex + 1);
        float len = segmentLength(playIndex);
        PointF direction = new PointF((b.x - a.x) / len * STEP_LENGTH, -(b.y - a.y) / len * STEP_LENGTH);
        if (listener != null) listener.onPathMove(this, direction);
        handler.postDelayed(playRunnable, PLAY_MS);
    }

    public final float segmentLength(int index) {
        PointF a = points.get(index);
        PointF b = points.get(index + 1);
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
