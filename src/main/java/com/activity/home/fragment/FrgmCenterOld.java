/*
 * Builds a user-center screen: a header image with a greeting title and two number displays for
 * flight time and flight count, above a scrolling column of rows where two rows expand into help
 * and phone panels. initViews creates every view, layoutViews(w, h) sizes the header and then
 * calls the private layoutViews to stack the rows, and refreshUi fills the texts from
 * MessageRecorder.userAccount. Row taps arrive in onItemClick, which opens activities, toggles a
 * panel and lays out again, or shows confirmation prompts. Account deletion is a two-step flow: a
 * prompt, then exitWds, whose answer returns in onWdsResult and sends the delete request.
 * onBackPressed closes exitWds and reports the dialog as no longer shown through hostListener.
 */
package com.activity.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.activity.other.ActPlayerHelp;
import com.activity.other.lxBasicWds;
import com.activity.other.lxExitWds;
import com.activity.setting.ActSetInFo;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxCenterItemView;
import com.almeDor.lxHelpItView;
import com.almeDor.lxPhoneItView;
import com.almeDor.lxPromitView;
import com.almeDor.lxShowNbView;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
import unnamed.ViewFactory;

/** * 我的信息申明 */
public class FrgmCenterOld extends FrgmBasic implements lxBasicWds.WdsListener, lxCenterItemView.ItemClickListener, lxHelpItView.HelpListener {
    // Fragment标记
    public static final String TAG = "FrgmCenter";

    /** 顶部图片. */
    public ImageView topImage;
    /** 标题. */
    public TextView titleView;
    /** 飞行时间. */
    public lxShowNbView flyTimeView;
    /** 飞行架次. */
    public lxShowNbView flyCountView;

    /** 滚动视图 */
    public ScrollView scrollView;
    /** 菜单层布局 */
    public FrameLayout menuLayout;
    /** 8个子项. */
    public lxCenterItemView pwdItem,// 密码
            infoItem,// 信息
            helpItem,// 帮助
            actionItem,// 活动
            phoneItem,// 电话
            exitItem,// 注销
            deleteAccountItem,// 删除账号
            logItem;// log

    /** 帮助. */
    public lxHelpItView helpView;
    /** 服务电话视图 */
    public lxPhoneItView phoneView;
    /** 退出确认控件. */
    public lxExitWds exitWds;

    /** 顶部高度. */
    public float headerHeight = 0;

    /** 构造方法. */
    public FrgmCenterOld() {
        // Every view field starts null and is assigned only in initViews; refreshUi tests
        // titleView for null to tell whether the views exist yet.
        topImage = null;
        titleView = null;
        flyTimeView = null;
        flyCountView = null;
        scrollView = null;
        menuLayout = null;
        pwdItem = null;
        infoItem = null;
        helpItem = null;
        actionItem = null;
        phoneItem = null;
        exitItem = null;
        deleteAccountItem = null;
        logItem = null;
        helpView = null;
        phoneView = null;
        exitWds = null;
        headerHeight = 0;
    }

    /**
     * 创建一个显示时间控件.
     *
     * @param cont
     *         上下文.
     * @param vg
     *         父控件.
     *
     * @return 创建的控件.
     */
    private lxShowNbView createShowNbView(Context cont, ViewGroup vg) {
        // Adding to vg is optional: with a null parent the view is only created and returned, and
        // the caller must attach it.
        lxShowNbView v = new lxShowNbView(cont);
        if (vg != null) {
            vg.addView(v);
        }
        return v;
    }

    /**
     * 创建一个带图标和说明文字的设置项.
     *
     * @param cont
     *         上下文.
     * @param vg
     *         父控件.
     * @param ico
     *         图标.
     *
     * @return 创建的设置项.
     */
    private lxCenterItemView createCenterItem(Context cont, ViewGroup vg, int ico) {
        lxCenterItemView v = new lxCenterItemView(cont);
        // The label is left null here because refreshUi sets each row's text later; registering
        // this fragment as itemListener routes every row's tap to onItemClick.
        v.setIconAndText(ico, null, 0xff333333, 0xff4c8ced);
        v.itemListener = this;
        v.setTextScl(0.29f);
        if (vg != null) {
            vg.addView(v);
        }
        return v;
    }

