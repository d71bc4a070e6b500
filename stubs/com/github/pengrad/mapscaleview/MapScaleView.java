/*
 * Stand-in for com.github.pengrad.mapscaleview.MapScaleView (the map scale bar library, which is
 * not served here). A plain View: update(zoom, latitude) works out the metres per pixel of a Web
 * Mercator map (256 dp wide at zoom 0) at that latitude, and the view draws the longest round
 * distance (1, 2 or 5 times a power of ten) that fits in its width as a bar with its length in
 * metres or kilometres above it.
 */
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

public class MapScaleView extends View {
    private static final double EARTH_CIRCUMFERENCE = 2.0 * Math.PI * 6378137.0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double metersPerPixel = 0;

    public MapScaleView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void update(float zoom, double latitude) {
        float density = getResources().getDisplayMetrics().density;
        metersPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / (256.0 * density * Math.pow(2.0, zoom));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (metersPerPixel <= 0 || width <= 0 || height <= 0)
            return;

        double maxMeters = metersPerPixel * width;
        double step = Math.pow(10.0, Math.floor(Math.log10(maxMeters)));
        double meters = maxMeters >= 5 * step ? 5 * step : (maxMeters >= 2 * step ? 2 * step : step);
        float length = (float) (meters / metersPerPixel);
        String text = meters >= 1000 ? String.format(Locale.ENGLISH, "%.0f km", meters / 1000)
                : String.format(Locale.ENGLISH, meters >= 1 ? "%.0f m" : "%.1f m", meters);

        float stroke = Math.max(2.0f, height * 0.04f);
        paint.setStrokeWidth(stroke);
        paint.setTextSize(height * 0.3f);
        float barY = height - stroke;
        canvas.drawText(text, 0, barY - stroke * 2, paint);
        canvas.drawLine(0, barY, length, barY, paint);
        canvas.drawLine(stroke / 2, barY, stroke / 2, barY - height * 0.2f, paint);
        canvas.drawLine(length - stroke / 2, barY, length - stroke / 2, barY - height * 0.2f, paint);
    }
}
