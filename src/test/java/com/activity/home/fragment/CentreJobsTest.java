/*
 * Robolectric tests of the home screen's user-centre page, each starting from a real login against
 * a local account server started once for the class. The helper centre() registers an address,
 * logs in through the login screen, builds the home activity from the intent that login started
 * and switches to the centre tab; the tests then tap items and follow the intents that come out.
 * Because the server and MessageRecorder.userAccount live across tests, every test uses its own
 * email address so registrations never collide. Support requests are read back through the Zendesk
 * request provider, and push messages go straight into MyFirebaseMessagingService.
 */
package com.activity.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.activity.basic.lxApplication;
import com.activity.ctrl.ActCtrl;
import com.activity.ctrl.ActSelectDev;
import com.activity.ctrl.fragment.FrgmCtrl;
import com.activity.home.ActHome;
import com.activity.home.lxFreeAction.ActFree;
import com.activity.login.ActLogin;
import com.activity.other.ActFeedback;
import com.activity.other.ActQuickSw;
import com.activity.setting.ActSetInFo;
import com.google.firebase.messaging.RemoteMessage;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.melvirex.MyFirebaseMessagingService;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.AccountServer;
import drone.DroneStandIn;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.requestlist.RequestListActivity;

/** The user centre of the home screen, support, feedback, free gifts and push messages. */
@RunWith(RobolectricTestRunner.class)
public class CentreJobsTest {
    @Before
    public void forgetSharedRoots() {
        Ui.forgetFileProviderRoots();
    }

    static AccountServer server;
    ActivityController<ActHome> homeController;

    @BeforeClass
    public static void startServer() throws Exception {
        // start(0) returns the port the server took, which is put into a loopback URL under
        // MessageRecorder.SERVER_PROPERTY before any activity is built, so the app's requests in
        // every test reach this server.
        server = new AccountServer();
        System.setProperty(MessageRecorder.SERVER_PROPERTY, "http://127.0.0.1:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String account(String cmd, String email, String pwd) {
        // The arguments are joined into the JSON text unescaped, so they must not contain quotes
        // or backslashes; the reply comes back as the server's raw JSON string, which tests search
        // with contains().
        return server.answer("{\"cmd\":\"" + cmd + "\",\"email\":\"" + email + "\",\"pwd\":\"" + pwd + "\"}");
    }

    /** Registers the user at the stand-in, logs in on the login screen and opens the user-centre page of the home screen. */
    FrgmCenter centre(String email, String pwd) {
        // Registering an address that earlier tests never used keeps the login below from failing
        // on a duplicate account.
        account("register", email, pwd);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // The first prompt on a fresh login screen is the privacy consent; accepting it is what
        // lets the login form work.
        login.getPromptView().okButton.performClick();
        login.loginBtn.performClick();
        login.emailInput.setText(email);
        login.pwdInput.setText(pwd);
        // Forces the login button on, so the test does not depend on whatever input checks would
        // otherwise enable it.
        login.setLoginEnabled(true);
        login.loginBtnBottom.performClick();
        assertTrue(Ui.until(login::isFinishing));
        // The home activity is built from the intent the finished login started, so it gets the
        // same extras a real start would; the controller is kept so a test can pause and resume it
        // later.
        homeController = Robolectric.buildActivity(ActHome.class, shadowOf(login).getNextStartedActivity()).setup();
        ActHome home = homeController.get();
        FrgmCenter center = null;
        // Every page is checked; if more than one were a FrgmCenter the last one would win, and if
        // none is, page stays null and the wait below fails with an exception.
        for (int i = 0; i < home.pages.size(); i++) {
            if (home.pages.get(i) instanceof FrgmCenter) {
                center = (FrgmCenter) home.pages.get(i);
                home.tabButtons.get(i).performClick();
            }
        }
        // A final copy is needed because center is reassigned in the loop and cannot be captured
        // by the lambda.
        FrgmCenter page = center;
        // greetingText is checked as well as isResumed, since the tests read views that are only
        // set once the page has built its layout.
        assertTrue(Ui.until(() -> page.isResumed() && page.greetingText != null));
        return page;
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextName(Activity activity) {
        Intent next = next(activity);
        // Returns null rather than throwing when nothing was started, so tests can assert that a
        // tap opened nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    static Request lastRequest() {
        List<Request> found = new ArrayList<>();
        // Errors are ignored, so a failed fetch leaves the list empty; the wait then gives up and
        // get(-1) below throws IndexOutOfBoundsException.
        Support.INSTANCE.provider().requestProvider().getAllRequests(new com.zendesk.service.ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                found.addAll(requests);
            }

            @Override
            public void onError(com.zendesk.service.ErrorResponse error) {
            }
        });
        Ui.until(() -> !found.isEmpty());
        // The last element of the list is taken as the request the test just sent.
        return found.get(found.size() - 1);
    }

