/*
 * Builds a settings panel where the user picks one of two video resolutions, sees SD card usage
 * and can ask for a format. A tap on a resolution button goes through selectResolution, which
 * restyles both buttons and reports the choice to the Callback. Camera state pushed in through
 * setResolutionFromState or updateVideoConfig restyles the buttons without reporting. Storage
 * figures arrive through setStorage or setDeviceStorage and end up in sdInfoView. Frames, corner
 * radii and text sizes all derive from the pixel size given to setLayoutParams, so styling applied
 * before that call uses a corner radius of zero.
 */
package com.velneRia;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lgProLib.lgPro;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.MjxDeviceClient;
import unnamed.ViewFactory;

public class lxSettingViewHy0 extends FrameLayout implements View.OnClickListener {
    /**
     * Values sent to Callback. eFormat reports a tap on the format button rather than a
     * resolution, and eNull is sent when the stored resolution matches neither button.
     */
    public enum ResolutionOption {
        eNull, eFormat, eSd4K, eSd2_5K;
        /**
         * Returns a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static ResolutionOption[] allOptions() {
            return new ResolutionOption[]{eNull, eFormat, eSd4K, eSd2_5K};
        }
    }
    public interface Callback {
        void onResolutionSelected(lxSettingViewHy0 view, ResolutionOption option);
    }
    public static final String TAG = "lxSettingViewHy0";

    public Context context = null;
    public FrameLayout mainLayout;
    public FrameLayout bottomLayout;
    public TextView titleView;
    public TextView fourKView;
    public TextView twoPointFiveKView;
    public TextView sdLabelView;
    public TextView sdInfoView;
    public TextView formatView;

    /**
     * The selected resolution as a "width x height" label. Only "3840x2160" and "2560x1440"
     * highlight a button.
     */
    public String resolution = "2560x1440";
    public Callback callback = null;
    /**
     * Share of the card in use, kept within 0 to 1 by setStorage and multiplied by sdCapacity in
     * updateStorageInfo.
     */
    public float storageFraction = 0.0f;
    public long sdCapacity = 0L;

    /**
     * Set by setLayoutParams. viewHeight scales the corner radius of the button backgrounds.
     */
    public float viewWidth = 0, viewHeight = 0, touchOffset = 0;
    public float pedingW = 0, pedingH = 0;

