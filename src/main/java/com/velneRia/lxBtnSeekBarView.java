/*
 * Builds a value stepper from a minus button, an lxSlider and a plus button laid out in one row,
 * with a value label drawn across the top third. Button touches go through onTouch: a quick tap
 * changes the value by step, while holding a button past longPressDelay starts a RepeatThread.
 * That thread posts value changes back to the UI thread until the button is released. Value
 * changes from setValue and from the slider callback end in updateText, which formats value times
 * scale with the configured prefix, suffix and decimals. A single OnActionListener receives the
 * slider's value or the codes 3 for a tap and 4, 5 and 6 for repeat start, step and end.
 */
package com.velneRia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppUtils;

public class lxBtnSeekBarView extends FrameLayout implements lxSlider.ValueListener, View.OnTouchListener{
    public static final String TAG = "lxBtnSeekBarView";

    /**
     * Receives every event of the view; the what argument carries either the slider's reported
     * value or one of the fixed codes 3 to 6 sent by the button and repeat logic.
     */
    public interface  OnActionListener {
        void onAction(lxBtnSeekBarView  view, int what);
    };

    public OnActionListener listener = null;

    public Context context = null;

    public lxImg addBtn = null;
    public lxImg subBtn = null;
    public lxSlider slider = null;
    public TextView valueText= null;

    public String prefix = null;
    public String suffix = null;

    /**
     * Display multiplier: updateText shows the slider value times scale, so scale 0.1 turns a raw
     * 25 into 2.5.
     */
    public float scale = 1;
    /**
     * Number of digits after the decimal point in the label; 0 to 5 each pick a fixed format, and
     * any other value falls back to the six digits of a plain %f.
     */
    public int   decimals=0;
    /**
     * Amount a short tap adds or removes; long-press repeats ignore it and move by 1 + repeatStep
     * instead.
     */
    public int   step=1;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the view; it only schedules longPressRunnable.
     */
    public final Handler handler = new Handler();
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN, capped at 200; below 18 at release
     * counts as a short tap, and longPressRunnable forces 200 so a release after a long press does
     * not also apply a tap step.
     */
    public int pressTicks = 0;

    // 配置项：长按触发延迟与连发添加间隔（毫秒）
    public long longPressDelay = 1000; // 长按判定阈值（ms）
    public long repeatInterval = 100;  // 连发触发频率/间隔（ms）
    // 按下方向，0: 无按下, 正: 加号按下, 负: 减号按下
    public int pressDirection = 0;
    /**
     * Checked first in onTouch; when false every button touch is ignored.
     */
    public boolean touchEnabled = true;

