/*
 * Declares the central-side contract for a BLE link to gateways: attach to an Activity, which may
 * throw BLELinkException, scan with a ScanMode, connect or disconnect a BLEPeripheral, and stop
 * scanning. Events arrive through two separate listener interfaces. Connection events cover
 * connect, disconnect, discovery and reconnect attempts, while communication events cover battery
 * level and NFC tag type. A client registers and unregisters each kind on its own.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

import android.app.Activity;

import at.cisc.gatewaycommunicationlibrary.acl.exception.BLELinkException;

import java.util.ArrayList;

public interface BLECentralController {

    public interface BluetoothLECommunicationCallback {

        void onBatteryLevelChanged(int batteryLevel);

        void onNFCTagTypeChanged(char newType);
    }

    public interface BluetoothLEConnectionCallback {

        void onDidConnectPeripheral(BLEPeripheral connectedPeripheral);

        void onDidDisconnectPeripheral();

        void onDiscoverPeripherals(ArrayList<BLEPeripheral> discoveredPeripherals, BLEPeripheral connectedPeripheral);

        void onTryToReconnectPeripheral();

        void onWillConnectPeripheral(BLEPeripheral connectPeripheral);
    }

    void attachTo(Activity activity) throws BLELinkException;

    void beginScanning(ScanMode scanMode);

    void disconnectPeripheral();

    void registerCommunicationCallback(BluetoothLECommunicationCallback callback);

    void registerConnectionCallback(BluetoothLEConnectionCallback callback);

    void stopScanningForDevice();

    void tryToConnectPeripheral(BLEPeripheral peripheral);

    void unregisterCommunicationCallback(BluetoothLECommunicationCallback callback);

    void unregisterConnectionCallback(BluetoothLEConnectionCallback callback);
}
