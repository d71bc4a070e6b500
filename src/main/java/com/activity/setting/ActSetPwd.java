/*
 * Two-step form: it first asks the server to mail a verification code, then sends that code with a
 * new password. onLayoutInit reads the mode, user id and address from the intent or, when changing
 * a password, from the saved account. onClick checks the address, and for the final step the
 * password, then builds the matching request with MessageRecorder. submit shows the loading view,
 * sends the request and handles the reply on the UI thread, where only the final step closes the
 * page with a result.
 */
package com.activity.setting;

import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLoadView;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.MessageRecorder;
import unnamed.ViewFactory;

/**
 * Sets a new password with a verification code mailed to the account's address.
 * <p>
 * eSetPwdType true resets a forgotten password for the address in eEmailKey (editable); false
 * changes the logged-in user's password (eUserIdKey), whose address is fixed. On success the
 * result carries eEmailKey and ePawdKey, which ActLogin uses to log in.
 */
public class ActSetPwd extends ActBasic implements View.OnClickListener {
    public static final String TAG = "ActSetPwd";
    public static final String TYPE_KEY = "eSetPwdType";
    public static final String EMAIL_KEY = "eEmailKey";
    public static final String USER_ID_KEY = "eUserIdKey";
    public static final String PWD_KEY = "ePawdKey";

    /**
     * Defaults to true when the intent has no eSetPwdType, so a start without that extra is a
     * password reset.
     */
    public boolean resetMode = true;
    /**
     * Used only by the change request; it stays -1 when the extra is missing.
     */
    public long userId = -1;

    public ViewGroup container = null;
    public TextView titleView = null;
    public lxImg backButton = null;
    public lxIptView emailInput = null;
    public lxIptView codeInput = null;
    public TextView codeBtn = null;
    public lxIptView pwdInput = null;
    public lxBtn submitBtn = null;

    @Override
    public void onLayoutInit() {
        container = getViewGroup(0);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setBackgroundColor(0xffffffff);
        container.setOnClickListener(this);

        resetMode = getIntent().getBooleanExtra(TYPE_KEY, true);
        userId = getIntent().getLongExtra(USER_ID_KEY, -1);
        // In reset mode getStringExtra gives null when the caller sent no address; in change mode
        // the address is the logged-in account's.
        String email = resetMode ? getIntent().getStringExtra(EMAIL_KEY) : MessageRecorder.userAccount.getEmail();

        titleView = ViewFactory.addTextView(this, container, getString(resetMode ? R.string.forget_text : R.string.center_pwdit), 0xff000000, 0, null);
        backButton = ViewFactory.addImgBtn(this, container, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        emailInput = ViewFactory.addInputView(this, container, R.mipmap.iptemail_icon, lxInputView.InputType.EMAIL, email, getString(R.string.ipthint_email));
        codeInput = ViewFactory.addInputView(this, container, R.mipmap.iptpwd_icon, lxInputView.InputType.NUMBER, null, getString(R.string.ActLogin_checkCode));
        codeBtn = ViewFactory.addTextView(this, container, getString(R.string.ActLogin_codeBtn), 0xff4c8ced, Integer.MIN_VALUE, 0, this);
        pwdInput = ViewFactory.addInputView(this, container, R.mipmap.iptcode_icon, lxInputView.InputType.PASW, null, getString(R.string.ipthint_paswd));
        submitBtn = ViewFactory.addButton(this, container, false, getString(R.string.actFeedback_submit), 0xffffffff, 0xff666666, this);
        emailInput.setIptBackgroundColor(0);
        codeInput.setIptBackgroundColor(0);
        pwdInput.setIptBackgroundColor(0);
        // A changed password belongs to the logged-in account, so its address cannot be edited.
        emailInput.inputView.getEditView().setEnabled(resetMode);
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        if (titleView == null) {
            return;
        }
        float d = Math.min(width, height) * 0.085f;
        float row = 0.05f * height;
        float space = row * 0.3f;
        float formWidth = width * 0.8f;
        float x = (width - formWidth) / 2;
        // The code button is as wide as its text plus four spaces, but never more than half the
        // form; e.g. with text 150 wide on 1080 x 1920 it is 150 + 115.2 = 265.2, leaving the code
        // field 598.8.
        float codeWidth = Math.min(AppUtils.measureTextWidth(codeBtn) + space * 4, formWidth / 2);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.35f);
        codeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);

