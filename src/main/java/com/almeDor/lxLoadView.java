/*
 * Shows a blocking loading overlay: a grey translucent backdrop, and a white rounded panel with a
 * rotating icon above a message of up to six lines. show sets the message and listener, optionally
 * schedules hideRunnable on a Handler, and brings the view to the front. hideRunnable calls hide
 * and then notifies the HideListener, so only an automatic timeout reaches the listener; a direct
 * hide does not. Layout runs both from setLayoutParams and from onSizeChanged.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import unnamed.AppUtils;

// loadV:
public class lxLoadView extends FrameLayout {
    public static final String TAG = "lxLoadView";
    public Context context = null;

    // 监听器
    public interface HideListener {
        void onHide(lxLoadView view);
    }

    public FrameLayout container = null;
    public ImageView icon = null;
    public TextView messageView = null;
    public HideListener listener = null;
    public boolean showing = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the view, so
     * hideRunnable runs on that thread.
     */
    public Handler handler = new Handler();
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            if (listener != null) {
                listener.onHide(lxLoadView.this);
            }
        }
    };

    public lxLoadView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxLoadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxLoadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Cancels any pending auto-hide, so an earlier timeout cannot fire later and call the
     * listener. It also clears the message.
     */
    public void hide() {
        showing = false;
        handler.removeCallbacks(hideRunnable);
        setText(null);
        setVisibility(GONE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width >= 0 && params.height >= 0) layoutFrames(params.width, params.height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrames(w, h);
    }

    private void layoutFrames(float w, float h) {

        // For example, 1000x2000 gives a panel of 700x490 and topH 140. The icon is 98 high at y
        // 42 and the message runs from y 140 for 350 px at 39.2 px text. Both are inset by 28 on
        // each side.
        float size = Math.min(w, h) * 0.7f;
        float panelH = size * 0.7f;
        float topH = panelH / 3.5f;
        float iconSize = topH * 0.7f;
        float space = topH * 0.2f;
        AppUtils.setViewFrame((w - size) / 2, (h - panelH) / 2, size, panelH, container);
        AppUtils.setViewFrame(space, topH - iconSize, size - space * 2, iconSize, icon);
        AppUtils.setViewFrame(space, topH, size - space * 2, panelH - topH, messageView);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topH * 0.28f);
        AppUtils.setRoundBackground(Color.WHITE, 0, 0, topH * 0.3f, container);
    }

    public final void initView(@NonNull Context context) {
        this.context = context;

        // The backdrop is translucent grey. setClickable below makes the overlay take touches, so
        // views behind it do not receive them while it is shown.
        setBackgroundColor(0x80666666);

        addView(container = new FrameLayout(this.context));
        container.addView(icon = new ImageView(this.context));
        icon.setImageResource(R.mipmap.loading_icon);

        container.addView(messageView = new TextView(this.context));
        messageView.setGravity(Gravity.CENTER);
        messageView.setMaxLines(6);

        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        setClickable(true);

        // 创建旋转动画
        Animation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(0);

        icon.setAnimation(rotateAnimation);

        setVisibility(GONE);
    }

    public void setText(String text) {
        messageView.setText(text);
    }

    /**
     * 显示加载框
     *
     * @param message    消息
     * @param time       自动隐藏的延时(毫秒), 小于等于0则不自动隐藏
     * @param hideListen 隐藏完毕之后的监听器
     */
    public void show(String message, long time, HideListener hideListen) {

        // 先删除再显示:
        showing = true;
        setText(message);
        icon.setVisibility(VISIBLE);
        this.listener = hideListen;
        // Any pending timeout is removed first, so calling show again restarts the timer. A time
        // of 0 or less leaves the overlay up until hide is called.
        handler.removeCallbacks(hideRunnable);
        if (time > 0) handler.postDelayed(hideRunnable, time);

        // 显示自己:
        bringToFront();
        setVisibility(VISIBLE);
    }
}
