/*
 * Checks CtrlModel three ways: how stick and trim values turn into channel codes, where each field
 * sits in the 17-byte control frame and its xor check, and how the 7-byte status frame is parsed
 * into state, feature support, alarm and key events. Each test builds a fresh model through
 * model(), so nothing carries over between tests. status() builds frames with a valid check byte,
 * so a test can vary one field at a time. Listeners are set before parsing because parsePacket
 * reports through them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The control codec of the camera drones without GPS: the frame it sends and the status it reads. */
public class CtrlModelTest {
    /**
     * The assertions below rely on these arguments giving channel codes 0 to 255, trim codes 0 to
     * 63, and trim offsets measured from 32.
     */
    static CtrlModel model() {
        return new CtrlModel(255f, 63f, 32f, 2);
    }

    /**
     * Reads a byte as unsigned so that a code of 255 compares as 255 rather than as -1.
     */
    static int u(byte b) {
        return b & 0xFF;
    }

    /**
     * Sets the header byte, the five status fields and the xor check byte. The check byte is still
     * 0 when the xor is taken, so it changes nothing whether or not the span includes it.
     */
    static byte[] status(int speed, int flags, int status, int features, int key) {
        byte[] f = {(byte) 0x88, (byte) speed, (byte) flags, (byte) status, (byte) features, (byte) key, 0};
        f[6] = CtrlModel.xor(f, 1, 6);
        return f;
    }

    @Test
    public void channelRangesAndTrims() {
        CtrlModel m = model();
        // With the stick and the trim both in the middle, the code is 128 (0.5 x 255 = 127.5,
        // rounded up).
        assertEquals(128, u(m.encodeChannel(0.5f, 0.5f, 1, true)));
        assertEquals(0, u(m.encodeChannel(0f, 0.5f, 1, true)));
        assertEquals(255, u(m.encodeChannel(1f, 0.5f, 1, true)));
        // Beyond the ends the code stays at the ends, also when a trim pushes further.
        assertEquals(255, u(m.encodeChannel(1.3f, 1f, 1, true)));
        // A stick below 0 with the lowest trim still stops at 0 and does not wrap.
        assertEquals(0, u(m.encodeChannel(-0.2f, 0f, 1, true)));
        // A full trim moves the centre by its code's distance from 32.
        assertEquals(128 + 31, u(m.encodeChannel(0.5f, 1f, 1, true)));
        // The trim range is lopsided: a full trim adds 63 - 32 = 31, a zero trim subtracts 32.
        assertEquals(128 - 32, u(m.encodeChannel(0.5f, 0f, 1, true)));
        // A doubled deflection is taken around the centre for a stick, from 0 for the throttle.
        assertEquals(191, u(m.encodeChannel(0.625f, 0.5f, 2, true)));
        // For the throttle, 0.125 doubled is 0.25, and 0.25 x 255 = 63.75 rounds to 64.
        assertEquals(64, u(m.encodeChannel(0.125f, 0.5f, 2, false)));
        assertEquals(0, m.encodeTrim(0f));
        // 0.5 x 63 = 31.5 rounds to 32. A trim above 1 is clamped to 63.
        assertEquals(32, m.encodeTrim(0.5f));
        assertEquals(63, m.encodeTrim(1f));
        assertEquals(63, m.encodeTrim(1.5f));
    }

