/*
 * Builds a settings-style row from stacked child views: a full-size background image, a square
 * status icon, a title, a trailing arrow or switch image, an optional right-hand text, a red count
 * badge and a one-pixel bottom line. Geometry is computed only when setLayoutParams receives
 * explicit pixel sizes. It stores the width, height and derived row height that layoutRightText
 * and setSel read later. The selected flag drives the arrow image or its rotation, the title
 * colour and, optionally, an outline around the right text. Touches are handled here, and
 * itemListener is told of a click only when the finger moved little.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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

/**
 *
 * 中心页面点击选项视图
 */
public class lxCenterItemView extends FrameLayout
{
    public static final String TAG = "lxStoreView";
    public Context context = null;
    public ImageView leftImage = null;
    public ImageView statusImage = null;
    public TextView titleText = null;
    public TextView rightText = null;
    public ImageView arrowImage = null;
    public FrameLayout bottomLine = null;
    public TextView countText = null;
    public int index = -1;
    public ItemClickListener itemListener = null;
    /**
     * Fraction of the row height used as the title's pixel text size; it is read only in
     * setLayoutParams, so setTextScl must come before the layout params are set.
     */
    public float textScale = 0.35f;
    /**
     * These sizes are filled in by setLayoutParams and stay 0 until an explicit size arrives,
     * which turns layoutRightText into a no-op.
     */
    public float rowHeight = 0;
    public float viewWidth = 0;
    public float viewHeight = 0;
    public float iconSize = 0;
    public int normalTextColor = 0xFF666666;
    public int selectedTextColor = 0xFF3EB2DB;
    /**
     * When true, setSel swaps arrowImage between the two resources below; otherwise it rotates the
     * default arrow by 90 degrees.
     */
    public boolean useSwitchImages = false;
    public int unselectedImageRes = 0;
    public int selectedImageRes = 0;
    public boolean selected = false;
    public int selectedFillColor = 0xFFFFFFFF;
    public int unselectedFillColor = 0xFF666666;
    public int unselectedLineColor = 0xFF666666;
    public int selectedLineColor = 0xFF3EB2DB;
    /**
     * When true, setSel gives rightText a rounded outline in selectedLineColor or
     * unselectedLineColor.
     */
    public boolean rightTextSelectable = false;
    public boolean enabled = true;
    /**
     * Count of ACTION_MOVE events since the last ACTION_DOWN, capped at 200; ACTION_UP treats
     * fewer than 18 as a tap.
     */
    public int pressMoves = 0;

    public interface  ItemClickListener
    {
        void onItemClick(lxCenterItemView view);
    }

    public lxCenterItemView(@NonNull Context context)
    {
        super(context);
        initViews(context);
    }

    public lxCenterItemView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public lxCenterItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Children are added in drawing order, so leftImage sits underneath as a background and the
     * bottom line is drawn last; nothing is sized here, since every frame is set later in
     * setLayoutParams.
     */
    public final void initViews(@NonNull Context context)
    {
        this.context = context;
        leftImage = new ImageView(this.context);
        addView(leftImage);
        statusImage = new ImageView(this.context);
        addView(statusImage);
        titleText = new TextView(this.context);
        addView(titleText);
        arrowImage = new ImageView(this.context);
        arrowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(arrowImage);
        rightText = new TextView(this.context);
        addView(rightText);
        countText = new TextView(this.context);
        addView(countText);
        bottomLine = new FrameLayout(this.context);
        addView(bottomLine);
        // White at low alpha, so the line shows as a faint divider.
        bottomLine.setBackgroundColor(0x30FFFFFF);

        arrowImage.setImageResource(R.mipmap.center_nexticon);

        titleText.setTextColor(this.normalTextColor);
        rightText.setTextColor(0xFF000000);
        countText.setTextColor(0xFFFFFFFF);

        titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        rightText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        countText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        titleText.setSingleLine(false);
        rightText.setSingleLine(false);
        countText.setSingleLine(true);

        // Right text and count badge start hidden; setIconTextAndRight, setRightTextVisible and
        // setCountTxtVsb reveal them.
        rightText.setVisibility(View.GONE);
        countText.setVisibility(View.GONE);
    }
    //设置文本字符串
    public void setText(String string)
    {
        titleText.setText(string);
    }
    //设置子文本
    public void setRText(String string) {
        rightText.setText(string);
        // Re-fits the right text to its new measured width; before a size is known this returns at
        // once.
        layoutRightText();
    }
    //设置是否选中
    public void setSel(boolean selected)
    {
        this.selected = selected;
        // Switch images replace the arrow drawable; without them the same arrow turns 90 degrees
        // to mark the selected state.
        if (useSwitchImages)
            arrowImage.setImageResource(selected ? selectedImageRes : unselectedImageRes);
        else
            arrowImage.setRotation(selected ? 90 : 0);
        titleText.setTextColor(this.selected ? selectedTextColor : normalTextColor);
        if (rightTextSelectable)
        {
            int lineColor = selected ? selectedLineColor : unselectedLineColor;
            // The radius is half of rowHeight, so the outline is a pill; rowHeight is 0 until
            // setLayoutParams runs, which is why that method calls setSel again at its end.
            AppUtils.setRoundBackground(lineColor, 0, 0, rowHeight / 2, rightText);
        }
    }
    //获取是否选中
    public boolean getSel()
    {
        return selected;
    }

