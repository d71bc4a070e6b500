/*
 * A confirmation panel that stacks a top image, two tip lines, an embedded lxConfirmSlider, set
 * and cancel buttons, and a bottom text strip. One OnActionListener receives every outcome: 0 from
 * close or cancel, 1 when the slider confirms, and 2 from the set button. The show methods fill in
 * content and decide whether the set button is visible. setLayoutParams then sizes every part in
 * proportion to the panel, picks the button arrangement from that visibility, stores width and
 * bottomHeight, and uses them to lay out the bottom row and rebuild the icon text. Content that
 * affects layout therefore takes full effect only on the next setLayoutParams call with concrete
 * sizes.
 */
package com.velneRia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.IconSpan;

public class lxConfirmView extends FrameLayout implements View.OnClickListener, lxConfirmSlider.OnConfirmListener {
    public static final String LOG_TAG = "lxConfirmView";
    public Context context = null;
    public View rootView = null;
    public ImageView topImage = null;
    public lxBtn closeButton = null; //关闭操作
    public TextView tip1 = null; //第一行提示
    public TextView tip2 = null; //第二行提示
    public lxConfirmSlider slider = null; //滑动条
    public TextView setButton = null; //设置按钮
    public TextView cancelButton = null; //取消按钮
    public FrameLayout bottomLayout = null; //底部提示布局区域
    public TextView bottomText = null;
    public TextView bottomLeftText = null;  //底部按钮区域的左边文本
    public ImageView bottomImage = null;  //底部按钮区域的图片
    public TextView bottomRightText = null;  //底部按钮区域的右边文本

    /**
     * Receives all panel results. show leaves it unchanged, while showWithCallback, showWithSpan
     * and setCallback replace it.
     */
    public OnActionListener callback = null;

    /**
     * Panel width and bottom-strip height come from the last setLayoutParams call with concrete
     * sizes, and are 0 before that. layoutBottomRow reads both.
     */
    public float width = 0;
    public float bottomHeight = 0;

    /**
     * Inputs for updateIconSpan: an icon resource plus the texts placed before and after it (TAG
     * and subtitle). An iconRes of 0 leaves the bottom text alone.
     */
    public int iconRes = 0;
    public String TAG = null;
    public String subtitle = null;

    public lxConfirmView(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public lxConfirmView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public lxConfirmView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public final void init(Context context) {
        this.context = context;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.lx_confirm_view, this, true);
        this.topImage = this.rootView.findViewById(R.id.lxConfirmViewTopImg);
        this.closeButton = this.rootView.findViewById(R.id.lxConfirmViewCloesBtn);
        this.tip1 = this.rootView.findViewById(R.id.lxConfirmViewTip1);
        this.tip2 = this.rootView.findViewById(R.id.lxConfirmViewTip2);
        this.slider = this.rootView.findViewById(R.id.lxConfirmViewSliderView);
        this.setButton = this.rootView.findViewById(R.id.lxConfirmViewSetBtn);
        this.cancelButton = this.rootView.findViewById(R.id.lxConfirmViewCancelBtn);
        this.bottomLayout = this.rootView.findViewById(R.id.lxConfirmViewBtomView);
        this.bottomText = this.rootView.findViewById(R.id.lxConfirmViewBtomText);
        this.bottomLeftText = this.rootView.findViewById(R.id.lxConfirmViewBtomViewTextL);
        this.bottomImage = this.rootView.findViewById(R.id.lxConfirmViewBtomViewImg);
        this.bottomRightText = this.rootView.findViewById(R.id.lxConfirmViewBtomViewTextR);
        //设置事件监听器
        this.closeButton.setOnClickListener(this);
        this.setButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // Routes slider confirmations to onConfirmed, which reports action 1.
        this.slider.listener = this;

        this.closeButton.setImages(false,
                R.mipmap.tipclose_nor,
                R.mipmap.tipclose_sel);
    }

    public void show(int icon,
                           String tipString1,
                           String tipString2,
                           String subText,
                           String leftText,
                           String rightText,
                           int iconResID) {
        this.topImage.setImageResource(icon);
        this.tip1.setText(tipString1);
        this.tip2.setText(tipString2);
        this.slider.setText(subText);

        // With the set button gone, the next layout centres the cancel button on its own.
        this.setButton.setVisibility(GONE); //显示设置表现不可见
        if (iconResID != 0) {
            this.bottomImage.setImageResource(iconResID);
        }
        this.bottomImage.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomLeftText.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomRightText.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomLeftText.setText(leftText);
        this.bottomRightText.setText(rightText);
        // The bottom row views are visible only for this layout pass with the new texts, and are
        // hidden again right after. The stored values below are what updateIconSpan turns into
        // bottomText on the next setLayoutParams.
        this.layoutBottomRow(); //重新布局

        this.bottomImage.setVisibility(GONE);
        this.bottomLeftText.setVisibility(GONE);
        this.bottomRightText.setVisibility(GONE);
        // With iconResID 0, updateIconSpan does nothing, so bottomText keeps its previous content.
        this.iconRes = iconResID;
        this.TAG = leftText;
        this.subtitle = rightText;
    }

