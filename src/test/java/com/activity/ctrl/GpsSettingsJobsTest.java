package com.activity.ctrl;

import static com.mjx.holystone.Ui.touch;
import static com.mjx.holystone.Ui.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.almeDor.lx2ImgSlider;
import com.almeDor.lxTBSlider;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;
import com.velneRia.lxConfirmSlider;
import com.velneRia.lxDelayConfirmView;
import com.velneRia.lxFlySetView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewOld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import drone.DroneStandIn;
import unnamed.CameraBase;
import unnamed.DeviceCheck;
import unnamed.DroneProtocol2;

/**
 * The settings-side jobs of the GPS drones' screen (orbit, flight limits, GPS on/off,
 * time-lapse, gimbal, camera settings), started as the model picker starts it for a 440D,
 * against the drone stand-in speaking the Mjx-GPS frames on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GpsSettingsJobsTest extends GpsScreenTestBase {
    /** Drags a slider of the flight settings to a value, as a finger on its track does. */
    static void slide(lxTBSlider s, float value) {
        float x = s.viewWidth * (0.26f + 0.44f * (value - s.minValue) / (s.maxValue - s.minValue));
        touch(s, MotionEvent.ACTION_DOWN, x, 5);
        touch(s, MotionEvent.ACTION_UP, x, 5);
    }

    /** Drags a confirm slider from its thumb to the far end. */
    static void confirm(lxConfirmSlider s) {
        touch(s, MotionEvent.ACTION_DOWN, s.thumbText.getX() + s.thumbText.getWidth() / 2f, 1);
        touch(s, MotionEvent.ACTION_MOVE, s.trackWidth, 1);
        touch(s, MotionEvent.ACTION_UP, s.trackWidth, 1);
    }

    /** Confirms the popup on screen after checking its title. */
    void confirm(int titleRes) {
        confirm(confirmView(titleRes).slider);
        assertFalse(act.confirmPopup.isShowing());
    }

    void takeOff() {
        Ui.tap(frgm.takeoffImg);
        confirm(R.string.confirm_view_takeoff_tip1);
        assertTrue("flying", until(5000, () -> drone.isFlying() && frgm.takeoffImg.active));
        assertTrue(until(5000, () -> act.backgroundThread.queue.isEmpty()));
    }

    /** App control, then the lock key: the motors start and the drone stands by (mode 12). */
    void standBy() {
        pickMode(R.id.ModeSelViewCtrlBtn);
        confirm(R.string.confirm_view_ctrl_point_tip1);
        lockKey();
        assertTrue(until(5000, () -> act.droneCtrl.gpsInfo.isIdleMode()));
    }

    void lockKey() {
        Ui.tap(frgm.lockImg);
        confirm(R.string.confirm_view_unlock_tip1);
        assertTrue(until(3000, () -> drone.getLastCtrlFrame() != null && (drone.getLastCtrlFrame()[8] & 1) == 1));
        assertTrue(until(3000, () -> (drone.getLastCtrlFrame()[8] & 1) == 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Closes the flight settings and answers OK to sending the changes. */
    void closeAndSend() {
        act.flySetView.mainView.performClick();
        assertTrue(act.getPromptView().showing);
        act.getPromptView().okButton.performClick();
        assertTrue(act.getLoadView().isShowing());
    }

    void assertFence(int... fence) {
        assertTrue("drone fence " + Arrays.toString(drone.getFence()), until(15000, () -> Arrays.equals(fence, drone.getFence())));
        assertTrue(until(5000, () -> !act.getLoadView().isShowing()));
        assertEquals(act.getString(R.string.set_tip_Ok), toast());
    }

    @Test
    public void orbitIsFlownInTheAirAndEnded() {
        start(false);
        waitGpsFix();
        // On the ground the drone refuses to orbit.
        pickMode(R.id.ModeSelViewPointBtn);
        confirm(R.string.confirm_view_point_tip1);
        assertTrue(until(5000, () -> act.getString(R.string.set_tip_InCircleErr).equals(toast())));
        assertTrue(drone.getAckedCmds().contains(0x06));

        takeOff();
        pickMode(R.id.ModeSelViewPointBtn);
        confirm(R.string.confirm_view_point_tip1);
        assertTrue(until(5000, () -> act.getString(R.string.bar_state_circleMode).equals(barText())
                && frgm.getFollowState() == FrgmGpsCtrl.FollowMode.Point && frgm.menuFunImg.getSel()));
        // The function button now shows the orbit and ends it.
        Ui.tap(frgm.menuFunImg);
        assertTrue(until(5000, () -> drone.getAckedCmds().contains(0x07)
                && act.getString(R.string.bar_state_gpsMode).equals(barText())));
        assertEquals(FrgmGpsCtrl.FollowMode.Nil, frgm.getFollowState());
    }

    static byte[] ack(int cmd, int status) {
        byte[] f = {(byte) 0xAA, (byte) cmd, 5, 0, (byte) status};
        f[3] = (byte) (cmd + 5 + status);
        return f;
    }

    /**
     * The drone's answers to orbit commands become tips: outside the fence asks to be dismissed,
     * others are toasts, and the same answer repeated within the retry window is dropped.
     */
    @Test
    public void orbitAnswersBecomeTips() {
        start(false);
        DroneProtocol2 protocol = act.droneCtrl;
        protocol.buildSetCircle(act.commandListener);
        protocol.dispatchFrame(ack(0x06, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.getPromptView().showing);
        assertEquals(act.getString(R.string.ShowMsg_SetFence), act.getPromptView().messageView.getText().toString());
        act.getPromptView().okButton.performClick();
        assertFalse(act.getPromptView().showing);
        ShadowToast.reset();
        protocol.dispatchFrame(ack(0x06, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toast());
        protocol.buildExitCircle(act.commandListener);
        protocol.dispatchFrame(ack(0x07, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.set_tip_OutCircleErr), toast());
    }

    @Test
    public void flightLimitsAreSetOnTheDroneAndReadBack() {
        start(false);
        lxFlySetView set = act.flySetView;
        Ui.tap(frgm.settingImg);
        assertEquals(View.VISIBLE, set.getVisibility());
        // The panel shows the drone's limits: fence 120 m high, 500 m far (past the 200 m top
        // while the distance switch is off), return at 30 m, orbit radius 10 m.
        assertEquals(120, set.getAltitudeValue(false));
        assertEquals(200, set.getDistanceValue(false));
        assertEquals(30, set.getReturnValue(false));
        assertEquals(10, set.getRadiusValue(false));
        // Closing without a change sends nothing and asks nothing.
        set.mainView.performClick();
        assertFalse(act.getPromptView().showing);

        Ui.tap(frgm.settingImg);
        slide(set.altitudeSlider, 60);
        slide(set.distanceSlider, 150);
        slide(set.returnHSlider, 20);
        slide(set.radiusSlider, 20);
        closeAndSend();
        assertEquals(View.GONE, set.getVisibility());
        assertFence(60, 150, 20, 20);

        // Opened again, the panel reads the new limits from the drone's telemetry, in feet once
        // the user picks them.
        assertTrue(until(5000, () -> act.droneCtrl.gpsInfo.getFenceAltitude() == 60 && act.droneCtrl.gpsInfo.getCircleRadius() == 20));
        Ui.tap(frgm.settingImg);
        assertEquals(60, set.getAltitudeValue(false));
        assertEquals(150, set.getDistanceValue(false));
        assertEquals(20, set.getReturnValue(false));
        assertEquals(20, set.getRadiusValue(false));
        set.britishText.performClick();
        assertEquals("196ft", set.altitudeSlider.valueText.getText().toString());
        assertEquals("492ft", set.distanceSlider.valueText.getText().toString());
        assertFalse(lxFlySetView.readMetricPref(act));
    }

    // The beginner limits, and the fence switched off
    @Test
    public void beginnerAndNoFenceSendTheirFixedLimits() {
        start(false);
        lxFlySetView set = act.flySetView;
        Ui.tap(frgm.settingImg);
        assertFalse(set.isNovice());
        set.noviceBtn.performClick();
        // Beginner: the defaults, 30 m high and far, return at 15 m, orbit 5 m; nothing to edit.
        assertFalse(set.altitudeSlider.enabled);
        closeAndSend();
        assertFence(30, 30, 15, 5);
        assertTrue(until(5000, () -> act.droneCtrl.gpsInfo.getFenceDistance() == 30 && act.droneCtrl.gpsInfo.getCircleRadius() == 5));

        // Beginner switched on and off again leaves both limits open: the fence goes off (height
        // 0, distance 0; the stand-in keeps at least 1 m).
        Ui.tap(frgm.settingImg);
        set.noviceBtn.performClick();
        set.noviceBtn.performClick();
        assertTrue(set.areSlidersEnabled());
        closeAndSend();
        assertTrue(until(15000, () -> drone.getFence()[1] == 0));
        assertArrayEquals(new int[]{1, 0, 15, 5}, drone.getFence());
    }

    // HY drone: one settings frame out, the drone's read-back shown when the panel opens again
    @Test
    public void hyDroneKeepsTheLimitsSetAndReadsThemBack() throws Exception {
        openHy();
        lxFlySetView set = act.flySetView;
        Ui.tap(frgm.settingImg);
        if (set.isNovice()) {
            set.noviceBtn.performClick();
        }
        set.limtDBtn.performClick();
        act.checkTipView.confirmButton.performClick();
        slide(set.distanceSlider, 300);
        slide(set.altitudeSlider, 66);
        slide(set.returnHSlider, 30);
        slide(set.radiusSlider, 18);
        set.mainView.performClick();
        act.getPromptView().okButton.performClick();
        assertFence(66, 300, 30, 18);

        // Opened again, the screen reads the limits back from the drone.
        controller.pause().stop().destroy();
        openHyScreen();
        assertTrue(until(() -> act.droneState.getMaxHeight() == 66));
        set = act.flySetView;
        Ui.tap(frgm.settingImg);
        assertTrue(set.isLimitDOn());
        assertArrayEquals(new int[]{66, 300, 30, 18}, new int[]{set.getAltitudeValue(false),
                set.getDistanceValue(false), set.getReturnValue(false), set.getRadiusValue(false)});
    }

    // Tourist mode
    @Test
    public void touristModeKeepsTheFlightSettingsClosed() {
        start(true);
        Ui.tap(frgm.settingImg);
        assertEquals(View.GONE, act.flySetView.getVisibility());
        assertTrue(act.popup.isShowing());
        assertTrue(hasText(act.popup.getContentView(), act.getString(R.string.ActCtrl_noLoginSetTip)));
    }

    /** The limits' ranges and units, and the two layouts of the fence command. */
    @Test
    public void limitRangesUnitsAndFenceLayouts() {
        Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
        lxFlySetView set = new lxFlySetView(ctx);
        set.setLayoutParams(new ViewGroup.LayoutParams(1200, 600));
        // A fence past the ranges is shown at the top of each: 120 m high, 200 m far while the
        // distance switch is off, 350 m with it on.
        DroneProtocol2.GpsInfo info = new DroneProtocol2.GpsInfo(gpsFrame(150, 500, 40, 60));
        set.bindStatus(info, false);
        assertEquals(120, set.getAltitudeValue(false));
        assertEquals(200, set.getDistanceValue(false));
        assertEquals(30, set.getReturnValue(false));
        assertEquals(30, set.getRadiusValue(false));
        set.setLimitDOn(true, true);
        assertEquals(350, set.getDistanceValue(false));
        // Off again, the switch caps the distance at 200 m on the same 350 m track.
        set.setLimitDOn(false, false);
        assertEquals(200, set.getDistanceValue(false));
        assertEquals(350, set.distanceSlider.maxValue, 0);
        // The round fence's distance (15..500 m) tells its limit.
        set.bindStatus(info, true);
        assertTrue(set.distanceSlider.titleText.getText().toString().contains("\u2264500m"));
        // Feet are 3.28 to the metre.
        set.updateLabels(false, false);
        assertEquals("393ft", set.altitudeSlider.valueText.getText().toString());
        assertEquals(393.6f, lxFlySetView.convertValue(false, 120), 0.01f);
        assertEquals("ft", lxFlySetView.getUnitName(false));

        // Until the drone's long report arrives the fence goes out as a 2-byte height; after it,
        // as the return height and the low byte of the height.
        DroneProtocol2 protocol = new DroneProtocol2();
        byte[] shortForm = protocol.buildFence((short) 300, (short) 150, (byte) 20, null);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x02, 8, shortForm[3], 0x2C, 0x01, (byte) 150, 0}, shortForm);
        protocol.gpsInfo.parseFrame(gpsFrame(60, 150, 20, 20));
        byte[] longForm = protocol.buildFence((short) 60, (short) 150, (byte) 20, null);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x02, 8, longForm[3], 20, 60, (byte) 150, 0}, longForm);
        assertEquals((0x02 + 8 + 20 + 60 + 150) & 0xFF, longForm[3] & 0xFF);
    }

    /** A 31-byte GPSInfo report with the given fence (height, distance, return height, radius). */
    static byte[] gpsFrame(int height, int distance, int returnHeight, int radius) {
        byte[] f = new byte[31];
        f[0] = (byte) 0xAA;
        f[1] = 0x01;
        f[2] = 31;
        f[16] = (byte) returnHeight;
        f[17] = (byte) height;
        f[18] = (byte) distance;
        f[19] = (byte) (distance >> 8);
        f[20] = (byte) radius;
        f[21] = 13;
        f[23] = 12;
        return f;
    }

    @Test
    public void gpsIsSwitchedOffAndOnInStandby() {
        start(false);
        waitGpsFix();
        lxFlySetView set = act.flySetView;
        Ui.tap(frgm.settingImg);
        assertTrue(set.gpsBtn.getSel());
        // With the motors locked the drone keeps its GPS.
        set.gpsBtn.performClick();
        assertEquals(act.getString(R.string.set_tip_KeepStandbyUnlocked), toast());
        set.mainView.performClick();

        standBy();
        Ui.tap(frgm.settingImg);
        set.gpsBtn.performClick();
        assertTrue(until(5000, () -> !drone.isGpsOn()));
        set.mainView.performClick();
        // Locked again, the drone reports its mode without GPS, which the switch shows.
        lockKey();
        assertTrue(until(5000, () -> act.droneCtrl.gpsInfo.getFlightMode() == DroneProtocol2.GpsInfo.MODE_LOCKED_NO_GPS));
        Ui.tap(frgm.settingImg);
        assertFalse(set.gpsBtn.getSel());
        set.mainView.performClick();
        lockKey();
        assertTrue(until(5000, () -> act.droneCtrl.gpsInfo.isIdleMode()));
        Ui.tap(frgm.settingImg);
        set.gpsBtn.performClick();
        assertTrue(until(5000, () -> drone.isGpsOn()));
    }

    /** The time-lapse popup on screen; the user confirms it. */
    void confirmTimeLapse() {
        assertTrue(act.confirmPopup.isShowing());
        lxDelayConfirmView view = (lxDelayConfirmView) ((ViewGroup) act.confirmPopup.getContentView()).getChildAt(0);
        confirm((lxConfirmSlider) view.findViewById(R.id.lxConfirmViewSliderView));
        assertFalse(act.confirmPopup.isShowing());
    }

    @Test
    public void autoTimeLapseRecordsOnTheDronesCard() {
        start(false);
        waitGpsFix();
        assertTrue(until(5000, () -> frgm.delayImg.getVisibility() == View.VISIBLE));
        // Not before take-off.
        Ui.tap(frgm.delayImg);
        assertEquals(View.VISIBLE, frgm.delayLayout.getVisibility());
        Ui.tap(frgm.delayAutoImg);
        confirmTimeLapse();
        assertEquals(act.getString(R.string.dlyRecSet_NotStartFly), toast());
        assertFalse(frgm.isDelayRunning());

        takeOff();
        Ui.tap(frgm.delayImg);
        Ui.tap(frgm.delayAutoImg);
        confirmTimeLapse();
        assertTrue(frgm.isDelayRunning());
        assertTrue(until(5000, () -> drone.isRecording()));
        assertTrue(until(5000, () -> frgm.delayTimerView.getVisibility() == View.VISIBLE
                && frgm.delayTimerView.label.getText().toString().contains("x  TF ")));
        // The other modes need a phone position (and 30 m of height).
        Ui.tap(frgm.delayExitImg);
        assertFalse(frgm.isDelayRunning());
        assertTrue(until(5000, () -> !drone.isRecording() && drone.getSdFiles().size() == 1));
        Ui.tap(frgm.delayImg);
        Ui.tap(frgm.delayLineImg);
        confirmTimeLapse();
        assertEquals(act.getString(R.string.dlyRecSet_noGpsNotRun), toast());
        assertFalse(frgm.isDelayRunning());
    }

    /** Which exit a running time-lapse sends follows the drone's mode. */
    @Test
    public void timeLapseExitFollowsTheDronesMode() throws Exception {
        // The HY stand-in: no Mjx-GPS reports overwrite the mode set here.
        openHy();
        assertTrue(until(8000, () -> act.deviceManager.isDelayReady() && act.gpsFragment.isInitialized()));
        int[][] modeToExit = {{14, 0x51}, {15, 0x51}, {16, 0x53}, {17, 0x55}, {2, -1}};
        for (int[] c : modeToExit) {
            act.backgroundThread.queue.clear();
            frgm.setDelayMode(true);
            act.droneCtrl.gpsInfo.setFlightMode((byte) c[0]);
            act.stopDelayPhoto();
            assertEquals(-1, frgm.delayCountdown);
            if (c[1] < 0) {
                assertTrue(act.backgroundThread.queue.isEmpty());
            } else {
                assertEquals(1, act.backgroundThread.queue.size());
                assertEquals(c[1], act.backgroundThread.queue.get(0).data[1] & 0xFF);
            }
        }
        // Without a running time-lapse nothing is sent.
        act.backgroundThread.queue.clear();
        frgm.setDelayMode(false);
        act.droneCtrl.gpsInfo.setFlightMode((byte) 14);
        act.stopDelayPhoto();
        assertTrue(act.backgroundThread.queue.isEmpty());
        // Back from the time-lapse, the slot shows the one button of the current mode.
        boolean photo = frgm.isPhotoMode();
        assertEquals(photo ? View.VISIBLE : View.GONE, frgm.photoImg.getVisibility());
        assertEquals(photo ? View.GONE : View.VISIBLE, frgm.videoImg.getVisibility());
    }

    @Test
    public void gimbalTiltsAndCalibrates() {
        ShadowLog.setLoggable(DeviceCheck.TAG, Log.DEBUG);
        start(false);
        assertTrue(until(5000, () -> frgm.ptzSlider.getVisibility() == View.VISIBLE));
        // The first touch opens the slider; held low it tilts the camera down, held high up.
        float h = frgm.ptzSlider.sliderHeight;
        touch(frgm.ptzSlider, MotionEvent.ACTION_DOWN, 1, h / 2);
        touch(frgm.ptzSlider, MotionEvent.ACTION_UP, 1, h / 2);
        touch(frgm.ptzSlider, MotionEvent.ACTION_DOWN, 1, h * 0.9f);
        assertTrue(until(5000, () -> drone.getGimbalPitch() <= -20));
        touch(frgm.ptzSlider, MotionEvent.ACTION_UP, 1, h * 0.9f);
        int pitch = drone.getGimbalPitch();
        touch(frgm.ptzSlider, MotionEvent.ACTION_DOWN, 1, h * 0.1f);
        assertTrue(until(5000, () -> drone.getGimbalPitch() > pitch));
        touch(frgm.ptzSlider, MotionEvent.ACTION_UP, 1, h * 0.1f);

        // The gimbal test panel: its calibration keys go to the drone.
        assertEquals(View.VISIBLE, act.cloudTestBtn.getVisibility());
        act.cloudTestBtn.performClick();
        assertEquals(View.VISIBLE, act.calibLayout.getVisibility());
        act.durationText.performClick();
        assertTrue(until(5000, () -> drone.getGimbalChecks() == 1));
        act.statusText.performClick();
        assertEquals(View.GONE, act.calibLayout.getVisibility());
    }

    /** The settings panel's button standing for an item. */
    static View itemView(lxSettingView panel, lxSettingView.SettingItem item) {
        for (Map.Entry<View, lxSettingView.SettingItem> e : panel.itemViews.entrySet()) {
            if (e.getValue() == item) {
                return e.getKey();
            }
        }
        throw new AssertionError(item + " not on the panel");
    }

    // With an LGC camera: its own panel sets white balance, ISO and EIS on the camera.
    @Test
    public void lgcCameraPanelSetsWhiteBalanceIsoAndEis() throws Exception {
        drone.stop();
        drone = new DroneStandIn("127.0.0.1");
        drone.startLgc(DroneStandIn.Family.MJX_GPS);
        start(false);
        assertTrue(Ui.until(() -> act.deviceManager.isReady() && frgm.parameterImg.getVisibility() == View.VISIBLE));
        Ui.tap(frgm.parameterImg);
        lxSettingView panel = act.settingView;
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.awbViews.get(2).performClick();
        panel.isoViews.get(3).performClick();
        panel.eisView.performClick();
        CameraBase.CameraSettings read = act.deviceManager.getCameraSettings();
        assertTrue(Ui.until(() -> read.awb == 2 && read.iso == 3 && read.eis));
    }

    @Test
    public void cameraSettingsReachTheDrone() {
        start(false);
        assertTrue(Ui.until(() -> frgm.parameterImg.getVisibility() == View.VISIBLE));
        Ui.tap(frgm.parameterImg);
        // The Mjx camera gets the panel without white balance, ISO and 1080P.
        lxSettingViewOld panel = act.settingView2;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, act.settingView.getVisibility());

        itemView(panel, lxSettingView.SettingItem.eVideo4K).performClick();
        assertTrue(Ui.until(() -> drone.getMediaAttr("resolution") == 0));
        // The drone's answer is read back and shown.
        assertTrue(Ui.until(() -> act.deviceManager.getCameraSettings().is4K));
        assertEquals(lxSettingView.SettingItem.eVideo4K, panel.resolution);
        itemView(panel, lxSettingView.SettingItem.eEffBlackWhite).performClick();
        assertTrue(Ui.until(() -> drone.getMediaAttr("specialeffects") == 1 && act.deviceManager.getCameraSettings().effBlackWhite));
        // A picture slider sends its value when the finger lifts, as a custom effect.
        lx2ImgSlider brightness = null;
        for (Map.Entry<lx2ImgSlider, CameraBase.ChannelEvent> e : panel.filterSliders.entrySet()) {
            if (e.getValue() == CameraBase.ChannelEvent.eBrightness) {
                brightness = e.getKey();
            }
        }
        float x = brightness.viewHeight + (brightness.viewWidth - brightness.viewHeight * 2) * 0.8f;
        touch(brightness, MotionEvent.ACTION_DOWN, x, 5);
        assertEquals(50, drone.getMediaAttr("brightness"));
        touch(brightness, MotionEvent.ACTION_UP, x, 5);
        assertTrue(Ui.until(() -> drone.getMediaAttr("brightness") == 80 && drone.getMediaAttr("specialeffects") == 6));
        // The app reads the attributes back after each change; a change sent before that answer
        // is dropped, so the user's next tap waits for it.
        assertTrue(Ui.until(() -> act.deviceManager.getCameraSettings().brightness == 80));
        // Each change leaves the other attributes as they were.
        assertEquals(0, drone.getMediaAttr("resolution"));
        assertEquals(50, drone.getMediaAttr("contrast"));

        // A tap outside the panel closes it.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // The panel of the Hy0 cameras (the Mjx stand-in plays their camera) sends 2.5K the same
        // way and shows the drone's answer: no longer 4K.
        act.settingViewHy0.twoPointFiveKView.performClick();
        assertTrue(Ui.until(() -> drone.getMediaAttr("resolution") == 2 && act.deviceManager.getCameraSettings().sdRlt2p5K));
        assertFalse(act.deviceManager.getCameraSettings().is4K);
        assertEquals("2560x1440", act.settingViewHy0.resolution);
    }
}
