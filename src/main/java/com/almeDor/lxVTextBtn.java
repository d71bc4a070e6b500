/*
 * Builds an image-over-label button in code, with a small badge label drawn on top of both.
 * setData stores a normal and a selected image id and text color, and refreshState applies one
 * pair depending on a boolean. Sizing happens only once setLayoutParams receives a non-negative
 * width and height: it stores them and calls layoutChildren, and setOffset and setImgSel later
 * re-run layout with that stored size. While a finger is down the button shows its selected look,
 * then goes back to the look for the stored selection; on release it calls the listener if there
 * were fewer than 18 move events.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;

public class lxVTextBtn extends FrameLayout
{
    final static public String TAG = "lxVTextBtn";
    public Context context = null;

    public ImageView image = null;
    public TextView text = null;
    public TextView txCntv = null;

    public int normalTextColorUnused = 0xffffffff;

    public boolean selected = false;
    public int normalImage = -1;
    public int selectedImage = -1;
    public int normalTextColor = 0x00000000;
    public int selectedTextColor = 0x00000000;

    public Object tag = null;

    public interface OnTapListener {
        void onTap(lxVTextBtn vTextBtn);
    }
    public OnTapListener listener = null;

    /**
     * Both offsets are added together and subtracted from the square side, so x and y act the same
     * way. Before any layout size is known, width is 0, layoutChildren returns early and the
     * offsets only take effect at the next layout.
     */
    public void setOffset(float x, float y)
    {
        offsetX = x;
        offsetY = y;
        layoutChildren(width, height);
    }

    public float offsetX = 0;
    public float offsetY = 0;

    public float imgScale = 0.6f;
    /**
     * Last non-negative LayoutParams size in pixels; both stay 0 until then, which keeps
     * layoutChildren a no-op.
     */
    public float width = 0.0f;
    public float height = 0.0f;

    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN, capped at 200; ACTION_UP compares it
     * with 18 to tell a tap from a drag.
     */
    public int pressCount = 0;

    public lxVTextBtn(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    public lxVTextBtn(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public lxVTextBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setText(String txt)
    {
        text.setText(txt);
    }

    public String getText()
    {
        return (text == null) ? "" : text.getText().toString();
    }

    /**
     * Children are drawn in the order they are added, so the badge sits above the image and the
     * label; it stays GONE until setTxCntvVsb(true).
     */
    public final void init(Context ctx)
    {
        context = ctx;

        image = new ImageView(context);
        text = new TextView(context);
        txCntv = new TextView(context);

        addView(image);
        addView(text);
        addView(txCntv);

        txCntv.setTextColor(Color.WHITE);

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        text.setGravity(Gravity.CENTER);
        txCntv.setGravity(Gravity.CENTER);
        txCntv.setVisibility(GONE);
    }

    public void setTxCntvTxt(String txt)
    {
        txCntv.setText(txt);
    }

    public void setTxCntvVsb(boolean bVsb)
    {
        txCntv.setVisibility( (bVsb==true)? VISIBLE : GONE );
    }

    /**
     * onTouchEvent only changes the look, never this field, so the stored selection changes only
     * through this method.
     */
    public void applySelected(boolean b)
    {
        this.selected = b;
        refreshState(selected);
    }

    public void setData(int normalImage, int selectedImage, String text, int normalTextColor, int selectedTextColor)
    {
        if (image==null || this.text==null) return;

        this.normalImage = normalImage;
        this.selectedImage = selectedImage;
        this.normalTextColor = normalTextColor;
        this.selectedTextColor = selectedTextColor;

        this.text.setText(text);

        // Re-applies the current selection so that the new resources show at once.
        applySelected(selected);
    }

    public boolean isPicked()
    {
        return selected;
    }

    /**
     * b picks which pair to show without touching selected, which lets touch feedback show the
     * selected look for a moment. Any id <= 0, including the default -1, clears the image through
     * resource 0.
     */
    public final void refreshState(boolean b)
    {
        int image = normalImage;
        int textColor = normalTextColor;
        if (b)
        {
            image = selectedImage;
            textColor = selectedTextColor;
        }
        if (image > 0)
        {
            this.image.setImageResource(image);
        }
        else
        {
            this.image.setImageResource(0);
        }
        this.text.setTextColor(textColor);
    }

    public final void layoutChildren(float cw, float ch)
    {
        if (cw <= 0 || ch <= 0) return;

        // For example cw=200, ch=100 and offsets 5 and 5 give side 90, imgSide 54 at imgScale 0.6,
        // textH 36 and y 5. The image band then spans y 5 to 59 and the label band y 59 to 95,
        // both across the full width.
        float side = Math.min(cw, ch);
        side -= (offsetX + offsetY);
        // image takes imgScale of the square, the text takes the rest below it
        float imgSide = side * imgScale;
        float textH = side - imgSide;
        float y = (ch - side) / 2.0f;
        AppUtils.setViewFrame(0.0f, y, cw, imgSide, image);
        AppUtils.setViewFrame(0.0f, y + imgSide, cw, textH, text);

        // The badge frame is the text height square, with its right edge at the image's right edge. Here
        // badgeSize=20, x=100+30-40=90, y=8, and the frame is 40x40.
        float badgeSize = textH * 0.5f;
        AppUtils.setViewFrame(cw/2.0f + imgSide * 0.5f - textH, textH * 0.2f, textH, textH, txCntv);

        // In the example above the label font becomes 36 / 1.5 = 24 px.
        this.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textH / 1.5f));
        txCntv.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeSize);
        AppUtils.setRoundBackground(0xffff0000, 0, 0, badgeSize, txCntv);

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative, so those sizes are skipped and the last
        // stored size stays in use.
        if (params.width < 0 || params.height < 0) return;
        this.width = params.width;
        this.height = params.height;
        layoutChildren(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event makes this view receive the whole gesture; the result of
        // super is not used.
        super.onTouchEvent(event);

        int action = event.getAction();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A new press restarts the move count and shows the selected resources as pressed
                // feedback.
                pressCount = 0;
                refreshState(true);
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                if (pressCount < 200) pressCount++;
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            {
                // A cancelled gesture restores the look and never calls the listener.
                refreshState(selected);
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                refreshState(selected);
                // The threshold counts move events, not distance, so a slow tap that produces 18
                // or more moves is not reported.
                if (pressCount < 18)
                {
                    if (listener != null) listener.onTap(this);
                }
            }
            break;
            default:
                break;
        }

        return true;
    }

    /**
     * Sets the fraction of the square given to the image, and the label gets the rest; 0.5, for
     * instance, splits the square into equal halves.
     */
    public void setImgSel(float imgScale){
        this.imgScale = imgScale;
        layoutChildren(width, height);
    }

}
