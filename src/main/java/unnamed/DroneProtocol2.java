/*
 * Builds the byte frames sent to a drone and decodes the frames it sends back. Each frame is 0xAA,
 * a command byte, a total-length byte, then at index 3 a checksum: the wrapping byte sum of every
 * byte except indexes 0 and 3. writeHeader and setChecksum produce this layout and isValidFrame
 * checks it. Multi-byte values are little-endian, and coordinates are degrees times COORD_SCALE.
 * Build methods store their CommandCallback in a per-command field that dispatchFrame calls when
 * the matching reply arrives, while GPS and gimbal replies update the shared gpsInfo and ptzState
 * and go to the ControlListener.
 */
package unnamed;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mjx.holystone.R;

import java.util.Locale;

/**
 * 无人机协议：封装无人机通信功能
 */
public class DroneProtocol2
{
    public static final byte STATUS_2 = 2;
    public static final byte STATUS_1 = 1;
    public static final byte STATUS_0 = 0;

    /*位定义*/
    public static final byte BIT_0 = 1;
    public static final byte BIT_1 = 2;
    public static final byte BIT_2 = 4;
    public static final byte BIT_3 = 8;
    public static final byte BIT_4 = 16;
    public static final byte BIT_5 = 32;

    /**
     * Log tag for the satellite-count trace that parseFrame writes through AppLog.debug on every
     * accepted GPS frame.
     */
    public static final String TAG = "droneGps";

    public static final boolean DEBUG_ENABLED = false;

    /**
     * Written at index 0 by writeHeader; isValidFrame returns false as soon as index 0 differs,
     * before it reads any other byte.
     */
    public static final byte FRAME_HEADER = (byte) 0xAA;

    public static final PointF TEST_POINT_1 = new PointF(22.589312f, 113.961235f);
    public static final PointF TEST_POINT_2 = new PointF(23.440730f, 116.802240f);
    public static final PointF TEST_POINT_3 = new PointF(22.709278f, 114.201164f);

    //经纬度精度缩小倍数
    public static double COORD_SCALE = 1e7;

    /**
     * One reply callback per acknowledged command. Each build method that takes a callback
     * overwrites its field, so only the latest request's callback is kept. dispatchFrame reads the
     * field when a reply with that command byte arrives and never clears it, so a repeated reply
     * fires the same callback again.
     */
    public CommandCallback fenceCallback;
    public CommandCallback radiusCallback;
    public CommandCallback followCallback;
    public CommandCallback exitFollowCallback;
    public CommandCallback circleCallback;
    public CommandCallback exitCircleCallback;
    public CommandCallback cruiseCallback;
    public CommandCallback exitCruiseCallback;
    public CommandCallback upCruiseCallback;
    public CommandCallback turnBackCallback;
    public CommandCallback exitTurnBackCallback;
    public CommandCallback cmdCallback;

    //回调接口
    public ControlListener listener;

    /**
     * Created once in the constructor and reused. Every GPS frame overwrites this same object's
     * fields before it is handed to onGpsInfo, so a listener that keeps the reference sees its
     * values change on later frames.
     */
    public final GpsInfo gpsInfo;
    public final ControlState ctrlState;
    public final PtzState ptzState;

    //最近一次接收数据时间（毫秒时间戳）
    public long lastReceiveTime;
    //最近一次上传航点的命令字
    public byte lastUpCruiseType;
    //最近一次收到有效帧头的时间（毫秒时间戳）
    public long lastFrameTime;

    /**
     * Command bytes as carried at index 1 of every frame. UpCruise is a base value: buildUpCruise
     * adds its frame index 0..5 to it, giving command bytes 0x10..0x15 on the wire.
     */
    public enum Command
    {
        GPSInFo((byte) 0x01),
        SetFence((byte) 0x02),
        SetRadius((byte) 0x03),
        SetFollow((byte) 0x04),
        ExitFollow((byte) 0x05),
        SetCircle((byte) 0x06),
        ExitCircle((byte) 0x07),
        SetCruise((byte) 0x08),
        ExitCruise((byte) 0x09),
        UpCruise((byte) 0x10),
        SetTurnBack((byte) 0x16),
        ExitTurnBack((byte) 0x17),
        //APP 照相
        AppPhoto((byte) 0x18),
        AppRecord((byte) 0x19),
        WiFiChannel((byte) 0x1a),
        CtrlCmd((byte) 0x1C),
        SetCmd((byte) 0x1D),
        PtzCmd((byte) 0x1E),
        //GPS开关控制
        GpsOnOffCmd((byte) 0x20),
        RelayPtzCmd((byte) 0x2E),

        SetDlyLineFb((byte) 0x50),
        ExitDlyLineFb((byte) 0x51),
        SetDlyGoAg((byte) 0x52),
        ExitDlyGoAg((byte) 0x53),
        SetDlyRound((byte) 0x54),
        ExitDlyRound((byte) 0x55),;

        private byte value;

        Command(byte value)
        {
            this.value = value;
        }

        public byte getValue()
        {
            return value;
        }

        /**
         * Linear scan over all constants. Returns null for a byte that no constant uses, which
         * dispatchFrame turns into its -2 result.
         */
        public static Command fromValue(byte value)
        {
            for (Command cmd : values())
            {
                if (cmd.value == value)
                {
                    return cmd;
                }
            }
            return null;
        }

        /**
         * Builds a new array on each call with the same 26 constants in declaration order, so a
         * caller can reorder or overwrite it without affecting the enum.
         */
        public static Command[] copyValues()
        {
            Command cms[] = {GPSInFo, SetFence, SetRadius, SetFollow, ExitFollow, SetCircle, ExitCircle, SetCruise,
                    ExitCruise, UpCruise, SetTurnBack, ExitTurnBack, AppPhoto, AppRecord, WiFiChannel, CtrlCmd, SetCmd,
                    PtzCmd, GpsOnOffCmd, RelayPtzCmd, SetDlyLineFb, ExitDlyLineFb, SetDlyGoAg, ExitDlyGoAg, SetDlyRound,
                    ExitDlyRound};
            return cms;
        }
    }

    // -- 回调接口 ---------------------------------------------------------------------------

    /**
     * 设置类指令的应答回调
     */
    public interface CommandCallback
    {
        /**
         * status is the raw byte at index 4 of the reply; success is whether that byte equals the
         * value dispatchFrame expects for this command (0x02 for SetFollow, 0x01 for the other
         * acknowledged commands).
         */
        void onResult(Command cmd, boolean success, byte status);
    }

    /**
     * 接收数据回调
     */
    public interface ControlListener
    {
        /**
         * All methods are called synchronously from dispatchFrame on the caller's thread; the byte
         * arguments are the reply's index-4 byte.
         */
        void onRecordState(byte state);

        void onPtzState(PtzState state);

        void onPhotoState(byte state);

        void onGpsInfo(GpsInfo info);

        void onWiFiChannelState(byte state);
    }

    /**
     * 无人机GPS信息类
     */
    public static class GpsInfo
    {
        /**
         * Values of flightMode. The predicate methods below compare flightMode against the same
         * numbers written as literals, so editing a constant here does not change them.
         */
        public static final byte MODE_LOCKED_NO_GPS = 0;
        public static final byte MODE_ALTITUDE_HOLD = 1;
        public static final byte MODE_POSITION_HOLD = 2;
        public static final byte MODE_RETURN = 3;
        public static final byte MODE_FOLLOW = 4;
        public static final byte MODE_CIRCLE = 5;
        public static final byte MODE_TRACK = 6;
        public static final byte MODE_POWER_OFF = 7;
        public static final byte MODE_GYRO_CALIBRATION = 8;
        public static final byte MODE_COMPASS_HORIZONTAL_CALIBRATION = 9;
        public static final byte MODE_COMPASS_VERTICAL_CALIBRATION = 10;
        public static final byte MODE_DESCENDING = 11;
        public static final byte MODE_IDLE = 12;
        public static final byte MODE_LOCKED_GPS = 13;
        public static final byte MODE_LINE_FORWARD = 14;
        public static final byte MODE_LINE_BACKWARD = 15;
        public static final byte MODE_ONE_KEY_FAR = 16;
        public static final byte MODE_POINT_CIRCLE = 17;
        public static final byte MODE_LOW_BATTERY_LANDING = 18;

        //经度
        public int longitudeRaw;
        //纬度
        public int latitudeRaw;
        //高度
        public short altitude;
        //离家距离
        public short distance;
        /**
         * Little-endian signed short read from indexes 18-19 of a GPS frame.
         */
        public short fenceDistance;
        //返航高度
        public byte returnAltitude;
        //圈半径
        public byte circleRadius;
        //飞行模式
        public byte flightMode;
        //电压
        public byte voltage;
        //状态1
        public byte statusFlags1;
        //信号
        public byte signal;
        //状态2
        public byte statusFlags2;
        //水平速度(单位0.1m/s)
        public int speed;
        //卫星数量
        public int satelliteCount;
        /**
         * quality and detecting are bits 5 and 6 of the satellite byte at index 23, whose low five
         * bits hold the satellite count 0..31.
         */
        public int quality;
        public int detecting;
        /**
         * In frames longer than 26 bytes this is the unsigned byte at index 17 (0..255); in
         * shorter frames it is the signed little-endian short at indexes 16-17.
         */
        public int fenceAltitude;
        //航向
        public short yaw;
        //true:长帧 false:短帧
        public boolean extended = false;
        //数据接收时间
        public long receiveTime = 0L;
        /**
         * True for frames longer than 30 bytes, which is exactly when the byte at index 30 that
         * feeds rawFlag is present.
         */
        public boolean longFrame = false;
        /**
         * Stays -1 until a frame of at least 31 bytes arrives, then holds bit 0 of index 30; later
         * shorter frames keep the last value.
         */
        public int rawFlag = -1;
        /**
         * -1 until the published flightMode is 0 or 13, then 0 or 1; other modes leave it as it
         * was, which isStationary relies on while the mode is idle.
         */
        public int flightDir = -1;
        /**
         * -1 marks that no frame has been seen, so the first accepted frame always counts as a
         * change and starts the countdown.
         */
        public int lastSatCount = -1;
        //卫星数变化后需要稳定的帧数
        public int changeCountdown = 0;
        /**
         * 0 until getBatteryLevel first runs with status1 bits 0 and 1 clear, then 2 or 3. It can
         * move from 2 to 3 but never back down.
         */
        public int batteryState = 0;

