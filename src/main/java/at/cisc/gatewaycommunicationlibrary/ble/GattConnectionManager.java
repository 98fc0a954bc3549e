/*
 * Manages one BLE GATT connection to a gateway peripheral. An anonymous BluetoothGattCallback
 * reacts to connection changes: after connecting it discovers services, enables notifications one
 * descriptor write at a time, then chains metadata reads from gateway ID through firmware version,
 * BLE version and battery level to MAC address, and reports the peripheral as connected once the
 * MAC is read. Outgoing data sits in chunkBuffer and is sliced into chunks of at most 50 or 55
 * bytes, each sent from the previous write's callback. Incoming data-exchange notifications are
 * rebuilt into a BLEFrame for the DataExchangeCallback. Throughout, the OtaUpdater singleton's
 * rebootMode, dfuMode and state are read and changed to steer discovery, reconnects and rescans.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.Metadata;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLEFrameException;
import at.cisc.gatewaycommunicationlibrary.ble.exception.LibraryException;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import at.cisc.gatewaycommunicationlibrary.ble.impl.GattUuids;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaData;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater;
import at.cisc.gatewaycommunicationlibrary.utils.CountdownTimer;
import at.cisc.gatewaycommunicationlibrary.utils.TimerCallback;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Owns the connection's mutable state. The GATT callback and the public write, read and timeout
 * methods share this state, and so do delayed runnables posted to the main looper.
 */
public class GattConnectionManager {
    private static final String TAG = "GattConnectionManager";

    // Data transfer status and timeout
    private final static CountdownTimer writeTimeout = new CountdownTimer(120000L);
    /**
     * Drives the metadata read chain through readCharacteristic. It also receives the GATT through
     * setGatt after a failed connect or a reconnect attempt, and it starts scanning again after
     * OTA reboots.
     */
    private final BLEPeripheralController centralController;
    /**
     * Receives every characteristic read the metadata chain does not handle. It also receives the
     * disconnect notice when the connect timeout set by startConnectTimeout expires.
     */
    private final BLECentralControllerImpl centralImpl;
    /**
     * Target of all metadata updates. It must be set through setPeripheral before the callbacks
     * run, because they dereference it without a check. startConnectTimeout's expiry sets it back
     * to null.
     */
    private BLEPeripheral peripheral;
    /**
     * Holds the outgoing message. Its position advances with each slice taken by nextChunk. write
     * and writeWithResponse replace it, so starting a new write drops whatever the previous write
     * had not yet sent.
     */
    private ByteBuffer chunkBuffer;
    /**
     * Created once in the constructor and handed out by getGattCallback.
     */
    protected BluetoothGattCallback gattCallback;
    /**
     * Set by write and writeWithResponse and never cleared afterwards. The most recently
     * registered callback therefore also receives incoming frames and any later disconnect error.
     */
    private DataExchangeCallback dataExchangeCallback;
    /**
     * Set by setActive, set to true by the reconnect and post-discovery timers, and set to false
     * by startConnectTimeout. On disconnect, either this flag or forced selects the
     * close-and-report branch.
     */
    private boolean active;
    private boolean forced;
    /**
     * The frame being rebuilt across notifications. It is null between frames. A frame with no
     * data yet tells parseChunk that the next chunk starts with a header.
     */
    private BLEFrame receivedFrame = null;

    // GATT Connection
    private BluetoothGatt gatt;
    // Timer to be used if a re-connect was triggered
    private final CountdownTimer reconnectTimer = new CountdownTimer(10000L);
    /**
     * A 10 s timer. startConnectTimeout arms it with a callback, and onServicesDiscovered restarts
     * it with its own callback, replacing the first one. handleConnected cancels it once the
     * metadata sequence has finished.
     */
    private final CountdownTimer connectTimer = new CountdownTimer(10000L);
    // Reconnect mode
    private ConnectMode reconnectMode;
    // Initial connection
    private boolean initialMetadataRequest = true;
    /**
     * Called without a null check from every connection and notification path, so
     * setPeripheralCallback must run before the first GATT event.
     */
    private BLEPeripheralController.PeripheralListener peripheralCallback;
    /**
     * Milliseconds to wait between chunks sent with WRITE_TYPE_NO_RESPONSE. writeWithResponse sets
     * it, and write resets it to 0.
     */
    private int writeDelay = 0;

