/*
 * Builds a camera settings overlay and keeps it in step with the camera. init creates each row
 * through addRow and fills it with labels, tap items, choice rows and sliders, recording every
 * tappable view in itemViews, awbViews, isoViews or filterSliders so onClick and onSliderChanged
 * can tell them apart. A tap updates the selection fields, restyles through refreshSelection, then
 * reports through one of the notify methods, which subclasses override to reach their own
 * listeners. The camera's answers arrive through setCameraSettings, updateChannelStatus,
 * updateVideoConfig and setRecordState, each of which also ends in refreshSelection. Nothing is
 * sized until setLayoutParams stores an exact width and height and calls layoutRows.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lx2ImgSlider;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.MjxDeviceClient;
import unnamed.ViewFactory;

/**
 * Camera settings panel of the GPS flight screen: video resolution, picture effect, white balance,
 * ISO, EIS, the picture sliders, the time-lapse playback speed, the gimbal items and the SD card.
 * Like lxSettingViewHy0 it is a full-size overlay: a tap outside the right-hand panel hides it,
 * while taps on the panel are swallowed. Choices go to mCallback; the camera's state comes back
 * through setCameraSettings and updateChannelStatus.
 * <p>
 * The panel is a list of rows. Each row is a frame whose first child is its label and whose other
 * children share the rest of the width; rows that are GONE take no space.
 */
public class lxSettingView extends FrameLayout implements View.OnClickListener, lx2ImgSlider.Listener {
    /**
     * isEffect treats every constant whose ordinal is at or after eEffBlackWhite as an effect, so
     * a non-effect constant must be added before eEffBlackWhite or it will be styled and stored as
     * an effect.
     */
    public enum SettingItem {
        eFormat, ePtzCheck, ePtzTim, eVideo4K, eVideo2p5K, eVideo1080P,
        eEffBlackWhite, eEffOvercast, eEffSunny, eEffHighcontrast, eEffNostalgia, eEffNomal
    }

    /**
     * Each method is called only from the matching notify method, which does nothing while
     * mCallback is null.
     */
    public interface SettingListener {
        void onSettingItemClick(lxSettingView view, SettingItem item);

        /** index 0 is automatic white balance. */
        void onAwbSettingChanged(lxSettingView view, int index);

        /** index 0 is automatic ISO. */
        void onIsoChanged(lxSettingView view, int index);

        void onEisChanged(lxSettingView view, boolean isOpen);

        /** Brightness, contrast, saturation or sharpness, 0..100, sent when the finger lifts. */
        void onFilterChanged(lxSettingView view, CameraBase.ChannelEvent event, float value);

        /** The time-lapse playback speed slider; its value is slider.value. */
        void onSliderChanged(lxSettingView view, lx2ImgSlider slider, lx2ImgSlider.Action action);
    }

    public static final String TAG = "lxSettingView";
    /**
     * A name's position is the index sent to onAwbSettingChanged and compared with awb, so tapping
     * "2" sends 2; the array's length sets how many buttons the row gets.
     */
    public static final String[] AWB_NAMES = {"Auto", "1", "2", "3", "4"};
    public static final String[] ISO_NAMES = {"Auto", "1", "2", "3", "4"};
    public static final int COLOR_BLUE = 0xFF3EB2DB;

    /**
     * Set first in init, because every add helper passes it to ViewFactory.
     */
    public Context context = null;
    public SettingListener mCallback = null;
    public FrameLayout mainLayout;
    public ScrollView scrollView;
    public FrameLayout contentLayout;
    /**
     * Rows are laid out top to bottom in this order, and the row at index 0, the title, gets the
     * larger text size in layoutRows.
     */
    public final List<FrameLayout> rows = new ArrayList<>();
    public TextView titleView;
    public TextView deviceInfoView;
    public FrameLayout resolutionRow;
    public FrameLayout ptzRow;
    /** Resolution, effect, gimbal and format buttons with the item each one stands for. */
    public final Map<View, SettingItem> itemViews = new LinkedHashMap<>();
    public final List<TextView> awbViews = new ArrayList<>();
    public final List<TextView> isoViews = new ArrayList<>();
    public ImageView eisView;
    public ImageView ptzCheckView;
    /**
     * Holds only the four picture sliders; speedSlider is left out, which is how onSliderChanged
     * routes it to notifySlider instead of notifyFilter.
     */
    public final Map<lx2ImgSlider, CameraBase.ChannelEvent> filterSliders = new LinkedHashMap<>();
    public lx2ImgSlider speedSlider;
    public TextView sdInfoView;
    public TextView formatView;

