/*
 * Holds state describing one gateway and carries it between Android components as a Parcelable.
 * That state covers battery level and charging, MAC address, NFC tag type and UID, firmware and
 * BLE versions, DFU mode and two update flags. BLEPeripheral embeds one instance, includes it in
 * its own equals and hashCode, and writes the NFC UID into it. Equality and hashing look at only
 * four fields, so instances that differ in versions or NFC data still compare equal. Setting the
 * NFC tag type also clears the stored UID.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

import android.os.Parcel;
import android.os.Parcelable;

public class Metadata implements Parcelable {

    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {

        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };

    private int batteryLevel;
    private String macAddress;
    private String identifier;
    /**
     * Parcelled as a single byte, so only the low 8 bits survive a round trip; 'A' (0x41) comes
     * back intact, but a char above 0xFF comes back changed.
     */
    private char nfcTagType;
    private String nfcTagUID;
    private int bleLinkRSSI;
    private boolean battCharging;
    private String fwVersion;
    private String bleStackVersion;
    private String bleAppVersion;
    private boolean defaultName;
    private boolean dfuModeActive;
    /**
     * Both update flags default to their no-update-required values, so a fresh instance reports
     * nothing to update until a setter changes them.
     */
    private BLESoftwareUpdate bleSoftwareUpdateFlag = BLESoftwareUpdate.NO_BLE_UPDATE_REQUIRED;
    private GatewayFirmwareUpdate gatewayFirmwareUpdateFlag = GatewayFirmwareUpdate.NO_FIRMWARE_UPDATE_REQUIRED;

    public Metadata() {
        // empty constructor
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The NFC tag type and the three
     * booleans each take one byte, and each enum reads an ordinal, or -1 for null.
     */
    protected Metadata(Parcel in) {
        batteryLevel = in.readInt();
        macAddress = in.readString();
        identifier = in.readString();
        bleLinkRSSI = in.readInt();
        nfcTagType = (char)in.readByte();
        nfcTagUID = in.readString();
        battCharging = in.readByte() != 0;
        fwVersion = in.readString();
        bleStackVersion = in.readString();
        bleAppVersion = in.readString();
        defaultName = in.readByte() != 0;
        dfuModeActive = in.readByte() != 0;
        bleSoftwareUpdateFlag = BLESoftwareUpdate.fromParcel(in);
        gatewayFirmwareUpdateFlag = GatewayFirmwareUpdate.fromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares only batteryLevel, battCharging, dfuModeActive and macAddress, and two null MAC
     * addresses count as equal. Identifier, versions, RSSI, NFC data, the name flag and the update
     * flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Metadata)) {
            return false;
        }

        Metadata metaData = (Metadata)o;

        if (getBatteryLevel() != metaData.getBatteryLevel()) {
            return false;
        }
        if (isBattCharging() != metaData.isBattCharging()) {
            return false;
        }
        if (isDfuModeActive() != metaData.isDfuModeActive()) {
            return false;
        }
        return getMacAddress() != null ? getMacAddress().equals(metaData.getMacAddress()) : metaData.getMacAddress() == null;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getBleAppVersion() {
        return bleAppVersion;
    }

    public int getBleLinkRSSI() {
        return bleLinkRSSI;
    }

    public BLESoftwareUpdate getBleSoftwareUpdateFlag() {
        return bleSoftwareUpdateFlag;
    }

    public String getBleStackVersion() {
        return bleStackVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public GatewayFirmwareUpdate getGatewayFirmwareUpdateFlag() {
        return gatewayFirmwareUpdateFlag;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public char getNfcTagType() {
        return nfcTagType;
    }

    public String getNfcTagUID() {
        return nfcTagUID;
    }

    /**
     * Built from the same four fields as equals, so equal objects hash alike. For example, battery
     * 80 with a null MAC, not charging and DFU off gives ((80*31+0)*31+0)*31+0 = 2383280.
     */
    @Override
    public int hashCode() {
        int result = getBatteryLevel();
        result = 31 * result + (getMacAddress() != null ? getMacAddress().hashCode() : 0);
        result = 31 * result + (isBattCharging() ? 1 : 0);
        result = 31 * result + (isDfuModeActive() ? 1 : 0);
        return result;
    }

    public boolean isBattCharging() {
        return battCharging;
    }

    public boolean isDefaultName() {
        return defaultName;
    }

    public boolean isDfuModeActive() {
        return dfuModeActive;
    }

    public void setBattCharging(boolean battCharging) {
        this.battCharging = battCharging;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBleAppVersion(String bleAppVersion) {
        this.bleAppVersion = bleAppVersion;
    }

    public void setBleLinkRSSI(int bleLinkRSSI) {
        this.bleLinkRSSI = bleLinkRSSI;
    }

    public void setBleSoftwareUpdateFlag(BLESoftwareUpdate bleSoftwareUpdateFlag) {
        this.bleSoftwareUpdateFlag = bleSoftwareUpdateFlag;
    }

    public void setBleStackVersion(String bleStackVersion) {
        this.bleStackVersion = bleStackVersion;
    }

    public void setDefaultName(boolean defaultName) {
        this.defaultName = defaultName;
    }

    public void setDfuModeActive(boolean dfuModeActive) {
        this.dfuModeActive = dfuModeActive;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setGatewayFirmwareUpdateFlag(GatewayFirmwareUpdate gatewayFirmwareUpdateFlag) {
        this.gatewayFirmwareUpdateFlag = gatewayFirmwareUpdateFlag;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Call order matters: setting the type after the UID erases the UID, while setting the UID
     * afterwards keeps it.
     */
    public void setNfcTagType(char nfcTagType) {
        this.nfcTagType = nfcTagType;
        this.setNfcTagUID(null); // Clear NFC tag ID
    }

    public void setNfcTagUID(String nfcTagUID) {
        this.nfcTagUID = nfcTagUID;
    }

    @Override
    public String toString() {
        return "Metadata{"
                + "batteryLevel=" + batteryLevel
                + ", macAddress="
                + '\''
                + macAddress
                + '\''
                + ", identifier="
                + '\''
                + identifier
                + '\''
                + ", nfcTagType="
                + Character.toString(nfcTagType)
                + ", nfcTagUID="
                + '\''
                + nfcTagUID
                + '\''
                + ", bleLinkRSSI="
                + bleLinkRSSI
                + ", battCharging="
                + battCharging
                + ", fwVersion="
                + '\''
                + fwVersion
                + '\''
                + ", bleStackVersion="
                + '\''
                + bleStackVersion
                + '\''
                + ", bleAppVersion="
                + '\''
                + bleAppVersion
                + '\''
                + ", defaultName="
                + defaultName
                + ", dfuModeActive="
                + dfuModeActive
                + ", bleSoftwareUpdateFlag="
                + bleSoftwareUpdateFlag
                + ", gatewayFirmwareUpdateFlag="
                + gatewayFirmwareUpdateFlag
                + '}';
    }

    /**
     * Must match the Parcel constructor field by field, so a new field has to go at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(batteryLevel);
        dest.writeString(macAddress);
        dest.writeString(identifier);
        dest.writeInt(bleLinkRSSI);
        dest.writeByte((byte)nfcTagType);
        dest.writeString(nfcTagUID);
        dest.writeByte((byte)(battCharging ? 1 : 0));
        dest.writeString(fwVersion);
        dest.writeString(bleStackVersion);
        dest.writeString(bleAppVersion);
        dest.writeByte((byte)(defaultName ? 1 : 0));
        dest.writeByte((byte)(dfuModeActive ? 1 : 0));
        BLESoftwareUpdate.toParcel(dest, bleSoftwareUpdateFlag);
        GatewayFirmwareUpdate.toParcel(dest, gatewayFirmwareUpdateFlag);
    }

    /**
     * Parcelled by ordinal() rather than by the type value, so reordering the constants changes
     * how parcelled data is read back.
     */
    public enum BLESoftwareUpdate {
        NO_BLE_UPDATE_REQUIRED(0x00),
        BLE_STACK_UPDATE_REQUIRED(0x01),
        BLE_APP_UPDATE_REQUIRED(0x02);

        private int type;

        BLESoftwareUpdate(int type) {
            this.type = type;
        }

        /**
         * -1 stands for null; any other value indexes values(), so an out-of-range number throws
         * ArrayIndexOutOfBoundsException.
         */
        static BLESoftwareUpdate fromParcel(Parcel in) {
            int i = in.readInt();
            return i == -1 ? null : BLESoftwareUpdate.values()[i];
        }

        /**
         * Writes -1 for null and the ordinal otherwise, matching what fromParcel expects.
         */
        static void toParcel(Parcel out, BLESoftwareUpdate v) {
            out.writeInt(v == null ? -1 : v.ordinal());
        }
    }

    /**
     * Parcelled the same way as BLESoftwareUpdate: the ordinal, or -1 for null.
     */
    public enum GatewayFirmwareUpdate {
        NO_FIRMWARE_UPDATE_REQUIRED(0x00),
        FIRMWARE_UPDATE_REQUIRED(0x01);

        private int type;

        GatewayFirmwareUpdate(int type) {
            this.type = type;
        }

        static GatewayFirmwareUpdate fromParcel(Parcel in) {
            int i = in.readInt();
            return i == -1 ? null : GatewayFirmwareUpdate.values()[i];
        }

        static void toParcel(Parcel out, GatewayFirmwareUpdate v) {
            out.writeInt(v == null ? -1 : v.ordinal());
        }
    }
}
