package com.almeDor;

/**
 * Drag reports of lgTouchView: state 1 finger down, 2 dragging, 3 released; value is the seek
 * position in the view's minValue..maxValue range.
 */
public interface TouchCallback {
    void onTouchGesture(float value, int state);
}
