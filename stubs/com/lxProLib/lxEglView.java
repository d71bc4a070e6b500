/*
 * Stand-in for com.lxProLib.lxEglView, the maker's native OpenGL video view and recorder from its
 * camera SDK, which cannot be had. It is a plain View: it draws the last bitmap it was given, or a
 * placeholder frame (solid colour with a frame outline and a cross) for raw frames and when it
 * has nothing. snapshot() renders that picture at the asked size and writes it as a JPEG; the
 * recorder writes the frames it captures (one JPEG at the start and then at most one per second
 * on requestRender) one after the other into the asked file. A two-finger pinch zooms the picture
 * within the limits of setLimtScale, as the native view does.
 */
package com.lxProLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public class lxEglView extends View {
    public enum ContentMode {
        AspectFit, AspectFill, ScaleToFill
    }

    public interface GestureCbk {
        void lxEglViewTouchEvenCbk(lxEglView view, int event);

        void lxEglViewScaleChangeCbk(lxEglView view, int state);
    }

    public interface SnapshotCbk {
        void onSnapshotCbk(int result, int width, int height, int index, int interval, int zoom, int[] pixels, String path);
    }

    public static class lxTm {
        public int tm_year = 0;
        public int tm_mon = 0;
        public int tm_mday = 0;
        public int tm_hour = 0;
        public int tm_min = 0;
        public int tm_sec = 0;
        public int tz_minuteswest = 0;
    }

    public static final int PLACEHOLDER_COLOR = 0xFF2B3A4A;

    public GestureCbk mGestureCbk = null;
    public boolean bAutoRander = true;

    private Bitmap frame = null;
    private int rawWidth = 0;
    private int rawHeight = 0;
    private float rotate = 0;
    private boolean mirrorX = false;
    private boolean mirrorY = false;
    private boolean vr3d = false;
    private float scale = 1.0f;
    private float minScale = 1.0f;
    private float maxScale = 1.0f;
    private int renderFps = 30;
    private ContentMode contentMode = ContentMode.AspectFit;
    private int snapshotIndex = 0;

    private FileOutputStream recordStream = null;
    private long recordStart = 0;
    private long lastRecordFrame = 0;
    private int recordWidth = 0;
    private int recordHeight = 0;

    private float downX = 0;
    private float downY = 0;
    private float pinchDistance = 0;
    private float pinchScale = 1.0f;

    public lxEglView(Context context) {
        super(context);
    }

    /** Inflated from act_player (ActPlayer). */
    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static lxTm getTm(boolean utc) {
        Calendar c = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        lxTm tm = new lxTm();
        tm.tm_year = c.get(Calendar.YEAR) - 1900;
        tm.tm_mon = c.get(Calendar.MONTH);
        tm.tm_mday = c.get(Calendar.DAY_OF_MONTH);
        tm.tm_hour = c.get(Calendar.HOUR_OF_DAY);
        tm.tm_min = c.get(Calendar.MINUTE);
        tm.tm_sec = c.get(Calendar.SECOND);
        tm.tz_minuteswest = -(c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        return tm;
    }

    public synchronized void set(Bitmap bitmap) {
        frame = bitmap;
        rawWidth = 0;
        rawHeight = 0;
        autoRender();
    }

    public void set(byte[] data, int width, int height) {
        set(data, width, height, 1);
    }

    /** A raw frame is not decoded: the view shows the placeholder at the frame's size. */
    public synchronized void set(byte[] data, int width, int height, int format) {
        frame = null;
        rawWidth = width;
        rawHeight = height;
        autoRender();
    }

    public void requestRender() {
        postInvalidate();
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (recordStream != null && now - lastRecordFrame >= 1000) {
                writeRecordFrame(now);
            }
        }
    }

    public void setRotate(float degrees) {
        rotate = degrees;
    }

    public void setMirror(boolean x, boolean y) {
        mirrorX = x;
        mirrorY = y;
    }

    public void setVr3d(boolean on) {
        vr3d = on;
        postInvalidate();
    }

    public void setScale(float value) {
        scale = Math.max(minScale, Math.min(maxScale, value));
        postInvalidate();
    }

    public float getScale() {
        return scale;
    }

    public void setLimtScale(float min, float max) {
        minScale = min;
        maxScale = max;
        scale = Math.max(min, Math.min(max, scale));
    }

    public void setRanderFps(int fps) {
        renderFps = fps;
    }

    public void setContentMode(ContentMode mode) {
        contentMode = mode;
    }

    public void snapshot(int width, int height, int quality, String path) {
        snapshot(width, height, quality, path, null);
    }

    /**
     * Renders the current picture at width x height, writes it as a JPEG to path when path is set
     * and hands the pixels to cbk. The result code is 0, or -1 when the file could not be written.
     */
    public void snapshot(int width, int height, int quality, String path, SnapshotCbk cbk) {
        if (width <= 0 || height <= 0) {
            if (cbk != null) {
                cbk.onSnapshotCbk(-1, width, height, snapshotIndex, 0, (int) scale, null, path);
            }
            return;
        }
        Bitmap bmp = render(width, height);
        int result = 0;
        if (path != null) {
            try {
                writeFile(path, toJpeg(bmp), false);
            } catch (IOException e) {
                result = -1;
            }
        }
        snapshotIndex++;
        if (cbk != null) {
            int[] pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
            cbk.onSnapshotCbk(result, width, height, snapshotIndex, 1000 / Math.max(1, renderFps), (int) scale, pixels, path);
        }
    }

    /**
     * Starts recording to path. Returns 0, -1 when already recording or the file cannot be
     * created, and -2 for a size that is not positive.
     */
    public synchronized int startARecord(int width, int height, String watermark, String path, boolean audio, Context context) {
        if (recordStream != null) {
            return -1;
        }
        if (width <= 0 || height <= 0) {
            return -2;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            recordStream = new FileOutputStream(file);
        } catch (IOException e) {
            recordStream = null;
            return -1;
        }
        recordWidth = width;
        recordHeight = height;
        recordStart = System.currentTimeMillis();
        writeRecordFrame(recordStart);
        return 0;
    }

    public synchronized void stopRecord() {
        if (recordStream == null) {
            return;
        }
        writeRecordFrame(System.currentTimeMillis());
        try {
            recordStream.close();
        } catch (IOException ignored) {
        }
        recordStream = null;
        recordStart = 0;
    }

    /** 0 when idle, 2 while recording. */
    public synchronized int getRecState() {
        return recordStream != null ? 2 : 0;
    }

    public synchronized long getRecTimeMs() {
        return recordStream != null ? System.currentTimeMillis() - recordStart : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20 && mGestureCbk != null) {
                    mGestureCbk.lxEglViewTouchEvenCbk(this, 1);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinchDistance = spacing(event);
                    pinchScale = scale;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The zoom follows the finger spacing: twice the spacing, twice the scale.
                if (event.getPointerCount() >= 2 && pinchDistance > 0) {
                    setScale(pinchScale * spacing(event) / pinchDistance);
                    if (mGestureCbk != null) {
                        mGestureCbk.lxEglViewScaleChangeCbk(this, 1);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinchDistance > 0) {
                    pinchDistance = 0;
                    if (mGestureCbk != null) {
                        mGestureCbk.lxEglViewScaleChangeCbk(this, 0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!vr3d) {
            canvas.drawBitmap(render(w, h), 0, 0, null);
        } else {
            Bitmap half = render(w / 2, h);
            canvas.drawBitmap(half, 0, 0, null);
            canvas.drawBitmap(half, w / 2, 0, null);
        }
    }

    private void autoRender() {
        if (bAutoRander) {
            postInvalidate();
        }
    }

    private synchronized Bitmap render(int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);
        Matrix m = new Matrix();
        m.postScale(mirrorX ? -scale : scale, mirrorY ? -scale : scale, width / 2f, height / 2f);
        m.postRotate(rotate, width / 2f, height / 2f);
        canvas.concat(m);
        RectF dst = new RectF(0, 0, width, height);
        if (frame != null) {
            canvas.drawBitmap(frame, null, fit(frame.getWidth(), frame.getHeight(), dst), null);
        } else {
            drawPlaceholder(canvas, rawWidth > 0 && rawHeight > 0 ? fit(rawWidth, rawHeight, dst) : dst);
        }
        return out;
    }

    private RectF fit(int srcW, int srcH, RectF dst) {
        if (contentMode == ContentMode.ScaleToFill || srcW <= 0 || srcH <= 0) {
            return dst;
        }
        float s = contentMode == ContentMode.AspectFit
                ? Math.min(dst.width() / srcW, dst.height() / srcH)
                : Math.max(dst.width() / srcW, dst.height() / srcH);
        float w = srcW * s;
        float h = srcH * s;
        return new RectF(dst.centerX() - w / 2, dst.centerY() - h / 2, dst.centerX() + w / 2, dst.centerY() + h / 2);
    }

    private static void drawPlaceholder(Canvas canvas, RectF r) {
        Paint p = new Paint();
        p.setColor(PLACEHOLDER_COLOR);
        canvas.drawRect(r, p);
        p.setColor(Color.LTGRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2, r.width() / 100));
        canvas.drawRect(r, p);
        canvas.drawLine(r.left, r.top, r.right, r.bottom, p);
        canvas.drawLine(r.right, r.top, r.left, r.bottom, p);
    }

    private void writeRecordFrame(long now) {
        lastRecordFrame = now;
        try {
            recordStream.write(toJpeg(render(recordWidth, recordHeight)));
            recordStream.flush();
        } catch (IOException ignored) {
        }
    }

    private static byte[] toJpeg(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return bos.toByteArray();
    }

    private static void writeFile(String path, byte[] data, boolean append) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(file, append)) {
            fos.write(data);
        }
    }
}
