/*
 * Handles a registration reply on the UI thread: hides the loading view, then on code 0 logs in
 * through ActLogin with the same email and password, otherwise shows the server's error message as
 * a toast.
 */
package com.activity.login;

import com.almeDor.lxLoadView;

import unnamed.AppUtils;
import unnamed.MessageRecorder;

public class LoginResultTask implements Runnable
{
    public final LoginCallback callback;
    public final String response;

    public LoginResultTask(LoginCallback loginCallback, String json)
    {
        this.callback = loginCallback;
        this.response = json;
    }

    @Override
    public void run()
    {
        lxLoadView lvLoad = this.callback.login.getLoadView();
        if(null != lvLoad)
            lvLoad.hide();

        //获取请求结果
        MessageRecorder.ResponseResult ret = new MessageRecorder.ResponseResult(this.response);
        if(ret.code == 0)
        {
            //注册成功后直接登录
            ActLogin.requestLoginFromCallback(callback.login, callback.account, callback.pwd, false);
        }
        else
        {
            AppUtils.showToast(this.callback.login, ret.getErrorMessage(this.callback.login));
        }
    }
}
