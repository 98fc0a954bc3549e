/*
 * Immutable snapshot of a device check: the lock state, the power mode read from the tag, and an
 * optional serial number and device info. The shorter constructors pass null, which the full
 * constructor turns into absent Guava Optionals.
 */
package mp.tunnel;

import ch.evvarix.nfcapp.model.raw.SerialNumber;

import com.google.common.base.Optional;

import info.DeviceInfo;

/** The aggregated device state */
public class DeviceStatus {

    private final LockState state;
    private final PowerMode protocolVersion;
    private final Optional<SerialNumber> serialNumber;
    private final Optional<DeviceInfo> extra;

    public DeviceStatus(LockState state, PowerMode protocolVersion) {
        this(state, protocolVersion, null, null);
    }

    public DeviceStatus(LockState state, PowerMode protocolVersion, SerialNumber serialNumber) {
        this(state, protocolVersion, serialNumber, null);
    }

    public DeviceStatus(LockState state, PowerMode protocolVersion, SerialNumber serialNumber, DeviceInfo extraInfo) {
        this.state = state;
        this.protocolVersion = protocolVersion;
        // fromNullable lets callers pass null for unknown values, and getSerialNumber never
        // returns null itself.
        this.serialNumber = Optional.fromNullable(serialNumber);
        extra = Optional.fromNullable(extraInfo);
    }

    public LockState getState() {
        return state;
    }

    public PowerMode getProtocolVersion() {
        return protocolVersion;
    }

    public Optional<SerialNumber> getSerialNumber() {
        return serialNumber;
    }
}
