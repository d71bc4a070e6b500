package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Client of the account server: builds the JSON requests, posts them (HTTP POST to
 * {server}/account, the server address from the system property "account.server"), and keeps
 * the logged-in account with its flight statistics in the preferences.
 * <p>
 * Every reply is a JSON object {"code":0,"msg":"...","data":...}; code 0 is success. Callbacks
 * run on the request's own thread, so callers move to the UI thread themselves.
 */
public final class MessageRecorder {
    public static final String TAG = "MessageRecorder";

    public static final String SERVER_PROPERTY = "account.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8700";
    public static final String ACCOUNT_KEY = "eUserAccountKey";
    public static final String PUSH_TOKEN_KEY = "ePushTokenKey";
    public static final String PUSH_TYPE_KEY = "ePushTypeKey";

    /** code of a ResponseResult when no reply came (no connection, timeout, unreadable reply). */
    public static final int CODE_NO_REPLY = -1;

    public static UserAccountData userAccount = new UserAccountData();

    public static Context appContext = null;

    public interface ResponseCallback {
        void onResponse(Object tag, String json);
    }

    private MessageRecorder() {
    }

    /** Loads the saved account. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        userAccount = UserAccountData.fromJson((String) PrefUtils.get(context, ACCOUNT_KEY, ""));
    }

    public static void saveAccount(Context context, String json) {
        PrefUtils.put(context, ACCOUNT_KEY, json);
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public static String buildLoginRequest(String email, String pwd, boolean mobile) {
        JSONObject json = newRequest("login");
        try {
            json.put("email", email);
            json.put("pwd", pwd);
            json.put("mobile", mobile);
        } catch (JSONException e) {
            AppLog.error(TAG, "buildLoginRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    /**
     * lang is a tag such as "en-US", region the picked country and pushRegion the region the
     * phone is in (PushInfo.getRegionForLocale).
     */
    public static String buildRegisterRequest(String email, String pwd, String lang, String region, String pushRegion) {
        JSONObject json = newRequest("register");
        try {
            json.put("email", email);
            json.put("pwd", pwd);
            json.put("lang", lang);
            json.put("region", region);
            json.put("pushRegion", pushRegion);
        } catch (JSONException e) {
            AppLog.error(TAG, "buildRegisterRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    public static String buildDeleteAccountRequest(long userId, String pwd, String reason) {
        JSONObject json = newUserRequest("deleteAccount", userId);
        try {
            json.put("pwd", pwd);
            if (reason != null) {
                json.put("reason", reason);
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "buildDeleteAccountRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    /** Asks the server to mail a verification code to the address. */
    public static String buildSendCodeRequest(String email) {
        JSONObject json = newRequest("sendCode");
        try {
            json.put("email", email);
        } catch (JSONException e) {
            AppLog.error(TAG, "buildSendCodeRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    /** Sets a new password for a forgotten one, proven by the mailed code. */
    public static String buildResetPwdRequest(String email, String code, String pwd) {
        JSONObject json = newRequest("resetPwd");
        try {
            json.put("email", email);
            json.put("code", code);
            json.put("pwd", pwd);
        } catch (JSONException e) {
            AppLog.error(TAG, "buildResetPwdRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    /** Changes the logged-in user's password, proven by the code mailed to the account. */
    public static String buildChangePwdRequest(long userId, String code, String pwd) {
        JSONObject json = newUserRequest("changePwd", userId);
        try {
            json.put("code", code);
            json.put("pwd", pwd);
        } catch (JSONException e) {
            AppLog.error(TAG, "buildChangePwdRequest: %s", e.getMessage());
        }
        return json.toString();
    }

    public static JSONObject newRequest(String cmd) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
        } catch (JSONException e) {
            AppLog.error(TAG, "newRequest: %s", e.getMessage());
        }
        return json;
    }

    /** A request on behalf of the logged-in user: carries the user id and the session token. */
    public static JSONObject newUserRequest(String cmd, long userId) {
        JSONObject json = newRequest(cmd);
        try {
            json.put("userId", userId);
            json.put("token", userAccount.token);
        } catch (JSONException e) {
            AppLog.error(TAG, "newUserRequest: %s", e.getMessage());
        }
        return json;
    }

    /**
     * Posts the request on a thread of its own. The callback (may be null) gets the reply text,
     * or null when no reply came within timeoutMs.
     */
    public static void sendRequest(final String json, final int timeoutMs, final Object tag, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = post(json, timeoutMs);
                if (callback != null) {
                    callback.onResponse(tag, reply);
                }
            }
        }, "MessageRecorder").start();
    }

    public static String post(String json, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getServerUrl() + "/account").openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = is.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            AppLog.warn(TAG, "request failed: %s", e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reports a push message the user opened ({"display_type":"notification","msg_id":...,
     * "extra":{...}}) to the server.
     */
    public static void record(Context context, String msgInfo) {
        JSONObject json = newRequest("record");
        try {
            json.put("userId", userAccount.userId);
            json.put("info", msgInfo);
        } catch (JSONException e) {
            AppLog.error(TAG, "record: %s", e.getMessage());
            return;
        }
        sendRequest(json.toString(), 5000, null, null);
    }

    /**
     * Keeps the push token the messaging service was given (type 3: Firebase Cloud Messaging);
     * the service uploads it itself (PushInfo).
     */
    public static void record(Context context, int type, String token) {
        PrefUtils.put(context, PUSH_TYPE_KEY, type);
        PrefUtils.put(context, PUSH_TOKEN_KEY, token);
    }

    /** Shows the text of a stored push message (as record gets it) in the prompt view. */
    public static void showNotificationMsg(ActBasic activity, String msgInfo) {
        String text = msgInfo;
        try {
            JSONObject extra = new JSONObject(msgInfo).optJSONObject("extra");
            if (extra != null) {
                text = extra.optString("transmission", msgInfo);
            }
        } catch (JSONException e) {
            AppLog.warn(TAG, "showNotificationMsg: %s", e.getMessage());
        }
        lxPromitView promptView = activity.getPromptView();
        if (promptView == null) {
            return;
        }
        promptView.showInfo(activity.getString(R.string.promitview_title), text,
                activity.getString(R.string.promitview_cancel), activity.getString(R.string.promitview_determine), 0L,
                new lxPromitView.PromptListener() {
                    @Override
                    public void onShow(lxPromitView view, TextView messageView) {
                    }

                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        view.hide();
                    }
                });
    }

    /**
     * The reply of a request. code is the server's code, or CODE_NO_REPLY; data is the reply's
     * "data" as text (a JSON object's text for objects).
     */
    public static class ResponseResult {
        public int code = CODE_NO_REPLY;
        public String msg = "";
        public String data = "";

        public ResponseResult(String json) {
            if (TextUtils.isEmpty(json)) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(json);
                code = obj.optInt("code", CODE_NO_REPLY);
                msg = obj.optString("msg", "");
                Object d = obj.opt("data");
                data = (d == null || d == JSONObject.NULL) ? "" : d.toString();
            } catch (JSONException e) {
                AppLog.warn(TAG, "bad reply: %s", json);
            }
        }

        /** The server's message, or the app's "request failed" text when it gave none. */
        public String getErrorMessage(Context context) {
            if (code != CODE_NO_REPLY && !TextUtils.isEmpty(msg)) {
                return msg;
            }
            return context.getString(R.string.rqFail);
        }
    }

    /** Flight totals of the account. */
    public static class FlyStats {
        public long flyTimeMs = 0;
        public long flyCount = 0;

        public long getFlyTimeMs() {
            return flyTimeMs;
        }

        public long getFlyCount() {
            return flyCount;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "flyTime:%dms flyCount:%d", flyTimeMs, flyCount);
        }
    }

    /**
     * The account as the server describes it (the user object of login and userInfo), plus the
     * session token and when it was got. userId is -1 while no one has logged in.
     */
    public static class UserAccountData {
        public long userId = -1;
        public String email = "";
        public String nickName = "";
        public String phone = "";
        public String boundEmail = "";
        public String token = "";
        public long tokenTime = 0;
        public final FlyStats flyStats = new FlyStats();

        public long getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        /** Accounts are registered by email, so the email is the account name. */
        public String getAccountName() {
            return email;
        }

        public String getNickName() {
            return nickName;
        }

        public String getPhone() {
            return phone;
        }

        /** The address support replies go to. */
        public String getBoundEmail() {
            return boundEmail;
        }

        public long getTokenTime() {
            return tokenTime;
        }

        /**
         * Takes the login reply's user object (with its token) as the account. This phone's
         * totals of the same user are kept where they are larger; the next report carries them.
         */
        public void setToken(String data, long time) {
            if (mergeUser(data, "setToken")) {
                tokenTime = time;
            }
        }

        /**
         * readUser on a reply's user object, keeping this phone's totals of the same user where
         * they are larger. False, with nothing read, when the data is no JSON object.
         */
        private boolean mergeUser(String data, String what) {
            long lastUser = userId;
            long lastTime = flyStats.flyTimeMs;
            long lastCount = flyStats.flyCount;
            try {
                readUser(new JSONObject(data));
            } catch (JSONException e) {
                AppLog.warn(TAG, "%s: %s", what, e.getMessage());
                return false;
            }
            if (userId == lastUser) {
                flyStats.flyTimeMs = Math.max(flyStats.flyTimeMs, lastTime);
                flyStats.flyCount = Math.max(flyStats.flyCount, lastCount);
            }
            return true;
        }

        public void readUser(JSONObject obj) {
            userId = obj.optLong("userId", userId);
            email = obj.optString("email", email);
            nickName = obj.optString("nickName", nickName);
            phone = obj.optString("phone", phone);
            boundEmail = obj.optString("boundEmail", boundEmail);
            token = obj.optString("token", token);
            flyStats.flyTimeMs = obj.optLong("flyTime", flyStats.flyTimeMs);
            flyStats.flyCount = obj.optLong("flyCount", flyStats.flyCount);
        }

        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("userId", userId);
                obj.put("email", email);
                obj.put("nickName", nickName);
                obj.put("phone", phone);
                obj.put("boundEmail", boundEmail);
                obj.put("token", token);
                obj.put("tokenTime", tokenTime);
                obj.put("flyTime", flyStats.flyTimeMs);
                obj.put("flyCount", flyStats.flyCount);
            } catch (JSONException e) {
                AppLog.error(TAG, "toJson: %s", e.getMessage());
            }
            return obj.toString();
        }

        public static UserAccountData fromJson(String json) {
            UserAccountData data = new UserAccountData();
            if (TextUtils.isEmpty(json)) {
                return data;
            }
            try {
                JSONObject obj = new JSONObject(json);
                data.readUser(obj);
                data.tokenTime = obj.optLong("tokenTime", 0);
            } catch (JSONException e) {
                AppLog.warn(TAG, "saved account unreadable: %s", e.getMessage());
            }
            return data;
        }

        /** The session token of the login. */
        public String getSessionKey() {
            return token;
        }

        /**
         * Asks the server for the user object again (bound email, phone, nick name, flight
         * totals) and saves it when it comes.
         */
        public void refreshSession() {
            sendRequest(newUserRequest("userInfo", userId).toString(), 5000, null, new ResponseCallback() {
                @Override
                public void onResponse(Object tag, String json) {
                    ResponseResult ret = new ResponseResult(json);
                    if (ret.code != 0) {
                        return;
                    }
                    synchronized (UserAccountData.this) {
                        if (mergeUser(ret.data, "userInfo") && appContext != null) {
                            saveAccount(appContext, toJson());
                        }
                    }
                }
            });
        }

        /** The phone number known now; an empty one is asked for again (refreshSession). */
        public String fetchPhoneNumber() {
            if (TextUtils.isEmpty(phone)) {
                refreshSession();
            }
            return phone;
        }

        /** Adds flight time and saves it; the next flight count reports it. */
        public synchronized void addFlyTime(Context context, long ms) {
            flyStats.flyTimeMs += ms;
            saveAccount(context, toJson());
        }

        /**
         * Counts flights, saves, and while logged in reports the totals to the server (the
         * flight record the user centre shows after the next login).
         */
        public synchronized void addFlyCount(Context context, long count) {
            flyStats.flyCount += count;
            saveAccount(context, toJson());
            Object o = PrefUtils.get(context, "IsLoginKey", false);
            if (userId < 0 || !((o instanceof Boolean) && (boolean) o)) {
                return;
            }
            JSONObject json = newUserRequest("flyRecord", userId);
            try {
                json.put("flyTime", flyStats.flyTimeMs);
                json.put("flyCount", flyStats.flyCount);
            } catch (JSONException e) {
                AppLog.error(TAG, "flyRecord: %s", e.getMessage());
                return;
            }
            sendRequest(json.toString(), 5000, null, null);
        }
    }
}
