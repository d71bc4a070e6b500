/*
 * A rounded, semi-transparent strip with an icon at the left and a text label filling the rest,
 * which stays hidden until a caller makes it visible. layoutChildren places the children from the
 * size stored by setLayoutParams and from the two scale fields. The setters that change the text
 * or a scale call it again with that stored size. Before an exact size has been given, the stored
 * size is -1 and layout is skipped.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/*
DlyTimView
<FrameLayout>
    <ImageView icon />
    <TextView/>
 */

public class lxDlyTimView extends FrameLayout {
    public static final String TAG = "lxDlyTimView";
    public Context hostContext = null;
    public ImageView icon = null;
    public TextView label = null;
    public int backgroundColor = 0x80292a2c;

    public lxDlyTimView(@NonNull Context context) {
        super(context);
        init( context );
    }
    public lxDlyTimView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }
    public lxDlyTimView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( context );
    }

    public final void init( Context context ) {
        hostContext = context;

        icon = ViewFactory.addImageView( hostContext, this, 0,true );
        label = ViewFactory.addTextView(hostContext,this,null,0xffffffff,-1,0,null);

        setBackgroundColor( backgroundColor );

        setVisibility( GONE );
    }

    /**
     * Changes the icon and the text without laying out again, unlike setText.
     */
    public void setImage( final int srcResId, String text ){
        if ( icon == null ) return;
        icon.setImageResource( srcResId );
        set(text);
    }
    /**
     * The icon is a square imageScale of the height, centred vertically with equal margins, and
     * the label takes the rest. With height 100 and width 400: icon 70 at (15, 15), label from x
     * 85 and 315 wide, text 33 px, side padding 20, corner radius 20.
     */
    public final void layoutChildren( float viewWidth, float viewHeight ) {
        if ( icon == null || label == null )     return;
        if (viewWidth < 0 || viewHeight < 0)     return;

        // reset icon,text ...
        float r = imageScale*viewHeight;
        float r2 = (viewHeight-r)/2;
        AppUtils.setViewFrame( r2,r2,r,r, icon );
        AppUtils.setViewFrame(r2+r,0, viewWidth-(r2+r),viewHeight, label);

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight*textScale);
        int s2 = (int)(viewHeight*.2f);
        label.setPadding(s2,0,s2,0);
        // update main layout bg
        AppUtils.setRoundBackground( backgroundColor, 0, 0, viewHeight*.2f, this);
    }

    public TextView getTextView() { return label; }
    public void set( CharSequence s ){
        if ( label == null ) return;
        label.setText(s);
    }
    /**
     * Lays out again with the stored size, which does nothing until setLayoutParams has supplied
     * one.
     */
    public void setText(String s ) {
        label.setText( s );
        layoutChildren(viewWidth, viewHeight );
    }
    public void setTextScl( float textScale ) {
        this.textScale = textScale;
        layoutChildren(viewWidth, viewHeight );
    }
    public void setImgIdnScl( float imgIdnScale ) {
        this.imageScale = imgIdnScale;
        layoutChildren(viewWidth, viewHeight );
    }
    public String getText() {
        if (label == null)     return "";
        return label.getText().toString();
    }

    /**
     * With a null parent the view stays detached, for the caller to add.
     */
    public static lxDlyTimView create(@NonNull Context context, ViewGroup viewParent ) {
        lxDlyTimView timView = new lxDlyTimView(context);
        if ( viewParent != null ) {
            viewParent.addView(timView);
        }
        return timView;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Negative sizes such as MATCH_PARENT keep the previous stored size and frames.
        if (params.width < 0 || params.height < 0)     return;
        viewWidth = (float) params.width;
        viewHeight = (float) params.height;

        layoutChildren( viewWidth, viewHeight );
    }

    /**
     * Text size as a fraction of the view height; change it through setTextScl so the layout
     * follows.
     */
    public float textScale = .33f;
    public float imageScale = .7f;
    public float viewWidth = -1, viewHeight = -1;
    public float offsetX = 0, offsetY = 0;
}