        AppUtils.setViewFrame(0, 0, width, d, titleView);
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        float y = d + row * 2;
        AppUtils.setViewFrame(x, y, formWidth, row, emailInput);
        y += row + space;
        AppUtils.setViewFrame(x, y, formWidth - codeWidth, row, codeInput);
        // The button sits flush right of the code field, so together the two span the form width.
        AppUtils.setViewFrame(x + formWidth - codeWidth, y, codeWidth, row, codeBtn);
        y += row + space;
        AppUtils.setViewFrame(x, y, formWidth, row, pwdInput);
        y += row * 2;
        AppUtils.setViewFrame(x, y, formWidth, row, submitBtn);
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, row * 0.1f, submitBtn);
        AppUtils.setRoundBackground(0, 1, 0xff4c8ced, row * 0.1f, codeBtn);
    }

    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(this);
        if (view == backButton) {
            finish();
        } else if (view == codeBtn) {
            String email = checkedEmail();
            if (email != null) {
                submit(MessageRecorder.buildSendCodeRequest(email), false);
            }
        } else if (view == submitBtn) {
            String email = checkedEmail();
            if (email == null) {
                return;
            }
            String pwd = pwdInput.getText();
            // Only the password is required here; the code is sent as typed, and the server's
            // reply decides the outcome.
            if (TextUtils.isEmpty(pwd)) {
                AppUtils.showToast(this, getString(R.string.iptPwdIsEmpty));
                return;
            }
            String code = codeInput.getText();
            // A reset identifies the account by its address, a change by the user id from the
            // intent.
            submit(resetMode ? MessageRecorder.buildResetPwdRequest(email, code, pwd)
                    : MessageRecorder.buildChangePwdRequest(userId, code, pwd), true);
        }
    }

    /** The typed address, or null after a toast when it is empty or not an address. */
    public final String checkedEmail() {
        String email = emailInput.getText();
        if (TextUtils.isEmpty(email)) {
            AppUtils.showToast(this, getString(R.string.iptEmailEmpty));
            return null;
        }
        // Any return other than 1 from the format check counts as a bad address.
        if (AppUtils.checkEmailFormat(email) != 1) {
            AppUtils.showToast(this, getString(R.string.EmailFormatError));
            return null;
        }
        // The text is returned as typed, without trimming.
        return email;
    }

    /**
     * Sends the request under the loading view. With done set, success ends the page with the
     * address and the new password as its result.
     */
    public final void submit(String json, final boolean done) {
        // The address and password are captured when the request is sent, so editing the fields
        // while waiting does not change what the result carries.
        final String email = emailInput.getText();
        final String pwd = pwdInput.getText();
        lxLoadView loadView = getLoadView();
        if (loadView != null) {
            loadView.show(getString(R.string.sendNetWorkRq), 10000L, null);
        }
        MessageRecorder.sendRequest(json, 5000, null, new MessageRecorder.ResponseCallback() {
            @Override
            public void onResponse(Object tag, final String reply) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lxLoadView loadView = getLoadView();
                        if (loadView != null) {
                            loadView.hide();
                        }
                        MessageRecorder.ResponseResult ret = new MessageRecorder.ResponseResult(reply);
                        // On failure the toast shows the server's message, and the fields keep
                        // their text for another try.
                        if (ret.code != 0) {
                            AppUtils.showToast(ActSetPwd.this, ret.getErrorMessage(ActSetPwd.this));
                            return;
                        }
                        // The success toast appears for both steps; after a code request nothing
                        // else happens and the page stays open.
                        AppUtils.showToast(ActSetPwd.this, getString(R.string.rqSuccess));
                        if (done) {
                            Intent data = new Intent();
                            data.putExtra(EMAIL_KEY, email);
                            data.putExtra(PWD_KEY, pwd);
                            // Only the final step reaches this point, so RESULT_OK always comes
                            // with both extras.
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });
            }
        });
    }
}