    @Test
    public void controlFrameLayoutAndChecksum() {
        CtrlModel m = model();
        m.aileron = 1f;
        m.elevator = 0f;
        m.throttle = 0.5f;
        m.rudder = 0.25f;
        m.aileTrim = 1f;
        m.elevTrim = 0f;
        m.takeOff = true;
        m.stop = true;
        m.headless = true;
        m.gyroCalibrate = true;
        m.record = true;
        m.speed = 3;
        m.rollAction = -2;
        m.channel5 = 1f;
        m.channel6 = 0f;
        byte[] f = m.buildControlPacket();
        // Bytes 3 to 6 carry aileron, elevator, throttle and rudder in that order. The rudder at
        // 0.25 gives 63.75, rounded to 64.
        assertEquals(17, f.length);
        assertEquals(0x68, u(f[0]));
        assertEquals(0x01, u(f[1]));
        assertEquals(13, u(f[2]));
        assertEquals(255, u(f[3]));
        assertEquals(0, u(f[4]));
        assertEquals(128, u(f[5]));
        assertEquals(64, u(f[6]));
        // Aileron trim 63 in bits 0-5 of byte 7, elevator trim 0 across bytes 7 and 8.
        assertEquals(63, u(f[7]));
        assertEquals(CtrlModel.BIT_TAKE_OFF | CtrlModel.BIT_STOP, u(f[8]));
        assertEquals(CtrlModel.BIT_HEADLESS | CtrlModel.BIT_GYRO_CALIBRATE | CtrlModel.BIT_RECORD, u(f[9]));
        // The speed sits in bits 4 and 5 of byte 10, so 3 becomes 48.
        assertEquals(3 << 4, u(f[10]));
        // Channel 5 at full scale (4095) spreads over bytes 11 to 13.
        assertEquals(CtrlModel.ROLL_BACK | 7 << 5, u(f[11]));
        assertEquals(0xFF, u(f[12]));
        assertEquals(1, u(f[13]));
        // The check byte is the xor of bytes 1 to 15 and is stored last, so the header byte is not
        // part of it.
        assertEquals(CtrlModel.xor(f, 1, 16), f[16]);

        // The elevator trim's six bits are split 2 + 4; the speed is cut to its two bits.
        m.elevTrim = 1f;
        m.speed = 5;
        f = m.buildControlPacket();
        assertEquals(3, u(f[7]) >> 6);
        assertEquals(0xF, u(f[8]) & 0xF);
        // 5 keeps only its low two bits: 5 & 3 = 1.
        assertEquals(1, u(f[10]) >> 4 & 3);

        // An action outside -2..2, such as 3, maps to ROLL_NONE, the same code as 0.
        int[] actions = {0, 1, -1, 2, -2, 3};
        int[] codes = {CtrlModel.ROLL_NONE, CtrlModel.ROLL_RIGHT, CtrlModel.ROLL_LEFT, CtrlModel.ROLL_FORWARD,
                CtrlModel.ROLL_BACK, CtrlModel.ROLL_NONE};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(codes[i], CtrlModel.rollCode(actions[i]));
        }
    }

    @Test
    public void statusFrameGivesStateSupportAlarmAndKeys() {
        CtrlModel m = model();
        final List<CtrlModel.State> states = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        // A copy is kept so each entry shows the state as it was after its own frame.
        m.stateListener = (model, state) -> {
            CtrlModel.State copy = new CtrlModel.State();
            copy.copyFrom(state);
            states.add(copy);
        };
        m.keyListener = new CtrlModel.KeyListener() {
            @Override
            public void onPhotoKey(byte key) {
                keys.add("photo");
            }

            @Override
            public void onRecordKey(byte key) {
                keys.add("record");
            }
        };
        // Before any frame the drone is taken to allow everything.
        assertTrue(m.support.hasUdrlSwitch() && m.support.hasCtrlMode() && m.support.hasLock() && m.support.hasLowTip());

        // 0 means the frame was taken. Only the UDRL switch feature bit is set, so the other three
        // supports turn off.
        assertEquals(0, m.parsePacket(status(2, CtrlModel.FLAG_HEADLESS | CtrlModel.FLAG_RECORD,
                CtrlModel.STATUS_FLYING, CtrlModel.FEATURE_UDRL_SWITCH, 0)));
        CtrlModel.State s = states.get(0);
        assertEquals(2, s.speed);
        assertTrue(s.headless && s.record && !s.photoKey);
        assertTrue(s.isFlying() && !s.isLocked());
        assertTrue(m.support.hasUdrlSwitch());
        assertFalse(m.support.hasCtrlMode() || m.support.hasLock() || m.support.hasLowTip());
        assertFalse(m.isAlarmActive(2000));

        // The low-battery flag turns the alarm on. isAlarmActive(2000) then reports true, while an
        // argument of 0 reports false.
        m.parsePacket(status(0, CtrlModel.FLAG_LOW_BATTERY, CtrlModel.STATUS_LOCKED, CtrlModel.ALL_FEATURES, 0));
        assertTrue(states.get(1).isLocked());
        assertTrue(m.isAlarmActive(2000));
        assertFalse(m.isAlarmActive(0));

        // A key counts once per new non-zero value.
        m.parsePacket(status(0, 0, 0, 0, CtrlModel.KEY_PHOTO));
        m.parsePacket(status(0, 0, 0, 0, CtrlModel.KEY_PHOTO));
        m.parsePacket(status(0, 0, 0, 0, CtrlModel.KEY_RECORD));
        m.parsePacket(status(0, 0, 0, 0, 0));
        m.parsePacket(status(0, 0, 0, 0, CtrlModel.KEY_RECORD));
        assertEquals(List.of("photo", "record", "record"), keys);
    }

    @Test
    public void badFramesAreRefusedAndChangeNothing() {
        CtrlModel m = model();
        final int[] calls = {0};
        m.stateListener = (model, state) -> calls[0]++;
        byte[] f = status(1, 0, CtrlModel.STATUS_FLYING, 0, 0);
        // Flipping one bit of the check byte leaves the frame complete but failing its check,
        // which gives -2, apart from the -1 of short, wrongly headed or null frames.
        f[6] ^= 1;
        assertEquals(-2, m.parsePacket(f));
        assertEquals(-1, m.parsePacket(new byte[]{(byte) 0x88, 1, 0, 2}));
        byte[] other = status(1, 0, CtrlModel.STATUS_FLYING, 0, 0);
        other[0] = (byte) 0xAA;
        assertEquals(-1, m.parsePacket(other));
        assertEquals(-1, m.parsePacket(null));
        // No refused frame reached the listener. The state is still the default one, which allows
        // all features.
        assertEquals(0, calls[0]);
        assertFalse(m.state.isFlying());
        assertEquals(CtrlModel.ALL_FEATURES, m.state.features);
    }
}
