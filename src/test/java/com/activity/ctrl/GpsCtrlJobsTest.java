/*
 * Drives the GPS flight screen, with the methods and fields inherited from GpsScreenTestBase,
 * against a DroneStandIn speaking the Mjx-GPS frames or, in one test, the HY frames. Most actions
 * are a tap followed by slide with the expected confirmation tip; the results are read from the
 * drone's acknowledged commands, its last control frame, its card's file list, and the screen's
 * status bar, icons and info text. takeOff, appControl and lockKey are steps that the tests chain:
 * lockKey after takeOff cuts the motors, while after appControl alone it leads to the idle mode
 * that the calibrations need.
 */
package com.activity.ctrl;

import static com.mjx.holystone.Ui.touch;
import static com.mjx.holystone.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.activity.album.ActAlbum;
import com.activity.album.apt.lxHfvAdapter;
import com.activity.home.fragment.AlbumJobsTest;
import com.activity.home.fragment.FrgmAlbum;
import com.almeDor.lxHraeSlider;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;
import com.velneRia.VelneRiaHelper;
import com.velneRia.lxTextImg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import drone.DroneStandIn;
import unnamed.FileUtils;
import unnamed.MediaFile;

/**
 * The flight jobs of the GPS drones' screen, started as
 * the model picker starts it for a 440D, against the drone stand-in speaking the Mjx-GPS frames
 * on 127.0.0.1 (one test: the HY frames).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GpsCtrlJobsTest extends GpsScreenTestBase {
    void takeOff() {
        // The take-off only goes out after the slide with the take-off tip has confirmed it.
        Ui.tap(frgm.takeoffImg);
        slide(R.string.confirm_view_takeoff_tip1);
        // Needs the drone to report flight and a height of at least 1, and the take-off icon to be
        // active.
        assertTrue("flying", Ui.until(() -> drone.isFlying() && drone.getHeight() >= 1 && frgm.takeoffImg.active));
        // The take-off key and its release are sent 5 times each.
        assertTrue(Ui.until(() -> act.backgroundThread.queue.isEmpty()));
    }

    /** App control on: the sticks are shown and the drone gets the control frames. */
    void appControl() {
        // App control is picked through the mode selector and confirmed with its own tip; only
        // then does the slider layout show.
        pickMode(R.id.ModeSelViewCtrlBtn);
        slide(R.string.confirm_view_ctrl_point_tip1);
        assertEquals(View.VISIBLE, frgm.sliderLayout.getVisibility());
        assertTrue(Ui.until(() -> drone.getLastCtrlFrame() != null));
    }

    /** The lock button, confirmed: the lock key goes to the drone for about a second. */
    void lockKey() {
        Ui.tap(frgm.lockImg);
        slide(R.string.confirm_view_unlock_tip1);
        // Bit 0 of byte 8 has to be set and then clear again within 3000.
        assertTrue(Ui.until(() -> (drone.getLastCtrlFrame()[8] & 1) == 1));
        assertTrue(until(3000, () -> (drone.getLastCtrlFrame()[8] & 1) == 0));
    }

    /** How often the drone answered this command. */
    int acks(int cmd) {
        // Counts every answer, so a command that was sent five times and answered each time counts
        // 5.
        return (int) drone.getAckedCmds().stream().filter(c -> c == cmd).count();
    }

    static int iconOf(lxTextImg img) {
        // The resource id that the icon's drawable was created from, read through its shadow.
        return shadowOf(img.iconView.getDrawable()).getCreatedFromResId();
    }

    static File[] files(Context ctx, String folder) {
        // listFiles gives null for a missing folder; an empty array keeps the length checks
        // simple.
        File[] list = new File(FileUtils.getDirPath(ctx, folder)).listFiles();
        return list == null ? new File[0] : list;
    }

    @Test
    public void connectsAndShowsTheLiveVideo() {
        start(true);
        assertTrue(drone.isStreaming());
        assertTrue(act.eglView.isShown());
        // The drone's picture comes through its stream.
        assertTrue(Ui.until(() -> act.screenCenter.x == DroneStandIn.FRAME_WIDTH && act.screenCenter.y == DroneStandIn.FRAME_HEIGHT));
    }

    @Test
    public void statusBarShowsTheDronesReports() {
        start(true);
        waitGpsFix();
        // The status bar has to show the current satellite count together with the GPS-mode text.
        assertTrue(Ui.until(() -> frgm.gpsImg.getText().equals(String.valueOf(act.droneCtrl.gpsInfo.getSatelliteCount()))
                && act.getString(R.string.bar_state_gpsMode).equals(barText())));
        assertEquals(R.mipmap.topplanebattery_4, iconOf(frgm.planeBatteryImg));
        assertEquals(R.mipmap.topctrlsing_3, iconOf(frgm.ctrlSignalImg));
        assertEquals(R.mipmap.topwifi_4, iconOf(frgm.wifiImg));
        String info = act.infoText.getText().toString();
        // The ground values: distance 0m, height 0m and a horizontal speed of 0.0m/s, separated by
        // one or more spaces, with trailing spaces allowed.
        assertTrue(info, info.matches("D:0m +H:0m +H\\.S:0\\.0m/s *"));

        // A battery of 15 shows the low-power text and battery icon 2; a battery of 5 shows the
        // low-return text and icon 1.
        drone.setBattery(15);
        assertTrue(Ui.until(() -> act.getString(R.string.bar_state_lowPower).equals(barText())));
        assertEquals(R.mipmap.topplanebattery_2, iconOf(frgm.planeBatteryImg));
        drone.setBattery(5);
        assertTrue(Ui.until(() -> act.getString(R.string.bar_state_lowReturn).equals(barText())));
        assertEquals(R.mipmap.topplanebattery_1, iconOf(frgm.planeBatteryImg));
    }

    @Test
    public void oneKeyTakeOffAndLand() {
        start(true);
        takeOff();
        // No answer stops a key: it went out 5 times, and its release 5 times.
        assertEquals(10, acks(0x1D));
        // The Mjx info text shows a height of 2m once the take-off has climbed that high.
        assertTrue(Ui.until(() -> act.infoText.getText().toString().contains("H:2m")));
        Ui.tap(frgm.takeoffImg);
        slide(R.string.confirm_view_landing_tip1);
        assertTrue("landed", until(8000, () -> !drone.isFlying() && !frgm.takeoffImg.active));
    }

    // Flight and its record with a HY drone
    @Test
    public void hyDroneFliesAndItsFlightIsRecorded() throws Exception {
        openHy();
        // The HY screen has to report at least 8 satellites.
        assertTrue(Integer.parseInt(frgm.gpsImg.getText().toString()) >= 8);
        drone.setBattery(15);
        assertTrue(Ui.until(() -> act.getString(R.string.bar_state_lowPower).equals(barText())));
        // The battery goes back to 100 after the low-power check, so take-off stays possible.
        drone.setBattery(100);
        assertTrue(frgm.takeoffImg.isEnabled());
        takeOff();
        // The HY info text writes the height without a colon: "H 2m".
        assertTrue(Ui.until(() -> act.infoText.getText().toString().contains("H 2m")));
        Ui.tap(frgm.takeoffImg);
        slide(R.string.confirm_view_landing_tip1);
        assertTrue("landed", until(8000, () -> !drone.isFlying() && !frgm.takeoffImg.active));

        // The flight is in the settings' record tab and shows on the map.
        Ui.tap(frgm.settingImg);
        act.flySetView.flyRecBtn.performClick();
        // Runs the work the record tab posted, so the list has its items before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.flySetView.recListView;
        // The first record has to carry the start time of the flight that just ended.
        assertEquals(act.aircraftState.startTime, ((VelneRiaHelper.AircraftState) list.getAdapter().getItem(0)).startTime);
        list.getChildAt(0).performClick();
        // After the row is clicked, one second of looper time lets the map draw the flight's track
        // marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(act.configStore.mapHost.trackMarker);
    }

    @Test
    public void lockKeyCutsTheMotorsInFlight() {
        start(true);
        appControl();
        takeOff();
        lockKey();
        assertTrue("motors cut", Ui.until(() -> !drone.isFlying() && drone.getHeight() == 0 && !frgm.takeoffImg.active));
    }

    @Test
    public void compassAndGyroCalibrationFromTheSensorCheck() {
        start(false);
        waitGpsFix();
        Ui.tap(frgm.settingImg);
        assertEquals(View.VISIBLE, act.flySetView.getVisibility());
        act.flySetView.checkBtn.performClick();
        assertTrue(act.flySetView.isCheckMode());
        // The motors are locked: the drone must stand by unlocked first.
        act.flySetView.geoCheckView.actionBtn.performClick();
        // The check refuses with this toast and sends no calibration: the count stays 0.
        assertEquals(act.getString(R.string.set_tip_KeepStandbyUnlocked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, drone.getCalibrations());

        // Tapping the settings' main view closes the panel, so the control mode can be picked.
        act.flySetView.mainView.performClick();
        assertEquals(View.GONE, act.flySetView.getVisibility());
        appControl();
        lockKey();
        // The lock key has to bring the drone into idle mode before the check's button is tried
        // again.
        assertTrue(Ui.until(() -> act.droneCtrl.gpsInfo.isIdleMode()));
        Ui.tap(frgm.settingImg);
        act.flySetView.geoCheckView.actionBtn.performClick();
        assertTrue(Ui.until(() -> drone.getCalibrations() == 1));
        // The tips show how to turn the drone: level first, then nose down.
        assertTrue(Ui.until(() -> act.calibPopup != null && act.calibPopup.isShowing() && act.calibTipState == 1));
        assertTrue(Ui.until(() -> act.calibTipState == 2));
        assertTrue(until(3000, () -> !act.calibPopup.isShowing()));

        assertTrue(Ui.until(() -> act.droneCtrl.gpsInfo.isIdleMode()));
        act.flySetView.gyoCheckView.actionBtn.performClick();
        // The gyro check counts as the drone's second calibration.
        assertTrue(Ui.until(() -> drone.getCalibrations() == 2));
    }

    @Test
    public void returnHomeAndCancel() {
        start(true);
        waitGpsFix();
        takeOff();
        Ui.tap(frgm.goHomeImg);
        slide(R.string.confirm_view_return_tip1);
        assertTrue(Ui.until(() -> frgm.goHomeImg.getSel() && act.getString(R.string.bar_state_returning).equals(barText())));
        Ui.tap(frgm.goHomeImg);
        // The second tap sends the cancel; the wait lasts until the drone has answered it and the
        // button is no longer selected.
        assertTrue(Ui.until(() -> acks(0x17) > 0 && !frgm.goHomeImg.getSel()));
        // The drone's answer stops the resends.
        assertEquals(1, acks(0x16));
        assertEquals(1, acks(0x17));
    }

    @Test
    public void headlessOnAndOff() {
        start(true);
        waitGpsFix();
        pickMode(R.id.ModeSelViewHeadlessBtn);
        slide(R.string.confirm_view_headless_tip1);
        // Headless mode needs the confirmation to switch on; picking it again switches it off
        // without a slide, and the bar goes back to the GPS-mode text.
        assertTrue(Ui.until(() -> drone.isHeadless() && act.getString(R.string.bar_state_headless).equals(barText())));
        pickMode(R.id.ModeSelViewHeadlessBtn);
        assertTrue(Ui.until(() -> !drone.isHeadless() && act.getString(R.string.bar_state_gpsMode).equals(barText())));
    }

    @Test
    public void appControlSendsTheSticksUntilRcControl() {
        start(true);
        assertEquals(View.GONE, frgm.sliderLayout.getVisibility());
        appControl();
        // The sticks at rest: every axis in the middle.
        assertEquals(0x1C, drone.getLastCtrlFrame()[1]);
        assertEquals(128, drone.getLastCtrlFrame()[4] & 0xFF);
        lxHraeSlider right = frgm.rightSlider;
        touch(right, MotionEvent.ACTION_DOWN, right.viewWidth, right.viewHeight / 2);
        // Full right on this frame reads 253, not the 255 of the non-GPS frames.
        assertTrue("aileron full right", Ui.until(() -> (drone.getLastCtrlFrame()[4] & 0xFF) == 253));
        touch(right, MotionEvent.ACTION_UP, right.viewWidth, right.viewHeight / 2);
        // Picking the control mode again hands control back to the remote and hides the sticks.
        pickMode(R.id.ModeSelViewCtrlBtn);
        assertEquals(View.GONE, frgm.sliderLayout.getVisibility());
    }

    @Test
    public void photoIsSavedOnThePhoneAndTheCard() {
        start(true);
        assertTrue(Ui.until(act::hasSdCard));
        Ui.tap(frgm.photoImg);
        assertEquals(act.getString(R.string.actctrl_snapshot), ShadowToast.getTextOfLatestToast());
        assertEquals(1, files(act, "HolyStone PIC").length);
        assertTrue(Ui.until(() -> drone.getSdFiles().stream().anyMatch(n -> n.endsWith(".jpg"))));
    }

    @Test
    public void recordingRunsOnThePhoneAndTheCardThenDownloadsFromIt() {
        start(true);
        // Once the card shows, the screen switches to the record button by itself.
        assertTrue(Ui.until(() -> act.hasSdCard() && frgm.videoImg.getVisibility() == View.VISIBLE));
        Ui.tap(frgm.videoImg);
        assertTrue(frgm.videoImg.getSel());
        // Besides recording, the drone has to have answered command 0x19.
        assertTrue(Ui.until(() -> drone.isRecording() && drone.getAckedCmds().contains(0x19)));
        File[] rec = files(act, "HolyStone REC");
        assertEquals(2, rec.length);
        // The drone's video tells that its card records.
        assertTrue(Ui.until(() -> act.deviceManager.getChannelStatus().state == 1));
        Ui.tap(frgm.videoImg);
        assertFalse(frgm.videoImg.getSel());
        assertTrue(Ui.until(() -> !drone.isRecording() && drone.getSdFiles().stream().anyMatch(n -> n.endsWith(".mp4"))));
        File mp4 = rec[0].getName().endsWith(".mp4") ? rec[0] : rec[1];
        assertTrue(mp4.length() > 0);

        // The album's drone tab lists the card's video, and a tap downloads it into the album.
        String name = drone.getSdFiles().get(0);
        Ui.tap(frgm.albumImg);
        // The album activity is built from the Intent the album button started.
        FrgmAlbum album = Robolectric.buildActivity(ActAlbum.class, shadowOf(act).getNextStartedActivity()).setup().get().albumFragment;
        assertTrue(Ui.until(() -> album.sdCardBtn.getVisibility() == View.VISIBLE));
        Ui.tap(album.sdCardBtn);
        Ui.tap(album.videoTabBtn);
        assertTrue(Ui.until(() -> AlbumJobsTest.shown(album).contains(name)));
        View cell = AlbumJobsTest.cell(album, name);
        // The cell's view holder carries the MediaFile whose status and path the download updates.
        MediaFile file = ((lxHfvAdapter.MyItemViewHolder) album.recyclerView.getChildViewHolder(cell)).file;
        Ui.tap(cell);
        assertTrue(Ui.until(() -> file.status == 2));
        // The downloaded file has to hold at least one second's worth of the drone's video bytes.
        assertTrue(new File(file.path).length() >= DroneStandIn.VIDEO_BYTES_PER_SECOND);
    }

    @Test
    public void formatClearsTheCard() {
        start(true);
        assertTrue(Ui.until(act::hasSdCard));
        Ui.tap(frgm.photoImg);
        // The photo puts a file on the card, so clearing it can be seen.
        assertTrue(Ui.until(() -> !drone.getSdFiles().isEmpty()));
        Ui.tap(frgm.parameterImg);
        assertEquals(View.VISIBLE, act.settingView2.getVisibility());
        act.settingView2.formatView.performClick();
        // Format runs only after the prompt's OK, and the wait lasts until the card's list is
        // empty.
        act.getPromptView().okButton.performClick();
        assertTrue(Ui.until(() -> drone.getSdFiles().isEmpty()));
    }

    // The album, from this screen
    @Test
    public void albumButtonOpensTheAlbum() {
        start(true);
        Ui.tap(frgm.albumImg);
        // The started Intent is only recorded; the test checks that it names ActAlbum.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActAlbum.class.getName(), next.getComponent().getClassName());
    }
}
