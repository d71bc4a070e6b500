package unnamed;

/**
 * Control codec of the camera drones without GPS (the flight screen ActCtrl / FrgmCtrl). The
 * fragment writes the sticks, trims and command flags into the fields; buildControlPacket turns
 * them into the control frame the flight controller takes, the same 17-byte frame as the HY
 * drones' (header 0x68, command 0x01, 13 payload bytes, XOR of bytes 1..15 last):
 * <pre>
 *  [3] aileron  [4] elevator  [5] throttle  [6] rudder   (encodeChannel; aileron and elevator
 *                                                         carry their trims)
 *  [7]  bits 0-5 aileron trim, bits 6-7 elevator trim bits 0-1
 *  [8]  bits 0-3 elevator trim bits 2-5, bit4 take-off, bit5 land, bit6 stop, bit7 lock
 *  [9]  bit0 headless, bit1 gyro calibration, bit2 roll, bit3 photo, bit4 record,
 *       bit5 sticks on (udrlSwitch), bit6 enabled, bit7 camera recording (reverse)
 *  [10] bit0 paused, bit1 spareFlag, bit2 spareSwitch, bits 4-5 speed level, bits 6-7 spareMode
 *  [11] bits 0-2 roll direction (ROLL_*), bits 3-4 spareLevel, bits 5-7 channel 5 bits 0-2
 *  [12] channel 5 bits 3-10   [13] bit0 channel 5 bit 11, bits 1-7 channel 6 bits 0-6
 *  [14] bits 0-4 channel 6 bits 7-11, bits 5-7 spareValue bits 0-2   [15] spareValue bits 3-10
 * </pre>
 * Channels 5 and 6 are 12-bit (0..1 as 0..4095). The flight controller answers with 7-byte
 * status frames: 88 speed flags status features key XOR (XOR of bytes 1..5), see parsePacket.
 */
public class CtrlModel extends PacketCodec {
    public static final byte HEADER = (byte) 0x68;
    public static final byte CMD_CONTROL = 0x01;
    public static final int FRAME_LENGTH = 17;
    public static final byte STATUS_HEADER = (byte) 0x88;
    public static final int STATUS_LENGTH = 7;

    // Byte 8.
    public static final int BIT_TAKE_OFF = 0x10;
    public static final int BIT_LAND = 0x20;
    public static final int BIT_STOP = 0x40;
    public static final int BIT_LOCK = 0x80;
    // Byte 9.
    public static final int BIT_HEADLESS = 0x01;
    public static final int BIT_GYRO_CALIBRATE = 0x02;
    public static final int BIT_ROLL = 0x04;
    public static final int BIT_PHOTO = 0x08;
    public static final int BIT_RECORD = 0x10;
    public static final int BIT_UDRL_SWITCH = 0x20;
    public static final int BIT_ENABLED = 0x40;
    public static final int BIT_REVERSE = 0x80;
    // Byte 11, bits 0-2: the direction of a flip.
    public static final int ROLL_NONE = 0;
    public static final int ROLL_RIGHT = 1;
    public static final int ROLL_LEFT = 2;
    public static final int ROLL_FORWARD = 3;
    public static final int ROLL_BACK = 4;

    // Status frame, byte 2.
    public static final int FLAG_HEADLESS = 0x01;
    public static final int FLAG_PHOTO_KEY = 0x02;
    public static final int FLAG_RECORD = 0x04;
    public static final int FLAG_LOW_BATTERY = 0x08;
    // Status frame, byte 3.
    public static final int STATUS_LANDED = 0;
    public static final int STATUS_CALIBRATING = 1;
    public static final int STATUS_FLYING = 2;
    public static final int STATUS_LOCKED = 3;
    // Status frame, byte 4: what the drone lets the app do.
    public static final int FEATURE_UDRL_SWITCH = 0x01;
    public static final int FEATURE_CTRL_MODE = 0x02;
    public static final int FEATURE_LOCK = 0x04;
    public static final int FEATURE_LOW_TIP = 0x08;
    public static final int ALL_FEATURES = 0x0F;
    // Status frame, byte 5: a key of the drone's remote, one press per new non-zero value.
    public static final int KEY_PHOTO = 1;
    public static final int KEY_RECORD = 2;