    /** 布局子项. */
    private void layoutViews() {
        // Rows are stacked in menuLayout with a running offset spc; each row is 6.6% of the height
        // tall and inset by 3% of the height on both sides. Example with w=600, h=1000: inc=30,
        // itemH=66, itemW=540, so every row starts at x=30. The scroll view fills the space from
        // headerHeight down to the bottom bar, so headerHeight must already be set. This method
        // runs again after each panel toggle, so it reads sizes from the fragment rather than from
        // parameters.
        float w = getViewWidth(), h = getViewHeight();
        float inc = h * 0.03f, btnH = bottomBarHeight;
        float sclY = h - btnH, spc;
        float itemH = h * 0.066f;
        float itemW = w - inc * 2;
        AppUtils.setViewFrame(0f, headerHeight, w, sclY - headerHeight, scrollView);
        AppUtils.setViewFrame(0f, 0f, w, -2.0f, menuLayout);
        AppUtils.setViewFrame((w - itemW) / 2.0f, 0, itemW, itemH, pwdItem);
        // With itemH=66, the info row lands at y=66 and the help row at y=132, leaving spc=198
        // after the help row.
        spc = itemH;
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, infoItem);
        spc += itemH;
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, helpItem);
        spc += itemH;
        logItem.getVisibility();
        // 展开内容的缩进与帮助项图标对齐
        float idn = inc + helpItem.getIdn();
        // An open help panel takes 4.5 rows: 4.5*66=297, so the action row moves from y=198 down
        // to y=495.
        if (helpItem.getSel()) {
            helpView.setIdn(idn);
            AppUtils.setViewFrame(0f, spc, w, 4.5f * itemH, helpView);
            spc += 4.5f * itemH;
        }
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, actionItem);
        spc += itemH;
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, phoneItem);
        spc += itemH;
        // An open phone panel takes 6 rows and pushes the exit, delete and log rows down by the
        // same amount.
        if (phoneItem.getSel()) {
            phoneView.setIdn(idn);
            AppUtils.setViewFrame(0f, spc, w, 6.0f * itemH, phoneView);
            spc += 6.0f * itemH;
        }
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, exitItem);
        spc += itemH;
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, deleteAccountItem);
        spc += itemH;
        AppUtils.setViewFrame((w - itemW) / 2.0f, spc, itemW, itemH, logItem);
        // Collapsed panels are set to GONE after framing, so they are neither drawn nor left on
        // top of the rows that moved up into their space.
        helpView.setVisibility(helpItem.getSel() ? View.VISIBLE : View.GONE);
        phoneView.setVisibility(phoneItem.getSel() ? View.VISIBLE : View.GONE);
        // Bottom padding of two row heights adds scroll room below the last row.
        menuLayout.setPadding(0, 0, 0, ((int) (itemH * 2)));
    }

    /** 打开教程帮助. */
    private void openPlayerHelp(int ids) {
        // The tutorial id travels to ActPlayerHelp in the extras under "PlayRidKey".
        Bundle data = new Bundle();
        data.putInt("PlayRidKey", ids);
        AppUtils.startActivity(activity, ActPlayerHelp.class, data);
    }

    /**
     * 创建主视图UI.
     *
     * @param v
     *         父控件.
     */
    @Override
    public void initViews(ViewGroup v) {
        // In a FrameLayout, children added later draw on top, so exitWds, added last, covers the
        // whole screen when shown. helpView and phoneView sit under the rows in menuLayout, and
        // menuLayout is the scroll view's only child.
        v.setBackgroundColor(0xffffffff);
        topImage = ViewFactory.addImageView(activity, v, R.mipmap.center_topimg, false);
        titleView = ViewFactory.addTextView(activity, v, null, 0xff333333, 0xffffffff, null);
        flyTimeView = createShowNbView(activity, v);
        flyCountView = createShowNbView(activity, v);
        v.addView((scrollView = new ScrollView(activity)));
        menuLayout = ViewFactory.addFrame(activity, scrollView, Color.TRANSPARENT);
        helpView = new lxHelpItView(activity);
        menuLayout.addView(helpView);
        phoneView = new lxPhoneItView(activity);
        menuLayout.addView(phoneView);
        pwdItem = createCenterItem(activity, menuLayout, R.mipmap.center_pwd);
        infoItem = createCenterItem(activity, menuLayout, R.mipmap.center_info);
        helpItem = createCenterItem(activity, menuLayout, R.mipmap.center_help);
        actionItem = createCenterItem(activity, menuLayout, R.mipmap.center_action);
        phoneItem = createCenterItem(activity, menuLayout, R.mipmap.center_phone);
        exitItem = createCenterItem(activity, menuLayout, R.mipmap.center_exit);
        deleteAccountItem = createCenterItem(activity, menuLayout, R.mipmap.center_delacc);
        logItem = createCenterItem(activity, menuLayout, R.mipmap.center_outportlog);
        // The log row is hidden from the start, but it still gets a frame in layoutViews and a
        // label in refreshUi.
        logItem.setVisibility(View.GONE);
        v.addView((exitWds = new lxExitWds(activity)));
        helpView.listener = this;
    }

    /**
     * 布局主视图UI.
     *
     * @param w
     *         界面宽.
     * @param h
     *         界面高.
     */
    @Override
    public void layoutViews(float w, float h) {
        // The header takes 30% of the height. The top image is at least w wide, and otherwise
        // keeps a 490:300 ratio to the header height, centred so the overflow is cut equally on
        // both sides. Example with w=400, h=1000: headerHeight=300, imgW=max(490, 400)=490, x=-45.
        // The number displays are 38% of the header tall (114), centred at y=93, and split the
        // width into a left half and a right half.
        float inc = h * 0.02f, imgW, letH, hitH;
        imgW = Math.max((h * 0.3f) * 490.0f / 300.0f, w);
        hitH = h * 0.3f * 0.38f;// 绘制飞行视图高
        headerHeight = h * 0.3f;
        AppUtils.setViewFrame(0f, 0f, w, h, exitWds);
        AppUtils.setViewFrame((w - imgW) / 2.0f, 0f, imgW, headerHeight, topImage);
        letH = h * 0.03f;
        AppUtils.setViewFrame((w - w) / 2.0f, inc, w, letH, titleView);
        AppUtils.setViewFrame(0, (headerHeight - hitH) / 2.0f, w / 2, hitH, flyTimeView);
        AppUtils.setViewFrame(w / 2, (headerHeight - hitH) / 2.0f, w / 2, hitH, flyCountView);
        // headerHeight is set above, before this call, because the scroll view's top edge depends
        // on it.
        layoutViews();
        // The title font is 60% of its line height, which is 3% of the screen height; with h=1000
        // that is 30px on a 30px-high line, with side padding of inc.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, letH * 0.6f);
        titleView.setPadding(((int) inc), 0, ((int) inc), 0);
    }

    /** 刷新主视图UI. */
    @Override
    public void refreshUi() {
        // The account is read before the null check. The title falls back to the login name when
        // the nickname is empty.
        MessageRecorder.UserAccountData account = MessageRecorder.userAccount;
        // 用户昵称
        String nick = account.getNickName();
        // 用户登录名
        String name = account.getAccountName();
        // 使用用户昵称或登录名
        String tit = TextUtils.isEmpty(nick) ? name : nick;
        // This returns when initViews has not built the views yet.
        if (titleView == null) {
            return;
        }
        // 飞行时间(分)
        float flyTime = (account.flyStats.getFlyTimeMs() / (60.0f * 1000.0f));
        // 带一位小数数值字符串
        String floatStr = String.format(Locale.ENGLISH, "%.1f", flyTime);
        titleView.setText("Hi~ " + tit);
        flyTimeView.setValue(floatStr, getString(R.string.center_flytimeunit));
        flyTimeView.setText(getString(R.string.center_flytimetxt));
        // The flight count is shown as a plain integer string, and no unit is passed.
        flyCountView.setValue("" + account.flyStats.getFlyCount(), null);
        flyCountView.setText(getString(R.string.center_flycounttxt));
        // 子项目文字
        pwdItem.setText(getString(R.string.center_pwdit));
        infoItem.setText(getString(R.string.center_infoit));
        helpItem.setText(getString(R.string.center_helpid));
        actionItem.setText(getString(R.string.center_actionid));
        phoneItem.setText(getString(R.string.center_phoneid));
        exitItem.setText(getString(R.string.center_exitid));
        deleteAccountItem.setText(getString(R.string.ActMyCenter_DeleteAccount_txt));
        logItem.setText(getString(R.string.ActMyCenter_expLog_txt));
        // 帮助内容文字
        helpView.setTexts(getString(R.string.center_help_txt0), getString(R.string.center_help_txt1),
                getString(R.string.center_help_txt2), getString(R.string.center_help_txt3),
                getString(R.string.center_help_txt4));
    }

    // 链接QQ群
    public boolean openQqMobile(String qqUrl) {
        // qqUrl is appended as given to the last query parameter of a custom-scheme URI. The
        // method returns true only when startActivity did not throw, and false when no installed
        // app accepted the intent.
        boolean ret = false;
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm" + ".qq"
                + ".com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + qqUrl));
        try {
            startActivity(intent);
            ret = true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
        }
        return ret;
    }

    /**
     * 用户点击了某个子项目.
     *
     * @param v
     *         子项目.
     */
    @Override
    public void onItemClick(lxCenterItemView v) {
        // Rows are matched by identity against the fields that initViews assigned.
        if (v == pwdItem) {
            // The password row opens ActSetPwd with eSetPwdType set to false and the current user
            // id.
            Bundle data = new Bundle();
            data.putBoolean("eSetPwdType", false);
            data.putLong("eUserIdKey", MessageRecorder.userAccount.getUserId());
            AppUtils.startActivity(activity, ActSetPwd.class, data);
        } else if (v == infoItem) {
            AppUtils.startActivity(activity, ActSetInFo.class, null);
        } else if (v == helpItem) {
            // The help and phone rows toggle their own selection, then lay out again, so the
            // matching panel opens or closes and every row below it shifts.
            v.toggleSel();
            layoutViews();
        } else if (v == phoneItem) {
            v.toggleSel();
            layoutViews();
        } else if (v == actionItem) {
            // The action row shows the notification message stored in preferences when it is
            // non-empty. Otherwise it shows a no-activity prompt, which is simply hidden on OK.
            // Nothing happens when there is no activity or prompt view.
            String actMsg =
                    ((String) PrefUtils.get(activity, "eNotificationMsgInFoKey", ""));
            if (!TextUtils.isEmpty(actMsg)) {
                MessageRecorder.showNotificationMsg(activity, actMsg);
            } else {
                lxPromitView prompt = (null != activity ? activity.getPromptView() : null);
                if (null != prompt) {
                    prompt.showInfo(getString(R.string.promitview_title),
                            getString(R.string.center_NoActivity),
                            getString(R.string.promitview_cancel),
                            getString(R.string.promitview_determine), 0, new lxPromitView.PromptListener() {
                                /**
                                 * 显示回调.
                                 *
                                 * @param pv
                                 *         提示视图.
                                 * @param tvMsg
                                 *         提示文本框.
                                 */
                                @Override
                                public void onShow(lxPromitView pv, TextView tvMsg) {

                                }

                                /**
                                 * 结果回调.
                                 *
                                 * @param pv
                                 *         提示视图对象.
                                 * @param rs
                                 *         结果.
                                 */
                                @Override
                                public void onResult(lxPromitView pv, lxPromitView.PromptResult rs) {
                                    if (rs == lxPromitView.PromptResult.Ok) {
                                        pv.hide();
                                    }
                                }
                            });
                }
            }
        } else if (v == exitItem) {
            // 退出当前账户
            lxPromitView prompt = (null != activity ? activity.getPromptView() : null);
            // With no prompt view the exit request is dropped silently.
            if (null != prompt) {
                prompt.showInfo(getString(R.string.promitview_title),
                        getString(R.string.promitview_exitLogin),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine), 0, new lxPromitView.PromptListener() {
                            /**
                             * 显示回调.
                             *
                             * @param pv
                             *         提示视图.
                             * @param tvMsg
                             *         提示文本框.
                             */
                            @Override
                            public void onShow(lxPromitView pv, TextView tvMsg) {
                                // The logout message is centred in the prompt's text view before
                                // it appears.
                                tvMsg.setGravity(Gravity.CENTER);
                            }

                            /**
                             * 结果回调.
                             *
                             * @param pv
                             *         提示视图对象.
                             * @param rs
                             *         结果.
                             */
                            @Override
                            public void onResult(lxPromitView pv, lxPromitView.PromptResult rs) {
                                // On OK, the login flag is cleared before ActLogin starts and the
                                // host activity finishes, so the next launch does not treat the
                                // user as logged in.
                                if (rs == lxPromitView.PromptResult.Ok) {
                                    pv.hide();
                                    // 刷新登录标记
                                    PrefUtils.put(activity, "IsLoginKey", Boolean.FALSE);
                                    AppUtils.startActivity(activity, ActLogin.class,
                                            null);
                                    activity.finish();
                                }
                            }
                        });
            }
        } else if (v == deleteAccountItem) {
            // Deletion needs two confirmations: this prompt first, then the input dialog in
            // exitWds, which opens only after OK here.
            lxPromitView prompt = (null != activity ? activity.getPromptView() : null);
            if (null != prompt) {
                prompt.showInfo(getString(R.string.promitview_title),
                        getString(R.string.ActMyCenter_DeleteAccountTip1_txt),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine), 0, new lxPromitView.PromptListener() {
                            /**
                             * 显示回调.
                             *
                             * @param pv
                             *         提示视图.
                             * @param tvMsg
                             *         提示文本框.
                             */
                            @Override
                            public void onShow(lxPromitView pv, TextView tvMsg) {

                            }

                            /**
                             * 结果回调.
                             *
                             * @param pv
                             *         提示视图对象.
                             * @param rs
                             *         结果.
                             */
                            @Override
                            public void onResult(lxPromitView pv, lxPromitView.PromptResult rs) {
                                if (rs == lxPromitView.PromptResult.Ok) {
                                    pv.hide();
                                    // This sets the dialog-shown flag to true. It is set back to
                                    // false on the cancel path in onWdsResult or on Back.
                                    if (null != hostListener) {
                                        hostListener.onDialogShown(true);
                                    }
                                    // The answer from exitWds arrives in onWdsResult as 0
                                    // (cancel) or 1 (confirm).
                                    exitWds.show(0, FrgmCenterOld.this);
                                }
                            }
                        });
            }
        } else if (v == logItem) {
            // The log row shares the file at lxApplication.logFilePath through AppUtils.shareFile.
            String fileName = lxApplication.logFilePath;
            // With no value in lxApplication.logFilePath, only a toast is shown.
            if (TextUtils.isEmpty(fileName)) {
                AppUtils.showToast(activity, activity.getString(R.string.ActMyCenter_noLogfile));
            } else {
                AppUtils.shareFile(this.activity, fileName, null, 1000);
            }

        }
    }

    /**
     * 帮助指示被点击.
     *
     * @param v
     *         帮助指示视图.
     * @param itid
     *         指示id.
     */
    @Override
    public void onHelpClick(lxHelpItView v, int itid) {
        // The language code comes from the help_language string resource. Ids 0 to 2 each open a
        // video link for "ja" or "de" and fall back to a default link for any other code. Id 4
        // only shows a toast, and ids outside 0 to 4 do nothing.
        switch (itid) {
        case 0:
            String appLan = activity.getString(R.string.help_language);
            if ("ja".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/_3yoPOsOLxo");
            } else if ("de".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/jkmV9e917Ds");
            } else {
                AppUtils.openUrl(this.activity, "https://youtu.be/hHURCp88mCU");
            }
            break;
        case 1:
            appLan = activity.getString(R.string.help_language);
            if ("ja".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/OAzd8fTdRlk");
            } else if ("de".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/7YUAWSUam_M");
            } else {
                AppUtils.openUrl(this.activity, "https://youtu.be/hiIpUc0sfnY");
            }
            break;
        case 2:
            appLan = activity.getString(R.string.help_language);
            if ("ja".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/45Hi0_v1Wuk");
            } else if ("de".equals(appLan)) {
                AppUtils.openUrl(this.activity, "https://youtu.be/u8n7Kk10tsw");
            } else {
                AppUtils.openUrl(this.activity, "https://youtu.be/kpOpUop2wGE");
            }
            break;
        case 3:
            // Id 3 opens its single link only for "en", "zh" or "de"; any other language gets the
            // fourth help text as a toast.
            String lang = activity.getString(R.string.help_language);
            if (!("en".equals(lang) || "zh".equals(lang) || "de".equals(lang))) {
                AppUtils.showToast(this.activity,
                        getString(R.string.center_help_txt3));
                return;
            } else {
                AppUtils.openUrl(this.activity, "https://www" +
                        ".youtube.com/embed/_m3vPmPlylU?si=5Dnz4l9U7VB00hhP");
            }
            break;
        case 4:
            AppUtils.showToast(this.activity,
                    getString(R.string.center_help_txt4));
            break;
        }
    }

    /**
     * 子视图返回处理结果.
     *
     * @param t
     *         子视图.
     * @param rs
     *         0表示点击了取消; 1表示点击了清除.
     */
    @Override
    public void onWdsResult(lxBasicWds t, int rs) {
        // Only results from exitWds are handled. A cancel (0) clears the dialog-shown flag and
        // hides the dialog. A confirm (1) with empty input shows a toast and leaves the dialog
        // open.
        if (t == exitWds) {
            switch (rs) {
            case 0: // 拒绝
                if (null != hostListener) {
                    hostListener.onDialogShown(false);
                }
                t.hide();
                break;
            case 1:// 同意
                String nm = exitWds.getIptStr();
                if (TextUtils.isEmpty(nm)) {
                    AppUtils.showToast(activity,
                            getString(R.string.iptPwdIsEmpty));
                } else {
                    // A final copy of t lets the anonymous callback hide the dialog once the
                    // response arrives.
                    final lxBasicWds basicWds = t;
                    MessageRecorder.sendRequest(MessageRecorder.buildDeleteAccountRequest(
                            MessageRecorder.userAccount.getUserId(), nm, null), 5000, null, new MessageRecorder.ResponseCallback() {
                        @Override
                        public void onResponse(Object hReq, final String body) {
                            // The response is handled inside runOnUiThread because the views and
                            // toasts it touches must be changed on the main thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageRecorder.ResponseResult rp = new MessageRecorder.ResponseResult(body);
                                    // A code of 0 means success: the dialog closes, the login flag
                                    // is cleared, and the app returns to login. Any other code
                                    // shows the server's error message and leaves the dialog open
                                    // so the user can try again.
                                    if (rp.code == 0) {
                                        basicWds.hide();
                                        AppUtils.showToast(
                                                activity, FrgmCenterOld.this.getString(R.string.rqSuccess));
                                        // 刷新登录标记
                                        PrefUtils.put(activity, "IsLoginKey", Boolean.FALSE);
                                        AppUtils.startActivity(activity, ActLogin.class, null);
                                        activity.finish();
                                    } else {
                                        AppUtils.showToast(activity, rp.getErrorMessage(activity));
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * 重载处理回退按键.
     *
     * @return 是否已经处理.
     */
    @Override
    public boolean onBackPressed() {
        // Back is consumed, with a return of true, only while exitWds is showing; otherwise false
        // lets the host handle it.
        if (exitWds.isShowing()) {
            if (null != hostListener) {
                hostListener.onDialogShown(false);
            }
            exitWds.hide();
            return true;
        }
        return false;
    }
}
