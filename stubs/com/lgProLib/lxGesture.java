/*
 * Stand-in for com.lgProLib.lxGesture, the maker's native on-device hand-gesture detector (a
 * trained model behind JNI), which cannot be had. Without the model it recognises no gesture:
 * Detect() checks its input and always returns an empty list, so the gesture photo/video jobs
 * never trigger.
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

    public lxGesture(Context context) {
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
        return boxes;
    }

    public List<lxBox> Detect(byte[] data, int width, int height) {
        List<lxBox> boxes = new ArrayList<>();
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        return boxes;
    }
}