    @Test
    public void editProfileIsSavedOnTheServerAndGreets() {
        FrgmCenter center = centre("profile@example.com", "pw");
        Ui.tap(center.infoItem);
        Intent open = next(center.activity);
        assertEquals(ActSetInFo.class.getName(), open.getComponent().getClassName());
        ActSetInFo info = Robolectric.buildActivity(ActSetInFo.class, open).setup().get();
        assertEquals("profile@example.com", info.emailInput.getText());
        info.nickInput.setText("Ace");
        info.phoneInput.setText("+1 555 0100");
        info.submitBtn.performClick();
        assertTrue(Ui.until(info::isFinishing));
        // Logging in again through the server returns the stored user record, which proves the
        // profile reached the server and not only local storage.
        String user = account("login", "profile@example.com", "pw");
        assertTrue(user, user.contains("\"nickName\":\"Ace\"") && user.contains("\"phone\":\"+1 555 0100\""));
        // Pausing and resuming the home screen makes the centre page read the new nickname, which
        // it shows as "Hi~ " followed by the name.
        homeController.pause().resume();
        assertEquals("Hi~ Ace", center.greetingText.getText().toString());
    }

    @Test
    public void logOutReturnsToLogin() {
        FrgmCenter center = centre("out@example.com", "pw");
        ActHome home = (ActHome) center.activity;
        Ui.tap(center.exitItem);
        // Exiting asks first; only confirming the prompt logs out and sends the user back to the
        // login screen.
        assertTrue(home.getPromptView().showing);
        home.getPromptView().okButton.performClick();
        assertTrue(home.isFinishing());
        assertEquals(ActLogin.class.getName(), nextName(home));
        // A fresh login screen that does not finish shows the saved login was cleared, since a
        // saved login skips straight to home.
        assertFalse("the next start stays on the login screen", Robolectric.buildActivity(ActLogin.class).setup().get().isFinishing());
    }

