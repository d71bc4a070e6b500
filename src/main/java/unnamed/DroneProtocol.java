/*
 * Builds outgoing command frames for a drone link and decodes incoming response frames into public
 * state fields, which the getters expose. Every frame has the same layout: a header, a command
 * byte, a payload length, the payload, and an XOR checksum over the command, length and payload.
 * The builders write HEADER_BYTE, while parsePacket accepts only frames starting with
 * RESPONSE_HEADER. parsePacket checks a frame, stamps lastPacketMillis and routes the payload by
 * command byte to a parse or dispatch method, which unpacks bit fields and then calls
 * statusCallback, flyInfoCallback or a CmdByteCallback. The fly-info, GPS-around and route
 * builders store the callback they are given, so a later response reaches the most recent caller.
 */
package unnamed;

import android.graphics.PointF;
import android.text.TextUtils;

import java.util.Locale;

public class DroneProtocol extends PacketCodec {
    public static final float DEFAULT_MAX_DISTANCE = 5000.0f;
    public static final float MIN_FLOAT_VALUE = 0.0f;
    public static final float DEFAULT_MIN_HEIGHT = 50.0f;
    /**
     * Fixed-point scale for coordinates in position frames: 22.5 degrees becomes 225000000, sent
     * as four little-endian bytes 40 3A 69 0D.
     */
    public static final double COORD_SCALE = 1.0E7d;
    public static final byte CMD_PING = (byte) 240;
    /**
     * First byte of every frame built here; parsePacket rejects any frame whose first byte is not
     * RESPONSE_HEADER.
     */
    public static final byte HEADER_BYTE = (byte) 104;
    public static final byte RESPONSE_HEADER = (byte) 88;
    public static final byte CMD_SET_PARAMS = (byte) 1;
    public static final byte CMD_GET_POSITION = (byte) 2;
    public static final byte CMD_GPS_AROUND = (byte) 3;
    public static final byte CMD_ROUTE = (byte) 4;
    public static final byte CMD_STICK = (byte) 5;
    public static final byte CMD_SET_FLY_CFG = (byte) 6;
    public static final byte CMD_FLY_INFO = (byte) 10;
    public static final byte CMD_SWITCH = (byte) 11;
    public static final byte CMD_PUSH_PRIMARY = (byte) 125;
    public static final byte CMD_PUSH_SECONDARY = (byte) 126;
    /**
     * Response command bytes above 127 are negative as Java bytes, but they still match packet[1]
     * because both sides of the comparison are bytes.
     */
    public static final byte CMD_RESP_GPS_AROUND = (byte) 131;
    public static final byte CMD_RESP_ROUTE = (byte) 132;
    public static final byte CMD_RESP_FLY_INFO = (byte) 138;
    public static final byte CMD_RESP_STATUS = (byte) 139;
    public static final byte CMD_RESP_LOCATION = (byte) 140;
    public static final byte CMD_RESP_RESERVED = (byte) 141;
    public static final byte CMD_RESP_GPS_INFO = (byte) 142;
    public static final byte CMD_RESP_SENSOR = (byte) 143;
    public static final byte CMD_RESP_EXTENDED = (byte) 156;
    public static final byte CMD_RESP_EXTRA = (byte) 253;
    public static final byte CMD_RESP_DEVICE = (byte) 254;
    public static final float MAX_BYTE_F = 255.0f;
    public static final float MAX_6BIT_F = 63.0f;
    public static final float MAX_5BIT_F = 32.0f;
    public static final int PROTOCOL_VERSION = 2;
    public static final String TAG = "lxHyGps";
    public static final boolean DEBUG_FLAG = false;
    public static final float STEP_SMALL = 10.0f;
    public static final float LIMIT_500 = 500.0f;
    public static final float STEP_20 = 20.0f;
    public static final PointF DEFAULT_LOCATION_1 = new PointF(22.589312f, 113.961235f);
    public static final PointF DEFAULT_LOCATION_2 = new PointF(23.44073f, 116.80224f);
    /**
     * Set by the matching build method and never cleared here, so each response goes to whoever
     * sent the most recent request of that kind.
     */
    public CmdByteCallback gpsAroundCallback = null;
    public CmdByteCallback routeCallback = null;
    public FlyInfoCallback flyInfoCallback = null;
    /**
     * Called after every successful status, location, GPS-info, sensor, extended or device-info
     * parse, while its fields are already updated.
     */
    public StatusCallback statusCallback = null;
    public String deviceId = "";
    public int distanceType = 0;
    public float maxHeight = 500.0f;
    public float maxDistance = 5000.0f;
    public int flightAltitude = 0;
    public int returnAltitude = 0;
    public int altitudeLimit = 0;
    public float velocityX = 0f;
    public float velocityY = 0f;
    public float velocityZ = 0f;
    /**
     * These flags read true until the first status frame overwrites them from its byte 6.
     */
    public boolean gpsFixed = true;
    public boolean homeRecorded = true;
    public boolean airborne = true;
    public boolean motorOn = true;
    public boolean ledOn = true;
    public boolean lowBattery = true;
    public boolean overheat = true;
    public boolean batteryCharging = true;
    public int batteryPercent = 0;
    public int altitudeRaw = 0;
    public int remoteStatus = 0;
    public boolean rcConnected = false;
    public int gearMode = 0;
    public int speedMode = 0;
    public int flightState = 0;
    public int gpsStatus = 0;
    public boolean calibrated = false;
    public boolean radarOn = false;
    public boolean returnHome = false;
    public boolean alertActive = false;
    public boolean landed = false;
    public boolean gyroOk = false;
    /**
     * Stays -1 until a status frame arrives, then holds a 5-bit value from 0 to 31.
     */
    public int controlMode = -1;
    public boolean hovering = false;
    public int remoteSignal = 0;
    public int gpsSignal = 0;
    public int windLevel = 0;
    public int sensorLevel = 0;
    /**
     * -1 means not yet latched; parseStatusResponse sets it once, to 0 or 1, and never resets it.
     */
    public int lastStatusFlag = -1;
    /**
     * Time of the first status frame; zero means none has been parsed yet.
     */
    public long firstSeenMillis = 0L;
    /**
     * Packs radarOn into bit 8 and returnHome into bit 0, so for example radar on with no
     * return-home gives 256.
     */
    public int prevStatus = -1;
    public double longitude = 0.0d;
    public double latitude = 0.0d;
    public float altitude = 0.0f;
    public float heightAlt = 0.0f;
    public float speed = 0.0f;
    public float yaw = 0.0f;
    /**
     * -1 until a GPS-info, sensor or extended frame supplies a 10-bit value from 0 to 1023.
     */
    public int distanceValue = -1;
    public int pitch = 0;
    public int tiltValue = 0;
    public boolean flipped = false;
    public int throttle = 0;
    public boolean zeroFlag = false;
    public float rangeValue = 0.0f;
    public boolean fast = false;
    public int sensorValue = 0;
    public boolean stopped = false;
    public boolean safe = false;
    public boolean muted = false;
    public boolean byte8Bit0Set = false;
    public boolean byte8Bit1Set = false;
    public boolean byte8Bit2Set = false;
    public boolean byte8Bit3Set = false;
    public int levelValue = 0;
    public boolean byte8Bit1Mirror = false;
    public boolean takeoffReady = false;
    public boolean byte8Bit3Mirror = false;
    public String deviceName = "";
    public int subVersion = 0;
    /**
     * Zero means no valid frame has been seen yet; getPacketAge and isStatusFresh both depend on
     * this.
     */
    public long lastPacketMillis = 0L;
    public int reservedState = -1;
    public int mode = 0;
    public boolean primaryEnabled = false;
    public boolean secondaryEnabled = false;

