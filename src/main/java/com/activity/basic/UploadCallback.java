package com.activity.basic;

/**
 * Told once the push information has reached the server (lxApplication.uploadPushInfo). The
 * caller's retry loop stops there.
 */
public interface UploadCallback {
    void onUploadDone();
}
