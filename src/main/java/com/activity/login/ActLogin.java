/*
 * Runs the sign-in screen: a splash layer with register, login and tourist buttons, and a form
 * that switches between login and register mode. Each mode switch, submit and tourist entry first
 * calls checkPrivacyAccepted, which shows a consent prompt until the Privacy preference is true; a
 * separate checkbox state, kept in its own preference, enables or disables the login button.
 * Submitting checks the email and password, shows a loading view and sends a request through
 * MessageRecorder; a register reply goes to LoginCallback, which logs in with the same credentials
 * on success. A successful login stores the token and account, sets IsLoginKey, opens ActHome and
 * finishes, and onCreate goes straight there when a token, that flag and consent all exist.
 */
package com.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;
import com.activity.ctrl.ActSelectDev;
import com.activity.home.ActHome;
import com.activity.other.ActHtml;
import com.activity.setting.ActSetPwd;
import com.almeDor.lxBtn;
import com.almeDor.lxBtnTextView;
import com.almeDor.lxCountryBtn;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
import unnamed.ViewFactory;

/**
 * Implements three listener interfaces so the activity itself receives view clicks, checkbox
 * clicks and country button clicks; each handler tells its sources apart by comparing the view
 * with its fields.
 */
public class ActLogin extends ActBasic implements View.OnClickListener, lxBtnTextView.OnBtnClickListener, lxCountryBtn.CountryClickListener
{
    public static final String TAG9 = "ActLogin";
    /**
     * Preference holding the agreement checkbox state; onLayoutInit restores it and onButtonClick
     * writes it, separately from PRIVACY_KEY.
     */
    public static final String PRIVACY_STATE_KEY = "ePrivacyStateKey";
    public static final boolean DEBUG = false;
    /**
     * Preference set to true only when the consent prompt is answered with Ok;
     * checkPrivacyAccepted and isPrivacyAccepted read it.
     */
    public static final String PRIVACY_KEY = "Privacy";
    public static final String PRIVACY_URL = "https://www.umeng.com/page/policy";
    /**
     * Request codes: onCountryClick and openSetPwd pass the same numbers as literals, and
     * onActivityResult matches on them.
     */
    public static final int REQUEST_COUNTRY = 1000;
    public static final int REQUEST_SET_PWD = 1001;

    /**
     * Views of the login/register form, created in onLayoutInit and placed in onLayoutChanged;
     * they all stay null if onLayoutInit returns early.
     */
    public ViewGroup container = null;
    public ImageView logoImage = null;
    public lxCountryBtn countryBtn = null;
    public lxIptView emailInput = null;
    public lxIptView pwdInput = null;
    public TextView forgetText = null;
    public lxIptView codeInput = null;
    public TextView codeBtn = null;
    public ViewGroup codeDivider = null;
    public lxBtn registerBtnTop = null;
    public lxBtn loginBtnBottom = null;
    public TextView accountBtn = null;
    public TextView touristBtnBottom = null;

    public lxBtnTextView agreeCheck = null;
    /**
     * Views of the splash layer shown first; setMode hides it, and only onLayoutInit makes it
     * visible.
     */
    public ViewGroup splashLayout = null;
    public ImageView splashLogo = null;
    public lxBtn registerBtn = null;
    public lxBtn loginBtn = null;
    public TextView touristBtn = null;
    public ViewGroup privacyLayout = null;
    /**
     * eNull is the state before the user picks a mode on the splash; onLoginButtonClick sends
     * nothing in it.
     */
    public enum LoginMode
    {
        eNull, eLogin, eRegister;

        /**
         * Returns a new array on each call, listing the modes in declaration order.
         */
        public static LoginMode[] getAllModes()
        {
            return new LoginMode[] { eNull, eLogin, eRegister };
        }
    }
    /**
     * Current form mode, changed only by setMode, which returns without a change while consent is
     * not stored.
     */
    public LoginMode mode = LoginMode.eNull;

    /**
     * Set to 5% of the height in onLayoutChanged and used there for the button corner radii.
     */
    public float btnTextSize = 0;
    /**
     * Holds the country picked in ActCountry; onActivityResult fills it and submitLogin reads its
     * region for registration.
     */
    public final ActCountry.CountryItem countryPicker = new ActCountry.CountryItem();