    /**
     * Null highlights no resolution item; the same holds for effect.
     */
    public SettingItem resolution = null;
    public SettingItem effect = null;
    /**
     * Index into awbViews; a value outside 0..4 leaves every AWB button unselected, and iso works
     * the same way.
     */
    public int awb = 0;
    public int iso = 0;
    public boolean eis = false;
    public boolean recording = false;
    public boolean recordEnabled = true;
    /**
     * Written only by updateChannelStatus; refreshSelection uses it to enable and outline the
     * format button.
     */
    public boolean sdReady = false;

    /**
     * Both stay 0 until setLayoutParams receives an exact size, so layoutRows returns early and
     * selection corners have radius 0 until then.
     */
    public float viewWidth = 0, viewHeight = 0;

    public lxSettingView(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public lxSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Rows are built in display order, and each row's label must be added before its other
     * children, because layoutRows always treats child 0 as the label. Both constructors call
     * this.
     */
    public final void init(@NonNull Context context) {
        this.context = context;
        mainLayout = ViewFactory.addFrame(context, this, 0xFF1A1A1A);
        scrollView = new ScrollView(context);
        mainLayout.addView(scrollView);
        contentLayout = ViewFactory.addFrame(context, scrollView, 0);

        titleView = addLabel(addRow(), context.getString(R.string.set_SetTitel));
        titleView.setGravity(Gravity.CENTER);
        resolutionRow = addRow();
        addLabel(resolutionRow, "Video");
        addItem(resolutionRow, context.getString(R.string.set_Set4KBtn), SettingItem.eVideo4K);
        addItem(resolutionRow, context.getString(R.string.set_Set2p5KBtn), SettingItem.eVideo2p5K);
        addItem(resolutionRow, "1080P", SettingItem.eVideo1080P);
        FrameLayout row = addRow();
        addLabel(row, "Effect");
        addItem(row, "Normal", SettingItem.eEffNomal);
        addItem(row, "B&W", SettingItem.eEffBlackWhite);
        addItem(row, "Overcast", SettingItem.eEffOvercast);
        row = addRow();
        addLabel(row, "");
        addItem(row, "Sunny", SettingItem.eEffSunny);
        addItem(row, "Hi-Contrast", SettingItem.eEffHighcontrast);
        addItem(row, "Nostalgia", SettingItem.eEffNostalgia);
        addChoices(addRow(), "AWB", AWB_NAMES, awbViews);
        addChoices(addRow(), "ISO", ISO_NAMES, isoViews);
        row = addRow();
        addLabel(row, "EIS");
        // The EIS switch is not in itemViews; onClick recognises it by comparing with eisView.
        eisView = ViewFactory.addImageView(context, row, R.mipmap.set_off_0, true);
        eisView.setOnClickListener(this);
        addFilterSlider("Brightness", CameraBase.ChannelEvent.eBrightness);
        addFilterSlider("Contrast", CameraBase.ChannelEvent.eContrasts);
        addFilterSlider("Saturation", CameraBase.ChannelEvent.eSaturation);
        addFilterSlider("Sharpness", CameraBase.ChannelEvent.eSharpness);
        speedSlider = addSlider(context.getString(R.string.dlyRecSet_playSpeed));
        speedSlider.setImages(R.mipmap.ctrl_speed1_nor, R.mipmap.ctrl_speed4_nor);
        ptzRow = addRow();
        addLabel(ptzRow, "Gimbal");
        ptzCheckView = ViewFactory.addImageView(context, ptzRow, R.mipmap.ptz_checkimg, true);
        // Registered so a tap reports ePtzCheck; since it is neither a resolution nor an effect,
        // refreshSelection never restyles it.
        itemViews.put(ptzCheckView, SettingItem.ePtzCheck);
        ptzCheckView.setOnClickListener(this);
        View ptzTimView = ViewFactory.addImageView(context, ptzRow, R.mipmap.ptz_midimg, true);
        itemViews.put(ptzTimView, SettingItem.ePtzTim);
        ptzTimView.setOnClickListener(this);
        row = addRow();
        addLabel(row, context.getString(R.string.set_SdInFo));
        // Starts with the same "0/0" text updateChannelStatus shows when no usable card is
        // reported.
        sdInfoView = ViewFactory.addTextView(context, row, "0/0", 0xFFFFFFFF, 0, null);
        formatView = ViewFactory.addTextView(context, row, context.getString(R.string.set_Format), 0xFFFFFFFF, COLOR_BLUE, 0, this);
        itemViews.put(formatView, SettingItem.eFormat);
        deviceInfoView = addLabel(addRow(), "");

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the view; selections and the SD text stay.
                lxSettingView.this.setVisibility(GONE);
            }
        });
        // swallow clicks on the panel so they don't close the view
        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The format button stays disabled until updateChannelStatus reports an inserted card with
        // a known size.
        setViewEnabled(formatView, false);
    }

    /**
     * A frame only gets positioned if it is in rows, so anything added straight to contentLayout
     * is skipped by layoutRows.
     */
    public final FrameLayout addRow() {
        FrameLayout row = ViewFactory.addFrame(context, contentLayout, 0);
        rows.add(row);
        return row;
    }

    public final TextView addLabel(FrameLayout row, String text) {
        return ViewFactory.addTextView(context, row, text, 0xFFFFFFFF, -1, null);
    }

    /**
     * The item's tap comes back to this view's onClick, which finds the item through itemViews.
     */
    public final void addItem(FrameLayout row, String text, SettingItem item) {
        TextView view = ViewFactory.addTextView(context, row, text, 0xFFFFFFFF, 0, this);
        itemViews.put(view, item);
    }

    /**
     * Buttons are appended in array order, so a button's index in views equals its name's index in
     * names.
     */
    public final void addChoices(FrameLayout row, String label, String[] names, List<TextView> views) {
        addLabel(row, label);
        for (String name : names) {
            views.add(ViewFactory.addTextView(context, row, name, 0xFFFFFFFF, 0, this));
        }
    }

    /**
     * The slider reports to this view's onSliderChanged; callers keep the returned slider to
     * register or configure it.
     */
    public final lx2ImgSlider addSlider(String label) {
        FrameLayout row = addRow();
        addLabel(row, label);
        lx2ImgSlider slider = new lx2ImgSlider(context);
        row.addView(slider);
        slider.listener = this;
        return slider;
    }

    public final void addFilterSlider(String label, CameraBase.ChannelEvent event) {
        filterSliders.put(addSlider(label), event);
    }

    // -- callbacks; lxSettingViewOld and lxSettingViewHy1 send them to their own listeners --

    public void notifyItem(SettingItem item) {
        // The notify methods are the only callers of mCallback, which makes them the single place
        // for subclasses to redirect reports.
        if (mCallback != null) mCallback.onSettingItemClick(this, item);
    }

    public void notifyAwb(int index) {
        if (mCallback != null) mCallback.onAwbSettingChanged(this, index);
    }

    public void notifyIso(int index) {
        if (mCallback != null) mCallback.onIsoChanged(this, index);
    }

    public void notifyEis(boolean isOpen) {
        if (mCallback != null) mCallback.onEisChanged(this, isOpen);
    }

    public void notifyFilter(CameraBase.ChannelEvent event, float value) {
        if (mCallback != null) mCallback.onFilterChanged(this, event, value);
    }

    public void notifySlider(lx2ImgSlider slider, lx2ImgSlider.Action action) {
        if (mCallback != null) mCallback.onSliderChanged(this, slider, action);
    }

    @Override
    public void onClick(View v) {
        // Only resolution, effect, gimbal and format views are keys here; EIS, AWB and ISO views
        // fall through to the checks below.
        SettingItem item = itemViews.get(v);
        if (item != null) {
            // The choice is shown at once; the camera's answer corrects it through
            // setCameraSettings.
            if (isResolution(item)) {
                // Only resolution and effect keep a selection; gimbal and format items just
                // report.
                resolution = item;
            } else if (isEffect(item)) {
                effect = item;
            }
            refreshSelection();
            notifyItem(item);
        } else if (v == eisView) {
            // Toggles locally, for example false to true, and sends the new value rather than the
            // old one.
            eis = !eis;
            refreshSelection();
            notifyEis(eis);
        } else if (awbViews.contains(v)) {
            // The position of the tapped view in its row is the index, so the third AWB button,
            // "2", sets awb to 2.
            awb = awbViews.indexOf(v);
            refreshSelection();
            notifyAwb(awb);
        } else if (isoViews.contains(v)) {
            iso = isoViews.indexOf(v);
            refreshSelection();
            notifyIso(iso);
        }
    }

    @Override
    public void onSliderChanged(lx2ImgSlider slider, lx2ImgSlider.Action action) {
        // A slider not in filterSliders, the speed slider, forwards every action; a picture slider
        // reports only on Up, so dragging sends nothing until the finger lifts.
        CameraBase.ChannelEvent event = filterSliders.get(slider);
        if (event == null) {
            notifySlider(slider, action);
        } else if (action == lx2ImgSlider.Action.Up) {
            notifyFilter(event, slider.value);
        }
    }

    /**
     * Mirrors the camera's settings. A null value changes nothing. The 1080P item stands for both
     * 1080P modes.
     */
    public void setCameraSettings(CameraBase.CameraSettings settings) {
        if (settings == null) {
            return;
        }
        // The first true flag wins in the order 4K, 2.5K, 1080P, so is4K and sdRlt2p5K both true
        // selects 4K; with no flag set the result is null and no resolution is highlighted.
        resolution = settings.is4K ? SettingItem.eVideo4K
                : settings.sdRlt2p5K ? SettingItem.eVideo2p5K
                : settings.sdRlt1080P || settings.sdRlt1080P60F ? SettingItem.eVideo1080P : null;
        // Same first-match rule: if effBlackWhite is set it wins over every other effect flag, and
        // no flag gives null.
        effect = settings.effBlackWhite ? SettingItem.eEffBlackWhite
                : settings.effOvercast ? SettingItem.eEffOvercast
                : settings.effSunny ? SettingItem.eEffSunny
                : settings.effHighcontrast ? SettingItem.eEffHighcontrast
                : settings.effNostalgia ? SettingItem.eEffNostalgia
                : settings.effNomal ? SettingItem.eEffNomal : null;
        // Taken as button indexes without a range check; see awb.
        awb = settings.awb;
        iso = settings.iso;
        eis = settings.eis;
        for (Map.Entry<lx2ImgSlider, CameraBase.ChannelEvent> entry : filterSliders.entrySet()) {
            switch (entry.getValue()) {
                case eBrightness:
                    entry.getKey().setValue(settings.brightness);
                    break;
                case eContrasts:
                    entry.getKey().setValue(settings.contrast);
                    break;
                case eSaturation:
                    entry.getKey().setValue(settings.saturation);
                    break;
                // The map holds four channels, so default covers eSharpness.
                default:
                    entry.getKey().setValue(settings.sharpness);
                    break;
            }
        }
        refreshSelection();
    }

    /**
     * The SD row: used/total size, and the format button only while the card is in and its size
     * known. A null status shows "0/0".
     */
    public void updateChannelStatus(CameraBase.ChannelStatus status) {
        String text = "0/0";
        // Needs the camera online, a card inserted and a size above zero; a null status or a zero
        // size leaves the button disabled.
        sdReady = status != null && status.online && status.sdInserted && status.sdSize > 0;
        if (sdReady) {
            // Used bytes are sdSize times the used ratio, cast to long; for example a size of
            // 32000000000 at ratio 0.25 gives 8000000000 before both are formatted.
            text = AppUtils.formatFileSize((long) (status.sdSize * status.getUsedRatio())) + "/" + AppUtils.formatFileSize(status.sdSize);
        }
        sdInfoView.setText(text);
        refreshSelection();
    }

    /** The Mjx camera's video settings: its picture height tells the resolution. A null value changes nothing. */
    public void updateVideoConfig(MjxDeviceClient.VideoStatus status) {
        if (status == null) {
            return;
        }
        // Thresholds are tested from the top: height 1520 selects 2.5K, 1080 selects 1080P, and a
        // height below 1080 such as 720 keeps the current selection.
        resolution = status.height >= 2160 ? SettingItem.eVideo4K
                : status.height >= 1440 ? SettingItem.eVideo2p5K
                : status.height >= 1080 ? SettingItem.eVideo1080P : resolution;
        refreshSelection();
    }

    /** The resolution can't be changed while the camera records. */
    public void setRecordState(boolean recording, boolean enabled) {
        this.recording = recording;
        this.recordEnabled = enabled;
        refreshSelection();
    }

    public void setPtzCheckEnable(boolean enable) {
        // refreshSelection never touches ptzCheckView, so the state set here stays until called
        // again.
        setViewEnabled(ptzCheckView, enable);
    }

    /** Shown at the bottom of the panel, e.g. "X101 V1.2.3". */
    public void setDeviceInfo(String model, String version) {
        // A null part becomes empty, so a null model with version "V1" shows "  V1".
        deviceInfoView.setText((model == null ? "" : model) + "  " + (version == null ? "" : version));
    }

    /**
     * Every style is recomputed from the fields, so it is safe to call after any single change;
     * items that are neither resolution nor effect are left as they are.
     */
    public void refreshSelection() {
        for (Map.Entry<View, SettingItem> entry : itemViews.entrySet()) {
            View view = entry.getKey();
            if (isResolution(entry.getValue())) {
                applySelectionStyle(entry.getValue() == resolution, view);
                // Resolution buttons are disabled while recording is true, whichever one is
                // selected.
                setViewEnabled(view, !recording);
            } else if (isEffect(entry.getValue())) {
                applySelectionStyle(entry.getValue() == effect, view);
            }
        }
        for (int i = 0; i < awbViews.size(); i++) {
            applySelectionStyle(i == awb, awbViews.get(i));
        }
        for (int i = 0; i < isoViews.size(); i++) {
            applySelectionStyle(i == iso, isoViews.get(i));
        }
        eisView.setImageResource(eis ? R.mipmap.set_on_0 : R.mipmap.set_off_0);
        // The format button gets a blue outline when sdReady and a white one otherwise, with the
        // same 2% of viewHeight corner radius as the selection styles.
        AppUtils.setRoundBackground(0, 1, sdReady ? COLOR_BLUE : 0xFFFFFFFF, this.viewHeight * 0.02f, formatView);
        setViewEnabled(formatView, sdReady);
    }

    public static boolean isResolution(SettingItem item) {
        return item == SettingItem.eVideo4K || item == SettingItem.eVideo2p5K || item == SettingItem.eVideo1080P;
    }

    public static boolean isEffect(SettingItem item) {
        // Relies on enum order, see SettingItem.
        return item.ordinal() >= SettingItem.eEffBlackWhite.ordinal();
    }

    public final void applySelectionStyle(boolean selected, View target) {
        if (selected) {
            AppUtils.setRoundBackground(COLOR_BLUE, 0, 0, this.viewHeight * 0.02f, target);
        } else {
            AppUtils.setRoundBackground(0, 1, 0xFFFFFFFF, this.viewHeight * 0.02f, target);
        }
    }

    /** A disabled view is dimmed to 30% and ignores taps. */
    public final void setViewEnabled(View target, boolean enabled) {
        target.setEnabled(enabled);
        target.setClickable(enabled);
        target.setAlpha(enabled ? 1f : 0.3f);
    }

    /**
     * Stacks the visible rows in the scrolling panel: the label takes the left 28% of a row (or
     * all of it when the row has nothing else) and the other children share the rest with a small
     * gap.
     */
    public final void layoutRows() {
        // Until setLayoutParams supplies an exact size there is nothing to lay out.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float mainWidth = viewWidth * 0.6f;
        float rowHeight = viewHeight * 0.12f;
        float gap = rowHeight * 0.2f;
        float y = 0;
        for (FrameLayout row : rows) {
            if (row.getVisibility() == GONE) {
                continue;
            }
            AppUtils.setViewFrame(0, y, mainWidth, rowHeight, row);
            int count = row.getChildCount();
            // With viewWidth 1000 and viewHeight 500, mainWidth is 600, rowHeight 60 and gap 12,
            // so a label beside other children is 168 wide, while a lone label gets 600 - 24 =
            // 576.
            float labelWidth = count > 1 ? mainWidth * 0.28f : mainWidth - gap * 2;
            View label = row.getChildAt(0);
            AppUtils.setViewFrame(gap, 0, labelWidth, rowHeight, label);
            ((TextView) label).setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * (rows.indexOf(row) == 0 ? 0.4f : 0.3f));
            float x = gap + labelWidth;
            // Continuing the example, a label and three items give count 4, x = 180 and w = (600 -
            // 180 - 48) / 3 = 124, so the items start at 192, 328 and 464 and the last ends at
            // 588, leaving a 12 margin.
            float w = count > 1 ? (mainWidth - x - gap * count) / (count - 1) : 0;
            for (int i = 1; i < count; i++) {
                View child = row.getChildAt(i);
                AppUtils.setViewFrame(x + gap, gap, w, rowHeight - gap * 2, child);
                if (child instanceof TextView) {
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.28f);
                }
                x += gap + w;
            }
            y += rowHeight;
        }
        // Sizing the content to the sum of the visible rows lets the ScrollView scroll once the
        // rows are taller than the view.
        AppUtils.setViewFrame(0, 0, mainWidth, y, contentLayout);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative widths and heights are the MATCH_PARENT and WRAP_CONTENT markers, not pixel
        // sizes, so only exact sizes are stored and used for layout.
        if (params.width < 0 || params.height < 0) {
            return;
        }
        viewWidth = params.width;
        viewHeight = params.height;
        // the panel takes the right 60% of the view
        float mainWidth = params.width * 0.6f;
        // With width 1000 the panel starts at x 400 and is 600 wide.
        AppUtils.setViewFrame(params.width - mainWidth, 0, mainWidth, params.height, this.mainLayout);
        AppUtils.setViewFrame(0, 0, mainWidth, params.height, this.scrollView);
        layoutRows();
        // The corner radius of the selection styles depends on the viewHeight just stored.
        refreshSelection();
    }
}