    public static final int TIP_COLOR = 0xFFFF0000;

    public interface StateListener {
        void onCtrlStateChanged(CtrlModel model, State state);
    }

    public interface KeyListener {
        void onPhotoKey(byte key);

        void onRecordKey(byte key);
    }

    /** What the flight controller reported in its last status frame. */
    public static class State {
        public int speed = 0;
        public boolean headless = false;
        public boolean photoKey = false;
        public boolean record = false;
        public int status = STATUS_LANDED;
        public int features = ALL_FEATURES;

        public boolean isFlying() {
            return status == STATUS_FLYING;
        }

        public boolean isLocked() {
            return status == STATUS_LOCKED;
        }

        public void copyFrom(State other) {
            speed = other.speed;
            headless = other.headless;
            photoKey = other.photoKey;
            record = other.record;
            status = other.status;
            features = other.features;
        }
    }

    /** The controls the drone supports, from the features of its last status frame. */
    public class Support {
        public boolean hasUdrlSwitch() {
            return (state.features & FEATURE_UDRL_SWITCH) != 0;
        }

        public boolean hasCtrlMode() {
            return (state.features & FEATURE_CTRL_MODE) != 0;
        }

        public boolean hasLock() {
            return (state.features & FEATURE_LOCK) != 0;
        }

        public boolean hasLowTip() {
            return (state.features & FEATURE_LOW_TIP) != 0;
        }

        public int getTipColor() {
            return TIP_COLOR;
        }
    }

    public float aileron = 0.5f;
    public float elevator = 0.5f;
    public float throttle = 0.5f;
    public float rudder = 0.5f;
    public float channel5 = 0.5f;
    public float channel6 = 0.5f;
    public float aileTrim = 0.5f;
    public float elevTrim = 0.5f;
    public boolean takeOff = false;
    public boolean land = false;
    public boolean stop = false;
    public boolean lock = false;
    public boolean headless = false;
    public boolean gyroCalibrate = false;
    public boolean roll = false;
    public boolean photo = false;
    public boolean record = false;
    public boolean udrlSwitch = false;
    public boolean enabled = false;
    public boolean reverse = false;
    public boolean paused = false;
    public boolean spareFlag = false;
    public boolean spareSwitch = false;
    public int speed = 0;
    public int spareMode = 0;
    public int spareLevel = 0;
    public int spareValue = 0;
    /** Picked flip direction: ±1 sideways (right positive), ±2 forward/back (forward positive). */
    public int rollAction = 0;

    public StateListener stateListener = null;
    public KeyListener keyListener = null;
    public final State state = new State();
    public final Support support = new Support();
    public int lastKey = 0;
    public long lastAlarmTime = 0;

    public CtrlModel(float channelMax, float trimMax, float trimMid, int speedBits) {
        super(channelMax, trimMax, trimMid, speedBits);
    }

    public int getSpeedLevels() {
        return 1 << speedBits;
    }

    /** Trim-slider value of the centre. */
    public float getTrimMid() {
        return trimMid;
    }

    /** Whether a status frame reported the low-battery alarm within the last windowMs. */
    public boolean isAlarmActive(long windowMs) {
        return lastAlarmTime > 0 && System.currentTimeMillis() - lastAlarmTime < windowMs;
    }

    public static int rollCode(int rollAction) {
        switch (rollAction) {
            case 1:
                return ROLL_RIGHT;
            case -1:
                return ROLL_LEFT;
            case 2:
                return ROLL_FORWARD;
            case -2:
                return ROLL_BACK;
            default:
                return ROLL_NONE;
        }
    }

