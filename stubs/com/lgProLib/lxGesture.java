/*
 * Stand-in for com.lgProLib.lxGesture, the maker's native on-device hand-gesture detector (a
 * trained model behind JNI), which cannot be had. Without the model it recognises no gesture in
 * the pixels: Detect() checks its input and finds only the hand sign given to show() (a box of
 * that class over the whole frame), none while none is given.
 */
package com.lgProLib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class lxGesture {
    public static class lxBox {
        public int classname = 0;
        public float score = 0;
        public int x = 0;
        public int y = 0;
        public int w = 0;
        public int h = 0;

        public String getClasName() {
            return String.valueOf(classname);
        }
    }

    public float mThresholdV1 = 0.9f;
    public float mThresholdV2 = 0.9f;
    private volatile int shownClass = 0;

    public lxGesture(Context context) {
    }

    /** The hand sign in front of the camera from now on (its class; 0: none). */
    public void show(int classname) {
        shownClass = classname;
    }

    public void setThreshold(float v1, float v2) {
        mThresholdV1 = v1;
        mThresholdV2 = v2;
    }

    public List<lxBox> Detect(int[] pixels, int width, int height, boolean argb) {
        List<lxBox> boxes = new ArrayList<>();
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            return null;
        }
        addShown(boxes, width, height);
        return boxes;
    }

    public List<lxBox> Detect(byte[] data, int width, int height) {
        List<lxBox> boxes = new ArrayList<>();
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        addShown(boxes, width, height);
        return boxes;
    }

    private void addShown(List<lxBox> boxes, int width, int height) {
        int shown = shownClass;
        if (shown != 0) {
            lxBox box = new lxBox();
            box.classname = shown;
            box.score = 1;
            box.w = width;
            box.h = height;
            boxes.add(box);
        }
    }
}
