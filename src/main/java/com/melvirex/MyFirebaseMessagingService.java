/*
 * Receives Firebase pushes and device tokens. A message with both a data part and a notification
 * part is shown through showNotification, which also stores a JSON summary in preferences and
 * opens ActLogin on tap. A new token is recorded, wrapped in a PushInfo and handed to a
 * PollingThread. That thread calls uploadPushInfo at once and again every six seconds until the
 * upload callback stops it. workerThread holds the latest thread, and restartWorker stops the
 * previous one before replacing it. The static recentMessageIds list is shared by all instances
 * and is touched here only inside the synchronized static isDuplicateMessage.
 */
package com.melvirex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.activity.basic.lxApplication;
import com.activity.login.ActLogin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import unnamed.NotificationChannelFactory;
import unnamed.PrefUtils;
import unnamed.MessageRecorder;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMsgService";
    public static final String CHANNEL_ID = "FCM_ChId";
    public static final String CHANNEL_NAME = "FCM_HolyStone";
    public static ArrayList<String> recentMessageIds=new ArrayList<>();
    /**
     * Incremented before each showDefaultNotification, so the first call uses id 1 and each later
     * call a new id and request code.
     */
    public int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            final Map<String, String> remoteMessageData = remoteMessage.getData();
            // title and content stay null without a notification part, but nothing is shown in
            // that case anyway.
            final String title = (remoteMessage.getNotification()!=null)?remoteMessage.getNotification().getTitle():null;
            final String content = (remoteMessage.getNotification()!=null)?remoteMessage.getNotification().getBody():null;
            final String resolve = remoteMessageData.get("msg");
            if (remoteMessage.getNotification() != null) {
                // Fixed id 1 and request code 1 make each new message replace the previous one
                // rather than stack.
                showNotification(this, title, content, resolve, 1, 1);
            }
        }
    }

    public static synchronized boolean isDuplicateMessage(String recentMessageId) {
        // A null id is neither recorded nor reported as a duplicate.
        if(recentMessageIds==null || recentMessageId==null)
            return false;

        for(String messageId:recentMessageIds){
            if(messageId!=null && messageId.equals(recentMessageId))
                return true;
        }
        //limit max number of ids to 100, removed 80 older ids if exceeding limit
        if(recentMessageIds.size()>100){
            for(int i=0;i<80;++i){
                if(recentMessageIds.size()>0)
                    recentMessageIds.remove(0);
            }
        }
        // Pruning runs only once the size exceeds 100, so the list reaches 101 ids. The next new
        // id then drops the 80 oldest, leaving 21, and is appended as the 22nd.
        recentMessageIds.add(recentMessageId);
        return false;
    }

    public void showNotification(Context context, String title, String content, String resolve, int id, int requestCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every call. Re-creating an existing channel does not
            // change its importance, so whichever of this method and showDefaultNotification
            // registers FCM_ChId first fixes its importance.
            NotificationChannel notificationChannel = NotificationChannelFactory.create(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        // Any exception while building or saving the JSON is swallowed, so the notification below
        // is still posted.
        try {
            JSONObject msg = new JSONObject();
            msg.put("transmission", resolve);

            JSONObject body = new JSONObject();
            // body stays an empty object, while after_open and the display fields go into msg,
            // which is nested under extra.
            msg.put("after_open", "go_app");
            msg.put("ticker", title);
            msg.put("title", title);
            msg.put("text", content);

            JSONObject msgInFo = new JSONObject();
            msgInFo.put("display_type", "notification");
            msgInFo.put("extra", msg);
            msgInFo.put("body", body);
            msgInFo.put("msg_id", "FCM_msg_id");
            // The summary and the true flag are written under these keys; nothing in this class
            // reads them back.
            PrefUtils.put(this, "eNotificationMsgInFoKey", msgInFo.toString());
            PrefUtils.put(this, "eIsDcMsgInFoKey", Boolean.TRUE);

        } catch (Exception ex) {
        }

        // resolve, the data payload's msg value, reaches ActLogin as the XXH extra.
        Intent intent = new Intent().setClass(context, ActLogin.class).putExtra("XXH", resolve);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code, so a
        // tap delivers the latest extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before notify, the same id is cancelled, so the new notification takes the place of
        // whatever was posted under that id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_notif)
                .setColor(lxApplication.getInstance().getResources().getColor(R.color.colorMjxBlue))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(id);
        manager.notify(id, builder.build());
    }

    public final void showDefaultNotification(String title, String body) {
        notificationId++;
        String channelId = "FCM_ChId";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, ActLogin.class);
        // Using notificationId as the request code gives each notification its own pending intent,
        // and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannelFactory.create(channelId, "FCM_HolyStone", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String s) {
        registerToken(s);
    }

    public final void registerToken(String token){
        // Null or empty tokens return here, so no thread is started.
        if(TextUtils.isEmpty(token))
            return;
        MessageRecorder.record(this, 3, token);

        com.activity.basic.PushInfo upload = new com.activity.basic.PushInfo(token, 3, lxApplication.decodeSecret(), null);

        // Passing the current workerThread stops the upload loop of an earlier token before the
        // new one starts.
        restartWorker(workerThread, upload);
    }

    /**
     * Null until the first token registration; afterwards it holds the most recently started
     * thread, even after that thread has ended.
     */
    public @Nullable
    PollingThread workerThread = null;
    /**
     * Stops the given worker, then starts a new thread and keeps it in workerThread.
     */
    public final void restartWorker(@Nullable PollingThread worker, com.activity.basic.PushInfo upload){
        stopWorker(worker);
        workerThread = new PollingThread(upload);
        workerThread.start();
    }
    public final void stopWorker(@Nullable PollingThread worker){
        // Setting the flag ends the loop at its next check, and the interrupt cuts a sleep short
        // so the thread returns at once. A null worker is ignored.
        if(worker!=null){
            worker.stopRequested = true;
            worker.interrupt();
        }
    }
    public class PollingThread extends Thread{
        public com.activity.basic.PushInfo payload;
        /**
         * Written by stopWorker from other threads and read on each pass of run's loop.
         */
        public boolean stopRequested;
        public PollingThread(com.activity.basic.PushInfo payload){
            this.stopRequested = false;

            this.payload = payload;
        }
        @Override
        public void run() {
            // A null or invalid payload ends the thread before any upload.
            if(payload==null || !payload.isValid())
                return;

            com.activity.basic.PushInfo.getCurrentRegion(MyFirebaseMessagingService.this);

            // Starting at 0 makes the first check pass at once, so the first upload goes out about
            // 2 ms after start.
            long previous_commit_time = 0;
            while(!stopRequested){
                try{
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Example: an upload at t=0 s with no onUploadDone yet means the next goes out on
                // the first pass after t=6 s, and so on every six seconds.
                if(now - previous_commit_time > 6000){
                    lxApplication.getInstance().uploadPushInfo(payload, new com.activity.basic.UploadCallback() {
                        @Override
                        public void onUploadDone() {
                            // Stopping this thread rather than workerThread ends only the loop
                            // that made this upload, even if a newer thread has replaced it.
                            stopWorker(PollingThread.this);
                        }
                    });
                    // now was read before the upload call, so each six-second gap counts from the
                    // start of a call.
                    previous_commit_time = now;
                }
            }
        }
    }
}