    public lxSettingViewHy0(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public lxSettingViewHy0(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public lxSettingViewHy0(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    /**
     * Builds the child views in drawing order: the dark main panel, the title and the two
     * resolution buttons on it, then a lighter bottom bar holding the SD label, the usage text and
     * the format button. The resolution buttons start with the format string as their text until
     * setButtonTextSizes replaces it. bindListeners runs last because it needs mainLayout and both
     * buttons to exist.
     */
    public final void init(@NonNull Context context) {
        this.context = context;
        int colorWhite = 0xFFFFFFFF;
        int sanyuseHei = 0xFF1A1A1A;
        mainLayout = ViewFactory.addFrame(this.context, this, sanyuseHei);
        titleView = ViewFactory.addTextView(this.context, mainLayout, this.context.getString(R.string.set_SetTitel), colorWhite, colorWhite, 0, null);
        fourKView = ViewFactory.addTextView(this.context, mainLayout, this.context.getString(R.string.set_Format), colorWhite, 0x80FFFFFF, 0, this);
        twoPointFiveKView = ViewFactory.addTextView(this.context, mainLayout, this.context.getString(R.string.set_Format), colorWhite, 0x80FFFFFF, 0, this);
        bottomLayout = ViewFactory.addFrame(this.context, mainLayout, 0xFF262626);
        sdLabelView = ViewFactory.addTextView(this.context, bottomLayout, this.context.getString(R.string.set_SdInFo), colorWhite, colorWhite, 0, null);
        sdInfoView = ViewFactory.addTextView(this.context, bottomLayout, "0/0", colorWhite, colorWhite, 0, null);
        formatView = ViewFactory.addTextView(this.context, bottomLayout, this.context.getString(R.string.set_Format), colorWhite, 0xFF3EB2DB, 0, this);
        this.bindListeners();
    }

    /**
     * Maps the hint onto three steps. Above 1024 gives 2048, above 512 gives 1024 and anything
     * else gives 512, so 800 gives 1024 and 1024 itself also gives 1024.
     */
    public final int resolutionFor(int sensitivityHint) {
        if (sensitivityHint > 1024) return 2048;
        if (sensitivityHint > 512) return 1024;
        return 512;
    }

    /**
     * Clamps value into min..max and returns its position there as 0 to 1. Value 15 with min 0 and
     * max 10 clamps to 10 and returns 1.0, while value 5 returns 0.5.
     */
    public final float clampFraction(int value, int min, int max) {
        int v = value;
        if (value < min) v = min;
        else if (value > max) v = max;
        return (1.0f * (v - min)) / (max - min);
    }

    /**
     * Draws only an outline, in the accent blue when active and white otherwise, with a radius of
     * 2% of the view height.
     */
    public final void applyFormatStyle(boolean active, View targetView) {
        int strokeColor = active ? 0xFF3EB2DB : 0xFFFFFFFF;
        AppUtils.setRoundBackground(0, 1, strokeColor, this.viewHeight * 0.02f, targetView);
    }

    /**
     * A selected button gets a filled blue background with no outline. An unselected one gets a
     * white outline of width 1.
     */
    public final void applySelectionStyle(boolean enabled, View target) {
        if (enabled) {
            AppUtils.setRoundBackground(0xFF3EB2DB, 0, 0, this.viewHeight * 0.02f, target);
        }else{
            AppUtils.setRoundBackground(0, 1, 0xFFFFFFFF, this.viewHeight * 0.02f, target);
        }
    }

    public final void bindListeners() {
        // A tap on the area outside the panel hides the whole view.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lxSettingViewHy0.this.setVisibility(GONE);
            }
        });
        // swallow clicks on the panel so they don't close the view
        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // These listeners replace any the buttons had. setViewEnabled later swaps them for this
        // class's onClick, which selects the same labels.
        fourKView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectResolution("3840x2160", true);
            }
        });
        twoPointFiveKView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectResolution("2560x1440", true);
            }
        });
    }
    /**
     * A null status shows "0/0" and disables the format button, leaving the stored capacity and
     * fraction as they were. Otherwise a negative size becomes 0 and the used ratio is clamped
     * into 0..1, so a ratio of 1.3 is stored as 1.
     */
    public void setStorage(CameraBase.ChannelStatus status) {
        if (status == null) {
            sdInfoView.setText("0/0");
            setViewEnabled(formatView, false);
            return;
        }
        this.sdCapacity = Math.max(0L, status.sdSize);
        this.storageFraction = status.getUsedRatio() > 1f ? 1f : Math.max(0f, status.getUsedRatio());
        updateStorageInfo(status.sdInserted);
    }

    /**
     * Writes used/capacity straight from the device info when it is online. Unlike setStorage, it
     * leaves sdCapacity, storageFraction and the format button untouched.
     */
    public void setDeviceStorage(lgPro.lgDevInFo status) {
        String content = "0/0";
        if (status != null && status.IsOnline) {
            content = AppUtils.formatFileSize(status.SdUse) + "/" + AppUtils.formatFileSize(status.SdCap);
        }
        sdInfoView.setText(content);
    }

    /**
     * The first two characters of the first button's string and the first four of the second's are
     * drawn at twice baseSize, and the rest at baseSize, so baseSize 15 gives 30 px for the
     * leading part. Both strings must be at least that long, since setSpan rejects ranges past the
     * end.
     */
    public final void setButtonTextSizes(int baseSize) {
        int imgTextSize = baseSize * 2;

        String fourKText = context.getString(R.string.set_Set4KBtn);
        String twoPointFiveKText = context.getString(R.string.set_Set2p5KBtn);

        Spannable fourKSpan = new SpannableStringBuilder(fourKText);
        fourKSpan.setSpan(new AbsoluteSizeSpan(imgTextSize), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        fourKSpan.setSpan(new AbsoluteSizeSpan(baseSize), 2, fourKText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable twoPointFiveKSpan = new SpannableStringBuilder(twoPointFiveKText);
        twoPointFiveKSpan.setSpan(new AbsoluteSizeSpan(imgTextSize), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        twoPointFiveKSpan.setSpan(new AbsoluteSizeSpan(baseSize), 4, twoPointFiveKText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        fourKView.setText(fourKSpan);
        twoPointFiveKView.setText(twoPointFiveKSpan);
    }

    /**
     * Maps the is4K flag to one of the two labels and restyles without notifying, so state coming
     * from the camera is not sent back as a new choice.
     */
    public void setResolutionFromState(CameraBase.CameraSettings status) {
        if (status == null) {
            return;
        }
        String target = status.is4K ? "3840x2160" : "2560x1440";
        this.selectResolution(target, false);
    }

    /**
     * The used size is the capacity times the stored fraction, truncated. Capacity 1000 with
     * fraction 0.25 gives 250, shown through formatFileSize as used/capacity. Controls are enabled
     * only when the capacity is positive and a card is inserted; otherwise the label and the text
     * drop to 30% opacity and the format button is disabled.
     */
    public final void updateStorageInfo(boolean sdInserted) {
        float frac = storageFraction;
        long cap = sdCapacity;
        String infoText = "0/0";
        if (cap > 0L) {
            long used = (long) (cap * frac);
            infoText = AppUtils.formatFileSize(used) + "/" + AppUtils.formatFileSize(cap);
        }
        sdInfoView.setText(infoText);
        boolean enableControls = (sdCapacity > 0L) && sdInserted;

        float disabledAlpha = 0.3f;
        float enabledAlpha = 1.0f;
        sdLabelView.setAlpha(enableControls ? enabledAlpha : disabledAlpha);
        sdInfoView.setAlpha(enableControls ? enabledAlpha : disabledAlpha);

        setViewEnabled(formatView,enableControls);
    }

    /**
     * Disabling also removes the click listener, so the view cannot reach onClick. Enabling routes
     * clicks to this class's onClick instead of any listener set in bindListeners.
     */
    public final void setViewEnabled(View target, boolean enabled) {
        target.setClickable(enabled);
        target.setFocusable(enabled);
        target.setEnabled(enabled);
        target.setOnClickListener(enabled ? this : null);
        target.setAlpha(enabled ? 1f : 0.3f);
    }

    /**
     * Stores the label first so both buttons are restyled from it. A label matching neither button
     * leaves both unhighlighted and, when notifying, sends eNull.
     */
    public void selectResolution(String label, boolean notify) {
        this.resolution = label;
        this.applySelectionStyle("3840x2160".equals(this.resolution), this.fourKView);
        this.applySelectionStyle("2560x1440".equals(this.resolution), this.twoPointFiveKView);
        if (notify && this.callback != null) {
            ResolutionOption option = ResolutionOption.eNull;
            if ("3840x2160".equals(this.resolution)) option = ResolutionOption.eSd4K;
            else if ("2560x1440".equals(this.resolution)) option = ResolutionOption.eSd2_5K;
            this.callback.onResolutionSelected(this, option);
        }
    }

    @Override
    public void onClick(View v) {
        // The format button reuses onResolutionSelected with eFormat, so one callback receives
        // both kinds of event.
        if (v == formatView) {
            if (this.callback != null) {
                this.callback.onResolutionSelected(this, ResolutionOption.eFormat);
            }
        }
        // setViewEnabled puts the resolution buttons' clicks here too.
        if (v == fourKView || v == twoPointFiveKView) {
            selectResolution(v == fourKView ? "3840x2160" : "2560x1440", true);
        }
    }

    /**
     * Left empty, so mode changes have no effect on this view.
     */
    public void onModeChanged(boolean isAct, int mode) {}

    /** The Mjx camera's video settings: its picture size selects the resolution button. */
    public void updateVideoConfig(MjxDeviceClient.VideoStatus status) {
        if (status != null) {
            // A size such as 1920x1080 matches neither button and so clears both highlights.
            this.selectResolution(status.width + "x" + status.height, false);
        }
    }

    /** The resolution can't be changed while the camera records. */
    public void setRecordState(boolean recording, boolean enabled) {
        this.setViewEnabled(this.fourKView, !recording);
        this.setViewEnabled(this.twoPointFiveKView, !recording);
    }

    /** The device's model and version follow the title. */
    public void setDeviceInfo(String model, String version) {
        // A null model or version becomes an empty string, so the title never shows "null".
        this.titleView.setText(this.context.getString(R.string.set_SetTitel) + "  " + (model == null ? "" : model) + " " + (version == null ? "" : version));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) {
            return;
        }
        viewWidth = params.width;
        viewHeight = params.height;

        // the panel takes the right 60% of the view
        float mainWidth = params.width * 0.6f;
        AppUtils.setViewFrame(params.width - mainWidth, 0, mainWidth, params.height, this.mainLayout);
        // Trace for a 1000 by 600 view: mainWidth is 600, so the panel starts at x 400. rowHeight
        // is 200, buttonHeight 80, buttonWidth 156, and xSpacing is (600 - 312) / 3 * 0.6 / 2 =
        // 28.8.
        float rowHeight = params.height / 3f, buttonHeight = rowHeight * 0.4f;
        float buttonWidth = mainWidth * 0.26f;
        float xSpacing = (mainWidth - buttonWidth * 2) / 3 * 0.6f / 2;
        // In the example the title sits at y 68.8 and the buttons at 177.6. The buttons are placed
        // 115.2 and 328.8 from the panel's left, straddling its centre with a 57.6 gap.
        float rowY = buttonHeight * 0.5f + xSpacing;
        AppUtils.setViewFrame(0, rowY, mainWidth, buttonHeight, this.titleView);
        rowY += buttonHeight + xSpacing;
        AppUtils.setViewFrame(mainWidth / 2 - xSpacing - buttonWidth, rowY, buttonWidth, buttonHeight, this.fourKView);
        AppUtils.setViewFrame(mainWidth / 2 + xSpacing, rowY, buttonWidth, buttonHeight, this.twoPointFiveKView);
        float labelWidth = mainWidth * 0.30f;
        float infoWidth = mainWidth * 0.25f;
        // The bottom bar fills the last buttonHeight of the panel, at y 520 in the example. The
        // format button is half the bar's height and centred vertically in it.
        rowY = params.height - buttonHeight;
        AppUtils.setViewFrame(0, rowY, mainWidth, buttonHeight, this.bottomLayout);
        float rowX = 0;
        AppUtils.setViewFrame(rowX, 0, labelWidth, buttonHeight, this.sdLabelView);
        rowX += labelWidth + xSpacing;
        AppUtils.setViewFrame(rowX, 0, infoWidth, buttonHeight, this.sdInfoView);
        rowX += infoWidth + xSpacing;
        AppUtils.setViewFrame(rowX, buttonHeight/4, infoWidth, buttonHeight/2, this.formatView);

        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.035f);
        this.fourKView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.025f);
        // Runs after viewHeight is stored, so the selection backgrounds take a radius based on the
        // new height.
        this.selectResolution(this.resolution, false);
        this.twoPointFiveKView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.025f);
        this.sdLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.025f);
        this.sdInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.025f);
        this.formatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.025f);
        // Reapplies the outline for the same reason. The spanned button texts are set last, and
        // their spans take precedence over the plain text sizes set above.
        this.applyFormatStyle(false, formatView);
        this.setButtonTextSizes((int)(params.height * 0.025f));
    }
}
