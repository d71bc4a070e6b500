/*
 * Shows a greeting line, a horizontally scrolling row of BtnItem cards and a next button with a
 * trailing icon, all placed by code from the sizes given in setLayoutParams. Items are added with
 * addItem and found again by id for title and description changes, with the items list locked in
 * those methods. layoutViews reads the stored width and height, so changes to topOfsty or
 * maxShowCount appear only at the next setLayoutParams. Taps on selected items and on the next
 * button reach CenterTopListener as actions 1 and 0.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.IconSpan;
import unnamed.ViewFactory;

/**
 * 中央顶部视图
 * 显示多个操作按钮项，支持下一步按钮和问候语
 */
public class lxCenterTopView extends FrameLayout implements View.OnClickListener, BtnItem.OnItemTapListener {
    // 日志标识
    public static final String TAG = "lxCenterTopView";

    /**
     * 中央顶部视图回调接口
     */
    public interface CenterTopListener{
        /**
         * 操作回调
         * @param view 视图
         * @param actionId 操作ID（0=下一步按钮点击，1=按钮项点击）
         * @param itemId 按钮项ID
         */
        void onAction(lxCenterTopView view, int actionId, int itemId);
    };
    // 回调监听器
    public CenterTopListener listener = null;

    // 上下文
    public Context context = null;
    // 问候文字视图
    public TextView hiText = null;
    // 滚动视图（水平滚动）
    public HorizontalScrollView scrollView;
    // 项容器
    public FrameLayout itemContainer = null;
    // 下一步按钮
    public Button nextBtn;
    // 按钮项列表
    public final List<BtnItem> items = new ArrayList<>();
    // 视图宽度
    public float width = 0;
    // 视图高度
    public float height = 0;

    /**
     * 构造函数
     * @param context 上下文
     */
    public lxCenterTopView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     */
    public lxCenterTopView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     * @param defStyleAttr 默认样式属性
     */
    public lxCenterTopView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 项点击回调
     * @param item 点击的按钮项
     */
    @Override
    public void onTap(BtnItem item) {
        // Only items added with selected true have this view as tap listener, so only they report
        // action 1, carrying the id given to addItem.
        if(listener != null) {
            listener.onAction(this,1,item.unusedInt);
        }
    }

    /**
     * 顶部文字框结构
     * 定义顶部文字区域
     */
    public static class TopTxtFrame{
        public float left;
        public float top;
        public float right;
        public float bottom;
    }
    // 顶部文字区域
    public final TopTxtFrame topTxtFrame = new TopTxtFrame();
    // 最大显示项数
    public int  maxShowCount = 3;
    // 顶部偏移
    public float  topOfsty = 0;
    // 下一步按钮文字
    public String nextText = null;

    /**
     * 添加按钮项
     * @param image 图标资源
     * @param title 标题
     * @param desc 描述
     * @param selected 是否选中
     * @param id 项ID
     */
    public void addItem(int image, String title,String desc, boolean selected, int id) {
        // Items are appended in call order and laid out left to right in that order, but only by
        // layoutViews, so an item added after the last setLayoutParams is not sized until the next
        // one. Duplicate ids are accepted, yet the id lookups below only reach the first match.
        synchronized (items) {
            BtnItem item = new BtnItem(context);
            item.setItem(image, title, desc, selected);
            item.unusedInt = id;
            if(selected) {
                item.listener = this;
            }
            itemContainer.addView(item);
            items.add(item);
        }
    }

