package com.activity.ctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import com.velneRia.lxSubmitView;
import java.util.Locale;
import java.util.Objects;
import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.CenterImageSpan;
import unnamed.CoordinateUtils;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic
		implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback, com.velneRia.Listener,
		View.OnClickListener, lxSettingView.SettingListener, lxSettingViewOld.OldSettingListener,
		com.velneRia.Callback, lxSettingViewHy1.ValueListener
								, FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk, lxEglView.SnapshotCbk,
								GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC,
								SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ,
								SdCardCommander.DeviceListenerI, SdCardCommander.DeviceListenerB,
								DeviceSession.ProtocolListener
{
	public enum TrackMode { Close, Point, Track }

	/**
	 * The current mode is stored as the tag of mapContainer2.
	 */
	public enum ViewMode { Play, Map }

	public static class BarInfo
	{
		public static final String Code1 = "1";
		public static final String Code2 = "2";
		public static final String Code3 = "3";
		public static final String Code4 = "4";
		public static final String Code5 = "5";
		public static final String Code7 = " 7";
		public static final String Code8 = "8";
		public static final String Code9 = "9";
		public static final String Code10 = "10";
		public static final String Code11 = "11";
		public static final String Code12 = "12";
		public static final String Code13 = "13";
		public static final String Code14 = "14";
		public static final String Code15 = "15";
		public static final String Code16 = "16";
		public static final String Code17 = "17";
		public static final String Code18 = "18";
		public static final String Code19 = "19";
		public static final String Code20 = "20";
		public static final String Code21 = "21";
		public static final String Code22 = "22";
		public static final String Code23 = "23";
		public static final String Code24 = "24";
		public static final String Code25 = "25";

		public int sid;
		public int rid;

		public BarInfo(int s, int r)
		{
			sid = s;
			rid = r;
		}

		@Override
		public String toString()
		{
			return "lxBarInfo{Sid=" + this.sid + ", Rid=" + this.rid + "}";
		}
	}

	public SdCardCommander deviceManager = SdCardCommander.getInstance();
	/**
	 * Only one of droneState and droneCtrl is read at a time, chosen by isOverLimit().
	 */
	public final DroneProtocol droneState = new DroneProtocol();
	public final DroneProtocol2 droneCtrl = new DroneProtocol2();
	public ViewGroup anchorView = null;
	public ViewGroup bottomBar2 = null;
	public ViewGroup bottomGroup = null;
	public lxPathView pathView = null;
	public MapScaleView scaleView = null;
	public TextView infoText = null;
	public lxSclSlider zoomSlider = null;
	public lxSclBtn scaleBtn = null;
	public TextView coordText = null;
	public FrameLayout compassPanel = null;
	public ImageView compassIcon = null;
	public TextView headingText = null;
	public lxImg compassImg = null;
	public ImageView recordIcon = null;
	public TextView hintText = null;
	public ViewGroup bottomBar = null;
	public TextView tipText = null;
	public lxEglView eglView = null;
	public lxDelayTimsView delayView = null;
	public lxCheckTipView checkTipView = null;
	public lxSettingView settingView = null;
	public lxSettingViewOld settingView2 = null;
	public lxSettingViewHy0 settingViewHy0 = null;
	public lxSettingViewHy1 settingViewHy1 = null;
	public lxFlySetView flySetView = null;
	public lxPtzHTimView ptzView = null;
	public lxHTextBtn leftTextBtn;
	public lxHTextBtn rightTextBtn;
	public lxBtn centerBtn;
	public lxBtn actionBtn;
	public float zoomLevel = 0.0F;
	public float baseX = 0.0F;
	public lxBtn ctrlBtn;
	public lxBtn closeButton;
	public FrameLayout mapContainer;
	public FrameLayout mapContainer2;
	public FrameLayout bottomBarLayer;
	public FrameLayout controlLayout;
	public FrameLayout middleFrame;
	public FrameLayout bottomBar3;
	public FrgmGpsCtrl gpsFragment = null;
	public boolean autoRefresh = true;
	public boolean optionEnabled = false;
	public int lastGpsLevel;
	public int lastStateValue;
	public boolean gpsReady;
	public boolean cruiseActive;
	public boolean headlessActive;
	public PopupWindow confirmPopup;
	public PopupWindow headlessPopup;
	public boolean isAltitudeLimited;
	public boolean popupPending;
	public com.almeDor.OnSelectListener modeSelectListener;

	public final void showModeSelectWindow()
	{
		FrameLayout p = (FrameLayout) this.getLayoutInflater().inflate(R
				.layout.lx_modesel_window,
				null);
		FrameLayout mainFrame = p.findViewById(R.id.ActStPlayModeSelMainView);
		TextView titleText = p.findViewById(R.id.ModeSelViewTitleText);
		View topLine = p.findViewById(R.id.ModeSelViewTopLene);
		View midLine1 = p.findViewById(R.id.ModeSelViewMidLene1);
		View midLine2 = p.findViewById(R.id.ModeSelViewMidLene2);
		View midLine3 = p.findViewById(R.id.ModeSelViewMidLene3);
		lxVTextBtn1 ctrlBtn = p.findViewById(R.id.ModeSelViewCtrlBtn);
		ctrlBtn.selectListener = modeSelectListener;
		lxVTextBtn1 followBtn = p.findViewById(R.id.ModeSelViewFollowBtn);
		followBtn.selectListener = modeSelectListener;
		lxVTextBtn1 pointBtn = p.findViewById(R.id.ModeSelViewPointBtn);
		pointBtn.selectListener = modeSelectListener;
		lxVTextBtn1 headlessBtn = p.findViewById(R.id.ModeSelViewHeadlessBtn);
		headlessBtn.selectListener = modeSelectListener;
		boolean y0 = deviceManager.supportsHeadless();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		boolean d1 = deviceManager.supportsAppCtrl();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		// Popup height is three button rows of the 1063-high layout plus a 2% margin top and
		// bottom, capped at 380 px. For h = 1080 that is 3 × 123.95 + 43.2 = 415.05, so 380 is
		// used, giving a title height f3 = 83.6 and a square button side f4 = 296.4.
		float f1 = 122.0F * h / 1063.0F;
		f1 *= 3;
		f1 += h * 0.02F * 2;
		f1 = Math.min(f1, 380.0F);
		float f2 = 0.22F;
		float f3 = f1 * f2;
		float f4 = f1 - f3;
		float f5 = d1 ? f4 : 0.0F;
		float f6 = y0 ? f4 : 0.0F;
		// Popup width: follow and point buttons always, ctrl and headless only when supported
		float f7 = f4 + f4 + f5 + f6;
		String s1 = this.getString(R.string.act_stplay_modesel_ctrl);
		SpannableString spannableString = new SpannableString(s1);
		String s2 = String.format(Locale.ENGLISH, "*%d", 1);
		// The ctrl label string must contain the marker "*1". The icon span replaces exactly those
		// two characters.
		int idx = s1.indexOf(s2);
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.tipsappctl_s_icon);
		// The icon side is 12% of a button side, for example 35 px when f4 is 296.4.
		int iconSize = (int) (f4 * 0.15F * 0.8F);
		bmp = CenterImageSpan.scaleBitmap(bmp, iconSize, iconSize);
		spannableString.setSpan(new CenterImageSpan(this, bmp), idx,
				idx + s2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ctrlBtn.setData(R.mipmap.tipsappctl_nor,
				R.mipmap.tipsappctl_sel, spannableString, 0xFFFFFFFF,
				0xFF5F97ED);
		followBtn.setData(R.mipmap.tipsfollow_nor
				, R.mipmap.tipsfollow_sel,
				this.getString(R.string.act_stplay_modesel_follow),
				0xFFFFFFFF, 0xFF5F97ED);
		pointBtn.setData(R.mipmap.tipsround_nor
				, R.mipmap.tipsround_sel,
				this.getString(R.string.act_stplay_modesel_point),
				0xFFFFFFFF, 0xFF5F97ED);
		headlessBtn.setData(R.mipmap.tipnohead_nor,
				R.mipmap.tipnohead_sel,
				this.getString(R.string.act_stplay_modesel_headless),
				0xFFFFFFFF, 0xFF5F97ED);
		FrgmGpsCtrl.FollowMode followState;
		if (this.gpsFragment != null)
		{
			followState = this.gpsFragment.getFollowState();
		}
		else
		{
			followState = FrgmGpsCtrl.FollowMode.Nil;
		}

		ctrlBtn.setSelectTextstatus(false);
		ctrlBtn.applySelected(cruiseActive);
		followBtn.applySelected(followState == FrgmGpsCtrl.FollowMode
				.Follow);
		pointBtn.applySelected(followState == FrgmGpsCtrl.FollowMode
				.Point);
		boolean b1 = gpsReady;
		boolean b2 = y0;
		// Headless shows as selected only when gpsReady is set and the device supports headless.
		headlessBtn.applySelected(b1 && b2);
		ctrlBtn.setTextClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDelayOpen(ActGpsCtrl.this, false);
				getModePopup(ActGpsCtrl.this).dismiss();
				applyCtrlSelection(ActGpsCtrl.this);
			}
		});
		float f8 = 0.85F;
		ctrlBtn.setImgSel(f8);
		float f9 = -f4 * 0.1F;
		float f10 = 1.8F;
		ctrlBtn.setTextOffsets(f9, f10);
		followBtn.setImgSel(f8);
		followBtn.setOffsetTextY(f9);
		pointBtn.setImgSel(f8);
		pointBtn.setOffsetTextY(f9);
		headlessBtn.setImgSel(f8);
		headlessBtn.setOffsetTextY(f9);
		AppUtils.layoutView(0.0F, 0.0F, f7, f1, mainFrame);
		AppUtils.layoutView(0.0F, 0.0F, f7, f3, titleText);
		AppUtils.layoutView(0.0F, f3, f7, 1.0F, topLine);
		ctrlBtn.setVisibility(d1 ? View.VISIBLE : View.GONE);
		midLine1.setVisibility(d1 ? View.VISIBLE : View.GONE);
		followBtn.setVisibility(View.VISIBLE);
		midLine2.setVisibility(View.VISIBLE);
		midLine3.setVisibility(y0 ? View.VISIBLE : View.GONE);
		headlessBtn.setVisibility(y0 ? View.VISIBLE : View.GONE);
		// f11 is the running x of the next button. Each divider is drawn 1 px left of the next
		// button's edge, over the last column of the previous button.
		float f11 = 0.0F;
		if (d1)
		{
			AppUtils.layoutView(0.0F, f3, f4, f4, ctrlBtn);
			f11 += f4;
			AppUtils.layoutView(f11 - 1.0F, f3, 1.0F, f4, midLine1);
		}

		AppUtils.layoutView(f11, f3, f4, f4, followBtn);
		f11 += f4;
		AppUtils.layoutView(f11 - 1.0F, f3, 1.0F, f4, midLine2);
		AppUtils.layoutView(f11, f3, f4, f4, pointBtn);
		f11 += f4;
		if (y0)
		{
			AppUtils.layoutView(f11 - 1.0F, f3, 1.0F, f4, midLine3);
			AppUtils.layoutView(f11, f3, f4, f4, headlessBtn);
		}

		titleText.setTextSize(0, f3 * 0.4F);
		AppUtils.setBorderBackground(0xDD000000, 1, 0xFF999999, f1 * 0.07F, mainFrame);
		headlessPopup = new PopupWindow(p, (int) f7, (int) f1);
		// A background drawable is set, fully transparent, so that outside touches can dismiss the
		// popup.
		headlessPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		headlessPopup.setFocusable(true);
		headlessPopup.setOutsideTouchable(true);
		headlessPopup.update();
		headlessPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
			}
		});
		// The x offset centres the popup horizontally. The y offset, -(h + f1) / 2, centres it
		// vertically only when the anchor's bottom edge is at the screen bottom.
		headlessPopup.showAsDropDown(anchorView, (int) (w - f7) / 2,
				(int) (-h + (h - f1) / 2.0F));
		isAltitudeLimited = false;
		ActBasic.onWindowRefocused(getWindow());
	}

	@Override
	public void onSettingValueChanged(lxSettingViewHy1 seekBar, CameraBase.FilterType id,
									  float progress)
	{
		int ret = deviceManager.setFilterValue(id, progress);
		String s1 = String.format(Locale.ENGLISH, "滤镜设置EIS:0x%08x  %s  " +
		"%.1f", ret, id, progress);
	}

	/**
	 * isOverLimit() selects which protocol receives the gimbal request. A turn is only set while
	 * none is pending (0), so repeated presses before it is consumed are dropped. Reset is handled
	 * only in the first branch.
	 */
	@Override
	public void onButtonClick(lxPtzHTimView view,
							  com.velneRia.PtzAction action)
	{
		if (this.isOverLimit())
		{
			switch (action)
			{
				case eReset:
					if (!droneCtrl.ptzState.resetRequested)
					{
						droneCtrl.ptzState.resetRequested = true;
					}
					break;
				case eLbtn:
					if (droneCtrl.ptzState.turnDirection == 0)
					{
						droneCtrl.ptzState.turnDirection = 1;
					}
					break;
				case eRbtn:
					if (droneCtrl.ptzState.turnDirection == 0)
					{
						droneCtrl.ptzState.turnDirection = -1;
					}
					break;
				// Exit closes the fragment menu as well as hiding the gimbal panel, so both stay
				// in step.
				case eExit:
					if (gpsFragment != null)
					{
						gpsFragment.setMenuOpen(false);
					}
					view.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		else
		{
			switch (action)
			{
				// In this protocol left is 1 and right is 2. The other protocol uses 1 and -1.
				case eLbtn:
					if (this.droneState.gimbalTurn == 0)
					{
						this.droneState.gimbalTurn = 1;
					}
					break;
				case eRbtn:
					if (this.droneState.gimbalTurn == 0)
					{
						this.droneState.gimbalTurn = 2;
					}
					break;
				case eExit:
					if (this.gpsFragment != null)
					{
						this.gpsFragment.setMenuOpen(false);
					}
					view.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		Objects.toString(action);
	}

	// Sizes derive from a base unit of 9% of the shorter side, capped at 110 px.
	@Override
	public void onLayoutChanged(float width, float height)
	{
		// Example for 1920 × 1080: f1 = 97.2, f2 = 194.4, f3 = 145.8, f4 = 14.58, f5 = 139.97.
		float f1 = Math.min(Math.min(width, height) * 0.09F, 110.0F);
		float f2 = f1 * 2.0F;
		float f3 = f1 * 1.5F;
		float f4 = f1 * 0.15F;
		float f5 = f2 * 0.72F;
		ViewFactory.setFrame(0.0F, 0.0F, width, height, bottomGroup);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, delayView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, checkTipView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, settingView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, settingView2);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, settingViewHy0);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, settingViewHy1);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, flySetView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, bottomBar2);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, ptzView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, eglView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, pathView);
		ViewFactory.setFrame(0.0F, 0.0F, width, height, bottomBar);
		float f6 = height - f5 - f4;
		float f7 = f4 * 2.0F;
		// Both map containers get the same frame in the lower-left corner, inset by f4.
		// switchMainView below decides which of them is shown.
		ViewFactory.setFrame(f4, f6, f2 - f7, f5, mapContainer2);
		ViewFactory.setFrame(f4, f6, f2 - f7, f5, mapContainer);
		float f8 = height - f1;
		float f9 = f8 - f4;
		ViewFactory.setFrame(f2, f9, f1, f1, centerBtn);
		float halfWidth = width / 2.0F;
		ViewFactory.setFrame(f2 * 2.0F, f9, halfWidth, f1, infoText);
		this.infoText.setTextSize(0, f1 * 0.5F);
		float f10 = height * 0.2F;
		ViewFactory.setFrame(width * 0.15F, f10, width * 0.7F, height * 0.65F,
				this.hintText);
		this.hintText.setTextSize(0, 0.48F * f1);
		this.hintText.setBackgroundColor(0x0000FF00);
		float f11 = f1 * 0.8F;
		// The slider keeps a 350:80 aspect. With f11 = 77.76 its width is 340.2.
		float f12 = 350.0F * f11 / 80.0F;
		float f13 = halfWidth + width / 8.0F + f11 / 2.0F;
		ViewFactory.setFrame(f13, f9, f12, f11, this.zoomSlider);
		ViewFactory.setFrame(f13, f9, f12, f11, this.scaleBtn);
		float f14 = f12 / 2.0F;
		ViewFactory.setFrame((width - f14) / 2.0F, (height - f11) / 2.0F, f14, f11,
				this.coordText);
		AppUtils.setBorderBackground(0xBB333333
				, 1, 0xFFB5B5B6, f11 / 4.0F, this.coordText);
		this.coordText.setTextSize(0, f11 * 0.45F);
		float f15 = height * 0.7F;
		// The compass panel keeps the 1.568 aspect of its image. The heading text is placed at
		// fixed fractions of that image.
		float f16 = f15 * 1.568082F;
		float f17 = f15 * 0.07320644F;
		ViewFactory.setFrame((width - f16) / 2.0F, (height - f15) / 2.0F, f16, f15,
				compassPanel);
		ViewFactory.setFrame(0.0F, 0.0F, f16, f15, compassIcon);
		ViewFactory.setFrame(f16 * 0.41549954F - f17, f15 * 0.59736454F, f17 * 2.0F, f17,
				headingText);
		headingText.setTextSize(0, f17 * 0.6F);
		// f18 is the height of one text button. bottomBar3 stacks the left and right buttons, so
		// it is 2 × f18 high.
		float f18 = 90.0F * height / 1063.0F - f4 / 2.0F;
		float f19 = f3 * 1.1F;
		float f20 = f18 * 0.1F;
		float f21 = width - f19;
		ViewFactory.setFrame(f21 - f1 * 1.3F, f8, f1, f1, scaleView);
		float f22 = f18 * 2.0F;
		float f23 = height - f22;
		ViewFactory.setFrame(f21 + 2.0F, f23, f19, f22, bottomBar3);
		ViewFactory.setFrame(0.0F, 0.0F, f19, f18, leftTextBtn);
		ViewFactory.setFrame(0.0F, f18, f19, f18, rightTextBtn);
		AppUtils.setCornerBackground(0xBB333333, 0, 0, new float[]{f20, f20, 0.0F, 0.0F, 0.0F,
				0.0F, f20, f20}, bottomBar3);
		// zoomLevel and baseX hold the y and x of the frame shared by actionBtn, ctrlBtn and
		// closeButton. That frame sits f1 + f4/4 above bottomBar3, with its x equal to width - 1.5
		// × f1.
		this.zoomLevel = f23 - f1 - f4 / 4.0F;
		float f24 = width - f1;
		this.baseX = f24 - (f2 - f1) / 2.0F;
		ViewFactory.setFrame(this.baseX, this.zoomLevel, f1, f1, this.actionBtn);
		ViewFactory.setFrame(this.baseX, this.zoomLevel, f1, f1, this.ctrlBtn);
		ViewFactory.setFrame(this.baseX, this.zoomLevel, f1, f1, this.closeButton);
		float f25 = f1 * 0.6F;
		float f26 = 109.0F * f25 / 75.0F;
		float f27 = f26 * 2.0F;
		ViewFactory.setFrame(width - f3 - f1 - f27 - f4 * 1.5F * 3.0F,
				0.06481481F * height + f1 + f7, f27, f25, bottomBarLayer);
		ViewFactory.setFrame(0.0F, 0.0F, f26, f25, controlLayout);
		ViewFactory.setFrame(f26, 0.0F, f26, f25, middleFrame);
		ViewFactory.setFrame(f2, 0.0F, width - f2 - f3, height, recordIcon);
		ViewFactory.setFrame(f24 / 2.0F, f1 + f4, f1, f1, compassImg);
		// The tip font is 3% of the screen height.
		this.tipText.setTextSize(0, 0.3F * f10 * 0.5F);
		float highWidth = Math.max(f10, AppUtils.measureTextWidth(this.tipText, this.getString(R
				.string.rcHlTipText_H)));
		float padding = f4 * 4.0F;
		// The tip box is sized for the wider of its two texts, never narrower than f10, plus 4 ×
		// f4 padding. Either text then fits without a relayout.
		float tipWidth = Math.max(highWidth + padding,
				Math.max(f10, AppUtils.measureTextWidth(this.tipText, this.getString(R.string
						.rcHlTipText_L))) + padding);
		ViewFactory.setFrame((width - tipWidth) / 2.0F, (height - f10) /
				2.0F, tipWidth, f10, this.tipText);
		AppUtils.setBorderBackground(0xFF060608
				, 2, 0xFFFFFFFF, f10 * 0.15F, this.tipText);
		layoutTabs(width, height);
		// mapContainer2's tag records the current ViewMode. It is reapplied after the frames are
		// reset so the swapped layout survives a size change. Any mode other than Map is treated
		// as Play, and a tag that is not a ViewMode leaves the layout as set above.
		if (this.mapContainer2.getTag() instanceof ViewMode)
		{
			ActGpsCtrl.ViewMode mode = (ActGpsCtrl.ViewMode) this
					.mapContainer2.getTag();
			Objects.toString(mode);
			ActGpsCtrl.ViewMode map = ActGpsCtrl.ViewMode.Map;
			switchMainView(mode != map ? ActGpsCtrl.ViewMode.Play : map, true);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each showing its own toast. The only
	 * exception is an unready device, which returns false with no toast here.
	 */
	public final boolean checkFlyPrerequisites()
	{
		if (!this.isDeviceReady())
		{
			return false;
		}
		if (this.requestLocationPermission(false) == 0)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PlsEnableLocationPermission));
			return false;
		}
		if (!CoordinateUtils.isLocationEnabled(this))
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PlsOpenLocationService));
			return false;
		}
		// Both protocols require at least 7 satellites. The second also requires flight mode 1 and
		// GPS state 2, while the first requires flight state 2.
		if (this.isOverLimit())
		{
			if (this.droneCtrl.status.getFlightState() != 2 || this.droneCtrl.status.getSatelliteCount() < 7)
			{
				AppUtils.showToast(this, this.getString(R.string
						.set_tip_DroneHmodeOrGpsLow));
				return false;
			}
		}
		else if (this.droneState.getFlightMode() != 1
		|| this.droneState.getSatelliteCount() < 7 || this.droneState.getGpsState() != 2)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_DroneHmodeOrGpsLow));
			return false;
		}
		// headlessActive is the last gate, and its failure shows the phone-GPS message.
		if (!headlessActive)
		{
			AppUtils.showToast(this, this.getString(R.string
					.set_tip_PhoneGpsLow));
			return false;
		}
		return true;
	}

	public final void showUploadWindow(com.velneRia.ChoiceListener choiceListener)
	{
		FrameLayout p = (FrameLayout) this.getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
		lxSubmitView submitView = new lxSubmitView(this);
		p.addView(submitView);
		submitView.showConfirm(this.getString(R.string.gps_upload_again),
				choiceListener);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		float popupHeight = 0.5F * h;
		// The popup keeps a 2:1 aspect at half the screen height. For example, h = 1080 gives 1080
		// × 540.
		float popupWidth = 1000.0F * popupHeight / 500.0F;
		AppUtils.layoutView(0.0F, 0.0F, popupWidth, popupHeight, submitView);
		this.confirmPopup = new PopupWindow(p, (int) popupWidth, (int) popupHeight);
		this.confirmPopup.setBackgroundDrawable(new ColorDrawable
				(Color.parseColor("#00000000")));
		this.confirmPopup.setFocusable(true);
		this.confirmPopup.setOutsideTouchable(true);
		this.confirmPopup.update();
		this.confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
			}
		});
		this.confirmPopup.showAsDropDown(this.anchorView, (int) (w - popupWidth) / 2,
				(int) (-h + (h - popupHeight) / 2.0F));
		ActBasic.onWindowRefocused(getWindow());
	}

	@Override
	public CameraBase.ChannelStatus getRecordInfo()
	{
		// Returns null when there is no connection or no record info yet, so callers must handle
		// null.
		if (!this.deviceManager.isConnected()
		|| !this.deviceManager.hasRecordInfo())
		{
			return null;
		}

		return this.deviceManager.getRecordInfo();
	}

	public final boolean checkStateAllowsAction() {
		if (this.isOverLimit()) {
			// State 11 is refused with the landing message, and state 3 with the returning
			// message.
			if (this.droneCtrl.status.getFlightState() == 11) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_Landing_notUse));
				return false;
			}
			if (this.droneCtrl.status.getFlightState() == 3) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_returning_notUse));
				return false;
			}
		} else {
			if (this.droneState.isLanding()) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_Landing_notUse));
				return false;
			}
			if (this.droneState.getReturnState() != 0) {
				AppUtils.showToast(this,
						this.getString(R.string.bar_state_returning_notUse));
				return false;
			}
			float limitHeight = this.droneState.getFenceLimit();
			// A distance equal to the fence limit is already refused.
			if (this.droneState.getDistance() >= limitHeight) {
				AppUtils.showToast(this, this.getString(R.string.ShowMsg_SetFence));
				return false;
			}
		}
		return true;
	}

	public static class BytePayload extends ActGpsCtrl.Payload {
		public BytePayload(byte[] data) {
			super(data);
		}
	}
}
