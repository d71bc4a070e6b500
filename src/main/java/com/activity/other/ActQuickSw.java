/*
 * Builds a support form that collects an email and an order number, checks them, and files a
 * ticket through the Zendesk Support SDK. onLayoutInit creates every view once inside two
 * containers from the base class, and onLayoutChanged then sizes them from the layout width and
 * height, so it depends on those fields already being built. A tap on submit runs onClick, then
 * validateAndSubmit, then submitRequest, which builds a CreateRequest from the form text and
 * device details and opens the request list on success. Gallery picks return through
 * onActivityResult into photoItems, whose token list becomes the request's attachments.
 */
package com.activity.other;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptWindows;
import com.almeDor.lxItemsView;
import com.almeDor.lxLoadView;
import com.almeDor.lxRlTextBtn;
import com.mjx.holystone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.AppLog;
import com.zendesk.service.ErrorResponse;
import unnamed.AppUtils;
import unnamed.ImageEngines;
import unnamed.MessageRecorder;
import com.zendesk.service.ZendeskCallback;
import unnamed.ViewFactory;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.UploadResponse;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Serves as the click listener for the back and submit buttons, and as the ItemsListener that
 * receives add and remove actions from the photo row.
 */
public class ActQuickSw extends ActBasic implements View.OnClickListener, lxItemsView.ItemsListener {
    public static final String TAG10 = "ActQuickSw";
    public static final String FEEDBACK_PRIVACY_KEY = "eFeedbackPrivacyStateKey";
    /**
     * Equals the length of the accepted order format "123-1234567-1234567": 3 + 1 + 7 + 1 + 7 =
     * 19. It caps orderEdit and is shown as the counter's limit.
     */
    public static final int MAX_TEXT_LENGTH = 19;

    public ViewGroup rootLayout=null;
    public ViewGroup popupLayout =null;
    public ViewGroup titleBarLayout=null;
    public TextView titleView=null;
    public lxImg backButton =null;
    public ScrollView scrollView=null;
    public FrameLayout formLayout=null;
    public lxRlTextBtn emailInput=null;
    public lxRlTextBtn orderInput=null;
    public ViewGroup orderLayout=null;
    public ImageView orderIcon =null;
    public TextView orderLabel=null;
    public TextView orderHintView=null;
    public TextView counterView=null;
    public EditText orderEdit=null;
    public lxItemsView photoItems=null;
    public TextView tipView =null;
    public lxBtn submitButton =null;
    public lxIptWindows inputWindow =null;

    /**
     * Removes focus from the three input views. It is paired with hideKeyboard on background taps,
     * on button clicks and on the IME Next action.
     */
    private void clearAllFocus(){
        orderEdit.clearFocus();
        emailInput.clearFocus();
        orderInput.clearFocus();
    }

    /**
     * Adds the button to parent through ViewFactory, with this activity as its listener. It then
     * sets grey and dark text colours, a text scale and the right-hand icon.
     */
    private lxRlTextBtn createTextButton(ViewGroup parent, String value, String title, int icon) {
        lxRlTextBtn button = ViewFactory.addRlTextBtn(this, parent, value, title, this);
        button.setTextColors(0xFFB5B5B6, 0xFF333333);
        button.setBtLineColor(0xFFFFFF);
        button.settxtScl(0.3f);
        button.setRimg(icon);
        return button;
    }
    /**
     * Needs a full match, because Pattern.matches anchors the whole input: three digits, a dash,
     * seven digits, a dash, seven digits. "123-1234567-1234567" passes, while "1231234567-1234567"
     * or a trailing space fails. A null input would throw, so the caller checks for empty text
     * first.
     */
    public static boolean isValidOrderNumber(String order) {
        boolean check = Pattern.matches("^\\d{3}-\\d{7}-\\d{7}$", order);
        return check;
    }
    /**
     * Attaches the new EditText to parent before returning it. The maximum length is enforced
     * through ViewFactory rather than by the caller.
     */
    private EditText createEditText(ViewGroup parent, String hint, int maxLength, int inputType) {
        EditText editText = new EditText(this);
        editText.setHintTextColor(0xFF999FB5);
        editText.setTextColor(0xFF333333);
        editText.setHint(hint);
        editText.setInputType(inputType);
        ViewFactory.setMaxLength(editText, maxLength);
        parent.addView(editText);
        return editText;
    }