    @Test
    public void deleteAccountRefusesEmptyAndWrongPassword() {
        FrgmCenter center = centre("delete@example.com", "pw");
        ActHome home = (ActHome) center.activity;
        Ui.tap(center.deleteAccountItem);
        // Confirming the first prompt opens the password dialog, which is what the rest of the
        // test drives.
        home.getPromptView().okButton.performClick();
        assertTrue(center.exitDialog.isShowing());
        // Back closes the dialog and gives the bottom bar back.
        home.onBackPressed();
        assertFalse(center.exitDialog.isShowing());
        // The bottom bar must come back when the dialog closes, or the home tabs stay hidden.
        assertEquals(View.VISIBLE, home.bottomBar.getVisibility());
        Ui.tap(center.deleteAccountItem);
        home.getPromptView().okButton.performClick();
        center.exitDialog.confirmButton.performClick();
        // An empty password is refused locally with a resource string, while a wrong one is
        // refused by the server, whose message is awaited next.
        assertEquals(home.getString(R.string.iptPwdIsEmpty), ShadowToast.getTextOfLatestToast());
        center.exitDialog.pwdInput.setText("wrong");
        center.exitDialog.confirmButton.performClick();
        assertTrue(Ui.until(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(home.isFinishing());
        assertTrue(center.exitDialog.isShowing());

        center.exitDialog.pwdInput.setText("pw");
        center.exitDialog.confirmButton.performClick();
        assertTrue(Ui.until(home::isFinishing));
        assertEquals(ActLogin.class.getName(), nextName(home));
        // The deleted address can no longer log in: the server answers with code 1002 instead of a
        // user record.
        assertTrue(account("login", "delete@example.com", "pw").contains("\"code\":1002"));
    }

    @Test
    public void flightStatisticsComeFromTheAccount() throws Exception {
        account("register", "pilot@example.com", "pw");
        JSONObject user = new JSONObject(account("login", "pilot@example.com", "pw")).getJSONObject("data");
        // The flight record is stored directly on the server before the app logs in, so the centre
        // page can only show it by reading the account.
        server.answer("{\"cmd\":\"flyRecord\",\"userId\":" + user.getLong("userId") + ",\"token\":\"" + user.getString("token")
                + "\",\"flyTime\":90000,\"flyCount\":3}");
        FrgmCenter center = centre("pilot@example.com", "pw");
        // 90000 / 60000 = 1.5, the stored time shown as minutes; only the leading digits are
        // checked, so units and decimal places are left free.
        assertTrue(center.flyTimeView.valueText.getText().toString().startsWith("1.5"));
        assertEquals("3", center.flyCountView.valueText.getText().toString());
    }

    @Test
    public void timeFlownAfterTheCountIsKeptForTheNextLogin() throws Exception {
        FrgmCenter center = centre("flyer@example.com", "pw");
        DroneStandIn drone = new DroneStandIn("127.0.0.1");
        // The drone is started before the model picker, and stopped in finally so a failed
        // assertion does not leave it running for later tests.
        drone.start(DroneStandIn.Family.CTRL);
        try {
            Ui.tap(((ActHome) center.activity).droneButton);
            ActSelectDev select = Robolectric.buildActivity(ActSelectDev.class, next(center.activity)).setup().get();
            select.modelButtons.get(0).performClick();
            ActivityController<ActCtrl> ctrl = Robolectric.buildActivity(ActCtrl.class, next(select)).setup();
            FrgmCtrl frgm = ctrl.get().currentFragment;
            assertTrue(Ui.until(() -> ctrl.get().droneManager.isConnected() && frgm.isActive()));
            // The switch button is tapped before take-off and the same take-off button later lands
            // the drone; its selected state reports whether it is still flying.
            Ui.tap(frgm.udrlSwitchBtn);
            Ui.tap(frgm.takeLandBtn);
            assertTrue("a flight is counted after 5 s", Ui.until(() -> MessageRecorder.userAccount.flyStats.getFlyCount() == 1));
            // A condition that never holds turns this call into a pause of the given time, so more
            // flight time builds up after the flight was counted.
            Ui.until(1500, () -> false);
            Ui.tap(frgm.takeLandBtn);
            assertTrue("landed", Ui.until(() -> !drone.isFlying() && !frgm.takeLandBtn.getSel()));
            // The control screen is torn down inside the try, before the drone is stopped, so
            // whatever it records on close happens while the link is still up.
            ctrl.pause().stop().destroy();
        } finally {
            drone.stop();
        }
        MessageRecorder.UserAccountData account = MessageRecorder.userAccount;
        long flown = account.flyStats.getFlyTimeMs();
        // The flight went to the server once, with its count; the time flown after it stays on the phone.
        String userInfo = "{\"cmd\":\"userInfo\",\"userId\":" + account.getUserId() + ",\"token\":\"" + account.token + "\"}";
        // The server may take a moment to get the count, so it is polled until the record shows
        // one flight.
        assertTrue(Ui.until(() -> server.answer(userInfo).contains("\"flyCount\":1")));
        // The trailing comma makes the match exact: with flown = 6500, "\"flyTime\":6500," cannot
        // be found inside "\"flyTime\":65000,".
        assertFalse(server.answer(userInfo).contains("\"flyTime\":" + flown + ","));
        // The account's reply to a user-info request, as the support pages make, keeps that time.
        account.refreshSession();
        // The same pause as above gives the refresh reply time to arrive before the local flight
        // time is compared.
        Ui.until(1500, () -> false);
        assertEquals(flown, account.flyStats.getFlyTimeMs());
        // Logging in again must keep both the local time and the server's count of one flight.
        centre("flyer@example.com", "pw");
        assertEquals(flown, MessageRecorder.userAccount.flyStats.getFlyTimeMs());
        assertEquals(1, MessageRecorder.userAccount.flyStats.getFlyCount());
    }

    @Test
    public void supportOpensRequestListMailAndDialer() {
        FrgmCenter center = centre("help@example.com", "pw");
        // The support item opens the support choices; the online, email and phone items below are
        // only reachable after this tap.
        Ui.tap(center.cusserItem);
        Ui.tap(center.onlineItem);
        assertEquals(RequestListActivity.class.getName(), nextName(center.activity));

        Ui.tap(center.emailItem);
        center.emailLine1.performClick();
        Intent chooser = next(center.activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail URI may carry a query such as a subject after "?", so only the part before it
        // is compared with the address shown.
        assertEquals("mailto:" + center.emailLine1.getText(), mail.getData().toString().split("\\?")[0]);

        Ui.tap(center.phoneSupportItem);
        center.telLine1.performClick();
        Intent dial = next(center.activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + center.telLine1.getText()), dial.getData());
    }

    @Test
    public void supportWithoutNetworkIsRefused() {
        FrgmCenter center = centre("offline@example.com", "pw");
        // Clearing the active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) center.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Ui.tap(center.cusserItem);
        // The email item is opened first so its address line exists to be tapped in the loop.
        Ui.tap(center.emailItem);
        String refused = center.getString(R.string.Center_FlyLogNetSynError);
        for (Runnable tap : new Runnable[]{() -> Ui.tap(center.onlineItem), () -> Ui.tap(center.quickItem),
                () -> Ui.tap(center.feedbackItem), () -> center.emailLine1.performClick()}) {
            // Resetting the toasts before each tap makes sure the toast checked next came from
            // that tap and not from an earlier one.
            ShadowToast.reset();
            tap.run();
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertNull(next(center.activity));
        }
    }

    @Test
    public void feedbackWithPickedPhotoIsSent() throws Exception {
        FrgmCenter center = centre("feedback@example.com", "pw");
        Ui.tap(center.cusserItem);
        Ui.tap(center.feedbackItem);
        Intent open = next(center.activity);
        assertEquals(ActFeedback.class.getName(), open.getComponent().getClassName());
        ActFeedback feedback = Robolectric.buildActivity(ActFeedback.class, open).setup().get();

        // The media permissions are granted first so the add button opens the picture picker
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        feedback.photoItems.addButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(PictureSelectorSupporterActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(feedback.getCacheDir(), "crash.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A tiny real PNG gives the feedback screen a file that exists and can be attached.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is built by hand with PictureSelector's own result format and fed
        // back through receiveResult, as if a photo had been picked.
        LocalMedia media = LocalMedia.generateLocalMedia(photo.getPath(), "image/png");
        media.setRealPath(photo.getPath());
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        assertEquals(1, feedback.photoItems.items.size());

        // Consent, email and a valid order number are filled in so the only thing missing is the
        // feedback text, which is what the first submit must refuse.
        feedback.agreementButton.checkImg.performClick();
        feedback.emailButton.getEditView().setText("feedback@example.com");
        feedback.orderButton.getEditView().setText("123-1234567-1234567");
        feedback.submitButton.performClick();
        assertEquals(feedback.getString(R.string.feedbk_FeedbkEmptyTip), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        feedback.feedbackEdit.setText("The left motor stops.");
        feedback.submitButton.performClick();
        assertTrue(Ui.until(feedback::isFinishing));
        assertEquals(RequestListActivity.class.getName(), nextName(feedback));
        Request request = lastRequest();
        assertTrue(request.getDescription().contains("The left motor stops."));
        // The attachment must be the same file that was picked, which shows the photo travelled
        // with the request.
        assertEquals(Collections.singletonList(photo), request.getAttachments());
    }

    @Test
    public void quickReplacementNeedsAnOrderNumber() {
        FrgmCenter center = centre("quick@example.com", "pw");
        Ui.tap(center.cusserItem);
        Ui.tap(center.quickItem);
        Intent open = next(center.activity);
        assertEquals(ActQuickSw.class.getName(), open.getComponent().getClassName());
        ActQuickSw quick = Robolectric.buildActivity(ActQuickSw.class, open).setup().get();
        quick.emailInput.getEditView().setText("quick@example.com");
        quick.orderEdit.setText("123-1234567");
        // An order number of 3 and 7 digits is refused; the accepted one below adds a third group
        // of 7 digits.
        quick.submitButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(quick.getString(R.string.feedbk_OrderFormatErrTip)));
        assertFalse(quick.isFinishing());

        quick.orderEdit.setText("123-1234567-1234567");
        quick.submitButton.performClick();
        assertTrue(Ui.until(quick::isFinishing));
        Request request = lastRequest();
        // The tag is what marks this request as a quick replacement rather than plain feedback.
        assertTrue(request.getTags().contains("Quick Replacement"));
        assertTrue(request.getDescription().contains("Order Number: 123-1234567-1234567"));
    }

    @Test
    public void freeGiftIsAskedForByMail() {
        // The free-gift screen is built on its own, with no login, so it does not depend on an
        // account.
        ActFree free = Robolectric.buildActivity(ActFree.class).setup().get();
        Ui.tap(free.batteryItem);
        Intent chooser = next(free);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto:" + ActFree.BATTERY_EMAIL, uri.toString().split("\\?")[0]);
        // The subject is encoded with Uri.encode keeping "-_.!~*'()" unescaped, matching how the
        // app puts the battery item's title into the mail URI.
        assertTrue(uri.toString().contains("subject=" + Uri.encode(free.getString(R.string.free_act_it_battery), "-_.!~*'()")));
    }

    @Test
    public void pushMessageIsShownOpensTheAppAndCanBeRead() {
        FrgmCenter center = centre("news@example.com", "pw");
        Bundle data = new Bundle();
        // The "gcm.n." keys make a notification payload whose title and body the assertions below
        // read back, while "msg" carries the text the app opens with.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Summer sale");
        data.putString("gcm.n.body", "Free propellers");
        data.putString("msg", "Propellers for every pilot");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1, the id the service posts it under.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Summer sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free propellers", notification.extras.getString(Notification.EXTRA_TEXT));

        // Android 12 and later refuse a PendingIntent that is neither immutable nor mutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Earlier starts are cleared so the next started activity can only come from sending the
        // notification's intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        try {
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), opened.getComponent().getClassName());
        assertEquals("Propellers for every pilot", opened.getStringExtra("XXH"));
        // The saved login from centre() makes the login screen finish straight away and go on to
        // home.
        ActLogin login = Robolectric.buildActivity(ActLogin.class, opened).setup().get();
        assertTrue("logged in, the app goes on to the home screen", login.isFinishing());
        // The server's records are polled until one mentions the message, showing the app reported
        // the opened push.
        assertTrue(Ui.until(() -> server.getRecords().stream().anyMatch(r -> r.contains("Propellers for every pilot"))));

        Ui.tap(center.actionItem);
        assertTrue(center.activity.getPromptView().showing);
        // Tapping the action item shows the last push message in the prompt.
        assertEquals("Propellers for every pilot", center.activity.getPromptView().messageView.getText().toString());
    }

    @Test
    public void newPushTokenIsUploaded() {
        centre("token@example.com", "pw");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-token-1");
        long userId = MessageRecorder.userAccount.getUserId();
        // The token is uploaded in the background, so the server is polled until it holds this
        // token for the logged-in user.
        assertTrue(Ui.until(() -> "fcm-token-1".equals(server.pushTokenFor(userId))));
    }

    @Test
    public void pushTokenFromBeforeTheLoginIsLinkedToTheUser() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token arrives while nobody is logged in, so the app must keep it and send it once
        // the login completes.
        service.onNewToken("fcm-token-0");
        centre("early@example.com", "pw");
        long userId = MessageRecorder.userAccount.getUserId();
        // A longer wait is allowed here because the upload only happens after login finishes.
        assertTrue(Ui.until(15000, () -> "fcm-token-0".equals(server.pushTokenFor(userId))));
    }

    @Test
    public void logFileIsShared() {
        FrgmCenter center = centre("log@example.com", "pw");
        Ui.tap(center.expLogItem);
        // The log is shared through a chooser started for a result, so it is read from the
        // started-for-result list, not the plain one.
        Intent chooser = shadowOf(center.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the file name is compared, since the content URI's path need not match the log
        // file's full path.
        assertTrue(stream.toString(), stream.getPath().endsWith(new File(lxApplication.logFilePath).getName()));
    }
}
