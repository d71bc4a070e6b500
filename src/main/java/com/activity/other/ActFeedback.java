/*
 * Builds a feedback form in code and files it as a support ticket through the Zendesk Support SDK.
 * The form has an email field, an order-number field, a description with a live character counter,
 * a media attachment strip and a privacy agreement toggle. onLayoutInit creates the views once,
 * and onLayoutChanged sizes and styles them from the screen dimensions on every layout pass.
 * Clicks come back through onClick, onButtonClick and onItemAction. On submit the fields are
 * checked, and any attachments are uploaded first; uploadCallback then calls submitFeedback once
 * every item is counted. The toggle state is stored under PRIVACY_STATE_KEY and enables or
 * disables the submit button.
 */
package com.activity.other;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.almeDor.lxBtnTextView;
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

import com.zendesk.service.ErrorResponse;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ImageEngines;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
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
 * Serves as the listener for its own views: plain clicks, the attachment strip's item actions and
 * the agreement toggle's clicks all come back to this activity.
 */
public class ActFeedback extends ActBasic
        implements View.OnClickListener, lxItemsView.ItemsListener, lxBtnTextView.OnBtnClickListener
{
    public static final String TAG = "ActFeedback";
    /**
     * Preference key for the Boolean agreement state; it is read in onLayoutInit and written each
     * time the toggle itself is clicked.
     */
    public static final String PRIVACY_STATE_KEY = "eFeedbackPrivacyStateKey";

    /**
     * Passed to createEditText as the length cap and shown as the counter's denominator; the
     * initial counter text "0/500" repeats the number literally, so both must change together.
     */
    public static final int MAX_DESCRIPTION_LENGTH = 500;

    public ViewGroup rootView = null;
    public ViewGroup contentContainer = null;
    public ViewGroup titleBar = null;
    public TextView titleText = null;
    public lxImg backButton = null;
    public ScrollView scrollView = null;
    public FrameLayout contentLayout = null;
    public lxRlTextBtn emailButton = null;
    public lxRlTextBtn orderButton = null;
    public ViewGroup descriptionContainer = null;
    public ImageView questionIcon = null;
    public TextView describeLabel = null;
    public TextView counterText = null;
    public EditText feedbackEdit = null;
    public lxItemsView photoItems = null;
    public lxBtnTextView agreementButton = null;
    public lxBtn submitButton = null;
    /**
     * Input popup that onLayoutChanged frames to the whole w×h area; it is added to
     * contentContainer after the rest of the form is built.
     */
    public lxIptWindows inputWindow = null;

    @Override
    public void onLayoutInit() {
        // Both containers come from the base class; if the content container is missing, the
        // method returns and every view field stays null.
        rootView = getViewGroup(0);
        contentContainer = getViewGroup(1);
        if (contentContainer == null) {
            return;
        }

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(0xFFEDEDED);
        }

        contentContainer.setVisibility(View.VISIBLE);

        // The title bar, scroll view and submit button are all children of rootView, so the submit
        // button sits outside the scrolling area.
        titleBar = ViewFactory.addFrame(this, rootView, Color.WHITE);
        titleText = ViewFactory.addTextView(this, titleBar,
                getString(R.string.center_feedback),
                Color.BLACK, 0, null);

        backButton = ViewFactory.addImgBtn(this, titleBar, false,
                R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);

        // Scroll view hosting contentLayout, which in turn holds the email, order, description,
        // attachment and agreement rows.
        scrollView = new ScrollView(this);
        rootView.addView(scrollView);
        {
            contentLayout = ViewFactory.addFrame(this, scrollView, Color.TRANSPARENT);
            {
                emailButton = createTextButton(contentLayout, getString(R.string.actFeedback_email),
                        null, R.mipmap.feed_email);
                orderButton = createTextButton(contentLayout, getString(R.string.actFeedback_orderNb),
                        null, R.mipmap.feed_order);

                // Both cells show their inline editor: email gets the email-address input
                // variation and the order number plain text.
                emailButton.setEdViewVsb(true);
                orderButton.setEdViewVsb(true);

                emailButton.setEdType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                orderButton.setEdType(InputType.TYPE_CLASS_TEXT);

                descriptionContainer = ViewFactory.addFrame(this, contentLayout,
                        Color.WHITE);
                {
                    questionIcon = ViewFactory.addImageView(this, descriptionContainer,
                            R.mipmap.feed_qustion, true);

                    describeLabel = ViewFactory.addTextView(this, descriptionContainer,
                            getString(R.string.actFeedback_Describe), 0xFFB5B5B6,
                            -1, null);

                    // Starting counter value; afterTextChanged rewrites it on each edit.
                    counterText = ViewFactory.addTextView(this, descriptionContainer, "0/500",
                            0xFFB5B5B6, 1, null);

                    // No hint is given; the description label above the field plays that role.
                    feedbackEdit = createEditText(descriptionContainer, null,
                            MAX_DESCRIPTION_LENGTH, InputType.TYPE_CLASS_TEXT);
                }

                // Attachment strip built with a count argument of 5; its Add action lands in
                // onItemAction, and its items are uploaded when submit is pressed.
                photoItems = lxItemsView.create(this, contentLayout,
                        getString(R.string.actFeedback_photovideo), 5, this);

                // Created without text; setPrivacyText fills in the agreement sentence during each
                // layout pass.
                agreementButton = ViewFactory.addBtnTextView(this, contentLayout,
                        R.mipmap.feedback_agreeproject_nor, R.mipmap.feedback_agreeproject_sel,
                        null, -1, this);
                agreementButton.setTextColor(0xFF333333);
            }

            submitButton = ViewFactory.addButton(this, rootView, false,
                    getString(R.string.actFeedback_submit),
                    Color.WHITE, 0xFF666666, this);
        }

        // 配置描述输入。
        feedbackEdit.setGravity(Gravity.TOP | Gravity.START);
        feedbackEdit.setSingleLine(false);
        // Only afterTextChanged does work: it writes length/max into the counter, so 37 typed
        // characters show "37/500", and a null Editable counts as 0.
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                counterText.setText(
                        String.format(Locale.ENGLISH, "%d/%d",
                                null != s ? s.length() : 0, MAX_DESCRIPTION_LENGTH)
                );
            }
        });

        feedbackEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The description field is multi-line, but a Next action from the keyboard is
                // consumed here (returning true) to dismiss the keyboard and drop focus instead of
                // moving on.
                if (EditorInfo.IME_ACTION_NEXT == actionId) {
                    // 隐藏键盘。
                    AppUtils.hideKeyboard(ActFeedback.this);
                    // 使输入框失去焦点。
                    clearInputFocus();
                    return true;
                }

                return false;
            }
        });

        // Tapping the background dismisses the keyboard and clears focus from every input.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏键盘。
                AppUtils.hideKeyboard(ActFeedback.this);
                // 使输入框失去焦点。
                clearInputFocus();
            }
        });

        // 输入弹窗。
        inputWindow = new lxIptWindows(this);
        contentContainer.addView(inputWindow);

        // The stored value comes back as Object, so anything that is not a Boolean falls back to
        // unchecked; this must run after submitButton exists, because setAgreementChecked also
        // toggles it.
        int defVal = 0;
        Object val = PrefUtils.get(this, PRIVACY_STATE_KEY, false);
        if (val instanceof Boolean) {
            defVal = ((Boolean) val ? 1 : 0);
        }
        setAgreementChecked(1 == defVal);
    }

    /***
     * 清除所有输入框的焦点。
     */
    private void clearInputFocus() {
        feedbackEdit.clearFocus();
        emailButton.clearFocus();
        orderButton.clearFocus();
    }

    /***
     * 校验订单号格式（3-7-7 位数字，以 "-" 分隔）。
     */
    public static boolean isOrderNumber(String s) {
        // Matches the whole string against three, seven and seven digits joined by hyphens:
        // "123-4567890-1234567" passes, while "123-456-789" fails; a null argument throws.
        return Pattern.matches("^\\d{3}-\\d{7}-\\d{7}$", s);
    }

    @Override
    public void onLayoutChanged(float w, float h) {
        // Every size derives from the longer screen side: unit is 6% of it and space is 2%. For
        // 1920×1080, unit is 115.2 and space is 38.4.
        float unit = Math.max(w, h) * 0.06f;
        float space = Math.max(w, h) * 0.02f;

        // The input popup covers the whole area so it can overlay the form.
        AppUtils.setViewFrame(0, 0, w, h, inputWindow);

        // 标题栏。
        {
            float bar = unit;
            float iconSize = bar;

            AppUtils.setViewFrame(0, 0, w, bar, titleBar);
            AppUtils.setViewFrame(0, 0, w, bar, titleText);

            // The back button is a box 1.3 units wide at the left of the title bar.
            AppUtils.setViewFrame(0, 0, iconSize * 1.3f, bar, backButton);
        }

        float edgeSpace = space;
        float cellSpace = space;
        float cellH = unit;
        // Cells span the width minus one space margin on each side; with w=1920 and space=38.4,
        // that is 1843.2.
        float cellW = w - edgeSpace * 2;
        // Title bar height plus one gap; it serves as the scroll view's top offset and as the
        // title text's side padding.
        float titleSpace = unit + space;

        float btH = cellH * 0.8f;
        // The submit button is three gaps narrower than a cell and is centred with (w - subBtW) /
        // 2.
        float subBtW = cellW - cellSpace * 3;

        // 滚动区域。
        AppUtils.setViewFrame(-4, titleSpace, w + 8, h - unit * 2, scrollView);

        // 反馈信息。
        {
            // sy is a running vertical cursor: each row starts at the previous row's bottom plus
            // half a space.
            float sy;
            float y, x, cw, ch;

            sy = 0;

            y = sy;
            x = edgeSpace;
            cw = cellW;
            ch = cellH;
            AppUtils.setViewFrame(x, y, cw, ch, emailButton);

            sy = y + cellH + cellSpace * 0.5f;
            y = sy;
            x = edgeSpace;
            cw = cellW;
            ch = cellH;
            AppUtils.setViewFrame(x, y, cw, ch, orderButton);

            sy = y + cellH + cellSpace * 0.5f;
            // The description block is four units tall: a one-unit header row, a 2.5-unit edit box
            // starting at cellH, and a half-unit counter at 3.5 units, which fills exactly 4.
            float descriptionHeight = cellH * 4;
            y = sy;
            x = edgeSpace;
            cw = cellW;
            ch = descriptionHeight;
            AppUtils.setViewFrame(x, y, cw, ch, descriptionContainer);

            sy = y + ch + cellSpace * 0.5f;

            // 描述区域内部。
            x = cellW - cellH;
            y = 0;
            cw = cellH;
            ch = cellH;
            // Inner coordinates are relative to descriptionContainer; the question icon takes the
            // last cellH square at the right end of the header row.
            AppUtils.setViewFrame(x, y, cw, ch, questionIcon);

            x = edgeSpace;
            y = 0;
            // The label spans the rest of the header row, stopping one gap short of the icon.
            cw = cellW - cellH - cellSpace;
            ch = cellH;
            AppUtils.setViewFrame(x, y, cw, ch, describeLabel);

            x = 0;
            y = cellH;
            cw = cellW;
            ch = cellH * 2.5f;
            // The edit box uses the container's full width starting at x=0, so its own padding
            // provides the inset.
            AppUtils.setViewFrame(x, y, cw, ch, feedbackEdit);

            x = edgeSpace;
            y = cellH * 3.5f;
            cw = cellW - edgeSpace * 2;
            ch = cellH * 0.5f;
            // The counter sits in the last half unit, inset by one margin on each side.
            AppUtils.setViewFrame(x, y, cw, ch, counterText);

            x = edgeSpace;
            y = sy;
            cw = cellW;
            ch = cellH;
            AppUtils.setViewFrame(x, y, cw, ch, photoItems);

            sy = y + ch + cellSpace * 0.5f;

            // The agreement text is rebuilt on every layout pass, right before its row is
            // positioned.
            setPrivacyText();
            x = (w - cellW) / 2;
            y = sy;
            cw = cellW;
            ch = btH;
            AppUtils.setViewFrame(x, y, cw, ch, agreementButton);

            x = (w - subBtW) / 2;
            // The submit button's y reuses the content cursor sy, placing it two button heights
            // plus titleSpace below the top of the agreement row.
            y = sy + btH * 2 + titleSpace;
            cw = subBtW;
            ch = btH;
            AppUtils.setViewFrame(x, y, cw, ch, submitButton);
        }

        // Text sizes are in pixels and proportional to unit: 0.33 for most text and 0.225 for the
        // counter, which gives about 38.0 px and 25.9 px when unit is 115.2.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.33f);
        describeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.33f);
        feedbackEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.33f);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.5f * 0.45f);

        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, btH * 0.33f);

        {
            contentLayout.setPadding(0, 0, 0, (int) space);
            titleText.setPadding((int) titleSpace, 0, (int) titleSpace, 0);
            feedbackEdit.setPadding((int) (space),
                    (int) (space),
                    (int) (space),
                    (int) (space));
        }

        {
            // Corner radii scale with unit (0.25 for the edit box, 0.15 for the white cells) and
            // with btH for submit, which is filled with the same blue used for the privacy link.
            AppUtils.setRoundBackground(0, 0, 0, unit * 0.25f, feedbackEdit);
            AppUtils.setRoundBackground(-1, 0, 0, unit * 0.15f, emailButton);
            AppUtils.setRoundBackground(-1, 0, 0, unit * 0.15f, orderButton);
            AppUtils.setRoundBackground(-1, 0, 0, unit * 0.15f, descriptionContainer);
            AppUtils.setRoundBackground(-1, 0, 0, unit * 0.15f, photoItems);
            AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, btH * 0.15f, submitButton);
        }

        // The three required inputs get a red leading asterisk; because this runs in
        // onLayoutChanged, the titles are rewritten on every layout pass.
        highlightRequiredButton(emailButton, "*", getString(R.string.actFeedback_email));
        highlightRequiredButton(orderButton, "*", getString(R.string.actFeedback_orderNb));
        highlightRequiredText(describeLabel, "*", getString(R.string.actFeedback_Describe));
    }

    @Override
    public void onResumed() {
        // Re-reads the title from resources each time the screen is resumed.
        titleText.setText(getString(R.string.center_feedback));
    }

    /**
     * Adds a text cell through ViewFactory with this activity as its click listener, then applies
     * the shared two text colours, a line colour with zero alpha, a 0.3 text scale and the given
     * right-hand icon.
     */
    public final lxRlTextBtn createTextButton(ViewGroup root,
                                              String text,
                                              String valTx,
                                              int rIcResId)
    {
        lxRlTextBtn textButton = ViewFactory.addRlTextBtn(this, root, text, valTx, this);

        textButton.setTextColors(0xFFB5B5B6, 0xFF333333);
        textButton.setBtLineColor(0x00FFFFFF);
        textButton.settxtScl(0.3f);
        textButton.setRimg(rIcResId);

        return textButton;
    }

    /**
     * Creates the field, applies colours, hint, input type and the length cap through
     * ViewFactory.setMaxLength, and attaches it to root before returning it.
     */
    public final EditText createEditText(ViewGroup root,
                                         String hint,
                                         int maxLength,
                                         int inputType) {
        EditText editText = new EditText(this);
        editText.setHintTextColor(0xFF999FB5);
        editText.setTextColor(0xFF333333);
        editText.setHint(hint);
        editText.setInputType(inputType);
        ViewFactory.setMaxLength(editText, maxLength);
        root.addView(editText);
        return editText;
    }

    /**
     * The submit button is enabled exactly when the agreement is selected.
     */
    private void setAgreementChecked(boolean checked) {
        submitButton.setEnable(checked);
        agreementButton.setSel(checked);
    }

    /**
     * Opens the popup in email mode; on confirm, the result is copied into the email cell and the
     * popup hides itself.
     */
    public final void showEmailInput(){
        inputWindow.show(getString(R.string.actFeedback_email), lxInputView.InputType.EMAIL,
                null, getString(R.string.actFeedback_email),
                new lxIptWindows.ResultListener() {
                    @Override
                    public void onConfirm(lxIptWindows lxIptWindows, String result) {
                        emailButton.setValue(result);
                        lxIptWindows.hide();
                    }
                });
    }

    /**
     * Same flow as showEmailInput, but for the order-number cell, using the PASWVIS input mode and
     * no preset value.
     */
    public final void showOrderInput() {
        inputWindow.show(getString(R.string.actFeedback_orderNb), lxInputView.InputType.PASWVIS,
                null, null,
                new lxIptWindows.ResultListener() {
                    @Override
                    public void onConfirm(lxIptWindows lxIptWindows, String result) {
                        orderButton.setValue(result);
                        lxIptWindows.hide();
                    }
                });
    }

    /**
     * Inserts the link suffix into the localized privacy sentence and colours only the suffix
     * blue, using the range of its first occurrence found by indexOf.
     */
    private void setPrivacyText() {
        String suf = getString(R.string.actFeedback_privacySuf);
        String str = String.format(Locale.ENGLISH, getString(R.string.actFeedback_privacy), suf);

        int start = str.indexOf(suf);
        int end = start + suf.length();

        ViewFactory.setColorText(agreementButton.getTextView(), str,
                new ViewFactory.ColorRange(start, end, 0xFF4C8CED));
        agreementButton.setTextSizeScl(0.24f);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the default back handling closes the screen.
        AppUtils.hideKeyboard(ActFeedback.this);
        super.onBackPressed();
    }

    /**
     * Every click first dismisses the keyboard and clears focus; only the back and submit buttons
     * get further handling, so any other view reaching here is left unchanged.
     */
    @Override
    public void onClick(View view) {
        // 隐藏键盘。
        AppUtils.hideKeyboard(ActFeedback.this);
        // 使输入框失去焦点。
        clearInputFocus();

        if (view == backButton) {
            finish();
            return;
        }

        if (view == submitButton) {
            MessageRecorder.UserAccountData ac = MessageRecorder.userAccount;
            // A negative user id means no account is logged in, so a toast is shown and nothing
            // else happens.
            if (ac.getUserId() < 0) {
                AppUtils.showToast(ActFeedback.this, getString(R.string.withoutLogin));
                return;
            }

            // 校验用户信息。
            {
                // checkEmailFormat is read as three-way: negative means empty, zero means
                // malformed, and a positive value lets validation continue.
                int emailState = AppUtils.checkEmailFormat(emailButton.getValue());
                if (emailState < 0) {
                    AppUtils.showToast(ActFeedback.this,
                            getString(R.string.feedbk_EmailEmptyTip));
                    return;
                } else if (emailState == 0) {
                    AppUtils.showToast(ActFeedback.this,
                            getString(R.string.EmailFormatError));
                    return;
                }
                // The order number only needs to be non-empty here; its format is not checked.
                if (TextUtils.isEmpty(orderButton.getValue())) {
                    AppUtils.showToast(ActFeedback.this,
                            getString(R.string.feedbk_OrderEmptyTip));
                    return;
                }
                if (TextUtils.isEmpty(feedbackEdit.getText().toString())) {
                    AppUtils.showToast(ActFeedback.this,
                            getString(R.string.feedbk_FeedbkEmptyTip));
                    return;
                }
            }

            final boolean hasImages = photoItems.items.size() > 0;
            final lxLoadView loadView = getLoadView();
            if (null != loadView) {
                // When there are attachments, the loading text gets a "0/N" progress suffix that
                // uploadCallback later updates; the hide listener shows the time-out toast.
                loadView.show(getString(R.string.sendNetWorkRq)
                                + (hasImages ? "0/" + photoItems.items.size() : ""),
                        -1L,
                        new lxLoadView.HideListener() {
                            @Override
                            public void onHide(lxLoadView lxLoadView) {
                                AppUtils.showToast(ActFeedback.this,
                                        getString(R.string.rqTimeOut));
                            }
                        });

                // With attachments, the strip is reset and each item starts an upload through the
                // shared uploadCallback, which submits later. Without attachments, the request is
                // sent at once. If getLoadView returns null, neither branch runs and nothing is
                // sent.
                if (hasImages) {
                    photoItems.reset();
                    // 上传成功后，在回调中提交内容。
                    for (lxItemsView.UiItemV itemV : photoItems.items) {
                        itemV.upload(uploadCallback);
                    }
                } else {
                    submitFeedback();
                    loadView.hide();
                }
            }

            return;
        }
    }

    /**
     * Runs once per upload result: it refreshes the progress text as done/total and shows an error
     * toast on failure. When getUpLoadCount equals the item count (for example 3 of 3), it calls
     * submitFeedback and hides the loader.
     */
    public lxItemsView.UiItemV.UploadListener uploadCallback = new lxItemsView.UiItemV.UploadListener() {
        @Override
        public void onUploadResult(lxItemsView.UiItemV item,
                                   UploadResponse response,
                                   ErrorResponse error)
        {
            int upOkCount = photoItems.getUpLoadCount();
            int upLoadOkCount = photoItems.getUpLoadOkCount();
            int count = photoItems.items.size();
            AppLog.debug(TAG, "onUiItemVUpCbk: %d  %d  %d", upOkCount, upLoadOkCount, count);
            lxLoadView loadView = getLoadView();
            if (loadView != null) {
                loadView.setText(getString(R.string.sendNetWorkRq)
                        + upOkCount + "/" + count);
            }
            if (error != null) {
                AppUtils.showToast(ActFeedback.this,
                        getString(R.string.feedbk_uploadError));
            }

            if (upOkCount == count) {
                submitFeedback();
                if (null != loadView) { loadView.hide(); };
            }
        }
    };

    /***
     * 提交反馈。
     */
    public final void submitFeedback() {
        // Submit stays disabled while the request is in flight; both the error and success
        // callbacks turn it back on.
        submitButton.setEnable(false);

        MessageRecorder.UserAccountData data = MessageRecorder.userAccount;
        long userId = data.getUserId();
        String phone = data.getPhone();
        String email = data.getEmail();
        // An empty session key triggers a refresh, but the request below does not wait for it.
        if (TextUtils.isEmpty(data.getSessionKey())) {
            data.refreshSession();
        }

        String userIdTx = phone;
        if (TextUtils.isEmpty(phone)) {
            userIdTx = String.format(Locale.ENGLISH, "%d", userId);
        }

        // Sets the SDK identity to an anonymous one, using the numeric user id as the name and the
        // account email as the email.
        Zendesk.INSTANCE.setIdentity(
                new AnonymousIdentity.Builder()
                        .withNameIdentifier(userId + "")
                        .withEmailIdentifier(email)
                        .build()
                );

        CreateRequest request = new CreateRequest();
        // Attachments use the tokens collected by the upload step, and the subject is the current
        // title text.
        request.setAttachments(photoItems.getTokenList());
        request.setSubject(titleText.getText().toString());
        // The description is plain text made of labelled lines: the typed email and order number,
        // app and device details, and finally the feedback text.
        request.setDescription(
                "Email       : " + emailButton.getValue() + "\n" +
                "Order Number: " + orderButton.getValue()  + "\n" +
                "APPName     : " + getString(com.zendesk.sdk.R.string.app_name) + "\n" +
                "AppVersion  : " + AppUtils.getAppVersion() + "\n" +
                "Brand Model : " + AppUtils.getBrand() + "(" + AppUtils.getModel() + ")" + "\n" +
                "SDKINT      : " + AppUtils.getSdkInt() + "\n" +
                "SysVersion  : Android " + AppUtils.getSysVersion() + "\n" +
                "Feedback    : " + feedbackEdit.getText().toString()
        );
        // Every request carries the same two fixed tags.
        request.setTags(Arrays.asList("drone", "fly"));

        // On error, the reason is shown as a toast and the button re-enabled; on success, the
        // SDK's request list opens and this screen finishes.
        Support.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<Request>() {
            @Override
            public void onError(ErrorResponse error) {
                String errorMessage = error.getReason();
                submitButton.setEnable(true);
                AppUtils.showToast(ActFeedback.this, errorMessage);
            }

            @Override
            public void onSuccess(Request result) {
                submitButton.setEnable(true);
                RequestListActivity.builder().show(ActFeedback.this);
                finish();
            }
        });
    }

    /**
     * 设置文本中特定字符的部分为红色。
     *
     * @param textView
     *      目标文本控件。
     * @param split
     *      特定字符串。
     * @param content
     *      文本内容。
     */
    public final void highlightRequiredText(TextView textView, String split, String content) {
        if (TextUtils.isEmpty(split)) {
            textView.setText(content);
            return;
        }

        String str = String.format(Locale.ENGLISH, "%s %s", split, content);
        SpannableStringBuilder spannable = new SpannableStringBuilder(str);

        // Since split begins the formatted string, indexOf finds the prefix: "* Email" colours
        // range 0..1, and SPAN_EXCLUSIVE_INCLUSIVE would also colour text inserted at the span's
        // end.
        int start = str.indexOf(split);
        int end = start + split.length();
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);

        spannable.setSpan(span, start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Same red-prefix formatting as highlightRequiredText, but applied to an lxRlTextBtn title; an
     * empty split sets the plain content.
     */
    public final void highlightRequiredButton(lxRlTextBtn btn, String split, String content) {
        if (TextUtils.isEmpty(split)) {
            btn.setText(content);
            return;
        }

        String str = String.format(Locale.ENGLISH, "%s %s", split, content);
        SpannableStringBuilder spannable = new SpannableStringBuilder(str);

        int start = str.indexOf(split);
        int end = start + split.length();
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);

        spannable.setSpan(span, start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btn.setText(spannable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // logTag is assigned before super.onCreate so the base class already has it during
        // creation.
        logTag = "ActFeedback";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Deletes the picker library's cache files for this context before the base teardown.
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
    public void onButtonClick(lxBtnTextView item, int state) {
        // State 0 is the toggle itself: its new selection drives the submit button and is
        // persisted. Any other state opens ActHtml with IsTemsKey set to false.
        if (item == agreementButton) {
            if (state == 0) {
                setAgreementChecked(agreementButton.getSel());
                PrefUtils.put(this, PRIVACY_STATE_KEY, agreementButton.getSel());
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsTemsKey", false);
                AppUtils.startActivity(this, ActHtml.class, bundle);
            }

            return;
        }
    }

    @Override
    public void onItemAction(lxItemsView itemsView, lxItemsView.ItemAction action) {

        if (action == lxItemsView.ItemAction.Add) {
            // The gallery only opens when requestMediaPermission(true) returns 1; any other result
            // ends the action.
            if (requestMediaPermission(true) != 1) {
                return;
            }

            // Remaining slots in the strip; when none are left, a toast shows the maximum count
            // and the picker is not opened.
            final int freeCount = photoItems.getFreeCount();
            if (freeCount <= 0) {
                AppUtils.showToast(ActFeedback.this,
                        String.format(Locale.ENGLISH,
                                getString(R.string.feedbk_fileMaxCount),
                                photoItems.getMaxCount()));
                return;
            }

            // Both the image and video limits are capped at freeCount, and the selection comes
            // back through onActivityResult under CHOOSE_REQUEST.
            PictureSelector.create(this)
                    .openGallery(SelectMimeType.ofAll())
                    .setImageEngine(ImageEngines.getEngine())
                    .setMaxSelectNum(freeCount)
                    .setMaxVideoSelectNum(freeCount)
                    .setImageSpanCount(4)
                    .setSelectionMode(SelectModeConfig.MULTIPLE)
                    .isPreviewImage(true)
                    .isPreviewVideo(true)
                    .isPreviewAudio(true)
                    .isSelectZoomAnim(true)
                    .isGif(true)
                    .isPreviewFullScreenMode(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST);

        } else if (action == lxItemsView.ItemAction.Sub) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean oversize = false;
        // Only a successful CHOOSE_REQUEST result is handled; everything else just goes to the
        // base class.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            ArrayList<LocalMedia> list = PictureSelector.obtainSelectorList(data);

            for (LocalMedia item : list) {
                // The compressed copy is used when one exists, otherwise the real path.
                String path = item.isCompressed() ? item.getCompressPath() : item.getRealPath();
                AppLog.info(TAG, "onActivityResult: %d %s",
                        item.isCompressed() ? 1 : 0, path);

                // 视频文件不能超过 50MB。
                if (AppUtils.hasExtension(path, "mov", "mp4", "avi", "3gp")) {
                    // Size is in KiB, and 51200 KiB is 50 MiB: a video of exactly 52,428,800 bytes
                    // gives 51200 and is kept, while anything larger is skipped and flagged.
                    long size = new File(path).length() / 1024;
                    if (size > 51200L) {
                        oversize = true;
                        continue;
                    }
                }

                // Each accepted path, image or video within the limit, is appended to the strip.
                photoItems.addItem(path);
            }

            // One toast covers every skipped video, however many there were.
            if (oversize) {
                AppUtils.showToast(ActFeedback.this,
                        String.format(Locale.ENGLISH,
                                getString(R.string.feedbk_fileMaxLengthTip),
                                "50MB"));
            }

            return;
        }
    }
}
