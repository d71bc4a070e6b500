package com.activity.ctrl;

import static com.mjx.holystone.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.almeDor.lxVTextBtn1;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;
import com.velneRia.lxConfirmSlider;
import com.velneRia.lxConfirmView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import drone.DroneStandIn;

/**
 * What the tests of the GPS drones' screen share: the drone stand-in speaking the Mjx-GPS frames
 * on 127.0.0.1, the screen started as the model picker starts it for a 440D, and the gestures on
 * its popups. (Its name does not end in "Test": surefire does not run it by itself.)
 */
public abstract class GpsScreenTestBase {
    DroneStandIn drone;
    ActivityController<ActGpsCtrl> controller;
    ActGpsCtrl act;
    FrgmGpsCtrl frgm;

    @Before
    public void startDrone() throws Exception {
        drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.MJX_GPS);
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        drone.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's 440D (a GPS model) opens this screen. */
    void open(boolean tourist) {
        Intent pick = tourist ? new Intent().putExtra(ActSelectDev.TOURIST_KEY, true) : new Intent();
        ActSelectDev select = Robolectric.buildActivity(ActSelectDev.class, pick).setup().get();
        select.modelButtons.get(3).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(ActGpsCtrl.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActGpsCtrl.class, intent).setup();
        act = controller.get();
    }

    /** The screen opened from the picker, connected and hearing the drone. */
    void start(boolean tourist) {
        open(tourist);
        assertTrue("connects", Ui.until(8000, () -> act.deviceManager.isConnected() && act.gpsFragment != null
                && act.gpsFragment.isInitialized() && act.droneCtrl.gpsInfo.hasReceived()));
        frgm = act.gpsFragment;
    }

    /** The screen opened for a drone of the HY family, in GPS mode. */
    void openHy() throws Exception {
        drone.stop();
        drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.HY);
        openHyScreen();
    }

    /** The screen opened for the HY drone already running. */
    void openHyScreen() {
        open(false);
        assertTrue("GPS fix", Ui.until(10000, () -> act.gpsFragment.isInitialized()
                && act.getString(R.string.bar_state_gpsMode).equals(act.gpsFragment.noDroneText.getText().toString())));
        frgm = act.gpsFragment;
    }

    /** Waits until the drone reports a GPS fix (7 satellites or more). */
    void waitGpsFix() {
        assertTrue("GPS fix", Ui.until(8000, () -> act.droneCtrl.gpsInfo.getSatelliteCount() >= 7));
    }


    /** The confirm popup on screen, after checking its title. */
    lxConfirmView confirmView(int titleRes) {
        assertTrue(act.confirmPopup != null && act.confirmPopup.isShowing());
        lxConfirmView confirm = (lxConfirmView) ((ViewGroup) act.confirmPopup.getContentView()).getChildAt(0);
        assertEquals(act.getString(titleRes), confirm.tip1.getText().toString());
        return confirm;
    }

    /** Drags the popup's slider from its thumb to the far end, as the user confirms. */
    void slide(int titleRes) {
        lxConfirmSlider s = confirmView(titleRes).slider;
        float y = s.getHeight() / 2f;
        touch(s, MotionEvent.ACTION_DOWN, s.thumbText.getX() + s.thumbText.getWidth() / 2f, y);
        touch(s, MotionEvent.ACTION_MOVE, s.getWidth(), y);
        touch(s, MotionEvent.ACTION_UP, s.getWidth(), y);
        assertFalse(act.confirmPopup.isShowing());
    }

    /** Opens the flight-mode window from the function button and picks one of its modes. */
    void pickMode(int id) {
        Ui.tap(frgm.menuFunImg);
        assertTrue(act.headlessPopup.isShowing());
        lxVTextBtn1 btn = act.headlessPopup.getContentView().findViewById(id);
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.mainView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String barText() {
        return frgm.noDroneText.getText().toString();
    }
}
