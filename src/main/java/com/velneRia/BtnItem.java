/*
 * Builds a tile that stacks an icon, a title and a subtitle, with all three children created in
 * code through ViewFactory. setItem fills in the content and says whether taps are handled;
 * setLayoutParams gives the children 70%, 10% and 15% of the height. While pressed the tile drops
 * to half alpha, and on release it calls the listener if the finger moved at most 5 px; setEnable
 * turns handling off and dims the tile to 0.3 alpha.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class BtnItem extends FrameLayout
{
    final static public String TAG = "BtnItem";
    public Context context = null;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    /**
     * Touch handling needs both enabled and clickable to be true; clickable starts false, so taps
     * reach no listener until setItem passes true.
     */
    public boolean enabled;
    public int unusedInt = -1;
    public boolean clickable = false;
    public PointF downPoint = new PointF(0, 0);


    public interface OnItemTapListener
    {
        void onTap(BtnItem item);
    }
    public OnItemTapListener listener = null;

    public BtnItem(@NonNull Context context)
    {
        super(context);
        enabled = true;
        init(context);
    }

    public BtnItem(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        enabled = true;
        init(context);
    }

    public BtnItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        enabled = true;
        init(context);
    }

    public final void init(@NonNull Context ctx)
    {
        // Keeps the application context, not the one passed to the constructor.
        context = ctx.getApplicationContext();
        icon = ViewFactory.addImageView(context, this, 0, true);
        title = ViewFactory.addTextView(context, this, null, -1, 0, null);
        subtitle = ViewFactory.addTextView(context, this, null, -1, 0, null);
    }

    public void setItem(int iconId, String title, String subtitle, boolean clickable)
    {
        this.clickable = clickable;
        this.icon.setImageResource(iconId);
        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Still returns true while inactive, so touches are consumed here and go no further.
        if (enabled == false || clickable == false) return true;

        PointF curPoint = new PointF(event.getX(), event.getY());
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Saves the press position that ACTION_UP measures the distance from.
                downPoint = curPoint;
                setAlpha(0.5f);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            {
                setAlpha(1.0f);
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                // only a tap that barely moved counts as a click
                double d = Math.sqrt(Math.pow((curPoint.x - downPoint.x),2) + Math.pow((curPoint.y - downPoint.y),2));
                // For example, a press at (10,10) and a release at (13,14) give d = 5, which
                // counts as a tap, while a release at (14,14) gives about 5.66 and is ignored.
                if (listener != null && d <= 5)
                {
                    listener.onTap(this);
                }
                setAlpha(1.0f);
            }
            break;
        }
        return true;
    }

    public void setEnable(boolean v)
    {
        enabled = v;
        // Disabling also dims the tile so that the state is visible.
        setAlpha(v ? 1.0f : 0.3f);
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        float w = params.width;
        float h = params.height;

        float x = 0, y = 0;
        // For example h=200 gives an icon of 140, a title of 20 at y 140 and a subtitle of 30 at y
        // 160, with 10 px left empty at the bottom.
        float hIcon = h * 0.7f;
        float hTitle = h * 0.1f;
        float hSubtitle = h * 0.15f;

        AppUtils.setViewFrame(x, y, w, hIcon, this.icon);
        AppUtils.setViewFrame(x, y + hIcon, w, hTitle, this.title);
        AppUtils.setViewFrame(x, y + hIcon + hTitle, w, hSubtitle, this.subtitle);

        // Fonts take 80% of their band height, so 16 px and 24 px in that example.
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTitle*0.8f);

        this.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, hSubtitle*0.8f);

    }
}