        public GpsInfo()
        {
        }

        /**
         * Parses at once; if the frame is rejected every field keeps its default and hasReceived
         * stays false.
         */
        public GpsInfo(@NonNull byte[] frame)
        {
            parseFrame(frame);
        }

        //是否扩展数据
        public static boolean extendedOf(GpsInfo info)
        {
            // Read by buildFence, which picks its byte layout from whether the last parsed GPS
            // frame was longer than 26 bytes.
            return info.extended;
        }

        /**
         * Maps status2 bits 7 and 3 to 0, 1 or 2. With detectingFlow true: both bits give 2, bit 3
         * alone gives 1, anything else 0. With false: both bits give 2, anything else 0. Example:
         * statusFlags2 0x08 returns 1 with true but 0 with false. Every branch assigns state, so
         * -1 is never returned.
         */
        public int getFlightState(boolean detectingFlow)
        {
            int state = -1;
            if (detectingFlow)
            {
                if (hasStatus2Bits7And3())
                {
                    state = 2;
                } else
                {
                    boolean takoff = isStatus2Bit3Only();
                    if (takoff)
                    {
                        state = 1;
                    } else
                    {
                        state = 0;
                    }
                }
            } else
            {
                if (isStatus2Bits7And3())
                {
                    state = 2;
                } else
                {
                    state = 0;
                }
            }
            return state;
        }

        /**
         * speed is an unsigned byte in 0.1 m/s, so the result is 0.0..25.5; raw 35 gives 3.5.
         */
        public float getSpeed()
        {
            return speed / 10.0f;
        }

        /**
         * Bit 7 of the signal byte; the & 0x80 test works for the negative byte value the set bit
         * produces.
         */
        public boolean isSignalBit7()
        {
            return (signal & 0x80) == 128;
        }

        public boolean isDisabled()
        {
            return false;
        }

        /**
         * voltage is a signed byte in 0.1 V, so raw 120 gives 12.0 and raw values above 127 come
         * out negative.
         */
        public float getVoltage()
        {
            return voltage / 10.0f;
        }

        /**
         * Returns 1..4. When status1 bit 0 or 1 is set, bit 1 gives 1 and bit 0 alone gives 2,
         * without touching batteryState. Otherwise batteryState picks the threshold. Example:
         * first call at 8.5 V sets state 2 and returns 4 because 8.5 >= 7.9; a later 12.0 V
         * reading moves state to 3 and returns 4 since 12.0 > 11.8, and from then on 8.5 V returns
         * 3.
         */
        public int getBatteryLevel()
        {
            //电压
            float vol = getVoltage();
            int bm = 0;
            boolean upTag = isStatus1Bit0() || isStatus1Bit1();
            // Voltage above which the battery is treated as the higher state 3; equal to 9.0 still
            // counts as state 2 on the first call.
            final float xdVol = 9.0f;
            if (!upTag)
            {
                if (batteryState == 0)
                {
                    //第一次赋值
                    batteryState = (vol > xdVol) ? 3 : 2;
                } else
                {
                    if (vol > xdVol)
                    {
                        batteryState = 3;
                    }
                }
                if (batteryState == 3)
                {
                    if (vol > 11.8)
                    {
                        bm = 4;
                    } else
                    {
                        bm = 3;
                    }
                } else
                {
                    bm = (vol >= 7.9) ? 4 : 3;
                }
            } else
            {
                if (isStatus1Bit1())
                {
                    bm = 1;
                } else
                {
                    bm = 2;
                }
            }
            return bm;
        }

        public float getYaw()
        {
            return (float) yaw;
        }

        /**
         * receiveTime is only set at the end of a successful parse, so a rejected frame does not
         * make this true.
         */
        public boolean hasReceived()
        {
            return receiveTime != 0L;
        }

        @NonNull
        public String toDisplayString()
        {
            // changeCountdown is shown next to the satellite count, and status bytes are masked
            // with 0xff so they print as 0..ff instead of negative numbers.
            String info = String.format(Locale.ENGLISH, "经纬[%f,%f] H:%d  D:%d  返航H:%d  围栏[H:%d  D:%d  R:%d], 模式:%d, 电量:%.1fv, GPS:%d(%d), 光流:%d 状态1:0x%x, 信号:(0x%02x)%d, 速度:%.1fm/s, 状态2:0x%x  偏航角:%d",
                    getLongitude(),
                    getLatitude(),
                    altitude,
                    distance,
                    returnAltitude,
                    fenceAltitude,
                    fenceDistance,
                    circleRadius,
                    flightMode,
                    getVoltage(),
                    satelliteCount,
                    changeCountdown,
                    isStatus2Bit0() ? 1 : 0,

                    statusFlags1 & 0xff,

                    signal,
                    signal,
                    getSpeed(),
                    statusFlags2 & 0xff,
                    yaw);
            return info;
        }

        /**
         * Returns 0 and updates fields for an accepted frame, -1 otherwise. Every field is read
         * only when the frame is long enough to hold it; fields past the end keep their values
         * from earlier frames. flightMode and satelliteCount are not written directly but through
         * the satellite-count debounce below.
         */
        public int parseFrame(@NonNull byte[] frame)
        {
            // frame[2] is a signed byte compared with the int length, so only frames of 5..127
            // bytes can match; a 16-byte frame, the size buildGpsInfo produces, is always rejected
            // with -1.
            if (frame != null && frame.length > 4 && frame.length == frame[2] && frame.length != 16)
            {

                // Both flags are recomputed on every accepted frame, so a short frame after a long
                // one switches buildFence back to the short fence layout.
                extended = (frame.length > 26);
                longFrame = (frame.length > 30);
                int pos = 4;
                //0-3:纬度
                if (frame.length >= (pos + 4))
                {
                    latitudeRaw = readIntAt(frame, pos);
                    pos += 4;
                }
                //4-7:经度
                if (frame.length >= (pos + 4))
                {
                    longitudeRaw = readIntAt(frame, pos);
                    pos += 4;
                }
                //8-9: 高度
                if (frame.length >= (pos + 2))
                {
                    altitude = readShortAt(frame, pos);
                    pos += 2;
                }
                if (frame.length >= (pos + 2))
                {
                    distance = readShortAt(frame, pos);
                    pos += 2;
                }
                // The byte layout shifts here. Frames longer than 26 bytes carry return altitude
                // at 16 and fence altitude at 17; shorter ones have no return altitude (set to 0)
                // and a 2-byte fence altitude at 16-17. Both paths leave pos at 18, so the
                // remaining offsets are the same.
                if (frame.length > 26)
                {
                    //12: 返航高度
                    if (frame.length >= (pos + 1))
                    {
                        returnAltitude = frame[pos];
                        pos += 1;
                    }
                    //13: 围栏高度
                    if (frame.length >= (pos + 1))
                    {
                        fenceAltitude = frame[pos] & 0xff;
                        pos += 1;
                    }
                } else
                {
                    returnAltitude = 0;

                    if (frame.length >= (pos + 2))
                    {
                        fenceAltitude = readShortAt(frame, pos);
                        pos += 2;
                    }
                }
                if (frame.length >= (pos + 2))
                {
                    fenceDistance = (short) (readShortAt(frame, pos));
                    pos += 2;
                }
                //圆半径
                if (frame.length >= (pos + 1))
                {
                    circleRadius = (frame[pos]);
                    pos += 1;
                }
                // The mode from this frame goes into a local first; it reaches this.flightMode
                // only once the satellite count has been stable long enough.
                byte flightMode = 0;
                //飞行模式
                if (frame.length >= (pos + 1))
                {
                    flightMode = frame[pos];
                    pos += 1;
                }
                //电池电压
                if (frame.length >= (pos + 1))
                {
                    voltage = frame[pos];
                    pos += 1;
                }
                int numSV = 0;
                //卫星数
                if (frame.length >= (pos + 1))
                {
                    // Example: byte 0x6A = 0110 1010 gives detecting 1 (bit 6), quality 1 (bit 5)
                    // and a satellite count of 01010 = 10; bit 7 is ignored.
                    byte temp = frame[pos];
                    quality = (temp >> 5) & 0x1;
                    detecting = (temp >> 6) & 0x1;
                    numSV = temp & 0x1F;
                    pos += 1;
                }
                //状态1
                if (frame.length >= (pos + 1))
                {
                    statusFlags1 = frame[pos];
                    pos += 1;
                }
                //信号强度
                if (frame.length >= (pos + 1))
                {
                    signal = frame[pos];
                    pos += 1;
                }
                //水平速度
                if (frame.length >= (pos + 1))
                {
                    // Masked with 0xff so the field holds 0..255 rather than a negative value.
                    speed = (frame[pos] & 0xff);
                    pos += 1;
                }
                //状态2
                if (frame.length >= (pos + 1))
                {
                    statusFlags2 = frame[pos];
                    pos += 1;
                }
                //航向
                if (frame.length >= (pos + 2))
                {
                    // Yaw is a signed little-endian short at indexes 28-29, available only in
                    // frames of at least 30 bytes.
                    yaw = readShortAt(frame, pos);
                    pos += 2;
                }
                if (frame.length >= (pos + 1))
                {
                    rawFlag = frame[pos] & 0x01;
                }
                //卫星数变化后，需要连续稳定几帧才更新模式和卫星数
                if (this.lastSatCount < 0 || this.lastSatCount != numSV)
                {
                    // A new count restarts the wait, so a count that keeps changing keeps both
                    // satelliteCount and flightMode at their last published values.
                    this.lastSatCount = numSV;
                    this.changeCountdown = 2;
                }
                // Trace with a count of 8 on three frames: frame 1 sets countdown 2, publishes
                // nothing and drops it to 1; frame 2 publishes nothing and drops it to 0; frame 3
                // publishes mode and count. Values are published from the third consecutive frame
                // with an unchanged count.
                if (this.changeCountdown <= 0)
                {
                    this.flightMode = flightMode;
                    satelliteCount = numSV;
                }
                if (this.changeCountdown > 0)
                {
                    this.changeCountdown--;
                }
                AppLog.debug(TAG, "gpsNbChgeCount [%d  %d]: %d  fm:[%d  %d]", lastSatCount, satelliteCount, changeCountdown, flightMode, this.flightMode);

                // Uses the published mode, so flightDir only changes after the debounce lets mode
                // 0 or 13 through.
                if (this.flightMode == 0)
                {
                    this.flightDir = 0;
                }
                if (this.flightMode == 13)
                {
                    this.flightDir = 1;
                }

                // Set last, only on the accepted path, so hasReceived and isTimeout track accepted
                // frames only.
                receiveTime = System.currentTimeMillis();

                return 0;
            }
            return -1;
        }

