/*
 * Runs a repeating Bluetooth LE scan on a main-looper Handler, alternating a start task and a stop
 * task until a flag ends the loop. Each advertisement is parsed, filtered by its local name,
 * merged by device address into a peripheral list with battery metadata, pruned after 15 seconds
 * of silence and reported to the listener in a way that depends on the scan mode. Connecting stops
 * the scan, arms a timeout in the GattConnectionManager and opens GATT on the main looper, then
 * hands the gatt and peripheral to that transport. During an OtaUpdater reboot, a matching device
 * found by the scan is reconnected at once. beginScanning creates the handler the scan tasks use,
 * and setListener is expected before scan results arrive, because discovery callbacks call the
 * listener directly.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.GatewaySettings;
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLELinkException;
import at.cisc.gatewaycommunicationlibrary.ble.advertisement.AdvertisementData;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaData;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// =========================================================
// BLEConnectionManager scans for BLE Peripherals, keeps a list of detected ones
// and connects to / disconnects from a single Peripheral.
// =========================================================

public class BLEConnectionManager implements BLEPeripheralController {

    private static final String logTag = "BLEConnectionManager";

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced by a fresh list on each beginScanning; entries are unique by device address and are
     * dropped once they have not been seen for 15000 ms.
     */
    private ArrayList<BLEPeripheral> peripherals;
    private PeripheralListener listener;

    /**
     * The current GATT connection, cleared before every connect and reconnect and on disconnect.
     */
    private BluetoothGatt gatt;
    /**
     * Created in the constructor only after checkBleSupport returns, which it does only when BLE
     * is present.
     */
    private GattConnectionManager transport;

    /**
     * Set as soon as a connection is requested, before any GATT link exists, and cleared on
     * disconnect; isConnected reads only this.
     */
    private BLEPeripheral connectedPeripheral;
    private ScanMode scanMode;

    // Scan TimeoutConfig owns configuration values determining scan intervals
    private TimeoutConfig scanCycle;
    // RSSI sensitivity setting, added to the scan mode's RSSI threshold
    private int rssiOffset;
    /**
     * Gates the scan loop: the stop task reschedules a start only while this is false, and reset
     * and Bluetooth turning off set it true.
     */
    private boolean scanStopped = false;
    /**
     * Set together with scanning by beginScanning and cleared only by reset, so a second
     * beginScanning cannot start a parallel loop.
     */
    private boolean scanStarting = false;
    private boolean scanning = false;
    private Handler handler;
    /**
     * Throttles listener notifications: at most one every 1000 ms in SELECTION mode and one every
     * 200 ms in APPROXIMATION mode.
     */
    private long lastDiscoveryTime = 0l;

    private HandlerThread handlerThread = null;

    /**
     * Starts one scan window and schedules its end, so the cycle runs as scan for
     * getTimeoutMillis, pause for getDelayMillis, and repeat.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "Start BluetoothLE Scan. Flag: " + scanStopped + " State:" + bluetoothAdapter.getState());
            if (scanStopped == false) {
                boolean ret = bluetoothAdapter.startLeScan(leScanCallback);
                Log.d(logTag, "Start BluetoothLE Scan. ret: " + ret);
                // Posting the stop task is what ends each window; without it the scan would run
                // without pausing.
                handler.postDelayed(stopScanTask, scanCycle.getTimeoutMillis());
                Log.d(logTag, "BluetoothLE Scan started");
            }
        }
    };

    /**
     * Ends a scan window and, unless the loop was halted, schedules the next window after the
     * configured delay.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "Stop BluetoothLE Scan. Flag: " + scanStopped + " State:" + bluetoothAdapter.getState());
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                // Pending posts are not removed by reset, so this flag check is what actually
                // breaks the loop after reset or Bluetooth off.
                if (scanStopped == false) {
                    handler.postDelayed(startScanTask, scanCycle.getDelayMillis());
                }
            }
        }
    };

    /**
     * The parsed values are copied into final locals and the rest of the work is reposted to
     * handler, so list updates and listener calls happen on that handler's looper.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            // Values come back keyed by name and untyped, so each one is cast to its expected type
            // below.
            final AdvertisementData advertisement = AdvertisementData.parse(scanRecord);

            // Manufacturer data: a 2 byte array whose first byte is '+' (0x2b) while the battery
            // is charging and whose second byte is the battery level

            final byte[] scanResp = (byte[]) advertisement.getValue("AdvertisementDataManufacturerDataKey");

            // Null when the advertisement carries no local name; both name checks below then fail
            // and the result is ignored.
            final String peripheralName = (String) advertisement.getValue("AdvertisementDataLocalNameKey");

            final List serviceUuids = (List) advertisement.getValue("AdvertisementDataServiceUUIDsKey");

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // An OTA device is recognised by this exact name together with an absent or
                    // empty service UUID list; with UUIDs present it falls through to the ZIPBN
                    // prefix branch.
                    if ("ZIPBN_OTA".equals(peripheralName) && (serviceUuids == null || serviceUuids.isEmpty())) {

                        Log.d(logTag, "OTA >>> onLEScan. Peripheral: " + peripheralName + " RSSI: " + rssi);

                        // Only in the DFU reboot mode is a device reconnected, and then only the
                        // device whose address matches the one OtaUpdater is updating.
                        if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_DFU_REBOOT_MODE) {

                            String addressOta = OtaUpdater.getInstance().getDevice().getAddress();

                            String otaDeviceAddress = device.getAddress();

                            if (otaDeviceAddress.equals(addressOta)) {

                                BLEPeripheral peripheral = updatePeripheral(device, rssi, peripheralName, scanResp, true);

                                // Cleared here too, so no earlier gatt reference is left while
                                // connectPeripheral schedules a new connectGatt.
                                gatt = null;

                                connectPeripheral(peripheral, ConnectMode.NORMAL_MODE);
                                // Pending start and stop posts are dropped and reset stops the
                                // scan, so the scan cycle ends while the OTA device connects.
                                handler.removeCallbacks(startScanTask);
                                handler.removeCallbacks(stopScanTask);
                                reset();
                            }
                        } else {
                            // Outside DFU reboot mode the OTA device is only recorded in the list,
                            // flagged as being in DFU mode, without connecting.
                            BLEPeripheral peripheral = updatePeripheral(device, rssi, peripheralName, scanResp, true);
                        }
                    } else if (peripheralName != null && peripheralName.startsWith("ZIPBN")) {

                        Log.d(logTag, "onLEScan. Peripheral: " + peripheralName + " RSSI: " + rssi
                                + " Battery Level: " + (scanResp != null ? Utils.bytesToHex(scanResp) : null));

                        // After an OTA reboot into normal mode, the matching device is reconnected
                        // as soon as it advertises; other devices are ignored while this mode is
                        // set.
                        if (OtaUpdater.getInstance().rebootMode == OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE) {

                            if (OtaUpdater.getInstance().getDevice().getAddress().equals(device.getAddress())) {

                                BLEPeripheral peripheral = updatePeripheral(device, rssi, peripheralName, scanResp, true);

                                gatt = null;

                                connectPeripheral(peripheral, ConnectMode.NORMAL_MODE);
                            }

                        } else {

                            // Results reporting an rssi of 127 are skipped entirely: they are
                            // neither stored nor reported.
                            if(rssi != 127) {

                                BLEPeripheral peripheral = updatePeripheral(device, rssi, peripheralName, scanResp, false);

                                // Example: with a threshold of -60 and rssiOffset 5, the cutoff is
                                // -55, so rssi -50 triggers a connect request while -58 does not.
                                // This check is not throttled, so every qualifying advertisement
                                // calls the listener.
                                if (rssi > scanMode.getRssiThreshold() + rssiOffset &&
                                        (scanMode.equals(ScanMode.APPROXIMATION) || scanMode.equals(ScanMode.FIELD_TEST))) {
                                    Log.d(logTag, "onLEScan. " + listener);
                                    listener._onWillConnectPeripheral(peripheral);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Only the off and on states are handled. Going off halts the scan loop and asks the adapter
     * to enable again; coming on restarts the loop.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(logTag, "BroadcastReceiver " + action + " state:" + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        scanStopped = true;
                        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = manager.getAdapter();
                        bluetoothAdapter.enable();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        scanStopped = false;
                        // Restarts the loop directly, without beginScanning, so the handler and
                        // scan mode from the earlier beginScanning are reused.
                        scheduleScan();
                        break;
                }
            }
        }
    };

    private void scheduleScan() {
        handler.post(startScanTask);
    }

    /**
     * The RSSI offset is read from settings here and read again on each beginScanning. If BLE is
     * missing, checkBleSupport throws and no adapter, list or transport is created.
     */
    public BLEConnectionManager(Context context, BLECentralControllerImpl impl) throws BLELinkException {

        this.context = context;
        this.rssiOffset = GatewaySettings.getInstance(this.context.getApplicationContext()).getIntValue("RSSI_SENSITIVITY_SETTING");

        if (checkBleSupport()) {
            BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager.getAdapter();
            peripherals = new ArrayList<BLEPeripheral>();
            transport = new GattConnectionManager(this, impl);
        }
        String manufacturer = android.os.Build.MANUFACTURER;
        String device = android.os.Build.DEVICE;
        Log.d(logTag, "manufacturer: " + manufacturer + "device: " + device);
        if (manufacturer.toLowerCase().contains("sony")) {

        }
        else if (manufacturer.toLowerCase().contains("lge")) {

        }
    }


    /**
     * Never returns false: it returns true or throws BLELinkException with code 5 when the device
     * lacks the LE feature.
     */
    public boolean checkBleSupport() throws BLELinkException {
        context.getPackageManager();
        boolean hasBleFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!hasBleFeature)
            throw BLELinkException.forErrorCode(5);

        return true;
    }

    @Override
    public boolean isConnected() {

        // True from the moment connectPeripheral is called, so it also reports a connection that
        // is still being set up.
        if (!(connectedPeripheral == null)) return true;
        else return false;
    }

    /**
     * Calls a method named refresh on the gatt by reflection, as it is not part of the public API.
     * Any exception, including one from a null gatt, is logged and turns into false.
     */
    private boolean refreshGattCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        } catch (Exception localException) {
            Log.e(logTag, "An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public void setListener(PeripheralListener listener) {

        // The same listener is also given to the transport, so scan events and connection events
        // reach one receiver.
        this.listener = listener;
        transport.setPeripheralCallback(listener);
    }

    @Override
    public void beginScanning(ScanMode scanMode) {

        // A null mode keeps the previous mode, which is itself null before the first call.
        if (scanMode == null) {
            scanMode = this.scanMode;
        }

        // While a scan is running, only the mode is switched; the loop keeps its timing and its
        // list.
        if (scanning) {
            Log.d(logTag, "Already scanning with mode: " + this.scanMode);
            if (scanMode != this.scanMode) {
                Log.d(logTag, "Switch scan mode: " + scanMode);
                this.scanMode = scanMode;
            }
            return;
        } else {
            if (scanStarting) {
                return;
            }
            Log.d(logTag, "Begin scanning with mode: " + scanMode);
            // Reread on each start, so a changed sensitivity setting takes effect on the next
            // beginScanning.
            this.rssiOffset = GatewaySettings.getInstance(context).getIntValue("RSSI_SENSITIVITY_SETTING");
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager.getAdapter();
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();
            handler = new Handler(context.getMainLooper());
            // Starting a scan discards every peripheral discovered before.
            peripherals = new ArrayList<BLEPeripheral>();
        }
        // These checks run after the handler and list have been replaced but before the flags are
        // set. A missing or disabled adapter throws IllegalStateException, leaves scanning false
        // and allows a later retry.
        Preconditions.checkState(bluetoothAdapter != null, "Bluetooth LE not supported");
        Preconditions.checkState(bluetoothAdapter != null && bluetoothAdapter.isEnabled(), "Bluetooth LE not enabled");
        scanCycle = new TimeoutConfig(2);
        this.scanMode = scanMode;
        scanStopped = false;
        scanStarting = true;
        scanning = true;
        scheduleScan();
    }

    /**
     * Merges one advertisement into the list by address, prunes stale entries, then notifies the
     * listener according to the scan mode, and returns the updated or newly added entry.
     */
    private BLEPeripheral updatePeripheral(BluetoothDevice bluetoothDevice, int rssi, String name, byte[] scanResp, boolean dfuMode) {

        BLEPeripheral peripheral = null;
        boolean contains = false;
        for (BLEPeripheral p : peripherals) {
            if (p.getPeripheral().getAddress().equals(bluetoothDevice.getAddress())) {
                peripheral = p;
                peripheral.setPeripheral(bluetoothDevice);
                peripheral.setRssi(rssi);
                peripheral.setUpdateAt(System.currentTimeMillis());
                peripheral.setName(name);
                peripheral.getMetadata().setDfuModeActive(dfuMode);
                // Battery data is read only from exactly two bytes. Example: {0x2b, 0x50} means
                // charging at level 80. The level is a signed Java byte, so values above 127 come
                // out negative.
                if (scanResp != null && scanResp.length==2) {
                    if (scanResp[0] == 0x2b) {
                        peripheral.getMetadata().setBattCharging(true);
                    }
                    else {
                        peripheral.getMetadata().setBattCharging(false);
                    }
                    peripheral.getMetadata().setBatteryLevel(scanResp[1]);
                }
                contains = true;
            }
        }
        if (!contains) {
            peripheral = new BLEPeripheral(bluetoothDevice, rssi);
            peripheral.setUpdateAt(System.currentTimeMillis());
            peripheral.setName(name);
            peripheral.getMetadata().setDfuModeActive(dfuMode);
            if (scanResp != null && scanResp.length==2) {
                if (scanResp[0] == 0x2b) {
                    peripheral.getMetadata().setBattCharging(true);
                }
                else {
                    peripheral.getMetadata().setBattCharging(false);
                }
                peripheral.getMetadata().setBatteryLevel(scanResp[1]);
            }
            peripherals.add(peripheral);
        }
        // cleanup of invalid peripherals
        long currentTime = System.currentTimeMillis();
        // i-- after a removal rechecks the element shifted into index i. Example at time t:
        // entries updated at t-20000, t-16000 and t-1000 lose the first two and keep the third.
        // The entry just updated is never removed.
        for (int i = 0; i < peripherals.size(); i++) {
            if (peripherals.get(i).getUpdateAt() + 15000 < currentTime) {
                peripherals.remove(i--);
            }
        }
        // notifying listener
        if (scanMode == ScanMode.SELECTION) {
            if (lastDiscoveryTime + 1000 < currentTime) {
                lastDiscoveryTime = currentTime;
                listener._onDiscoverPeripherals(peripherals, null);
            }
        } else if (scanMode == ScanMode.APPROXIMATION) {

            // APPROXIMATION picks the strongest signal. Example: rssi -70, -55 and -80 select the
            // -55 entry, and on a tie the earlier entry is kept.
            long t = System.currentTimeMillis();
            if (lastDiscoveryTime  + 200 < t) {
                lastDiscoveryTime = t;
                BLEPeripheral peripheralWithMaxRssi = null;

                //list of peripherals is empty
                if (peripherals == null || peripherals.isEmpty()) {

                    peripheralWithMaxRssi = null;

                    //list with one or more entries

                } else {

                    peripheralWithMaxRssi = peripherals.get(0);

                    for (BLEPeripheral peripheralqq : peripherals) {

                        if (peripheralqq.getRssi() > peripheralWithMaxRssi.getRssi())
                            // check for max RSSI
                            peripheralWithMaxRssi = peripheralqq;
                    }
                }
                listener._onDiscoverPeripherals(peripherals, peripheralWithMaxRssi);
            }
        }
        return peripheral;
    }

    /**
     * reset runs first and needs a non-null adapter. Because connectedPeripheral is set before the
     * connect timeout is armed, a timeout always disconnects this attempt.
     */
    @Override
    public void connectPeripheral(final BLEPeripheral peripheral, final ConnectMode connectingMode) {

        Log.d(logTag, "Connect peripheral " + peripheral.toString() + " with connecting mode " + connectingMode);
        reset();
        gatt = null;
        connectedPeripheral = peripheral;
        // register with OtaUpdater
        OtaUpdater.getInstance().setPeripheralController(this);
        transport.startConnectTimeout(new GattConnectionManager.TimeoutCallback() {
            @Override
            public void onTimeout() {
                disconnectPeripheral();
            }
        });

        new Handler(this.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                gatt = peripheral.getPeripheral().connectGatt(context, false, transport.getGattCallback());
                // The cache refresh runs right after connectGatt, before the transport is given
                // the gatt.
                refreshGattCache(gatt);
                if (connectedPeripheral != null) {
                    if (connectedPeripheral.getMetadata() != null) {
                        connectedPeripheral.getMetadata().setBleLinkRSSI(peripheral.getRssi());
                    }
                }
                // The transport receives its mode, gatt and peripheral only inside this posted
                // task, after connectGatt has returned.
                transport.setReconnectMode(connectingMode);
                transport.setGatt(gatt);
                transport.setPeripheral(connectedPeripheral);
            }
        });
    }

    @Override
    public void disconnectPeripheral() {
        Log.d(logTag, "Disconnect peripheral");
        // Only disconnect is called here, not close; closing is left to setGatt, which closes the
        // gatt it receives.
        transport.setActive(true);
        if (gatt != null) gatt.disconnect();
        this.gatt = null;
        connectedPeripheral = null;
    }

    /**
     * Closes the gatt passed in, resets the scan cycle timing and reconnects to the same
     * peripheral on the main looper. connectedPeripheral must be non-null when this is called.
     */
    @Override
    public void setGatt(BluetoothGatt gatt) {

        Log.d(logTag, "Re-connect peripheral");
        gatt.close();
        this.gatt = null;
        scanCycle.init(2);
        if (connectedPeripheral.getPeripheral() != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BLEConnectionManager.this.gatt = connectedPeripheral.getPeripheral().connectGatt(context, false, transport.getGattCallback());
                    transport.setGatt(BLEConnectionManager.this.gatt);
                }
            });
        }
    }


    @Override
    public void readCharacteristic(UUID targetGatt) {
        transport.readCharacteristic(targetGatt);
    }

    @Override
    public void writeCharacteristic(UUID targetGatt, byte[] data, final FrameCallback callback) {
        // Adapts the transport callback to FrameCallback: frames and errors are forwarded, and
        // completion is not passed on.
        transport.write(targetGatt, data, new GattConnectionManager.DataExchangeCallback() {
            @Override
            public void onFrameReceived(BLEFrame frame) {
                callback.onFrame(frame);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Stops the current scan window and clears all three flags. Posted tasks stay queued, but a
     * pending start does nothing and a pending stop does not reschedule, because scanStopped is
     * now true.
     */
    @Override
    public void reset() {

        Log.d(logTag, "Stop scanning");
        Preconditions.checkState(bluetoothAdapter != null, "Bluetooth LE not supported");
        bluetoothAdapter.stopLeScan(leScanCallback);
        scanStopped = true;
        scanStarting = false;
        scanning = false;
    }
}