    /**
     * Same steps as show, except that the callback is also replaced.
     */
    public void showWithCallback(int icon,
                      String tipString1,
                      String tipString2,
                      String subText,
                      String leftText,
                      String rightText,
                      int iconResID,
                      OnActionListener callback){
        this.topImage.setImageResource(icon);
        this.tip1.setText(tipString1);
        this.tip2.setText(tipString2);
        this.slider.setText(subText);
        this.callback = callback;

        this.setButton.setVisibility(GONE); //显示设置表现不可见
        if (iconResID != 0) {
            this.bottomImage.setImageResource(iconResID);
        }
        this.bottomImage.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomLeftText.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomRightText.setVisibility(iconResID != 0 ? VISIBLE : GONE);
        this.bottomLeftText.setText(leftText);
        this.bottomRightText.setText(rightText);
        this.layoutBottomRow(); //重新布局

        this.bottomImage.setVisibility(GONE);
        this.bottomLeftText.setVisibility(GONE);
        this.bottomRightText.setVisibility(GONE);
        this.iconRes = iconResID;
        this.TAG = leftText;
        this.subtitle = rightText;
    }

    public void showWithSpan(int iconRes,
                             String tip1,
                             SpannableString tip2,
                             String subText,
                             SpannableString bottomText,
                             OnActionListener callback) {
        this.topImage.setImageResource(iconRes);
        this.tip1.setText(tip1);
        this.tip2.setText(tip2);
        this.slider.setText(subText);
        this.callback = callback;

        // A visible set button makes the next layout place it beside cancel instead of centring
        // cancel alone.
        this.setButton.setVisibility(VISIBLE);
        this.bottomImage.setVisibility(View.GONE);
        this.bottomLeftText.setVisibility(View.GONE);
        this.bottomRightText.setVisibility(View.GONE);
        // Clearing iconRes stops updateIconSpan from overwriting the spanned bottom text passed in
        // here.
        this.iconRes = 0;
        this.TAG = null;
        this.subtitle = null;
        this.bottomText.setText(bottomText);
    }

    /**
     * Places the left text, a square image bh wide, and the right text across the strip, adding
     * half of the spare width to each text frame. For example, width 400, height 40 and text
     * widths 100 and 80 leave 180 spare: the left frame is 0..190, the image 190..230 and the
     * right frame 230..400.
     */
    public final void layoutBottomRow() {
        //首先获取各个部分的测量宽度值
        float lw = AppUtils.measureTextWidth(this.bottomLeftText);
        float rw = AppUtils.measureTextWidth(this.bottomRightText);
        float bh = this.bottomHeight;
        //中间1.0x高度的图片
        float ssw = (this.width - lw - rw - bh) / 2;

        lw += ssw;
        rw = lw + bh;
        AppUtils.setViewFrame(0, 0, lw, this.bottomHeight, this.bottomLeftText);
        AppUtils.setViewFrame(0 + lw, 0, bh, this.bottomHeight, this.bottomImage);
        AppUtils.setViewFrame(0 + rw, 0, this.width - rw, this.bottomHeight, this.bottomRightText);
    }

