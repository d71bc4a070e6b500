/*
 * Builds an image-over-label button inflated from a layout resource, whose clicks on the inner
 * main view pass a time-based debounce before reaching the onSelected listener. applySelected runs
 * in one of two modes: while useBackground is 0 it installs image and text-color selectors through
 * AppUtils and swaps the order of the two resources with the selection; otherwise it sets only the
 * normal image as a background and the normal color. Layout follows setLayoutParams, which stores
 * a non-negative size and calls layoutChildren, and the offset, text and scale setters re-run
 * layout with that stored size.
 */
package com.almeDor;

import android.annotation.SuppressLint;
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

import com.mjx.holystone.R;

import unnamed.AppUtils;

public class lxVTextBtn1 extends FrameLayout implements View.OnClickListener
{
    final static public String TAG = "lxVTextBtn1";
    public Context context = null;
    public View mainView = null;
    public ImageView img = null;
    public TextView text = null;

    public boolean selected = false;
    public int normalImage = -1;
    public int selectedImage = -1;
    public int normalTextColor = 0x00000000;
    public int selectedTextColor = 0x00000000;

    public interface OnSelectListener {
        void onSelected(lxVTextBtn1 vTextBtn);
    }
    public OnSelectListener listener = null;

    /**
     * 0 selects the selector mode; setImageAndText sets it to 1 and no method here sets it back.
     */
    public int useBackground = 0;
    /**
     * While false, applySelected leaves the text colors as they are.
     */
    public boolean textStatus = true;

    public void setOffset(float x, float y)
    {
        offsetX = x;
        offsetY = y;
        layoutChildren(width, height);
    }

    public float offsetX = 0;
    public float offsetY = 0;
    public float offsetTextY = 0;
    public float textScale = 1.0f;
    public float imgScale = 0.6f;
    public float width = 0.0f;
    public float height = 0.0f;

    /**
     * Both values are in milliseconds, and a click counts only when more than clickTimeout has
     * passed since lastClickTime; markClickTime lets a caller start that window without a click.
     */
    public long lastClickTime = 0;
    public long clickTimeout = 10;

    public lxVTextBtn1(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    public lxVTextBtn1(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public lxVTextBtn1(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public String getText()
    {
        return (text == null) ? "" : text.getText().toString();
    }

    public final void init(Context ctx)
    {
        context = ctx;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so the lookups search the inflated
        // children; clicks are taken from mainView rather than from this view.
        View v = inflater.inflate(R.layout.lx_v_text_btn1, this, true);
        mainView = v.findViewById(R.id.lxVTextBtn1_mainView);
        img =  (ImageView)v.findViewById(R.id.lxVTextBtn1_img);
        text = (TextView)v.findViewById(R.id.lxVTextBtn1_text);

        mainView.setOnClickListener(this);
    }

    public void applySelected(boolean b)
    {
        this.selected = b;
        // The selected flag decides which of the two resources is passed first to the selector
        // helpers.
        if (useBackground == 0) {
            if (selected) {
                AppUtils.setImageSelector(context, img, selectedImage, normalImage);
                if (this.textStatus) {
                    AppUtils.setTextColorSelector(context, text, selectedTextColor, normalTextColor);
                }
            } else {
                AppUtils.setImageSelector(context, img, normalImage, selectedImage);
                if (this.textStatus) {
                    AppUtils.setTextColorSelector(context, text, normalTextColor, selectedTextColor);
                }
            }
        }
        else {
            // Background mode uses only the normal values; setImageAndText makes both pairs equal
            // anyway.
            img.setBackgroundResource(normalImage);
            this.text.setTextColor(normalTextColor);
        }
    }

    public void setData(int normalImage, int selectedImage, CharSequence text, int normalTextColor, int selectedTextColor)
    {
        if (img==null || this.text==null) return;

        this.normalImage = normalImage;
        this.selectedImage = selectedImage;
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;

        this.text.setText(text);

        applySelected(selected);
    }

    /**
     * Fixes one look with no selected variant and switches the button into background mode.
     */
    public void setImageAndText(int normalImage,String text, int normalTextColor) {
        this.normalImage = normalImage;
        this.selectedImage = normalImage;
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = normalTextColor;
        this.text.setText(text);
        this.useBackground = 1;
        applySelected(selected);
    }

    public boolean isPicked()
    {
        return selected;
    }

    public void markClickTime()
    {
        lastClickTime = System.currentTimeMillis();
    }

    public void setTextOffsets(float offsetTextY,float textScale) {
        this.offsetTextY = offsetTextY;
        this.textScale = textScale;
        layoutChildren(width,height);
    }

    public final void layoutChildren(float cw, float ch)
    {
        if (cw <= 0 || ch <= 0) return;

        // For example cw=120, ch=100, no offsets, imgScale 0.6, textScale 1.2 and offsetTextY 4
        // give side 100, imgSide 60, textH 40 and textNewH 48. The image is then 60x60 at x 30,
        // and the label top is 0+60+4-4=60 with height 48, because half the growth is taken off so
        // the scaled band stays centred on the unscaled one.
        float side = Math.min(cw, ch);
        side -= (offsetX + offsetY);
        float imgSide = side * imgScale;
        float textH = side- imgSide;
        float textNewH = textH * textScale;
        float y = (ch - side) / 2.0f;
        AppUtils.setViewFrame((cw - imgSide) / 2.0f, y, imgSide, imgSide, img);
        AppUtils.setViewFrame(0.0f, y +imgSide+offsetTextY - (textNewH - textH) /2.0f, cw, textNewH, text);

        // The font follows the unscaled textH (40 / 1.5 ≈ 26.7 px in the example), so textScale
        // resizes the label band but not the font.
        this.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textH / 1.5f));

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative and are skipped, so the last stored size
        // stays in use.
        if (params.width < 0 || params.height < 0) return;
        this.width = params.width;
        this.height = params.height;
        layoutChildren(width, height);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v)
    {
        long curTime = System.currentTimeMillis();
        // The comparison is strict: with a timeout of 10, a click 10 ms after the last accepted
        // one is dropped and one at 11 ms gets through. Dropped clicks leave lastClickTime
        // unchanged.
        if (curTime - lastClickTime > clickTimeout) // ignore clicks that come within the timeout
        {
           lastClickTime = curTime;
           switch(v.getId())
           {
               case R.id.lxVTextBtn1_mainView:
               if (listener != null) listener.onSelected(this);
               break;
           }
        }
    }

    public void setClickTimeOut(long timeout){
        this.clickTimeout =timeout;
    }

    public void setImgSel(float imgScale){
        this.imgScale = imgScale;
        layoutChildren(width, height);
    }

    public void setOffsetTextY(float offsetTextY){
        this.offsetTextY = offsetTextY;
        layoutChildren(width, height);
    }

    public void setTextClick(OnClickListener onClick) {
        text.setOnClickListener(onClick);
    }

    /**
     * Passing false applies the normal-first text selector once, and after that applySelected no
     * longer touches the text; passing true has no effect until the next applySelected.
     */
    public void setSelectTextstatus(boolean selectTextVsb) {
        this.textStatus = selectTextVsb;
        if (this.textStatus == false)
            AppUtils.setTextColorSelector(context, this.text, normalTextColor, selectedTextColor);
    }
}