    public boolean toggleSel()
    {
        //当前视图状态的逻辑非时，更新视图
        setSel(!selected);
        // Returns the new state, so true means the row is now selected.
        return selected;
    }

    public void setIconAndText(int resId, String str, int normalColor, int selectedColor)
    {
        // The new colours reach the title only at the next setSel or touch. The title's position
        // depends on statusImage visibility as read in setLayoutParams, so set content before the
        // layout params or set them again afterwards.
        normalTextColor = normalColor;
        selectedTextColor = selectedColor;
        //视图左图标
        statusImage.setImageResource(resId);
        //视图左视图
        titleText.setText(str);
        arrowImage.setVisibility(View.VISIBLE);
        //视图右文本视图
        rightText.setVisibility(View.GONE);
        //显示视图左图标
        statusImage.setVisibility(View.VISIBLE);
    }

    public void setTextOnly(String str, int normalColor, int selecedColor)
    {
        normalTextColor = normalColor;
        selectedTextColor = selecedColor;
        statusImage.setImageResource(0);
        titleText.setText(str);
        arrowImage.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
    }

    public void setIconTextAndRight(int iconRes, String title, String rightTxt, int normalColor, int selectedColor) {
        normalTextColor = normalColor;
        selectedTextColor = selectedColor;

        statusImage.setImageResource(iconRes);
        titleText.setText(title);
        rightText.setText(rightTxt);

        // Right text takes the arrow's place here, so layoutRightText reserves the right text's
        // width instead of viewHeight.
        arrowImage.setVisibility(View.GONE);
        rightText.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
    }
    public void setRTextGGravity(int gartag)
    {
        // Negative aligns the right text to the start, positive to the end and zero centres it;
        // all three keep vertical centring.
        int gartag1 = gartag < 0 ? Gravity.CENTER_VERTICAL | Gravity.START :
                      (gartag > 0 ? Gravity.CENTER_VERTICAL | Gravity.END :
                      Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        rightText.setGravity(gartag1);
    }
    public void setLeftImage(int resId, boolean bFitCenter)
    {
        leftImage.setImageResource(resId);
        // FIT_CENTER keeps the background image's aspect ratio; FIT_XY stretches it over the whole
        // row.
        leftImage.setScaleType(bFitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    }
    //设置是否显示子文本
    public void setRightTextVisible(boolean visible) {
        // Does not re-run layoutRightText, so the text's frame and the title padding keep their
        // old values until setRText or setLayoutParams.
        rightText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setRtextColor(int textColor)
    {
        rightText.setTextColor(textColor);
    }
    public void setEnableRtxtSel(boolean enableRtxtSel)
    {
        this.rightTextSelectable = enableRtxtSel;
    }
    //设置是否启用视图
    public void setEnable(boolean enable)
    {
        this.enabled = enable;
        // A disabled row is dimmed to 30% opacity, and onTouchEvent then declines every event.
        setAlpha(enable ? 1.0f : 0.3f);
    }

    public void setSwitchImages(int unselectedRes, int selectedRes)
    {
        this.unselectedImageRes = unselectedRes;
        this.selectedImageRes = selectedRes;
        // The arrow shows the unselected or selected resource only from the next setSel call.
        useSwitchImages = true;
        arrowImage.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.GONE);
    }

    public void setChNimgFlag(boolean chimgFlag)
    {
        useSwitchImages = chimgFlag;
    }

    /**
     * The line colours are taken unselected first, the reverse of the fill colours; only the line
     * colours are read by setSel for the right text outline.
     */
    public void setLineColors(int selectedColor, int unselectedColor, int unselectedLineColor, int selectedLineColor)
    {
        selectedFillColor = selectedColor;
        unselectedFillColor = unselectedColor;
        this.unselectedLineColor = unselectedLineColor;
        this.selectedLineColor = selectedLineColor;
    }

    public float getIdn()
    {
        // iconSize is a quarter of the height, set in setLayoutParams, and is 0 before that.
        return iconSize;
    }

    public void setCountTxt(String count)
    {
        countText.setText(count);
    }

    public void setCountTxtVsb(boolean visiable)
    {
        countText.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }

    public void setTextScl(float textScale)
    {
        this.textScale = textScale;
    }

    public void setBtmLineShow(boolean show)
    {
        //根据条件标志位设置视图对象隐藏或显示
        bottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sizes rightText and reserves room for it on the title's right edge; it returns early until
     * setLayoutParams has stored positive viewWidth, viewHeight and rowHeight.
     */
    public final void layoutRightText()
    {
        if (viewWidth <= 0 || viewHeight <= 0 || rowHeight <= 0)
            return;
        boolean showRight = rightText.getVisibility() == View.VISIBLE;
        boolean showArrow = arrowImage.getVisibility() == View.VISIBLE;
        float margin = rowHeight * 0.3f;
        // Example with h = 100: rowHeight is 70 and margin 21; a 120 px measured text gives 141,
        // which is below the minimum of 150. The right text therefore gets 150 px at x = viewWidth
        // - 150, y = 15, height 70, and the title is padded 150 on the right.
        float rightWidth = showRight ? AppUtils.measureTextWidth(rightText) + margin : 0;
        float minWidth = viewHeight * 1.5f;
        float finalWidth = showRight ? Math.max(rightWidth, minWidth) : 0;
        //用传入参数设置视图对象的大小位置关系
        AppUtils.setViewFrame(viewWidth - finalWidth, (viewHeight - rowHeight) / 2,
                finalWidth, rowHeight, rightText);

        // Without right text, the padding is viewHeight when the arrow shows, keeping the title
        // clear of the square arrow cell; otherwise it is margin / 2, which is 10 px at h = 100
        // after truncation.
        float padding = showRight ? finalWidth : (showArrow ? viewHeight : margin / 2);
        titleText.setPadding(0, 0, (int)padding, 0);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        // A negative width or height means MATCH_PARENT or WRAP_CONTENT; those are skipped, so the
        // row lays out only with exact pixel sizes.
        float w = params.width;
        float h = params.height;
        if (w < 0 || h < 0)
            return;
        viewWidth = w;
        viewHeight = h;
        //返回视图的状态
        boolean showStatus = (statusImage.getVisibility() == View.VISIBLE);
        boolean showRight = (rightText.getVisibility() == View.VISIBLE);
        //计算大小位置尺寸
        iconSize = h * 0.25f;
        // Example w = 600, h = 100 with the status icon shown: iconSize is 25 and the title starts
        // at 100 and is 600 - 100 - 100 = 400 wide, leaving the last 100 px for the arrow. With
        // the icon hidden, the title starts at 25 and is 475 wide.
        float leftIconWidth = showStatus ? h : iconSize;
        float titleLeft = leftIconWidth;
        float titleWidth = w - h - leftIconWidth;
        // The badge is half the height; at h = 100 it is 50 px square at x = 450, y = 25, just
        // left of the arrow cell.
        float countSize = h * 0.5f;
        //视图高度比例乘以常量
        rowHeight = h * 0.7f;

        //titleText的字体大小（px）设置为视图高度 * textScale
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScale);
        //rightText的字体大小设置为视图高度 * textScale * 0.85
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScale * 0.85f);
        //countText的字体大小设置为countSize * 0.5
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countSize * 0.5f);

        //用传入参数设置leftImage对象的大小位置关系
        AppUtils.setViewFrame(0, 0, w, h, leftImage);
        //用传入参数设置statusImage对象的大小位置关系
        AppUtils.setViewFrame(0, 0, h, h, statusImage);
        //用传入参数设置titleText对象的大小位置关系
        AppUtils.setViewFrame(titleLeft, 0, titleWidth, h, titleText);
        //用传入参数设置countText对象的大小位置关系
        AppUtils.setViewFrame(w - h - countSize, (h - countSize) / 2, countSize, countSize, countText);
        //用传入参数设置arrowImage对象的大小位置关系
        AppUtils.setViewFrame(w - h, 0, h, h, arrowImage);
        //用传入参数设置bottomLine对象的大小位置关系
        AppUtils.setViewFrame(iconSize, h - 1, w - (showRight ? iconSize : 2 * iconSize), 1, bottomLine);//bottomLine底线
        //设置countText的红色圆角背景
        AppUtils.setRoundBackground(0xFFFF0000, 0, 0, countSize * 0.5f, countText);

        // Runs after the fields above are stored, because both calls read viewWidth, viewHeight
        // and rowHeight; setSel then redraws the outline with the radius now known.
        layoutRightText();
        setSel(selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false lets a disabled row pass the touch on to its parent.
        if (!enabled)
            return false;
        //消息处理
        super.onTouchEvent(event);
        switch (event.getAction())
        {
            // A tap is reported when fewer than 18 moves arrived since ACTION_DOWN; either way,
            // the title returns from its pressed colour to the colour of the current state.
            case MotionEvent.ACTION_UP:
            {
                //判断移动次数小于 18
                if (pressMoves < 18)
                {
                    if (itemListener != null)
                        itemListener.onItemClick(this);
                }
                titleText.setTextColor(selected ? selectedTextColor : normalTextColor);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            {
                titleText.setTextColor(selected ? selectedTextColor : normalTextColor);
            }
            break;
            // Pressed feedback shows the opposite of the state colour, so a selected row's title
            // turns to normalTextColor while it is held.
            case MotionEvent.ACTION_DOWN:
            {
                pressMoves = 0;
                //按下时切换标题文本颜色
                titleText.setTextColor(selected ? normalTextColor : selectedTextColor);
            }
            break;
            //第一次ACTION_DOWN之后的ACTION_MOVE
            case MotionEvent.ACTION_MOVE:
            {
                //判断移动次数小于 200
                if (pressMoves < 200)
                    ++pressMoves;
            }
            break;
            default:
                break;
        }
        // Returning true keeps the later MOVE and UP events coming to this view.
        return true;
    }
}
