/*
 * Declares a controller for one BLE peripheral: scanning with a ScanMode, connecting and
 * disconnecting, and reading or writing GATT characteristics by UUID. A write reports back through
 * its FrameCallback, either with a BLEFrame or with an exception. Connection, discovery,
 * reconnection, battery level and NFC tag type events go to the PeripheralListener passed to
 * setListener.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import android.bluetooth.BluetoothGatt;

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode;

import java.util.ArrayList;
import java.util.UUID;

public interface BLEPeripheralController {
    void beginScanning(ScanMode scanMode);

    void connectPeripheral(BLEPeripheral peripheral, ConnectMode connectMode);

    void disconnectPeripheral();

    boolean isConnected();

    void readCharacteristic(UUID characteristicUuid);

    void setGatt(BluetoothGatt gatt);

    void reset();

    void setListener(PeripheralListener listener);

    void writeCharacteristic(UUID characteristicUuid, byte[] value, FrameCallback callback);

    public interface FrameCallback {
        void onError(Exception exception);

        void onFrame(BLEFrame frame);
    }

    public interface PeripheralListener {
        void _onBatteryLevelChanged(int batteryLevel);

        void _onDidConnectPeripheral(BLEPeripheral peripheral);

        void _onDidDisconnectPeripheral();

        /**
         * Receives the full list of peripherals found so far together with the one that was just
         * discovered.
         */
        void _onDiscoverPeripherals(ArrayList<BLEPeripheral> peripherals, BLEPeripheral discoveredPeripheral);

        void _onNFCTagTypeChanged(char tagType);

        void _onTryToReconnectPeripheral();

        void _onWillConnectPeripheral(BLEPeripheral peripheral);
    }
}
