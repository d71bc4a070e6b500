package com.activity.basic;

import android.app.Application;
import android.media.MediaActionSound;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.MessageRecorder;

/**
 * The application object: keeps the open screens, names the app log file and plays the shutter
 * and record sounds.
 */
public class lxApplication extends Application {

    public static final String TAG = "lxApplication";

    /** Event types of postEvent. */
    public static final int EVENT_PHOTO = 0;
    public static final int EVENT_RECORD_START = 3;
    public static final int EVENT_RECORD_STOP = 4;

    public static lxApplication instance = null;

    /** The app log file (one per day), which AppLog appends to and the user centre exports. */
    public static String logFilePath = null;

    public static MediaActionSound actionSound = null;

    /** The screens in the order they were created. */
    public final List<ActBasic> activityList = new ArrayList<>();

    public static lxApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        File dir = getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(getFilesDir(), "log");
        }
        if (dir.isDirectory() || dir.mkdirs()) {
            logFilePath = new File(dir, "app_" + ActBasic.DATE_FORMAT.format(new Date()) + ".log").getAbsolutePath();
        }

        // The saved account is there for every screen, also when the system restores one
        // directly after the process was ended.
        MessageRecorder.init(this);
    }

    public void addActivity(ActBasic activity) {
        activityList.add(activity);
    }

    public void removeActivity(ActBasic activity) {
        activityList.remove(activity);
    }

    /**
     * Plays the camera sound of an event: type 0 a photo taken, 3 a recording started, 4 a
     * recording stopped. Other types play nothing. arg is not used by these types.
     */
    public static void postEvent(int type, int arg) {
        int sound;
        switch (type) {
            case EVENT_PHOTO:
                sound = MediaActionSound.SHUTTER_CLICK;
                break;
            case EVENT_RECORD_START:
                sound = MediaActionSound.START_VIDEO_RECORDING;
                break;
            case EVENT_RECORD_STOP:
                sound = MediaActionSound.STOP_VIDEO_RECORDING;
                break;
            default:
                return;
        }
        synchronized (lxApplication.class) {
            if (actionSound == null) {
                actionSound = new MediaActionSound();
            }
        }
        actionSound.play(sound);
    }

    /**
     * The secret a push upload is proven with: the session token of the saved account (empty
     * before the first login).
     */
    public static String decodeSecret() {
        return MessageRecorder.userAccount.token;
    }

    /**
     * Sends the push token to the account server once, with the session of the moment, so a
     * token got before the login is linked once the user has logged in. The callback hears only
     * of an upload the server accepted (code 0); the caller retries until then.
     */
    public void uploadPushInfo(PushInfo info, final UploadCallback callback) {
        info.secret = decodeSecret();
        JSONObject json = MessageRecorder.newRequest("pushInfo");
        try {
            json.put("userId", MessageRecorder.userAccount.getUserId());
            json.put("token", info.secret);
            json.put("pushToken", info.token);
            json.put("pushType", info.type);
            json.put("region", PushInfo.currentRegion);
            if (info.alias != null) {
                json.put("alias", info.alias);
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "uploadPushInfo: %s", e.getMessage());
            return;
        }
        MessageRecorder.sendRequest(json.toString(), 5000, null, new MessageRecorder.ResponseCallback() {
            @Override
            public void onResponse(Object tag, String reply) {
                if (new MessageRecorder.ResponseResult(reply).code == 0 && callback != null) {
                    callback.onUploadDone();
                }
            }
        });
    }
}