    /**
     * Fires longPressDelay ms after ACTION_DOWN unless ACTION_UP or ACTION_CANCEL removed it
     * first.
     */
    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            pressTicks = 200;
            startRepeat();
        }
    };

    /**
     * Builds the view, attaches the listener and adds it to root, so root must not be null;
     * children are only placed once the caller gives layout params with explicit sizes.
     */
    public static lxBtnSeekBarView create(@NonNull Context context, ViewGroup root,OnActionListener listener) {
        lxBtnSeekBarView lxBtnSeekBarView = new lxBtnSeekBarView(context);

        lxBtnSeekBarView.listener = listener;
        root.addView(lxBtnSeekBarView);
        return lxBtnSeekBarView;
    }

    public lxBtnSeekBarView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxBtnSeekBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxBtnSeekBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Refreshes the label before forwarding, so a listener reading valueText or getValue already
     * sees the new value.
     */
    @Override
    public void onSliderEvent(lxSlider view, int percentage) {
        updateText();
        if(listener != null) {
            listener.onAction(this,percentage);
        }
    }

    /**
     * Adds an lxImg child with no padding, its normal and selected images, and this view as touch
     * listener so the press logic in onTouch runs for it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final lxImg createButton(int backgroundNormal,int backgroundSelect) {
        lxImg ret = new lxImg(context);

        addView(ret);
        ret.setPadding(0,0,0,0);
        ret.setImages(false, backgroundNormal, backgroundSelect);
        ret.setOnTouchListener(this);
        return ret;
    }

    /**
     * Negative align gives start-aligned, vertically centred text, positive gives end-aligned,
     * zero centres both ways; text is grey and limited to one line.
     */
    public final TextView createTextView(String text, int align){
        TextView ret = new TextView(context);
        addView(ret);

        ret.setText(text);
        ret.setGravity(align<0?Gravity.START | Gravity.CENTER_VERTICAL :(align>0?Gravity.END|Gravity.CENTER_VERTICAL:Gravity.CENTER));
        ret.setTextColor(0xff999999);
        ret.setMaxLines(1);
        return  ret;
    }

    /**
     * Children are added as minus, plus, slider, label; FrameLayout draws later children on top,
     * so the label overlays the row. updateText runs last because it needs the slider and
     * valueText to exist.
     */
    public final void init(@NonNull Context context) {
        this.context = context;
        addBtn = createButton(R.mipmap.sl_addbtn_nor,R.mipmap.sl_addbtn_sel);
        subBtn = createButton(R.mipmap.sl_subbtn_nor,R.mipmap.sl_subbtn_sel);
        slider = createSlider(this.context,this);
        valueText = createTextView(null,0);
        updateText();
    }

    /**
     * Widens the slider value to double and casts to int, dropping any fractional part toward
     * zero; tap and repeat arithmetic works on this integer.
     */
    public int getValue(){return (int) (double) (slider.getValue());}
    /**
     * Unlike updateText, this scales the raw slider value rather than the truncated integer.
     */
    public float getValuef(){
        return (slider.getValue())* scale;
    }

    /**
     * Registers this view as the slider's listener before attaching it to root, so onSliderEvent
     * receives its events.
     */
    public final lxSlider createSlider(@NonNull Context context, FrameLayout root) {
        lxSlider ret = new lxSlider(context);
        ret.listener = this;
        root.addView(ret);

        return ret;
    }

    /**
     * Sets label format, repeat speed and slider range in one call; step is left unchanged and
     * configure itself does not call updateText, so new prefix and decimals show at the next
     * refresh.
     */
    public void configure(String prefix, String suffix,float scale, int decimals, int min, int max, long repeatInterval){
        this.prefix  = prefix;
        this.suffix  = suffix;
        this.scale = scale;
        this.decimals = decimals;
        this.repeatInterval = repeatInterval;

        updateSliderRange(min, max);
    }

    public void updateSliderRange(int min, int max){
        slider.setRange(min,max);
    }
    /**
     * Like configure, this does not itself redraw the label.
     */
    public void setPrefixAndRange(String prefix, int min, int max){
        this.prefix  = prefix;
        updateSliderRange(min, max);
    }

    /**
     * Lays out children only when both sizes are explicit pixel values; MATCH_PARENT and
     * WRAP_CONTENT are negative and make it return after storing the params.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        float width = layoutParams.width;
        float height = layoutParams.height;

        if(width < 0 || height < 0) {
            return;
        }

        final float vGap = 0;
        final float hGap = 0;


        // The label takes the top third of the height, while each button is a square as tall as
        // the whole view.
        float textHeight = height/3;
        float sliderHeight = height;


        // For width 600 and height 100: minus at x 0, slider at x 100 with width 400, plus at x
        // 500, all 100 tall; a view narrower than twice its height gives a negative slider width.
        float sliderWidth = width-sliderHeight*2;

        AppUtils.setViewFrame(0, vGap, width, textHeight,valueText);

        AppUtils.setViewFrame(0 +0, vGap, sliderHeight, sliderHeight, subBtn);
        AppUtils.setViewFrame(0 + sliderHeight+hGap, vGap, sliderWidth, sliderHeight, slider);
        AppUtils.setViewFrame(0 + sliderHeight + sliderWidth-hGap, vGap, sliderHeight, sliderHeight, addBtn);

        // Text size is 80% of the label band, about 26.7 px for height 100, and side padding equal
        // to the height keeps the text between the two buttons.
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textHeight*4/5);
        valueText.setPadding((int) sliderHeight,0,(int)(sliderHeight),0);
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setSwQjBgColor(int color){
        slider.setSwQjBgColor(color);
    }

    /**
     * Detaches or reattaches this view as the buttons' touch listener and toggles the slider, then
     * clears pressDirection and stops any repeat so a held button cannot keep changing the value;
     * touchEnabled is not changed here.
     */
    public void setTouchEnable(boolean enable){
        addBtn.setThouchEnable(enable);
        subBtn.setThouchEnable(enable);
        addBtn.setOnTouchListener(enable?this:null);
        subBtn.setOnTouchListener(enable?this:null);


        slider.setEnable(enable);

        pressDirection = 0;
        stopRepeat();
    }

    /**
     * Passes the value to the slider and refreshes the label; this method sends no listener event
     * itself, which is why onTouch and RepeatThread call onAction after it.
     */
    public void setValue(int v){
        slider.setValue(v);
        updateText();
    }

    /**
     * Stops any previous thread first so at most one RepeatThread runs, then starts a fresh one;
     * in this view it is called only from longPressRunnable.
     */
    public final void startRepeat(){
        stopRepeat();
        if(repeatThread  == null){
            repeatThread = new RepeatThread();
            repeatThread.start();
        }
    }

    /**
     * Signals the thread through its volatile cancelled flag and an interrupt, then drops the
     * reference; the thread leaves its loop on its own and still sends code 6.
     */
    public final void stopRepeat(){
        if(repeatThread != null){
            repeatThread.cancelled = true;
            repeatThread.interrupt();
            repeatThread = null;
        }
    }

    /**
     * Sends 4, then every repeatInterval ms posts a value change, and sends 6 once cancelled;
     * codes 4 and 6 come on this worker thread, 5 on the UI thread. repeatStep is whole seconds of
     * holding, so at 2.5 s each step moves the value by 1 + 2 = 3.
     */
    public class RepeatThread extends Thread {
        public volatile boolean cancelled = false;
        public long lastRepeatTime = 0;
        public long startTime = 0;
        public int repeatStep = 1;
        @Override
        public void run() {
            if(listener != null) {
                listener.onAction(lxBtnSeekBarView.this,4);
            }

            while(!cancelled) {
                long tick = System.currentTimeMillis();
                // startTime is fixed on the first pass, and because lastRepeatTime starts at 0 the
                // first step fires immediately.
                if(startTime == 0) {
                    startTime = tick;
                }

                long timeout = tick - lastRepeatTime;

                if(timeout > repeatInterval) {
                    lastRepeatTime = tick;
                    repeatStep = (int) ((tick - startTime)/1000);


                    // setValue touches views, so the change runs through View.post; pressDirection
                    // is read when the runnable runs, so a release in between makes it return
                    // without sending code 5.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(pressDirection > 0) {
                                lxBtnSeekBarView.this.setValue(lxBtnSeekBarView.this.getValue() + 1 + repeatStep);
                            } else if(pressDirection < 0) {
                                lxBtnSeekBarView.this.setValue(lxBtnSeekBarView.this.getValue() - 1 - repeatStep);
                            } else {
                                return;
                            }
                            if (listener != null) {
                                listener.onAction(lxBtnSeekBarView.this, 5);
                            }
                        }
                    });
                }
            }

            if(listener != null) {
                listener.onAction(lxBtnSeekBarView.this,6);
            }
        }
    }
    public RepeatThread repeatThread = null;

    /**
     * Formats the truncated value times scale: value 25, scale 0.1, decimals 1, prefix "H" and
     * suffix "m" show "H:2.5m"; a null prefix drops the colon too, and a null suffix adds nothing.
     */
    public final void updateText(){
        float newv = ((float)getValue())* scale;

        String prefix = this.prefix==null?"":(this.prefix+":");
        String suffix = this.suffix == null?"":this.suffix;
        // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale.
        switch (decimals) {
            case 0:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.0f%s",prefix,newv,suffix));
                break;
            case 1:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.1f%s",prefix,newv,suffix));
                break;
            case 2:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.2f%s",prefix,newv,suffix));
                break;
            case 3:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.3f%s",prefix,newv,suffix));
                break;
            case 4:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.4f%s",prefix,newv,suffix));
                break;
            case 5:
                valueText.setText(String.format(Locale.ENGLISH,"%s%.5f%s",prefix,newv,suffix));
                break;
            default:
                valueText.setText(String.format(Locale.ENGLISH,"%s%f%s",prefix,newv,suffix));
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every path returns false, so the button's own onTouchEvent still receives each event.
        if(!touchEnabled){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 持续按压计数，用于区分短按和长按
                if(pressTicks < 200) {
                    pressTicks++;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from intercepting the gesture while a button is held; ACTION_UP
                // and ACTION_CANCEL release it again.
                getParent().requestDisallowInterceptTouchEvent(true);
                pressTicks = 0;
                // 启动长按检测并记录按下的方向
                if(pressDirection == 0) {
                    // Only the first button held sets a direction; pressing the other button
                    // meanwhile neither changes it nor schedules a second long press.
                    pressDirection = v == subBtn ? -1 : (v == addBtn ? 1 : 0);
                    handler.postDelayed(longPressRunnable, longPressDelay);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending long press means a cancel before longPressDelay never
                // starts a repeat; the direction is cleared only when the cancelled button set it
                // or none is set, so another finger's cancel leaves a held repeat running.
                handler.removeCallbacks(longPressRunnable);
                // 取消时清理对应方向的长按状态
                if((pressDirection < 0 && v == subBtn) || (pressDirection > 0 && v == addBtn) || pressDirection == 0) {
                    pressDirection = 0;
                    stopRepeat();
                }

                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                // 抬手时取消尚未触发的长按检测
                handler.removeCallbacks(longPressRunnable);
                // 抬手时清理对应方向的长按状态
                if((pressDirection < 0 && v == subBtn) || (pressDirection > 0 && v == addBtn) || pressDirection == 0) {
                    pressDirection = 0;
                    stopRepeat();
                }
                // 短按：按步长调整（基于 pressTicks 区分）
                if(pressTicks < 18) {
                    // With step 3 and value 10 a tap on plus sets 13 and on minus 7, then code 3
                    // is sent; a touch on any other view breaks out before the event.
                    if(v == addBtn) {
                        setValue(getValue() + step);
                    } else if(v == subBtn) {
                        setValue(getValue() - step);
                    } else {
                        break;
                    }
                    if(listener != null) {
                        listener.onAction(this,3);
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        String tip = String.format(Locale.ENGLISH,"onTouch: %d  %d",pressTicks,event.getAction());
        return false;
    }
}
