/*
 * Draws a full-size overlay: a half-transparent black backdrop holding a picture, a text button
 * flanked by two small icons beneath it, and a close button at the picture's top-right corner. The
 * overlay starts hidden; setLayoutParams records the size given and lays the parts out, and show()
 * repeats that layout before making the view visible. Taps on the button text, close button or
 * backdrop reach the listener tagged with a ClickType, and onLongClick forwards only the text view
 * to longClickListener.
 */
package com.activity.home.lxFreeAction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxImg;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class lxFreeBigView extends FrameLayout implements View.OnClickListener,
														  View.OnLongClickListener{
	public static final String TAG = "lxFreeBigView";

	public enum ClickType{ ViewClick, CloesClick, BtnClick }

	public interface BigViewListener{	void onBigViewClick(lxFreeBigView view, ClickType click); }
	public interface BigViewLongClickListener{ boolean onBigViewLongClick(lxFreeBigView view); }

	public Context        context             						= null;
	public ViewGroup      contentLayout							= null;
	public ImageView      iconView								= null;
	public ImageView      leftIcon                                 = null;
	public ImageView      rightIcon                                = null;
	public ImageView      buttonBackground                         = null;
	public TextView       buttonText							    = null;
	public lxImg          closeButton								= null;
	public BigViewListener        listener							= null;
	public BigViewLongClickListener longClickListener				= null;

	/**
	 * -1 means no size is known yet. layoutViews ignores negative sizes, so nothing is placed
	 * until setLayoutParams gets a non-negative width and height.
	 */
	public float          lastWidth							    = -1;
	public float          lastHeight							    = -1;
	public float          textScale							    = 0.55f;

	public static lxFreeBigView create(@NonNull Context c, ViewGroup parent,BigViewListener listener){
		lxFreeBigView xInlookView = new lxFreeBigView(c);
		xInlookView.listener = listener;

		if( parent != null )
			parent.addView(xInlookView);

		return xInlookView;
	}

	public lxFreeBigView(@NonNull Context context) {
		super(context);
		initViews(context);
	}

	public lxFreeBigView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public lxFreeBigView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public final void initViews(Context context){
		this.context = context;
		// 0x80000000 is black at half alpha; this backdrop is registered below as the click target
		// reporting ViewClick.
		contentLayout = ViewFactory.addFrame( context, this, 0x80000000);
		iconView = ViewFactory.addImageView(context, contentLayout, R.mipmap.free_icon, true);
		leftIcon = ViewFactory.addImageView(context, contentLayout, R.mipmap.free_icl, true);
		rightIcon = ViewFactory.addImageView(context, contentLayout, R.mipmap.free_icr, true);
		buttonBackground = ViewFactory.addImageView(context, contentLayout, R.mipmap.free_btnbg, false);
		buttonText = ViewFactory.addTextView(context, contentLayout, context.getString(R.string.free_act_view_btntxt), Color.WHITE, 0, this);
		closeButton = ViewFactory.addImgBtn(context, contentLayout, false, R.mipmap.free_wdscloes_nor, R.mipmap.free_wdscloes_sel, this);

		contentLayout.setOnClickListener(this);

		// Every constructor ends hidden, so the overlay appears only after show().
		hide();
	}

	public void hide(){
		this.setVisibility(View.GONE);
	}

	public final void layoutViews(float width, float height){
		if( iconView == null || buttonText == null ){
			return;
		}

		if( width < 0 || height < 0 ){
			return;
		}

		// For 1080x1920, Width = 540. With Height at 480/610 of Width, Height*1.3 exceeds Width
		// for any positive size, so Height becomes Width/1.3 = 415.4.
		float MinWH = Math.min(width, height)*0.50f;
		float Width  = MinWH;
		float Height = Width * 480/610;
		if( Height*1.3f > Width  ){
			Height = Width*0.7692308f;
		}else{
			Width = Height*1.3f;
		}

		// 按钮高度
		float CloseBtnWH =  0.23958333f * Height;

		// 按钮边距
		float BtnEdge = CloseBtnWH * 0.3f;

		// 关闭按钮
		float CloseWH = CloseBtnWH * 0.9f;

		// 内部按钮比例
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, CloseBtnWH * textScale);
        // The button width is the text width at its new size plus 0.7 of the button height. In the
        // example the button height is 0.23958333*415.4 = 99.5, so that padding totals 69.7.
        float BtnLength = AppUtils.measureTextWidth( buttonText);
		float BtnW = BtnLength + CloseBtnWH * 0.7f;

		float X = 0.0f;
		float Y = 0.0f;
		AppUtils.setViewFrame(X, Y, width, height, contentLayout );
		// The picture-and-button stack is centred vertically: for a height of 1920, (1920 -
		// 514.9)/2 = 702.6.
		Y = (height-(Height + CloseBtnWH))/2.0f;

		// The close button's left edge sits on the picture's right edge, 0.2 of its own size below
		// the picture top; X = 810 in the 1080-wide example.
		X = (width-Width)/2.0f + Width;
		Y += CloseWH * 0.2f;
		AppUtils.setViewFrame(X, Y, CloseWH, CloseWH, closeButton );

		// icon
		X = (width-Width)/2;
		Y = (height-(Height + CloseBtnWH))/2;
		AppUtils.setViewFrame(X, Y, Width, Height, iconView );

		// button
		X = (width-BtnW)/2;
		// The button sits directly below the picture, centred on the width.
		Y = (height-(Height + CloseBtnWH))/2 + Height;

		AppUtils.setViewFrame(X, Y, BtnW, CloseBtnWH, buttonBackground);
		AppUtils.setViewFrame(X, Y, BtnW, CloseBtnWH, buttonText);
		// This equals the button's left edge, so each side icon is a square of button height
		// placed BtnEdge away from the button.
		float TextStartX = width/2-(BtnW)/2;
		AppUtils.setViewFrame(TextStartX - CloseBtnWH- BtnEdge, Y, CloseBtnWH, CloseBtnWH, leftIcon);
		AppUtils.setViewFrame(TextStartX + BtnW + BtnEdge, Y, CloseBtnWH, CloseBtnWH, rightIcon);
	}

	public void show(){
		// Restores the default label if it was cleared, then lays out with the last recorded size,
		// which also re-measures the button width.
		if( buttonText.getText().length() == 0 )
			buttonText.setText( R.string.free_act_view_btntxt );
		layoutViews(lastWidth, lastHeight);
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if( view == buttonText ){
			if( listener != null )listener.onBigViewClick(this,ClickType.BtnClick);
		}else if( view == closeButton ){
			if( listener != null )listener.onBigViewClick(this,ClickType.CloesClick);
		}else if( view == contentLayout ){
			if( listener != null )listener.onBigViewClick(this,ClickType.ViewClick);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if( view == buttonText && longClickListener != null ){
			return longClickListener.onBigViewLongClick(this);
		}return false;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// MATCH_PARENT and WRAP_CONTENT are negative, so only exact pixel sizes are recorded and
		// laid out.
		if( params.width >= 0 && params.height >= 0 ){
			lastWidth = params.width;
			lastHeight = params.height;
			layoutViews(lastWidth, lastHeight);
		}
	}

	/**
	 * The button width is not re-measured here; it changes on the next show, setTextScl or layout.
	 */
	public void setText(String text){
		buttonText.setText(text);
	}

	public void setTextScl(float scl){
		this.textScale = scl;
		layoutViews(lastWidth, lastHeight);
	}
}
