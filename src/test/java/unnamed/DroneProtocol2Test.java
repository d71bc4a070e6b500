package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mjx.holystone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Mjx-GPS flight-controller protocol the GPS screen rests on: frames built with
 * their length and sum, the GPSInfo report parsed and its mode and satellites debounced, acks
 * handed to the callback of their command, the gimbal's idle frames repeated three times, and
 * broken frames dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneProtocol2Test {
    /** The GPSInfo frame of the worked example (31 bytes). */
    static final byte[] GPS_INFO = bytes("AA 01 1F 44 00 DB 76 0D BE 1A ED 43 0C 00 23 00 1E 78 F4 01 0A 02 76 0C 00 70 23 88 5A 00 01");

    final DroneProtocol2 protocol = new DroneProtocol2();
    final List<String> heard = new ArrayList<>();

    static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** A frame as the drone sends it: AA cmd len sum payload. */
    static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        f[2] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
            f[3] += f[4 + i];
        }
        f[3] += f[1] + f[2];
        return f;
    }

    void listen() {
        protocol.listener = new DroneProtocol2.ControlListener() {
            public void onRecordState(byte state) {
                heard.add("record " + state);
            }

            public void onPtzState(DroneProtocol2.PtzState state) {
                heard.add("ptz");
            }

            public void onPhotoState(byte state) {
                heard.add("photo " + state);
            }

            public void onGpsInfo(DroneProtocol2.GpsInfo info) {
                heard.add("gps");
            }

            public void onWiFiChannelState(byte state) {
                heard.add("wifi " + state);
            }
        };
    }

    DroneProtocol2.CommandCallback recorder() {
        return (cmd, success, status) -> heard.add(cmd + " " + success + " " + status);
    }

    @Test
    public void commandsAreFramedWithTheirLengthAndSum() {
        assertArrayEquals(bytes("AA 18 05 1E 01"), protocol.buildAppPhoto());
        assertArrayEquals(bytes("AA 1D 05 2A 08"), protocol.buildCmd((byte) 8, null));
        assertArrayEquals(bytes("AA 19 05 1E 00"), protocol.buildAppRecord(false));

        // The phone's position: latitude at 4, longitude at 8, both x 1e7 little-endian, flag at 15.
        byte[] gps = protocol.buildGpsInfo(113.961235, 22.589312, (byte) 3);
        assertEquals(16, gps.length);
        assertArrayEquals(Arrays.copyOfRange(GPS_INFO, 4, 12), Arrays.copyOfRange(gps, 4, 12));
        assertEquals(3, gps[15]);
        assertTrue(protocol.isValidFrame(gps));

        // Sticks: 0.5 is the middle (128), the ends are clamped to 28 and 253; the keys are bits.
        DroneProtocol2.ControlState c = protocol.ctrlState;
        c.aileron = 0.5f;
        c.elevator = 0f;
        c.throttle = 1f;
        c.rudder = -1f;
        c.isLock = true;
        c.isStop = true;
        c.isGpsMode = true;
        byte[] ctrl = protocol.buildCtrlCmd(c);
        assertEquals(11, ctrl.length);
        assertArrayEquals(new byte[]{(byte) 128, 28, (byte) 253, 28, 1 | 4 | 8}, Arrays.copyOfRange(ctrl, 4, 9));
        assertTrue(protocol.isValidFrame(ctrl));
    }

    @Test
    public void gpsReportIsReadAndItsModeAndSatellitesSettleOverThreeFrames() {
        listen();
        assertFalse(protocol.isRecentlyReceived());
        assertEquals(0, protocol.dispatchFrame(GPS_INFO));
        DroneProtocol2.GpsInfo info = protocol.gpsInfo;
        assertEquals(22.589312, info.getLatitude(), 1e-7);
        assertEquals(113.961235, info.getLongitude(), 1e-7);
        assertEquals(12, info.getAltitude(), 0);
        assertEquals(35, info.getDistance(), 0);
        assertEquals(30, info.getReturnAltitude(), 0);
        assertEquals(120, info.getFenceAltitude(), 0);
        assertEquals(500, info.getFenceDistance(), 0);
        assertEquals(11.8f, info.getVoltage(), 0.001f);
        assertEquals(7, info.getSignalLevel());
        assertEquals(3.5f, info.getSpeed(), 0.001f);
        assertEquals(2, info.getFlightState(true));
        assertEquals(90, info.getYaw(), 0);
        assertTrue(info.isExtendedFrame());
        assertTrue(protocol.isRecentlyReceived());
        // A new satellite count (and the mode with it) holds for two frames, then counts.
        assertEquals(0, info.getSatelliteCount());
        protocol.dispatchFrame(GPS_INFO);
        assertEquals(0, info.getSatelliteCount());
        protocol.dispatchFrame(GPS_INFO);
        assertEquals(12, info.getSatelliteCount());
        assertEquals(DroneProtocol2.GpsInfo.MODE_POSITION_HOLD, info.getFlightMode());
        assertEquals(Arrays.asList("gps", "gps", "gps"), heard);
        // After the long report the fence goes out in its long layout: return height, fence height.
        assertArrayEquals(new byte[]{30, 120}, Arrays.copyOfRange(protocol.buildFence((short) 120, (short) 500, (byte) 30, null), 4, 6));
    }

    @Test
    public void acksReachTheCallbackOfTheirCommand() {
        listen();
        protocol.buildFollowCommand(recorder());
        protocol.buildSetTurnBack(recorder());
        protocol.buildSetCircle(recorder());
        // Follow succeeds with status 2, the other commands with 1.
        protocol.dispatchFrame(frame(0x04, 2));
        protocol.dispatchFrame(frame(0x04, 1));
        protocol.dispatchFrame(frame(0x16, 1));
        protocol.dispatchFrame(frame(0x06, 2));
        // Photo and record replies go to the listener; an ack nobody waits for is only counted.
        protocol.dispatchFrame(frame(0x18, 1));
        protocol.dispatchFrame(frame(0x19, 0));
        protocol.dispatchFrame(frame(0x07, 1));
        assertEquals(Arrays.asList("SetFollow true 2", "SetFollow false 1", "SetTurnBack true 1", "SetCircle false 2",
                "photo 1", "record 0"), heard);

        // The tips the screen shows for them.
        assertEquals(0, DroneProtocol2.getTipResId(DroneProtocol2.Command.SetTurnBack, true, (byte) 1, (byte) -1));
        assertEquals(R.string.set_tip_setfollowError1, DroneProtocol2.getTipResId(DroneProtocol2.Command.SetFollow, false, (byte) 1, (byte) -1));
        assertTrue(DroneProtocol2.isFenceTip(DroneProtocol2.getTipResId(DroneProtocol2.Command.SetCircle, false, (byte) 2, (byte) -1)));
        assertEquals(R.string.set_tip_Err, DroneProtocol2.getTipResId(DroneProtocol2.Command.SetCmd, false, (byte) 0, (byte) 8));
        assertEquals(0, DroneProtocol2.getTipResId(DroneProtocol2.Command.SetCmd, false, (byte) 0, (byte) 2));
    }

    @Test
    public void gimbalIdleFramesAreSentThreeTimesAfterACommand() {
        DroneProtocol2.PtzState ptz = protocol.ptzState;
        assertNull("nothing to say yet", protocol.buildPtzCmd(ptz, false));
        ptz.vertical = 1;
        byte[] up = protocol.buildPtzCmd(ptz, false);
        assertEquals(25, up[5]);
        ptz.vertical = 0;
        for (int i = 0; i < 3; i++) {
            byte[] idle = protocol.buildPtzCmd(ptz, false);
            assertNotNull(idle);
            assertEquals(0, idle[4] | idle[5]);
        }
        assertNull(protocol.buildPtzCmd(ptz, false));
        // The key form: one bit per gimbal calibration step, then idle frames again.
        ptz.startCalibration(2);
        assertEquals(4, protocol.buildPtzCmdBit(ptz, false)[6]);
    }

    @Test
    public void brokenFramesAreDropped() {
        listen();
        byte[] badSum = GPS_INFO.clone();
        badSum[3]++;
        byte[] cut = Arrays.copyOf(GPS_INFO, 20);
        byte[] badHeader = GPS_INFO.clone();
        badHeader[0] = 0x55;
        assertEquals(-1, protocol.dispatchFrame(badSum));
        assertEquals(-1, protocol.dispatchFrame(cut));
        assertEquals(-1, protocol.dispatchFrame(badHeader));
        assertEquals(-1, protocol.dispatchFrame(new byte[]{(byte) 0xAA, 0x01, 0x03}));
        assertEquals(-1, protocol.dispatchFrame(null));
        // An unknown command is no sign of life from the drone.
        assertEquals(-2, protocol.dispatchFrame(frame(0x30, 1)));
        assertEquals(0, protocol.getLastReceiveTime());
        // The app's own 16-byte position frame is not a report.
        assertEquals(0, protocol.dispatchFrame(protocol.buildGpsInfo(114.0, 22.5, (byte) 0)));
        assertFalse(protocol.gpsInfo.hasReceived());
        assertTrue(heard.isEmpty());
    }
}