    public final void updateIconSpan(float height) {
        if (this.iconRes != 0) {
            // Builds "left*right" and later swaps the asterisk for the icon. A null text formats
            // as "null". An asterisk inside the left text would take the icon instead, because
            // indexOf finds the first one.
            String content = String.format(Locale.ENGLISH, "%s*%s", this.TAG, this.subtitle);
            int selStart = content.indexOf("*");
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), this.iconRes);
            // The icon is scaled to a square whose side is the given height.
            bitmap = IconSpan.scaleBitmap(bitmap, (int) height, (int) height);
            IconSpan span = new IconSpan(this.context, bitmap);
            SpannableString spannable = new SpannableString(content);
            // The span covers exactly the one placeholder character.
            spannable.setSpan(span, selStart, selStart + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            this.bottomText.setText(spannable);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lxConfirmViewCloesBtn:
            // Close and cancel both report 0.
            case R.id.lxConfirmViewCancelBtn: //关闭信息
                if (this.callback != null) {
                    this.callback.onAction(this, 0); //0：关闭
                }
                break;
            case R.id.lxConfirmViewSetBtn: //设置信息
                if (this.callback != null) {
                    this.callback.onAction(this, 2); //2：修改设置
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfirmed(lxConfirmSlider sender) { //滑行确认
        if (this.callback != null) {
            this.callback.onAction(this, 1);
        }
    }

    public void setCallback(OnActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are MATCH_PARENT or WRAP_CONTENT, which have no pixel value, so nothing
        // is laid out for them.
        if (params.width < 0 || params.height < 0) { return; }
        float width = params.width;
        float height = params.height;
        float radius = 0.07f;  //圆角半径

        // The top image, the tip lines and the slider-and-button band each take bh (28% of
        // height), and the bottom strip th gets the remaining 16%. For a 600 × 500 panel: bh 140,
        // close button 100 square, bottom strip 80, lineH 42.
        float bh = height * 0.28f; //各个部分的高度，顶部、滑块、底部
        float th = height;
        float th1 = th * 0.2f;

        th -= (bh + bh * 2);
        float margin = bh * 0.1f;
        float boder = 0.15f * bh;
        float lineH = bh * 0.3f; //提示行与按钮的高度
        //设置信息显示字体大小，底部文本使用本次布局的底部高度
        float textSize = th * 0.5f;
        this.tip1.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineH * 0.65f);
        this.tip2.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineH * 0.65f);
        this.bottomLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.bottomRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        float w = lineH * 0.7f;
        this.setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, w);
        this.cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, w);
        this.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineH * 0.5f);
        //设置图片，底部向上微调，去除可能存的拼接重叠空隙
        AppUtils.setViewFrame(0, 0 - margin, width, bh, this.topImage);
        float ofy = bh + 0;
        // Tips are pulled up by margin plus border (35 in the example), so tip1 spans 105..147 and
        // tip2 spans 147..280, overlapping the lower part of the top image.
        margin += boder;
        AppUtils.setViewFrame(width - th1, 0, th1, th1, this.closeButton);
        AppUtils.setViewFrame(0, ofy - margin, width, lineH, this.tip1);
        ofy += lineH;
        AppUtils.setViewFrame(0, ofy - margin, width, bh - lineH + margin, this.tip2);
        ofy += bh - lineH;
        //滑块区域，占宽度的0.5比
        w = width * 0.5f;
        // The slider is centred at half the panel width just below the tips; in the example it
        // sits at x 150, y 284.2, sized 300 × 72.8.
        AppUtils.setViewFrame((width - w) / 2, bh * 0.03f + ofy, w, bh * 0.52f, this.slider);
        //确认与取消按钮布局设置，主要按两种情况考虑
        float tip3y;
        if (this.setButton.getVisibility() == View.GONE) { //隐藏设置按钮，取消按钮位于中央
            tip3y = ofy + bh;
            w = width * 0.2f;
            // Cancel alone is 20% wide, centred, with its bottom edge 5 px above tip3y; in the
            // example it spans y 373..415.
            AppUtils.setViewFrame((width - w) / 2, tip3y - lineH - 5, w, lineH, this.cancelButton);
        }
        else { //设置按钮宽度按文本测量，与取消按钮居中排列
            // Measured after its text size was set above, so the button gets the text width plus
            // lineH.
            w = AppUtils.measureTextWidth(this.setButton);
            float offset = w + lineH;
            if (offset < lineH) { offset = lineH; }
            // Centres the pair with a gap of exactly lineH: set spans offsetX..offsetX + offset,
            // and cancel ends at width − offsetX.
            float offsetX = (width - offset - width * 0.2f - lineH) / 2;
            tip3y = ofy + bh;
            w = tip3y - lineH - 5;
            AppUtils.setViewFrame(offsetX, w, offset, lineH, this.setButton);
            AppUtils.setViewFrame(width - offsetX - width * 0.2f, w, width * 0.2f, lineH, this.cancelButton);
        }
        // bottomText and bottomLayout share the strip starting at tip3y, which in the example is
        // 420..500, the panel's bottom edge.
        AppUtils.setViewFrame(0, tip3y, width, th, this.bottomText);
        AppUtils.setViewFrame(0, tip3y, width, th, this.bottomLayout);

        // Stored before layoutBottomRow and updateIconSpan, which read these fields.
        this.width = width;
        this.bottomHeight = th;
        //背景与按钮文本
        AppUtils.setRoundBackground(0xdd000000, 1, 0xff999999, radius * height, this.rootView);
        AppUtils.setRoundBackground(0x00000000, 2, 0xff22ad38, lineH * 0.3f, this.setButton);
        AppUtils.setRoundBackground(0x00000000, 2, 0xff22ad38, lineH * 0.3f, this.cancelButton);
        //设置文本的左右空隙地距离
        int padding = (int) (lineH / 2);
        int padding2 = (int) (this.bottomHeight * 0.1f);
        this.tip1.setPadding(padding, 0, padding, 0);
        this.tip2.setPadding(padding, 0, padding, 0);
        this.bottomImage.setPadding(padding2, padding2, padding2, padding2);
        this.layoutBottomRow();
        // The icon is half the bottom strip's height, 40 in the example.
        this.updateIconSpan(this.bottomHeight * 0.5f);
    }

    /**
     * Alternative sizing in which bh is 30% of height. The set button is fixed at twice cancel's
     * 20% width, and offsetX = (width − 3.5·cancelW)/2 leaves a 0.5·cancelW gap between the two
     * buttons. Unlike setLayoutParams, it leaves the set button's text size and outline unchanged
     * and does not rebuild the icon text.
     */
    public void setLayoutParams1(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) { return; }
        float width = params.width;
        float height = params.height;
        float radius = 0.07f;  //圆角半径

        float bh = height * 0.3f; //各个部分的高度，顶部、滑块、底部
        float th = height;
        float th1 = th * 0.2f;

        // The bottom strip gets the remaining 10%; height 500 gives bh 150 and th 50.
        th -= (bh + bh * 2);
        float lineH = bh * 0.3f; //提示行与按钮的高度
        float margin = bh * 0.1f;
        //设置图片，底部向上微调，去除可能存的拼接重叠空隙
        AppUtils.setViewFrame(0, 0 - margin, width, bh, this.topImage);
        float ofy = bh + 0;
        margin += 0.15f * bh;
        AppUtils.setViewFrame(width - th1, 0, th1, th1, this.closeButton);
        AppUtils.setViewFrame(0, ofy - margin, width, lineH, this.tip1);
        ofy += lineH;
        AppUtils.setViewFrame(0, ofy - margin, width, bh - lineH + margin, this.tip2);
        ofy += bh - lineH;
        //滑块区域，占宽度的0.5比
        float w = width * 0.5f;
        AppUtils.setViewFrame((width - w) / 2, bh * 0.03f + ofy, w, bh * 0.52f, this.slider);
        float cancelW = width * 0.2f;
        //确认与取消按钮布局设置，主要按两种情况考虑
        float tip3y;
        if (this.setButton.getVisibility() == View.GONE) { //隐藏设置按钮，取消按钮位于中央
            tip3y = ofy + bh;
            AppUtils.setViewFrame((width - cancelW) / 2, tip3y - lineH - 5, cancelW, lineH, this.cancelButton);
        }
        else { //前置按钮、后置按钮之间间隔0.5x的宽度
            float offsetX = (width - 3.5f * cancelW) / 2;
            tip3y = ofy + bh;
            float btnY = tip3y - lineH - 5;
            AppUtils.setViewFrame(offsetX, btnY, cancelW * 2, lineH, this.setButton);
            AppUtils.setViewFrame(width - offsetX - cancelW, btnY, cancelW, lineH, this.cancelButton);
        }
        AppUtils.setViewFrame(0, tip3y, width, th, this.bottomText);
        AppUtils.setViewFrame(0, tip3y, width, th, this.bottomLayout);

        this.width = width;
        this.bottomHeight = th;
        //设置信息显示字体大小
        this.tip1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.65f * lineH);
        this.tip2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.65f * lineH);
        this.bottomLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.bottomHeight * 0.5f);
        this.bottomRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.bottomHeight * 0.5f);

        this.cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f * lineH);
        // Here bottomText size follows the strip height rather than lineH.
        this.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, th * 0.5f);
        //背景与按钮文本
        AppUtils.setRoundBackground(0xdd000000, 1, 0xff999999, radius * height, this.rootView);
        AppUtils.setRoundBackground(0x00000000, 2, 0xff22ad38, lineH * 0.3f, this.cancelButton);
        //设置文本的左右空隙地距离
        int padding = (int) (lineH / 2);
        int padding2 = (int) (this.bottomHeight * 0.1f);
        this.tip1.setPadding(padding, 0, padding, 0);
        this.tip2.setPadding(padding, 0, padding, 0);
        this.bottomImage.setPadding(padding2, padding2, padding2, padding2);
        this.layoutBottomRow();
    }

    public interface OnActionListener {
        /**
         * what is 0 for close or cancel, 1 for slider confirmed, and 2 for the set button.
         */
        void onAction(@NonNull lxConfirmView sender, int what);
    }
}
