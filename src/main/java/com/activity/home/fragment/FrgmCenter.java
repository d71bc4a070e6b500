/*
 * Runs the account-center page: a header image with a greeting and two flight statistics, a
 * scrollable column of menu items, panels that expand under some items, and a password dialog for
 * deleting the account. initViews builds every view once. layoutViews sizes the header and stores
 * its height, which updateLayout then uses to place the scroll view and stack the menu. refreshUi
 * fills all text from MessageRecorder.userAccount and string resources. Every item click goes to
 * onItemClick, which either opens another screen or toggles the item's selection and reruns
 * updateLayout, so an expanded panel pushes the later items down. Account deletion runs from the
 * confirm prompt through exitDialog and onWdsResult to a MessageRecorder request.
 */
package com.activity.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activity.basic.FrgmBasic;
import com.activity.basic.lxApplication;
import com.activity.login.ActLogin;
import com.activity.other.ActFeedback;
import com.activity.other.ActPlayerHelp;
import com.activity.other.ActQuickSw;
import com.activity.other.lxBasicWds;
import com.activity.other.lxExitWds;
import com.activity.setting.ActSetInFo;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxCenterItemView;
import com.almeDor.lxHelpItView;
import com.almeDor.lxPhoneItView;
import com.almeDor.lxPromitView;
import com.almeDor.lxShowNbView;

import java.util.Locale;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.PrefUtils;
import unnamed.MessageRecorder;
import unnamed.ViewFactory;

import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

public class FrgmCenter extends FrgmBasic implements lxBasicWds.WdsListener,lxCenterItemView.ItemClickListener,lxHelpItView.HelpListener
{
	/**
	 * Used as the log tag when sendMailInternal reports a launched mail intent.
	 */
	public static final String  TAG = "FrgmCenter";
	public static final boolean DEBUG = false;
	public ImageView topImage = null;
	public TextView greetingText = null;
	/**
	 * Two header tiles side by side: flight time in minutes and the flight count, both filled in
	 * refreshUi.
	 */
	public lxShowNbView flyTimeView = null,flyCountView = null;
	public ScrollView scrollView = null;
	public FrameLayout contentLayout = null;


	/**
	 * Items added straight to contentLayout; their vertical order comes from the running offset in
	 * updateLayout, not from the order they were added.
	 */
	public lxCenterItemView pwdItem = null;
	public lxCenterItemView infoItem = null;
	public lxCenterItemView helpItem = null;
	public lxCenterItemView cusserItem = null;
	public lxCenterItemView actionItem = null;
	public lxCenterItemView phoneItem = null;
	public lxCenterItemView exitItem = null;
	public lxCenterItemView deleteAccountItem = null;
	public lxCenterItemView expLogItem = null;
	public lxHelpItView helpView = null;
	public lxPhoneItView phoneView = null;
	/**
	 * Holds the online, quick, feedback, email and phone-support items plus the email and phone
	 * line groups; shown only while cusserItem is selected.
	 */
	public ViewGroup supportGroup = null;
	public lxCenterItemView onlineItem = null;
	public lxCenterItemView quickItem = null;
	public lxCenterItemView feedbackItem = null;
	public lxCenterItemView emailItem = null;
	public lxCenterItemView phoneSupportItem = null;
	public ViewGroup emailGroup = null;
	/**
	 * Five tappable address lines laid out as a two-column grid in updateLayout; their text comes
	 * from string resources in refreshUi.
	 */
	public TextView emailLine1, emailLine2, emailLine3, emailLine4, emailLine5;
	public ViewGroup telGroup = null;
	public TextView telLine1 = null;
	/**
	 * Password prompt for account deletion; it spans the whole page and reports its buttons to
	 * onWdsResult.
	 */
	public lxExitWds exitDialog = null;
	/**
	 * Supplied from outside; while it is null, the state passed to onStatusChanged is 0 and every
	 * readiness check fails.
	 */
	public StateProvider stateProvider = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment; onResume
	 * uses it to delay hiding the system UI.
	 */
	public Handler handler = new Handler();
	/**
	 * Header height written by layoutViews; updateLayout starts the scroll view at this y, so if
	 * layoutViews has not run yet the menu starts at the top of the page.
	 */
	public float topImageTranslateY = 0.0F;

