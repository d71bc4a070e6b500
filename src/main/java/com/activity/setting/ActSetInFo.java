/*
 * Lets the logged-in user edit the nick name and phone number, prefilled from MessageRecorder's
 * saved account, and sends them to the server in a setUserInfo request. The reply is handled on
 * the UI thread: on success the shared account object takes the new values and is saved before the
 * page closes; on failure the server's message is shown. Submitting while no user is logged in
 * stops at a toast.
 */
package com.activity.setting;

import android.text.InputType;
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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.MessageRecorder;
import unnamed.ViewFactory;

/**
 * Profile of the logged-in account: the nick name the user centre greets with and the phone
 * number, saved on the account server. The email is the account name and is only shown.
 */
public class ActSetInFo extends ActBasic implements View.OnClickListener {
    public static final String TAG = "ActSetInFo";

    public ViewGroup container = null;
    public TextView titleView = null;
    public lxImg backButton = null;
    public lxIptView emailInput = null;
    public lxIptView nickInput = null;
    public lxIptView phoneInput = null;
    public lxBtn submitBtn = null;

    @Override
    public void onLayoutInit() {
        container = getViewGroup(0);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setBackgroundColor(0xffffffff);
        // The background takes clicks too, so tapping outside the fields reaches onClick, which
        // closes the keyboard and matches no button.
        container.setOnClickListener(this);

        // Every field is filled from this account as it is when the page opens.
        MessageRecorder.UserAccountData account = MessageRecorder.userAccount;
        titleView = ViewFactory.addTextView(this, container, getString(R.string.center_infoit), 0xff000000, 0, null);
        backButton = ViewFactory.addImgBtn(this, container, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        emailInput = ViewFactory.addInputView(this, container, R.mipmap.iptemail_icon, lxInputView.InputType.EMAIL, account.getEmail(), getString(R.string.ipthint_email));
        nickInput = ViewFactory.addInputView(this, container, R.mipmap.center_info, lxInputView.InputType.PASWVIS, account.getNickName(), getString(R.string.ActSetInFo_nickName));
        phoneInput = ViewFactory.addInputView(this, container, R.mipmap.center_phone, lxInputView.InputType.NUMBER, account.getPhone(), getString(R.string.center_phoneid));
        submitBtn = ViewFactory.addButton(this, container, false, getString(R.string.actFeedback_submit), 0xffffffff, 0xff666666, this);
        emailInput.setIptBackgroundColor(0);
        nickInput.setIptBackgroundColor(0);
        phoneInput.setIptBackgroundColor(0);
        emailInput.inputView.getEditView().setEnabled(false);
        // Phone numbers may carry "+", "-" and spaces.
        phoneInput.inputView.getEditView().setInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        if (titleView == null) {
            return;
        }
        float d = Math.min(width, height) * 0.085f;
        // Example on 1080 x 1920: d is 91.8, row 96, space 28.8, and the form is 864 wide starting
        // at x 108.
        float row = 0.05f * height;
        float space = row * 0.3f;
        float formWidth = width * 0.8f;
        float x = (width - formWidth) / 2;

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.35f);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);

        AppUtils.setViewFrame(0, 0, width, d, titleView);
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        // Rows start two row heights under the title and step by a row plus a space: email at
        // 283.8, nick 408.6 and phone 533.4, with the button a further two rows down at 725.4.
        float y = d + row * 2;
        AppUtils.setViewFrame(x, y, formWidth, row, emailInput);
        y += row + space;
        AppUtils.setViewFrame(x, y, formWidth, row, nickInput);
        y += row + space;
        AppUtils.setViewFrame(x, y, formWidth, row, phoneInput);
        y += row * 2;
        AppUtils.setViewFrame(x, y, formWidth, row, submitBtn);
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, row * 0.1f, submitBtn);
    }

    @Override
    public void onClick(View view) {
        // Runs first for every click, the background included, so the keyboard is down before the
        // page closes or a toast shows.
        AppUtils.hideKeyboard(this);
        if (view == backButton) {
            finish();
        } else if (view == submitBtn) {
            long userId = MessageRecorder.userAccount.getUserId();
            // A negative id is treated as not logged in, so nothing is sent.
            if (userId < 0) {
                AppUtils.showToast(this, getString(R.string.withoutLogin));
                return;
            }
            // Both values are trimmed, so a name made only of spaces is sent as an empty string.
            submit(userId, nickInput.getText().trim(), phoneInput.getText().trim());
        }
    }

    /**
     * Sends the new profile under the loading view. On success the saved account takes it over
     * and the page closes; otherwise the server's message is shown and the page stays.
     */
    public final void submit(long userId, final String nickName, final String phone) {
        JSONObject json = MessageRecorder.newUserRequest("setUserInfo", userId);
        try {
            json.put("nickName", nickName);
            json.put("phone", phone);
        } catch (JSONException e) {
            AppLog.error(TAG, "submit: %s", e.getMessage());
            // Without the two fields the request is not sent and no loading view appears.
            return;
        }
        lxLoadView loadView = getLoadView();
        if (loadView != null) {
            // The loading view covers the page while the request runs and is hidden again when a
            // reply comes.
            loadView.show(getString(R.string.sendNetWorkRq), 10000L, null);
        }
        MessageRecorder.sendRequest(json.toString(), 5000, null, new MessageRecorder.ResponseCallback() {
            @Override
            public void onResponse(Object tag, final String reply) {
                // The response can arrive off the UI thread, and everything below touches views or
                // finishes the activity, so it is posted back to that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lxLoadView loadView = getLoadView();
                        if (loadView != null) {
                            loadView.hide();
                        }
                        MessageRecorder.ResponseResult ret = new MessageRecorder.ResponseResult(reply);
                        // Any non-zero code keeps the page open with the entered values, so the
                        // user can correct them and submit again.
                        if (ret.code != 0) {
                            AppUtils.showToast(ActSetInFo.this, ret.getErrorMessage(ActSetInFo.this));
                            return;
                        }
                        MessageRecorder.UserAccountData account = MessageRecorder.userAccount;
                        // The shared account is changed only after the server accepted the
                        // request, and it is then handed to saveAccount as JSON.
                        account.nickName = nickName;
                        account.phone = phone;
                        MessageRecorder.saveAccount(ActSetInFo.this, account.toJson());
                        AppUtils.showToast(ActSetInFo.this, getString(R.string.rqSuccess));
                        finish();
                    }
                });
            }
        });
    }
}
