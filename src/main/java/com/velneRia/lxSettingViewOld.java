package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lx2ImgSlider;
import com.mjx.holystone.R;

import java.util.Map;

import unnamed.CameraBase;
import unnamed.ViewFactory;

/**
 * The older camera settings panel: 4K / 2.5K, picture effect, the picture sliders, the time-lapse
 * playback speed, photo and record buttons and the SD card. It is lxSettingView without white
 * balance, ISO, EIS, 1080P and the gimbal row, and reports to its own listener with its own items.
 */
public class lxSettingViewOld extends lxSettingView {
    public enum Item {
        eFormat, ePhoto, eRecode, eSd4K, eSd2_5K,
        eEffBlackWhite, eEffOvercast, eEffSunny, eEffHighcontrast, eEffNostalgia, eEffNomal
    }

    public interface SettingListener {
        void onOldSettingSelected(lxSettingViewOld view, Item item);

        void onFilterSettingChanged(lxSettingViewOld view, CameraBase.ChannelEvent event, float value);

        void onSliderChanged(lxSettingViewOld view, lx2ImgSlider slider, lx2ImgSlider.Action action);
    }

    public static final String TAG = "lxSettingViewOld";

    /** Hides lxSettingView.mCallback: this panel reports to its own listener. */
    public SettingListener mCallback;
    public ImageView photoView;
    public ImageView recordView;

    public lxSettingViewOld(@NonNull Context context) {
        super(context);
        initOld();
    }

    public lxSettingViewOld(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initOld();
    }

    public final void initOld() {
        ((View) awbViews.get(0).getParent()).setVisibility(GONE);
        ((View) isoViews.get(0).getParent()).setVisibility(GONE);
        ((View) eisView.getParent()).setVisibility(GONE);
        ptzRow.setVisibility(GONE);
        for (Map.Entry<View, SettingItem> entry : itemViews.entrySet()) {
            if (entry.getValue() == SettingItem.eVideo1080P) {
                resolutionRow.removeView(entry.getKey());
                itemViews.remove(entry.getKey());
                break;
            }
        }
        // The photo and record row goes right under the resolution row.
        FrameLayout row = ViewFactory.addFrame(context, contentLayout, 0);
        rows.add(rows.indexOf(resolutionRow) + 1, row);
        addLabel(row, "");
        photoView = ViewFactory.addImageView(context, row, R.mipmap.ctrl_photo_nor, true);
        photoView.setOnClickListener(this);
        recordView = ViewFactory.addImageView(context, row, R.mipmap.ctrl_rec_nor, true);
        recordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == photoView) {
            notifyOld(Item.ePhoto);
        } else if (v == recordView) {
            notifyOld(Item.eRecode);
        } else {
            super.onClick(v);
        }
    }

    /** The record button shows the recording state; it is dimmed while recording is not possible. */
    @Override
    public void setRecordState(boolean recording, boolean enabled) {
        super.setRecordState(recording, enabled);
        recordView.setImageResource(recording ? R.mipmap.ctrl_rec_sel : R.mipmap.ctrl_rec_nor);
        setViewEnabled(recordView, enabled);
    }

    public void notifyOld(Item item) {
        if (mCallback != null) mCallback.onOldSettingSelected(this, item);
    }

    @Override
    public void notifyItem(SettingItem item) {
        switch (item) {
            case eVideo4K:
                notifyOld(Item.eSd4K);
                break;
            case eVideo2p5K:
                notifyOld(Item.eSd2_5K);
                break;
            default:
                // eFormat and the effects have the same names in both enums.
                notifyOld(Item.valueOf(item.name()));
                break;
        }
    }

    @Override
    public void notifyFilter(CameraBase.ChannelEvent event, float value) {
        if (mCallback != null) mCallback.onFilterSettingChanged(this, event, value);
    }

    @Override
    public void notifySlider(lx2ImgSlider slider, lx2ImgSlider.Action action) {
        if (mCallback != null) mCallback.onSliderChanged(this, slider, action);
    }
}