    private void showEmailInputWindow() {
        inputWindow.show(getString(R.string.actFeedback_email), lxInputView.InputType.EMAIL, null, getString(R.string.actFeedback_email),
        new lxIptWindows.ResultListener() {
            @Override
            public void onConfirm(lxIptWindows iptWindow, String result) {
                emailInput.setValue(result);
                iptWindow.hide();
            }
        });
    }

    private void showOrderInputWindow() {
        inputWindow.show(getString(R.string.actFeedback_orderNb), lxInputView.InputType.PASWVIS, null, null,
        new lxIptWindows.ResultListener() {
            @Override
            public void onConfirm(lxIptWindows iptWindow, String result) {
                orderInput.setValue(result);
                iptWindow.hide();
            }
        });
    }

    /**
     * Puts the highlight and a space in front of the text and colours only the highlight red. For
     * example, "*" and "Email" give "* Email" with the span covering indices 0 to 1. indexOf
     * always finds position 0 here, because the string starts with the highlight. With a null or
     * empty highlight, the plain text is shown instead.
     */
    private void setHighlightedText(TextView textView, String highlight, String sourceText) {
        if (TextUtils.isEmpty(highlight)) {
            textView.setText(sourceText);
            return;
        }
        String highlightedText = String.format(Locale.ENGLISH,"%s %s", highlight, sourceText);
        Spannable spannable = new SpannableStringBuilder(highlightedText);
        int start = highlightedText.indexOf(highlight);
        int end = start + highlight.length();
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
        spannable.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Same construction as setHighlightedText, but applied to an lxRlTextBtn label.
     */
    private void setHighlightedButtonText(lxRlTextBtn button, String highlight, String sourceText) {
        if (TextUtils.isEmpty(highlight)) {
            button.setText(sourceText);
            return;
        }
        String highlightedText = String.format(Locale.ENGLISH, "%s %s", highlight, sourceText);
        Spannable spannable = new SpannableStringBuilder(highlightedText);
        int start = highlightedText.indexOf(highlight);
        int end = start + highlight.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        button.setText(spannable);
    }

    /**
     * Creates the whole view tree once. If the base class supplies no popup container, it returns
     * before building anything.
     */
    @Override
    public void onLayoutInit() {
        rootLayout=this.getViewGroup(0);
        popupLayout =this.getViewGroup(1);
        if(popupLayout ==null){
            return;
        }
        if(rootLayout !=null){
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.setBackgroundColor(0xFFEDEDED);
        }
        popupLayout.setVisibility(View.VISIBLE);

        titleBarLayout=ViewFactory.addFrame(this, rootLayout, Color.WHITE);
        titleView=ViewFactory.addTextView(this, titleBarLayout, getString(R.string.centerSwQuick), Color.BLACK, 0, null);
        backButton =ViewFactory.addImgBtn(this, titleBarLayout, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);

        scrollView = new ScrollView(this);
        rootLayout.addView(scrollView);

        formLayout=ViewFactory.addFrame(this, scrollView, Color.TRANSPARENT);

        emailInput=createTextButton(formLayout, getString(R.string.actFeedback_email), null, R.mipmap.feed_email);
        orderInput=createTextButton(formLayout, getString(R.string.actFeedback_orderNb), null, R.mipmap.feed_order);
        // The order number is entered in orderEdit inside orderLayout, so this button stays
        // hidden. onLayoutChanged gives its slot no height while it is gone.
        orderInput.setVisibility(View.GONE);

        emailInput.setEdViewVsb(true); orderInput.setEdViewVsb(true);
        emailInput.setEdType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        orderInput.setEdType(EditorInfo.TYPE_CLASS_TEXT);

        orderLayout=ViewFactory.addFrame(this, formLayout, Color.WHITE);
        orderIcon=ViewFactory.addImageView(this, orderLayout, R.mipmap.feed_order, true);
        orderLabel=ViewFactory.addTextView(this, orderLayout, getString(R.string.actFeedback_orderNb), 0xFFB5B5B6, 0xFFFFFFFF, null);
        // Starts at "0/19". The TextWatcher below rewrites it on every edit.
        counterView =ViewFactory.addTextView(this, orderLayout, "0/" + MAX_TEXT_LENGTH, 0xFFB5B5B6, 1, null);
        // Shows the same sample format that isValidOrderNumber accepts and that the format-error
        // toast repeats.
        orderHintView=ViewFactory.addTextView(this, orderLayout, "123-1234567-1234567", 0xFFB5B5B6, 0xFFFFFFFF, null);
        orderEdit=createEditText(orderLayout, null, MAX_TEXT_LENGTH, EditorInfo.TYPE_CLASS_TEXT);

        // Hidden by default, so onLayoutChanged does not advance the row position for it. Its
        // tokens are still read when a request is built.
        photoItems =lxItemsView.create(this, formLayout, getString(R.string.actFeedback_photovideo), 5, this);
        photoItems.setVisibility(View.GONE);

        tipView =ViewFactory.addTextView(this, formLayout, getString(R.string.centerSwQuickTip), Color.BLACK, Color.WHITE, null);

        submitButton =ViewFactory.addButton(this, rootLayout, false, getString(R.string.actFeedback_submit), Color.WHITE, 0xFF666666, this);
        // Makes the order box multi-line with text anchored top-left, to fill the 2.5-row-tall
        // frame given to it in onLayoutChanged.
        orderEdit.setGravity(Gravity.TOP|Gravity.START);
        orderEdit.setSingleLine(false);

        orderEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Treats a null Editable as length 0. For example, 12 typed characters show
                // "12/19".
                int length = s != null ? s.length() : 0;
                counterView.setText(length + "/" + MAX_TEXT_LENGTH);
            }
        });

        orderEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only the Next action, by hiding the keyboard and dropping focus. Every
                // other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AppUtils.hideKeyboard(ActQuickSw.this);
                    clearAllFocus();
                    return true;
                }
                return false;
            }
        });

        // Tapping empty background dismisses the keyboard and focus, in the same way as pressing
        // Next.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(ActQuickSw.this);
                clearAllFocus();
            }
        });

        // The input popup lives in the separate popup container. onLayoutChanged sizes it to cover
        // the full layout.
        inputWindow = new lxIptWindows(this);
        popupLayout.addView(inputWindow);
    }

    /**
     * Every size is derived from the longer side. For a 1080 by 1920 layout: titleH = 115.2,
     * margin = 38.4, innerH = 1920 − 230.4 = 1689.6, innerW = 1080 − 76.8 = 1003.2, itemH = 92.16
     * and itemW = 1003.2 − 115.2 = 888.
     */
    @Override
    public void onLayoutChanged(float lyW, float lyH) {
        float titleH = 0.06f * Math.max(lyW, lyH);
        float margin = 0.02f * Math.max(lyW, lyH);
        float innerH = lyH - 2 * titleH;
        float innerW = lyW - 2 * margin;

        float itemH = 0.8f * titleH;
        float itemW = innerW - 3 * margin;

        // Set to 0 while orderInput is hidden, so the next row starts at the same Y and leaves no
        // gap.
        int showOrderInput = (orderInput.getVisibility() == View.VISIBLE) ? 1 : 0;

        AppUtils.setViewFrame(0, 0, lyW, lyH, inputWindow);
        AppUtils.setViewFrame(0, 0, lyW, titleH, titleBarLayout);
        AppUtils.setViewFrame(0, 0, lyW, titleH, titleView);
        AppUtils.setViewFrame(0, 0, titleH * 1.3f, titleH, backButton);

        // Places the scroll view just below the title bar plus a margin, extending 4 px past each
        // side edge.
        AppUtils.setViewFrame(-4, titleH + margin + 0, lyW + 8, innerH, scrollView);
        // From here on, Y positions are relative to formLayout inside the scroll view, not to the
        // screen.
        float curY = 0;

        AppUtils.setViewFrame(margin, curY, innerW, titleH, emailInput);
        curY += titleH + 0.5f * margin;
        AppUtils.setViewFrame(margin, curY, innerW, titleH, orderInput);
        curY += showOrderInput == 1 ? (titleH + 0.5f * margin) : 0;

        // Height 4 × titleH holds the label row (1), the edit box (2.5) and the counter row (0.5)
        // placed below.
        AppUtils.setViewFrame(margin, curY, innerW, 4 * titleH, orderLayout);
        curY += 4 * titleH + 0.5f * margin;

        // These frames are relative to orderLayout. The icon sits at its right end and the label
        // fills the rest of the top row.
        AppUtils.setViewFrame(innerW - titleH, 0, titleH, titleH, orderIcon);
        AppUtils.setViewFrame(margin, 0, innerW - titleH - margin, titleH, orderLabel);
        AppUtils.setViewFrame(0, titleH, innerW, 2.5f * titleH, orderEdit);
        // The counter and the format hint share this same rectangle at 3.5 × titleH, directly
        // under the edit box.
        AppUtils.setViewFrame(margin, 3.5f * titleH, innerW - 2 * margin, titleH * 0.5f, counterView);
        AppUtils.setViewFrame(margin, 3.5f * titleH, innerW - 2 * margin, titleH * 0.5f, orderHintView);

        int showPhotoItems = (photoItems.getVisibility() == View.VISIBLE) ? 1 : 0;
        AppUtils.setViewFrame(margin, curY, innerW, titleH, photoItems);
        curY += showPhotoItems == 1 ? (titleH + 0.5f * margin) : 0;

        // With both optional rows hidden, curY = 5 × titleH + margin, which is 614.4 in the 1080
        // by 1920 example. The submit button sits 2 × itemH + titleH + margin below the tip.
        AppUtils.setViewFrame((lyW - innerW) / 2, curY, innerW, itemH, tipView);
        AppUtils.setViewFrame((lyW - itemW) / 2, curY + 2 * itemH + titleH + margin, itemW, itemH, submitButton);

        // Text sizes are in pixels and scale with titleH. In the example, the title text is 115.2
        // × 0.33 ≈ 38 px and the counter is about 25.9 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleH * 0.33f);
        orderLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleH * 0.33f);
        orderEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleH * 0.33f);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleH * 0.5f * 0.45f);
        orderHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleH * 0.5f * 0.45f);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemH * 0.3f);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemH * 0.33f);

        formLayout.setPadding(0, 0, 0, (int) (margin));
        titleView.setPadding((int) (titleH + margin), 0, (int) (titleH + margin), 0);
        orderEdit.setPadding((int) margin, (int) margin, (int) margin, (int) margin);

        // −1 is opaque white as an ARGB int. Corner radii scale with titleH, except the submit
        // button's, which uses itemH.
        AppUtils.setRoundBackground(Color.TRANSPARENT, 0, 0, 0.25f * titleH, orderEdit);
        AppUtils.setRoundBackground(-1, 0, 0, 0.15f * titleH, emailInput);
        AppUtils.setRoundBackground(-1, 0, 0, 0.15f * titleH, orderInput);
        AppUtils.setRoundBackground(-1, 0, 0, 0.15f * titleH, orderLayout);
        AppUtils.setRoundBackground(-1, 0, 0, 0.15f * titleH, photoItems);
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, 0.15f * itemH, submitButton);

        // Prefixes a red asterisk to mark required fields. It is reapplied on every layout pass.
        setHighlightedButtonText(emailInput, "*", getString(R.string.actFeedback_email));
        setHighlightedButtonText(orderInput, "*", getString(R.string.actFeedback_orderNb));
        setHighlightedText(orderLabel, "*", getString(R.string.actFeedback_orderNb));
    }

    /**
     * Resets the title each time the screen resumes. submitRequest copies this text into the
     * ticket subject.
     */
    @Override
    public void onResumed() {
        titleView.setText(getString(R.string.centerSwQuick));
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and stops. The order is:
     * logged in (a user id of 0 or more), email not empty, email format, order not empty, order
     * format. Only when all pass does submitRequest run.
     */
    public final void validateAndSubmit() {
        if (MessageRecorder.userAccount.getUserId() < 0L) {
            AppUtils.showToast(this, getString(R.string.withoutLogin));
            return;
        }

        // checkEmailFormat result: negative means empty, zero means bad format, and only a positive
        // value lets submission continue.
        int emailState = AppUtils.checkEmailFormat(emailInput.getValue());
        if (emailState < 0) {
            AppUtils.showToast(ActQuickSw.this, getString(R.string.feedbk_EmailEmptyTip));
            return;
        }

        if (emailState == 0) {
            AppUtils.showToast(ActQuickSw.this, getString(R.string.EmailFormatError));
            return;
        }

        // Reads the order from orderEdit, not from the hidden orderInput button.
        String orderNumber = orderEdit.getText().toString();
        if (TextUtils.isEmpty(orderNumber)) {
            AppUtils.showToast(ActQuickSw.this, getString(R.string.feedbk_OrderEmptyTip));
            return;
        }

        if (!isValidOrderNumber(orderNumber)) {
            // Appends the accepted format to the error text so the user sees the expected shape.
            AppUtils.showToast(ActQuickSw.this, getString(R.string.feedbk_OrderFormatErrTip) + ": 123-1234567-1234567");
            return;
        }

        submitRequest();
    }

    /**
     * Disables submit so a second tap cannot send a duplicate ticket while the SDK call is
     * pending. Both callbacks turn it back on.
     */
    public final void submitRequest() {
        submitButton.setEnable(false);
        // 从 MessageRecorder 中获取参数
        long uId = MessageRecorder.userAccount.getUserId();
        String uName = MessageRecorder.userAccount.getAccountName();
        String userEmail = MessageRecorder.userAccount.getEmail();

        String phoneNumber = MessageRecorder.userAccount.getPhone();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = MessageRecorder.userAccount.fetchPhoneNumber();
        }

        if (TextUtils.isEmpty(uName)) {
            uName = String.format(Locale.ENGLISH, "%d", uId);
        }

        // 设置用户身份
        Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                .withNameIdentifier(uId + "")
                .withEmailIdentifier(userEmail)
                .build());

        // 创建 CreateRequest 对象
        CreateRequest createRequest = new CreateRequest();
        // Attachments are the upload tokens held by photoItems. They are not the local file paths
        // added in onActivityResult.
        createRequest.setAttachments(photoItems.getTokenList());
        // The subject is the current title text, which onLayoutInit and onResumed both set to the
        // same string.
        createRequest.setSubject(titleView.getText().toString());
        // The description uses fixed-width labels, one field per line. The form values are
        // followed by app and device details from AppUtils.
        createRequest.setDescription(
                "Title       : " + getString(R.string.centerSwQuick) + "\n" +
                "Email       : " + emailInput.getValue() + "\n" +
                "Order Number: " + orderEdit.getText().toString() + "\n" +

                "APPName     : " + getString(com.zendesk.sdk.R.string.app_name) + "\n" +
                "AppVersion  : " + AppUtils.getAppVersion() + "\n" +
                "Brand Model : " + AppUtils.getBrand() + "(" + AppUtils.getModel() + ")\n" +

                "SDKINT      : " + AppUtils.getSdkInt() + "\n" +
                "SysVersion  : Android " + AppUtils.getSysVersion()
        );

        // Every ticket from this screen gets the same two fixed tags.
        createRequest.setTags(Arrays.asList("drone", "Quick Replacement"));

        // 提交请求
        Support.INSTANCE.provider().requestProvider()
                .createRequest(createRequest, new ZendeskCallback<Request>() {
                    @Override
                    public void onError(ErrorResponse error) {
                        // 请求失败时的处理逻辑
                        AppLog.info(TAG10, "createRequest onError: %s", error.getReason());
                        // Shows the SDK's reason text and re-enables submit so the user can retry.
                        AppUtils.showToast(ActQuickSw.this, error.getReason());
                        submitButton.setEnable(true);
                    }

                    @Override
                    public void onSuccess(Request request) {
                        // 请求成功时的处理逻辑
                        submitButton.setEnable(true);
                        // Opens the request list and then closes this form, so Back does not
                        // return to an already-sent form.
                        RequestListActivity.builder()
                                .show(ActQuickSw.this);
                        finish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from the gallery request opened in onItemAction are handled.
        // Other codes go to the base class alone.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            ArrayList<LocalMedia> selectedList = PictureSelector.obtainSelectorList(data);
            boolean hasOversizeFile = false;

            for (LocalMedia media : selectedList) {
                String path;
                // Prefers the compressed copy when the picker made one, and otherwise uses the
                // original path.
                if (media.isCompressed()) { path = media.getCompressPath(); }
                else { path = media.getRealPath(); }

                AppLog.info(TAG10, "onActivityResult: %d %s", media.isCompressed() ? 1 : 0, path);

                // Only files with these video extensions are size-checked. Images are added
                // regardless of size.
                if(AppUtils.hasExtension(path, "mov", "mp4", "avi", "3gp")){
                    File fl=new File(path);
                    // Converts bytes to KB, so the limit is 50 × 1024 = 51200 KB, which is 50 MB.
                    // For example, a 60 MB video is 61440 KB and is skipped.
                    long len=fl.length()/1024;
                    if(len > 50*1024){
                        hasOversizeFile=true;
                        continue;
                    }
                }
                this.photoItems.addItem(path);
            }

            // One toast covers all skipped videos, however many there were.
            if(hasOversizeFile==true){
                AppUtils.showToast(this, String.format(Locale.ENGLISH, getString(R.string.feedbk_fileMaxLengthTip), "50MB"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the base class handles Back.
        AppUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){
        // Every click first dismisses the keyboard and focus. Then only the back and submit
        // buttons are dispatched.
        AppUtils.hideKeyboard(this);

        clearAllFocus();

        if (v == backButton){
            finish();
        }else if(v== submitButton){
            validateAndSubmit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees this screen's tag while it
        // runs.
        lastText=TAG10;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // 清除所有图片缓存
        PictureCacheManager.deleteAllCacheDirFile(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onItemAction(lxItemsView ui_itemArray, lxItemsView.ItemAction action) {
        // Add continues only when requestMediaPermission returns 1. Any other result ends the
        // action without opening the gallery.
        if(action== lxItemsView.ItemAction.Add){
            int permRt=requestMediaPermission(true);
            if(permRt !=1) return;

            // The free slot count caps both images and videos in the picker. At zero, the toast
            // reports the row's maximum count instead.
            int mCount=photoItems.getFreeCount();
            if(mCount<=0){
                AppUtils.showToast(this, String.format(Locale.ENGLISH, getString(R.string.feedbk_fileMaxCount), photoItems.getMaxCount())
                );
                return;
            }

            // 进入相册
            PictureSelector.create(ActQuickSw.this)
                    .openGallery(SelectMimeType.ofAll())
                    .setImageEngine(ImageEngines.getEngine())
                    .setMaxSelectNum(mCount)
                    .setMaxVideoSelectNum(mCount)
                    .setImageSpanCount(4)
                    .setSelectionMode(SelectModeConfig.MULTIPLE)
                    .isPreviewImage(true)
                    .isPreviewVideo(true)
                    .isPreviewAudio(true)
                    .isSelectZoomAnim(true)
                    .isGif(true)
                    .isPreviewFullScreenMode(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }else if(action== lxItemsView.ItemAction.Sub){

        }
    }

    /**
     * Runs after each item's upload and updates the loading text as done/total, for example
     * "…2/3". A failed upload shows a toast but does not stop the flow. Once getUpLoadCount()
     * equals the number of items, the ticket is submitted and the loader hidden.
     */
    public lxItemsView.UiItemV.UploadListener uploadCallback=new lxItemsView.UiItemV.UploadListener() {
        @Override
        public void onUploadResult(lxItemsView.UiItemV item, UploadResponse response, ErrorResponse error) {
            int uploadCount=photoItems.getUpLoadCount();
            int uploadOkCount=photoItems.getUpLoadOkCount();
            int allCount=photoItems.items.size();
            AppLog.debug(TAG10, "onUiItemVUpCbk: %d  %d  %d", uploadCount, uploadOkCount, allCount);

            lxLoadView loadView=ActQuickSw.this.getLoadView();
            if(loadView != null) loadView.setText(ActQuickSw.this.getString(R.string.sendNetWorkRq)+uploadCount+"/"+allCount);

            if(error != null){
                AppUtils.showToast(ActQuickSw.this, ActQuickSw.this.getString(R.string.feedbk_uploadError));
            }
            if(uploadCount==allCount){
                ActQuickSw.this.submitRequest();

                if(loadView != null) loadView.hide();
            }
        }
    };

}
