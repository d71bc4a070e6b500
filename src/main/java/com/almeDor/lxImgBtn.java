package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The switch buttons of the fly-set panel: the same image button as lxImg.
 */
public class lxImgBtn extends lxImg {
    public lxImgBtn(@NonNull Context context) {
        super(context);
    }

    public lxImgBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public lxImgBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