    @Override
    public byte[] buildControlPacket() {
        int aileTrimBits = encodeTrim(aileTrim);
        int elevTrimBits = encodeTrim(elevTrim);
        int ch5 = Math.round(Math.max(0, Math.min(1, channel5)) * 4095);
        int ch6 = Math.round(Math.max(0, Math.min(1, channel6)) * 4095);
        byte[] f = new byte[FRAME_LENGTH];
        f[0] = HEADER;
        f[1] = CMD_CONTROL;
        f[2] = FRAME_LENGTH - 4;
        f[3] = encodeChannel(aileron, aileTrim, 1, true);
        f[4] = encodeChannel(elevator, elevTrim, 1, true);
        f[5] = encodeChannel(throttle, 0.5f, 1, false);
        f[6] = encodeChannel(rudder, 0.5f, 1, true);
        f[7] = (byte) (aileTrimBits & 0x3F | (elevTrimBits & 3) << 6);
        f[8] = (byte) (elevTrimBits >> 2 & 0xF | (takeOff ? BIT_TAKE_OFF : 0) | (land ? BIT_LAND : 0)
                | (stop ? BIT_STOP : 0) | (lock ? BIT_LOCK : 0));
        f[9] = (byte) ((headless ? BIT_HEADLESS : 0) | (gyroCalibrate ? BIT_GYRO_CALIBRATE : 0) | (roll ? BIT_ROLL : 0)
                | (photo ? BIT_PHOTO : 0) | (record ? BIT_RECORD : 0) | (udrlSwitch ? BIT_UDRL_SWITCH : 0)
                | (enabled ? BIT_ENABLED : 0) | (reverse ? BIT_REVERSE : 0));
        f[10] = (byte) ((paused ? 1 : 0) | (spareFlag ? 2 : 0) | (spareSwitch ? 4 : 0)
                | (speed & ((1 << speedBits) - 1)) << 4 | (spareMode & 3) << 6);
        f[11] = (byte) (rollCode(rollAction) | (spareLevel & 3) << 3 | (ch5 & 7) << 5);
        f[12] = (byte) (ch5 >> 3);
        f[13] = (byte) (ch5 >> 11 & 1 | (ch6 & 0x7F) << 1);
        f[14] = (byte) (ch6 >> 7 & 0x1F | (spareValue & 7) << 5);
        f[15] = (byte) (spareValue >> 3);
        f[16] = xor(f, 1, FRAME_LENGTH - 1);
        return f;
    }

    /**
     * Reads a status frame: 88 speed flags status features key XOR. Returns 0 when taken, -1 for
     * another or a short frame and -2 for a wrong XOR. The listener gets every status taken; a
     * key value that differs from the last one and is not 0 is one press of that key.
     */
    @Override
    public int parsePacket(byte[] packet) {
        if (packet == null || packet.length < STATUS_LENGTH || packet[0] != STATUS_HEADER) {
            return -1;
        }
        if (xor(packet, 1, STATUS_LENGTH - 1) != packet[STATUS_LENGTH - 1]) {
            return -2;
        }
        int flags = packet[2] & 0xFF;
        state.speed = packet[1] & ((1 << speedBits) - 1);
        state.headless = (flags & FLAG_HEADLESS) != 0;
        state.photoKey = (flags & FLAG_PHOTO_KEY) != 0;
        state.record = (flags & FLAG_RECORD) != 0;
        state.status = packet[3] & 0xFF;
        state.features = packet[4] & 0xFF;
        if ((flags & FLAG_LOW_BATTERY) != 0) {
            lastAlarmTime = System.currentTimeMillis();
        }
        int key = packet[5] & 0xFF;
        KeyListener kl = keyListener;
        if (key != lastKey && kl != null) {
            if (key == KEY_PHOTO) {
                kl.onPhotoKey((byte) key);
            } else if (key == KEY_RECORD) {
                kl.onRecordKey((byte) key);
            }
        }
        lastKey = key;
        StateListener sl = stateListener;
        if (sl != null) {
            sl.onCtrlStateChanged(this, state);
        }
        return 0;
    }

    public static byte xor(byte[] data, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= data[i];
        }
        return x;
    }
}