	/** Email lines open a mail chooser, the phone line opens the dialer. */
	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Each line is matched by reference, and its displayed text becomes the recipient with
			// an empty subject and body.
			if (view == emailLine1)
			{
				sendMail(emailLine1.getText().toString(), "", "");
				return;
			}
			if (view == emailLine2)
			{
				sendMail(emailLine2.getText().toString(), "", "");
				return;
			}
			if (view == emailLine3)
			{
				sendMail(emailLine3.getText().toString(), "", "");
				return;
			}
			if (view == emailLine4)
			{
				sendMail(emailLine4.getText().toString(), "", "");
				return;
			}
			if (view == emailLine5)
			{
				sendMail(emailLine5.getText().toString(), "", "");
				return;
			}
			if (view == telLine1)
			{
				try
				{
					// ACTION_DIAL only pre-fills the dialer and places no call; a failure such as
					// no app handling the intent is caught so the tap does nothing.
					String telNumber = telLine1.getText().toString();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + telNumber));
					startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.getLocalizedMessage();
				}
			}
		}
	};

	/**
	 * getState feeds onStatusChanged once in initViews; isReady gates mail and the online, quick
	 * and feedback actions.
	 */
	public interface StateProvider { int getState(); boolean isReady(); };

	public FrgmCenter()
	{
		super();
	}

	@Override
	public void initViews(ViewGroup rootView)
	{
		rootView.setBackgroundColor(Color.WHITE);
		
		// Added before the greeting and stat tiles, which layoutViews places inside the header
		// area, so those later children draw over the image.
		topImage = ViewFactory.addImageView(activity,rootView,com.mjx.holystone.R.mipmap.center_topimg,false);
		
		greetingText = ViewFactory.addTextView(activity,rootView,null,0xFF333333,Color.WHITE,null);

		flyTimeView = this.createShowNb(activity,rootView);
		flyCountView = this.createShowNb(activity,rootView);
		// The scroll view holds contentLayout, which in turn holds the help and phone panels,
		// supportGroup and the menu items; updateLayout positions all of them.
		rootView.addView(scrollView = new ScrollView(activity));
		contentLayout = ViewFactory.addFrame(activity,scrollView, Color.TRANSPARENT);
		contentLayout.addView(helpView = new lxHelpItView(activity));
		contentLayout.addView(phoneView = new lxPhoneItView(activity));
		supportGroup = ViewFactory.addFrame(activity,contentLayout, 0xFFF7F7F7);

		this.onlineItem = this.createItem(activity, supportGroup, com.mjx.holystone.R.mipmap.center_online);
		this.quickItem = this.createItem(activity, supportGroup, com.mjx.holystone.R.mipmap.center_quick);
		this.feedbackItem = this.createItem(activity, supportGroup, com.mjx.holystone.R.mipmap.center_feedback);
		this.emailItem = this.createItem(activity, supportGroup, com.mjx.holystone.R.mipmap.center_email_it);
		this.phoneSupportItem = this.createItem(activity, supportGroup, com.mjx.holystone.R.mipmap.center_phone);

		emailGroup = ViewFactory.addFrame(activity, supportGroup, -1);
		emailLine1 = ViewFactory.addTextView(activity, emailGroup, null,-16777216, Integer.MIN_VALUE, -1,clickListener);
		emailLine2 = ViewFactory.addTextView(activity, emailGroup,null,-16777216,Integer.MIN_VALUE,-1,clickListener);
		emailLine3 = ViewFactory.addTextView(activity, emailGroup,null,-16777216,Integer.MIN_VALUE,-1,clickListener);
		emailLine4 = ViewFactory.addTextView(activity, emailGroup,null,-16777216,Integer.MIN_VALUE,-1,clickListener);
		emailLine5 = ViewFactory.addTextView(activity, emailGroup,null,-16777216,Integer.MIN_VALUE,-1,clickListener);

		telGroup = ViewFactory.addFrame(activity,supportGroup, -1);
		telLine1 = ViewFactory.addTextView(activity,telGroup, null,-16777216, Integer.MIN_VALUE, -1,clickListener);

		// Each item uses this fragment as its click listener and gets its label later, in
		// refreshUi.
		pwdItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_pwd);
		infoItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_info);
		helpItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_help);
		cusserItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_cusser);
		actionItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_action);
		phoneItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_phone);
		exitItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_exit);

		
		deleteAccountItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_delacc);

		// Hidden, but updateLayout still gives it a frame one row below deleteAccountItem.
		expLogItem = this.createItem(activity, contentLayout, com.mjx.holystone.R.mipmap.center_outportlog);
		expLogItem.setVisibility(View.GONE);
		
		
		// Added last, so the full-page dialog sits above everything else in rootView.
		rootView.addView(exitDialog = new lxExitWds(activity));

		// Makes helpView report its entries to onHelpClick.
		helpView.listener = this;

		// A hidden item keeps a frame but does not advance the offset in updateLayout; while
		// cusserItem is hidden, the branch that lays out supportGroup is skipped.
		phoneItem.setVisibility(View.GONE);
		actionItem.setVisibility(View.GONE);

		cusserItem.setVisibility(View.GONE);



		// Passes the provider's current state once the views exist, or 0 when no provider is set.
		this.onStatusChanged(this.stateProvider != null ? this.stateProvider.getState() : 0);
	}

	@Override
	public void layoutViews(float f, float f_0_)
	{
		// f is the page width and f_0_ its height. The margin is 2% of the height and the header
		// 30%. The image width keeps a 490:300 ratio but never drops below the page width: for a
		// height of 1000 the header is 300, so a 400-wide page gets a 490-wide image at x = -45,
		// overflowing both sides equally.
		float f_8_ = f_0_ * 0.02f;
		float f_2_ = f_0_ * 0.3f;
		float f_3_ = Math.max(490.0f * f_2_ / 300.0f, f);
		// The greeting row is 3% of the height, and the tiles are 38% of the header, centred
		// vertically: a 300 header gives 114-high tiles at y = 93.
		float f_4_ = f_0_ * 0.03f;
		float f_5_ = f_2_ * 0.38f;
		float itemW = f / 2.0f;

		// Must be stored before updateLayout runs, because that method reads it.
		topImageTranslateY = f_2_;
		AppUtils.setViewFrame(0, 0, f, f_0_, exitDialog);
		AppUtils.setViewFrame((f - f_3_) / 2.0f, 0.0f, f_3_, f_2_, topImage);
		AppUtils.setViewFrame((f - f) / 2.0f, f_8_, f, f_4_, greetingText);


		float f_10_ = (f_2_ - f_5_) / 2.0f;
		AppUtils.setViewFrame(0.0f, f_10_, itemW, f_5_, flyTimeView);
		AppUtils.setViewFrame(itemW, f_10_, itemW, f_5_, flyCountView);

		updateLayout();

		// Text size in pixels is 60% of the greeting row, with the 2% margin as side padding.
		greetingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, f_4_ * 0.6f);
		greetingText.setPadding((int) f_8_, 0, (int) f_8_, 0);
	}
	@Override
	public void refreshUi()
	{
		// Falls back to the account name when no nickname is set.
		MessageRecorder.UserAccountData dataAccount = MessageRecorder.userAccount;
		String nickName = dataAccount.getNickName();
		String accountName = dataAccount.getAccountName();
		if (TextUtils.isEmpty(nickName))
			nickName = accountName;
		// refreshUi can run before initViews has built the views, so it stops before touching
		// any of them.
		if (greetingText == null)
			return;
		// Milliseconds become minutes with one decimal, and Locale.ENGLISH keeps '.' as the
		// separator on any device: 5,430,000 ms gives "90.5".
		String flyTimeTxt = String.format(Locale.ENGLISH, "%.1f",dataAccount.flyStats.getFlyTimeMs() / 60000.0f);
		greetingText.setText("Hi~ " + nickName);
		flyTimeView.setValue(flyTimeTxt,getString(com.mjx.holystone.R.string.center_flytimeunit));
		flyTimeView.setText(getString(com.mjx.holystone.R.string.center_flytimetxt));
		// The count is shown without a unit, so null is passed for it.
		flyCountView.setValue(dataAccount.flyStats.getFlyCount() + "",null);
		flyCountView.setText(getString(com.mjx.holystone.R.string.center_flycounttxt));

		// Every label is reset on each refresh so it follows the current resources.
		this.onlineItem.setText(getString(com.mjx.holystone.R.string.center_online));
		this.quickItem.setText(getString(com.mjx.holystone.R.string.centerSwQuick));
		this.feedbackItem.setText(getString(com.mjx.holystone.R.string.center_feedback));
		this.emailItem.setText(getString(com.mjx.holystone.R.string.center_email));
		this.phoneSupportItem.setText(getString(com.mjx.holystone.R.string.center_calliphe));
		this.pwdItem.setText(getString(com.mjx.holystone.R.string.center_pwdit));
		this.infoItem.setText(getString(com.mjx.holystone.R.string.center_infoit));
		this.helpItem.setText(getString(com.mjx.holystone.R.string.center_helpid));
		this.cusserItem.setText(getString(com.mjx.holystone.R.string.center_cusserSw));
		this.actionItem.setText(getString(com.mjx.holystone.R.string.center_actionid));
		this.phoneItem.setText(getString(com.mjx.holystone.R.string.center_phoneid));
		this.exitItem.setText(getString(com.mjx.holystone.R.string.center_exitid));

		this.deleteAccountItem.setText(getString(com.mjx.holystone.R.string.ActMyCenter_DeleteAccount_txt));

		this.expLogItem.setText(getString(com.mjx.holystone.R.string.ActMyCenter_expLog_txt));

		helpView.setTexts(
				getString(com.mjx.holystone.R.string.center_help_txt0),
				getString(com.mjx.holystone.R.string.center_help_txt1),
				getString(com.mjx.holystone.R.string.center_help_txt2),
				getString(com.mjx.holystone.R.string.center_help_txt3),
				getString(com.mjx.holystone.R.string.center_help_txt4));
		String emailText1 = getString(com.mjx.holystone.R.string.center_phone_email1);
		String emailText2 = getString(com.mjx.holystone.R.string.center_phone_email2);
		String emailText3 = getString(com.mjx.holystone.R.string.center_phone_email3);
		String emailText4 = getString(com.mjx.holystone.R.string.center_phone_email4);
		String emailText5 = getString(com.mjx.holystone.R.string.center_phone_email5);

		emailLine1.setText(emailText1);
		emailLine2.setText(emailText2);
		emailLine3.setText(emailText3);
		emailLine4.setText(emailText4);
		emailLine5.setText(emailText5);

		telLine1.setText(getString(com.mjx.holystone.R.string.center_phone_tel1));
	}


	/**
	 * The icon is set now and the text is left null until refreshUi. Every item routes clicks to
	 * onItemClick; with a null container the item is returned without being attached.
	 */
	public final lxCenterItemView createItem(Context context,ViewGroup container,int iconRid)
	{
		lxCenterItemView addItemView = new lxCenterItemView(context);
		addItemView.setIconAndText(iconRid, null, 0xFF333333, 0xFF4C8CED);
		addItemView.itemListener = this;
		addItemView.setTextScl(0.29f);
		if(container != null)
			container.addView(addItemView);
		return addItemView;
	}

	public final lxShowNbView createShowNb(Context context,ViewGroup parent)
	{
		lxShowNbView showNb = new lxShowNbView(context);
		if (parent != null)
			parent.addView(showNb);
		return showNb;
	}
	/**
	 * Appends qqNbStr to a fixed deep-link URI and reports whether startActivity succeeded; false
	 * means it threw, for example because no app handles the link.
	 */
	public boolean openQqChat(String qqNbStr)
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + qqNbStr));
		try
		{
			startActivity(intent);
			return true;
		}
		catch (Exception l)
		{
			return false;
		}
	}
	/**
	 * Called from initViews with the provider's state; the body does nothing here.
	 */
	public void onStatusChanged(int connectedState)
	{

	}

	/** Stacks the menu items vertically; an expanded item pushes the following ones down. */
	public final void updateLayout()
	{
		// Example with w = 600, h = 1000: the margin is 30, each menu row is 66 high and 540 wide,
		// emailY0 is 510, and an email row is 39.6. The scroll view's height leaves out the bottom
		// bar and the header.
		float w = getViewWidth();
		float h = getViewHeight();

		float f_7_ = 0.03f * h;
		float f_9_ = h - bottomBarHeight - topImageTranslateY;
		float menuH = h * 0.066f;
		float menuW = w - 2.0f * f_7_;
		float emailY0 = menuW - f_7_;
		float emailY1 = 0.6f * menuH;

		expLogItem.getVisibility();
		// A visibility of 0 is View.VISIBLE.
		boolean helpVisible = helpItem.getVisibility() == 0;
		boolean transIdn = phoneItem.getVisibility() == 0;
		boolean feedbackVisible = feedbackItem.getVisibility() == 0;
		boolean humenFun = actionItem.getVisibility() == 0;

		AppUtils.setViewFrame(0, topImageTranslateY, w, f_9_, scrollView);
		AppUtils.setViewFrame(0, 0, w, -2, contentLayout);
		// Centres every item horizontally; this equals the margin f_7_.
		float f_14_ = (w - menuW) / 2.0f;
		// The password, info and help items always take rows 0, 1 and 2, whatever their
		// visibility.
		AppUtils.setViewFrame(f_14_, 0.0f, menuW, menuH, pwdItem);
		float infoY = menuH + 0.0f;
		AppUtils.setViewFrame(f_14_, infoY, menuW, menuH, infoItem);
		float helpY = infoY + menuH;
		AppUtils.setViewFrame(f_14_, helpY, menuW, menuH, helpItem);
		// f_15_ is the running y inside contentLayout and only moves past the help row if that
		// item is visible.
		float f_15_ = helpVisible ? helpY + menuH : helpY;
		// Indent handed to the help and phone panels: the margin plus the help item's own getIdn
		// value.
		float f_17_ = f_7_ + helpItem.getIdn();

		// A selected help item inserts a panel 4.5 rows high below it.
		if (helpItem.getSel())
		{
			helpView.setIdn(f_17_);
			float helpViewHeight = menuH * 4.5f;
			AppUtils.setViewFrame(0, f_15_, w, helpViewHeight, helpView);
			f_15_ += helpViewHeight;
		}

		boolean cusserVisible = cusserItem.getVisibility() == 0;
		AppUtils.setViewFrame(f_14_, f_15_, menuW, menuH, cusserItem);
		if (cusserVisible)
			f_15_ += menuH;
		if (cusserVisible && cusserItem.getSel())
		{
			// These frames are relative to supportGroup, so the support rows reuse 0, infoY and
			// helpY as rows 0, 1 and 2.
			AppUtils.setViewFrame(f_14_, 0, menuW, menuH, onlineItem);
			AppUtils.setViewFrame(f_14_, infoY, menuW, menuH, quickItem);
			AppUtils.setViewFrame(f_14_, helpY, menuW, menuH, feedbackItem);
			float emailItemY = helpY;
			// With feedback hidden, the email row moves up into its slot.
			if (feedbackVisible)
				emailItemY += menuH;
			AppUtils.setViewFrame(f_14_, emailItemY, menuW, menuH, emailItem);
			float supportY = emailItemY + menuH;

			// Grid of two columns, each half of emailY0 wide, and three rows of emailY1; the fifth
			// line sits alone in the left column. With the example numbers, columns are 255 wide
			// starting at x = 45.
			if (emailItem.getSel())
			{
				float emailX = (w - emailY0) / 2.0f;
				float emailW = emailY0 / 2.0f;
				AppUtils.setViewFrame(emailX, 0, emailW, emailY1, emailLine1);
				AppUtils.setViewFrame(emailX + emailW, 0, emailW, emailY1, emailLine2);
				AppUtils.setViewFrame(emailX, emailY1, emailW, emailY1, emailLine3);
				AppUtils.setViewFrame(emailX + emailW, emailY1, emailW, emailY1, emailLine4);
				AppUtils.setViewFrame(emailX, 2.0f * emailY1, emailW, emailY1, emailLine5);

				float emailGroupH = 3.0f * emailY1;
				AppUtils.setViewFrame(0.0f, supportY, w, emailGroupH, emailGroup);
				supportY += emailGroupH;
			}

			AppUtils.setViewFrame(f_14_, supportY, menuW, menuH, phoneSupportItem);
			// The y after the phone-support row is the group's height; the phone line, when shown,
			// adds one email row to it.
			float supportGroupH = supportY + menuH;
			if (phoneSupportItem.getSel())
			{
				AppUtils.setViewFrame((w - emailY0) / 2.0f, 0, emailY0, emailY1, telLine1);
				AppUtils.setViewFrame(0, supportGroupH, w, emailY1, telGroup);
				supportGroupH += emailY1;
			}

			// The group sits at the running offset, and the offset then advances by the group's
			// full height.
			AppUtils.setViewFrame(0.0f, f_15_, w, supportGroupH, supportGroup);
			f_15_ += supportGroupH;
		}

		// The action and phone items always get a frame, but each advances the offset only while
		// visible.
		AppUtils.setViewFrame(f_14_, f_15_, menuW, menuH, actionItem);
		if (humenFun)
			f_15_ += menuH;

		AppUtils.setViewFrame(f_14_, f_15_, menuW, menuH, phoneItem);
		if (transIdn)
			f_15_ += menuH;
		// A selected phone item inserts a panel six rows high.
		if (phoneItem.getSel())
		{
			phoneView.setIdn(f_17_);
			float f_18_ = menuH * 6.0f;
			AppUtils.setViewFrame(0, f_15_, w, f_18_, phoneView);
			f_15_ += f_18_;
		}

		// Exit, delete and export always close the column, one row each.
		AppUtils.setViewFrame(f_14_, f_15_, menuW, menuH, exitItem);
		float deleteY = f_15_ + menuH;
		AppUtils.setViewFrame(f_14_, deleteY, menuW, menuH, deleteAccountItem);
		AppUtils.setViewFrame(f_14_, deleteY + menuH, menuW, menuH, expLogItem);

		float emailTextSize = 0.35f * emailY1;
		emailLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTextSize);
		emailLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTextSize);
		emailLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTextSize);
		emailLine4.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTextSize);
		emailLine5.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTextSize);
		telLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailY1 * 0.4f);

		// Panel visibility follows the selection state alone; frames are computed above even for
		// panels that end up gone.
		helpView.setVisibility(helpItem.getSel() ? View.VISIBLE : View.GONE);
		phoneView.setVisibility(phoneItem.getSel() ? View.VISIBLE : View.GONE);
		supportGroup.setVisibility(cusserItem.getSel() ? View.VISIBLE : View.GONE);
		emailGroup.setVisibility(emailItem.getSel() ? View.VISIBLE : View.GONE);
		telGroup.setVisibility(phoneSupportItem.getSel() ? View.VISIBLE : View.GONE);
		// Bottom padding of two rows lets the last items scroll clear of the bottom edge.
		contentLayout.setPadding(0, 0, 0, (int) (menuH * 2.0f));
	}

	public final void openPlayerHelp(int playRid)
	{
		Bundle bundle = new Bundle();
		// The resource id is passed under "PlayRidKey" for ActPlayerHelp to read.
		bundle.putInt("PlayRidKey", playRid);
		AppUtils.startActivity(activity, ActPlayerHelp.class, bundle);
	}

	public int sendMail(String Mail, String ExtraMail, String Extra)
	{
		// Sends with an empty subject and body; the return codes are those of sendMailInternal.
		return sendMailInternal(Mail,ExtraMail,Extra,null);
	}

	public int sendMailInternal(String Mail, String ExtraMail, String Extra, String attchInfo)
	{
		// Returns -1 silently for an empty recipient, -1 with a toast when the provider is missing
		// or not ready, -2 with a toast when launching fails, and 0 once the chooser is started.
		if (TextUtils.isEmpty(Mail)) {
			return -1;
		}
		StateProvider stateProvider = this.stateProvider;
		if(stateProvider != null && stateProvider.isReady())
		{
			try
			{
				// The subject and body are percent-encoded except for the listed characters; the
				// recipient goes into the mailto URI as given.
				String SendMailTest = String.format(Locale.ENGLISH, "mailto:%s?subject=%s&body=%s",Mail,
						Uri.encode(ExtraMail , "-_.!~*'()"),Uri.encode(Extra , "-_.!~*'()"));

				// ACTION_SENDTO with a mailto URI narrows the choice to mail apps, and the chooser
				// lets the user pick one.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(SendMailTest));
				startActivity(Intent.createChooser(intent, "E-Mail"));

				// Logs the recipient, subject and body in that order.
				AppLog.info(TAG,"发送邮件: 收件人:%s  主题:%s  内容:%s", Mail,ExtraMail,Extra);
				return 0;
			}
			catch (Exception ex)
			{
				AppUtils.showToast(activity,getString(com.mjx.holystone.R.string.rqFail));
				ex.printStackTrace();
				return -2;
			}
		}
		AppUtils.showToast(activity,getString(com.mjx.holystone.R.string.Center_FlyLogNetSynError));
		return -1;
	}

	@Override
	public void onItemClick(lxCenterItemView view)
	{
		// Dispatches by reference; the password screen gets false as its type flag and the current
		// user id.
		if (view == pwdItem)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("eSetPwdType", false);
			bundle.putLong("eUserIdKey", MessageRecorder.userAccount.getUserId());
			AppUtils.startActivity(activity, ActSetPwd.class, bundle);
			return;
		}
		if (view == infoItem)
		{
			AppUtils.startActivity(activity, ActSetInFo.class, null);
			return;
		}
		if (view == helpItem)
		{
			view.toggleSel();
			updateLayout();
			return;
		}
		// Besides expanding the support panel, it hides the system UI again.
		if (view == cusserItem)
		{
			view.toggleSel();
			updateLayout();
			AppUtils.hideSystemUi(activity);
			return;
		}
		if (view == onlineItem)
		{
			// Needs a ready provider and a logged-in user, where a negative id means no login.
			StateProvider stateProvider = this.stateProvider;
			if (stateProvider != null && stateProvider.isReady())
			{
				MessageRecorder.UserAccountData dataAccount = MessageRecorder.userAccount;
				long userId = dataAccount.getUserId();
				if (userId < 0L)
				{
					AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.withoutLogin));
					return;
				}
				String nickName = dataAccount.getNickName();
				String accountName = dataAccount.getAccountName();
				// Asks for a session refresh when no bound email is known.
				if (TextUtils.isEmpty(dataAccount.getBoundEmail()))
					dataAccount.refreshSession();
				if (TextUtils.isEmpty(nickName))
					String.format(Locale.ENGLISH, "%d", userId);
				// Zendesk gets an anonymous identity named by the user id, with the account name
				// as its email. The request list opens with a configuration that tags requests
				// with the id: user 42 gives the tag "id:42".
				Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder().withNameIdentifier("" + userId)
						.withEmailIdentifier(accountName).build());
				Configuration configuration = RequestActivity.builder().withRequestSubject(accountName).withRequestId("" + userId)
						.withTags(String.format(Locale.ENGLISH, "id:%d", userId)).config();
				RequestListActivity.builder().show(requireContext(), configuration);
				return;
			}
			AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.Center_FlyLogNetSynError));
			return;
		}
		if (view == quickItem)
		{
			// Quick switch and feedback use the same guards and toasts as the online item.
			StateProvider stateProvider = this.stateProvider;
			if (stateProvider != null && stateProvider.isReady())
			{
				if (MessageRecorder.userAccount.getUserId() < 0L)
				{
					AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.withoutLogin));
					return;
				}
				AppUtils.startActivity(activity, ActQuickSw.class, null);
				return;
			}
			AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.Center_FlyLogNetSynError));
			return;
		}
		if (view == feedbackItem)
		{
			StateProvider stateProvider = this.stateProvider;
			if (stateProvider != null && stateProvider.isReady())
			{
				if (MessageRecorder.userAccount.getUserId() < 0L)
				{
					AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.withoutLogin));
					return;
				}
				AppUtils.startActivity(activity, ActFeedback.class, null);
				return;
			}
			AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.Center_FlyLogNetSynError));
			return;
		}
		if (view == emailItem || view == phoneSupportItem || view == phoneItem)
		{
			// These items only expand or collapse their panel.
			view.toggleSel();
			updateLayout();
			return;
		}
		if (view == actionItem)
		{
			// A stored notification message takes priority; without one, a prompt reports that no
			// activity is available, and OK closes it.
			String notificationMsg = (String) PrefUtils.get(activity, "eNotificationMsgInFoKey", "");
			if (!TextUtils.isEmpty(notificationMsg))
			{
				MessageRecorder.showNotificationMsg(activity, notificationMsg);
				return;
			}
			// With no host activity or prompt view, the click does nothing.
			lxPromitView promitView = activity != null ? activity.getPromptView() : null;
			if (promitView != null)
			{
				promitView.showInfo(getString(com.mjx.holystone.R.string.promitview_title),
						getString(com.mjx.holystone.R.string.center_NoActivity),
						getString(com.mjx.holystone.R.string.promitview_cancel),
						getString(com.mjx.holystone.R.string.promitview_determine), 0L, new lxPromitView.PromptListener()
						{
							@Override
							public void onResult(lxPromitView lp, lxPromitView.PromptResult result)
							{
								if (result == lxPromitView.PromptResult.Ok)
									lp.hide();
							}
							@Override
							public void onShow(lxPromitView lp, TextView tv)
							{
							}
						});
			}
		}
		else if (view == exitItem)
		{
			// On OK the prompt clears the login flag, opens the login screen and finishes the host
			// activity.
			lxPromitView promitView = activity != null ? activity.getPromptView() : null;
			if (promitView != null)
			{
				promitView.showInfo(getString(com.mjx.holystone.R.string.promitview_title),
						getString(com.mjx.holystone.R.string.promitview_exitLogin),
						getString(com.mjx.holystone.R.string.promitview_cancel),
						getString(com.mjx.holystone.R.string.promitview_determine), 0L, new lxPromitView.PromptListener()
						{
							@Override
							public void onResult(lxPromitView lp, lxPromitView.PromptResult result)
							{
								if (result == lxPromitView.PromptResult.Ok)
								{
									lp.hide();
									PrefUtils.put(activity, "IsLoginKey", Boolean.FALSE);
									AppUtils.startActivity(activity, ActLogin.class, null);
									activity.finish();
								}
							}
							@Override
							public void onShow(lxPromitView lp, TextView tv)
							{
								tv.setGravity(Gravity.CENTER);
							}
						});
			}
		}
		else if (view == deleteAccountItem)
		{
			// On OK the host is told a dialog is open, and exitDialog asks for the password; its
			// buttons then arrive in onWdsResult.
			lxPromitView promitView = activity != null ? activity.getPromptView() : null;
			if (promitView != null)
			{
				promitView.showInfo(getString(com.mjx.holystone.R.string.promitview_title),
						getString(com.mjx.holystone.R.string.ActMyCenter_DeleteAccountTip1_txt),
						getString(com.mjx.holystone.R.string.promitview_cancel),
						getString(com.mjx.holystone.R.string.promitview_determine), 0L, new lxPromitView.PromptListener()
						{
							@Override
							public void onResult(lxPromitView lp, lxPromitView.PromptResult result)
							{
								if (result == lxPromitView.PromptResult.Ok)
								{
									lp.hide();
									FrgmBasic.HostListener hostListener = FrgmCenter.this.hostListener;
									if (hostListener != null)
										hostListener.onDialogShown(true);
									exitDialog.show(0, FrgmCenter.this);
								}
							}
							@Override
							public void onShow(lxPromitView lp, TextView tv)
							{
							}
						});
			}
		}
		else if (view == expLogItem)
		{
			// Without a log path it shows a toast; otherwise the file is shared through
			// AppUtils.shareFile.
			if (TextUtils.isEmpty(lxApplication.logFilePath))
			{
				AppUtils.showToast(activity, activity.getString(com.mjx.holystone.R.string.ActMyCenter_noLogfile));
				return;
			}
			AppUtils.shareFile(activity, lxApplication.logFilePath, null, 1000);
		}
	}

	@Override
	public void onHelpClick(lxHelpItView view, int index)
	{
		// Entries 0 to 2 open one of three video links chosen by the help_language resource: one
		// for "ja", one for "de", and a default for the rest.
		String language;
		switch (index)
		{
			case 0:
				language = activity.getString(com.mjx.holystone.R.string.help_language);
				if ("ja".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/_3yoPOsOLxo");
				else if ("de".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/jkmV9e917Ds");
				else
					AppUtils.openUrl(activity, "https://youtu.be/hHURCp88mCU");
				break;
			case 1:
				language = activity.getString(com.mjx.holystone.R.string.help_language);
				if ("ja".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/OAzd8fTdRlk");
				else if ("de".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/7YUAWSUam_M");
				else
					AppUtils.openUrl(activity, "https://youtu.be/hiIpUc0sfnY");
				break;
			case 2:
				language = activity.getString(com.mjx.holystone.R.string.help_language);
				if ("ja".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/45Hi0_v1Wuk");
				else if ("de".equals(language))
					AppUtils.openUrl(activity, "https://youtu.be/u8n7Kk10tsw");
				else
					AppUtils.openUrl(activity, "https://youtu.be/kpOpUop2wGE");
				break;
			// Opens the link only for "en", "zh" or "de"; any other language shows the entry's own
			// text as a toast.
			case 3:
				language = activity.getString(com.mjx.holystone.R.string.help_language);
				if (!"en".equals(language) && !"zh".equals(language) && !"de".equals(language))
				{
					AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.center_help_txt3));
					break;
				}
				AppUtils.openUrl(activity, "https://www.youtube.com/embed/_m3vPmPlylU?si=5Dnz4l9U7VB00hhP");
				break;
			// Entry 4 only shows its text as a toast; other indices are ignored.
			case 4:
				AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.center_help_txt4));
				break;
			default:
				break;
		}
	}

	@Override
	public void onWdsResult(final lxBasicWds wds, int index)
	{
		// Only results from the deletion dialog are handled; index 0 closes it and 1 submits, and
		// any other value is ignored.
		if (wds != exitDialog)
			return;
		if (index == 0)
		{
			FrgmBasic.HostListener hostListener = this.hostListener;
			if (hostListener != null)
				hostListener.onDialogShown(false);
			wds.hide();
			return;
		}
		if (index != 1)
			return;
		// An empty password stops here with a toast and leaves the dialog open.
		String iptStr = exitDialog.getIptStr();
		if (TextUtils.isEmpty(iptStr))
		{
			AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.iptPwdIsEmpty));
			return;
		}
		// The delete request carries the user id and the typed password, with 5000 passed as the
		// request's timeout argument.
		MessageRecorder.sendRequest(MessageRecorder.buildDeleteAccountRequest(MessageRecorder.userAccount.getUserId(), iptStr, null), 5000, null, new MessageRecorder.ResponseCallback()
		{
			@Override
			public void onResponse(Object tag, final String response)
			{
				// Handling moves to the UI thread because the callback touches the dialog, toasts
				// and activities.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						MessageRecorder.ResponseResult result = new MessageRecorder.ResponseResult(response);
						// Code 0 closes the dialog and logs out as the exit prompt does; any other
						// code shows the result's error text and keeps the dialog open for another
						// try.
						if (result.code == 0)
						{
							wds.hide();
							AppUtils.showToast(activity, getString(com.mjx.holystone.R.string.rqSuccess));
							PrefUtils.put(activity, "IsLoginKey", Boolean.FALSE);
							AppUtils.startActivity(activity, ActLogin.class, null);
							activity.finish();
							return;
						}
						AppUtils.showToast(activity, result.getErrorMessage(activity));
					}
				});
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Hides the system UI 500 ms after resuming, through the fragment's handler.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AppUtils.hideSystemUi(activity);
			}
		}, 500L);
	}

	@Override
	public boolean onBackPressed()
	{
		// Back first closes an open deletion dialog and tells the host; false lets the host handle
		// back itself.
		if (exitDialog.isShowing())
		{
			FrgmBasic.HostListener hostListener = this.hostListener;
			if (hostListener != null)
				hostListener.onDialogShown(false);
			exitDialog.hide();
			return true;
		}
		return false;
	}

}