        /**
         * Applies the same acceptance test, byte layout and satellite-count debounce as parseFrame
         * and writes the same fields; dispatchFrame calls parseFrame, not this method.
         */
        public int parseFrameLegacy(@NonNull byte[] frame)
        {
            if (frame != null && frame.length > 4 && frame.length == frame[2] && frame.length != 16)
            {

                extended = (frame.length > 26);
                longFrame = (frame.length > 30);

                int pos = 4;
                //0-3:纬度
                if (frame.length >= (pos + 4))
                {
                    latitudeRaw = readIntAt(frame, pos);
                    pos += 4;
                }
                //4-7:经度
                if (frame.length >= (pos + 4))
                {
                    longitudeRaw = readIntAt(frame, pos);
                    pos += 4;
                }
                //8-9: 高度
                if (frame.length >= (pos + 2))
                {
                    altitude = readShortAt(frame, pos);
                    pos += 2;
                }
                if (frame.length >= (pos + 2))
                {
                    distance = readShortAt(frame, pos);
                    pos += 2;
                }
                if (frame.length > 26)
                {
                    //12: 返航高度
                    if (frame.length >= (pos + 1))
                    {
                        returnAltitude = frame[pos];
                        pos += 1;
                    }
                    //13: 围栏高度
                    if (frame.length >= (pos + 1))
                    {
                        fenceAltitude = frame[pos] & 0xff;
                        pos += 1;
                    }
                } else
                {
                    returnAltitude = 0;

                    if (frame.length >= (pos + 2))
                    {
                        fenceAltitude = readShortAt(frame, pos);
                        pos += 2;
                    }
                }
                if (frame.length >= (pos + 2))
                {
                    fenceDistance = (short) (readShortAt(frame, pos));
                    pos += 2;
                }
                //圆半径
                if (frame.length >= (pos + 1))
                {
                    circleRadius = (frame[pos]);
                    pos += 1;
                }
                byte flightMode = 0;
                //飞行模式
                if (frame.length >= (pos + 1))
                {
                    flightMode = frame[pos];
                    pos += 1;
                }
                //电池电压
                if (frame.length >= (pos + 1))
                {
                    voltage = frame[pos];
                    pos += 1;
                }
                int numSV = 0;
                //卫星数
                if (frame.length >= (pos + 1))
                {
                    byte temp = frame[pos];
                    quality = (temp >> 5) & 0x1;
                    detecting = (temp >> 6) & 0x1;
                    numSV = temp & 0x1F;


                    pos += 1;
                }
                //状态1
                if (frame.length >= (pos + 1))
                {
                    statusFlags1 = frame[pos];
                    pos += 1;
                }
                //信号强度
                if (frame.length >= (pos + 1))
                {
                    signal = frame[pos];
                    pos += 1;
                }
                //水平速度
                if (frame.length >= (pos + 1))
                {
                    speed = (frame[pos] & 0xff);
                    pos += 1;
                }
                //状态2
                if (frame.length >= (pos + 1))
                {
                    statusFlags2 = frame[pos];
                    pos += 1;
                }
                //航向
                if (frame.length >= (pos + 2))
                {
                    yaw = readShortAt(frame, pos);
                    pos += 2;
                }
                if (frame.length >= (pos + 1))
                {
                    rawFlag = frame[pos] & 0x01;
                }
                //卫星数变化后，需要连续稳定几帧才更新模式和卫星数
                if (this.lastSatCount < 0 || this.lastSatCount != numSV)
                {
                    this.lastSatCount = numSV;
                    this.changeCountdown = 2;
                }
                if (this.changeCountdown <= 0)
                {
                    this.flightMode = flightMode;
                    satelliteCount = numSV;
                }
                if (this.changeCountdown > 0)
                {
                    this.changeCountdown--;
                }
                AppLog.debug(TAG, "gpsNbChgeCount [%d  %d]: %d  fm:[%d  %d]", lastSatCount, satelliteCount, changeCountdown, flightMode, this.flightMode);

                if (this.flightMode == 0)
                {
                    this.flightDir = 0;
                }
                if (this.flightMode == 13)
                {
                    this.flightDir = 1;
                }

                receiveTime = System.currentTimeMillis();

                return 0;
            }
            return -1;
        }

        public boolean isSignalBit3()
        {
            return (signal & 8) == 8;
        }

        public boolean isStatus1Bit5()
        {
            return (statusFlags1 & 0x20) == 32;
        }

        /**
         * True for altitude hold (1), position hold (2) and locked with GPS (13).
         */
        public boolean isHoldOrGpsLockMode()
        {
            return flightMode == 1 || flightMode == 2 || flightMode == 13;
        }

        /**
         * False only in follow (4), circle (5) and track (6).
         */
        public boolean isNotFollowCircleOrTrack()
        {
            return flightMode != 4 && flightMode != 5 && flightMode != 6;
        }

        public boolean isCalibrating()
        {
            return flightMode == 8 || flightMode == 9 || flightMode == 10;
        }

        /**
         * True for both locked modes (0 and 13) and the three calibration modes (8, 9, 10).
         */
        public boolean isLockedOrCalibrating()
        {
            return flightMode == 0 || flightMode == 8 || flightMode == 9 || flightMode == 10 || flightMode == 13;
        }

        public boolean isLockedOrAltitudeHold()
        {
            return flightMode == 0 || flightMode == 1;
        }

        public boolean isStatus1Bit6()
        {
            return (statusFlags1 & 0x40) == 64;
        }

        //超过3秒未收到数据
        public boolean isTimeout()
        {
            // Also true before any frame was accepted, since receiveTime is still 0; the 3000 ms
            // limit matches isRecentlyReceived.
            return receiveTime == 0L || System.currentTimeMillis() - receiveTime > 3000L;
        }

        public boolean isStatus1Bit7()
        {
            return (statusFlags1 & 0x80) == 128;
        }

        public boolean isStatus1Bit4()
        {
            return (statusFlags1 & 0x10) == 16;
        }

        public boolean isStatus2Bit5()
        {
            return (statusFlags2 & 0x20) == 32;
        }

        public boolean isStatus1Bit3()
        {
            return (statusFlags1 & 8) == 8;
        }

        public boolean isDescending()
        {
            return flightMode == 11;
        }

        public boolean isReturningHome()
        {
            return flightMode == MODE_RETURN;
        }

        /**
         * Restarts the satellite-count debounce, so the next frames are taken afresh, e.g. after
         * the GPS was switched.
         */
        public void reset()
        {
            lastSatCount = -1;
            changeCountdown = 0;
        }

        public boolean isStatus2Bit4()
        {
            return (statusFlags2 & 0x10) == 16;
        }

        /**
         * Covers locking with and without GPS (modes 0 and 13).
         */
        public boolean isLocked()
        {
            return flightMode == 0 || flightMode == 13;
        }

        public final int nextRandom()
        {
            // Math.random() is below 1.0, so the result is 0..999999.
            return (int) (Math.random() * 1E06);
        }

        public boolean isStatus1Bit0()
        {
            return (statusFlags1 & 1) == 1;
        }

        public boolean isStatus2Bit3()
        {
            return (statusFlags2 & 8) == 8;
        }

        public boolean isStatus1Bit1()
        {
            return (statusFlags1 & 2) == 2;
        }

        public boolean isStatus2Bit7()
        {
            return (statusFlags2 & 0x80) == 128;
        }

        /**
         * Same result as hasStatus2Bits7And3; getFlightState uses both.
         */
        public boolean isStatus2Bits7And3()
        {
            return isStatus2Bit7() && isStatus2Bit3();
        }