    /**
     * 设置项标题
     * @param id 项ID
     * @param text 新标题
     */
    public void setItemTitle(int id, String text) {
        // Changes the first item with a matching id; with no match nothing happens.
        synchronized (items) {
            for (BtnItem item : items) {
                if (item.unusedInt == id) {
                    item.title.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * 设置项描述
     * @param id 项ID
     * @param text 新描述
     */
    public void setItemDesc(int id, String text) {
        // Same lookup as setItemTitle, acting on the subtitle.
        synchronized (items) {
            for (BtnItem item : items) {
                if (item.unusedInt == id) {
                    item.subtitle.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * 获取下一步按钮显示状态
     * @return true=显示，false=隐藏
     */
    public boolean getShowNextBtn() {
        return nextBtn.getVisibility() == VISIBLE;
    }

    /**
     * 设置下一步按钮显示状态
     * @param show true=显示，false=隐藏
     */
    public void setShowNextBtn(boolean show) {
        nextBtn.setVisibility(show?VISIBLE:GONE);
    }

    /**
     * 获取顶部文字区域
     * @return 顶部文字区域对象
     */
    public TopTxtFrame getTopTxtFrame() {return topTxtFrame;}

    /**
     * 点击事件处理
     * @param v 被点击的视图
     */
    @Override
    public void onClick(View v) {
        // Only the next button reports here, with 0 for both the action and the item id.
        if(v == nextBtn && listener != null) {
            listener.onAction(this,0, 0);
        }
    }

    /**
     * 设置问候文字
     * @param name 用户名
     */
    public void setHiText(String name){
        // A null name shows as "Hi~null" through string concatenation.
        hiText.setText("Hi~" + name);
    }

    /**
     * 设置问候文字显示状态
     * @param show true=显示，false=隐藏
     */
    public void setHiTextShow(boolean show){
        hiText.setVisibility(show?VISIBLE:GONE);
    }

    /**
     * 初始化视图
     * @param context 上下文
     */
    public void init(@NonNull Context context) {
        // Every child is built on the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        // 创建问候文字视图
        hiText = ViewFactory.addTextView(this.context, this, null, 0xffffffff, -1, null);
        // 创建水平滚动视图
        addView(scrollView = new HorizontalScrollView(this.context));
        // 创建项容器
        scrollView.addView(itemContainer = new FrameLayout(this.context));

        // 创建下一步按钮（透明背景，白色/红色文字）
        nextBtn = ViewFactory.addButton(this.context, this, null, 0xffffffff, this);
        AppUtils.setTextColorSelector(this.context, nextBtn, Color.WHITE,0xffff0000);
        nextBtn.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 更新下一步按钮布局
     * 在布局改变时重新计算下一步按钮的位置和大小
     */
    public final void updateNextBtn() {
        // Returns early until setLayoutParams has stored positive sizes, so setNextText before
        // layout only stores the text and layoutViews applies it later.
        final float width = this.width;
        final float height = this.height;

        if(width <= 0 || height <= 0) {
            return;
        }

        // 计算下一步按钮高度（视图高度的13%）
        float nextBtnHeight = height * 0.13f;

        // 设置下一步按钮文字（末尾字符替换为下一步图标）
        String text = (nextText == null ? "" : nextText) + "1";
        // A placeholder character is appended and then covered by the icon span, so the icon
        // always follows the text; with null nextText the button shows only the icon.
        SpannableString ss = new SpannableString(text);
        // The icon is decoded and scaled to a square of the button height on every call.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.next);
        // 缩放下一步图标
        Bitmap resizeBitmap = IconSpan.scaleBitmap(bitmap, (int) nextBtnHeight, (int) nextBtnHeight);
        int len = text.length();
        IconSpan imgSpan = new IconSpan(context,resizeBitmap);
        ss.setSpan(imgSpan,len-1,len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Text and size must be set before the width is measured: text width plus one button
        // height for the icon plus 10 px. For height 300 the button is 39 tall, flush right, at y
        // 241.5.
        nextBtn.setText(ss);

        // 设置下一步按钮文字大小（高度的35%）
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,nextBtnHeight*0.35f);

        // 计算下一步按钮宽度
        float nextBtnWidth = AppUtils.measureTextWidth(nextBtn) + nextBtnHeight + 10;

        // 设置下一步按钮位置和大小（右下角）
        AppUtils.setViewFrame(width-nextBtnWidth,height-nextBtnHeight-nextBtnHeight*0.5f, nextBtnWidth,
                nextBtnHeight,nextBtn);

        Objects.toString(nextBtn.getText());
    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // Stores the sizes that layoutViews and updateNextBtn read, and layout follows at once.
        width = layoutParams.width;
        height = layoutParams.height;

        layoutViews();
    }

    /**
     * 布局子视图
     * 计算并设置滚动视图、问候文字、下一步按钮和各个按钮项的位置和大小
     */
    public final void layoutViews() {
        // For width 900, height 300, topOfsty 0 and maxShowCount 3: greeting band 39 tall, gap
        // 19.5, items from y 39 and 202.5 tall, ending where the next button starts at y 241.5;
        // each 300 px slot holds a 280.5 px card offset by 9.75.
        final float width = this.width;
        final float height = this.height;

        // 计算问候文字高度
        float hiTextHeight = height*0.13f;
        // 计算边距
        float gap = hiTextHeight*0.5f;

        // 放置滚动视图
        AppUtils.setViewFrame(0,0,width,height, scrollView);
        // 放置问候文字
        AppUtils.setViewFrame(gap,topOfsty,width-gap*2,hiTextHeight, hiText);

        // 设置问候文字大小
        hiText.setTextSize(TypedValue.COMPLEX_UNIT_PX,hiTextHeight*0.5f);

        // 更新下一步按钮
        updateNextBtn();

        // 计算按钮项起始Y坐标
        float pndingY = topOfsty+hiTextHeight;
        // 计算按钮项高度
        float itemHeight = height - topOfsty - hiTextHeight*2.5f;
        // 计算按钮项宽度（考虑最大显示项数）
        float itemWidth = width/(maxShowCount);
        // 起始X坐标
        float pndingX = 0;
        // 遍历所有按钮项并放置
        for(BtnItem item : items) {
            AppLog.info(TAG, "onUpdataUi:%.0f %.0f %d   %f  %f", width, height, items.size(), itemWidth-gap, pndingX);
            AppUtils.setViewFrame( pndingX+gap*0.5f, pndingY, itemWidth-gap, itemHeight,item);
            // Cards beyond maxShowCount continue past the view's width inside the horizontal
            // scroll view; in the example above the fourth starts at x 909.75.
            pndingX += itemWidth;
        }
    }

    /**
     * 设置最大显示项数
     * @param showCount 最大显示项数
     */
    public void setMaxShowCount(int showCount) {
        // Clamped to at least 1 because layoutViews divides the width by it; it takes effect at
        // the next layout.
        maxShowCount = Math.max(showCount,1);
    }

    /**
     * 设置顶部偏移
     * @param top 顶部偏移值
     */
    public void setTopOfsty(float top) {
        // Not applied until the next setLayoutParams.
        this.topOfsty = top;
    }

    /**
     * 设置下一步按钮文字
     * @param text 下一步按钮文字
     */
    public void setNextText(String text) {
        // Rebuilds the button text at once if sizes are already known.
        nextText = text;
        updateNextBtn();
    }

}
