/*
 * Shows an icon with optional text from an inflated layout and switches between a list of icons by
 * state. setTextWithIcons and setIcons fill the state list and select state 0, and setState swaps
 * the icon and the text color. layoutContents centres the icon when there is no text, or places it
 * left of centre with the text to its right. Layout uses the size stored by setLayoutParams, so
 * setText, setTextScl and setIndScl reposition only once that size is known.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

public class lxTextImg extends FrameLayout {
    public static final String TAG = "lxTextImg";

    public Context context = null;
    public View mainView = null;
    public ImageView iconView = null;
    public TextView textView = null;

    /**
     * Icon resource ids in state order. Index 0 is the state drawn with red text.
     */
    public final List<Integer> iconStates = new ArrayList<>();

    /**
     * -1 until setLayoutParams stores an exact size. layoutContents skips while either is
     * negative.
     */
    public float viewWidth = -1.0f;
    public float viewHeight = -1.0f;
    public float iconSize = 0.0f;
    public float textHeight = 0.0f;
    /**
     * Text size as a share of iconSize.
     */
    public float textScale = 0.28f;

    /**
     * 无文字时图标的水平偏移比例（以图标尺寸为单位）。
     * <p>
     * 0.0f：图标居中；正值向左偏移，负值向右偏移。
     */
    public float indicatorScale = 0.0f;

    public lxTextImg(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxTextImg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxTextImg(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public String getText() {
        if (this.textView == null) {
            return "";
        }
        return this.textView.getText().toString();
    }

    public final void init(Context context) {
        this.context = context;
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.lx_h_text_btn, this, true);
        mainView = rootView.findViewById(R.id.lxHTextBtn_mainView);
        iconView = rootView.findViewById(R.id.lxHTextBtn_img);
        textView = rootView.findViewById(R.id.lxHTextBtn_text);
        mainView.setPadding(0, 0, 0, 0);
        // Aligns the text to the bottom of its frame.
        textView.setGravity(Gravity.START | Gravity.BOTTOM);
    }

    /**
     * @param text             按钮文本
     * @param textColor        文本颜色
     * @param stateIconResIds 多状态图标
     */
    public void setTextWithIcons(String text, int textColor, int... stateIconResIds) {
        // Replaces the state list with the given ids and shows state 0. A null array leaves the
        // list empty, so setState changes nothing and the old icon stays.
        if (this.iconView == null || this.textView == null) {
            return;
        }
        this.textView.setText(text);
        this.textView.setTextColor(textColor);
        this.iconStates.clear();
        if (stateIconResIds != null) {
            for (int resId : stateIconResIds) {
                this.iconStates.add(resId);
            }
        }
        this.setState(0);
    }
    /**
     * Empties the text and makes it transparent, so layoutContents takes the centred-icon branch
     * the next time it runs.
     */
    public void setIcons(int... stateIconResIds) {
        if (this.iconView == null || this.textView == null) {
            return;
        }
        this.textView.setText(null);
        this.textView.setTextColor(Color.TRANSPARENT);
        this.iconStates.clear();
        if (stateIconResIds != null) {
            for (int resId : stateIconResIds) {
                this.iconStates.add(resId);
            }
        }
        this.setState(0);
    }

    public final void layoutContents(float viewWidth, float viewHeight) {
        if (this.iconView == null || this.textView == null) {
            return;
        }
        if (viewWidth < 0 || viewHeight < 0) {
            return;
        }

        float iconTextScale = 0.5f;

        // Trace for a 200 by 80 view: iconSize is 80 and textHeight 40, so the text frame spans y
        // 20..60 across the full width. iconSize also takes the stored viewWidth into account, and
        // that equals the argument when called from setLayoutParams.
        float minSize = Math.min(viewWidth, viewHeight);
        this.iconSize = Math.min(this.viewWidth, minSize);
        this.textHeight = this.iconSize * iconTextScale;

        // With no text, the icon's x in the example is 60 - 40 × indicatorScale, so 0.5 moves it
        // to 40. With text, it sits at x 100 - 56 = 44.
        AppUtils.setViewFrame(0, (viewHeight - this.textHeight) / 2.0f, viewWidth, this.textHeight, this.textView);
        if (TextUtils.isEmpty(this.textView.getText())) {
            // 图标居中，并根据 indicatorScale 向左/右偏移
            AppUtils.setViewFrame(
                    (viewWidth - iconSize) / 2f - iconSize * indicatorScale / 2f,
                    (viewHeight - iconSize) / 2f,
                    iconSize, iconSize,
                    iconView);
        } else {
            // 图标位于左侧，文字位于剩余空间
            AppUtils.setViewFrame(viewWidth / 2f - iconSize * 0.7f, (viewHeight - iconSize) / 2f, iconSize, iconSize, iconView);
            // The text size is iconSize × textScale, 22.4 px in the example. A left padding of 100
            // + 12 = 112 keeps the text right of centre, beside the icon. The empty-text branch
            // leaves size and padding as they were.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.iconSize * this.textScale);
            AppUtils.adjustTextView(this.textView);
            textView.setPadding((int) (viewWidth / 2f + textHeight * 0.3f), 0, 0, 0);
        }
    }

    /**
     * Relayouts at once. Before setLayoutParams the stored size is -1, so only the field changes.
     */
    public void setIndScl(float indicatorScale) {
        this.indicatorScale = indicatorScale;
        this.layoutContents(this.viewWidth, this.viewHeight);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        if (layoutParams.width < 0 || layoutParams.height < 0) {
            return;
        }
        viewWidth = layoutParams.width;
        viewHeight = layoutParams.height;
        this.layoutContents(viewWidth, viewHeight);
    }

    /**
     * Out-of-range states clamp to the ends, so with three icons 5 shows the last and -1 the
     * first. The text turns red in state 0 and white otherwise, replacing the color given to
     * setTextWithIcons or setIcons whenever the list is non-empty.
     */
    public void setState(int state) {
        if (this.iconStates.size() < 1) {
            return;
        }
        if (state < 0) {
            state = 0;
        } else if (state >= this.iconStates.size()) {
            state = this.iconStates.size() - 1;
        }
        this.iconView.setImageResource(this.iconStates.get(state));
        this.textView.setTextColor(state == 0 ? 0xFFFF0000 : 0xFFFFFFFF);
    }

    /**
     * Relayouts because switching between empty and non-empty text moves the icon.
     */
    public void setText(String text) {
        this.textView.setText(text);
        this.layoutContents(viewWidth, viewHeight);
    }

    public void setTextScl(float scale) {
        this.textScale = scale;
        this.layoutContents(viewWidth, viewHeight);
    }
}