        public boolean isIdleMode()
        {
            return flightMode == 12;
        }

        /**
         * For modes 0..18 this is exactly the set that isInFlightMode excludes: 0, 7, 8, 9, 10, 12
         * and 13.
         */
        public boolean isGroundMode()
        {
            return flightMode == 0 || flightMode == 7 || flightMode == 8 || flightMode == 9 || flightMode == 10 || flightMode == 12 || flightMode == 13;
        }

        /**
         * In idle mode (12) the answer comes from the last locked mode: true if it was 0, false if
         * it was 13. If neither has been seen (flightDir -1), it falls through to
         * isLockedOrAltitudeHold, which is false while the mode is 12.
         */
        public boolean isStationary()
        {
            if (isIdleMode())
            {
                int dir = this.flightDir;
                if (dir == 0 || dir == 1)
                {
                    return dir == 0;
                }
            }
            return isLockedOrAltitudeHold();
        }

        public boolean isLineFlight()
        {
            return flightMode == 14 || flightMode == 15 || flightMode == 16 || flightMode == 17;
        }

        public boolean isExtendedFrame()
        {
            return extended;
        }

        public boolean isStatus2Bit2()
        {
            return (statusFlags2 & 4) == 4;
        }

        public boolean isNotOffCalibrateDescendOrIdle()
        {
            return flightMode != 7 && flightMode != 8 && flightMode != 9 && flightMode != 10 && flightMode != 11 && flightMode != 12;
        }

        public boolean isStatus2Bit0()
        {
            return (statusFlags2 & 1) == 1;
        }

        /**
         * Checks the satellite count first, so fewer than 7 satellites gives -1 whatever the mode.
         * Otherwise navigating modes (2, 3, 4, 5, 6, 13) give 1, modes 0 and 1 give 0, and the
         * rest give -2. Example: 9 satellites in mode 12 returns -2.
         */
        public int getNavigationState()
        {
            int isNavigating = (flightMode == 2 || flightMode == 3 || flightMode == 4 || flightMode == 5 || flightMode == 6 || flightMode == 13) ? 1 : 0;
            int isHolding = (flightMode == 0 || flightMode == 1) ? 1 : 0;
            if (satelliteCount < 7)
            {
                return -1;
            }
            if (isNavigating != 0)
            {
                return 1;
            }
            if (isHolding != 0)
            {
                return 0;
            }
            return -2;
        }

        public boolean isStatus2Bit7Only()
        {
            return isStatus2Bit7() && !isStatus2Bit3();
        }

        public float getAltitude()
        {
            return (float) altitude;
        }

        public boolean isSignalBit3Clear()
        {
            return (signal & 8) == 0;
        }

        public float getCircleRadius()
        {
            return (float) circleRadius;
        }

        public boolean hasStatus2Bits7And3()
        {
            return isStatus2Bit7() && isStatus2Bit3();
        }

        /**
         * Bits 0-2 of the signal byte, 0..7; signal 0x5B gives 3.
         */
        public int getSignalLowBits()
        {
            return signal & 0x07;
        }

        public boolean hasStatus2Bit7Only()
        {
            return isStatus2Bit7() && !isStatus2Bit3();
        }

        /**
         * Returns the masked value 0 or 8, not a boolean; signal 0x5B gives 8.
         */
        public int getSignalBit3()
        {
            return signal & 8;
        }

        public boolean isStatus2Bit3Only()
        {
            return !isStatus2Bit7() && isStatus2Bit3();
        }

        public float getDistance()
        {
            return (float) distance;
        }

        public boolean hasStatus2Bit3Only()
        {
            return !isStatus2Bit7() && isStatus2Bit3();
        }

        public float getFenceAltitude()
        {
            return (float) fenceAltitude;
        }

        /**
         * Covers modes 1-6, 11 and 14-18; together with isGroundMode it spans every mode from 0 to
         * 18 with no overlap.
         */
        public boolean isInFlightMode()
        {
            return flightMode == 1 || flightMode == 2 || flightMode == 3 || flightMode == 4 || flightMode == 5 || flightMode == 6 || flightMode == 11 || flightMode == 14 || flightMode == 15 || flightMode == 16 || flightMode == 17 || flightMode == 18;
        }

        public float getFenceDistance()
        {
            return (float) fenceDistance;
        }

        public boolean isStatus1Bit2()
        {
            return (statusFlags1 & 4) == 4;
        }

        public byte getFlightMode()
        {
            return flightMode;
        }

        public boolean hasStatus2Bit3()
        {
            return (statusFlags2 & 8) == 8;
        }

        /**
         * Gives a two-character number, a dot and a label for each mode 0..18; any other value
         * gets its number followed by the label of the default branch.
         */
        public String getFlightModeName()
        {
            switch (flightMode)
            {
                case 0:
                    return " 0.\u4e0a\u9501 \u6a21\u5f0f(\u65e0GPS)";
                case 1:
                    return " 1.\u5b9a\u9ad8\u6a21\u5f0f";
                case 2:
                    return " 2.\u5b9a\u70b9\u6a21\u5f0f";
                case 3:
                    return " 3.\u8fd4\u822a";
                case 4:
                    return " 4.\u8ddf\u968f";
                case 5:
                    return " 5.\u73af\u7ed5";
                case 6:
                    return " 6.\u8f68\u8ff9";
                case 7:
                    return " 7.\u5173\u673a,\u5173\u95ed\u5f55\u50cf";
                case 8:
                    return " 8.\u9640\u87ba\u4eea\u6821\u51c6";
                case 9:
                    return " 9.\u7f57\u76d8\u6c34\u5e73\u6821\u6b63";
                case 10:
                    return "10.\u7f57\u76d8\u5782\u76f4\u6821\u6b63";
                case 11:
                    return "11.\u4e0b\u964d\u4e2d";
                case 12:
                    return "12.\u6020\u901f\u6a21\u5f0f";
                case 13:
                    return "13.\u4e0a\u9501 \u6a21\u5f0f(\u6709GPS)";
                case 14:
                    return "14.\u76f4\u7ebf\u524d\u98de\u6a21\u5f0f";
                case 15:
                    return "15.\u76f4\u7ebf\u540e\u98de\u6a21\u5f0f";
                case 16:
                    return "16.\u4e00\u952e\u8fdc\u98de\u6a21\u5f0f";
                case 17:
                    return "17.\u8bbe\u70b9\u73af\u7ed5\u6a21\u5f0f";
                case 18:
                    return "18.\u4f4e\u7535\u8fd4\u822a\u5f3a\u5236\u964d\u843d\u8bf7\u6c42";
                default:
                    // flightMode is a signed byte, so a raw mode byte of 200 is printed as -56.
                    return (int) flightMode + ".\u672a\u77e5";
            }
        }

        public boolean isStatus2Bit1()
        {
            return (statusFlags2 & 2) == 2;
        }

        public boolean isDetecting()
        {
            return detecting == 1;
        }

        public boolean isLowPowerWarning()
        {
            return false;
        }

        public double getLongitude()
        {
            // Example: a raw value of 1139612350 divided by 1e7 gives 113.961235 degrees.
            return longitudeRaw / COORD_SCALE;
        }

        public boolean isSpecialAltitude()
        {
            // Requires all three conditions at once; the 244 comparison applies to whichever fence
            // altitude form the frame carried.
            return extended && isSignalBit7() && fenceAltitude == 244;
        }

        @Override
        public String toString()
        {
            // Raw bytes are passed without masking here, so status and voltage bytes above 127
            // print as negative numbers.
            return String.format(Locale.ENGLISH, "lat:%f lon:%f  altitude:%d  distance:%d  return_altitude:%d  fence_altitude:%d  fence_distance:%d  circle_radius:%d, flight_mode:%d, voltage:%d, numSV:%d, status1:%d, signal:(0x%02x)%d, speed:%d, status2:%02x",
                    longitudeRaw / COORD_SCALE,
                    latitudeRaw / COORD_SCALE,
                    altitude,
                    distance,
                    returnAltitude,
                    fenceAltitude,
                    fenceDistance,
                    circleRadius,
                    flightMode,
                    voltage,
                    satelliteCount,
                    statusFlags1,
                    signal, signal, speed,
                    statusFlags2);
        }

        public double getLatitude()
        {
            return latitudeRaw / COORD_SCALE;
        }

        public void setFlightMode(byte flightMode)
        {
            // Bypasses the satellite-count debounce; the next frame that passes the debounce
            // overwrites this value.
            this.flightMode = flightMode;
        }

        public int getSatelliteCount()
        {
            return satelliteCount;
        }

        public int getSatelliteQuality()
        {
            // A clear quality bit (bit 5 of the satellite byte) maps to 2 and a set bit to 1.
            if (quality == 0)
            {
                return 2;
            }
            return 1;
        }

        public float getReturnAltitude()
        {
            return (float) returnAltitude;
        }

        public int getSignalRaw()
        {
            return signal & 0xff;
        }

        public int getSignalLevel()
        {
            // Bits 4-6 of the signal byte, 0..7. Example: signal 0x5B = 0101 1011 gives 5.
            return (signal >> 4) & 0x07;
        }
    }

    public static class LatLng2
    {
        public double latitude, longitude;

        public LatLng2(double lat, double lng)
        {
            latitude = lat;
            longitude = lng;
        }
    }

    // -- 构造 ------------------------------------------------------------------------------