    public DroneProtocol() {
        // Hands the superclass the MAX_* limits and PROTOCOL_VERSION; no parsed state is touched.
        super(MAX_BYTE_F, MAX_6BIT_F, MAX_5BIT_F, PROTOCOL_VERSION);
    }

    /**
     * Needs at least 25 payload bytes. Bytes 0-11 become the id and bytes 12-23 the name, decoded
     * with the platform default charset, with any zero padding kept as characters. Byte 24 is read
     * as unsigned (0..255).
     */
    public void parseDeviceInfo(byte[] data) {
        if (data != null && data.length >= 25) {
            this.deviceId = new String(data, 0, 12);
            this.deviceName = new String(data, 12, 12);
            this.subVersion = data[24] & 255;
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
        }
    }

    public float getSpeed() {
        return this.speed;
    }

    /**
     * Forwards only the first payload byte to the callback stored by buildGpsAroundPacket; an
     * empty payload or an unset callback is ignored.
     */
    public void dispatchGpsAroundResult(byte[] data) {
        if (data != null && data.length >= 1) {
            CmdByteCallback cb = this.gpsAroundCallback;
            if (cb != null) {
                cb.onCmdByte(this, data[0]);
            }
        }
    }

    public int getGpsSignal() {
        return this.gpsSignal;
    }

    /**
     * Same as dispatchGpsAroundResult, but reports to the callback stored by buildRoutePacket.
     */
    public void dispatchRouteResult(byte[] data) {
        if (data != null && data.length >= 1) {
            CmdByteCallback cb = this.routeCallback;
            if (cb != null) {
                cb.onCmdByte(this, data[0]);
            }
        }
    }