    @Override
    public void onLayoutInit()
    {
        // Index 0 is the form container and index 1 the splash layer; without both, no child views
        // are created and the view fields stay null.
        this.container = getViewGroup(0);
        this.splashLayout = getViewGroup(1);
        if(null == this.container || null == this.splashLayout)
        {
            return;
        }

        this.container.setVisibility(View.VISIBLE);
        this.splashLayout.setVisibility(View.VISIBLE);
        // A clickable view consumes taps, so touches on the splash do not pass through to views
        // behind it.
        this.splashLayout.setClickable(true);
        this.splashLayout.setBackgroundResource(R.mipmap.startimg);

        this.splashLogo = ViewFactory.addImageView(this, this.splashLayout, R.mipmap.loginlogo, true);
        this.registerBtn = ViewFactory.addButton(this, this.splashLayout, false, getString(R.string.register_tn), -1, 0xff666666, this);
        this.loginBtn = ViewFactory.addButton(this, this.splashLayout, false, getString(R.string.login_btn), -1, 0xff666666, this);
        this.touristBtn = ViewFactory.addTextView(this, this.splashLayout, getString(R.string.ActLogin_TouristMode), 0xff000000,
                                         Integer.MIN_VALUE, 0, this);

        // Tapping an empty part of the form dismisses the soft keyboard.
        this.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.hideKeyboard(ActLogin.this);
            }
        });

        this.logoImage = ViewFactory.addImageView(this, this.container, R.mipmap.loginlogo, true);
        this.countryBtn = createCountryButton(this, this.container);
        this.emailInput = ViewFactory.addInputView(this, this.container, R.mipmap.iptemail_icon, lxInputView.InputType.EMAIL, null, getString(R.string.ipthint_email));
        this.pwdInput = ViewFactory.addInputView(this, this.container, R.mipmap.iptcode_icon, lxInputView.InputType.PASW, null, getString(R.string.ipthint_paswd));
        this.forgetText = ViewFactory.addTextView(this, this.container, getString(R.string.forget_text), 0xff4c8ced, 1, this);
        this.codeInput = ViewFactory.addInputView(this, this.container, R.mipmap.iptpwd_icon, lxInputView.InputType.NUMBER, null, getString(R.string.ActLogin_checkCode));
        this.codeBtn = ViewFactory.addTextView(this, this.container, getString(R.string.ActLogin_codeBtn), 0x76000000, Integer.MIN_VALUE, 0, this);
        this.codeDivider = ViewFactory.addFrame(this, this.container, 0x76000000);
        this.touristBtnBottom = ViewFactory.addTextView(this, this.container, getString(R.string.ActLogin_TouristMode), 0xff4c8ced, Integer.MIN_VALUE, 0, this);
        this.registerBtnTop = ViewFactory.addButton(this, this.container, false, getString(R.string.register_tn), 0xff333333, 0xff666666, this);
        this.loginBtnBottom = ViewFactory.addButton(this, this.container, false, getString(R.string.login_btn), 0xffffffff, 0xff666666, this);
        this.accountBtn = ViewFactory.addTextView(this, this.container, getString(R.string.ActLogin_AccountBtn), 0xff4c8ced, Integer.MIN_VALUE, 0, this);
        // Checkbox carrying the terms text; a tag-0 click toggles agreement and other tags open
        // the policy page (see onButtonClick).
        this.agreeCheck = ViewFactory.addBtnTextView(this, this.container, R.mipmap.agreeproject_nor, R.mipmap.agreeproject_sel, null, 0, this);
        this.agreeCheck.setTextColor(0xffffffff);
        this.emailInput.setIptBackgroundColor(0);
        this.pwdInput.setIptBackgroundColor(0);
        this.codeInput.setIptBackgroundColor(0);

        // Runs after agreeCheck exists, since it writes into the checkbox's text view.
        applyPrivacyText();

        // Restores the saved checkbox state; any value other than a Boolean true counts as
        // unchecked, so the login button starts disabled.
        Object o = PrefUtils.get(this, PRIVACY_STATE_KEY, false);
        boolean sel = (o instanceof Boolean) && (boolean) o;
        setLoginEnabled(sel);
    }

    /**
     * Sizes and places every view from the screen size alone, in pixels. Worked for 600 x 1000:
     * scl2 = 50, space = 5, logoWidth = 480, btnWidth1 = 192 and codeWidth = (480 - 384) / 2 = 48,
     * so most text is 20 px.
     */
    @Override
    public void onLayoutChanged(float widthSize, float heightSize)
    {
        final float scl1 = 0.08f * heightSize;
        final float scl2 = 0.05f * heightSize;
        final float marginScl = 0.1f;
        float space = scl2 * marginScl;
        float logoWidth = widthSize * 0.8f;
        float half_logoWidth = logoWidth / 2;
        float btnWidth1 = half_logoWidth * 0.8f;
        float codeWidth = (logoWidth - btnWidth1 * 2) / 2;
        float logoTop = 0.14f * heightSize;
        // Code button width is its text width plus four spaces, capped at half the form width (240
        // px in the example).
        float btnWidth2 = Math.min(AppUtils.measureTextWidth(this.codeBtn) + (space * 4), half_logoWidth);
        float paswdHeight = 0.7f * scl2;
        this.btnTextSize = scl2;
        this.forgetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.registerBtnTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.loginBtnBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.registerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.touristBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.accountBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.touristBtnBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, scl2 * 0.4f);
        this.codeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeWidth * 0.4f);
        //get the widths:
        float width4 = AppUtils.measureTextWidth(this.forgetText) + (space * 3);
        // width4 is measured after the text sizes above are set, so it follows the new size, and
        // it is raised to at least a quarter of the form width (120 px in the example).
        float minW4 = logoWidth / 4;
        if(width4 < minW4)
            width4 = minW4;

        // Splash logo is 7% of the height tall and 2.281 times that wide, about 70 x 160 px in the
        // example.
        float h5 = 0.07f * heightSize;
        float w5 = h5*2.281f;

        float margin = scl2 * 0.5f;
        // Tourist text width plus one space, kept within the right half of the screen minus a
        // space.
        float width6 = AppUtils.measureTextWidth(this.touristBtn) + space;
        width6 = Math.min(width6, widthSize / 2f - space);

        //layout the views:
        AppUtils.setViewFrame(margin, margin, w5, h5, this.splashLogo);
        // Centres a btnWidth1 button in each screen half: x = (300 - 192) / 2 = 54, so register
        // sits at 54 and login at 354, both 150 px above the bottom in the example.
        float x = (widthSize / 2f - btnWidth1) / 2;
        AppUtils.setViewFrame(x, heightSize - scl2 * 3, btnWidth1, scl2, this.registerBtn);
        AppUtils.setViewFrame(widthSize / 2f + x, heightSize - scl2 * 3, btnWidth1, scl2, this.loginBtn);
        // The tourist text is centred in the right half, one scl2 row below the login button.
        AppUtils.setViewFrame(widthSize / 2f + (widthSize / 2f - width6) / 2, heightSize - scl2 * 2, width6, scl2, this.touristBtn);
        // registerBtnTop sits at the top right, one row down; in the form it toggles between the
        // two modes.
        AppUtils.setViewFrame(widthSize - btnWidth1, scl2, btnWidth1, scl2, this.registerBtnTop);

        AppUtils.setViewFrame(0, logoTop, widthSize, scl1, this.logoImage);
        // The form stacks downward from fromY = height/2 - 2*scl2 - space, 395 in the example,
        // with the country row above it at 315.
        float fromY = (heightSize / 2f - 2 * scl2 - space);
        AppUtils.setViewFrame(0, fromY - scl2 * 1.5f - space, widthSize, scl2 * 0.8f, this.countryBtn);
        float w = (widthSize - logoWidth) / 2;
        AppUtils.setViewFrame(w, fromY, logoWidth, scl2, this.emailInput);
        fromY += scl2 + space;
        AppUtils.setViewFrame(w, fromY, logoWidth, scl2, this.pwdInput);
        // codeInput shares the password row but leaves room on the right for codeBtn and the 1-px
        // divider under it.
        AppUtils.setViewFrame(w, fromY, logoWidth - btnWidth2, scl2, this.codeInput);
        AppUtils.setViewFrame(w + logoWidth - btnWidth2, fromY + (scl2 - paswdHeight) / 2, btnWidth2, paswdHeight, this.codeBtn);
        AppUtils.setViewFrame(w + logoWidth - btnWidth2, fromY + (int)scl2 - 1, btnWidth2, 1, this.codeDivider);
        fromY += scl2 + space;
        // The forgot-password link is right-aligned to the form's edge on the next row, at y = 505
        // in the example.
        AppUtils.setViewFrame(w + logoWidth - width4, fromY, width4, scl2, this.forgetText);
        // Leaves a blank row before the main button: the login/register button lands at 605 and
        // the account and tourist links at 660 in the example.
        fromY += scl2 * 2;
        // Both link widths are text plus one space, capped at the form width; width6 is reused
        // here for the account link.
        width6 = Math.min(AppUtils.measureTextWidth(this.accountBtn) + space, logoWidth);
        float width5 = Math.min(AppUtils.measureTextWidth(this.touristBtnBottom) + space, logoWidth);
        AppUtils.setViewFrame(w, fromY, logoWidth, scl2, this.loginBtnBottom);
        fromY += scl2 + space;
        AppUtils.setViewFrame((widthSize - width6) / 2, fromY, width6, scl2, this.accountBtn);
        // The account and tourist links share a row and are each centred; setMode shows only one
        // of them at a time.
        float remainW = widthSize - width5;
        AppUtils.setViewFrame(remainW / 2, fromY, width5, scl2, this.touristBtnBottom);

        // The checkbox sits 2.5 rows above the bottom, one scl2 narrower than the form.
        AppUtils.setViewFrame(w, heightSize - scl2 * 2.5f, logoWidth - scl2, scl2, this.agreeCheck);
        // Corner radius is 10% of btnTextSize, 5 px in the example; btnTextSize is set earlier in
        // this same method.
        float lF = btnTextSize * 0.1f;
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, lF, this.loginBtnBottom);
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, lF, this.registerBtn);
        AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, lF, this.loginBtn);
        AppUtils.setRoundBackground(0, 1, Integer.MIN_VALUE, btnTextSize * 0.1f, this.codeBtn);
    }

    @Override
    public void onResumed()
    {

    }

    /**
     * 初始化国家选择
     * @param context 上下文
     * @param viewGroup 父组件
     * @return 返回初始化后的lxCountryBtn对象
     */
    // 创建一个lxCountryBtn对象并进行初始化
    public final lxCountryBtn createCountryButton(@NonNull Context context, ViewGroup viewGroup)
    {
        lxCountryBtn lvBtn = new lxCountryBtn(context);
        // Registers the activity as listener so taps reach onCountryClick.
        lvBtn.listener = this;
        lvBtn.setImageAndText(R.mipmap.country_icon, getString(R.string.register_selCountry));
        // With a null parent the button is returned without being attached anywhere.
        if(null != viewGroup)
            viewGroup.addView(lvBtn);
        return lvBtn;
    }

    // 处理lxCountryBtn对象的点击事件
    @Override
    public void onCountryClick(lxCountryBtn lvCountryBtn)
    {
        // Only the form's own country button opens ActCountry; its result comes back to
        // onActivityResult with code 1000.
        if(lvCountryBtn == this.countryBtn)
        {
            AppUtils.startActivityForResult(this, ActCountry.class, null, 1000);
        }
    }

    /**
     * Handler for the account link shown in register mode: switches to login mode and prefills the
     * saved email.
     */
    public final void showAccountLogin()
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }
        setMode(LoginMode.eLogin);
        // mode is read after setMode, so once the switch has happened the saved email is filled in
        // and the password cleared.
        this.emailInput.setText(this.mode != LoginMode.eRegister ? MessageRecorder.userAccount.getEmail() : null);
        this.pwdInput.setText(null);
    }

    /**
     * Returns true at once when consent is stored; otherwise shows the prompt, if a prompt view
     * exists, and returns false, so the caller stops and the user has to repeat the action after
     * agreeing.
     */
    public final boolean checkPrivacyAccepted()
    {
        Object o = PrefUtils.get(this, PRIVACY_KEY, false);
        if((o instanceof Boolean) && (boolean) o)
        {
            return true;
        }

        //未同意隐私政策时弹出提示框
        lxPromitView promitView = getPromptView();
        if(null == promitView)
        {
            return false;
        }
        // Answering Ok stores consent; any other result only hides the prompt, so it appears again
        // on the next check.
        promitView.show(getString(R.string.privacyTitle), null, getString(R.string.privacyDisagree),
                        getString(R.string.privacyAgree), 0L, new lxPromitView.PromptListener()
        {
            @Override
            public void onResult(lxPromitView view, lxPromitView.PromptResult result)
            {
                view.hide();
                if(result == lxPromitView.PromptResult.Ok)
                    PrefUtils.put(ActLogin.this, PRIVACY_KEY, true);
            }

            @Override
            public void onShow(lxPromitView view, TextView textView)
            {
                // The prompt body is filled with clickable terms, policy and privacy-page links by
                // setPrivacyLinks.
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                setPrivacyTip(ActLogin.this, textView);
            }
        });
        return false;
    }

    /**
     * Opens ActSetPwd with the saved email; on RESULT_OK, onActivityResult reads eEmailKey and
     * ePawdKey from the reply and logs in with them.
     */
    public final void openSetPwd()
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("eSetPwdType", true);
        bundle.putString("eEmailKey",
                         MessageRecorder.userAccount.getEmail());
        AppUtils.startActivityForResult(this, ActSetPwd.class, bundle, 1001);
    }

    /**
     * type is passed on as IsTemsKey: the terms link passes true, while the policy link and the
     * checkbox's non-zero tag pass false.
     */
    public final void openHtml(boolean type)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsTemsKey", type);
        AppUtils.startActivity(this, ActHtml.class, bundle);
    }

    /**
     * Splash login handler: fills in the saved email and clears the password before switching to
     * login mode.
     */
    public final void showLoginMode()
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }
        this.emailInput.setText(
                MessageRecorder.userAccount.getEmail());
        this.pwdInput.setText(null);
        setMode(LoginMode.eLogin);
    }

    /**
     * Splash register handler: clears both fields, then switches to register mode.
     */
    public final void showRegisterMode()
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }

        this.emailInput.setText(null);
        this.pwdInput.setText(null);
        setMode(LoginMode.eRegister);
    }

    //请求注册。
    public final void requestRegisterCode(String email, String code, String region)
    {
        // Builds a language tag such as en-US from the default locale, or just en when the locale
        // has no country.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String lang = language;
        if(!TextUtils.isEmpty(country))
            lang += "-" + country;

        //创建请求对象
        String json = MessageRecorder.buildRegisterRequest(email, code, lang, region, com.activity.basic.PushInfo.getRegionForLocale(this, locale));
        // code here is the password-field text passed from submitLogin; LoginCallback keeps it
        // with the email so a successful registration can log in with the same pair.
        LoginCallback callback = new LoginCallback(this, email, code);
        //请求服务器
        MessageRecorder.sendRequest(json, 5000, null, callback);
    }

    //登陆的请求。
    public final void requestLogin(final String eml, final String tk, final boolean mobile)
    {
        //创建请求对象
        String json = MessageRecorder.buildLoginRequest(eml, tk, mobile);
        //请求服务器
        MessageRecorder.sendRequest(json, 5000, null, new MessageRecorder.ResponseCallback()
        {
            @Override
            public void onResponse(Object obj, final String json)
            {
                // The reply is handled on the UI thread because it hides the loading view, shows
                // toasts and starts activities.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lxLoadView loadView = getLoadView();
                        if(null != loadView)
                            loadView.hide();

                        //获取请求结果
                        final MessageRecorder.ResponseResult ret = new MessageRecorder.ResponseResult(json);
                        // Code 0 is success; any other code shows the server's error message as a
                        // toast and leaves the screen as it is.
                        if(ret.code == 0)
                        {
                            AppUtils.showToast(ActLogin.this, getString(R.string.rqSuccess));
                            MessageRecorder.UserAccountData shared = MessageRecorder.userAccount;
                            // Stores the token with the current time; onCreate treats a positive
                            // token time plus IsLoginKey as already logged in.
                            shared.setToken(ret.data, System.currentTimeMillis());
                            shared.toJson();
                            MessageRecorder.saveAccount(ActLogin.this, shared.toJson());
                            PrefUtils.put(ActLogin.this, "IsLoginKey", true);
                            getEmailInput(ActLogin.this).setText(null);
                            AppUtils.startActivity(ActLogin.this, ActHome.class, null);

                            // Finishing removes the login screen, so back from ActHome does not
                            // return to it.
                            finish();
                        }
                        else
                            AppUtils.showToast(ActLogin.this, ret.getErrorMessage(ActLogin.this));
                    }
                });
            }
        });
    }

    /**
     * Called with the checkbox state: unchecked disables the login button, dims the
     * forgot-password link to 30% and removes its click listener, so onClick never receives it.
     */
    public final void setLoginEnabled(boolean enable)
    {
        this.loginBtnBottom.setEnable(enable);
        this.forgetText.setOnClickListener(enable ? this : null);
        this.forgetText.setAlpha(enable ? 1f : 0.3f);
        this.forgetText.setEnabled(enable);
        // Keeps the checkbox image in step when the state comes from preferences rather than a
        // tap.
        this.agreeCheck.setSel(enable);
    }

    /**
     * Formats the checkbox text with the terms and policy names and colors both names black over
     * the white base text set in onLayoutInit.
     */
    public final void applyPrivacyText()
    {
        String temsStr = getString(R.string.privacy_terms);
        String policyStr = getString(R.string.privacy_policy);
        //设置内容
        String content = String.format(Locale.ENGLISH, getString(R.string.privacy_txt), temsStr, policyStr);

        // indexOf takes the first match, so each name has to appear in the formatted text and not
        // earlier inside it, or a different range gets colored.
        int st1 = content.indexOf(temsStr);
        int en1 = st1 + temsStr.length();
        int st2 = content.indexOf(policyStr);
        int en2 = st2 + policyStr.length();
        ViewFactory.setColorText(this.agreeCheck.getTextView(), content, new ViewFactory.ColorRange(st1, en1, 0xFF000000), new ViewFactory.ColorRange(st2, en2, 0xFF000000));

        //设置尺寸缩放
        String scale = getString(R.string.privacy_txtscl);
        float fscl;
        // An empty scale string falls back to 0.26; any other value has to parse as a float, or
        // parseFloat throws NumberFormatException.
        if(TextUtils.isEmpty(scale))
            fscl = 0.26f;
        else
            fscl = Float.parseFloat(scale);
        this.agreeCheck.setTextSizeScl(fscl);
    }


    // 设置隐私提示的链接和点击事件
    public final void setPrivacyLinks(TextView textView)
    {
        // 获取两个要设置成链接的文本
        String temsStr = getString(R.string.privacyTermsServicesTxt);
        String policyStr = getString(R.string.privacyPolicyTxt);
        String moreUrl = PRIVACY_URL;
        String contentString = getString(R.string.privacyContent);
        // 设置内容
        String content = String.format(Locale.ENGLISH, contentString, temsStr, policyStr, moreUrl);

        // 创建一个SpannableStringBuilder，用于设置文本样式和点击事件
        int st1 = content.indexOf(temsStr);
        // Each text has to occur in content; a missing one gives start -1, and setSpan then throws
        // IndexOutOfBoundsException.
        int en1 = st1 + temsStr.length();
        int st2 = content.indexOf(policyStr);
        int en2 = st2 + policyStr.length();
        int st3 = content.indexOf(moreUrl);
        int en3 = st3 + moreUrl.length();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);
        AppLog.debug(TAG9, "onSetPrivacyTipView: tmst:%d, tmen:%d, pyst:%d, pyen:%d", st1, en1, st2, en2);

        // 添加第一个点击事件
        builder.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                openAgreement(ActLogin.this, true);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                ds.setUnderlineText(false); // 设置无下划线
            }
        }, st1, en1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 添加第二个点击事件
        builder.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                openAgreement(ActLogin.this, false);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                ds.setUnderlineText(false); // 设置无下划线
            }
        }, st2, en2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The third link opens the privacy page's URL directly rather than an in-app page.
        builder.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                AppUtils.openUrl(ActLogin.this, moreUrl);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                ds.setUnderlineText(false); // 设置无下划线
            }
        }, st3, en3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文本样式，例如添加颜色等
        builder.setSpan(new ForegroundColorSpan(0xFF63C8E6), st1, en1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xFF63C8E6), st2, en2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xFF63C8E6), st3, en3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 将SpannableStringBuilder设置给TextView
        textView.setText(builder);
        // A zero highlight color stops a tapped link from showing a colored background.
        textView.setHighlightColor(0);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hides the splash and shows one mode's controls; eNull and eLogin both get the login layout.
     * Returns with nothing changed while consent is not stored.
     */
    public final void setMode(LoginMode mode)
    {
        if(!checkPrivacyAccepted())
            return;

        this.mode = mode;
        this.splashLayout.setVisibility(View.GONE);
        if(this.mode == LoginMode.eRegister)
        {
            // In register mode the top button reads Login, since tapping it toggles back, and the
            // main button reads Register.
            this.registerBtnTop.setText(getString(R.string.login_btn));
            this.loginBtnBottom.setText(getString(R.string.register_tn));
            this.forgetText.setVisibility(View.GONE);
            this.countryBtn.setVisibility(View.VISIBLE);
            this.accountBtn.setVisibility(View.VISIBLE);
            this.touristBtnBottom.setVisibility(View.GONE);
            this.pwdInput.setVisibility(View.VISIBLE);
            this.codeInput.setVisibility(View.GONE);
            this.codeBtn.setVisibility(View.GONE);
            this.codeDivider.setVisibility(View.GONE);
        }
        else
        {
            this.registerBtnTop.setText(getString(R.string.register_tn));
            this.loginBtnBottom.setText(getString(R.string.login_btn));
            this.forgetText.setVisibility(View.VISIBLE);
            this.countryBtn.setVisibility(View.GONE);
            this.accountBtn.setVisibility(View.GONE);
            this.touristBtnBottom.setVisibility(View.VISIBLE);
            this.pwdInput.setVisibility(View.VISIBLE);
            this.codeInput.setVisibility(View.GONE);
            this.codeBtn.setVisibility(View.GONE);
            this.codeDivider.setVisibility(View.GONE);
        }
    }

    //当用户点击登陆按钮时，执行的请求命令。
    public final void onLoginButtonClick()
    {
        // The mode picks the request: type 0 logs in, type 1 registers, and in eNull nothing is
        // sent.
        if(this.mode == LoginMode.eLogin)
            submitLogin(0);
        else if(this.mode == LoginMode.eRegister)
            submitLogin(1);
    }

    /**
     * Checks in order: empty email, email format (checkEmailFormat must return 1), then empty
     * password; each failure shows a toast and sends nothing.
     */
    public final void submitLogin(int type)
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }
        AppUtils.hideKeyboard(ActLogin.this);
        final String eml = this.emailInput.getText();
        final String tk = this.pwdInput.getText();
        if(TextUtils.isEmpty(eml))
        {
            AppUtils.showToast(this, getString(R.string.iptEmailEmpty));
            return;
        }
        if(AppUtils.checkEmailFormat(eml) != 1)
        {
            AppUtils.showToast(this, getString(R.string.EmailFormatError));
            return;
        }
        else if(TextUtils.isEmpty(tk))
        {
            AppUtils.showToast(this, getString(R.string.iptPwdIsEmpty));
            return;
        }

        //先显示请求界面。
        lxLoadView lvLoad = getLoadView();
        // Requests are sent only inside this branch, after the loading view is shown for 10000 ms
        // with a hide listener that shows the time-out toast.
        if(null != lvLoad)
        {
            lxLoadView.HideListener listener = new lxLoadView.HideListener()
            {

                @Override
                public void onHide(lxLoadView loadview)
                {
                    AppUtils.showToast(ActLogin.this, getString(R.string.rqTimeOut));
                }
            };
            lvLoad.show(getString(R.string.sendNetWorkRq), 10000L, listener);
            if(type == 0)
            {
                requestLogin(eml, tk, false);
            }
            else if(type == 1)
            {
                // Registration sends the region of the country picked in ActCountry, as parsed in
                // onActivityResult.
                String regoin = this.countryPicker.getRegion();
                requestRegisterCode(eml, tk, regoin);
            }
        }
    }

    /**
     * eNull and eLogin both switch to register and eRegister switches to login; the email is then
     * filled in only in login mode.
     */
    public final void toggleMode()
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }

        final LoginMode mode = this.mode != LoginMode.eRegister ? LoginMode.eRegister : LoginMode.eLogin;

        setMode(mode);
        this.emailInput.setText((this.mode != LoginMode.eRegister) ?
                                        MessageRecorder.userAccount.getEmail() :
                                        null);
        this.pwdInput.setText(null);
    }

    /**
     * Skips sign-in: opens ActSelectDev with bTouristMode true and leaves this screen open
     * underneath.
     */
    public final void openTouristMode()
    {
        if(!checkPrivacyAccepted())
        {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("bTouristMode", true);
        AppUtils.startActivity(this, ActSelectDev.class, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Country picker result: parse returning 0 is taken as success, and a blank name falls
        // back to the select-country prompt text.
        if(requestCode == 1000)
        {
            // Make sure the request was successful
            if(resultCode == RESULT_OK && data != null)
            {
                String item = data.getStringExtra("elxCountryItemKey");
                if(this.countryPicker.parse(item) == 0)
                {
                    item = this.countryPicker.getName();
                    if(TextUtils.isEmpty(item))
                        item = getString(R.string.register_selCountry);
                    this.countryBtn.setText(item);
                }
            }
        }
        else if(requestCode == 1001)
        {
            // Make sure the request was successful
            if(resultCode == RESULT_OK && data != null)
            {
                // The set-password result carries the email and new password; when both are
                // non-empty the form is filled and login starts at once.
                final String eml = data.getStringExtra("eEmailKey");
                final String tk = data.getStringExtra("ePawdKey");
                if(!TextUtils.isEmpty(eml) && !TextUtils.isEmpty(tk))
                {
                    this.emailInput.setText(eml);
                    requestLogin(eml, tk, false);
                }
            }
        }
    }

    /**
     * Dispatches by view identity; touristBtn and touristBtnBottom both open tourist mode, and
     * forgetText reaches here only while setLoginEnabled has given it this listener.
     */
    @Override
    public void onClick(View view)
    {
        if(view == this.registerBtnTop)
        {
            toggleMode();
        }
        else if(view == this.loginBtnBottom)
        {
            onLoginButtonClick();
        }
        else if(view == this.accountBtn)
        {
            showAccountLogin();
        }
        else if(view == this.forgetText)
        {
            openSetPwd();
        }
        else if(view == this.registerBtn)
        {
            showRegisterMode();
        }
        else if(view == this.loginBtn)
        {
            showLoginMode();
        }
        else if(view == this.touristBtn)
        {
            openTouristMode();
        }
        else if(view == this.touristBtnBottom)
        {
            openTouristMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 退出界面的方法
        this.isDoubleClickExit = true;
        // Runs before userAccount is read below.
        MessageRecorder.init(this);

        //保存的用户名用于登陆
        String eml = MessageRecorder.userAccount.getEmail();
        // Shows the consent prompt at start-up when consent is not yet stored; the return value is
        // not used here.
        checkPrivacyAccepted();
        // emailInput has to exist by this point, or setText throws NullPointerException.
        this.emailInput.setText(eml);

        MessageRecorder.UserAccountData shared = MessageRecorder.userAccount;
        // Auto-login needs a stored token time above 0, a saved email, the IsLoginKey flag set by
        // requestLogin and stored consent; then ActHome opens and this screen finishes.
        if(shared.getTokenTime() > 0 && !TextUtils.isEmpty(eml))
        {
            Object o = PrefUtils.get(this, "IsLoginKey", false);
            boolean log = (o instanceof Boolean) && (boolean) o;
            shared.toString();

            //如果是登录成功的情况，直接跳转到首页
            if(checkPrivacyAccepted() && log)
            {
                AppUtils.startActivity(this, ActHome.class, null);
                //finish界面
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onButtonClick(lxBtnTextView v, int tag)
    {
        if(v == this.agreeCheck)
        {
            // Tag 0 is the checkbox toggle: the new state enables or disables login and is saved
            // under PRIVACY_STATE_KEY; other tags open the policy page.
            if(tag == 0)
            {
                setLoginEnabled(this.agreeCheck.getSel());
                PrefUtils.put(this, PRIVACY_STATE_KEY, this.agreeCheck.getSel());
            }
            else
                openHtml(false);
        }
    }

    /**
     * Static entry used by LoginResultTask to log in after a successful registration.
     */
    public static void requestLoginFromCallback(ActLogin login, String account, String pwd, boolean mobile)
    {
        login.requestLogin(account, pwd, mobile);
    }

    /**
     * Same stored-consent check as checkPrivacyAccepted, but it never shows the prompt.
     */
    public static boolean isPrivacyAccepted(@NonNull Context context)
    {
        Object o = PrefUtils.get(context, PRIVACY_KEY, false);
        return (o instanceof Boolean) && (boolean) o;
    }

    /**
     * Used by the consent prompt's onShow to fill its text view with links.
     */
    public static void setPrivacyTip(ActLogin login, TextView textView)
    {
        login.setPrivacyLinks(textView);
    }

    public static lxIptView getEmailInput(ActLogin login)
    {
        return login.pwdInput;
    }

    /**
     * Used by the terms span (true) and the policy span (false) in setPrivacyLinks.
     */
    public static void openAgreement(ActLogin activity, boolean main)
    {
        activity.openHtml(main);
    }
}