    /**
     * Only stores the two controllers and builds the callback. No GATT work starts until the
     * connection events arrive.
     */
    public GattConnectionManager(BLEPeripheralController controller, BLECentralControllerImpl centralImpl) {
        this.centralController = controller;
        this.centralImpl = centralImpl;

        //Instantiates a new gattCallback object
        gattCallback = new BluetoothGattCallback() {
            // Position in characteristics of the next notification to enable. onServicesDiscovered
            // resets it to 0 and bumps it to 1 after enabling the first entry.
            int index = 0;
            // Characteristics from the expected service table that have PROPERTY_NOTIFY.
            // onServicesDiscovered rebuilds this list on every successful pass.
            private List<BluetoothGattCharacteristic> characteristics;
            private List<UUID> characteristicUuids;

            // Calls BluetoothGatt's non-public "refresh" method through reflection to drop the
            // cached service table before rediscovery. It returns the method's boolean result. It
            // returns false when the lookup or the call throws, and any exception is only logged.
            private boolean refreshDeviceCache(BluetoothGatt gatt) {
                try {
                    BluetoothGatt localBluetoothGatt = gatt;
                    Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                    if (localMethod != null) {
                        boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]))
                                .booleanValue();
                        return bool;
                    }
                } catch (Exception localException) {
                    Log.e(TAG, "An exception occured while refreshing device");
                }
                return false;
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG, "onCharacteristicChanged " + characteristic.getUuid().toString() + " value: {" + Utils.bytesToHex(characteristic.getValue())
                        + "}");
                super.onCharacteristicChanged(gatt, characteristic);
                if (characteristic.getUuid().equals(GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID)) {
                    // Created lazily so the first chunk after a finished or failed frame goes to a
                    // fresh frame. parseChunk then sees no data and parses a header.
                    if (receivedFrame == null) {
                        receivedFrame = new BLEFrame();
                    }
                    try {
                        boolean complete = parseChunk(characteristic.getValue(), receivedFrame);
                        if (complete) {
                            Log.d(TAG, "Frame received: {" + Utils.bytesToHex(receivedFrame.getData()) + "} on DataExchange");
                            if (dataExchangeCallback != null) {
                                // The listener gets a clone. The field is then set to null, so the
                                // next notification starts a new frame and the clone stays as it
                                // was delivered.
                                dataExchangeCallback.onFrameReceived((BLEFrame) receivedFrame.clone());
                            } else {
                                Log.e(TAG, "DataExchangeCallback not set");
                            }
                            receivedFrame = null;
                        }
                    } catch (BLEFrameException e) {
                        // A malformed chunk drops the whole partial frame. The next notification
                        // is treated as a header, and the error goes to the current exchange
                        // callback if there is one.
                        Log.e(TAG, "Frame received error on DataExchange " + e.getMessage());
                        if (dataExchangeCallback != null) {
                            dataExchangeCallback.onError(e);
                        }
                        receivedFrame = null;
                    } catch (CloneNotSupportedException e) {
                    }
                } else if (characteristic.getUuid().equals(GattUuids.NFC_TAG_TYPE_CHARACTERISTIC_UUID)) {
                    Log.d(TAG, "NFC tag type changed: {" + Utils.bytesToHex(characteristic.getValue()) + "}");
                    // The tag type is the first payload byte as a char. Calling handleConnected
                    // here means a tag-type notification can also finish the first-connect report
                    // and cancel connectTimer.
                    peripheral.getMetadata().setNfcTagType((char) characteristic.getValue()[0]);
                    peripheralCallback._onNFCTagTypeChanged((char) characteristic.getValue()[0]);
                    handleConnected();
                } else if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    Log.d(TAG, "Battery level changed: {" + Utils.bytesToHex(characteristic.getValue()) + "}");
                    // Two or more bytes mean charging, with the level in byte 1; one byte means
                    // not charging, with the level in byte 0. For example, {0x01, 0x50} gives
                    // charging at level 80 and {0x3C} gives not charging at level 60.
                    if (characteristic.getValue().length > 1) {
                        // Battery is charging
                        peripheral.getMetadata().setBattCharging(true);
                        peripheral.getMetadata().setBatteryLevel(characteristic.getValue()[1]);
                    } else {
                        peripheral.getMetadata().setBattCharging(false);
                        peripheral.getMetadata().setBatteryLevel(characteristic.getValue()[0]);
                    }
                    peripheralCallback._onBatteryLevelChanged(peripheral.getMetadata().getBatteryLevel());
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                String value_ = "";
                String macAddress = "";
                Log.d(TAG, "onCharacteristicRead: {" + Utils.bytesToHex(characteristic.getValue()) + "}");
                if (characteristic.getUuid().equals(GattUuids.MAC_ADDRESS_CHARACTERISTIC_UUID)) {
                    Log.d(TAG, "Read MAC address");
                    String hex = Utils.bytesToHex(characteristic.getValue());
                    try {
                        // Formats six bytes as colon-separated hex pairs. A hex string of
                        // 001122334455 becomes 00:11:22:33:44:55. With fewer than six bytes the
                        // substring call throws, the exception is ignored, and the MAC stays the
                        // empty default.
                        macAddress = hex.substring(0, 2) + ":" + hex.substring(2, 4) + ":" + hex.substring(4, 6) + ":" + hex.substring(6, 8) + ":" + hex.substring(8, 10) + ":" + hex.substring(10, 12);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                    peripheral.getMetadata().setMacAddress(macAddress);
                    Log.d(TAG, "Read MAC address 2");
                    // MAC address is the last read in the chain, so this is where the
                    // first-connect report normally happens.
                    handleConnected();
                } else {
                    if (characteristic.getUuid().equals(GattUuids.GW_IDENTIFIER_CHARACTERISTIC_UUID)) {
                        Log.d(TAG, "Read gateway ID");
                        try {
                            value_ = new String(characteristic.getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        peripheral.getMetadata().setIdentifier(value_);
                        // First link in the chain. It is started after all notifications are
                        // enabled, or directly when there are none to enable.
                        centralController.readCharacteristic(GattUuids.VERSION_NUMBER_CHARACTERISTIC_UUID);
                    } else if (characteristic.getUuid().equals(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                        Log.d(TAG, "Read battery level");
                        // Uses the same byte layout as the battery notification. An empty value
                        // leaves the stored level unchanged, but the listener is still told the
                        // current level.
                        if (characteristic.getValue().length > 1 ) {
                            // Battery is charging
                            peripheral.getMetadata().setBattCharging(true);
                            peripheral.getMetadata().setBatteryLevel(characteristic.getValue()[1]);
                        } else if (characteristic.getValue().length != 0) {
                            // Battery is not charging
                            peripheral.getMetadata().setBattCharging(false);
                            peripheral.getMetadata().setBatteryLevel(characteristic.getValue()[0]);
                        }
                        peripheralCallback._onBatteryLevelChanged(peripheral.getMetadata().getBatteryLevel());
                        centralController.readCharacteristic(GattUuids.MAC_ADDRESS_CHARACTERISTIC_UUID);
                    } else if (characteristic.getUuid().equals(GattUuids.VERSION_NUMBER_CHARACTERISTIC_UUID)) {
                        Log.d(TAG, "Read firmware version");
                        try {
                            String version = new String(characteristic.getValue(), "UTF-8");
                            peripheral.getMetadata().setFwVersion(version);
                            // Defaults to no update, then flags an update for any version string
                            // other than the single one compared below.
                            peripheral.getMetadata().setGatewayFirmwareUpdateFlag(Metadata.GatewayFirmwareUpdate.NO_FIRMWARE_UPDATE_REQUIRED);

                            if (!(version.equals("1.2.2"))) {
                                peripheral.getMetadata().setGatewayFirmwareUpdateFlag(Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED);
                            }
                            Log.d(TAG, "Gateway firmware version {" + version + "}, needs an update: [" + peripheral.getMetadata().getGatewayFirmwareUpdateFlag() + "]");
                            // While OtaUpdater is in dfuMode, this read ends the chain. A matching
                            // version marks the OTA as done, and any other version restarts a
                            // gateway firmware update at OTA_INIT. The BLE version, battery and
                            // MAC reads do not follow in that case.
                            if (OtaUpdater.getInstance().dfuMode) {
                                if (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.NO_FIRMWARE_UPDATE_REQUIRED) {
                                    OtaUpdater.getInstance().dfuMode = false;
                                    OtaUpdater.getInstance().setState(OtaData.OtaState.OTA_DONE);
                                } else if (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED) {
                                    OtaUpdater.getInstance().dfuMode = false;
                                    OtaUpdater.getInstance().target = OtaData.UpdateTarget.OTA_GW_FW;
                                    OtaUpdater.getInstance().setState(OtaData.OtaState.OTA_INIT);
                                }
                            } else {
                                centralController.readCharacteristic(GattUuids.BLE_VERSION_NUMBER_CHARACTERISTIC_UUID);
                            }
                        } catch (UnsupportedEncodingException e) {
                            // If decoding fails, the version is recorded as the text NULL with an
                            // update required. The chain still continues to the BLE version read.
                            peripheral.getMetadata().setFwVersion("NULL");
                            peripheral.getMetadata().setGatewayFirmwareUpdateFlag(Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED);
                            Log.d(TAG, "Gateway firmware version {" + peripheral.getMetadata().getFwVersion() + "}, needs an update: [" + peripheral.getMetadata().getGatewayFirmwareUpdateFlag() + "]");
                            centralController.readCharacteristic(GattUuids.BLE_VERSION_NUMBER_CHARACTERISTIC_UUID);
                        }
                    } else if (characteristic.getUuid().equals(GattUuids.BLE_VERSION_NUMBER_CHARACTERISTIC_UUID)) {
                        Log.d(TAG, "Read BLE software version");
                        String stackVersion;
                        String appVersion;
                        try {
                            String version = new String(characteristic.getValue(), "UTF-8");
                            // Expects "stack,app". Without a comma, reading parts[1] throws
                            // ArrayIndexOutOfBoundsException and the catch below records both
                            // versions as NULL. The stack check runs last, so when both versions
                            // differ the flag ends as BLE_STACK_UPDATE_REQUIRED.
                            String[] parts = version.split(",");
                            stackVersion = parts[0];
                            appVersion = parts[1];

                            peripheral.getMetadata().setBleStackVersion(stackVersion);
                            peripheral.getMetadata().setBleAppVersion(appVersion);
                            peripheral.getMetadata().setBleSoftwareUpdateFlag(Metadata.BLESoftwareUpdate.NO_BLE_UPDATE_REQUIRED);

                            if (!(appVersion.equals("1.0.0"))) {
                                peripheral.getMetadata().setBleSoftwareUpdateFlag(Metadata.BLESoftwareUpdate.BLE_APP_UPDATE_REQUIRED);
                            }
                            if (!(stackVersion.equals("2.1.1.0"))) {
                                peripheral.getMetadata().setBleSoftwareUpdateFlag(Metadata.BLESoftwareUpdate.BLE_STACK_UPDATE_REQUIRED);
                            }
                        } catch (UnsupportedEncodingException | ArrayIndexOutOfBoundsException e) {
                            peripheral.getMetadata().setBleStackVersion("NULL");
                            peripheral.getMetadata().setBleAppVersion("NULL");
                            peripheral.getMetadata().setBleSoftwareUpdateFlag(Metadata.BLESoftwareUpdate.BLE_STACK_UPDATE_REQUIRED);
                        }
                        centralController.readCharacteristic(GattUuids.BATTERY_LEVEL_CHARACTERISTIC_UUID);
                    } else {
                        // Reads outside the metadata chain, such as those requested by other parts
                        // of the library, are forwarded unchanged to the central implementation.
                        centralImpl.onReadCharacteristic(characteristic);
                    }
                }
            }

            // Reports the connection at most once per connection. The flag is set back to true on
            // every connect and disconnect event, so later notifications or reads do not report it
            // again. The call also stops connectTimer.
            private void handleConnected() {
                Log.d(TAG, "onDidConnectPeripheral() called: initialMetadataRequest: " + initialMetadataRequest);
                if (initialMetadataRequest) {
                    connectTimer.cancel();

                    peripheralCallback._onDidConnectPeripheral(peripheral);
                    initialMetadataRequest = false;
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.d(TAG, "onCharacteristicWrite. Status: " + status);
                if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                    byte[] nextChunk = nextChunk();
                    if (nextChunk != null) {
                        // The type is set again so every following callback stays on this delayed
                        // branch.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        characteristic.setValue(nextChunk);
                        Log.d(TAG, "Write BLE chunk {" + Utils.bytesToHex(nextChunk) + "}");
                        final BluetoothGattCharacteristic characteristic_ = characteristic;
                        // The post runs on the main looper after writeDelay ms. With writeDelay
                        // 20, each chunk is sent at least 20 ms after the previous write's
                        // callback. The field gatt is used here, not the callback parameter.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GattConnectionManager.this.gatt.writeCharacteristic(characteristic_);
                            }
                        }, writeDelay);
                    } else {
                        // No bytes remain, so the exchange is over: the shared timeout is stopped
                        // and the caller is told.
                        writeTimeout.cancel();
                        if (dataExchangeCallback != null) {
                            dataExchangeCallback.onComplete();
                        }
                    }
                } else {
                    // writeChunk with a null chunk cancels the timeout and calls onComplete, which
                    // is how default-type writes finish.
                    writeChunk(characteristic, nextChunk());
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        initialMetadataRequest = true;
                        // Every connect event resets the mode. The next disconnect takes the
                        // full-teardown branch unless setReconnectMode is called in between.
                        setReconnectMode(ConnectMode.NO_AUTO_RECONNECT_MODE);
                        //Connection valid
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(TAG, "onConnectionStateChange: connected");
                            // Start discovering BLE services
                            reconnectTimer.cancel();
                            // OtaUpdater needs this manager to issue its own writes over the new
                            // connection.
                            OtaUpdater.getInstance().setBleManager(GattConnectionManager.this);
                            gatt.discoverServices();
                        } else {
                            //No valid connection
                            Log.d(TAG, "onConnectionStateChange. Try to connect BLE peripheral faild. Status: " + status);
                            // The connection failed. The GATT is passed to the controller, and
                            // discovery and timers are not started.
                            centralController.setGatt(gatt);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.d(TAG, "onConnectionStateChange: disconnected. Status: " + status + ". Active: " + active + ". Force: " + forced);
                        initialMetadataRequest = true;
                        // Any exchange in progress is reported as failed. Because the callback
                        // field is never cleared, the last registered callback receives this error
                        // even if its exchange had already completed.
                        if (dataExchangeCallback != null) {
                            dataExchangeCallback.onError(new LibraryException("Disconnected during transceive", null));
                        }
                        // Branch order matters. NO_AUTO_RECONNECT_MODE always tears down fully.
                        // Otherwise an active or forced peripheral outside an OTA reboot is closed
                        // and reported. Otherwise the OTA state decides between a rescan and a
                        // reconnect attempt.
                        if (reconnectMode == ConnectMode.NO_AUTO_RECONNECT_MODE) {
                            Log.d(TAG, "1");
                            gatt.disconnect();
                            gatt.close();
                            centralController.disconnectPeripheral();
                            peripheralCallback._onDidDisconnectPeripheral();
                        } else if ((active || forced) && OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NONE) {
                            Log.d(TAG, "2");
                            //Peripheral is marked as active
                            gatt.close();
                            peripheralCallback._onDidDisconnectPeripheral();
                        } else {
                            Log.d(TAG, "3");

                            // During OTA_BEGIN or a DFU reboot, the disconnect is taken as the
                            // device restarting into DFU. rebootMode is pinned to DFU reboot, and
                            // after 1 s the old GATT is closed and scanning restarts to find the
                            // device again.
                            if (OtaUpdater.getInstance().getState() == OtaData.OtaState.OTA_BEGIN || OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {
                                Log.d(TAG, "OTA >>> onConnectionStateChange: disconnected. Reset to DFU triggered, no response on write");
                                OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_DFU_REBOOT_MODE;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.disconnect();
                                        gatt.close();
                                        centralController.beginScanning(null);
                                    }
                                }, 1000);
                            } else if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {
                                // Try to reconnect but only in case some OTA mode is active
                                Log.d(TAG, "OTA >>> onConnectionStateChange: disconnected. Try to reconnect normal mode");
                                // After a normal OTA reboot, the GATT is closed now and scanning
                                // starts 1 s later, so the rebooted device is reconnected through
                                // a fresh scan.
                                gatt.close();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        centralController.beginScanning(null);
                                    }
                                }, 1000);
                            } else {
                                Log.d(TAG, "onConnectionStateChange. Try to re-connect.");
                                // Otherwise a reconnect is attempted. The controller gets the
                                // GATT, and reconnectTimer gives up after 10 s. A successful
                                // reconnect cancels it in the connected branch. On expiry, active
                                // is set to true so later disconnects take the close-and-report
                                // branch.
                                centralController.setGatt(gatt);
                                reconnectTimer.setCallback(new TimerCallback() {
                                    @Override
                                    public void onExpired(CountdownTimer timer) {
                                        Log.d(TAG, "onConnectionStateChange. Re-connect Timeout.");
                                        gatt.close();
                                        reconnectTimer.cancel();
                                        centralController.disconnectPeripheral();
                                        active = true;
                                        peripheralCallback._onDidDisconnectPeripheral();
                                    }
                                });
                                reconnectTimer.start();
                                peripheralCallback._onTryToReconnectPeripheral();
                            }
                        }
                        break;

                    default:
                        // unhandled onConnectionStateChange state
                        break;
                }

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Each descriptor-write callback enables the next notification, one write at a
                // time. With three entries, discovery enables [0], and the callbacks enable [1]
                // and [2]. The third callback finds index equal to the size and moves on to the
                // OTA check and the metadata reads.
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.d(TAG, "onDescriptorWrite status: " + status);
                if (index < characteristics.size()) {
                    int property = characteristics.get(index).getProperties();
                    // The list holds only notify-capable characteristics, so this is always true
                    // here. setNotification does nothing when it is false.
                    boolean notify = (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                    // Enable the next notification
                    setNotification(characteristics.get(index), notify);
                    index++;
                } else {
                    // After a normal OTA reboot, when a gateway firmware update or a complete
                    // software update is pending, this either queues a gateway ID read (in
                    // dfuMode) or starts the gateway firmware update at OTA_INIT. The gateway ID
                    // read below is posted in either case.
                    if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE && (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED || OtaUpdater.getInstance().updateType == OtaData.UpdateType.OTA_COMPLETE_SOFTWARE_UPDATE)) {
                        if (OtaUpdater.getInstance().dfuMode) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Request gateway ID");
                                    // Get Gateway ID
                                    centralController.readCharacteristic(GattUuids.GW_IDENTIFIER_CHARACTERISTIC_UUID);
                                }
                            }, 100);
                        } else {
                            OtaUpdater.getInstance().target = OtaData.UpdateTarget.OTA_GW_FW;
                            OtaUpdater.getInstance().setState(OtaData.OtaState.OTA_INIT);
                        }
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Request gateway ID");
                            // Get Gateway ID
                            OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_NONE;
                            centralController.readCharacteristic(GattUuids.GW_IDENTIFIER_CHARACTERISTIC_UUID);
                        }
                    }, 100);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.d(TAG, "onServicesDiscovered. status: " + status + " number of services: " + gatt.getServices().size());
                Log.d(TAG, "onServicesDiscovered. otaMode: " + OtaUpdater.getInstance().rebootMode);

                // Replaces the callback installed by startConnectTimeout. From here on, a timeout
                // disconnects, closes and sets active to true without calling the caller's
                // TimeoutCallback. Each rediscovery pass restarts the 10 s countdown.
                connectTimer.cancel();
                connectTimer.setCallback(new TimerCallback() {
                    @Override
                    public void onExpired(CountdownTimer timer) {
                        Log.d(TAG, "onConnectionStateChange. Connect Timeout.");
                        gatt.disconnect();
                        gatt.close();
                        connectTimer.cancel();
                        active = true;
                    }
                });
                connectTimer.start();

                // some manual fixing of OTA related cases
                if (gatt.getService(GattUuids.OTA_SERVICE_UUID) != null && peripheral != null) {
                    if (peripheral.getMetadata().isDfuModeActive() && OtaUpdater.getInstance().rebootMode != OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {
                        int servicesSize = gatt.getServices().size();
                        if (servicesSize == 4) {
                            if (OtaUpdater.getInstance().rebootMode != OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {
                                OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_DFU_MODE;
                            }
                        } else if (servicesSize > 4) {
                            // unexpected number of services, refresh and discover again
                            refreshDeviceCache(gatt);
                            gatt.discoverServices();
                            // Returning drops this pass entirely. The next onServicesDiscovered
                            // call runs all of these checks again.
                            return;
                        }
                    } else {
                        int servicesSize = gatt.getServices().size();
                        if (servicesSize < 6) {
                            // not all services are available, refresh and discover again
                            refreshDeviceCache(gatt);
                            gatt.discoverServices();
                            return;
                        } else if (servicesSize == 6) {
                            if (OtaUpdater.getInstance().rebootMode != OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {
                                OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_NONE;
                            }
                        }
                    }
                }

                // Fresh lists each pass, so a rediscovery does not enable notifications twice for
                // the same characteristic.
                index = 0; // Counter for characteristic to be changed
                characteristicUuids = new ArrayList<>();
                characteristics = new ArrayList<>();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NONE || OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {
                        // Every service and characteristic listed in GattUuids must exist on the
                        // device. A missing one makes Preconditions throw (IllegalStateException
                        // or NullPointerException) from inside this callback.
                        Preconditions.checkState(GattUuids.getServiceCharacteristics().entrySet() != null && GattUuids.getServiceCharacteristics()
                                .entrySet().size() > 0, "No GATT services defined");

                        for (Map.Entry<UUID, HashMap<UUID, String>> service_ : GattUuids.getServiceCharacteristics().entrySet()) {
                            Preconditions.checkNotNull(service_.getKey(), "No GATT service UUID can not be null");
                            BluetoothGattService service = gatt.getService(service_.getKey());
                            Preconditions.checkNotNull(service, "GATT service not available");

                            Preconditions.checkState(service_.getValue().entrySet() != null && service_.getValue().entrySet()
                                    .size() > 0, "No characteristics in service defined");
                            for (Map.Entry<UUID, String> entry : service_.getValue().entrySet()) {
                                Preconditions.checkNotNull(entry.getKey(), "No characteristic UUID can not be null");
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(entry.getKey());
                                Preconditions.checkNotNull(characteristic, "Characteristic not available  " + entry.getKey());

                                characteristicUuids.add(entry.getKey());

                                int property = characteristic.getProperties();
                                if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    characteristics.add(characteristic);
                                }
                            }
                        }
                        // Enabling the first notification starts the descriptor-write chain.
                        // Without any notify characteristics, the gateway ID read is posted
                        // directly after 100 ms.
                        if (!characteristics.isEmpty()) {
                            boolean notify = (characteristics.get(index).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                            setNotification(characteristics.get(index), notify);
                            index++;
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_NONE;
                                    // Get Gateway ID
                                    centralController.readCharacteristic(GattUuids.GW_IDENTIFIER_CHARACTERISTIC_UUID);
                                }
                            }, 100);
                        }
                    } else if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_MODE || OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {
                        // DFU modes check the OTA service table. The collected characteristics are
                        // not subscribed on this path.
                        Preconditions.checkState(GattUuids.getOtaServiceCharacteristics().entrySet() != null && GattUuids.getOtaServiceCharacteristics()
                                .entrySet().size() > 0, "No GATT services defined");

                        for (Map.Entry<UUID, HashMap<UUID, String>> service_ : GattUuids.getOtaServiceCharacteristics().entrySet()) {
                            Preconditions.checkNotNull(service_.getKey(), "No GATT service UUID can not be null");
                            BluetoothGattService service = gatt.getService(service_.getKey());
                            Preconditions.checkNotNull(service, "GATT service not available");

                            Preconditions.checkState(service_.getValue().entrySet() != null && service_.getValue().entrySet()
                                    .size() > 0, "No characteristics in service defined");
                            for (Map.Entry<UUID, String> entry : service_.getValue().entrySet()) {
                                Preconditions.checkNotNull(entry.getKey(), "No characteristic UUID can not be null");
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(entry.getKey());
                                Preconditions.checkNotNull(characteristic, "Characteristic not available  " + entry.getKey());

                                characteristicUuids.add(entry.getKey());

                                int property = characteristic.getProperties();
                                if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    characteristics.add(characteristic);
                                }
                            }
                        }

                        // In DFU mode the device is flagged for a stack update and reported as
                        // connected right away. After a DFU reboot, OTA moves to OTA_BEGIN
                        // instead.
                        if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_MODE) {
                            peripheral.getMetadata().setBleSoftwareUpdateFlag(Metadata.BLESoftwareUpdate.BLE_STACK_UPDATE_REQUIRED);
                            handleConnected();
                        } else if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {
                            OtaUpdater.getInstance().rebootMode = OtaData.RebootMode.OTA_DFU_MODE;
                            OtaUpdater.getInstance().setState(OtaData.OtaState.OTA_BEGIN);
                        }
                    }
                }
            }
        };
    }

    /**
     * Takes the next slice of chunkBuffer, or null when nothing remains. The limit is 50 bytes, or
     * 55 when the stored firmware version is 1.0.0 or 1.0.1. Before the version has been read it
     * is 50. For example, a 120-byte message at 50 yields 50, 50 and 20 bytes, then null.
     * chunkBuffer must already be set by write or writeWithResponse.
     */
    private byte[] nextChunk() {
        int chunkMaxSize = 50;
        if (peripheral.getMetadata().getFwVersion() != null) {
            if (peripheral.getMetadata().getFwVersion().equals("1.0.1") || peripheral.getMetadata().getFwVersion().equals("1.0.0")) {
                chunkMaxSize = 55;
            }
        }

        if (chunkBuffer.hasRemaining()) {
            synchronized (chunkBuffer) {
                int mtuSize = chunkBuffer.remaining() > chunkMaxSize ? chunkMaxSize : chunkBuffer.remaining();
                byte[] nextChunk = new byte[mtuSize];
                chunkBuffer.get(nextChunk, 0, mtuSize);
                return nextChunk;
            }
        } else {
            return null;
        }
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Maps a characteristic UUID to its service through GattUuids. It returns null when the UUID
     * belongs to no known service or the connected device lacks that service. gatt must be
     * non-null.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        UUID serviceUuid = GattUuids.findServiceOf(uuid);

        if (serviceUuid == null) {
            return null;
        }
        if (gatt.getService(serviceUuid) == null) {
            return null;
        }
        return gatt.getService(serviceUuid).getCharacteristic(uuid);
    }

    protected void setPeripheralCallback(BLEPeripheralController.PeripheralListener peripheralCallback) {
        this.peripheralCallback = peripheralCallback;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Delayed chunk writes use this field rather than the callback's parameter, so it must point
     * at the live connection while a NO_RESPONSE exchange is running.
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setReconnectMode(ConnectMode mode) {
        // The connected branch overwrites this with NO_AUTO_RECONNECT_MODE, so a value set before
        // connecting does not survive the connect event.
        this.reconnectMode = mode;
    }

    /**
     * Set the peripheral
     */
    public void setPeripheral(BLEPeripheral peripheral) {
        // Must be set before connecting, because the read, notification and discovery callbacks
        // update this peripheral's metadata.
        this.peripheral = peripheral;
    }

    /**
     * Enable notifications for a characteristic; nothing is done if enable is false.
     */
    private void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Enabling takes two steps: the local notification flag and a write of
        // ENABLE_NOTIFICATION_VALUE to the client config descriptor. The descriptor write's
        // completion arrives in onDescriptorWrite, which continues the chain. A false return from
        // writeDescriptor is only logged.
        if (enable) {
            Preconditions.checkNotNull(gatt, "Bluetooth GATT not initialized");
            // Set the shared characteristic notification
            gatt.setCharacteristicNotification(characteristic, enable);
            // Enable notifications for changes of the shared characteristic
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
            Preconditions.checkNotNull(descriptor, "Characteristic client config descriptor not available");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean status = gatt.writeDescriptor(descriptor);
            Log.d(TAG, "Write descriptor for characteristic  " + characteristic.getUuid()
                    .toString() + ". Notification enabled: " + status);
        }
    }

    /**
     * Read a BLE characteristic.
     * {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)}
     */
    public void readCharacteristic(UUID uuid) {
        GattUuids.findServiceOf(uuid);
        // The value arrives asynchronously in onCharacteristicRead, which either continues the
        // metadata chain or forwards it to centralImpl.
        gatt.readCharacteristic(getCharacteristic(uuid));
    }

    /**
     * Write a BLE characteristic.
     * {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}
     */
    public void writeChunk(BluetoothGattCharacteristic characteristic, byte[] chunk) {
        // Every chunk re-arms the shared 120 s timer, so the countdown measures the time since the
        // last chunk rather than the time since the exchange began.
        writeTimeout.cancel();
        writeTimeout.setCallback(new TimerCallback() {
            @Override
            public void onExpired(CountdownTimer countdownTimer) {
                // No action on write timeout
            }
        });
        writeTimeout.start();

        if (chunk != null) {
            // The default write type makes onCharacteristicWrite take its else branch. That branch
            // calls writeChunk again, which loops until nextChunk returns null.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(chunk);
            Log.d(TAG, "Write BLE chunk {" + Utils.bytesToHex(chunk) + "}");
            gatt.writeCharacteristic(characteristic);
        } else {
            writeTimeout.cancel();
            if (dataExchangeCallback != null) {
                dataExchangeCallback.onComplete();
            }
        }
    }

    /**
     * A null characteristic means the UUID is unknown or the device lacks its service. The buffer
     * is emptied so nextChunk returns null, and the exchange fails with "No converter connected".
     */
    private void writeNextChunk(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            writeChunk(characteristic, nextChunk());
        } else {
            // clear resets the position to 0 and the limit to capacity. limit(0) then leaves
            // nothing remaining, so hasRemaining is false.
            chunkBuffer.clear();
            chunkBuffer.limit(0);
            writeTimeout.cancel();
            if (dataExchangeCallback != null) {
                dataExchangeCallback.onError(new LibraryException("No converter connected", null));
            }
        }
    }

    /**
     * Write a BLE characteristic.
     * {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}
     */
    public void write(UUID uuid, byte[] data, DataExchangeCallback dataExchangeCallback) {
        // Resets any delay left over from writeWithResponse, though this path uses
        // WRITE_TYPE_DEFAULT and does not read the delay.
        writeDelay = 0;
        this.dataExchangeCallback = dataExchangeCallback;
        // ByteBuffer.wrap shares the caller's array without copying it. Changes the caller makes
        // to data before the last chunk is taken are sent.
        chunkBuffer = ByteBuffer.wrap(data);

        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        writeNextChunk(characteristic);
    }

    /**
     * Sends chunks with WRITE_TYPE_NO_RESPONSE. onCharacteristicWrite then posts each following
     * chunk after writeDelay ms. When the characteristic is missing, only onError is called, and
     * the previous buffer, callback and delay stay as they were.
     */
    public void writeWithResponse(UUID uuid, byte[] data, DataExchangeCallback dataExchangeCallback, int writeDelay) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            dataExchangeCallback.onError(new LibraryException("No converter connected", null));
            return;
        }

        this.writeDelay = writeDelay;
        this.dataExchangeCallback = dataExchangeCallback;
        chunkBuffer = ByteBuffer.wrap(data);
        // The timeout is armed before the first chunk, matching writeChunk, and is cancelled by
        // the write callback once no bytes remain.
        writeTimeout.cancel();
        writeTimeout.setCallback(new TimerCallback() {
            @Override
            public void onExpired(CountdownTimer countdownTimer) {
                // No action on write timeout
            }
        });
        writeTimeout.start();

        byte[] nextChunk = nextChunk();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(nextChunk);
        Log.d(TAG, "Write BLE chunk {" + Utils.bytesToHex(nextChunk) + "}");
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * @param chunk byte array of a single BLE package
     * @return true, if the last frame has been received or false if still new frames are expected
     */
    private boolean parseChunk(byte[] chunk, BLEFrame frame) throws BLEFrameException {
        // Null or empty chunks return false and leave the frame untouched.
        boolean complete = false;
        if (chunk != null && chunk.length != 0) {
            // A frame with no data yet means this chunk starts with a header. parseHeader returns
            // the header size and sets the frame's expected payload length.
            if (frame.getData() == null || frame.getData().length == 0) {
                Log.d(TAG, "Receive chunk and parse header. Raw: {" + Utils.bytesToHex(chunk) + "}");

                int headerSize = frame.parseHeader(chunk);

                Log.d(TAG, "raw: " + chunk.length + " bleFrame: " + frame.getLength());
                // check if whole packet has been received
                if (chunk.length == frame.getLength() + headerSize + 2) {
                    // data has been received completely
                    Log.d(TAG, "Whole packet received in one chunk");
                    frame.parseRawData(chunk);
                    complete = true;
                } else {
                    Log.d(TAG, "First data chunk received");
                    complete = frame.parseDataChunks(chunk, chunk.length - headerSize);
                }
            } else {
                Log.d(TAG, "Data chunk received. Raw: {" + Utils.bytesToHex(chunk) + "}");
                // Follow-on chunks contain no header, so the whole chunk length is passed to the
                // frame.
                complete = frame.parseDataChunks(chunk, chunk.length);
            }

            Log.d(TAG, "Complete packet received? Complete: " + complete);
        }
        return complete;
    }

    public void setActive(boolean active) {
        // Read only on disconnect. Together with forced, it selects the close-and-report branch
        // when no OTA reboot is pending.
        this.active = active;
    }

    /**
     * Arms the 10 s connect timer. On expiry it marks the peripheral inactive, disconnects, drops
     * gatt and peripheral, then calls timeoutCallback before centralImpl's disconnect notice.
     * handleConnected cancels it, and onServicesDiscovered replaces its callback.
     */
    void startConnectTimeout(TimeoutCallback timeoutCallback) {
        connectTimer.cancel();
        connectTimer.setCallback(new TimerCallback() {
            @Override
            public void onExpired(CountdownTimer timer) {
                Log.d(TAG, "connectPeripheral. Connect Timeout.");

                active = false;

                if (gatt != null) {
                    gatt.disconnect();
                }
                gatt = null;
                peripheral = null;
                timeoutCallback.onTimeout();
                centralImpl._onDidDisconnectPeripheral();
            }
        });
        connectTimer.start();
    }

    /**
     * onComplete follows the last outgoing chunk. onFrameReceived gets each rebuilt incoming
     * frame. onError covers frame parse errors, disconnects and a missing target characteristic.
     */
    public interface DataExchangeCallback {
        void onComplete();

        void onFrameReceived(BLEFrame frame);

        void onError(Exception e);
    }

    /**
     * Invoked only from the connect-timeout expiry set up in startConnectTimeout.
     */
    interface TimeoutCallback {
        void onTimeout();
    }
}
