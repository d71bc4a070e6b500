/*
 * Shows a calibration guide panel inflated from a layout: an image on top, two lines of tip text
 * and a close button in the corner. init inflates the layout into this view and looks up its
 * children, setContent fills them, and setLayoutParams places them as fractions of the given
 * height. A close-button click reaches CalibrationCallback as action 0.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxBtn;
import com.mjx.holystone.R;

import unnamed.AppUtils;

/**
 * 校准视图
 * 显示校准操作指引，包含顶部图片、提示文字和关闭按钮
 */
public class lxCalibrationView extends FrameLayout implements View.OnClickListener {
    // 日志标识
    public static final String TAG = "lxCalibrationView";

    /**
     * 校准视图回调接口
     */
    public interface CalibrationCallback {
        /**
         * 操作回调
         * @param view 校准视图
         * @param actionId 操作ID（0=关闭）
         */
        void onAction(lxCalibrationView view, int actionId);
    }

    // 回调监听器
    public CalibrationCallback callback = null;
    // 上下文
    public Context context = null;
    // 根视图（加载的布局）
    public View rootView = null;
    // 顶部图片视图（显示校准指引图）
    public ImageView topImage = null;
    // 关闭按钮
    public lxBtn closeBtn = null;
    // 第一行说明文字
    public TextView tip1 = null;
    // 第二行说明文字
    public TextView tip2 = null;

    /**
     * 构造函数
     * @param context 上下文
     */
    public lxCalibrationView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     */
    public lxCalibrationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     * @param defStyleAttr 默认样式属性
     */
    public lxCalibrationView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 设置内容
     * @param topImgaeSrc 顶部图片资源
     * @param tip1 第一行说明文字
     * @param tip2 第二行说明文字
     */
    public void setContent(int topImgaeSrc, String tip1, String tip2) {
        // Each call replaces the image and both texts; it relies on init having found the child
        // views, which every constructor runs.
        topImage.setImageResource(topImgaeSrc);
        this.tip1.setText(tip1);
        this.tip2.setText(tip2);
    }

    /**
     * 设置内容并指定回调
     * @param topImgaeSrc 顶部图片资源
     * @param tip1 第一行说明文字
     * @param tip2 第二行说明文字
     * @param cb 回调监听器
     */
    public void setContentWithCallback(int topImgaeSrc, String tip1, String tip2, CalibrationCallback cb) {
        topImage.setImageResource(topImgaeSrc);
        this.tip1.setText(tip1);
        this.tip2.setText(tip2);
        // Replaces any earlier callback, exactly as setCallback does.
        callback = cb;
    }

    /**
     * 初始化视图
     * @param context 上下文
     */
    public final void init(Context context) {
        // With attachToRoot true the inflater returns this view itself, so rootView is this panel
        // and the round background set in setLayoutParams paints the whole panel.
        this.context = context;
        // 加载布局
        rootView = LayoutInflater.from(context).inflate(R.layout.lx_calibration_view,this,true);
        // 查找顶部图片视图
        topImage = (ImageView) rootView.findViewById(R.id.lxCalibrationViewTopImg);
        // 查找关闭按钮
        closeBtn = (lxBtn) rootView.findViewById(R.id.lxCalibrationViewCloesBtn);
        // 查找第一行提示文字视图
        tip1 = (TextView) rootView.findViewById(R.id.lxCalibrationViewTip1);
        // 查找第二行提示文字视图
        tip2 = (TextView) rootView.findViewById(R.id.lxCalibrationViewTip2);

        // 关闭按钮点击事件
        closeBtn.setOnClickListener(this);
        // 设置关闭按钮图片状态
        closeBtn.setImages(false, R.mipmap.tipclose_nor,R.mipmap.tipclose_sel);
    }

    /**
     * 点击事件处理
     * @param view 被点击的视图
     */
    @Override
    public void onClick(View view) {
        // Only the close button's id produces action 0, and the click is dropped when no callback
        // is set.
        int id = view.getId();
        // 关闭按钮点击
        if(id == R.id.lxCalibrationViewCloesBtn) {
            if(callback != null) {
                callback.onAction(this,0);
            }
        }
    }

    /**
     * 设置回调监听器
     * @param cb 回调监听器
     */
    public void setCallback(CalibrationCallback cb) {
        callback = cb;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // For height 200: gaps of 20 above and below, image 80 tall at y 20, text band of 80 split
        // into tip1 24 tall at y 100 and tip2 56 tall at y 124, and a 40 px close button at the
        // top right overlapping the image by 20; both tips use 24 * 0.65 = 15.6 px text.
        float width = layoutParams.width;
        float height = layoutParams.height;

        // Explicit pixel sizes are required; the negative MATCH_PARENT and WRAP_CONTENT values
        // skip the layout.
        if(width < 0 || height < 0) {
            return;
        }

        // 垂直间距为高度的10%
        final float vGap = height*0.1f;

        // 图片区域高度
        float imgPad = height*0.4f;
        // 提示文字区域高度
        float tipTextPad = height-vGap*2 - imgPad;
        // 关闭按钮尺寸
        float closeBtnPad = height*0.2f;
        // 第一行提示文字高度
        float tipPad = tipTextPad*0.3f;

        // 放置关闭按钮（右上角）
        AppUtils.setViewFrame(width-closeBtnPad,0,closeBtnPad,closeBtnPad,closeBtn);
        // 放置顶部图片
        AppUtils.setViewFrame(0,vGap,width,imgPad,topImage);
        // 放置第一行提示文字
        AppUtils.setViewFrame(0,vGap+imgPad,width,tipPad,tip1);
        // 放置第二行提示文字
        AppUtils.setViewFrame(0,vGap+imgPad+tipPad,width,tipTextPad-tipPad,tip2);
        // 设置提示文字大小
        tip1.setTextSize(TypedValue.COMPLEX_UNIT_PX,tipPad*0.65f);
        tip2.setTextSize(TypedValue.COMPLEX_UNIT_PX,tipPad*0.65f);

        // 设置背景（半透明黑色 + 浅灰色描边）
        AppUtils.setRoundBackground(0xdd000000,1,0xff999999,height*0.07f,rootView);

        // 设置提示文字内边距
        tip1.setPadding((int) (tipPad/2),0,(int)(tipPad/2),0);
        // Both tips get the same side padding, half of tipPad, which is 12 px for height 200.
        tip2.setPadding((int)(tipPad/2),0,(int)(tipPad/2),0);
    }
}
