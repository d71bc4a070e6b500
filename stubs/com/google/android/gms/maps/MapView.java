/*
 * Stand-in for com.google.android.gms.maps.MapView of the Google Maps SDK (play-services-maps
 * needs Google Play services, which these machines lack, and is not on the class path). A plain
 * FrameLayout that owns one stand-in GoogleMap: getMapAsync hands it to the callback on the main
 * thread, and a tap (a touch that does not move further than the touch slop) goes to the map's
 * click listener at the tapped pixel. It loads and draws no tiles, so the lifecycle calls have
 * nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    map.onTap(new Point((int) event.getX(), (int) event.getY()));
                break;
            default:
                break;
        }
        return true;
    }
}
