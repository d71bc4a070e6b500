/*
 * Receives the register request's reply and hands it, together with the kept email and password,
 * to a LoginResultTask on the activity's UI thread.
 */
package com.activity.login;

import unnamed.MessageRecorder;

public class LoginCallback implements MessageRecorder.ResponseCallback
{
    public final ActLogin login;
    public final String account;
    public final String pwd;

    public LoginCallback(ActLogin login, String account, String pwd)
    {
        this.login = login;
        this.account = account;
        this.pwd = pwd;
    }

    @Override
    public void onResponse(Object obj, final String json)
    {
        this.login.runOnUiThread(new LoginResultTask(this, json));
    }
}
