package unnamed;

/**
 * Base of the flight-controller codecs (DroneProtocol for the HY GPS drones, CtrlModel for the
 * camera drones without GPS): the stick, trim and option values of the control frame and how a
 * stick and a trim become their bytes. Sticks run 0..1 with 0.5 at the centre; trims run 0..1
 * with 0.5 for no trim.
 */
public abstract class PacketCodec {
    /** Largest channel code (255 for a byte). */
    public final float channelMax;
    /** Largest trim code (63 for 6 bits). */
    public final float trimMax;
    /** Trim code of the centre (32). */
    public final float trimMid;
    /** Width in bits of the speed-level field (2: four levels). */
    public final int speedBits;

    public float rollStick = 0.5f;
    public float pitchStick = 0.5f;
    public float throttleStick = 0.5f;
    public float yawStick = 0.5f;
    public float rollTrim = 0.5f;
    public float pitchTrim = 0.5f;
    public float throttleTrim = 0.5f;
    public float yawTrim = 0.5f;

    // The option bits of the control frame, named by byte and bit.
    public int optionByte8Bit4 = 0;
    public boolean optionByte8Bit5 = false;
    public boolean optionByte8Bit6 = false;
    public boolean optionByte8Bit7 = false;
    public boolean optionByte9Bit0 = false;
    public boolean optionByte9Bit1 = false;
    public boolean optionByte9Bit2 = false;
    public boolean optionByte9Bit3 = false;
    public boolean optionByte9Bit4 = false;
    public boolean optionByte9Bit5 = false;
    public boolean optionByte9Bit6 = false;
    public boolean optionByte9Bit7 = false;
    public boolean optionByte10Bit0 = false;
    public boolean optionByte10Bit1 = false;
    public boolean optionByte10Bit2 = false;
    public boolean optionByte10Bit3 = false;
    public int optionByte10Bits4 = 0;
    public int optionByte10Bits6 = 0;
    public boolean optionByte11Bit0 = false;
    public boolean optionByte11Bit1 = false;
    public boolean optionByte11Bit2 = false;
    public boolean optionByte11Bit3 = false;
    public int optionByte11Bit4 = 0;
    public int packedValueAt11 = 0;
    public int packedValueAt13 = 0;
    public int packedValueAt14 = 0;

    public PacketCodec(float channelMax, float trimMax, float trimMid, int speedBits) {
        this.channelMax = channelMax;
        this.trimMax = trimMax;
        this.trimMid = trimMid;
        this.speedBits = speedBits;
    }

    /**
     * A trim 0..1 as its code 0..trimMax; 0.5 gives the centre code (31.5 rounds to 32).
     */
    public byte encodeTrim(float trim) {
        return (byte) Math.round(Math.max(0, Math.min(1, trim)) * trimMax);
    }

    /**
     * A stick 0..1 as its channel code 0..channelMax, 0.5 giving 128. The deflection is multiplied
     * by scale, around the centre for a centred stick and from the bottom for the throttle. The
     * trim then moves the code by its own code's distance from the centre code: a full trim moves
     * it about 32 codes.
     */
    public byte encodeChannel(float value, float trim, int scale, boolean centred) {
        float v = centred ? 0.5f + (value - 0.5f) * scale : value * scale;
        int code = Math.round(v * channelMax) + encodeTrim(trim) - Math.round(trimMid);
        return (byte) Math.max(0, Math.min(Math.round(channelMax), code));
    }

    /** The control frame the flight controller takes. */
    public abstract byte[] buildControlPacket();

    /** Reads a frame from the flight controller: 0 when it was taken, negative when refused. */
    public abstract int parsePacket(byte[] packet);
}
