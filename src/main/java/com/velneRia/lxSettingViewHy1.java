/*
 * Passes each setting event from the lxSettingView base's notify hooks on to a Hy1 listener,
 * adding this panel as the first argument. Every override reads the mCallback declared here, so
 * the listener has to be assigned through a lxSettingViewHy1 reference, because setting it through
 * a base-typed reference sets the hidden base field instead; with none set, events are dropped.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lx2ImgSlider;

import unnamed.CameraBase;

/**
 * The camera settings panel for Hy1 devices. It shows the same items as lxSettingView (its
 * SettingItem is lxSettingView.SettingItem) and reports them to its own listener.
 */
public class lxSettingViewHy1 extends lxSettingView {
    /**
     * White balance arrives as onHy1Select and ISO as onSettingChanged, so an implementer has to
     * go by the javadoc, not the method names; every callback gets the panel first so one listener
     * can serve several panels.
     */
    public interface SettingListener {
        void onHy1ItemSelected(lxSettingViewHy1 view, SettingItem item);

        /** White balance, index 0 automatic. */
        void onHy1Select(lxSettingViewHy1 view, int index);

        /** ISO, index 0 automatic. */
        void onSettingChanged(lxSettingViewHy1 view, int index);

        void onEisToggled(lxSettingViewHy1 view, boolean isEnable);

        void onSettingValueChanged(lxSettingViewHy1 view, CameraBase.ChannelEvent event, float value);

        void onSliderChanged(lxSettingViewHy1 view, lx2ImgSlider slider, lx2ImgSlider.Action action);
    }

    public static final String TAG = "lxSettingViewHy1";

    /** Hides lxSettingView.mCallback: this panel reports to a Hy1 listener. */
    public SettingListener mCallback;

    public lxSettingViewHy1(@NonNull Context context) {
        super(context);
    }

    public lxSettingViewHy1(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyItem(SettingItem item) {
        // The same null check guards every notify override, so an event raised before a listener
        // is set is lost rather than queued.
        if (mCallback != null) mCallback.onHy1ItemSelected(this, item);
    }

    @Override
    public void notifyAwb(int index) {
        if (mCallback != null) mCallback.onHy1Select(this, index);
    }

    @Override
    public void notifyIso(int index) {
        if (mCallback != null) mCallback.onSettingChanged(this, index);
    }

    @Override
    public void notifyEis(boolean isOpen) {
        if (mCallback != null) mCallback.onEisToggled(this, isOpen);
    }

    @Override
    public void notifyFilter(CameraBase.ChannelEvent event, float value) {
        // Event and value are forwarded unchanged, with no range check on value.
        if (mCallback != null) mCallback.onSettingValueChanged(this, event, value);
    }

    @Override
    public void notifySlider(lx2ImgSlider slider, lx2ImgSlider.Action action) {
        if (mCallback != null) mCallback.onSliderChanged(this, slider, action);
    }
}
