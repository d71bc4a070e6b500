package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lxProLib.lxAVPlayer;
import com.mjx.holystone.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import drone.DroneStandIn;

/**
 * The card, photo, recording, mirror and lost-link jobs: the device manager against the drone
 * stand-in on 127.0.0.1, called the way ActCtrl (attach, listeners, start, takePhoto, setRecord,
 * setMirror, stop), FrgmAlbum (checkState, setMode, an item set to status 0) and ActPhoto
 * (deleteFile) call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    final SdCardCommander manager = SdCardCommander.getInstance();
    final Screen screen = new Screen();
    DroneStandIn drone;
    Activity activity;

    /** What a flight screen is told by the manager. */
    static class Screen implements SdCardCommander.DeviceListenerB, SdCardCommander.DeviceListenerC, SdCardCommander.DeviceListenerI {
        final List<CameraBase.ChannelConfig> states = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        CameraBase.ChannelStatus status = null;
        byte[] fcFrame = null;
        boolean playing = false;

        boolean told(String type) {
            for (String t : texts) {
                if (t.contains("\"" + type + "\"")) {
                    return true;
                }
            }
            return false;
        }

        CameraBase.ChannelConfig lastState() {
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }

        public void onDroneStateChanged(CameraBase camera, CameraBase.ChannelConfig state) {
            states.add(state);
        }

        public void onDronePlayerState(CameraBase camera, lxAVPlayer.Ste state) {
            playing = state == lxAVPlayer.Ste.Start;
        }

        public void onDroneError(CameraBase camera, int code, String message) {
        }

        public void onLgcConfig(CameraBase camera, int result, int cfgId, String json) {
        }

        public void onDroneStatusChanged(CameraBase camera, CameraBase.ChannelStatus s) {
            status = s;
        }

        public void onDroneReady(CameraBase camera, MjxCameraController.SdInfo info) {
        }

        public void onDroneUpdate(SdCardCommander.UpdateInfo info) {
        }

        public void onDroneMirrorChanged(CameraBase camera) {
        }

        public void onDroneText(CameraBase camera, String text) {
            texts.add(text);
        }

        public void onDroneDataBytes(CameraBase camera, byte[] data) {
            fcFrame = data;
        }

        public void onDroneStatusBytes(CameraBase camera, byte[] data) {
        }

        public void onDroneBytes(CameraBase camera, byte[] data) {
        }

        public void onDroneCommand(CameraBase camera, byte[] data) {
        }

        public void onDroneRawData(CameraBase camera, byte[] data) {
        }
    }

    @Before
    public void connect() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As ActCtrl.onCreate.
        manager.attach(activity, null);
        drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.MJX_GPS);
        manager.statusListener = screen;
        manager.stateListener = screen;
        manager.streamListener = screen;
        manager.start();
        assertTrue("the handshake reaches the connected state", Ui.until(() -> manager.isConnected() && manager.isReady()));
    }

    @After
    public void disconnect() {
        // As ActCtrl.onDestroy.
        manager.statusListener = null;
        manager.stateListener = null;
        manager.streamListener = null;
        manager.fileListener = null;
        manager.stop();
        manager.detach(activity);
        drone.stop();
        // The camera's own state change (Dis) is posted: let it land before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photos and videos the app lists for the drone's card. */
    List<MediaFile> sdFiles() {
        List<AlbumGroup> groups = manager.camera.getAlbums();
        synchronized (groups) {
            return new ArrayList<>(groups.get(0).getFiles());
        }
    }

    @Test
    public void connectsThenTakesPhotoRecordsAndMirrors() {
        // The device's version, the card status, the flight controller's frames and the live
        // stream reach the screen.
        assertTrue(Ui.until(() -> screen.told("getversioninfo") && screen.status != null && screen.status.sdInserted
                && screen.fcFrame != null && screen.playing));
        assertEquals(CameraBase.ChannelConfig.Ed, screen.states.get(0));
        assertEquals(DroneStandIn.SD_TOTAL, screen.status.sdSize);
        assertTrue(screen.status.free > 0 && screen.status.free < screen.status.sdSize);
        assertEquals(0xAA, screen.fcFrame[0] & 0xFF);
        assertEquals("5G_B2", manager.getUpdateInfo().model);
        assertEquals("1.0.3", manager.getUpdateInfo().version);
        assertTrue("the stream check was answered right", drone.isStreamChecked());

        // In SSD mode (ActCtrl.takePhoto) the drone takes its own photo onto its card.
        assertTrue(manager.isSsdMode());
        assertTrue(manager.takePhoto(1) > 0);
        assertTrue(Ui.until(() -> drone.getSdFiles().size() == 1 && screen.told("takepicture_res")));
        assertTrue(drone.getSdFiles().get(0).endsWith(".jpg"));

        // Recording on the card starts, the screen's record timer runs, and stopping leaves a video.
        manager.setRecord(true);
        assertTrue(Ui.until(drone::isRecording));
        assertTrue(manager.getChannelStatus().recordCount > 0);
        manager.setRecord(false);
        assertTrue(Ui.until(() -> !drone.isRecording() && drone.getSdFiles().size() == 2));
        assertTrue(drone.getSdFiles().get(1).endsWith(".mp4"));
        assertEquals(0, manager.getChannelStatus().recordCount);

        // The mirror request turns both the drone's mirror and flip on.
        assertTrue(manager.setMirror(true) > 0);
        assertTrue(Ui.until(() -> drone.getMirror() == 1 && drone.getFlip() == 1 && screen.told("setflip_res")));
    }

    @Test
    public void sdCardIsListedDownloadedDeletedAndFormattedAndTheLostLinkIsNoticed() throws Exception {
        manager.takePhoto(1);
        manager.takePhoto(1);
        assertTrue(Ui.until(() -> drone.getSdFiles().size() == 2));

        // The SD page asks for the listing; a tapped item (status 0) is downloaded on the photo tab.
        assertTrue(manager.checkState(3) > 0);
        assertTrue(Ui.until(() -> sdFiles().size() == 2));
        MediaFile photo = sdFiles().get(0);
        assertTrue(drone.getSdFiles().contains(photo.name));
        assertEquals(-1, photo.status);
        photo.status = 0;
        manager.setMode(0);
        assertTrue(Ui.until(() -> photo.status == 2));
        File local = new File(photo.getSavePath());
        assertEquals(FileUtils.getDirPath(activity, "HolyStone SD"), local.getParent());
        assertEquals(DroneStandIn.PHOTO_SIZE, local.length());

        // As ActPhoto, the card file is deleted; the next listing drops it from the album.
        assertTrue(manager.deleteFile(photo.name, 2) > 0);
        assertTrue(Ui.until(() -> drone.getSdFiles().size() == 1 && !drone.getSdFiles().contains(photo.name)));
        assertTrue(manager.checkState(3) > 0);
        assertTrue(Ui.until(() -> sdFiles().size() == 1));
        assertFalse(sdFiles().get(0).name.equals(photo.name));

        // The lost link: the screen is told, the manager is offline and the card album is emptied.
        drone.stop();
        assertTrue(Ui.until(() -> !manager.isConnected() && screen.lastState() == CameraBase.ChannelConfig.Dis));
        assertFalse(manager.getChannelStatus().online);
        assertTrue(sdFiles().isEmpty());
        // The card's space reply gives the used share: an empty card is not full, a used-up one is.
        String space = "{\"type\":\"getsdspace_res\",\"errorcode\":0,\"totalspace\":32,\"sdspace\":";
        ((MjxCameraController) manager.camera).onJsonMessage(null, space + "0}");
        assertFalse(manager.camera.channelStatus.full);
        ((MjxCameraController) manager.camera).onJsonMessage(null, space + "100}");
        assertTrue(manager.camera.channelStatus.full);
        // The command link keeps trying and finds the drone again.
        drone.start(DroneStandIn.Family.MJX_GPS);
        assertTrue(Ui.until(() -> manager.isConnected() && manager.isReady()
                && screen.lastState() == CameraBase.ChannelConfig.Ed));

        // Formatting empties the card.
        assertTrue(manager.formatSd() > 0);
        assertTrue(Ui.until(() -> drone.getSdFiles().isEmpty() && screen.told("setsdformat_res")));
    }
}