    public DroneProtocol2()
    {
        lastReceiveTime = 0;
        // -1 marks that buildUpCruise has not yet sent a frame; getPendingUpCruise returns it
        // until then.
        lastUpCruiseType = -1;
        lastFrameTime = 0;
        gpsInfo = new GpsInfo();

        ctrlState = new ControlState();
        ptzState = new PtzState();
    }

    // -- 帧接收 ----------------------------------------------------------------------------

    /**
     * 解析接收到的完整帧，自动路由到对应处理逻辑
     *
     * @param frame 完整协议帧
     * @return 0=成功；-1=帧无效；-2=未知命令
     */
    public int dispatchFrame(byte[] frame)
    {
        if (!isValidFrame(frame))
        {
            return -1;
        }

        // Index 1 holds the command byte; an unknown value returns -2 before lastReceiveTime is
        // updated, so such frames do not count as received.
        Command cmd = Command.fromValue(frame[1]);
        if (cmd == null)
        {
            return -2;
        }

        //更新最后收到时间，用于超时判断
        lastReceiveTime = System.currentTimeMillis();

        switch (cmd)
        {
            case GPSInFo:
                // A GPS frame rejected by parseFrame is not reported to the listener, yet
                // dispatchFrame still returns 0 for it.
                if (gpsInfo.parseFrame(frame) == 0 && listener != null)
                {
                    listener.onGpsInfo(gpsInfo);
                }
                break;

            case SetFence:
                // The acknowledged commands pass their reply's index-4 byte as status together
                // with the value that counts as success.
                invokeCallback(cmd, fenceCallback, frame[4], (byte) 0x01);
                break;

            case SetRadius:
                invokeCallback(cmd, radiusCallback, frame[4], (byte) 0x01);
                break;

            case SetFollow:
                // SetFollow is the only reply that needs status 0x02 to succeed; a status of 0x01
                // is reported as a failure, which getTipResId maps to its own message.
                invokeCallback(cmd, followCallback, frame[4], (byte) 0x02);
                break;

            case ExitFollow:
                invokeCallback(cmd, exitFollowCallback, frame[4], (byte) 0x01);
                break;

            case SetCircle:
                invokeCallback(cmd, circleCallback, frame[4], (byte) 0x01);
                break;

            case ExitCircle:
                invokeCallback(cmd, exitCircleCallback, frame[4], (byte) 0x01);
                break;

            case SetCruise:
                invokeCallback(cmd, cruiseCallback, frame[4], (byte) 0x01);
                break;

            case ExitCruise:
                invokeCallback(cmd, exitCruiseCallback, frame[4], (byte) 0x01);
                break;

            case UpCruise:
                invokeCallback(cmd, upCruiseCallback, frame[4], (byte) 0x01);
                break;

            case SetTurnBack:
                invokeCallback(cmd, turnBackCallback, frame[4], (byte) 0x01);
                break;

            case ExitTurnBack:
                invokeCallback(cmd, exitTurnBackCallback, frame[4], (byte) 0x01);
                break;

            case AppPhoto:
                if (listener != null)
                {
                    listener.onPhotoState(frame[4]);
                }
                break;

            case AppRecord:
                if (listener != null)
                {
                    listener.onRecordState(frame[4]);
                }
                break;

            case WiFiChannel:
                if (listener != null)
                {
                    listener.onWiFiChannelState(frame[4]);
                }
                break;

            case PtzCmd:
            case RelayPtzCmd:
                if (listener != null)
                {
                    // The gimbal frame is parsed only when a listener is set, so without one
                    // ptzState keeps its old values.
                    ptzState.parseFrame(frame);
                    listener.onPtzState(ptzState);
                }
                break;

            // CtrlCmd, SetCmd, GpsOnOffCmd and the Dly commands are accepted and refresh
            // lastReceiveTime, but nothing else happens.
            default:
                break;
        }

        return 0;
    }

    public final void invokeCallback(Command cmd, CommandCallback callback, byte status, byte params)
    {
        if (callback == null)
        {
            return;
        }
        // Example: a SetFence reply with status 0x01 reports success; status 0x00 or 0x02 reports
        // failure with that status passed through.
        boolean success = (params == status);
        callback.onResult(cmd, success, status);
    }

