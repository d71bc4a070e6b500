/*
 * A settings-and-confirm panel for delayed recording. show(mode, callback) restores the last
 * choices saved for that mode and builds one of two UIs. Auto gets a row of five scale buttons;
 * GoAg, Line and Round get a summary page of option labels plus a choice page with an OK button.
 * The chosen values are turned into a time/distance summary and exposed through int getters. The
 * mode-specific button layout is done only in setLayoutParams, which switches on mode and sizes
 * the views show created, so it must run after show. The close button reports 0 and a completed
 * slider reports 1 to the Callback.
 */
package com.velneRia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxDelayConfirmView extends FrameLayout implements View.OnClickListener, lxConfirmSlider.OnConfirmListener {

    public static final String TAG = "lxDelayConfirmView";
    private static final String LOG_TAG = "lxDelayConfirmView";

    /**
     * Set in initView from whichever constructor ran; every string lookup and view factory call
     * goes through it.
     */
    private Context context = null;
    private View rootView = null;
    private lxBtn closeBtn = null;
    private TextView titleText = null;
    private TextView contentText = null;
    private TextView tipText = null;
    private lxConfirmSlider slider = null;
    private FrameLayout btnView = null;
    public PopupWindow popup = null;

    /**
     * Created only by setupScaleButtons in Auto mode; setScaleOption and layoutScaleButtons
     * dereference all five, so they must only run after Auto was shown.
     */
    private lxBtn scale2xBtn;
    private lxBtn scale3xBtn;
    private lxBtn scale5xBtn;
    private lxBtn scale10xBtn;
    private lxBtn scale15xBtn;


    private Callback callback = null;
    private Mode mode = Mode.Nil;
    /**
     * Recomputed by updateSummary from the current options; stays 0 in Auto, Nil or before show.
     */
    int recTimes = 0;

    /**
     * Preference keys; every option except radius is stored as its index in its list, radius as
     * its raw metre value.
     */
    private static final String AG_KEY = "AgIt";
    private static final String DUR_KEY = "DurIt";
    private static final String SCL_KEY = "SclIt";
    private static final String SPEED_KEY = "SpIt";
    private static final String ACT_KEY = "ActIt";
    private static final String CLK_KEY = "ClkIt";
    private static final String RAD_KEY = "RadIt";
    private static final String FLY_KEY = "FlyIt";

    private static final int BTN_COLOR = 0xFF5F97ED;
    /**
     * Handles taps on the Auto-mode scale buttons, whose tagObject holds the SCALE_OPTIONS entry
     * they stand for.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof lxBtn) {
                Option opt = (Option)((lxBtn) v).tagObject;
                setScaleOption(opt);
            }
        }
    };

    /**
     * Each Option is (uid, value, text, textRes); value is in degrees here. The order of every
     * list matters because saved preferences store list indexes, so reordering entries changes
     * what a stored index restores.
     */
    private static final List<Option> ANGLE_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 15, "15°", 0));
        add(new Option(2, 30, "30°", 0));
        add(new Option(3, 45, "45°", 0));
    }};

    /**
     * Values are seconds; updateSummary multiplies them by the scale factor to get the summary
     * time.
     */
    private static final List<Option> DURATION_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 1, "1s", 0));
        add(new Option(2, 15, "15s", 0));
        add(new Option(3, 30, "30s", 0));
        add(new Option(4, 60, "60s", 0));
        add(new Option(5, 90, "90s", 0));
        add(new Option(6, 120, "120s", 0));
        add(new Option(7, 150, "150s", 0));
        add(new Option(8, 180, "180s", 0));
        add(new Option(9, 210, "210s", 0));
    }};

    /**
     * Scale factors, shared by the Auto buttons and the play-speed label of the option pages (both
     * write scaleOpt).
     */
    private static final List<Option> SCALE_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 2, "2x", 0));
        add(new Option(2, 3, "3x", 0));
        add(new Option(3, 5, "5x", 0));
        add(new Option(4, 10, "10x", 0));
        add(new Option(5, 15, "15x", 0));
    }};

    private static final List<Option> SPEED_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 1, "1m/s", 0));
        add(new Option(2, 2, "2m/s", 0));
        add(new Option(3, 3, "3m/s", 0));
    }};

    /**
     * These entries have no text, so buildOptionsIn and the label setters fall back to textRes;
     * getFlyDirText relies on it being a real resource.
     */
    private static final List<Option> FLY_DIRECTION_OPTIONS = new ArrayList<Option>() {{
        add(new Option(0, 0, null, R.string.dlyRecSet_dirction_f));
        add(new Option(1, 1, null, R.string.dlyRecSet_dirction_b));
    }};

    private static final List<Option> ROTATION_OPTIONS = new ArrayList<Option>() {{
        add(new Option(0, 0, null, R.string.dlyRecSet_clockwise));
        add(new Option(1, 1, null, R.string.dlyRecSet_antiClockwise));

    }};

    /**
     * Holds a single entry whose value is mutated in place by loadPrefs and seekListener, because
     * radiusOpt refers to this same static object.
     */
    private static final List<Option> RADIUS_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 5, null, R.string.dlyRecSet_iptRadius));
    }};

    /**
     * Values are seconds; setFlyTimeOption divides by 60 for the label, e.g. 240 shows as "4min".
     */
    private static final List<Option> FLY_TIME_OPTIONS = new ArrayList<Option>() {{
        add(new Option(1, 2 * 60, "2min", 0));
        add(new Option(2, 3 * 60, "3min", 0));
        add(new Option(3, 4 * 60, "4min", 0));
        add(new Option(4, 5 * 60, "5min", 0));
        add(new Option(5, 360, "6min", 0));
    }};


    public String getFlyDirText(Context context) {
        // Resolves the label of the current direction option through its textRes, since these
        // options carry no plain text.
        return context.getString(flyDirOpt.textRes);
    }

    public String getClockText(Context context) {
        return context.getString(clockOpt.textRes);
    }

    /**
     * Each mode has its own preference file named TAG plus the enum name, so choices made in GoAg
     * never leak into Line. Missing keys fall back to index 0, the first option of each list.
     */
    private void loadPrefs(Context context, Mode mode) {
        SharedPreferences prefs = context.getSharedPreferences(TAG + mode, Context.MODE_PRIVATE);
        angleOpt = ANGLE_OPTIONS.get(prefs.getInt(AG_KEY, 0));
        durationOpt = DURATION_OPTIONS.get(prefs.getInt(DUR_KEY, 0));
        scaleOpt = SCALE_OPTIONS.get(prefs.getInt(SCL_KEY, 0));
        speedOpt = SPEED_OPTIONS.get(prefs.getInt(SPEED_KEY, 0));
        flyDirOpt = FLY_DIRECTION_OPTIONS.get(prefs.getInt(ACT_KEY, 0));
        clockOpt = ROTATION_OPTIONS.get(prefs.getInt(CLK_KEY, 0));
        int prfRadOpt =  (prefs.getInt(RAD_KEY, 5));
        // Clamps the stored radius into 5..50: a stored 3 becomes 5, 70 becomes 50, and 20 stays
        // 20.
        radiusOpt.value = (prfRadOpt >= 5)? Math.min(prfRadOpt, 50) : 5;
        flyTimeOpt = FLY_TIME_OPTIONS.get(prefs.getInt(FLY_KEY, 0));
    }

    //记忆按钮的选择
    private void savePrefs(Context context, Mode mode) {
        // Writes with commit, synchronously, so a later loadPrefs on the same mode sees the new
        // values at once.
        SharedPreferences prefs = context.getSharedPreferences(TAG + mode, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // indexOf compares by identity, which works because every selectable option is an element
        // of its own list.
        editor.putInt(AG_KEY, ANGLE_OPTIONS.indexOf(angleOpt));
        editor.putInt(DUR_KEY, DURATION_OPTIONS.indexOf(durationOpt));
        editor.putInt(SCL_KEY, SCALE_OPTIONS.indexOf(scaleOpt));
        editor.putInt(SPEED_KEY, SPEED_OPTIONS.indexOf(speedOpt));
        editor.putInt(ACT_KEY, FLY_DIRECTION_OPTIONS.indexOf(flyDirOpt));
        editor.putInt(CLK_KEY, ROTATION_OPTIONS.indexOf(clockOpt));
        editor.putInt(RAD_KEY, radiusOpt.value);
        editor.putInt(FLY_KEY, FLY_TIME_OPTIONS.indexOf(flyTimeOpt));
        editor.commit();
    }

    public lxDelayConfirmView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * Inflates into this view with attachToRoot, so rootView is this view itself; the slider
     * listener is set here so a completed slide reaches onConfirmed.
     */
    private void initView(Context context){
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.lx_delayconfirm_view, this, true);
        closeBtn = (lxBtn)rootView.findViewById(R.id.lxConfirmViewCloesBtn);
        titleText = (TextView)rootView.findViewById(R.id.lxConfirmViewTitleTx);
        contentText = (TextView)rootView.findViewById(R.id.lxConfirmViewTexTx);
        btnView = rootView.findViewById(R.id.lxConfirmViewBtnView);
        tipText = (TextView)rootView.findViewById(R.id.lxConfirmViewTip2Tx);
        slider = (lxConfirmSlider)rootView.findViewById(R.id.lxConfirmViewSliderView);
        closeBtn.setOnClickListener(this);
        slider.listener = this;
        closeBtn.setImages(false, R.mipmap.tipclose_nor, R.mipmap.tipclose_sel);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Only explicit pixel sizes are laid out; negative values such as MATCH_PARENT or
        // WRAP_CONTENT skip all sizing.
        if (params.width >= 0 && params.height >= 0) {
            float vW = params.width;
            float vH = params.height;
            // Vertical split: title 20%, summary 10%, buttons 22%, slider row 22.5% (0.15 x 1.5),
            // tip gets the rest. With vH 400 that is 80, 40, 88, 90 and a tip of 102.
            float titleH = vH * 0.2f;
            float titleW = titleH;
            float subH = vH * 0.1f;

            float btnViewHeight = vH * 0.22f;
            float taipViewHeight = vH * 0.15f;
            float sliderHeight = taipViewHeight * 1.5f;
            float sliderBtnWidth = vW * 0.45f;
            float sliderBtnHeight = taipViewHeight;
            float tipHeight = vH - titleH - subH - btnViewHeight - sliderHeight;

            // Side padding and body text size derive from the title height: vH 400 gives titleH 80
            // and a pad of 24 px; the cast truncates before doubling for contentW.
            float TitlePad = titleH * 0.3f;
            float contentW = vW - 2 * (int) TitlePad;
            // The close button is a titleH square in the top-right corner, and the title is inset
            // by the same width on each side so it stays centred.
            AppUtils.setViewFrame(vW - titleW, 0, titleW, titleH, closeBtn);
            AppUtils.setViewFrame(titleH, 0, vW - 2 * titleW, titleH, titleText);
            AppUtils.setViewFrame((vW - contentW) / 2, titleH, contentW, subH, contentText);
            AppUtils.setViewFrame((vW - contentW) / 2, titleH + subH, contentW, btnViewHeight, btnView);
            AppUtils.setViewFrame(0, titleH + subH + btnViewHeight, vW, tipHeight, tipText);
            // The slider is one tip-row tall and is centred vertically in its 1.5x row, e.g. a 60
            // px slider sits 15 px down in a 90 px row.
            AppUtils.setViewFrame((vW - sliderBtnWidth) / 2, titleH + subH + btnViewHeight + tipHeight + (sliderHeight - sliderBtnHeight) / 2, sliderBtnWidth, sliderBtnHeight, slider);

            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (titleH * 0.45f));
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TitlePad);
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TitlePad);

            AppUtils.setRoundBackground(0xDD000000, 1, 0xFF999999, 0.07f * vH, rootView);
            titleText.setPadding((int) TitlePad, 0, (int) TitlePad, 0);
            tipText.setPadding((int) TitlePad, 0, (int) TitlePad, 0);

            // Lays out the views show built for the current mode; with Nil nothing is created, so
            // nothing is laid out.
            switch (mode) {
                case Auto:
                    layoutScaleButtons(contentW, btnViewHeight);
                    break;
                case GoAg:
                    layoutOptionPages(contentW, btnViewHeight);
                    break;
                case Line:
                    layoutOptionPages(contentW, btnViewHeight);
                    break;
                case Round:
                    layoutOptionPages(contentW, btnViewHeight);
                    break;
                default:
                    break;
            }
        }
    }

    public lxDelayConfirmView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxDelayConfirmView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Nil is the state before show; the enum name also forms part of each preference file name.
     */
    public enum Mode {
        Nil, Auto, GoAg, Line, Round;

        public static Mode[] getAllModes() {
            // Returns a fresh array in declaration order on each call.
            return new Mode[] { Nil, Auto, GoAg, Line, Round };
        }
    }

    /**
     * Order matters: mode is set and preferences loaded before the buttons are built, so the first
     * selection shown is the saved one. removeAllViews drops the previous mode's views when the
     * panel is reused.
     */
    public void show(Mode mode, Callback callback) {
        this.mode = mode;
        loadPrefs(context, mode);
        btnView.removeAllViews();

        String title = null;
        String hint = null;
        switch (mode) {
            case Auto:
                title = context.getString(R.string.dlyRecSet_tle_auto);
                hint = context.getString(R.string.dlyRecSet_tip_auto);
                setupScaleButtons();
                break;
            case GoAg:
                title = context.getString(R.string.dlyRecSet_tle_go);
                hint = context.getString(R.string.dlyRecSet_tip_go_ag);
                // The initLayout argument picks the layoutType: 0 for GoAg, 1 for Line, 2 for
                // Round.
                initLayout(0);
                break;
            case Line:
                title = context.getString(R.string.dlyRecSet_tle_line);
                hint = context.getString(R.string.dlyRecSet_tip_line);
                initLayout(1);
                break;
            case Round:
                title = context.getString(R.string.dlyRecSet_tle_round);
                hint = context.getString(R.string.dlyRecSet_tip_round);
                initLayout(2);
                break;
            // With Nil, title and hint stay null and no buttons are created.
            default:
                break;
        }
        titleText.setText(title);
        tipText.setText(hint);
        slider.setText(context.getString(R.string.dlyRecSet_txt_slider));
        this.callback = callback;
        // Runs last so the summary uses the options just loaded and the mode just set.
        updateSummary();
    }

    /**
     * Builds the five Auto buttons in the order of SCALE_OPTIONS, then highlights the restored
     * scale, which also saves it straight back.
     */
    private void setupScaleButtons() {

        scale2xBtn = ViewFactory.addButton(context, btnView, false, "2X", -1, BTN_COLOR, clickListener);
        scale2xBtn.tagObject = SCALE_OPTIONS.get(0);
        scale3xBtn = ViewFactory.addButton(context, btnView, false, "3X", -1, BTN_COLOR, clickListener);
        scale3xBtn.tagObject = SCALE_OPTIONS.get(1);
        scale5xBtn = ViewFactory.addButton(context, btnView, false, "5X", -1, BTN_COLOR, clickListener);
        scale5xBtn.tagObject = SCALE_OPTIONS.get(2);
        scale10xBtn = ViewFactory.addButton(context, btnView, false, "10X", -1, BTN_COLOR, clickListener);
        scale10xBtn.tagObject = SCALE_OPTIONS.get(3);
        scale15xBtn = ViewFactory.addButton(context, btnView, false, "15X", -1, BTN_COLOR, clickListener);
        scale15xBtn.tagObject = SCALE_OPTIONS.get(4);
        setScaleOption(scaleOpt);
    }

    /**
     * Selection is by identity, so exactly one button is lit when the option comes from
     * SCALE_OPTIONS. Unlike the option pages, the choice is saved immediately with no OK step.
     */
    private void setScaleOption(Option option) {
        scaleOpt = option;
        scale2xBtn.setSel(option == scale2xBtn.tagObject);
        scale3xBtn.setSel(option == scale3xBtn.tagObject);
        scale5xBtn.setSel(option == scale5xBtn.tagObject);
        scale10xBtn.setSel(option == scale10xBtn.tagObject);
        scale15xBtn.setSel(option == scale15xBtn.tagObject);
        savePrefs(context, mode);
    }

    /**
     * Five equal columns across the button area with no margin, e.g. a width of 500 gives 100 px
     * buttons at x = 0, 100, 200, 300 and 400.
     */
    private void layoutScaleButtons(float width, float height) {
        float m = 0;
        float x = m;
        float y = m;
        float btnWidth = width / 5;
        float btnHeight = height;

        AppUtils.setViewFrame(x, y, btnWidth, btnHeight, scale2xBtn);
        x += btnWidth;
        AppUtils.setViewFrame(x, y, btnWidth, btnHeight, scale3xBtn);
        x += btnWidth;
        AppUtils.setViewFrame(x, y, btnWidth, btnHeight, scale5xBtn);
        x += btnWidth;
        AppUtils.setViewFrame(x, y, btnWidth, btnHeight, scale10xBtn);
        x += btnWidth;
        AppUtils.setViewFrame(x, y, btnWidth, btnHeight, scale15xBtn);

        float txtSiz = height * 0.33f;
        scale2xBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        scale3xBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        scale5xBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        scale10xBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        scale15xBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
    }

    /**
     * Field initialisers run before the constructor body, so every getter has a valid option even
     * before show; loadPrefs replaces them.
     */
    private Option angleOpt = ANGLE_OPTIONS.get(0);
    private Option durationOpt = DURATION_OPTIONS.get(0);
    private Option scaleOpt = SCALE_OPTIONS.get(0);
    private Option speedOpt = SPEED_OPTIONS.get(0);
    private Option flyDirOpt = FLY_DIRECTION_OPTIONS.get(0);
    private Option clockOpt = ROTATION_OPTIONS.get(0);
    private Option radiusOpt = RADIUS_OPTIONS.get(0);
    private Option flyTimeOpt = FLY_TIME_OPTIONS.get(0);

    private TextView angleText = null;
    private TextView durationText = null;
    private TextView playSpeedText = null;
    private TextView speedText = null;
    private TextView directionText = null;
    private TextView clockText = null;
    private TextView radiusText = null;
    private TextView flyTimeText = null;

    /**
     * 0 for GoAg, 1 for Line, 2 for Round; it decides which four labels are shown and where they
     * are placed.
     */
    private int layoutType = 0;
    /**
     * pageMain holds the option labels and pageSet the choice buttons and OK; setPageVisible keeps
     * exactly one of them visible.
     */
    private FrameLayout pageMain = null;
    private FrameLayout pageSet = null;
    private HorizontalScrollView scrollView = null;
    private FrameLayout scrollHolder = null;
    private lxImg okBtn = null;
    private lxBtnSeekBarView seekBar = null;
    /**
     * The choice buttons currently on pageSet; it is refilled by buildOptionsIn and stays empty on
     * the radius page.
     */
    private List<lxBtn> optionBtns = new ArrayList<>();

    /**
     * Builds both pages inside btnView. Each label's Integer tag (0 to 7) is the key that
     * optionClick and commitOption switch on, so tags and switch cases must stay in step.
     */
    private void initLayout(int layoutType) {

        this.layoutType = layoutType;

        pageMain = ViewFactory.addFrame(context, btnView, 0);
        pageSet = ViewFactory.addFrame(context, btnView, 0xFF202020);
        scrollView = new HorizontalScrollView(context);
        pageSet.addView(scrollView);
        scrollHolder = ViewFactory.addFrame(context, scrollView, 0x00000000);
        scrollView.setBackgroundColor(0x00000000);
        okBtn = ViewFactory.addImgBtn(context, pageSet, false, R.mipmap.delay_setok_nor, R.mipmap.delay_setok_sel, submitClick);

        // Only the duration label's colours and listener vary with layoutType; the other labels
        // always use optionClick.
        int unSelColor = (layoutType == 2) ? 0xFFFFFFFF : BTN_COLOR;
        int selColor = (layoutType == 2) ? 0xFFFFFFFF : BTN_COLOR;
        View.OnClickListener listener = (layoutType == 2) ? null : optionClick;

        angleText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        angleText.setTag(0);
        durationText = ViewFactory.addTextView(context, pageMain, null, unSelColor, selColor, 0, listener);
        durationText.setTag(1);
        playSpeedText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        playSpeedText.setTag(2);
        speedText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        speedText.setTag(3);
        directionText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        directionText.setTag(4);
        clockText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        clockText.setTag(5);
        radiusText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        radiusText.setTag(6);
        flyTimeText = ViewFactory.addTextView(context, pageMain, null, BTN_COLOR, 0xFFFFFFFF, 0, optionClick);
        flyTimeText.setTag(7);

        // Leaves four visible labels per type: 0 shows angle, duration, play speed and speed; 1
        // swaps angle for direction; 2 shows rotation, radius, fly time and play speed. These
        // match the four slots layoutOptionPages positions.
        switch (layoutType) {
            case 0:
                directionText.setVisibility(View.GONE);
                clockText.setVisibility(View.GONE);
                radiusText.setVisibility(View.GONE);
                flyTimeText.setVisibility(View.GONE);
                break;
            case 1:
                angleText.setVisibility(View.GONE);
                clockText.setVisibility(View.GONE);
                radiusText.setVisibility(View.GONE);
                flyTimeText.setVisibility(View.GONE);
                break;
            case 2:
                angleText.setVisibility(View.GONE);
                directionText.setVisibility(View.GONE);
                speedText.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Fills every label from the loaded options, including hidden ones, so switching layouts
        // later still finds text in place.
        this.setAngleOption(angleOpt);
        this.setDurationOption(durationOpt);
        this.setPlaySpeedOption(scaleOpt);
        this.setSpeedOption(speedOpt);
        this.setFlyDirOption(flyDirOpt);
        this.setClockOption(clockOpt);
        this.setRadiusOption(radiusOpt);
        this.setFlyTimeOption(flyTimeOpt);
        setPageVisible(true);
    }

    /**
     * Stores the button-area size for buildOptionsIn, which runs later on a tap. The OK button is
     * a height-sized square at the right, and the scroll area takes the rest of the width.
     */
    private void layoutOptionPages(float width, float height) {
        this.viewWidth = width;
        this.viewHeight = height;
        AppUtils.setViewFrame(0, 0, width, height, pageMain);
        AppUtils.setViewFrame(0, 0, width, height, pageSet);
        float okBtnSize = height;
        float scrollWidth = width - okBtnSize;
        AppUtils.setViewFrame(0, 0, scrollWidth, height, scrollView);
        AppUtils.setViewFrame(0, 0, -2, -2, scrollHolder);
        AppUtils.setViewFrame(width - okBtnSize, 0, okBtnSize, okBtnSize, okBtn);
        // Four equal slots, e.g. a width of 400 gives 100 px labels at x = 0, 100, 200 and 300.
        float btnWidth = width / 4;
        switch (layoutType) {
            case 0:
                AppUtils.setViewFrame(0, 0, btnWidth, height, angleText);
                AppUtils.setViewFrame(btnWidth * 1, 0, btnWidth, height, durationText);
                AppUtils.setViewFrame(btnWidth * 2, 0, btnWidth, height, playSpeedText);
                AppUtils.setViewFrame(btnWidth * 3, 0, btnWidth, height, speedText);
                break;
            case 1:
                AppUtils.setViewFrame(0, 0, btnWidth, height, directionText);
                AppUtils.setViewFrame(btnWidth * 1, 0, btnWidth, height, durationText);
                AppUtils.setViewFrame(btnWidth * 2, 0, btnWidth, height, playSpeedText);
                AppUtils.setViewFrame(btnWidth * 3, 0, btnWidth, height, speedText);
                break;
            case 2:
                AppUtils.setViewFrame(0, 0, btnWidth, height, clockText);
                AppUtils.setViewFrame(btnWidth * 1, 0, btnWidth, height, radiusText);
                AppUtils.setViewFrame(btnWidth * 2, 0, btnWidth, height, flyTimeText);
                AppUtils.setViewFrame(btnWidth * 3, 0, btnWidth, height, playSpeedText);
                break;
            default:
                break;
        }

        float txtSiz = height * 0.27f;
        angleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        playSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        directionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        clockText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        radiusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
        flyTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSiz);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only the close button is wired to this listener; it reports result 0.
        if (v == closeBtn) {
            if (callback != null) {
                callback.onResult(this, 0);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * onResult receives 0 when the panel is closed and 1 when the slider confirms.
     */
    public interface Callback {
        void onResult(lxDelayConfirmView view, int rsl);
    }

    @Override
    public void onConfirmed(lxConfirmSlider sender) {
        if (callback != null) {
            callback.onResult(this, 1);
        }
    }

    /**
     * Stay 0 until layoutOptionPages runs, so a tap before layout would build zero-sized choice
     * buttons.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;

    //主按钮点击
    private View.OnClickListener optionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label's tag selects the option list, and it is copied onto pageSet so
            // commitOption knows which setting the OK button applies to.
            if (view.getTag() instanceof Integer) {
                int page = (int) view.getTag();
                pageSet.setTag(view.getTag());
                switch (page) {
                    case 0:
                        buildOptionsIn(scrollHolder, ANGLE_OPTIONS, angleOpt, viewWidth, viewHeight);
                        break;
                    case 1:
                        buildOptionsIn(scrollHolder, DURATION_OPTIONS, durationOpt, viewWidth, viewHeight);
                        break;
                    case 2:
                        buildOptionsIn(scrollHolder, SCALE_OPTIONS, scaleOpt, viewWidth, viewHeight);
                        break;
                    case 3:
                        buildOptionsIn(scrollHolder, SPEED_OPTIONS, speedOpt, viewWidth, viewHeight);
                        break;
                    case 4:
                        buildOptionsIn(scrollHolder, FLY_DIRECTION_OPTIONS, flyDirOpt, viewWidth, viewHeight);
                        break;
                    case 5:
                        buildOptionsIn(scrollHolder, ROTATION_OPTIONS, clockOpt, viewWidth, viewHeight);
                        break;
                    case 6:
                        buildOptionsIn(scrollHolder, RADIUS_OPTIONS, radiusOpt, viewWidth, viewHeight);
                        break;
                    case 7:
                        buildOptionsIn(scrollHolder, FLY_TIME_OPTIONS, flyTimeOpt, viewWidth, viewHeight);
                        break;
                    default:
                        break;
                }
            }
        }
    };

//子按钮点击
    private View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both the OK button and the choice buttons. A choice only moves
            // the pending selection kept in okBtn's tag, while OK commits that tag.
            if (view == okBtn) {
                Object obj = okBtn.getTag();
                if (obj instanceof  Option) {
                    commitOption((Option) obj);
                }
            } else {
                Object tag = view.getTag();
                if (tag instanceof Option) {
                    Option opt = (Option) tag;
                    updateOptionSelection(opt);
                }
            }
        }
    };

    //确定按钮响应事件
    private void commitOption(Option option) {
        // If pageSet has no Integer tag, nothing is applied, but the current options are still
        // saved and the main page is restored.
        Object tag = pageSet.getTag();
        if (tag instanceof Integer) {
            switch ((int) tag) {
                case 0:
                    setAngleOption(option);
                    break;
                case 1:
                    setDurationOption(option);
                    break;
                case 2:
                    setPlaySpeedOption(option);
                    break;
                case 3:
                    setSpeedOption(option);
                    break;
                case 4:
                    setFlyDirOption(option);
                    break;
                case 5:
                    setClockOption(option);
                    break;
                case 6:
                    // For radius the option is radiusOpt itself, whose value the seek bar has
                    // already changed as it moved; this only refreshes the label.
                    setRadiusOption(option);
                    break;
                case 7:
                    this.setFlyTimeOption(option);
                    break;
                default:
                    break;
            }
        }
        // Saves only on commit, so choices on the option pages persist once OK is pressed.
        savePrefs(context, mode);
        setPageVisible(true);
        updateSummary();
    }

    /**
     * Shows the main page when visMain is true and the choice page otherwise, never both.
     */
    private void setPageVisible(boolean visMain) {
        pageMain.setVisibility(visMain ? VISIBLE : GONE);
        pageSet.setVisibility(visMain ? GONE : VISIBLE);
    }

    private void buildOptionsIn(FrameLayout holder, List<Option> options, Option option, float width, float height) {
        // Clears the previous page's buttons and the selection list, so stale buttons cannot keep
        // a selection.
        holder.removeAllViews();
        optionBtns.clear();
        if (options == RADIUS_OPTIONS) {
            // The radius page splits the area left of OK into 40% label and 60% bar: width 400 and
            // height 80 leave 320, giving a 128 px label and a 182.4 px bar (95% of 192).
            float txtW = (width - height) * 0.4f;
            float sekW = (width - height) - txtW;
            seekBar = lxBtnSeekBarView.create(context, holder, seekListener);
            seekBar.configure(null, "m", 1.0f, 0, 5, 50, 40L);
            TextView txt = ViewFactory.addTextView(context, holder, context.getString(option.textRes), -1, -1, 1, null);
            AppUtils.setViewFrame(0, 0, txtW, height, txt);
            AppUtils.setViewFrame(txtW, 0, sekW * 0.95f, height, seekBar);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.25f);
            seekBar.setValue(option.value);
        } else {
            // Divides by at most five, so longer lists overflow the scroll view and scroll: nine
            // durations in 320 px get 64 px each, 576 px in total, while three angles get about
            // 106.7 px each.
            float btnWidth = (width - height) / Math.min(options.size(), 5);
            float x = 0;
            for (Option opt : options) {
                // Uses the plain text when present, otherwise the string resource, otherwise null.
                String text = !TextUtils.isEmpty(opt.text) ? opt.text : ((opt.textRes != 0) ? context.getString(opt.textRes) : null);
                lxBtn btn = ViewFactory.addButton(context, holder, false, text, -1, BTN_COLOR, submitClick);
                btn.setTag(opt);
                AppUtils.setViewFrame(x, 0, btnWidth, height, btn);
                x += btnWidth;
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.3f);
                optionBtns.add(btn);
            }
        }
        // The pending selection starts as the current option, so pressing OK without a tap
        // re-applies it unchanged.
        okBtn.setTag(option);
        updateOptionSelection(option);
        setPageVisible(false);
    }

    /**
     * Lights only the button whose tag is this exact option object, and moves OK's pending option
     * to it only when such a button exists; on the radius page there are none, so the tag set by
     * buildOptionsIn stays.
     */
    private void updateOptionSelection(Option option) {
        for (lxBtn btn : optionBtns) {
            btn.setSel(btn.getTag() == option);
            if (btn.getSel()) {
                okBtn.setTag(option);
            }
        }
    }

    /**
     * Each set…Option stores the option and rewrites its label as a title line and a value line
     * through setLabelText.
     */
    private void setFlyDirOption(Option option) {
        flyDirOpt = option;
        setLabelText(directionText, context.getString(R.string.dlyRecSet_dirction), String.format(Locale.ENGLISH, "%s", context.getString(flyDirOpt.textRes)));
    }

    private void setAngleOption(Option option) {
        angleOpt = option;
        // The int value is widened to float and printed with no decimals, e.g. 30 shows as "30°".
        float fltAgVl = angleOpt.value;
        setLabelText(angleText, context.getString(R.string.dlyRecSet_angle), String.format(Locale.ENGLISH, "%.0f°", fltAgVl));
    }

    private void setClockOption(Option option) {
        clockOpt = option;
        setLabelText(clockText, context.getString(R.string.dlyRecSet_flyDirction), String.format(Locale.ENGLISH, "%s", context.getString(clockOpt.textRes)));
    }

    private void setDurationOption(Option option) {
        durationOpt = option;
        // Durations print in seconds, e.g. 90 shows as "90S".
        setLabelText(durationText, context.getString(R.string.dlyRecSet_videoDur), String.format(Locale.ENGLISH, "%dS", durationOpt.value));
    }

    private void setFlyTimeOption(Option option) {
        flyTimeOpt = option;
        setLabelText(flyTimeText, context.getString(R.string.dlyRecSet_flyTime), String.format(Locale.ENGLISH, "%dmin", flyTimeOpt.value / 60));
    }

    private lxBtnSeekBarView.OnActionListener seekListener = new lxBtnSeekBarView.OnActionListener() {
        // Writes the bar's value straight into the shared radiusOpt on every action, whatever t
        // is, before any OK.
        @Override
        public void onAction(lxBtnSeekBarView itm, int t) {
            radiusOpt.value = itm.getValue();
        }
    };

    private void setRadiusOption(Option option) {
        radiusOpt = option;
        // Prints the radius in metres, e.g. 20 shows as "20m".
        setLabelText(radiusText, context.getString(R.string.dlyRecSet_radius), String.format(Locale.ENGLISH, "%dm", radiusOpt.value));
    }

    /**
     * Shares scaleOpt and the SCL_KEY preference with the Auto-mode scale buttons.
     */
    private void setPlaySpeedOption(Option option) {
        scaleOpt = option;
        setLabelText(playSpeedText, context.getString(R.string.dlyRecSet_playSpeed), String.format(Locale.ENGLISH, "%dX", scaleOpt.value));
    }

    private void setSpeedOption(Option option) {
        speedOpt = option;
        float fltSpVl = speedOpt.value;
        setLabelText(speedText, context.getString(R.string.dlyRecSet_speed), String.format(Locale.ENGLISH, "%.0fm/s", fltSpVl));
    }

    /**
     * uid is the list position label (0- or 1-based per list) that getAgUid exposes. The unit of
     * value depends on the list: degrees, seconds, factor, m/s or metres. A label comes from text
     * or textRes.
     */
    private static class Option {

        int uid;
        int value;
        String text;
        int textRes;

        Option(int uid, int val, String sub, int res) {
            this.uid = uid;
            this.value = val;
            this.text = sub;
            this.textRes = res;
        }

    }

    private void setLabelText(TextView label, String key, String val) {
        if (label == null) {
            return;
        }
        // A null or empty value becomes "", so indexOf returns 0 and the second span covers the
        // whole text.
        if (TextUtils.isEmpty(val)) {
            val = "";
        }
        String fstr = String.format(Locale.ENGLISH, "%s\n%s", key, val);
        // indexOf finds the first occurrence, so if the key itself contains the value text, the
        // split point falls inside the key.
        int pos1 = fstr.indexOf(val);
        int pos2 = fstr.length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(fstr);
        // Both spans use a factor of 1, so the key and value currently render at the same size.
        ssb.setSpan(new RelativeSizeSpan(1f), 0, pos1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1f), pos1, pos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        label.setText(ssb);
    }

    /**
     * These getters read the live options: after show they hold restored or committed choices,
     * before show the first entry of each list.
     */
    public int getActVl() {
        return flyDirOpt.value;
    }
    public int getAgUid() {
        return angleOpt.uid;
    }
    public int getAgVl() {
        return angleOpt.value;
    }
    public int getClkVl() {
        return clockOpt.value;
    }
    /**
     * The value from the most recent updateSummary.
     */
    public int getDlyRecTimes() {
        return recTimes;
    }
    public int getDurVl() {
        return durationOpt.value;
    }
    public int getFlyVl() {
        return flyTimeOpt.value;
    }
    public int getRadVl() {
        return radiusOpt.value;
    }
    public int getSclVl() {
        return scaleOpt.value;
    }
    public int getSpedVl() {
        return speedOpt.value;
    }

    /**
     * Builds the summary line from the current options for the shown mode.
     */
    private void updateSummary() {

        String time = context.getString(R.string.dlyRecSet_time);
        String dist = context.getString(R.string.dlyRecSet_distance);
        String info = null;
        switch (mode) {
            case Auto:
                recTimes = 0;
                info = null;
                break;
            case GoAg:
                // GoAg and Line use duration times scale: 30 s x 5 = 150, shown as "02:30", and
                // with 2 m/s the distance is 150 x 2 = 300 m.
                recTimes = durationOpt.value * scaleOpt.value;
                int goagDistance = recTimes * speedOpt.value;
                info = String.format(Locale.ENGLISH, "%s: %02d:%02d     %s: %sm", time, recTimes / 60, recTimes % 60, dist, goagDistance);
                break;
            case Line:
                recTimes = durationOpt.value * scaleOpt.value;
                int lineDistance = recTimes * speedOpt.value;
                info = String.format(Locale.ENGLISH, "%s: %02d:%02d     %s: %sm", time, recTimes / 60, recTimes % 60, dist, lineDistance);
                break;
            case Round:
                // Round uses fly time times scale with no distance: 240 x 3 = 720, shown as
                // "12:00".
                recTimes = flyTimeOpt.value * scaleOpt.value;
                info = String.format(Locale.ENGLISH, "%s:%02d:%02d", time, recTimes / 60, recTimes % 60);
                break;
            default:
                break;
        }
        // In Auto and Nil, info is null, which clears the summary text.
        contentText.setText(info);
    }
}
