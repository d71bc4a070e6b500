/*
 * Robolectric tests of the app's start: launching from the launcher, privacy consent, login,
 * registration, password reset, tourist mode and the path to the flight screens. A local account
 * server is started once for the class and its URL is put into a system property before any screen
 * is built, so every request of the app goes there. The helpers launch(), acceptPrivacy() and
 * submit() drive the login screen the way a user would, and nextStarted() reads which activity a
 * screen opened. Each test uses its own email address, since accounts on the shared server outlive
 * a single test.
 */
package com.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.activity.basic.lxApplication;
import com.activity.ctrl.ActGpsCtrl;
import com.activity.ctrl.ActSelectDev;
import com.activity.home.ActHome;
import com.activity.other.ActHtml;
import com.activity.setting.ActSetPwd;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import account.AccountServer;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;

/** The start from the launcher, the account and the way to the drone. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    static AccountServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AccountServer();
        // start(0) returns the chosen port, which is set under MessageRecorder.SERVER_PROPERTY so
        // the app talks to this server.
        System.setProperty(MessageRecorder.SERVER_PROPERTY, "http://127.0.0.1:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static ActLogin launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Checks that the manifest's launcher entry resolves to the login screen first, so the
        // tests start where a user would.
        assertEquals(ActLogin.class.getName(), found.get(0).activityInfo.name);
        return Robolectric.buildActivity(ActLogin.class, main).setup().get();
    }

    static ActLogin acceptPrivacy() {
        ActLogin login = launch();
        // A fresh launch shows the privacy prompt; accepting it must be saved, which is checked
        // through isPrivacyAccepted.
        assertTrue(login.getPromptView().showing);
        login.getPromptView().okButton.performClick();
        assertTrue(ActLogin.isPrivacyAccepted(login));
        return login;
    }

    static void submit(ActLogin login, String email, String pwd) {
        login.emailInput.setText(email);
        login.pwdInput.setText(pwd);
        // Enabling login by hand means the tests reach the app's own input checks and the server,
        // not just the button's state.
        login.setLoginEnabled(true);
        login.loginBtnBottom.performClick();
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartAsksPrivacyThenSavedLoginGoesHome() {
        assertNotNull(lxApplication.getInstance());
        ActLogin login = launch();
        assertTrue(login.getPromptView().showing);
        assertFalse(login.isFinishing());
        login.getPromptView().okButton.performClick();
        login.loginBtn.performClick();
        // An empty password is refused before anything is sent to the server.
        submit(login, "first@example.com", "");
        assertEquals(login.getString(R.string.iptPwdIsEmpty), ShadowToast.getTextOfLatestToast());

        // The account is registered on the server directly, so only the login path of the app is
        // tested here.
        server.answer("{\"cmd\":\"register\",\"email\":\"saved@example.com\",\"pwd\":\"pw\"}");
        submit(login, "saved@example.com", "pw");
        assertTrue(Ui.until(login::isFinishing));
        // A second start with the saved login skips the login screen.
        ActLogin again = launch();
        assertTrue(again.isFinishing());
        assertEquals(ActHome.class.getName(), nextStarted(again));
    }

    @Test
    public void loginRefusesEmptyEmailBadFormatAndWrongPassword() {
        server.answer("{\"cmd\":\"register\",\"email\":\"pilot@example.com\",\"pwd\":\"secret\"}");
        ActLogin login = acceptPrivacy();
        login.loginBtn.performClick();
        submit(login, "", "secret");
        assertEquals(login.getString(R.string.iptEmailEmpty), ShadowToast.getTextOfLatestToast());
        // A missing "@" is refused locally as a format error.
        submit(login, "pilot.example.com", "secret");
        assertEquals(login.getString(R.string.EmailFormatError), ShadowToast.getTextOfLatestToast());
        submit(login, "pilot@example.com", "wrong");
        // The wrong password is refused by the server, so the test waits for the third toast:
        // empty email, bad format, then the server's answer.
        assertTrue(Ui.until(() -> ShadowToast.shownToastCount() >= 3));
        assertFalse(login.isFinishing());
        // Boolean.TRUE.equals passes when the flag is false or missing, so the check holds whether
        // or not the key was ever written.
        assertFalse(Boolean.TRUE.equals(PrefUtils.get(login, "IsLoginKey", false)));

        submit(login, "pilot@example.com", "secret");
        assertTrue(Ui.until(login::isFinishing));
        assertEquals(ActHome.class.getName(), nextStarted(login));
        assertEquals("pilot@example.com", MessageRecorder.userAccount.getEmail());
        assertTrue(MessageRecorder.userAccount.getTokenTime() > 0);
    }

    @Test
    public void registerWithPickedCountryLogsIn() {
        ActLogin login = acceptPrivacy();
        login.registerBtn.performClick();
        Ui.tap(login.countryBtn);
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ActCountry.class.getName(), pick.intent.getComponent().getClassName());
        // The country screen is started with request code 1000, the code the login screen's
        // onActivityResult is later called with.
        assertEquals(1000, pick.requestCode);

        ActCountry country = Robolectric.buildActivity(ActCountry.class, pick.intent).setup().get();
        // Any row will do: the test only needs some region to be picked, so the fourth row is
        // clicked.
        country.listView.performItemClick(null, 3, 3);
        Intent result = shadowOf(country).getResultIntent();
        assertTrue(country.isFinishing());
        // The picked country is handed back by calling onActivityResult by hand with the same
        // request code and the country screen's result intent.
        login.onActivityResult(1000, Activity.RESULT_OK, result);
        String region = login.countryPicker.getRegion();
        assertFalse(region.isEmpty());

        submit(login, "new@example.com", "pw1");
        assertTrue(Ui.until(login::isFinishing));
        assertEquals(ActHome.class.getName(), nextStarted(login));
        // Code 0 from a server login shows the account really exists with the password used at
        // registration.
        assertTrue(server.answer("{\"cmd\":\"login\",\"email\":\"new@example.com\",\"pwd\":\"pw1\"}").contains("\"code\":0"));
    }

    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        server.answer("{\"cmd\":\"register\",\"email\":\"lost@example.com\",\"pwd\":\"old\"}");
        ActLogin login = acceptPrivacy();
        login.loginBtn.performClick();
        // Login is enabled before tapping the forgotten-password text, so the tap is not ignored.
        login.setLoginEnabled(true);
        login.forgetText.performClick();
        ShadowActivity.IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1001, open.requestCode);
        // The password screen is opened with TYPE_KEY true and request code 1001, which the login
        // screen expects back below.
        assertTrue(open.intent.getBooleanExtra(ActSetPwd.TYPE_KEY, false));

        ActSetPwd set = Robolectric.buildActivity(ActSetPwd.class, open.intent).setup().get();
        set.emailInput.setText("lost@example.com");
        set.codeBtn.performClick();
        assertTrue(Ui.until(() -> server.codeFor("lost@example.com") != null));
        // A code sure to differ from the server's is entered: if the server sent "000000" then
        // "111111" is used, otherwise "000000".
        set.codeInput.setText("000000".equals(server.codeFor("lost@example.com")) ? "111111" : "000000");
        set.pwdInput.setText("new");
        set.submitBtn.performClick();
        Ui.until(() -> ShadowToast.shownToastCount() > 0);
        assertFalse("a wrong code is refused", set.isFinishing());

        set.codeInput.setText(server.codeFor("lost@example.com"));
        set.submitBtn.performClick();
        assertTrue(Ui.until(set::isFinishing));
        // Handing the result back under 1001 makes the login screen log in with the new password
        // and go home.
        login.onActivityResult(1001, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertTrue(Ui.until(login::isFinishing));
        assertEquals(ActHome.class.getName(), nextStarted(login));
    }

    @Test
    public void touristReachesModelPickerWhichStartsTheFlightScreen() {
        ActLogin login = acceptPrivacy();
        login.touristBtn.performClick();
        Intent picker = shadowOf(login).getNextStartedActivity();
        assertEquals(ActSelectDev.class.getName(), picker.getComponent().getClassName());
        // Tourist mode is passed as an extra and must carry on to the flight screen too.
        assertTrue(picker.getBooleanExtra("bTouristMode", false));

        ActSelectDev select = Robolectric.buildActivity(ActSelectDev.class, picker).setup().get();
        select.modelButtons.get(0).performClick();
        Intent ctrl = shadowOf(select).getNextStartedActivity();
        assertEquals(ActSelectDev.CTRL_ACTIVITY, ctrl.getComponent().getClassName());
        assertTrue(ctrl.getBooleanExtra("bTouristMode", false));
        // The first model leads to the plain control screen, the last one in MODELS to the GPS
        // control screen.
        select.modelButtons.get(ActSelectDev.MODELS.length - 1).performClick();
        assertEquals(ActSelectDev.GPS_CTRL_ACTIVITY, nextStarted(select));
    }

    @Test
    public void termsAndPrivacyOpen() {
        ActLogin login = acceptPrivacy();
        // true opens the terms of service and false the privacy policy, each shown by the same
        // HTML screen with its own title.
        login.openHtml(true);
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(ActHtml.class.getName(), terms.getComponent().getClassName());
        ActHtml html = Robolectric.buildActivity(ActHtml.class, terms).setup().get();
        assertEquals(login.getString(R.string.privacyTermsServicesTxt), html.titleView.getText().toString());
        login.openHtml(false);
        html = Robolectric.buildActivity(ActHtml.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(login.getString(R.string.privacyPolicyTxt), html.titleView.getText().toString());
    }

    @Test
    public void locationIsAskedWhenTheGpsScreenOpens() {
        ActLogin login = acceptPrivacy();
        // The login and model screens ask for no permission; location is only asked when the GPS
        // screen opens.
        assertNull(shadowOf(login).getLastRequestedPermission());
        login.touristBtn.performClick();
        ActSelectDev select = Robolectric.buildActivity(ActSelectDev.class, shadowOf(login).getNextStartedActivity()).setup().get();
        select.modelButtons.get(ActSelectDev.MODELS.length - 1).performClick();
        Intent gps = shadowOf(select).getNextStartedActivity();
        ActivityController<ActGpsCtrl> first = Robolectric.buildActivity(ActGpsCtrl.class, gps).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(first.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The request goes out with code 100, and no prompt is shown while the system dialog is
        // up.
        assertEquals(100, asked.requestCode);
        assertFalse(first.get().getPromptView().showing);
        // The denial is answered with the same code and permission, as the system would pass back.
        first.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        first.pause().stop().destroy();

        // Denied: the screen opened again sends the pilot to the app's settings.
        ActivityController<ActGpsCtrl> again = Robolectric.buildActivity(ActGpsCtrl.class, gps).setup();
        assertNull(shadowOf(again.get()).getLastRequestedPermission());
        assertTrue(again.get().getPromptView().showing);
        assertEquals(again.get().getString(R.string.lcPermissionWiFiRqTip), again.get().getPromptView().messageView.getText().toString());
        again.pause().stop().destroy();
    }

    @Test
    public void savedTokenWithoutLoginFlagStaysOnLogin() {
        ActLogin login = acceptPrivacy();
        // A saved account alone is not enough to skip login; the login flag and privacy consent
        // must both be set too.
        MessageRecorder.userAccount.setToken("{\"userId\":7,\"email\":\"x@example.com\",\"token\":\"t\"}", 1);
        MessageRecorder.saveAccount(login, MessageRecorder.userAccount.toJson());
        PrefUtils.put(login, "IsLoginKey", false);
        assertFalse(launch().isFinishing());
        PrefUtils.put(login, "IsLoginKey", true);
        PrefUtils.put(login, "Privacy", false);
        // With the login flag set again but consent cleared, the launch still stays on the login
        // screen.
        assertFalse("without privacy consent the login stays", launch().isFinishing());
    }
}
