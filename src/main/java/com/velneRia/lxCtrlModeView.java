/*
 * A selectable mode tile with a title, a thin separator line and an icon. Its rounded background
 * switches between normalColor and selectedColor with the selected flag. setLayoutParams sizes the
 * parts relative to a 340-unit-high design and then calls setSel, because the corner radius
 * depends on the height; setColors calls setSel too. Touches count MOVE events to tell a tap from
 * a drag. A tap notifies OnModeClickListener without changing the selection, which callers set
 * through setSel.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;

public class lxCtrlModeView extends FrameLayout {
    public static final String TAG = "lxCtrlModeView";
    public Context context = null;
    public FrameLayout mainLayout = null;
    public TextView titleView = null;
    public View lineView = null;
    public ImageView iconView = null;
    public OnModeClickListener listener = null;
    public float viewWidth = 100;
    public float viewHeight = 100;
    public int normalColor = 0xff393a3a;   //灰色背景
    public int selectedColor = 0xff4a801f; //绿色背景
    public boolean selected = false;  //是否选中
    public boolean enabled = true;   //是否可用
    /**
     * Number of MOVE events since the last DOWN, capped at 200. UP treats fewer than 18 as a tap.
     */
    public int pressCount = 0;

    public lxCtrlModeView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxCtrlModeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxCtrlModeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(@NonNull Context context) {
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.lx_ctrlmode_view, this, true);
        this.mainLayout = root.findViewById(R.id.lxCtrlModeViewMain);
        this.titleView = root.findViewById(R.id.lxCtrlModeViewTitle);
        this.lineView = root.findViewById(R.id.lxCtrlModeViewLine);
        this.iconView = root.findViewById(R.id.lxCtrlModeViewImg);
    }

    public boolean isModeEnabled() { return this.enabled; }

    public boolean isModeSelected() { return this.selected; }

    public void setTitleAndIcon(int icon, String text) {
        this.titleView.setText(text);
        this.iconView.setImageResource(icon);
    }

    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.setSel(this.selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // A disabled tile still reports every event as handled, but it neither dims nor fires the
        // listener.
        if (!this.enabled) { return true; }
        boolean result = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressCount = 0;
                // Dims while pressed; both UP and CANCEL restore full opacity.
                this.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.pressCount < 200) {
                    this.pressCount++;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_UP:
                // The tap test counts events only, not distance, so a short slide with fewer than
                // 18 moves still counts as a click.
                if (this.pressCount < 18) { //触发事件
                    if (this.listener != null) {
                        this.listener.onClicked(this);
                    }
                }
                this.setAlpha(1.0f);
                break;
        }
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            result = true;
        }
        return result;
    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
        // Only the enabled flag and opacity change here; clickability is left as it is.
        this.setAlpha(this.enabled ? 1.0f : 0.3f);
    }

    public void setImageFit(boolean fit) {
        this.iconView.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        this.viewWidth = params.width;
        this.viewHeight = params.height;
        // Negative sizes are layout constants with no pixel value, so the child layout is skipped
        // for them.
        if (this.viewWidth < 0 || this.viewHeight < 0) { return; }

        float th1 = 40.0f * this.viewHeight / 340; //标题高度
        float th2 = 2.0f;
        //标题文本与行
        AppUtils.setViewFrame(0, 0, this.viewWidth, th1, this.titleView);
        AppUtils.setViewFrame(0, 0 + th1, this.viewWidth, th2, this.lineView);
        float ofy = 0 + th1 + th2 / 2;
        AppUtils.setViewFrame(0, ofy, this.viewWidth, this.viewHeight - ofy, this.iconView);
        //设置标题的字体大小
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, th1 * 0.6f);
        this.setSel(this.selected);
    }

    //设置选中效果，背景在边角上设置，因此跟窗口大小直接关系
    public void setSel(boolean selected) { //设置选择效果，调整背景颜色
        this.selected = selected;
        // The corner radius scales as 21/340 of the height, 21 for a 340 tile. This is why setSel
        // must rerun after each resize.
        float radius = 21.0f * this.viewHeight / 340;
        int bkcolor = this.selected ? this.selectedColor : this.normalColor;
        AppUtils.setRoundBackground(bkcolor, 2, 0xffb2b2b2, radius, this.mainLayout);
    }

    public interface OnModeClickListener {
        void onClicked(@NonNull lxCtrlModeView sender);
    }
}
