/*
 * Wraps one discovered gateway device. It holds the Android BluetoothDevice, its signal strength,
 * a last-update timestamp, a display name with the ZIPBN prefix stripped, and a Metadata record.
 * Every gateway operation is forwarded to the shared BLECentralControllerImpl singleton. Only
 * beckon and updateGatewaySoftware pass this instance along, while the other calls pass just their
 * own arguments. Several write calls turn the controller's raw byte reply into a boolean, and the
 * NFC UID and name calls also update local state from the reply. Instances travel between Android
 * components as Parcelables, and their identity is defined by metadata plus name.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.ConverterException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import at.cisc.gatewaycommunicationlibrary.ble.NfcResult;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class BLEPeripheral implements Parcelable {

    private final static String TAG = "BLEPeripheral";

    /**
     * Stripped from every name stored in this class, and prepended again by writeGatewayName
     * before a name is sent.
     */
    public final static String DEVICE_NAME_PREFIX = "ZIPBN";

    /**
     * If this name passes through the constructor or setName, the stored name becomes "_OTA",
     * because the prefix is removed.
     */
    public final static String OTA_DEVICE_NAME = "ZIPBN_OTA";

    /**
     * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor.
     */
    public final static Parcelable.Creator<BLEPeripheral> CREATOR = new Parcelable.Creator<BLEPeripheral>() {

        @Override
        public BLEPeripheral createFromParcel(Parcel parcel) {
            return new BLEPeripheral(parcel);
        }

        @Override
        public BLEPeripheral[] newArray(int size) {
            return new BLEPeripheral[size];
        }
    };

    private BluetoothDevice peripheral;
    private Metadata metadata = new Metadata();
    private int rssi;
    /**
     * Zero until setUpdateAt is called; this class only stores and parcels it.
     */
    private long updateAt;
    private String name;
    /**
     * Not written to the parcel. The field initializer runs in both constructors, so an
     * unparcelled copy fetches the singleton again.
     */
    private BLECentralControllerImpl bleCentralController = BLECentralControllerImpl.getInstance();

    /**
     * Stores the name with every occurrence of the prefix removed, so "ZIPBN1234" becomes "1234".
     * The device's getName() must not be null, or construction throws NullPointerException.
     */
    public BLEPeripheral(BluetoothDevice peripheral, int rssi) {
        this.peripheral = peripheral;
        this.rssi = rssi;
        this.name = peripheral.getName().replace(DEVICE_NAME_PREFIX, "");
    }

    /**
     * Reads peripheral, metadata, rssi, updateAt and name in exactly the order writeToParcel
     * writes them; changing one side without the other shifts every later field.
     */
    protected BLEPeripheral(Parcel in) {
        peripheral = in.readParcelable(BluetoothDevice.class.getClassLoader());
        metadata = in.readParcelable(Metadata.class.getClassLoader());
        rssi = in.readInt();
        updateAt = in.readLong();
        name = in.readString();
    }

    public void beckon() {
        Log.d(TAG, "Invoke beckon function");
        bleCentralController.beckon(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void disableNFC() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Invoke disable NFC");
        bleCentralController.disableNFC();
    }

    public void enableNFC() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Invoke enable NFC");
        bleCentralController.enableNFC();
    }

    /**
     * Two peripherals are equal when their Metadata is equal (battery level, charging and DFU
     * flags, MAC address) and their stripped names match. RSSI, updateAt and the BluetoothDevice
     * are ignored, so equality can change as battery state changes.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BLEPeripheral)) {
            return false;
        }

        final BLEPeripheral other = (BLEPeripheral)obj;

        if (!this.getMetadata().equals(other.getMetadata())) {
            return false;
        }

        return this.getName().equals(other.getName());
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getPeripheral() {
        return peripheral;
    }

    public int getRssi() {
        return rssi;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * Combines the same two parts as equals, so equal peripherals hash alike; a metadata hash of 5
     * and a name hash of 7 give 5 * 31 + 7 = 162.
     */
    @Override
    public int hashCode() {
        final int META_DATA_FACTOR = 31;

        return getMetadata().hashCode() * META_DATA_FACTOR + getName().hashCode();
    }

    public boolean initializeNfcCommunication() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Initialize NFC communication");
        return bleCentralController.initializeNfcCommunication();
    }

    /**
     * invokeBLECommand, invokeNFCCommand and invokeTransparentCommand all use the controller's
     * invokeTransparentCommand and differ only in the selector passed: 2 and 1 with a null
     * payload, and 3 with the caller's bytes.
     */
    public void invokeBLECommand() {
        bleCentralController.invokeTransparentCommand(2, null);
    }

    public List<byte[]> invokeMPCommands(List<byte[]> mpTunnelMsgs, short mpTunnelOptByte) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Invoke MP commands (" + mpTunnelMsgs.size() + ")");
        return bleCentralController.invokeMPCommands(mpTunnelMsgs, mpTunnelOptByte);
    }

    public void invokeNFCCommand() {
        bleCentralController.invokeTransparentCommand(1, null);
    }

    public void invokeTransparentCommand(byte[] payload) {
        bleCentralController.invokeTransparentCommand(3, payload);
    }

    public byte[] queryNfcProtocolVersion() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Query NFC protocol version");
        return bleCentralController.queryNfcProtocolVersion();
    }

    public byte[] readDDVFromEEPROM() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Read DDV from EEPROM");
        return bleCentralController.readDDVFromEEPROM();
    }

    public byte[] readDDVFromMpTunnel(byte[] mpTunnelOptByte) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Read DDV from MP tunnel");
        return bleCentralController.readDDVFromMpTunnel(mpTunnelOptByte);
    }

    public byte[] readDataBlock(short blockNumber, short blockSize) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Read data block");
        return bleCentralController.readDataBlock(blockNumber, blockSize);
    }

    public byte[] readEeprom(short blockNumber, short blockSize) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Read data block");
        return bleCentralController.readEeprom(blockNumber, blockSize);
    }

    public void requestNFCTagType() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Request NFC tag type");
        bleCentralController.requestNFCTagType();
    }

    /**
     * Besides returning the raw UID, stores its Utils.bytesToHex form in metadata, where a later
     * Metadata.setNfcTagType clears it.
     */
    public byte[] requestNFCTagUUID() throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Request NFC tag UID");
        final byte[] nfcTagUID = bleCentralController.requestNFCTagUUID();
        metadata.setNfcTagUID(Utils.bytesToHex(nfcTagUID));
        return nfcTagUID;
    }

    public void setLEDAction(NfcResult nfcResult) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Set LED action");
        bleCentralController.setLEDAction(nfcResult);
    }

    public void setLEDPattern(byte effectAndPattern) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Invoke set LED pattern");
        bleCentralController.setLEDPattern(effectAndPattern);
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Strips the prefix the same way as the constructor, so names set locally and names read back
     * from the device are stored in one form; a null argument throws NullPointerException.
     */
    public void setName(String name) {
        this.name = name.replace(DEVICE_NAME_PREFIX, "");
    }

    public void setPeripheral(BluetoothDevice peripheral) {
        this.peripheral = peripheral;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public byte[] testMpTunnelState(byte[] mpTunnelOptByte) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Test MP tunnel state");
        return bleCentralController.testMpTunnelState(mpTunnelOptByte);
    }

    @Override
    public String toString() {
        return "BLEPeripheral{"
                + "peripheral=" + peripheral
                + ", metadata=" + metadata
                + ", rssi=" + rssi
                + ", updateAt=" + updateAt
                + ", name=" + name
                + '}';
    }

    public byte[] transceive(byte[] command) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Write cmd {" + Utils.bytesToHex(command) + "}");
        return bleCentralController.transceive(command);
    }

    /**
     * Reports success only for a non-null, non-empty reply whose first byte is 0x00. For example,
     * {0x00} or {0x00, 0x05} give true, while {}, {0x01} or null give false without throwing.
     */
    public boolean updateGatewayFirmware(byte[] newFirmware) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Update gateway firmware");

        final byte[] writeResult = bleCentralController.writeGatewayFirmware(newFirmware);

        return writeResult != null && writeResult.length > 0 && writeResult[0] == 0x00;
    }

    /**
     * Unlike the other gateway calls, this one passes this instance and declares only
     * BLECommunicationException; the boolean comes straight from the controller.
     */
    public boolean updateGatewaySoftware(GatewaySoftwareBundle gatewaySoftwareBundle) throws BLECommunicationException {
        Log.d(TAG, "Update gateway software");
        return bleCentralController.updateGatewaySoftware(this, gatewaySoftwareBundle);
    }

    /**
     * Applies the same first-byte-zero check as updateGatewayFirmware to the controller's reply.
     */
    public boolean writeDataBlocks(List<WriteBlock> dataBlocks) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Write data blocks (" + dataBlocks.size() + ")");

        final byte[] writeResult = bleCentralController.writeDataBlocks(dataBlocks);

        return writeResult != null && writeResult.length > 0 && writeResult[0] == 0x00;
    }

    /**
     * Uses the same reply check as writeDataBlocks, but sends the blocks to the controller's
     * writeEeprom.
     */
    public boolean writeEeprom(List<WriteBlock> linEntries) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Write data blocks (" + linEntries.size() + ")");

        final byte[] writeResult = bleCentralController.writeEeprom(linEntries);

        return writeResult != null && writeResult.length > 0 && writeResult[0] == 0x00;
    }

    /**
     * Sends the prefixed name, so "Hall" goes out as "ZIPBNHall". It then decodes the reply bytes
     * as UTF-8 and stores them through setName, so the stored and returned name is the reply
     * without the prefix, not necessarily the argument.
     */
    public String writeGatewayName(String newName) throws BLECommunicationException, ConverterException, NFCChipException {
        Log.d(TAG, "Write gateway name {" + newName + "}");

        final String newGatewayName = DEVICE_NAME_PREFIX + newName;

        try {
            this.setName(new String(bleCentralController.writeGatewayName(newGatewayName), "UTF-8"));
            return name;
        } catch (final UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Field order here must mirror the Parcel constructor; bleCentralController is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(peripheral, flags);
        dest.writeParcelable(metadata, flags);
        dest.writeInt(rssi);
        dest.writeLong(updateAt);
        dest.writeString(name);
    }
}
