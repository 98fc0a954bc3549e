package mp.tunnel;

/**
 * The NFC protocol version a device answers with; UNPOWERED when it does not answer.
 */
public enum PowerMode {
    UNPOWERED(0, 0, (byte) 0, null, 0),
    /** Its model pool 0x0101 holds DHV and DDV. */
    VERSION_1(1, 0, (byte) 1, 0x0101, 1),
    VERSION_2(2, 0, (byte) 2, null, 2),
    VERSION_3(3, 16, (byte) 3, null, 3);

    private static final int SRAM_SIZE = 64;
    private static final int FRAME_OVERHEAD = 8;

    private final int code;
    private final int sramOffset;
    private final byte markerByte;
    private final Integer dataVersion;
    private final int modelCode;

    PowerMode(final int code, final int sramOffset, final byte markerByte, final Integer dataVersion, final int modelCode) {
        this.code = code;
        this.sramOffset = sramOffset;
        this.markerByte = markerByte;
        this.dataVersion = dataVersion;
        this.modelCode = modelCode;
    }

    public static PowerMode fromCode(final byte code) {
        for (final PowerMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return UNPOWERED;
    }

    public static PowerMode fromProtocolVersion(final byte protocolVersion) {
        return fromCode(protocolVersion);
    }

    public int getSramOffset() {
        return sramOffset;
    }

    public byte getMarkerByte() {
        return markerByte;
    }

    public int getMaxMpPayload() {
        return SRAM_SIZE - sramOffset - FRAME_OVERHEAD;
    }

    /**
     * @return the model pool id holding DHV and DDV, or null when the version is read from the chip
     */
    public Integer getDataVersion() {
        return dataVersion;
    }

    public int getModelCode() {
        return modelCode;
    }
}
