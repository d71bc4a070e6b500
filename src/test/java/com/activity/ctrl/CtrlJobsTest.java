package com.activity.ctrl;

import static com.mjx.holystone.Ui.touch;
import static com.mjx.holystone.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.activity.ctrl.fragment.FrgmCtrl;
import com.almeDor.lxHraeSlider;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import drone.DroneStandIn;
import unnamed.CtrlModel;
import unnamed.FileUtils;
import unnamed.MjxCameraController;

/**
 * The flight screen of the camera drones without GPS, started as the model picker
 * starts it, against the drone stand-in speaking the non-GPS frames on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class CtrlJobsTest {
    /**
     * Not final: the LGC test replaces it with a second instance, and stopAll stops whichever one
     * is current.
     */
    DroneStandIn drone;
    /**
     * Stays null until start runs; stickModeIsKeptAcrossARestart sets it back to null after its
     * own teardown so that stopAll does not destroy that activity a second time.
     */
    ActivityController<ActCtrl> controller;
    ActCtrl act;
    FrgmCtrl frgm;

    @Before
    public void startDrone() throws Exception {
        // A fresh drone for every test, listening before any activity exists, so the screen finds
        // it as soon as it starts.
        drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.CTRL);
    }

    @After
    public void stopAll() {
        // Skipped when the activity was never built or has already been destroyed by the test
        // itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        drone.stop();
    }

    /**
     * The picker's first model (420, a camera drone) opens the flight screen, which connects; the
     * pilot's first tap comes after the screen's refresh loop has run its first pass.
     */
    void start() {
        // setup() runs the picker through create, start and resume, so its model buttons exist
        // before the click.
        ActSelectDev select = Robolectric.buildActivity(ActSelectDev.class).setup().get();
        select.modelButtons.get(0).performClick();
        // Robolectric records the started Intent instead of launching it; building ActCtrl from it
        // passes along whatever the picker put into it.
        Intent intent = shadowOf(select).getNextStartedActivity();
        controller = Robolectric.buildActivity(ActCtrl.class, intent).setup();
        act = controller.get();
        frgm = act.currentFragment;
        // Waits for all of these: the link is up, the fragment is active and laid out (width above
        // 0), the drone has received a control frame, and the refresh thread has stamped its first
        // take-off/land tick.
        assertTrue("connects", Ui.until(() -> act.droneManager.isConnected() && frgm.isActive() && frgm.getViewWidth() > 0
                && drone.getLastCtrlFrame() != null && frgm.refreshThread.lastTakeLandTick > 0));
    }

    /** Start, and switch the sticks on as the pilot does first. */
    void startFlying() {
        start();
        // The slider tests need this switch selected; isUdrlSel confirms the tap took.
        Ui.tap(frgm.udrlSwitchBtn);
        assertTrue(frgm.isUdrlSel());
    }

    int frameByte(int index) {
        byte[] f = drone.getLastCtrlFrame();
        // Returns -1 before any frame, so a comparison with 0..255 fails instead of throwing; &
        // 0xFF reads the signed byte as unsigned, for example (byte) 0xFF gives 255 rather than
        // -1.
        return f == null ? -1 : f[index] & 0xFF;
    }


    static void idleFor(long ms) {
        // Advances the main looper's clock and runs what falls due in that time, which lets a
        // press outlast FrgmCtrl.LONG_PRESS_MS without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    /** A decoded picture as the native player hands it over: left half red, right half blue. */
    static void deliverFrame() {
        // 160×80: the whole bitmap is filled blue, then the clip to x 0..79 limits the red fill to
        // the left half.
        Bitmap bmp = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.BLUE);
        c.clipRect(0, 0, 80, 80);
        c.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 can soften the colours near the seam; colourAt only asks whether red
        // or blue dominates, so that softening does not matter.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        MjxCameraController cam = MjxCameraController.getInstance();
        // Calls the player's stream callback directly with the JPEG bytes and a size of 160 by 80,
        // so the picture takes the same path as a decoded stream frame.
        cam.lgAVPlayerStreamCallback(cam.player, SystemClock.uptimeMillis(), out.toByteArray(), 0, 160, 80);
    }

    void takeOff() {
        Ui.tap(frgm.takeLandBtn);
        // Counts as flying only when the drone reports it and the button also shows as selected.
        assertTrue("flying", Ui.until(() -> drone.isFlying() && frgm.takeLandBtn.getSel()));
    }

    static File[] files(Context ctx, String folder) {
        // listFiles gives null when the folder does not exist or is not a directory; an empty
        // array lets the callers check length directly.
        File[] list = new File(FileUtils.getDirPath(ctx, folder)).listFiles();
        return list == null ? new File[0] : list;
    }

    @Test
    public void connectsAndShowsTheLiveVideo() {
        start();
        assertTrue(drone.isStreaming());
        // Compared by reference: the video view has to be the child of the preview container
        // itself.
        assertTrue(act.eglView.getParent() == act.previewContainer);
        // The drone's picture comes through its stream.
        assertTrue(Ui.until(() -> act.lastBitmap != null));
        // Delta 0: the preview size has to equal the drone's frame size exactly.
        assertEquals(DroneStandIn.FRAME_WIDTH, act.previewSize.x, 0);
        assertEquals(DroneStandIn.FRAME_HEIGHT, act.previewSize.y, 0);
    }

    @Test
    public void sticksTrimsAndSpeedReachTheDrone() {
        startFlying();
        lxHraeSlider right = frgm.rightSlider;
        // Touching at the right edge, halfway down, pushes only the aileron (byte 3) to its
        // maximum of 255; releasing the stick returns it to the centre value of 128.
        touch(right, MotionEvent.ACTION_DOWN, right.viewWidth, right.viewHeight / 2);
        assertTrue("aileron full right", Ui.until(() -> frameByte(3) == 255));
        touch(right, MotionEvent.ACTION_UP, right.viewWidth, right.viewHeight / 2);
        assertTrue(Ui.until(() -> frameByte(3) == 128));
        // Mode 2: the left stick's vertical is the throttle, its horizontal the rudder.
        lxHraeSlider left = frgm.leftSlider;
        // Top centre of the left stick: in mode 2 the throttle (byte 5) goes to 255 while the
        // rudder (byte 6) stays at 128.
        touch(left, MotionEvent.ACTION_DOWN, left.viewWidth / 2, 0);
        assertTrue("throttle full up", Ui.until(() -> frameByte(5) == 255 && frameByte(6) == 128));
        touch(left, MotionEvent.ACTION_UP, left.viewWidth / 2, 0);

        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.trimSwBtn);
        for (int i = 0; i < 3; i++) {
            // Three clicks on the aileron trim's plus button move it from 32 to 35.
            frgm.aileTrim.addBtn.performClick();
        }
        // Trim 35, three steps up from the middle 32, is code 35: sent in its bits and moving the aileron by 3.
        assertTrue(Ui.until(() -> (frameByte(7) & 0x3F) == 35 && frameByte(3) == 131));

        // Read before the tap; the states wrap modulo 4, so a state of 3 is expected to become 0.
        int speed = frgm.speedBtn.state;
        Ui.tap(frgm.speedBtn);
        int next = (speed + 1) % 4;
        // >> binds tighter than &, so this reads bits 4 and 5 of byte 10, where the speed state
        // travels.
        assertTrue(Ui.until(() -> (frameByte(10) >> 4 & 3) == next));
        assertEquals(next, frgm.speedBtn.state);
    }

    @Test
    public void oneKeyTakeOffAndLand() {
        startFlying();
        takeOff();
        Ui.tap(frgm.takeLandBtn);
        // Landing gets a longer wait of 8000 than the plain until.
        assertTrue("landed", until(8000, () -> !drone.isFlying() && !frgm.takeLandBtn.getSel()));
    }

    @Test
    public void emergencyStopNeedsAHold() {
        startFlying();
        takeOff();
        // A plain tap is shorter than the long-press time, so the stop button must stay
        // unselected.
        Ui.tap(frgm.stopBtn);
        assertFalse("a short tap does not stop", frgm.stopBtn.getSel());
        touch(frgm.stopBtn, MotionEvent.ACTION_DOWN, 1, 1);
        // Holds the button 100 ms longer than LONG_PRESS_MS between down and up, which counts as a
        // long press.
        idleFor(FrgmCtrl.LONG_PRESS_MS + 100);
        touch(frgm.stopBtn, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(frgm.stopBtn.getSel());
        assertTrue("motors cut", Ui.until(() -> !drone.isFlying() && drone.getHeight() == 0 && !frgm.takeLandBtn.getSel()));
    }

    // With an LGC camera: the drone answers only on its camera link, which the app
    // takes; that camera's remote relays, so the lock is offered instead of the flip.
    @Test
    public void lgcCameraIsTakenAndItsLockLocksTheMotors() throws Exception {
        // The default drone is stopped before the LGC one starts on the same address.
        drone.stop();
        drone = new DroneStandIn("127.0.0.1");
        drone.startLgc(DroneStandIn.Family.CTRL);
        startFlying();
        assertTrue(act.droneManager.isLgcMode());
        // The lock button has to be shown, enabled and selected, that is locked, before the first
        // tap.
        assertTrue(Ui.until(() -> frgm.lockBtn.getVisibility() == View.VISIBLE && frgm.lockBtn.isEnabled() && frgm.lockBtn.getSel()));
        Ui.tap(frgm.moreBtn);
        assertEquals(View.GONE, frgm.rollBtn.getVisibility());
        Ui.tap(frgm.lockBtn);
        assertTrue("unlocked", Ui.until(() -> !frgm.lockBtn.getSel()));
        // After unlocking, bit 7 of byte 8 in the control frame has to clear.
        assertTrue(until(3000, () -> (frameByte(8) & 0x80) == 0));
        // The screen's refresh loop sees the key up before the next tap, as it does between a user's taps.
        long keyUp = frgm.refreshThread.lastLockTick;
        // A change in lastLockTick shows that the refresh loop has run since the key went up.
        assertTrue(Ui.until(() -> frgm.refreshThread.lastLockTick != keyUp));
        Ui.tap(frgm.lockBtn);
        assertTrue("locked", Ui.until(() -> frgm.lockBtn.getSel()));
    }

    @Test
    public void gyroCalibrationRecentresTheTrims() {
        startFlying();
        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.trimSwBtn);
        // Moves the trims one step each way from 32 (aileron to 33, elevator to 31), so the
        // calibration has something to recentre.
        frgm.aileTrim.addBtn.performClick();
        frgm.elevTrim.subBtn.performClick();
        Ui.tap(frgm.gyroChkBtn);
        // Passes only once the drone has counted exactly one calibration and both trims are back
        // at 32.
        assertTrue(Ui.until(() -> drone.getCalibrations() == 1 && frgm.aileTrim.getValue() == 32 && frgm.elevTrim.getValue() == 32));
    }

    @Test
    public void flipGoesTheWayTheStickIsPushed() {
        startFlying();
        takeOff();
        Ui.tap(frgm.moreBtn);
        assertEquals(View.VISIBLE, frgm.rollBtn.getVisibility());
        Ui.tap(frgm.rollBtn);
        lxHraeSlider right = frgm.rightSlider;
        // Pressing and releasing at the top centre of the right stick pushes it forward; while the
        // flip is armed, that stroke picks the flip's direction.
        touch(right, MotionEvent.ACTION_DOWN, right.viewWidth / 2, 0);
        touch(right, MotionEvent.ACTION_UP, right.viewWidth / 2, 0);
        assertTrue(Ui.until(() -> drone.getLastFlip() == CtrlModel.ROLL_FORWARD));
    }

    @Test
    public void tiltingThePhoneSteers() {
        // The accelerometer is added before the screen starts, so it exists when the screen
        // registers for it.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        startFlying();
        Ui.tap(frgm.gyroCtrlBtn);
        assertTrue(frgm.isGyroCtrlSel());
        tilt(sm, accelerometer, 4);
        // A 4 m/s^2 tilt moves the aileron 40% off centre (the other way on the reversed side).
        boolean reversed = act.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270;
        // 40% of 255 is 102, so the aileron byte is 128 + 102 = 230, or 128 − 102 = 26 when the
        // display's rotation is 270°.
        assertTrue(Ui.until(() -> frameByte(3) == (reversed ? 26 : 230)));
        // The tilt is on y only, so the elevator (byte 4) stays at the centre.
        assertEquals(128, frameByte(4));
        // Below 1 m/s^2 the phone counts as level.
        tilt(sm, accelerometer, 0.5f);
        assertTrue(Ui.until(() -> frameByte(3) == 128));
    }

    static void tilt(SensorManager sm, Sensor accelerometer, float y) {
        // x stays at 0 and z at 8, so only the y value changes between calls.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, y, 8}).build());
    }

    @Test
    public void aDrawnPathIsFlown() {
        startFlying();
        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.pathBtn);
        assertEquals(View.VISIBLE, frgm.pathView.getVisibility());
        float w = frgm.pathView.getWidth();
        float h = frgm.pathView.getHeight();
        touch(frgm.pathView, MotionEvent.ACTION_DOWN, w * 0.2f, h / 2);
        touch(frgm.pathView, MotionEvent.ACTION_MOVE, w * 0.8f, h / 2);
        // A horizontal stroke from 20% to 80% of the view's width, at half its height; the
        // expected 194 is 128 + 0.26 × 255 ≈ 128 + 66.
        touch(frgm.pathView, MotionEvent.ACTION_UP, w * 0.8f, h / 2);
        // Flying right: the aileron is pushed by 0.26 of its travel.
        assertTrue(Ui.until(() -> frameByte(3) == 194 && frameByte(4) == 128));
    }

    @Test
    public void aSpokenWordBecomesItsCommand() {
        // Granted before start, so that the speaker button can open the recogniser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startFlying();
        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.speakerBtn);
        assertTrue(Ui.until(() -> act.speechRecognizer != null && frgm.speakerBtn.getSel()));
        // The recogniser listens once its set-up has finished: the pilot says it again until the word is shown.
        assertTrue(Ui.until(() -> {
            // Feeds the word again only while the toast does not show it yet; after that the loop
            // just waits for the take-off.
            if (!"fly".equals(ShadowToast.getTextOfLatestToast())) {
                act.speechRecognizer.hear("fly");
            }
            return drone.isFlying();
        }));
        assertEquals("fly", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handSignTakesAPhotoAfterTheCountdown() {
        start();
        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.gestureBtn);
        // Confirms the prompt that the gesture button opens, which leaves that button selected.
        act.getPromptView().okButton.performClick();
        assertTrue(frgm.gestureBtn.getSel());
        act.gestureDetector.show(3);
        assertTrue(until(10000, () -> {
            // Every poll advances the looper by 400 ms, so the countdown's timers run; it ends
            // once a picture file shows up in HolyStone PIC.
            idleFor(400);
            return files(act, "HolyStone PIC").length > 0;
        }));
    }

    @Test
    public void photoIsSavedOnThePhoneAndTheCard() {
        start();
        // The photo button is tapped only once the drone reports itself ready.
        assertTrue(Ui.until(act::isDroneReady));
        Ui.tap(frgm.photoBtn);
        assertEquals(act.getString(R.string.actctrl_snapshot), ShadowToast.getTextOfLatestToast());
        // Exactly one file, checked right after the tap with no waiting: the phone copy is written
        // before the tap returns.
        assertEquals(1, files(act, "HolyStone PIC").length);
        assertTrue(Ui.until(() -> drone.getSdFiles().stream().anyMatch(n -> n.endsWith(".jpg"))));
    }

    @Test
    public void recordingRunsOnThePhoneAndTheCard() throws Exception {
        start();
        // The card must be known before recording, so that the drone's card records as well.
        assertTrue(Ui.until(act::hasTfCard));
        Ui.tap(frgm.recBtn);
        assertTrue(frgm.recBtn.getSel());
        assertTrue(Ui.until(drone::isRecording));
        // The drone's video tells that it records: the control frames carry the camera-recording bit.
        assertTrue(Ui.until(() -> (frameByte(9) & 0x80) != 0));
        File[] rec = files(act, "HolyStone REC");
        // Recording creates two files in HolyStone REC; one of them ends in .mp4, and the next
        // lines check that file.
        assertEquals(2, rec.length);
        Ui.tap(frgm.recBtn);
        assertFalse(frgm.recBtn.getSel());
        assertTrue(Ui.until(() -> !drone.isRecording() && drone.getSdFiles().stream().anyMatch(n -> n.endsWith(".mp4"))));
        // Takes whichever of the two files ends in .mp4.
        File mp4 = new File(rec[0].getName().endsWith(".mp4") ? rec[0].getPath() : rec[1].getPath());
        assertTrue(mp4.length() > 0);
        // A recorder that cannot create its file records nothing, and the button stays off.
        File dir = new File(FileUtils.getDirPath(act, "HolyStone REC"));
        // The folder is emptied and then replaced by a plain file with the same path, so the
        // recorder cannot create its file inside it.
        for (File f : rec) {
            assertTrue(f.delete());
        }
        assertTrue(dir.delete() && dir.createNewFile());
        Ui.tap(frgm.recBtn);
        assertFalse(frgm.recBtn.getSel());
    }

    @Test
    public void mirrorTurnsTheCameraPicture() {
        start();
        Ui.tap(frgm.mirrorBtn);
        // One tap sets both the drone's mirror and its flip to 1; the second tap sets both back to
        // 0.
        assertTrue(Ui.until(() -> drone.getMirror() == 1 && drone.getFlip() == 1));
        assertTrue(frgm.isMirrorOn());
        Ui.tap(frgm.mirrorBtn);
        assertTrue(Ui.until(() -> drone.getMirror() == 0 && drone.getFlip() == 0));
    }

    @Test
    public void vrShowsThePictureTwiceSideBySide() {
        start();
        // The test's own two-coloured picture instead of the drone's stream.
        MjxCameraController.getInstance().stopPlay();
        deliverFrame();
        // A width of 160 tells the test picture apart from the drone's frames.
        assertTrue(Ui.until(() -> act.lastBitmap != null && act.lastBitmap.getWidth() == 160));
        // Showing the picture once, 0.6 of the width lands in its blue right half; in VR each half
        // of the view shows the whole picture, so 0.6 lands at 0.2 of the second copy, in red, and
        // 0.1 lands in the first copy's red half.
        assertEquals(Color.BLUE, colourAt(0.6f));
        Ui.tap(frgm.vr3dBtn);
        assertEquals(Color.RED, colourAt(0.6f));
        assertEquals(Color.RED, colourAt(0.1f));
    }

    /** Colour the video view shows at this fraction of its width, half way down, as red or blue. */
    int colourAt(float x) {
        View v = act.eglView;
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into an offscreen bitmap of the same size, then samples the pixel at the
        // given fraction of the width, halfway down.
        v.draw(new Canvas(shot));
        int p = shot.getPixel((int) (v.getWidth() * x), v.getHeight() / 2);
        return Color.red(p) > Color.blue(p) ? Color.RED : Color.BLUE;
    }

    @Test
    public void stickModeIsKeptAcrossARestart() {
        startFlying();
        assertTrue(frgm.udrlModeBtn.getSel());
        Ui.tap(frgm.moreBtn);
        Ui.tap(frgm.udrlModeBtn);
        assertFalse(frgm.udrlModeBtn.getSel());
        // Ends the first activity by hand and clears controller, so that only the second activity
        // is left for stopAll.
        controller.pause().stop().destroy();
        controller = null;

        startFlying();
        assertFalse(frgm.udrlModeBtn.getSel());
        // Mode 1: the left stick's vertical is the elevator, the throttle stays where it is.
        lxHraeSlider left = frgm.leftSlider;
        touch(left, MotionEvent.ACTION_DOWN, left.viewWidth / 2, 0);
        // In mode 1 the left stick's top pushes the elevator (byte 4) to 255, while the throttle
        // (byte 5) stays at 128.
        assertTrue(Ui.until(() -> frameByte(4) == 255 && frameByte(5) == 128));
    }

    @Test
    public void pinchZoomsUpTo5_9() {
        start();
        View v = act.eglView;
        long t = SystemClock.uptimeMillis();
        // The two fingers start 100 apart (x 100 and 200). Moving them to 50 and 250 puts them 200
        // apart, a scale of 2.0. At 0 and 1000, 1000 apart, the scale is held at 5.9. At 140 and
        // 160, 20 apart, it is held at 1.0.
        pinch(v, t, MotionEvent.ACTION_DOWN, 1, 100, 200);
        // The second finger goes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        pinch(v, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 100, 200);
        pinch(v, t, MotionEvent.ACTION_MOVE, 2, 50, 250);
        assertEquals(2.0f, act.eglView.getScale(), 0.01f);
        pinch(v, t, MotionEvent.ACTION_MOVE, 2, 0, 1000);
        assertEquals(5.9f, act.eglView.getScale(), 0.01f);
        pinch(v, t, MotionEvent.ACTION_MOVE, 2, 140, 160);
        assertEquals(1.0f, act.eglView.getScale(), 0.01f);
    }

    static void pinch(View v, long downTime, int action, int count, float x0, float x1) {
        // Builds one event with count pointers, ids 0 upward, x taken from x0 and then x1, and y
        // fixed at 100; with a count of 1 only x0 is used.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Every event of a pinch passes the same downTime, so the view reads them as one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
