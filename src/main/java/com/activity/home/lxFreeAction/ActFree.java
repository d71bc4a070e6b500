/*
 * Shows a list of free-offer rows under a title bar and turns a tap on a row into an e-mail
 * request whose subject names that row. onLayoutInit builds the title bar and twelve rows and sets
 * which rows show for the current language; onLayoutChanged then sizes the bar and stacks only the
 * visible rows. onCouponClick maps the tapped row back to its label and passes a recipient,
 * subject and body to sendEmail, which opens a mail-app chooser. The back button closes the
 * screen.
 */
package com.activity.home.lxFreeAction;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

public class ActFree extends ActBasic implements View.OnClickListener,lxFreeItView.OnCouponClickListener {
	public static final String TAG8 = "ActFree";

	/**
	 * Recipient for non-Japanese requests; BATTERY_EMAIL_JP is used when the app language string
	 * is "ja".
	 */
	public static final String BATTERY_EMAIL = "battery@vendor.example";
	public static final String BATTERY_EMAIL_JP = "battery-jp@vendor.example";

	public ViewGroup						contentLayout		= null;
	public ViewGroup                        titleBar            = null;
    public lxImg                            backButton          = null;
    public TextView                         titleView           = null;
	public lxFreeItView batteryItem = null;
    public lxFreeItView tfCardItem = null;
	public lxFreeItView lipoBagItem = null;
	public lxFreeItView flightMatItem = null;
	public lxFreeItView chargeLineItem = null;
	public lxFreeItView protectionItem = null;
	public lxFreeItView halfBatteryItem = null;
	public lxFreeItView paddleBladeItem = null;
	public lxFreeItView droneItem = null;
	public lxFreeItView halfTickItem = null;
	public lxFreeItView extendedWarrantyItem = null;
	public lxFreeItView accidentItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs each time the screen leaves the foreground, not only when it is closed.
		AppUtils.cleanup();
	}

	@Override
	public void onLayoutInit() {
		// Nothing is built when the base class supplies no first container.
		contentLayout = getViewGroup(0);
		if( contentLayout == null ) return;
		contentLayout.setVisibility(View.VISIBLE);
		contentLayout.setBackgroundColor(0xFFEDEDED );
		{
            titleBar = ViewFactory.addFrame( this, contentLayout, Color.WHITE );
            titleView = ViewFactory.addTextView( this, titleBar, getString(R.string.free_act_title), 0xFF333333, 0,null);
            backButton = ViewFactory.addImgBtn( this, titleBar, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this );
		}

		// Each row gets this activity as its tap listener, which routes taps to onCouponClick; its
		// label string is reused there as the mail subject.
		batteryItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_battery, getString(R.string.free_act_it_battery), this );
		tfCardItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_tfcar, getString(R.string.free_act_it_tfcar), this);
		lipoBagItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_lipobag, getString(R.string.free_act_it_lipobag), this);
		flightMatItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_flight_mat, getString(R.string.free_act_it_flightmat), this);
		chargeLineItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_chargline, getString(R.string.free_Chargline), this);
		protectionItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_protection, getString(R.string.free_Protection), this);
		halfBatteryItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_50pcentbat, getString(R.string.free_50PcentBat), this);
		paddleBladeItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_paddleblade, getString(R.string.free_PaddleBlade), this);
		droneItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_drone, getString(R.string.free_Drone), this);
		halfTickItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_50pcenttik, getString(R.string.free_50PcentTik), this);
		extendedWarrantyItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_extendedwar, getString(R.string.free_ExtendedWar), this);
		accidentItem = lxFreeItView.create(this, contentLayout, R.mipmap.free_accident, getString(R.string.free_Accident), this);

		// 电池
		boolean isJP = getString(R.string.help_language).equals("ja");
		// isJP && !isJP is false for both values of isJP, so the battery row stays visible; the
		// same holds for the paddle blade row.
		batteryItem.setVisibility(isJP && !isJP ? View.GONE : View.VISIBLE);
		// 内存卡
		tfCardItem.setVisibility( View.GONE);
		// 锂电池袋
		lipoBagItem.setVisibility(View.GONE);
		// 飞行垫
		flightMatItem.setVisibility(View.GONE);
		// 充电线
		chargeLineItem.setVisibility(isJP ? View.VISIBLE : View.GONE);
		// 保护罩
		protectionItem.setVisibility(isJP ? View.VISIBLE : View.GONE);
		// 50%电池
		halfBatteryItem.setVisibility(View.GONE);
		// 螺旋桨
		paddleBladeItem.setVisibility(isJP && !isJP ? View.GONE : View.VISIBLE);
		// 无人机
		droneItem.setVisibility(View.GONE);
		halfTickItem.setVisibility(View.GONE);
		// 延长保修
		extendedWarrantyItem.setVisibility(View.GONE);
		// 意外险
		accidentItem.setVisibility(View.GONE);
	}

	@Override
	public void onLayoutChanged(float width, float height) {
		// Sizes come from the window. For 1080x1920, barH is 115.2 and gap 23.04, so rows start at
		// TopY = 161.28, two gaps below the bar.
		float barH = height*0.06f;
		float gap = barH*0.2f;
        AppUtils.setViewFrame( 000.0f, 0, width, barH, titleBar );
        AppUtils.setViewFrame( 000.0f, 0, width, barH, titleView );
        // The back button is a square of bar height at the bar's left end.
        AppUtils.setViewFrame( 000.0f, 0, barH, barH, backButton );
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,barH*0.4f);

		float TopY = barH+gap*2;

		// 项目图片宽高比
		float w = width*0.8f;
		// 0.2080537 and 4.806452 are reciprocals, so both branches keep one row aspect ratio.
		// Portrait 1080x1920: w = 864 and h = 179.8, under 2.5*barH = 288, so both are kept.
		// Landscape 1920x1080: barH = 64.8 and h = 319.6 exceeds 162, so h drops to 97.2 and w to
		// 467.2.
		float h = w*0.2080537f;
		if( h > barH*2.5f ){
			h = barH*1.5f;
			w = h*4.806452f;
		}
		// Rows share one X, centring them horizontally.
		float X = (width-w)/2;
		// Every row gets a frame, but TopY only advances past visible rows, so GONE rows leave no
		// gap in the stack.
		AppUtils.setViewFrame( X, TopY, w, h, batteryItem );
		if( batteryItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, tfCardItem );
		if( tfCardItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, lipoBagItem );
		if( lipoBagItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, flightMatItem );
		if( flightMatItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, chargeLineItem );
		if( chargeLineItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, protectionItem );
		if( protectionItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, halfBatteryItem );
		if( halfBatteryItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, paddleBladeItem );
		if( paddleBladeItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, droneItem );
		if( droneItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, halfTickItem );
		if( halfTickItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, extendedWarrantyItem );
		if( extendedWarrantyItem.getVisibility()==View.VISIBLE) TopY += h + gap;
		AppUtils.setViewFrame( X, TopY, w, h, accidentItem );
	}

	@Override
	public void onCouponClick(lxFreeItView view) {
		// Compares the tapped view against each row field; a view matching none returns before any
		// mail is built.
		String typeStr = "";
		if (view == batteryItem) typeStr = getString(R.string.free_act_it_battery);
		else if (view == tfCardItem) typeStr = getString(R.string.free_act_it_tfcar);
		else if (view == lipoBagItem) typeStr = getString(R.string.free_act_it_lipobag);
		else if (view == flightMatItem) typeStr = getString(R.string.free_act_it_flightmat);
		else if (view == chargeLineItem) typeStr = getString(R.string.free_Chargline);
		else if (view == protectionItem) typeStr = getString(R.string.free_Protection);
		else if (view == halfBatteryItem) typeStr = getString(R.string.free_50PcentBat);
		else if (view == paddleBladeItem) typeStr = getString(R.string.free_PaddleBlade);
		else if (view == droneItem) typeStr = getString(R.string.free_Drone);
		else if (view == halfTickItem) typeStr = getString(R.string.free_50PcentTik);
		else if (view == extendedWarrantyItem) typeStr = getString(R.string.free_ExtendedWar);
		else if (view == accidentItem) typeStr = getString(R.string.free_Accident);
		else return;

		// Uses the same language test as the row visibility, so the Japanese row set and the
		// Japanese recipient go together.
		String toMail = getString(R.string.help_language).equals("ja")? BATTERY_EMAIL_JP : BATTERY_EMAIL;
		String subjectStr = typeStr;
		// The body is the row label, a newline, the shared body text and a trailing newline;
		// sendEmail percent-encodes it.
		String messageForm = typeStr + "\n" + getString(R.string.free_act_email_boty) + "\n";

		sendEmail(toMail, subjectStr, messageForm);
	}

	/**
	 * Returns -1 if any argument is empty, 0 once the chooser is started, and -2 with a failure
	 * toast when building or starting the intent throws.
	 */
	public int sendEmail(String toEmail, String subject, String body) {
		if (TextUtils.isEmpty(toEmail) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
			return -1;
		}
		try {
			// The address goes in unencoded. Subject and body keep only letters, digits and
			// -_.!~*'() as they are, so "Battery 1" becomes "Battery%201" and each newline becomes
			// %0A. SENDTO with a mailto URI limits the chooser to apps that handle mail.
			Uri uri = Uri.parse(String.format(Locale.ENGLISH,
					"mailto:%s?subject=%s&body=%s",
					toEmail,
					Uri.encode(subject, "-_.!~*'()"),
					Uri.encode(body, "-_.!~*'()")
			));
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(uri);
			startActivity(Intent.createChooser(intent, "E-Mail"));
			return 0;

		} catch (Exception e) {
			AppUtils.showToast(this, getString(R.string.rqFail));
			e.printStackTrace();
			return -2;
		}
	}

	@Override
	public void onClick(View view) {
		if( view == backButton ){
			finish();
		}
	}
}