    /**
     * 根据指令应答结果取得提示文字资源
     *
     * @return 字符串资源ID，无提示时返回0
     */
    public static int getTipResId(Command cmd, boolean success, byte status, byte cmdCode)
    {
        // On success only SetFence and SetRadius have a message; every other successful command
        // falls through to 0.
        if (success)
        {
            if (cmd == Command.SetFence || cmd == Command.SetRadius)
            {
                return R.string.set_tip_Ok;
            }
        } else
        {
            switch (cmd)
            {
                case SetCmd:
                    // For SetCmd the decision rests on cmdCode, the command byte that was sent,
                    // rather than on status.
                    if (cmdCode == 1 || cmdCode == 8)
                    {
                        return R.string.set_tip_Err;
                    }
                    break;
                case SetFence:
                case SetRadius:
                    return R.string.set_tip_Err;
                case SetFollow:
                    if (status == 0)
                    {
                        return R.string.set_tip_setfollowError0;
                    }
                    if (status == 1)
                    {
                        return R.string.set_tip_setfollowError1;
                    }
                    return R.string.set_tip_InFollowErr;
                case ExitFollow:
                    return R.string.set_tip_OutFollowErr;
                case SetCircle:
                    if (status == 0)
                    {
                        return R.string.set_tip_InCircleErr;
                    }
                    // Status 2 for SetCircle and UpCruise selects the ShowMsg_SetFence message,
                    // which isFenceTip recognises.
                    if (status == 2)
                    {
                        return R.string.ShowMsg_SetFence;
                    }
                    return R.string.set_tip_OutCircleErr;
                case ExitCircle:
                    return R.string.set_tip_OutCircleErr;
                case SetCruise:
                    return R.string.set_tip_InCruiseErr;
                case ExitCruise:
                    return R.string.set_tip_OutCruiseErr;
                case UpCruise:
                    if (status == 0)
                    {
                        return R.string.set_tip_SubmitPointErr;
                    }
                    if (status == 2)
                    {
                        return R.string.ShowMsg_SetFence;
                    }
                    return R.string.set_tip_SubmitPointErr;
                case SetTurnBack:
                    return R.string.set_tip_InReturnErr;
                case ExitTurnBack:
                    return R.string.set_tip_OutReturnErr;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * 判断提示是否为围栏提示
     */
    public static boolean isFenceTip(int resId)
    {
        // Compares against the one resource that getTipResId returns for status 2 of SetCircle and
        // UpCruise.
        return resId == R.string.ShowMsg_SetFence;
    }

    // -- 超时判断 --------------------------------------------------------------------------

    /**
     * 判断是否在3秒内收到过数据
     */
    public boolean isRecentlyReceived()
    {
        long elapsed = System.currentTimeMillis() - lastReceiveTime;
        // Before any frame lastReceiveTime is 0, so elapsed is huge and the result is false; a
        // clock set back makes elapsed negative and also gives false.
        return elapsed >= 0 && elapsed < 3000L;
    }

    /**
     * 距离上次接收的时间（毫秒）
     */
    public long getElapsedSinceReceive()
    {
        // Returns -1 instead of the time since the epoch when no known command has been received.
        if (lastReceiveTime == 0)
        {
            return -1L;
        }
        return System.currentTimeMillis() - lastReceiveTime;
    }

    /**
     * 返回上次接收时间戳（毫秒）
     */
    public long getLastReceiveTime()
    {
        return lastReceiveTime;
    }

    /**
     * 返回最近上传航点的命令字
     */
    public byte getPendingUpCruise()
    {
        // Holds the command byte 0x10..0x15 of the last buildUpCruise frame, or -1 before the
        // first.
        return lastUpCruiseType;
    }

    // -- 设置指令 -------------------------------------------------------------------------

    /**
     * 构建经纬度指令（16字节）
     * 字节1 命令类型=0x01
     * 字节4~7 纬度*COORD_SCALE（4B）
     * 字节8~11 经度*COORD_SCALE（4B）
     * 字节15 标志
     *
     * @param longitude 经度
     * @param latitude  纬度
     * @param flag      标志字节
     * @return 16字节指令数组
     */
    public byte[] buildGpsInfo(double longitude, double latitude, byte flag)
    {
        // Example: latitude 22.5 is written as 225000000 little-endian at indexes 4-7; indexes
        // 12-14 stay 0.
        byte[] buff = new byte[16];
        writeHeader(buff, Command.GPSInFo.getValue());

        // The cast truncates toward zero, dropping any fraction finer than 1e-7 degrees.
        putInt(buff, 4, (int) (latitude * COORD_SCALE));
        putInt(buff, 8, (int) (longitude * COORD_SCALE));
        buff[15] = flag;

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建环绕设定指令（5字节）
     * 字节1 命令类型=0x06
     * 字节4: 0x01
     *
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildSetCircle(CommandCallback callback)
    {
        // Example frame: AA 06 05 then checksum 0x06 + 0x05 + 0x01 = 0x0C, then 01.
        byte[] buff = new byte[5];
        writeHeader(buff, Command.SetCircle.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.circleCallback = callback;

        return buff;
    }

    /**
     * 构建设置指令（5字节）
     * 字节1 命令类型=0x1D
     * 字节4 命令字节
     *
     * @param cmd      命令字节
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildCmd(byte cmd, CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.SetCmd.getValue());

        buff[4] = cmd;

        setChecksum(buff);

        // Shares cmdCallback with buildGpsOnOff.
        this.cmdCallback = callback;

        return buff;
    }

    /**
     * 构建巡航设定指令（5字节）
     * 字节1 命令类型=0x08
     * 字节4: 0x01
     *
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildSetCruise(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.SetCruise.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.cruiseCallback = callback;

        return buff;
    }

    /**
     * 构建控制命令（11字节）
     * 字节4~7: 四个摇杆通道，映射到28~253
     * 字节8: 按键位
     *
     * @param ctrlState 控制数据
     * @return 11字节控制指令数组
     */
    public byte[] buildCtrlCmd(ControlState ctrlState)
    {
        // Indexes 9 and 10 are never written and stay 0, but they are part of the checksum sum and
        // the length byte 11.
        byte[] buff = new byte[11];
        writeHeader(buff, Command.CtrlCmd.getValue());

        // Stick values map through 256 * value and are clamped to 28..253: 0.5 gives 128, 0.0
        // gives 28 and 1.0 gives 253.
        buff[4] = scaleToByte(ctrlState.aileron, 0, 256, 28, 253);
        buff[5] = scaleToByte(ctrlState.elevator, 0, 256, 28, 253);
        buff[6] = scaleToByte(ctrlState.throttle, 0, 256, 28, 253);
        buff[7] = scaleToByte(ctrlState.rudder, 0, 256, 28, 253);

        // buff is new, so val starts at 0; each applyBit sets or clears one button bit: lock 0,
        // high speed 1, stop 2, GPS mode 3, light 4, gimbal up 5, gimbal down 6.
        byte val = buff[8];
        val = applyBit(val, (byte) 1, ctrlState.isLock);
        val = applyBit(val, (byte) 2, ctrlState.isHSpeed);
        val = applyBit(val, (byte) 4, ctrlState.isStop);
        val = applyBit(val, (byte) 8, ctrlState.isGpsMode);
        val = applyBit(val, (byte) 16, ctrlState.isLightOn);
        val = applyBit(val, (byte) 32, ctrlState.isPTZUp);
        val = applyBit(val, (byte) 64, ctrlState.isPTZDown);
        // Bit 7 is always cleared, so byte 8 stays within 0..127.
        val = applyBit(val, (byte) -128, false);
        buff[8] = val;
        setChecksum(buff);
        return buff;
    }

    public byte applyBit(byte original, byte mask, boolean enabled)
    {
        // Example: original 0x0B, mask 0x02, enabled false gives 0x09; enabled true on 0x09 gives
        // 0x0B again.
        return enabled ? (byte) (original | mask) : (byte) (original & ~mask);
    }

    /**
     * 将0.0~1.0的值映射到[min,max]，并限制在[minOut,maxOut]
     */
    public byte scaleToByte(float value, int min, int max, int minOut, int maxOut)
    {
        // Math.round rounds half up: with min 0 and max 256, value 0.3 gives round(76.8) = 77.
        // Out-of-range inputs such as 1.5 are clamped to maxOut rather than rejected.
        int result = Math.round((max - min) * value + min);
        if (result < minOut)
        {
            result = minOut;
        } else if (result > maxOut)
        {
            result = maxOut;
        }
        // The clamped result fits in 0..255, so masking keeps the unsigned meaning; 253 is stored
        // as the byte 0xFD.
        return (byte) (result & 0xff);
    }

    /**
     * 构建SetDlyGoAg指令
     *
     * @return 9字节指令数组
     */
    public byte[] buildSetDlyGoAg(int trance, int pitch, int roll, int yaw)
    {
        // Layout: yaw low byte at 4, roll low byte at 5, trance low byte at 6, pitch as a
        // little-endian short at 7-8; only the low bits of each argument survive.
        byte[] buff = new byte[9];
        writeHeader(buff, Command.SetDlyGoAg.getValue());

        buff[4] = (byte) (yaw & 0xFF);
        buff[5] = (byte) (roll & 0xFF);
        buff[6] = (byte) (trance & 0xFF);
        putShort(buff, 7, (short) (pitch & 0xFFFF));

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建SetDlyLineFb指令
     *
     * @return 8字节指令数组
     */
    public byte[] buildSetDlyLineFb(int distance, int long1, int lat, int speed)
    {
        byte[] buff = new byte[8];
        writeHeader(buff, Command.SetDlyLineFb.getValue());
        // Speed keeps bits 0-1 and distance contributes only its bit 0, moved to bit 4. Example:
        // speed 3 and distance 1 give 0x13; distance 2 contributes nothing because 2 << 4 & 0x10
        // is 0.
        buff[4] = (byte) (((speed & 0x3) | ((distance << 4) & 0x10)));
        buff[5] = (byte) (lat & 0xFF);
        putShort(buff, 6, (short) (long1));

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建SetDlyRound指令
     *
     * @return 10字节指令数组
     */
    public byte[] buildSetDlyRound(int speed, int lat, int long1, int distance)
    {
        byte[] buff = new byte[10];
        writeHeader(buff, Command.SetDlyRound.getValue());
        // Layout: lat low byte at 4, long1 short at 5-6, distance short at 7-8, and only bit 0 of
        // speed at 9.
        buff[4] = (byte) (lat & 0xff);
        putShort(buff, 5, (short) (long1 & 0xFFFF));
        putShort(buff, 7, (short) (distance & 0xFFFF));
        buff[9] = (byte) (speed & 0x01);

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建围栏设定指令（8字节）
     * 扩展帧: 字节4 fenceFlag; 字节5 高度低字节
     * 否则: 字节4~5 高度
     * 字节6~7: 距离
     *
     * @param fenceAltitude 围栏高度
     * @param fenceDistance 围栏距离
     * @param fenceFlag     扩展帧时写入字节4
     * @param callback      结果回调
     * @return 8字节指令数组
     */
    public byte[] buildFence(short fenceAltitude, short fenceDistance, byte fenceFlag, CommandCallback callback)
    {
        byte[] buff = new byte[8];
        writeHeader(buff, Command.SetFence.getValue());

        // The layout follows the most recent GPS frame; before any frame extended is false, so the
        // two-byte altitude form is used.
        if (GpsInfo.extendedOf(gpsInfo))
        {
            buff[4] = fenceFlag;
            buff[5] = (byte) (fenceAltitude & 0xff);
        } else
        {
            // Example: altitude 120 and distance 500 give bytes 4-7 = 78 00 F4 01; in the extended
            // form byte 4 becomes fenceFlag and byte 5 is 78.
            putShort(buff, 4, fenceAltitude);
        }

        putShort(buff, 6, fenceDistance);

        setChecksum(buff);

        this.fenceCallback = callback;

        return buff;
    }

    /**
     * 构建跟随设定指令（5字节）
     * 字节1 命令类型=0x04
     * 字节4: 0x01
     *
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildFollowCommand(CommandCallback callback)
    {
        // The request carries 0x01, but dispatchFrame counts the SetFollow reply as successful
        // only when its status is 0x02.
        byte[] buff = new byte[5];
        writeHeader(buff, Command.SetFollow.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.followCallback = callback;

        return buff;
    }

    /**
     * 构建GPS开关控制指令（5字节）
     * 字节1 命令类型=0x20
     * 字节4: 0x00 关闭GPS; 0x01 开启GPS
     *
     * @param open     true 开启; false 关闭
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildGpsOnOff(boolean open, CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.GpsOnOffCmd.getValue());

        // The reply to this command is not routed to cmdCallback by dispatchFrame; it falls into
        // the default case.
        buff[4] = (byte) (open ? 0x01 : 0x00);

        setChecksum(buff);

        // buildCmd and buildGpsOnOff both store into cmdCallback, so a later call from either
        // one replaces the earlier callback.
        this.cmdCallback = callback;

        return buff;
    }

    public final void writeHeader(byte[] buff, byte type)
    {
        // Too-short buffers are left untouched; for lengths over 255 the length byte keeps only
        // the low 8 bits.
        if (buff == null || buff.length < 3)
        {
            return;
        }
        buff[0] = FRAME_HEADER;
        buff[1] = type;
        buff[2] = (byte) (buff.length & 0xff);
    }

    /**
     * 计算校验字节
     * 字节3 = 除字节0和字节3外所有字节之和
     *
     * @param buff 指令数组
     */
    public final void setChecksum(byte[] buff)
    {
        // Sums bytes 1, 2 and 4 onward in byte arithmetic, so the total wraps modulo 256. Example:
        // AA 18 05 ?? 01 gives 0x18 + 0x05 + 0x01 = 0x1E at index 3. It must run after all payload
        // bytes are written.
        if (buff == null || buff.length < 4)
            return;
        buff[3] = 0;
        for (int i = 0; i < buff.length; i++)
        {
            if (i != 0 && i != 3)
            {
                buff[3] += buff[i];
            }
        }
    }

    /**
     * 构建上传航点指令
     * 字节1 命令类型=0x10+type
     * type为0时，字节4 = 总帧数（每帧3个点）
     * 之后每个点: 纬度*COORD_SCALE（4B）+ 经度*COORD_SCALE（4B）
     *
     * @param type       帧序号（0~5）
     * @param pointCount 航点总数
     * @param callback   结果回调
     * @param geoPointArr 1~3个航点
     * @return 指令数组，参数无效返回null
     */
    public byte[] buildUpCruise(int type, int pointCount, CommandCallback callback, CoordinateUtils.GeoPoint... geoPointArr)
    {
        // Accepts 1..3 points and frame indexes 0..5, so a route of up to 18 points fits in six
        // frames; other input returns null and leaves lastUpCruiseType and the callback unchanged.
        if (geoPointArr == null || geoPointArr.length < 1 || geoPointArr.length > 3 || type < 0 || type > 5)
        {
            return null;
        }

        // Each point takes 8 bytes; frame 0 has an extra count byte at index 4, so points start at
        // 5 there and at 4 otherwise. Example: type 0 with 3 points is 29 bytes, type 2 with 2
        // points is 20.
        int spend = 8;
        int off = 5;
        if (type != 0)
        {
            off = 4;
        }
        int size = spend * geoPointArr.length + off;

        byte[] buff = new byte[size];
        // The assignment inside the call stores the on-wire command byte (0x10 + type) before the
        // header is written.
        writeHeader(buff, this.lastUpCruiseType = (byte) (Command.UpCruise.getValue() + type));

        if (type == 0)
        {
            // Ceiling division by 3: 7 points give 3 frames, 6 give 2, and 0 gives 0.
            int frameCount = (pointCount % 3 != 0) ? (pointCount / 3) + 1 : pointCount / 3;
            buff[4] = (byte) (frameCount & 0xff);
        }

        for (CoordinateUtils.GeoPoint geoPoint : geoPointArr)
        {
            // Latitude comes before longitude for each point, both truncated to ints after
            // scaling.
            putInt(buff, off, (int) (geoPoint.latitude * COORD_SCALE));
            putInt(buff, off + 4, (int) (geoPoint.longitude * COORD_SCALE));
            off += 8;
        }
        setChecksum(buff);

        this.upCruiseCallback = callback;

        return buff;
    }

    /**
     * 判断指令是否为SetFence或SetRadius
     */
    public boolean isFenceOrRadius(Command cmd)
    {
        return cmd == Command.SetFence || cmd == Command.SetRadius;
    }

    /**
     * 构建半径设定指令（6字节）
     * 字节4~5 半径
     *
     * @param radius 半径
     * @return 6字节指令数组
     */
    public byte[] buildRadius(short radius, CommandCallback callback)
    {
        // The radius is a signed little-endian short at indexes 4-5; 300 becomes 2C 01.
        byte[] buff = new byte[6];
        writeHeader(buff, (byte) Command.SetRadius.getValue());

        putShort(buff, 4, radius);

        setChecksum(buff);

        this.radiusCallback = callback;

        return buff;
    }

    /**
     * 构建返航设定指令（5字节）
     * 字节1 命令类型=0x16
     * 字节4: 0x01
     *
     * @param callback 结果回调
     * @return 5字节指令数组
     */
    public byte[] buildSetTurnBack(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.SetTurnBack.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.turnBackCallback = callback;

        return buff;
    }

    /**
     * 构建WiFi通道切换指令（5字节）
     * 字节1 命令类型=0x1A
     * 字节4: 0x01
     *
     * @return 5字节指令数组
     */
    public byte[] buildWiFiChannel()
    {
        // No callback is stored; the reply reaches the listener through onWiFiChannelState
        // instead.
        byte[] buff = new byte[5];
        writeHeader(buff, Command.WiFiChannel.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建APP拍照指令（5字节）
     * 字节1 命令类型=0x18
     * 字节4: 0x01
     *
     * @return 5字节指令数组
     */
    public byte[] buildAppPhoto()
    {
        // No callback is stored; the reply's index-4 byte goes to onPhotoState.
        byte[] buff = new byte[5];
        writeHeader(buff, Command.AppPhoto.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建APP录像指令（5字节）
     * 字节1 命令类型=0x19
     * 字节4: 1:开始录像 0:结束录像
     *
     * @return 5字节指令数组
     */
    public byte[] buildAppRecord(boolean onOff)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.AppRecord.getValue());

        // The reply is passed to onRecordState, not to a callback.
        buff[4] = (byte) (onOff ? 0x01 : 0x00);

        setChecksum(buff);

        return buff;
    }

    /**
     * 构建云台控制指令（6字节，转发时7字节）
     * 字节4: 按键位
     * 字节5: 速度
     *
     * @param ptzState 云台状态
     * @param relay    true 使用RelayPtzCmd
     * @return 指令数组；空命令已重发完时返回null
     */
    public byte[] buildPtzCmd(PtzState ptzState, boolean relay)
    {
        // A relay frame is one byte longer; the extra byte at index 6 stays 0.
        int contactLen = 6;
        if (relay)
        {
            contactLen += 1;
        }
        byte[] buff = new byte[contactLen];
        writeHeader(buff, relay ? Command.RelayPtzCmd.getValue() : (byte) Command.PtzCmd.getValue());

        int cmd = 0;
        // Byte 4 bits: bitA is bit 0, mode 1 sets bit 1, positive horizontal bit 3, negative
        // horizontal bit 4, bitB bit 5. Only the sign of horizontal matters, so 1 and 100 give the
        // same bit.
        cmd = (ptzState.bitA ? 1 : 0) | (ptzState.mode == 1 ? 2 : 0);
        cmd |= (ptzState.horizontal == 0 ? 0 : ptzState.horizontal > 0 ? (1 << 3) : (1 << 4)) | (ptzState.bitB ? (1 << 5) : 0);
        buff[4] = (byte) cmd;
        int vel = 0;
        // Vertical speed is fixed at +25 or -25 (0xE7) whatever its magnitude, or 0 when vertical
        // is 0.
        vel = ptzState.vertical == 0 ? 0 : ptzState.vertical < 0 ? -25 : 25;
        buff[5] = (byte) vel;

        setChecksum(buff);

        // An all-zero command is still sent while holdCount is above 0. Trace: after any movement
        // holdCount is 3, the next three idle calls return frames (3 to 2, 1, 0), and the fourth
        // returns null until movement resets it to 3.
        if (buff[4] == 0 && buff[5] == 0)
        {
            //空命令在计数用完前继续发送
            if (ptzState.holdCount <= 0)
            {
                return null;
            }
            ptzState.holdCount--;
            return buff;
        }

        ptzState.holdCount = 3;
        return buff;
    }

    /**
     * 构建云台按键指令（7字节）
     *
     * @param ptzState 云台状态
     * @param relay    true 使用RelayPtzCmd
     * @return 指令数组；空命令已重发完时返回null
     */
    public byte[] buildPtzCmdBit(PtzState ptzState, boolean relay)
    {
        // The relay flag only changes the command byte; both forms are 7 bytes with bytes 4 and 5
        // fixed at 0.
        byte[] buff = new byte[7];
        writeHeader(buff, relay ? Command.RelayPtzCmd.getValue() : (byte) Command.PtzCmd.getValue());

        buff[4] = (byte) 0x00;
        buff[5] = (byte) 0x00;

        int offset = PtzState.getCmdIndex(ptzState);
        // cmdIndex picks one bit of byte 6: CMD_3 gives 0x08, CMD_0 gives 0x01, and CMD_NONE gives
        // 0, which makes the frame count as empty for the hold logic below.
        buff[6] = offset != PtzState.CMD_NONE ? (byte) (1 << offset) : 0;

        setChecksum(buff);

        if (buff[4] == 0 && buff[5] == 0 && buff[6] == 0)
        {
            //空命令在计数用完前继续发送
            if (ptzState.holdCount <= 0)
            {
                return null;
            }
            ptzState.holdCount--;
            return buff;
        }

        ptzState.holdCount = 3;
        return buff;
    }

    /**
     * 构建退出环绕指令（5字节）
     * 字节1 命令类型=0x07
     * 字节4: 0x01
     */
    public byte[] buildExitCircle(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitCircle.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.exitCircleCallback = callback;

        return buff;
    }

    /**
     * 构建退出巡航指令（5字节）
     * 字节1 命令类型=0x09
     * 字节4: 0x01
     */
    public byte[] buildExitCruise(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitCruise.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.exitCruiseCallback = callback;

        return buff;
    }

    /**
     * The Dly exit builders take no callback; their replies reach dispatchFrame's default case and
     * only refresh lastReceiveTime.
     */
    public byte[] buildExitDlyGoAg()
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitDlyGoAg.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        return buff;
    }

    public byte[] buildExitDlyLineFb()
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitDlyLineFb.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        return buff;
    }

    public byte[] buildExitDlyRound()
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitDlyRound.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        return buff;
    }

    /**
     * Unlike SetFollow, the ExitFollow reply counts as successful with status 0x01.
     */
    public byte[] buildExitFollow(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitFollow.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.exitFollowCallback = callback;

        return buff;
    }

    /**
     * 构建退出返航指令（5字节）
     * 字节1 命令类型=0x17
     * 字节4: 0x01
     */
    public byte[] buildExitTurnBack(CommandCallback callback)
    {
        byte[] buff = new byte[5];
        writeHeader(buff, Command.ExitTurnBack.getValue());

        buff[4] = 0x01;

        setChecksum(buff);

        this.exitTurnBackCallback = callback;

        return buff;
    }

    /**
     * 控制命令结构
     * 摇杆值范围: 0.0~1.0
     */
    public static class ControlState
    {
        /**
         * Read by buildCtrlCmd from whichever ControlState it is given; the protocol's own
         * ctrlState is not used automatically.
         */
        public float aileron;
        public float elevator;
        public float throttle;
        public float rudder;
        public boolean isLock;
        public boolean isHSpeed;
        public boolean isStop;
        public boolean isGpsMode;
        public boolean isLightOn;
        public boolean isPTZUp;
        public boolean isPTZDown;
        public boolean isReserved;

        /**
         * Converts flags to 1 or 0 so toString can print them with %d.
         */
        public int toInt(boolean b)
        {
            return b ? 1 : 0;
        }

        @NonNull
        @Override
        public String toString()
        {
            return String.format(Locale.ENGLISH, "Aile:%-4.2f Leve:%-4.2f Htro:%-4.2f Rudd:%-4.2f  " +
                            "isLock:%d, isHSpeed:%d, isStop:%d, isGpsMode:%d, isLightOn:%d, isPTZUp:%d, isPTZDonw:%d",
                    aileron, elevator, throttle, rudder,
                    toInt(isLock),
                    toInt(isHSpeed),
                    toInt(isStop),
                    toInt(isGpsMode), toInt(isLightOn),
                    toInt(isPTZUp),
                    toInt(isPTZDown));
        }
    }

    // 云台状态
    public static class PtzState
    {
        /**
         * Bit positions used by buildPtzCmdBit: a cmdIndex of CMD_n sets bit n of byte 6, and
         * CMD_NONE sets no bit.
         */
        public static final int CMD_6 = 6;
        public static final int CMD_5 = 5;
        public static final int CMD_4 = 4;
        public static final int CMD_3 = 3;
        public static final int CMD_2 = 2;
        public static final int CMD_1 = 1;
        public static final int CMD_0 = 0;
        public static final int CMD_NONE = -1;

        /**
         * rawCmd, up, down and focus are written by parseFrame from gimbal replies; the fields
         * below drive the outgoing gimbal commands.
         */
        public byte rawCmd = 0x00;
        public boolean up = false;
        public boolean down = false;
        public boolean focus = false;

        //空命令剩余发送次数
        public int holdCount = 0;
        /**
         * Only the sign of each is read by buildPtzCmd: 0 means none, positive and negative select
         * the direction.
         */
        public int vertical = 0;
        public int horizontal = 0;
        public boolean bitA = false;
        public boolean bitB = false;
        /**
         * Only the value 1 sets bit 1 of the gimbal command byte; any other value leaves it clear.
         */
        public int mode = 0;

        public long lastFrameTime = 0;

        /**
         * Set by startCalibration and reset to CMD_NONE by clearCmd; buildPtzCmdBit turns it into
         * a single bit.
         */
        public int cmdIndex = CMD_NONE;
        public long cmdTime = 0;

        public PtzState()
        {

        }

        public PtzState(@NonNull byte[] frame)
        {
            parseFrame(frame);
        }

        public static int getCmdIndex(PtzState ptzState)
        {
            return ptzState.cmdIndex;
        }

        public boolean hasCmd()
        {
            return this.cmdIndex != CMD_NONE;
        }

        public boolean isUp()
        {
            return up;
        }

        public boolean hasReceivedFrame()
        {
            return lastFrameTime != 0;
        }

        /**
         * Returns -1 only for frames under 6 bytes. The layout is chosen by the length byte at
         * index 2: 6 reads rawCmd at 4 and flags at 5, 7 reads up from bit 0 of index 4. Any other
         * length changes no flags but still returns 0 and stamps lastFrameTime.
         */
        public int parseFrame(@NonNull byte[] frame)
        {
            if (frame.length < 6)
            {
                return -1;
            }

            final int byteFirst = 2;
            final int byteFirst1 = 1;

            if ((frame[byteFirst] & 0xff) == 6)
            {
                this.rawCmd = frame[4];
                byte b0 = frame[5];
                // Flags of byte 5: bit 7 up, bit 6 down, bit 4 focus. Example: 0x90 gives up and
                // focus true and down false.
                this.up = (b0 & 0x80) == 0x80;
                this.down = (b0 & 0x40) == 0x40;
                this.focus = (b0 & 0x10) == 0x10;
            } else if ((frame[byteFirst] & 0xff) == 7)
            {
                this.rawCmd = 0x00;
                this.up = (frame[4] & byteFirst1) == byteFirst1;
                this.down = false;
                this.focus = false;
            }
            this.lastFrameTime = System.currentTimeMillis();

            return 0;
        }

        public void clearCmd()
        {
            this.cmdIndex = CMD_NONE;
        }

        /**
         * Stores the bit position to send and when it was set; the index stays until clearCmd is
         * called.
         */
        public void startCalibration(int offset)
        {
            this.cmdTime = System.currentTimeMillis();
            this.cmdIndex = offset;
        }
    }

    /**
     * Little-endian: 0x12345678 gives 78 56 34 12.
     */
    public static byte[] intToBytes(int val)
    {
        byte[] bt0 = new byte[4];
        bt0[3] = (byte) ((val >> 24) & 0xff);
        bt0[2] = (byte) ((val >> 16) & 0xff);
        bt0[1] = (byte) ((val >> 8) & 0xff);
        bt0[0] = (byte) (val & 0xff);
        return bt0;
    }

    /**
     * Missing bytes count as 0, so [0x34, 0x12] gives 0x1234 and null gives 0; bytes past index 3
     * are ignored.
     */
    public static int readIntLE(byte[] array)
    {
        int ret = 0;
        if (array == null)
        {
            return ret;
        }
        if (array.length > 0)
        {
            ret = (array[0] & 0xff);
        }
        if (1 < array.length)
        {
            ret |= ((array[1] & 0xff) << 8);
        }
        if (2 < array.length)
        {
            ret |= ((array[2] & 0xff) << 16);
        }
        if (3 < array.length)
        {
            ret |= ((array[3] & 0xff) << 24);
        }
        return ret;
    }

    /**
     * Example: [0xFF, 0xFF] gives -1, because the result is a signed short.
     */
    public static short readShortLE(byte[] array)
    {
        short ret = 0;
        if (array == null)
        {
            return ret;
        }
        if (array.length > 0)
        {
            ret = (short) ((short) array[0] & 0xff);
        }
        if (1 < array.length)
        {
            ret |= (short) ((short) ((array[1] & 0xff) << 8));
        }
        return ret;
    }

    /**
     * Writes little-endian and skips any byte that would fall past the end, so a value near the
     * end of the array is silently cut short.
     */
    public static byte[] putInt(@NonNull byte[] array, int pos, int val)
    {
        if (array.length > pos)
        {
            array[pos] = (byte) (val & 0xff);
        }
        pos += 1;
        if (array.length > pos)
        {
            array[pos] = (byte) ((val >> 8) & 0xff);
        }
        pos += 1;
        if (array.length > pos)
        {
            array[pos] = (byte) ((val >> 16) & 0xff);
        }
        pos += 1;
        if (array.length > pos)
        {
            array[pos] = (byte) ((val >> 24) & 0xff);
        }
        return array;
    }

    /**
     * Low byte first: 0x1234 gives 34 12.
     */
    public static byte[] shortToBytes(short val)
    {
        byte[] bt0 = new byte[2];
        bt0[1] = (byte) ((val >> 8) & 0xff);
        bt0[0] = (byte) (val & 0xff);
        return bt0;
    }

    /**
     * Same little-endian writing and end-of-array cut-off as putInt, for two bytes.
     */
    public static byte[] putShort(@NonNull byte[] array, int pos, short val)
    {
        if (array.length > pos)
        {
            array[pos] = (byte) (val & 0xff);
        }
        pos += 1;
        if (array.length > pos)
        {
            array[pos] = (byte) ((val >> 8) & 0xff);
        }
        return array;
    }

    /**
     * Bytes past the end read as 0 instead of throwing; parseFrame still checks lengths before
     * calling it.
     */
    public static int readIntAt(@NonNull byte[] array, int pos)
    {
        int ret = 0;
        if (pos < array.length)
        {
            ret = (array[pos] & 0xff);
        }
        pos += 1;
        if (pos < array.length)
        {
            ret |= ((array[pos] & 0xff) << 8);
        }
        pos += 1;
        if (pos < array.length)
        {
            ret |= ((array[pos] & 0xff) << 16);
        }
        pos += 1;
        if (pos < array.length)
        {
            ret |= ((array[pos] & 0xff) << 24);
        }
        return ret;
    }

    /**
     * Little-endian signed: bytes 34 12 at pos give 4660, FF FF gives -1, and a missing high byte
     * counts as 0.
     */
    public static short readShortAt(@NonNull byte[] array, int pos)
    {
        short ret = 0;
        if (pos < array.length)
        {
            ret = (short) ((short) array[pos] & 0xff);
        }
        pos += 1;
        if (pos < array.length)
        {
            ret |= (short) ((short) ((array[pos] & 0xff) << 8));
        }
        return ret;
    }

    /**
     * Checks, in order: null or shorter than 4 bytes, length byte, header and checksum. Any one
     * failing gives false.
     */
    public final boolean isValidFrame(byte[] frame)
    {
        if (frame == null || frame.length < 4)
        {
            return false;
        }

        // frame[2] is signed, so only frames of 4..127 bytes can match their length byte.
        if (frame[2] != frame.length)
        {
            return false;
        }

        // Byte arithmetic wraps the same way as in setChecksum, so the stored and recomputed
        // checksums compare as equal bytes.
        byte sum = 0;
        byte crc = -1;
        for (int i = 0; i < frame.length; i++)
        {
            String msg = String.format(Locale.ENGLISH, "%02x ", frame[i] & 0xff);
            if (i == 0)
            {
                if (FRAME_HEADER != frame[i])
                {
                    return false;
                }
            } else if (i == 3)
            {
                crc = frame[i];
            } else
            {
                sum += frame[i];
            }
        }

        // Reached only when the header matched, so lastFrameTime is stamped for every frame with a
        // correct header and length, even one that then fails the checksum.
        final long time = System.currentTimeMillis();
        if (this.lastFrameTime == 0)
        {
            this.lastFrameTime = time;
        }
        this.lastFrameTime = time;
        if (crc != sum)
        {
            return false;
        }
        return true;
    }
}
