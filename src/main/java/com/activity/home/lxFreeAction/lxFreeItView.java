/*
 * A tappable row that shows a coupon background image, a left icon, a text label and a right
 * arrow. initViews builds the children from each constructor. layoutViews sizes them in proportion
 * to the pixel width and height that setLayoutParams supplies. Those sizes are stored in viewWidth
 * and viewHeight so that setTextScl can run the layout again. onTouchEvent dims the view while it
 * is pressed and reports a tap to the listener.
 */
package com.activity.home.lxFreeAction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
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
import unnamed.ViewFactory;

public class lxFreeItView extends FrameLayout implements View.OnClickListener
{
	public static final String TAG = "lxFreeItView";
	public OnCouponClickListener listener = null;
	public Context context = null;
	public ViewGroup container = null;
	public ImageView couponIcon = null;
	public ImageView iconView = null;
	public ImageView nextIcon = null;
	public TextView textView = null;
	/**
	 * A value of -1 means no size is known yet; layoutViews returns early on negative sizes, so
	 * setTextScl called before setLayoutParams only stores the scale.
	 */
	public float viewWidth = -1;
	public float viewHeight = -1;
	/**
	 * Pixel text size as a fraction of the height, so a height of 62 gives 12.4 px.
	 */
	public float textScale = 0.2f;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_DOWN, capped at 200.
	 */
	public int moveCount = 0;
	public boolean clickable = true;

	public interface OnCouponClickListener
	{
		void onCouponClick(lxFreeItView view);
	}

	public lxFreeItView(@NonNull Context context)
	{
		super(context);
		initViews(context);
	}

	public lxFreeItView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public lxFreeItView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * res is the drawable for the left icon; with a null parent the view is returned unattached.
	 */
	public static lxFreeItView create(@NonNull Context context, ViewGroup parent, int res, String text, OnCouponClickListener listener)
	{
		lxFreeItView view = new lxFreeItView(context);
		view.listener = listener;
		view.setContent(res, text);
		if(parent != null) {
			parent.addView(view);
		}
		return view;
	}

	public final void initViews(Context context)
	{
		this.context = context;
		container = ViewFactory.addFrame(context, this, 0);
		couponIcon = ViewFactory.addImageView(this.context, container, R.mipmap.free_coupon,
			false);
		iconView = ViewFactory.addImageView(this.context, container, 0,
			true);
		nextIcon = ViewFactory.addImageView(this.context, container, R.mipmap.free_next,
			true);
		textView = ViewFactory.addTextView(this.context, container, null, 0xFF333333, Color.WHITE, null);
	}

	public final void layoutViews(float width, float height)
	{
		if(couponIcon == null || textView == null) {
			return;
		}
		if(width < 0 || height < 0) {
			return;
		}
		// Sizes are proportional to the view's width and height
		float vpd = 0.13225806f * height;
		// The icon height is the full height less top and bottom padding; for height 62, vpd ≈ 8.2
		// and icct ≈ 45.6, which centres the icon at y ≈ 8.2.
		float icct = height - vpd * 2;
		float iccw = 0.2966443f * width;
		float nexct = 0.29032258064516133f * height;
		float nexcw = nexct;
		// A horizontal gap of 1.11 times the arrow size, used both after the left icon and at the
		// right edge.
		float nxhpc = 1.111111111111111f * nexct;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * textScale);
		AppUtils.setViewFrame(0, 0, width, height, container);
		AppUtils.setViewFrame(0, 0, width, height, couponIcon);
		AppUtils.setViewFrame(0, (height - icct) / 2, iccw, icct, iconView);
		// The text spans from after the icon and gap to before the arrow area (1.5 × nexct) and a
		// second gap.
		AppUtils.setViewFrame(iccw + nxhpc + 0, 0, width - iccw - nxhpc - (1.5f * nexct) - nxhpc, height, textView);
		AppUtils.setViewFrame(width - nexcw - nxhpc, (height - nexct) / 2, nexcw, nexct, nextIcon);
	}

	public void setContent(int res, String text)
	{
		textView.setText(text);
		iconView.setImageResource(res);
	}

	@Override
	public void onClick(View v)
	{
		if(v == container) {
			if(listener != null) {
				listener.onCouponClick(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The method returns true for every event, so later MOVE and UP events keep arriving after
		// DOWN.
		super.onTouchEvent(event);
		if(clickable) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					moveCount = 0;
					setAlpha(0.6f);
				} break;
				case MotionEvent.ACTION_MOVE: {
					if(moveCount < 200) {
						moveCount++;
					}
				} break;
				// CANCEL restores the alpha but falls through without a click.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					setAlpha(1.0f);
					// Only treat it as a click if the finger barely moved
					if(event.getAction() == MotionEvent.ACTION_UP && moveCount < 8) {
						if(listener != null) {
							listener.onCouponClick(this);
						}
					}
				} break;
			}
		}
		return true;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		// MATCH_PARENT and WRAP_CONTENT are negative constants, so only exact pixel sizes trigger
		// a layout, and the stored size is kept otherwise.
		if(params.width >= 0 && params.height >= 0) {
			viewWidth = params.width;
			viewHeight = params.height;
			layoutViews(viewWidth, viewHeight);
		}
	}

	public void setText(String text)
	{
		textView.setText(text);
	}

	public void setTextScl(float scale)
	{
		textScale = scale;
		// Runs the layout again with the stored size so that the new text size applies at once.
		layoutViews(viewWidth, viewHeight);
	}
}
