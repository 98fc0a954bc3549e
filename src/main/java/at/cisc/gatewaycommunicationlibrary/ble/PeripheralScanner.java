/*
 * Scans for BLE advertisements, keeps a list of devices seen recently, reports them to a
 * PeripheralListener and opens one GATT connection at a time through a GattConnectionManager.
 * beginScanning starts an unfiltered low-latency scan, and onScanResult parses each advertisement
 * and upserts devices whose local name starts with "ZIPBN". During an OTA reboot it stops scanning
 * and reconnects to the device the OtaUpdater is waiting for. A static 15-second watchdog,
 * restarted by every upsert, clears the list when no device has been seen for that long.
 * setListener must be called before scanning, because discovery callbacks use the listener without
 * a null check.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.GatewaySettings;
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLELinkException;
import at.cisc.gatewaycommunicationlibrary.ble.advertisement.AdvertisementData;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaData;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater;
import at.cisc.gatewaycommunicationlibrary.utils.CountdownTimer;
import at.cisc.gatewaycommunicationlibrary.utils.TimerCallback;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class PeripheralScanner implements BLEPeripheralController {


    private static final String LOG_TAG = "PeripheralScanner";

    private final Context context;
    private BLEPeripheral peripheral;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothLeScanner leScanner;
    private PeripheralListener listener;
    private ArrayList<BLEPeripheral> peripherals;
    private ScanMode scanMode;
    private ArrayList<ScanFilter> scanFilters;
    /**
     * onScanResult drops every result while this is false, including results still queued after
     * stopScan.
     */
    private boolean scanning = false;
    /**
     * Time of the last discovery report, used to throttle the listener in SELECTION and
     * APPROXIMATION mode.
     */
    private long lastDiscoverTime = 0;
    /**
     * Static, so every PeripheralScanner instance starts, stops and restarts the same countdown.
     */
    private static final CountdownTimer watchdogTimer = new CountdownTimer(1000 * 15);

    private GattConnectionManager converter;

    /**
     * Added to the scan mode's RSSI threshold before comparing; it is reread from GatewaySettings
     * on each new scan.
     */
    private int rssiSensitivity = 0;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Any exception while handling a result, for example a missing local name, is caught
            // here and the result is dropped.
            try {
                if (!scanning) {
                    return;
                }

                AdvertisementData data = AdvertisementData.parse(result.getScanRecord().getBytes());
                byte[] bytes = (byte[]) data.getValue("AdvertisementDataManufacturerDataKey");
                String test = (String) data.getValue("AdvertisementDataLocalNameKey");
                List<String> test1 = (List<String>) data.getValue("AdvertisementDataServiceUUIDsKey");

                // A device named "ZIPBN_OTA" without service UUIDs is upserted with dfuModeActive
                // true; with UUIDs it falls through to the "ZIPBN" prefix branch below.
                if (test.equals("ZIPBN_OTA") && test1.isEmpty()) {
                    Log.d(LOG_TAG, "OTA >>> onScanResult. Peripheral: " + test + " RSSI: " + result.getRssi() + ", OTA_MODE = " + OtaUpdater.getInstance().rebootMode);
                    // While the OtaUpdater waits for a DFU reboot, only its own device is handled:
                    // the scan stops and a NORMAL_MODE connection is opened. gatt is set to null
                    // first so that connectPeripheral does not refuse with "Already connecting".
                    if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {
                        if (OtaUpdater.getInstance().getDevice().getAddress().equals(result.getDevice().getAddress())) {
                            BLEPeripheral bleperipheral = upsertPeripheral(result.getDevice(), result.getRssi(), result.getScanRecord().getDeviceName(), bytes, true);
                            gatt = null;
                            reset();
                            connectPeripheral(bleperipheral, ConnectMode.NORMAL_MODE);
                        }
                    } else {
                        upsertPeripheral(result.getDevice(), result.getRssi(), result.getScanRecord().getDeviceName(), bytes, true);
                    }
                } else if (test.startsWith("ZIPBN")) {
                    Log.d(LOG_TAG, "onScanResult. Peripheral: " + result.getDevice().getName() + " Battery Level: " + Utils.bytesToHex(bytes));
                    // After a normal OTA reboot the matching device is reconnected the same way,
                    // and it is also upserted with dfuModeActive true.
                    if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {
                        if (OtaUpdater.getInstance().getDevice().getAddress().equals(result.getDevice().getAddress())) {
                            BLEPeripheral bleperipheral = upsertPeripheral(result.getDevice(), result.getRssi(), result.getScanRecord().getDeviceName(), bytes, true);
                            gatt = null;
                            reset();
                            connectPeripheral(bleperipheral, ConnectMode.NORMAL_MODE);
                        }
                    } else {
                        // Results reporting an RSSI of exactly 127 are ignored.
                        if (result.getRssi() != 127) {
                            BLEPeripheral bleperipheral = upsertPeripheral(result.getDevice(), result.getRssi(), result.getScanRecord().getDeviceName(), bytes, false);
                            // With a threshold of -60 and a sensitivity of 5 the limit is -55, so
                            // -50 triggers a connect request and -58 does not. This fires on every
                            // qualifying result, and only in APPROXIMATION or FIELD_TEST mode.
                            if (result.getRssi() > (scanMode.getRssiThreshold() + rssiSensitivity) && (scanMode.equals(ScanMode.APPROXIMATION) || scanMode.equals(ScanMode.FIELD_TEST))) {
                                listener._onWillConnectPeripheral(bleperipheral);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        // Batch results and scan failures are passed to the superclass only and otherwise ignored.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

    };

    /**
     * hasBluetoothLe either returns true or throws, so when this constructor returns normally the
     * adapter, the list and the converter are always set.
     */
    public PeripheralScanner(Context context, BLECentralControllerImpl parent) throws BLELinkException {
        this.context = context;
        rssiSensitivity = GatewaySettings.getInstance(context.getApplicationContext()).getIntValue("RSSI_SENSITIVITY_SETTING");
        if (hasBluetoothLe()) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager.getAdapter();
            peripherals = new ArrayList<>();
            converter = new GattConnectionManager(this, parent);
        }
    }

    /**
     * A null mode reuses the current one. If a scan is already running, the mode is switched
     * without restarting the scan or clearing the list.
     */
    @Override
    public void beginScanning(ScanMode scanMode) {

        // Stopped first so that a countdown from an earlier scan cannot clear the list in the
        // middle of this call.
        watchdogTimer.stop();

        if (scanMode == null) {
            scanMode = this.scanMode;
        }

        if (scanning) {
            Log.d(LOG_TAG, "Already scanning with mode: " + this.scanMode);

            if (scanMode != this.scanMode) {
                Log.d(LOG_TAG, "Switch scan mode: " + scanMode);
                this.scanMode = scanMode;
            }

            return;
        }

        Log.d(LOG_TAG, "Begin scanning with mode: " + scanMode);
        rssiSensitivity = GatewaySettings.getInstance(context.getApplicationContext()).getIntValue("RSSI_SENSITIVITY_SETTING");
        peripherals = new ArrayList<>();
        // Both checks throw IllegalStateException; the second repeats the null test so it can also
        // read isEnabled.
        Preconditions.checkState(bluetoothAdapter != null, "Bluetooth LE not supported");
        Preconditions.checkState(bluetoothAdapter != null && bluetoothAdapter.isEnabled(), "Bluetooth LE not enabled");
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings scanSettings = builder.build();
        // A single empty ScanFilter matches every advertisement, so name filtering happens in
        // onScanResult.
        scanFilters = new ArrayList<>();
        ScanFilter.Builder mBuilder = new ScanFilter.Builder();
        scanFilters.add(mBuilder.build());
        // Stored before startScan so the callback reads the new mode's threshold.
        this.scanMode = scanMode;

        leScanner.startScan(scanFilters, scanSettings, scanCallback);

        scanning = true;

        // If no upsert restarts the countdown within 15 s, the list is cleared and the listener
        // receives an empty list with no nearest device.
        watchdogTimer.start(new TimerCallback() {
            @Override
            public void onExpired(CountdownTimer timer) {
                peripherals.clear();
                listener._onDiscoverPeripherals(peripherals, null);
            }
        });
    }

    /**
     * Stops only the watchdog and the scan; any GATT connection is left open.
     */
    @Override
    public void reset() {
        Preconditions.checkState(bluetoothAdapter != null, "Bluetooth LE not supported");
        watchdogTimer.stop();
        leScanner.stopScan(scanCallback);
        scanning = false;
    }

    /**
     * Only one connection attempt is allowed: while gatt is non-null further calls just log and
     * return. autoConnect is false and the LE transport is forced. The converter receives the
     * mode, the gatt and the peripheral only after connectGatt has been called.
     */
    @Override
    public void connectPeripheral(BLEPeripheral peripheral, ConnectMode reconnectMode) {
        Log.d(LOG_TAG, "Connect peripheral " + peripheral.toString() + " with connecting mode " + reconnectMode);
        if (gatt == null) {
            BluetoothDevice device = peripheral.getPeripheral();
            gatt = device.connectGatt(context, false, converter.getGattCallback(), BluetoothDevice.TRANSPORT_LE);
            this.peripheral = peripheral;
            this.peripheral.getMetadata().setBleLinkRSSI(peripheral.getRssi());
            converter.setReconnectMode(reconnectMode);
            converter.setGatt(gatt);
            converter.setPeripheral(this.peripheral);
            OtaUpdater.getInstance().setPeripheralController(this);

            // On timeout the scan stops, the link is torn down and scanning restarts with the
            // scanMode field, so the previous mode is kept.
            converter.startConnectTimeout(new GattConnectionManager.TimeoutCallback() {
                @Override
                public void onTimeout() {
                    Log.d(LOG_TAG, "Connection Watchdog fired");
                    reset();
                    disconnectPeripheral();
                    beginScanning(scanMode);
                }
            });
        } else {
            Log.d(LOG_TAG, "Already connecting...");
            return;
        }
    }

    /**
     * Clearing peripheral makes isConnected false. Closing and nulling gatt lets connectPeripheral
     * open a new link. Without a gatt the call only logs.
     */
    @Override
    public synchronized void disconnectPeripheral() {
        if (converter != null && gatt != null) {
            Log.d(LOG_TAG, "Disconnect peripheral");
            converter.setActive(true);
            gatt.disconnect();
            this.peripheral = null;
            gatt.close();
            gatt = null;
        } else {
            Log.d(LOG_TAG, "Ignore Disconnect, no Converter connected");
        }
    }

    @Override
    public boolean isConnected() {
        // True from the moment connectPeripheral stores a peripheral, before the GATT link is
        // actually up, until disconnectPeripheral.
        return peripheral != null;
    }

    /**
     * Closes the gatt passed in, which need not be the stored one, then opens a fresh LE
     * connection to the current peripheral and hands it to the converter.
     */
    @Override
    public void setGatt(BluetoothGatt gatt) {
        Log.d(LOG_TAG, "Re-connect peripheral");

        gatt.close();
        this.gatt = null;
        if (peripheral.getPeripheral() != null) {
            this.gatt = peripheral.getPeripheral().connectGatt(context, false, converter.getGattCallback(), BluetoothDevice.TRANSPORT_LE);
            converter.setGatt(this.gatt);
        }
    }

    /**
     * Never returns false; a missing BLE feature throws error code 5 instead.
     */
    public boolean hasBluetoothLe() throws BLELinkException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw BLELinkException.forErrorCode(5);
        }

        return true;
    }

    @Override
    public void setListener(PeripheralListener listener) {
        this.listener = listener;
        converter.setPeripheralCallback(listener);
    }

    @Override
    public void readCharacteristic(UUID uuid) {
        converter.readCharacteristic(uuid);
    }

    /**
     * Adapts the converter callback to a FrameCallback: frames and errors are forwarded, and
     * completion is ignored.
     */
    @Override
    public void writeCharacteristic(UUID uuid, byte[] data, final FrameCallback callback) {
        converter.write(uuid, data, new GattConnectionManager.DataExchangeCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onFrameReceived(BLEFrame frame) {
                callback.onFrame(frame);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Updates or adds the device by its address, prunes stale entries, reports to the listener
     * according to scanMode, and returns the entry for this device.
     */
    private BLEPeripheral upsertPeripheral(BluetoothDevice device, int rssi, String name, byte[] manufacturerData, boolean dfuModeActive) {
        // Stopping and restarting on every result keeps the 15-second countdown measured from the
        // last device seen.
        watchdogTimer.stop();
        watchdogTimer.restart();

        boolean found = false;
        BLEPeripheral result = null;
        // Matching is by MAC address, and the loop does not break, so every entry with that
        // address is updated.
        for (BLEPeripheral known : peripherals) {
            if (known.getPeripheral().getAddress().equals(device.getAddress())) {
                known.setPeripheral(device);
                known.setRssi(rssi);
                known.setUpdateAt(System.currentTimeMillis());
                known.setName(name);
                known.getMetadata().setDfuModeActive(dfuModeActive);
                // Battery data is read only when the manufacturer data is exactly two bytes long.
                if (manufacturerData.length == 2) {
                    // first byte '+' (43) flags a charging battery, second byte is the level
                    if (manufacturerData[0] == 43) {
                        known.getMetadata().setBattCharging(true);
                    } else {
                        known.getMetadata().setBattCharging(false);
                    }
                    known.getMetadata().setBatteryLevel(manufacturerData[1]);
                }
                result = known;
                found = true;
            }
        }

        if (!found) {
            // New entries get only the charging flag from the manufacturer data; their battery
            // level is not set here.
            result = new BLEPeripheral(device, rssi);
            result.setUpdateAt(System.currentTimeMillis());
            result.setName(name);
            result.getMetadata().setDfuModeActive(dfuModeActive);
            if (manufacturerData.length == 2) {
                if (manufacturerData[0] == 43) {
                    result.getMetadata().setBattCharging(true);
                } else {
                    result.getMetadata().setBattCharging(false);
                }
            }
            peripherals.add(result);
        }

        // drop peripherals not seen for 15 seconds
        long currentTime = System.currentTimeMillis();
        // index-- after a removal re-checks the element that moved into the freed slot. The entry
        // just upserted carries a fresh timestamp and always survives.
        for (int index = 0; index < peripherals.size(); index++) {
            if (peripherals.get(index).getUpdateAt() + 15000L < currentTime) {
                peripherals.remove(index);
                index--;
            }
        }

        // SELECTION reports the whole list at most once per second with no nearest device.
        // FIELD_TEST gets no discovery report from here.
        if (scanMode == ScanMode.SELECTION) {
            if (lastDiscoverTime + 1000L < currentTime) {
                lastDiscoverTime = currentTime;
                listener._onDiscoverPeripherals(peripherals, null);
            }
        } else if (scanMode == ScanMode.APPROXIMATION) {
            long now = System.currentTimeMillis();
            // At most every 200 ms the entry with the highest RSSI is reported as nearest. For
            // -70, -55 and -60 the nearest is the -55 entry, and on a tie the earlier entry wins.
            if (lastDiscoverTime + 200L < now) {
                lastDiscoverTime = now;
                // the peripheral with the strongest signal
                BLEPeripheral nearest = null;
                if (peripherals != null && !peripherals.isEmpty()) {
                    nearest = peripherals.get(0);
                    for (BLEPeripheral candidate : peripherals) {
                        if (candidate.getRssi() > nearest.getRssi()) {
                            nearest = candidate;
                        }
                    }
                }
                listener._onDiscoverPeripherals(peripherals, nearest);
            }
        }
        return result;
    }

}