    public float getYaw() {
        return this.yaw;
    }

    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Formats the current state into one log line. Locale.ENGLISH keeps decimal points as dots on
     * any device, and the packet age is -1 before any valid frame.
     */
    public String describe() {
        int returnAlt = getReturnAltitude();
        int maxHeightValue = (int) getMaxHeight();
        int maxDistanceValue = (int) getMaxDistance();
        int altLimit = getAltitudeLimit();
        int state = getFlightState();
        float throttleValue = getThrottle();
        int hoveringValue = isHovering() ? 1 : 0;
        int ctrlMode = getControlMode();
        int gpsSignalValue = getGpsSignal();
        int wind = getWindLevel();
        int remote = getRemoteStatus();
        float speedValue = getSpeed();
        float velZ = getVelocityZ();
        return String.format(Locale.ENGLISH, "经纬[%f,%f] H:%-5.1f  D:%-5.1f  返航H:%-3d  围栏[H:%-3d  D:%-3d(%d)  R:%-3d], 模式:%d, 电量:%3.0f%%, GPS:%d[%d](星:%2d), 遥控器:%d, 低电:%d, 速度:%4.1fm/s, 偏航角:%4.1f 飞控超时:[New]:%-4dms",
                Double.valueOf(getLatitude()), Double.valueOf(getLongitude()), Float.valueOf(getAltitude()), Float.valueOf(getCurrentHeight()), Integer.valueOf(returnAlt),
                Integer.valueOf(maxHeightValue), Integer.valueOf(maxDistanceValue), Integer.valueOf(distanceType), Integer.valueOf(altLimit), Integer.valueOf(state),
                Float.valueOf(throttleValue), Integer.valueOf(gpsSignalValue), Integer.valueOf(hoveringValue), Integer.valueOf(ctrlMode), Integer.valueOf(wind),
                Integer.valueOf(remote), Float.valueOf(speedValue), Float.valueOf(velZ), Long.valueOf(getPacketAge()));
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * False before any frame (the elapsed time from zero is huge), false if the clock moved
     * backwards (negative elapsed), and true only within 3000 ms of the last valid frame.
     */
    public boolean isStatusFresh() {
        long elapsed = System.currentTimeMillis() - this.lastPacketMillis;
        return elapsed >= 0 && elapsed < 3000;
    }

    public int getSpeedMode() {
        return this.speedMode;
    }

    public boolean hasSensorFault() {
        return !isLowBattery() || !isOverheat() || !isBatteryCharging();
    }

    public float getVelocityY() {
        return this.velocityY;
    }

    public boolean isStateFour() {
        return this.flightState == 4;
    }

    public float getVelocityX() {
        return this.velocityX;
    }

    public boolean isZeroFlagSet() {
        return this.zeroFlag;
    }

    public float getVelocityZ() {
        return this.velocityZ;
    }

    public boolean isMetric() {
        return this.distanceType == 1;
    }

    public boolean isLanded() {
        return this.landed;
    }

    public boolean isSupportedFlag() {
        return false;
    }

    public boolean isHomeRecorded() {
        return this.homeRecorded;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getThrottle() {
        return this.throttle;
    }

    public void setEnabledFlags(boolean primaryEnabled, boolean secondaryEnabled) {
        this.primaryEnabled = primaryEnabled;
        this.secondaryEnabled = secondaryEnabled;
    }

    /**
     * The raw 12-bit value from 0 to 4095 is stored in hundredths, so 1234 gives 12.34.
     */
    public float getPitch() {
        return this.pitch / 100.0f;
    }

    /**
     * altitudeRaw is a 7-bit value in tenths, so this ranges from 0.0 to 12.7; 55 gives 5.5.
     */
    public float getAltitudeMeters() {
        return this.altitudeRaw / 10.0f;
    }

    public int getBatteryPercent() {
        return this.batteryPercent;
    }

    public boolean isRadarOn() {
        return this.radarOn;
    }

    /**
     * XOR of every byte between the header and the trailing checksum byte.
     */
    public final byte checksum(byte[] packet) {
        // Null or shorter-than-3 arrays give 0. The builders call this while the last slot is
        // still zero, which is harmless because that slot is excluded. For example, the enabled
        // switch frame gives 0x0B ^ 0x08 ^ 0x01 = 0x02.
        byte checksum = 0;
        if (packet != null && packet.length >= 3) {
            for (int i = 1; i <= packet.length - 2; i++) {
                checksum ^= packet[i];
            }
        }
        return checksum;
    }

    public int getGearMode() {
        return this.gearMode;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public boolean isLedOn() {
        return this.ledOn;
    }

    public int getFlightState() {
        return this.flightState;
    }

    public int getGpsStatus() {
        return this.gpsStatus;
    }

    public boolean isHovering() {
        return this.hovering;
    }

    public boolean isMotorOn() {
        return this.motorOn;
    }

    public int getControlMode() {
        return this.controlMode;
    }

    public int getRemoteSignal() {
        return this.remoteSignal;
    }

    @Override
    public byte[] buildControlPacket() {
        // The trim fields, sticks and option flags read below all belong to the superclass state;
        // only the 6 low bits of the roll trim and the 6 bits of the pitch trim are sent.
        byte rollTrimBits = encodeTrim(rollTrim);
        byte pitchTrimBits = encodeTrim(pitchTrim);
        int valueAt11 = packedValueAt11;
        int valueAt13 = packedValueAt13;
        int valueAt14 = packedValueAt14;
        // 17 bytes: 3 header bytes, 13 payload bytes and a checksum, hence length byte 13.
        byte[] packet = new byte[17];
        int noFlag = 0;
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_SET_PARAMS;
        packet[2] = 13;
        packet[3] = encodeChannel(rollStick, rollTrim, 1, true);
        packet[4] = encodeChannel(pitchStick, pitchTrim, 1, true);
        packet[5] = encodeChannel(throttleStick, throttleTrim, 1, false);
        packet[6] = encodeChannel(yawStick, yawTrim, 1, true);
        // Pitch trim is split across two bytes: its 2 low bits go in the top of byte 7 and bits
        // 2-5 in the low nibble of byte 8.
        packet[7] = (byte) (rollTrimBits & 0x3f | (pitchTrimBits & 3) << 6);
        int byte8Low = pitchTrimBits >> 2 & 0xf | (optionByte8Bit4 != 0 ? 16 : 0) | (optionByte8Bit5 ? 32 : 0);
        int byte8 = byte8Low | (optionByte8Bit6 ? 64 : 0);
        packet[8] = (byte) (byte8 | (optionByte8Bit7 ? 128 : 0));
        packet[9] = (byte) ((optionByte9Bit0 ? 1 : 0) | (optionByte9Bit1 ? 2 : 0) | (optionByte9Bit2 ? 4 : 0)
                | (optionByte9Bit3 ? 8 : 0) | (optionByte9Bit4 ? 16 : 0) | (!optionByte9Bit5 ? 0 : 32)
                | (!optionByte9Bit6 ? 0 : 64) | (!optionByte9Bit7 ? 0 : 128));
        packet[10] = (byte) ((optionByte10Bit0 ? 1 : 0) | (optionByte10Bit1 ? 2 : 0) | (optionByte10Bit2 ? 4 : 0)
                | (optionByte10Bit3 ? 8 : 0) | (optionByte10Bits4 & 3) << 4 | (optionByte10Bits6 & 3) << 6);
        // The three packed values are spread across bytes 11-15. valueAt11 takes 12 bits (bits 0-2
        // at the top of byte 11, bits 3-10 in byte 12, bit 11 at the bottom of byte 13). For
        // example, 1000 (0x3E8) puts 0 in byte 11's top bits, 125 in byte 12 and 0 in byte 13 bit
        // 0.
        packet[11] = (byte) ((optionByte11Bit0 ? 1 : 0) | (!optionByte11Bit1 ? 0 : 2) | (!optionByte11Bit2 ? 0 : 4)
                | (optionByte11Bit3 ? 8 : 0) | (optionByte11Bit4 != 0 ? 16 : noFlag) | (valueAt11 & 7) << 5);
        packet[12] = (byte) (valueAt11 >> 3 & 0xff);
        // valueAt13 also takes 12 bits: its low 7 bits fill bits 1-7 here and its bits 7-11 fill
        // the low 5 bits of byte 14.
        packet[13] = (byte) (valueAt11 >> 11 & 1 | (valueAt13 & 0x7f) << 1);
        // valueAt14 takes 11 bits: its 3 low bits sit in the top of byte 14 and bits 3-10 fill
        // byte 15.
        packet[14] = (byte) (valueAt13 >> 7 & 0x1f | (valueAt14 & 7) << 5);
        packet[15] = (byte) (valueAt14 >> 3 & 0xff);
        packet[16] = checksum(packet);
        return packet;
    }

    public boolean isFast() {
        return this.fast;
    }

    public boolean isLowBattery() {
        return this.lowBattery;
    }

    public boolean isGyroOk() {
        return this.gyroOk;
    }

    public int getRemoteStatus() {
        return this.remoteStatus;
    }

    public boolean isAirborne() {
        return this.airborne;
    }

    public int getDistanceValue() {
        return this.distanceValue;
    }

    /**
     * Returns 0 when the packet was handled, -1 when it is malformed and -2 on a checksum mismatch.
     */
    @Override
    public int parsePacket(byte[] packet) {
        // The total length must equal the length byte plus 4. Because packet[2] is a signed byte,
        // payloads over 127 bytes can never match and are reported as malformed.
        if (packet != null && packet.length >= 4 && packet.length == packet[2] + 4 && packet[0] == RESPONSE_HEADER) {
            if (checksum(packet) != packet[packet.length - 1]) {
                return -2;
            }
            // Set only after the checksum passes, so a corrupt frame never counts toward
            // freshness. Unknown commands still refresh it and return 0.
            this.lastPacketMillis = System.currentTimeMillis();
            byte len = packet[2];
            // The payload is copied out, so handlers index from 0 and cannot reach the header or
            // checksum.
            byte[] payload = new byte[len];
            System.arraycopy(packet, 3, payload, 0, len);
            byte command = packet[1];
            if (command == CMD_RESP_GPS_AROUND) {
                dispatchGpsAroundResult(payload);
            } else if (command == CMD_RESP_ROUTE) {
                dispatchRouteResult(payload);
            } else if (command == CMD_RESP_EXTENDED) {
                parseExtendedResponse(payload);
            } else if (command == CMD_RESP_DEVICE) {
                parseDeviceInfo(payload);
            } else if (command == CMD_RESP_FLY_INFO) {
                parseFlyInfoResponse(payload);
            } else if (command == CMD_RESP_STATUS) {
                parseStatusResponse(payload);
            } else if (command == CMD_RESP_LOCATION) {
                parseLocationResponse(payload);
            } else if (command == CMD_RESP_RESERVED) {
                parseReservedResponse(payload);
            } else if (command == CMD_RESP_GPS_INFO) {
                parseGpsInfoResponse(payload);
            } else if (command == CMD_RESP_SENSOR) {
                parseSensorResponse(payload);
            }
            return 0;
        }
        return -1;
    }

    public boolean isOverheat() {
        return this.overheat;
    }

    /**
     * Yields an integer from 0 to 999999 inclusive.
     */
    public final int randomId() {
        return (int) (Math.random() * 1000000.0d);
    }

    public boolean isBatteryCharging() {
        return this.batteryCharging;
    }

    public boolean isTakeoffReady() {
        return this.takeoffReady;
    }

    public float getMaxDistance() {
        return this.maxDistance;
    }

    public boolean isStateTwo() {
        return this.flightState == 2;
    }

    public float getMaxHeight() {
        return this.maxHeight;
    }

    /**
     * 12-byte frame with an 8-byte payload; only the first payload byte carries the flag, and the
     * rest stay zero.
     */
    public byte[] buildSwitchPacket(boolean enabled) {
        byte[] packet = new byte[12];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_SWITCH;
        packet[2] = 8;
        packet[3] = (byte) (enabled ? 1 : 0);
        packet[4] = 0;
        packet[5] = 0;
        packet[6] = 0;
        packet[7] = 0;
        packet[8] = 0;
        packet[9] = 0;
        packet[10] = 0;
        packet[11] = checksum(packet);
        return packet;
    }

    /**
     * With zeroFlag set, this returns rangeValue as stored, without the divide-by-ten that
     * heightAlt gets in parseLocationResponse.
     */
    public float getRelativeHeight() {
        if (this.zeroFlag) {
            return this.rangeValue;
        }
        return this.heightAlt;
    }

    public byte[] getExtraPacket() {
        return null;
    }

    public int getSensorLevel() {
        return this.sensorLevel;
    }

    public byte[] getOptionalPacket() {
        return null;
    }

    public boolean isCalibrated() {
        return this.calibrated;
    }

    public byte[] buildFlyInfoPacket(String name, float returnHeight, float heightLimit, int resolution, float offset,
                                     float rangeLimit, float distanceLimit, FlyInfoCallback callback) {
        // The callback is stored before the frame is returned, so parseFlyInfoResponse can report
        // the reply. Each input is clamped to the width of its bit field before packing.
        AppLog.info(TAG, "resoulut : %d", resolution);
        this.flyInfoCallback = callback;
        if (returnHeight < 0.0f) {
            returnHeight = 0.0f;
        } else if (returnHeight > 255.0f) {
            returnHeight = 255.0f;
        }
        if (heightLimit < 0.0f) {
            heightLimit = 0.0f;
        } else if (heightLimit > 1023.0f) {
            heightLimit = 1023.0f;
        }
        if (offset < -127.0f) {
            offset = -127.0f;
        } else if (offset > 127.0f) {
            offset = 127.0f;
        }
        if (rangeLimit < 0.0f) {
            rangeLimit = 0.0f;
        } else if (rangeLimit > 1023.0f) {
            rangeLimit = 1023.0f;
        }
        if (distanceLimit < 0.0f) {
            distanceLimit = 0.0f;
        } else if (distanceLimit > 4095.0f) {
            distanceLimit = 4095.0f;
        }
        byte[] nameBytes;
        // Null or empty names send eight zero bytes. Otherwise only the first 8 bytes of the
        // default-charset encoding are used, and shorter names are zero-padded.
        if (TextUtils.isEmpty(name)) {
            nameBytes = null;
        } else {
            nameBytes = name.getBytes();
        }
        // The float-to-int casts truncate toward zero, so 120.9 becomes 120 and an offset of -3.7
        // becomes -3.
        int returnHeightValue = (int) returnHeight;
        int heightLimitValue = (int) heightLimit;
        int offsetValue = (int) offset;
        int rangeLimitValue = (int) rangeLimit;
        int distanceLimitValue = (int) distanceLimit;
        byte[] packet = new byte[19];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_FLY_INFO;
        packet[2] = 15;
        for (int i = 0; i < 8; i++) {
            packet[3 + i] = nameBytes != null && i < nameBytes.length ? nameBytes[i] : (byte) 0;
        }
        // The resolution overwrites the first name byte
        packet[3] = (byte) (resolution & 7);
        packet[11] = (byte) (returnHeightValue & 0xff);
        packet[12] = (byte) (heightLimitValue & 0xff);
        // heightLimit is 10 bits: 1000 (0x3E8) puts 0xE8 in byte 12 and 3 in the low 2 bits here.
        // Bits 2-4 of this byte stay zero, and the offset's low 3 bits take bits 5-7.
        packet[13] = (byte) (heightLimitValue >> 8 & 3 | (offsetValue & 7) << 5);
        // The offset is sent as an 8-bit two's complement split 3 + 5: -5 puts 3 in byte 13's top
        // bits and 31 in the low 5 bits here.
        packet[14] = (byte) (offsetValue >> 3 & 0x1f | (rangeLimitValue & 7) << 5);
        // rangeLimit's 10 bits split 3 + 7 across bytes 14 and 15. distanceLimit's 12 bits go bit
        // 0 in byte 15 bit 7, bits 1-8 in byte 16 and bits 9-11 in the low 3 bits of byte 17.
        packet[15] = (byte) (rangeLimitValue >> 3 & 0x7f | (distanceLimitValue & 1) << 7);
        packet[16] = (byte) (distanceLimitValue >> 1 & 0xff);
        packet[17] = (byte) (distanceLimitValue >> 9 & 7);
        packet[18] = checksum(packet);
        AppLog.dumpBytes("cmdGetFlyInFo get ", true, packet, 19);
        return packet;
    }

    public int getWindLevel() {
        return this.windLevel;
    }

    public byte[] buildGpsAroundPacket(double latitude, double longitude, float heightOffset, float radius,
                                       float speedLimit, int aroundMode, CmdByteCallback callback) {
        this.gpsAroundCallback = callback;
        // These comparisons are written negated, so a NaN input ends up as NaN, and the later int
        // cast turns it into 0. The same holds for radius and speedLimit.
        float clampedOffset = -12.7f;
        if (!(heightOffset < -12.7f)) {
            clampedOffset = 12.7f;
            if (!(heightOffset > 12.7f)) {
                clampedOffset = heightOffset;
            }
        }
        float clampedSpeed = 0.0f;
        float clampedRadius;
        if (radius < 0.0f) {
            clampedRadius = 0.0f;
        } else {
            clampedRadius = 409.5f;
            if (!(radius > 409.5f)) {
                clampedRadius = radius;
            }
        }
        if (!(speedLimit < 0.0f)) {
            clampedSpeed = 51.1f;
            if (!(speedLimit > 51.1f)) {
                clampedSpeed = speedLimit;
            }
        }
        if (aroundMode < 0) {
            aroundMode = 0;
        } else if (aroundMode > 7) {
            aroundMode = 7;
        }
        // Only the low 32 bits of each scaled coordinate are sent, little-endian, and longitude
        // goes before latitude even though latitude is the first parameter.
        long lat = (long) (latitude * COORD_SCALE);
        long lng = (long) (COORD_SCALE * longitude);
        // Tenths fixed point: an offset of -12.7..12.7 gives about -127..127, a radius up to 409.5
        // gives 0..4095 (12 bits) and a speed up to 51.1 gives 0..511 (9 bits).
        int offsetValue = (int) (clampedOffset * 10.0f);
        int radiusValue = (int) (clampedRadius * 10.0f);
        int speedValue = (int) (clampedSpeed * 10.0f);
        byte[] packet = new byte[16];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_GPS_AROUND;
        packet[2] = 12;
        packet[3] = (byte) (int) (lng & 0xffL);
        packet[4] = (byte) (int) (lng >> 8 & 0xffL);
        packet[5] = (byte) (int) (lng >> 16 & 0xffL);
        packet[6] = (byte) (int) (lng >> 24 & 0xffL);
        packet[7] = (byte) (int) (lat & 0xffL);
        packet[8] = (byte) (int) (lat >> 8 & 0xffL);
        packet[9] = (byte) (int) (lat >> 16 & 0xffL);
        packet[10] = (byte) (int) (lat >> 24 & 0xffL);
        packet[11] = (byte) (offsetValue & 0xff);
        packet[12] = (byte) (radiusValue & 0xff);
        // A radius of 100.0 (1000 = 0x3E8) puts 0xE8 in byte 12 and 3 in this low nibble. A speed
        // of 5.0 (50 = 0x32) puts 2 in the high nibble, making 0x23, and 50 >> 4 = 3 in byte 14's
        // low bits.
        packet[13] = (byte) (radiusValue >> 8 & 0xf | (speedValue & 0xf) << 4);
        packet[14] = (byte) ((aroundMode & 7) << 5 | speedValue >> 4 & 0x1f);
        packet[15] = checksum(packet);
        AppLog.dumpBytes("cmdGpsAround", true, packet, 16);
        return packet;
    }

    /**
     * Returns -1 before any valid frame; afterwards it gives milliseconds since the last one, and
     * can be negative if the clock moved back.
     */
    public long getPacketAge() {
        if (this.lastPacketMillis == 0L) {
            return -1L;
        }
        return System.currentTimeMillis() - this.lastPacketMillis;
    }

    public byte[] getSparePacket() {
        return null;
    }

    public long getLastPacketMillis() {
        return this.lastPacketMillis;
    }

    /**
     * Same coordinate encoding as the GPS-around frame, with longitude first, and no callback is
     * registered.
     */
    public byte[] buildPositionPacket(double latitude, double longitude) {
        long lat = (long) (latitude * COORD_SCALE);
        long lng = (long) (longitude * COORD_SCALE);
        byte[] packet = new byte[12];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_GET_POSITION;
        packet[2] = 8;
        packet[3] = (byte) (int) (lng & 0xffL);
        packet[4] = (byte) (int) (lng >> 8 & 0xffL);
        packet[5] = (byte) (int) (lng >> 16 & 0xffL);
        packet[6] = (byte) (int) (lng >> 24 & 0xffL);
        packet[7] = (byte) (int) (lat & 0xffL);
        packet[8] = (byte) (int) (lat >> 8 & 0xffL);
        packet[9] = (byte) (int) (lat >> 16 & 0xffL);
        packet[10] = (byte) (int) (lat >> 24 & 0xffL);
        packet[11] = checksum(packet);
        return packet;
    }

    public int getReturnAltitude() {
        return this.returnAltitude;
    }

    public byte[] buildRoutePacket(double latitude, double longitude, int index, float height, float speedLimit,
                                   int stayTime, CmdByteCallback callback) {
        // Index is 5 bits (0..31), height in tenths is 12 bits (0..4095), speed in tenths is 7
        // bits (0..127) and stay time is a whole byte.
        this.routeCallback = callback;
        if (index < 0) {
            index = 0;
        } else if (index > 31) {
            index = 31;
        }
        float clampedSpeed = 0.0f;
        float clampedHeight;
        if (height < 0.0f) {
            clampedHeight = 0.0f;
        } else {
            clampedHeight = 409.5f;
            if (!(height > 409.5f)) {
                clampedHeight = height;
            }
        }
        if (!(speedLimit < 0.0f)) {
            clampedSpeed = 12.7f;
            if (!(speedLimit > 12.7f)) {
                clampedSpeed = speedLimit;
            }
        }
        if (stayTime < 0) {
            stayTime = 0;
        } else if (stayTime > 255) {
            stayTime = 255;
        }
        long lat = (long) (latitude * COORD_SCALE);
        long lng = (long) (COORD_SCALE * longitude);
        int speedValue = (int) (clampedSpeed * 10.0f);
        int heightValue = (int) (clampedHeight * 10.0f);
        byte[] packet = new byte[16];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_ROUTE;
        packet[2] = 12;
        packet[3] = (byte) (int) (lng & 0xffL);
        packet[4] = (byte) (int) (lng >> 8 & 0xffL);
        packet[5] = (byte) (int) (lng >> 16 & 0xffL);
        packet[6] = (byte) (int) (lng >> 24 & 0xffL);
        packet[7] = (byte) (int) (lat & 0xffL);
        packet[8] = (byte) (int) (lat >> 8 & 0xffL);
        packet[9] = (byte) (int) (lat >> 16 & 0xffL);
        packet[10] = (byte) (int) (lat >> 24 & 0xffL);
        // For index 2 with height 100.0 (1000 = 0x3E8), byte 11 is 2, byte 12 is 125 and byte 13
        // bit 0 is 0. A speed of 5.0 (50) then makes byte 13 equal to 100.
        packet[11] = (byte) (index & 0x1f | (heightValue & 7) << 5);
        packet[12] = (byte) (heightValue >> 3 & 0xff);
        packet[13] = (byte) (heightValue >> 11 & 1 | (speedValue & 0x7f) << 1);
        packet[14] = (byte) (stayTime & 0xff);
        packet[15] = checksum(packet);
        return packet;
    }

    public int getAltitudeLimit() {
        return this.altitudeLimit;
    }

    public byte[] buildStickPacket(float horizontal, float vertical, int duration) {
        if (horizontal < 0.0f) {
            horizontal = 0.0f;
        } else if (horizontal > 1.0f) {
            horizontal = 1.0f;
        }
        if (vertical < 0.0f) {
            vertical = 0.0f;
        } else if (vertical > 1.0f) {
            vertical = 1.0f;
        }
        if (duration < 0) {
            duration = 0;
        } else if (duration > 255) {
            duration = 255;
        }
        // Maps 0..1 onto a signed 16-bit range centered on zero
        int horizontalValue = (int) (horizontal * 65534.0f - 32767.0f);
        // For example, 0.5 gives 0, 0 gives -32767, 1 gives 32767, and 0.75 gives 16383.5,
        // truncated to 16383 and sent as FF 3F.
        int verticalValue = (int) (vertical * 65534.0f - 32767.0f);
        byte[] packet = new byte[9];
        packet[0] = HEADER_BYTE;
        packet[1] = CMD_STICK;
        packet[2] = 5;
        // Each axis is a little-endian 16-bit two's complement value; duration is one unsigned
        // byte.
        packet[3] = (byte) (horizontalValue & 0xff);
        packet[4] = (byte) (horizontalValue >> 8 & 0xff);
        packet[5] = (byte) (verticalValue & 0xff);
        packet[6] = (byte) (verticalValue >> 8 & 0xff);
        packet[7] = (byte) (duration & 0xff);
        packet[8] = checksum(packet);
        return packet;
    }

    public boolean supportsExtended() {
        return false;
    }

    /**
     * Needs 12 bytes; byte 12 is optional and, when absent, altitudeLimit falls back to 0. Fields
     * are assigned before the callback runs, so it sees the new values.
     */
    public void parseFlyInfoResponse(byte[] data) {
        if (data != null && data.length >= 12) {
            this.distanceType = data[0] & 7;
            int heightLow = data[8] & 0xff;
            byte byte9 = data[9];
            // maxHeight is 10 bits: byte 8 = 0xF4 with byte 9 = 0x01 gives 256 + 244 = 500.
            this.maxHeight = (byte9 & 3) << 8 | heightLow;
            byte byte10 = data[10];
            // Takes 12 bits, from the top 6 of byte 9 and the low 6 of byte 10, giving 0..4095.
            // The same value is later stored in maxDistance.
            int distance = this.flightAltitude = byte9 >> 2 & 0x3f | (byte10 & 0x3f) << 6;
            byte byte11 = data[11];
            // returnAltitude is 8 bits: the top 2 of byte 10 become bits 0-1 and the low 6 of byte
            // 11 become bits 2-7.
            this.returnAltitude = byte10 >> 6 & 3 | (byte11 & 0x3f) << 2;
            if (data.length > 12) {
                // altitudeLimit is 8 bits: the top 2 of byte 11 become bits 0-1 and the low 6 of
                // byte 12 become bits 2-7.
                this.altitudeLimit = (data[12] & 0x3f) << 2 | byte11 >> 6 & 3;
            } else {
                this.altitudeLimit = 0;
            }
            this.maxDistance = distance;
            FlyInfoCallback fc = this.flyInfoCallback;
            if (fc != null) {
                fc.onFlyInfo(this);
            }
            AppLog.dumpBytes("cmdGetFlyInFo Cbk ", true, data, data.length);
            AppLog.info(TAG, "cmdGetFlyInFo Cbk: distnType:%d(%02x)  maxHigh:%.1f  maxDistance:%.1f  returnAlt:%d",
                    distanceType, data[0] & 0xff, maxHeight, maxDistance, returnAltitude);
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public void parseReservedResponse(byte[] data) {
    }

    public boolean isAlertActive() {
        return this.alertActive;
    }

    public void parseStatusResponse(byte[] data) {
        // Needs 14 bytes. Every field is overwritten on each frame, and the callback runs only
        // after all of them are set.
        if (data != null && data.length >= 14) {
            // Each velocity is an unsigned little-endian 16-bit value in hundredths, so bytes F4
            // 01 give 5.0; negative speeds cannot be represented, and the range is 0..655.35.
            this.velocityX = (data[0] & 0xff | (data[1] & 0xff) << 8) / 100.0f;
            this.velocityY = (data[2] & 0xff | (data[3] & 0xff) << 8) / 100.0f;
            this.velocityZ = (data[4] & 0xff | (data[5] & 0xff) << 8) / 100.0f;
            byte flags = data[6];
            this.gpsFixed = (flags & 1) == 1;
            this.homeRecorded = (flags & 2) == 2;
            this.airborne = (flags & 4) == 4;
            this.motorOn = (flags & 8) == 8;
            this.ledOn = (flags & 0x10) == 16;
            this.lowBattery = (flags & 0x20) == 32;
            this.overheat = (flags & 0x40) == 64;
            this.batteryCharging = (flags & 0x80) == 128;
            byte byte7 = data[7];
            this.batteryPercent = byte7 & 0x7f;
            byte byte8 = data[8];
            // altitudeRaw is 7 bits: the top bit of byte 7 becomes bit 0 and the low 6 bits of
            // byte 8 become bits 1-6.
            this.altitudeRaw = byte7 >> 7 & 1 | (byte8 & 0x3f) << 1;
            this.remoteStatus = byte8 >> 6 & 3;
            byte byte9 = data[9];
            this.rcConnected = (byte9 & 1) == 1;
            this.gearMode = byte9 >> 1 & 3;
            this.speedMode = byte9 >> 3 & 3;
            byte byte10 = data[10];
            // flightState is 4 bits (0..15): bits 5-7 of byte 9 form the low 3 bits and bit 0 of
            // byte 10 forms bit 3.
            this.flightState = byte9 >> 5 & 7 | (byte10 & 1) << 3;
            this.gpsStatus = byte10 >> 1 & 7;
            this.calibrated = (byte10 >> 4 & 1) == 1;
            this.radarOn = (byte10 >> 5 & 1) == 1;
            this.returnHome = (byte10 >> 6 & 1) == 1;
            this.alertActive = (byte10 >> 7 & 1) == 1;
            byte byte11 = data[11];
            this.landed = (byte11 & 1) == 1;
            this.gyroOk = (byte11 >> 1 & 1) == 1;
            this.controlMode = byte11 >> 2 & 0x1f;
            this.hovering = (byte11 >> 7 & 1) == 1;
            byte byte12 = data[12];
            this.remoteSignal = byte12 & 0x7f;
            byte byte13 = data[13];
            // gpsSignal is 2 bits (0..3): bit 7 of byte 12 and bit 0 of byte 13.
            this.gpsSignal = byte12 >> 7 & 1 | (byte13 & 1) << 1;
            this.windLevel = byte13 >> 1 & 3;
            this.sensorLevel = byte13 >> 3 & 3;
            long now = System.currentTimeMillis();
            // Records the first status time so the latch below waits 1200 ms after the first
            // status frame, not after startup.
            if (this.firstSeenMillis == 0L) {
                this.firstSeenMillis = now;
            }
            // Latch the return-home state once status has been received for a while
            if (this.lastStatusFlag == -1 && now - this.firstSeenMillis > 1200L) {
                this.lastStatusFlag = this.returnHome ? 1 : 0;
            }
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
            // prevStatus is updated after the callback, so a callback still sees the previous
            // combination.
            int status = (this.radarOn ? 1 : 0) << 8 | (this.returnHome ? 1 : 0);
            if (this.prevStatus != status) {
                this.prevStatus = status;
            }
        }
    }

    public boolean isReturnHome() {
        return this.returnHome;
    }

    public void parseLocationResponse(byte[] data) {
        if (data != null && data.length >= 13) {
            // The 32-bit little-endian value is a signed int, so western longitudes and southern
            // latitudes come back negative after dividing by COORD_SCALE.
            this.longitude = (data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24) / COORD_SCALE;
            this.latitude = (data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24) / COORD_SCALE;
            int altitudeLow = data[8] & 0xff;
            byte byte9 = data[9];
            // 12 bits with an offset of 1000, in tenths, giving -100.0..309.5; a raw value of 1500
            // gives 50.0.
            this.altitude = ((altitudeLow | (byte9 & 0xf) << 8) - 1000) / 10.0f;
            int heightLow = (data[10] & 0xff) << 4 | byte9 >> 4 & 0xf;
            byte byte11 = data[11];
            // 13 bits in tenths (0..819.1): the high nibble of byte 9 gives bits 0-3, byte 10
            // gives bits 4-11 and bit 0 of byte 11 gives bit 12.
            this.heightAlt = (heightLow | (byte11 & 1) << 12) / 10.0f;
            this.speed = (byte11 >> 1 & 0x7f) / 10.0f;
            // data[12] is a signed byte, so yaw ranges from -12.8 to 12.7.
            this.yaw = data[12] / 10.0f;
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
        }
    }

    public boolean isRcConnected() {
        return this.rcConnected;
    }

    /**
     * Reads only the 4-byte common block: distanceValue (10 bits), pitch (12 bits, see getPitch)
     * and tiltValue (10 bits), with the same layout as the start of the sensor and extended
     * frames.
     */
    public void parseGpsInfoResponse(byte[] data) {
        if (data != null && data.length >= 4) {
            int distanceLow = data[0] & 0xff;
            byte byte1 = data[1];
            this.distanceValue = distanceLow | (byte1 & 3) << 8;
            byte byte2 = data[2];
            this.pitch = byte1 >> 2 & 0x3f | (byte2 & 0x3f) << 6;
            this.tiltValue = (data[3] & 0xff) << 2 | byte2 >> 6 & 3;
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
        }
    }

    public boolean isGpsFixed() {
        return this.gpsFixed;
    }

    /**
     * Accepts payloads of 8 or more bytes and decodes the common 4-byte block, then a flip bit, a
     * 7-bit throttle, zeroFlag, and a 13-bit rangeValue whose low 7 bits come from byte 5 and high
     * 6 from byte 6.
     */
    public void parseSensorResponse(byte[] data) {
        if (data != null && data.length >= 8) {
            int distanceLow = data[0] & 0xff;
            byte byte1 = data[1];
            this.distanceValue = (byte1 & 3) << 8 | distanceLow;
            byte byte2 = data[2];
            this.pitch = byte1 >> 2 & 0x3f | (byte2 & 0x3f) << 6;
            this.tiltValue = (data[3] & 0xff) << 2 | byte2 >> 6 & 3;
            byte byte4 = data[4];
            this.flipped = (byte4 & 1) == 1;
            this.throttle = byte4 >> 1 & 0x7f;
            byte byte5 = data[5];
            this.zeroFlag = (byte5 & 1) == 1;
            // rangeValue is kept unscaled, for example 1000, and getCurrentHeight returns it as-is
            // when zeroFlag is set.
            this.rangeValue = (data[6] & 0x3f) << 7 | byte5 >> 1 & 0x7f;
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
        }
    }

    public float getAltitude() {
        return this.altitude;
    }

    /**
     * Needs 10 bytes. It shares the sensor frame's layout through byte 6, except that byte 4 bit 0
     * sets fast rather than flipped.
     */
    public void parseExtendedResponse(byte[] data) {
        if (data != null && data.length >= 10) {
            int distanceLow = data[0] & 0xff;
            byte byte1 = data[1];
            this.distanceValue = distanceLow | (byte1 & 3) << 8;
            byte byte2 = data[2];
            this.pitch = byte1 >> 2 & 0x3f | (byte2 & 0x3f) << 6;
            this.tiltValue = byte2 >> 6 & 3 | (data[3] & 0xff) << 2;
            byte byte4 = data[4];
            this.fast = (byte4 & 1) == 1;
            this.throttle = byte4 >> 1 & 0x7f;
            byte byte5 = data[5];
            this.zeroFlag = (byte5 & 1) == 1;
            byte byte6 = data[6];
            this.rangeValue = byte5 >> 1 & 0x7f | (byte6 & 0x3f) << 7;
            byte byte7 = data[7];
            // sensorValue is 7 bits: the top 2 of byte 6 become bits 0-1 and the low 5 of byte 7
            // become bits 2-6.
            this.sensorValue = (byte7 & 0x1f) << 2 | byte6 >> 6 & 3;
            this.stopped = (byte7 >> 5 & 1) == 1;
            this.safe = (byte7 >> 6 & 1) == 1;
            this.muted = (byte7 >> 7 & 1) == 1;
            byte byte8 = data[8];
            this.byte8Bit0Set = (byte8 & 1) == 1;
            this.byte8Bit1Set = (byte8 >> 1 & 1) == 1;
            this.byte8Bit2Set = (byte8 >> 2 & 1) == 1;
            this.byte8Bit3Set = (byte8 >> 3 & 1) == 1;
            // levelValue is 5 bits (0..31): the high nibble of byte 8 gives bits 0-3 and bit 0 of
            // byte 9 gives bit 4.
            this.levelValue = (data[9] & 1) << 4 | byte8 >> 4 & 0xf;
            // These re-read bits 1-3 of byte 8, so they always equal byte8Bit1Set, byte8Bit2Set
            // and byte8Bit3Set.
            this.byte8Bit1Mirror = (byte8 >> 1 & 1) == 1;
            this.takeoffReady = (byte8 >> 2 & 1) == 1;
            this.byte8Bit3Mirror = (byte8 >> 3 & 1) == 1;
            StatusCallback cb = this.statusCallback;
            if (cb != null) {
                cb.onStatus(this);
            }
        }
    }

    /**
     * Same choice as getRelativeHeight: when zeroFlag is set, it returns the unscaled rangeValue
     * instead of heightAlt in meters.
     */
    public float getCurrentHeight() {
        if (this.zeroFlag) {
            return this.rangeValue;
        }
        return this.heightAlt;
    }

    /**
     * Receives the first payload byte of a GPS-around or route response.
     */
    public interface CmdByteCallback {
        void onCmdByte(DroneProtocol drone, byte value);
    }

    /**
     * Called once a fly-info response has been decoded into maxHeight, flightAltitude,
     * returnAltitude and the other limits.
     */
    public interface FlyInfoCallback {
        void onFlyInfo(DroneProtocol drone);
    }

    /**
     * Receives this object after any status, location, GPS-info, sensor, extended or device-info
     * frame, so one listener can read all of the latest state.
     */
    public interface StatusCallback {
        void onStatus(DroneProtocol drone);
    }

    public interface RouteCallback {
        void onRoute(DroneProtocol drone);
    }
}
