/*
 * A slide-to-confirm control: the user drags a square thumb along a rounded track, a fill view
 * grows behind it, and releasing near the far end snaps the thumb to the maximum and notifies
 * OnConfirmListener. setLayoutParams derives every size from the explicit track width and height.
 * setValue then turns the current value into the thumb's x position and the fill's width. Touch
 * handling starts a drag only when the press lands on the thumb, converts each move into a value
 * through setOfsetX, and on release either confirms or springs back to the minimum.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;

public class lxConfirmSlider extends FrameLayout {
    public static final String TAG = "lx2bSlider";
    public Context context = null;
    public View rootView = null;
    public View bgView = null;
    public View qjView = null;
    public TextView thumbText = null; //滑块
    public TextView textView = null;  //左右间显示的内容文本
    public ImageView iconView = null; //右侧图标
    public OnConfirmListener listener = null;
    /**
     * Track, inner-frame and thumb sizes stay 0 until setLayoutParams gets a non-negative width
     * and height. A value set before then only shows once layout reruns setValue.
     */
    public float trackWidth = 0;   //轨道长度
    public float trackHeight = 0; //轨道高度
    public float innerWidth = 0;
    public float innerHeight = 0;
    public float thumbSize = 0;   //滑块尺寸
    public float maxValue = 100;  //滑块最大值
    public float minValue = 0;    //滑块最小值
    /**
     * Kept within [minValue, maxValue] with its fraction dropped, because every write goes through
     * setValue.
     */
    public float value = 0;       //滑块当前值
    public boolean enabled = true;//是否可用
    /**
     * True only between an ACTION_DOWN that landed on the thumb and the next UP or CANCEL. MOVE
     * events are ignored while it is false.
     */
    public boolean dragging = false;//是否拖动中

    public lxConfirmSlider(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxConfirmSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxConfirmSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(@NonNull Context context) {
        this.context = context;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.lx_confirm_slder, this, true);
        this.bgView = this.rootView.findViewById(R.id.lxConfirmSliderBg);
        this.qjView = this.rootView.findViewById(R.id.lxConfirmSliderQj);
        this.thumbText = this.rootView.findViewById(R.id.lxConfirmSliderTh);
        this.iconView = this.rootView.findViewById(R.id.lxConfirmSliderImg);
        this.textView = this.rootView.findViewById(R.id.lxConfirmSliderText);
        this.thumbText.setText(null);
    }

    public boolean isSliderEnabled() { return this.enabled; }

    public void setText(String text) {
        this.textView.setText(text);
    }

    /**
     * The two arguments may come in either order, since the smaller one becomes minValue.
     * Re-applying the current value clamps it into the new range and moves the thumb.
     */
    public void setRange(float max, float min) {  //设置最大值、最小值
        this.minValue = Math.min(max, min);
        this.maxValue = Math.max(max, min);
        this.setValue(this.value);
    }

    public float getPercent(){ //获取滑行百分比
        // Fraction of the range covered, 0 at minValue and 1 at maxValue; for example, range
        // 0..100 with value 40 gives 0.4.
        return (this.value - this.minValue) / (this.maxValue - this.minValue);
    }

    public void setValue(float value) {  //设置当前值
        // Clamping first keeps the thumb from leaving the track.
        if (value <= this.minValue) { value = this.minValue; }
        else if (value >= this.maxValue) { value = this.maxValue; }

        this.value = (int) value; //取整数
        float minX = 0;  //最小值对应X坐标
        float maxX = trackWidth - this.thumbSize; //滑块移动范围为0 -> trackWidth - thumbSize

        // Maps the value linearly onto the thumb's left edge. With track 300, thumb 60, range
        // 0..100 and value 50, valueX = 0.5 × 240 = 120.
        float valueX = minX + ((this.value - this.minValue) / (this.maxValue - this.minValue)) * (maxX - minX);
        thumbText.setX(valueX);

        float x = (trackWidth - this.innerWidth) / 2;
        // The fill starts at the inner frame's inset and ends 5 px short of the thumb's right
        // edge, so its end stays under the thumb. In the example above (height 60, inset 1.2) it
        // is 120 + 60 − 5 = 175 wide.
        AppUtils.setViewFrame(x, (trackHeight - this.innerHeight) / 2, valueX + this.thumbSize - 5, this.innerHeight, this.qjView);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so FrameLayout still sees every event. A slider that is disabled then
        // returns false, so it does not receive the rest of a gesture that starts while it is
        // disabled.
        super.onTouchEvent(event);
        if (!this.enabled) { return false; }

        boolean result = true;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //判断是否按在滑块上，按在滑块上才处理该消息
                float thumbWidth = thumbText.getWidth();  //滑块宽度
                float centerX = thumbText.getX() + thumbWidth / 2.0f;
                float halfSize = thumbWidth * 0.5f;
                // centerX ± halfSize is just the thumb's current span, from its x to x + width. A
                // press anywhere else on the track never starts a drag.
                this.dragging = x >= centerX - halfSize && x <= centerX + halfSize;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragging) { this.setOfsetX(x); }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    this.dragging = false;
                    // Only UP confirms; a cancelled drag springs back. Because of the int
                    // truncation, a 0..100 range needs a value of 97 or more, since 96 gives
                    // exactly 0.96.
                    if (event.getAction() == MotionEvent.ACTION_UP && getPercent() > 0.96f) {
                        // Snapping to the end before notifying means the listener sees a full
                        // slider.
                        this.setValue(this.maxValue); //确认设置
                        //触发监听事件
                        if (this.listener != null) {
                            this.listener.onConfirmed(this);
                        }
                    }
                    else { this.setValue(this.minValue); }
                }
                break;
            default:
                break;
        }
        // While the slider is enabled, every event is reported as handled, even a press that
        // missed the thumb.
        return result;
    }

    private void setOfsetX(float x) { //设置滑动触摸点的偏移值
        float tw = thumbText.getWidth();
        // The finger is treated as the thumb's centre, which can range from half a thumb width to
        // trackWidth minus half a thumb width. maxX works out to the same value as ofx2.
        float ofx1 = tw / 2;  //滑块中心X最小坐标位置
        float ofx2 = (trackWidth - tw) + tw / 2;  //滑块中心X坐标最大位置
        float maxX = ofx1 + (ofx2 - ofx1);//滑块中心X坐标范围：ofx1 --> maxX
        if (x <= ofx1) {
            x = ofx1;
        }
        else if (x >= maxX) {
            x = maxX;
        }
        //X坐标0-->1.0f的比例
        float percent = (x - ofx1) / (maxX - ofx1);
        float value = this.minValue + percent * (this.maxValue - this.minValue);
        this.setValue(value);
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
        this.setAlpha(this.enabled ? 1.0f : 0.3f);
        this.setClickable(this.enabled);
    }

    public void setQjColor(int color) { //设置滑行区颜色
        // Half the inner height gives fully rounded ends; before layout innerHeight is 0, so the
        // corners are square. setLayoutParams repaints the track, fill and thumb with its own
        // colours, so these colour setters must be called after it.
        float radius = this.innerHeight / 2; //左右圆角半径
        AppUtils.setRoundBackground(color, 0, 0, radius, this.qjView);
    }

    public void setBgColor(int color) {
        float radius = this.innerHeight / 2; //左右圆角半径
        AppUtils.setRoundBackground(color, 0, 0, radius, this.bgView);
    }

    public void setThColor(int color) { //设置滑块的颜色
        // The radius of half the track height matches the square thumb, whose side equals that
        // height.
        AppUtils.setRoundBackground(color, 0, 0, this.trackHeight / 2, this.thumbText);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are the MATCH_PARENT and WRAP_CONTENT constants, which carry no pixel
        // size, so geometry is only computed for explicit sizes.
        if (params.width < 0 || params.height < 0) { return; }
        this.trackWidth = params.width; //轨道长度
        this.trackHeight = params.height; //轨道高度
        float size = params.height;
        // For height 60 the icon is 24 high and about 26.5 wide, keeping the image's 42:38 aspect.
        float iconHeight = size * 0.4f; //图片高度缩放系数
        float iconWidth = iconHeight * 42 / 38; //原图大小：42x38
        // The icon sits in a slot 1.4 icon widths wide, and qjSpace is the 0.2-icon-width margin
        // on each side, about 5.3 for height 60.
        float qjSpace = (iconWidth * 1.4f - iconWidth) / 2; //滑块留出空间
        // A 2% inset per side: height 60 gives 2.4, so a 300 track has a 297.6 × 57.6 inner frame,
        // offset 1.2 each way.
        float cxSpace = size * 0.02f * 2;
        this.thumbSize = size; //滑块尺寸、正方形
        this.innerWidth = this.trackWidth - cxSpace; //内框宽度；
        this.innerHeight = this.trackHeight - cxSpace; //内框高度
        float leftSpace = (this.trackWidth - this.innerWidth) / 2;//左右空隙
        float topSpace = (this.trackHeight - this.innerHeight) / 2;//上下空间

        AppUtils.setViewFrame(leftSpace, topSpace, this.innerWidth, this.innerHeight, this.bgView);
        AppUtils.setViewFrame(leftSpace, topSpace, this.innerWidth, this.innerHeight, this.qjView);
        AppUtils.setViewFrame(0, 0, size, size, this.thumbText);
        //右边按钮居中、图片缩放对齐
        float posX = trackWidth - (iconWidth * 1.4f) + qjSpace;
        AppUtils.setViewFrame(posX, (size - iconHeight) / 2, iconWidth, iconHeight, this.iconView);
        posX = qjSpace + this.thumbSize;
        //剩余区域中居中对齐，视图均匀分配的
        AppUtils.setViewFrame(posX, 0, this.trackWidth - posX -(iconWidth * 1.4f), size, this.textView);

        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.25f);
        this.thumbText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.30f);
        //设置背景与滑块样式
        int bgcolor = AppUtils.getColorCompat(this.context, R.color.colorSliderBg);
        AppUtils.setRoundBackground(bgcolor, 0, 0, this.innerHeight / 2.0f, this.bgView);
        int qjcolor = AppUtils.getColorCompat(this.context, R.color.colorSliderQj1);
        AppUtils.setRoundBackground(qjcolor, 0, 0, this.innerHeight / 2.0f, this.qjView);
        AppUtils.setRoundBackground(Color.WHITE, 0, 0, size / 2.0f, this.thumbText);
        // Repositions the thumb and fill now that the sizes are known.
        this.setValue(this.value);
    }

    //滑行确认监听器
    public interface OnConfirmListener {
        /**
         * Called only on an ACTION_UP past the threshold, after the value has been set to
         * maxValue.
         */
        void onConfirmed(@NonNull lxConfirmSlider sender);
    }
}
