/*
 * Singleton central-side controller that turns gateway requests into BLE frames, writes them to
 * the data-exchange characteristic through a BLEPeripheralController, and blocks the caller until
 * a reply arrives or a timeout passes. Each request installs a fresh semaphore and clears the
 * shared result; the write callback passes the reply to onFrameReceived, which decodes it into a
 * BLEResult and releases that semaphore, while replies carrying an older semaphore are dropped.
 * attachTo must run before the methods that use bleService, since it creates that controller.
 * Connection and status events from the controller are passed on to the registered callback lists,
 * and a pending beckon turns the next connect into a beckon command. Software bundles go through
 * OtaUpdater with their own completion path.
 */
package at.cisc.gatewaycommunicationlibrary.ble.impl;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;
import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.GatewaySoftwareBundle;
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode;
import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLELinkException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.ConverterException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException;
import at.cisc.gatewaycommunicationlibrary.ble.BLEControllerFactory;
import at.cisc.gatewaycommunicationlibrary.ble.BLEFrame;
import at.cisc.gatewaycommunicationlibrary.ble.BLEPeripheralController;
import at.cisc.gatewaycommunicationlibrary.ble.BLEResult;
import at.cisc.gatewaycommunicationlibrary.ble.ConnectMode;
import at.cisc.gatewaycommunicationlibrary.ble.GatewayCommand;
import at.cisc.gatewaycommunicationlibrary.ble.NfcResult;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaData;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BLECentralControllerImpl implements BLECentralController, BLEPeripheralController.PeripheralListener {

    private static final String TAG = "BLECentralController";

    /**
     * Base reply wait in milliseconds (6000); slower commands use multiples, such as 10x (60 s)
     * for block writes and 2x (12 s) for MP tunnel and DDV reads.
     */
    private static final int RESPONSE_TIMEOUT_msec = 6 * 1000;
    /**
     * 360000 ms, or 6 minutes; updateGatewaySoftware adds one of these per component present in
     * the bundle, so a full bundle gets 18 minutes.
     */
    private static final long UPDATE_FIRMWARE_RESPONSE_TIMEOUT_msec = 6 * 60 * 1000;
    /**
     * Matches text such as "ZIP-BT-NFC-1234567-12345": the fixed prefix, seven digits, a hyphen
     * and five digits; tryToConnectPeripheral uses find(), so the match may sit anywhere inside a
     * longer name.
     */
    private static final String NAME_PATTERN = "ZIP\\-BT\\-NFC\\-\\d{7}\\-\\d{5}";
    /**
     * Single zero byte; boolean commands compare the whole reply with it, so a reply of {0x00,
     * 0x01} or an empty reply counts as false.
     */
    private static final byte[] SUCCESS_RESULT = new byte[] { 0x00 };

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static BLECentralControllerImpl instance = new BLECentralControllerImpl();

    /**
     * Stays null until attachTo runs, and is then reused for the life of the singleton.
     */
    private BLEPeripheralController bleService;

    /**
     * Replaced for every request; its identity links callbacks to the request that created them.
     * It starts with zero permits, so a waiter blocks until a reply, error or disconnect releases
     * it.
     */
    private Semaphore semaphore = new Semaphore(0, true);

    /**
     * Set by beckon and cleared by the next did-connect event, which then sends the beckon command
     * instead of notifying listeners.
     */
    private boolean isBeckon = false;

    /**
     * Decoded reply of the current request, written by onFrameReceived and read by transceive once
     * the semaphore is acquired; null means no usable frame arrived.
     */
    private BLEResult bleResult;
    /**
     * Result bytes of the last OTA run; preset to {0x01} so that a run with no callback reads as
     * failure in updateGatewaySoftware.
     */
    private byte[] response;

    /**
     * Plain lists with no duplicate check: a callback registered twice is notified twice, and one
     * unregister removes only one entry.
     */
    private List<BluetoothLEConnectionCallback> bluetoothLEConnectionCallbacks = new ArrayList<>();
    private List<BluetoothLECommunicationCallback> bluetoothLECommunicationCallbacks = new ArrayList<>();

    /**
     * Passes the application context, not the activity, to the factory. The controller is created
     * only once; later calls reuse it and only set this instance as its listener again.
     */
    @Override
    public void attachTo(Activity activity) throws BLELinkException {
        Log.d(TAG, "Attach to activity " + activity.getLocalClassName());

        if (this.bleService == null) {
            bleService = BLEControllerFactory.createController(activity.getApplicationContext(), this);
        }

        this.bleService.setListener(this);

    }

    /**
     * Same as the Activity variant, but the given context is passed to the factory as is.
     */
    public void attachTo(Context context) throws BLELinkException {

        if (this.bleService == null) {
            bleService = BLEControllerFactory.createController(context, this);
        }

        this.bleService.setListener(this);
    }

    /**
     * Sends an APDU via BLE to the gateway and returns its response.
     */
    public byte[] transceive(byte[] apdu) throws BLECommunicationException, ConverterException, NFCChipException {
        // Type 0x00 frames carry the raw APDU; every gateway command below uses type 0x01 with an
        // encoded GatewayCommand instead.
        BLEFrame request = new BLEFrame((byte) 0x00, apdu);
        Log.d(TAG, "Transceive. Write BLE frame {" + Utils.bytesToHex(request.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        byte[] response = transceive(request, RESPONSE_TIMEOUT_msec);
        Log.d(TAG, "Transceive. Response {" + Utils.bytesToHex(response) + "} on " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());

        return response;
    }

    /**
     * Private so that the static instance is the only one.
     */
    private BLECentralControllerImpl() {
    }

    public static BLECentralControllerImpl getInstance() {
        return instance;
    }

    /**
     * Decodes a reply for the request that owns the given semaphore. Types 0 and 1 store the frame
     * data; type 2 stores no data and passes the first data byte as the second argument; type 3
     * stores the data and passes its first byte as the third argument. Any other type, or an
     * exception, leaves bleResult null, which transceive turns into error 0x02.
     */
    private void onFrameReceived(BLEFrame frame, Exception exception, Semaphore semaphore) {
        // Without this check, a late reply to a request that already timed out would release the
        // next request's semaphore and overwrite its result.
        if (semaphore != this.semaphore) {
            Log.d(TAG, "Frame received for an earlier request, ignored");
            return;
        }
        // Cleared first so that the exception path and unknown frame types both leave null behind.
        this.bleResult = null;

        if (exception != null) {
            Log.d(TAG, "Frame received with exception " + exception.getMessage());
            semaphore.release();
        } else {
            Log.d(TAG, "Frame received {" + Utils.bytesToHex(frame.convertToByteArray()) + "}");
            if (frame.checkCRC16()) {

                switch (frame.getType()) {
                    case 0:
                        bleResult = BLEResult.create(frame.getData(), 0, (byte) 0);
                        break;

                    case 1:
                        bleResult = BLEResult.create(frame.getData(), 0, (byte) 0);
                        break;

                    case 2:
                        bleResult = BLEResult.create(null, frame.getData()[0], (byte) 0);
                        break;

                    case 3:
                        bleResult = BLEResult.create(frame.getData(), 0, frame.getData()[0]);
                        break;

                    default:
                        // unknown frame types leave the result empty
                }
            } else {
                // A CRC mismatch is stored as a result with no data and code 16, so the caller
                // still wakes up and getDataOrThrow decides the outcome.
                bleResult = BLEResult.create(null, 16, (byte) 0);
            }
            // Released only after bleResult is set, so the waiting thread reads the finished
            // result.
            semaphore.release();
        }
    }

    /**
     * Synchronized, so only one request per instance is in flight. Steps: check the link, reset
     * the shared state, queue the write on a one-thread executor, wait up to 1 s for that task,
     * then wait up to the given timeout for a permit. A disconnect also releases the permit, so
     * the link is checked again before the result is read.
     */
    private synchronized byte[] transceive(BLEFrame request, long timeout) throws BLECommunicationException, ConverterException, NFCChipException {

        Log.d(TAG, "transceive with timeout " + timeout);
        if( !this.bleService.isConnected() ) {
            Log.d(TAG, "transceive: no peripheral connected ");
            // Error 0x03 is raised both before sending and after waiting whenever no peripheral is
            // connected.
            throw BLECommunicationException.forErrorCode(0x03);
        }

        this.bleResult = null;
        // A new semaphore per call; older callbacks still hold the previous one and are ignored by
        // onFrameReceived.
        this.semaphore = new Semaphore(0, true);

        // Runs before anything is queued, so a frame rejected here never reaches the link.
        request.checkLength();
        // Captured in a final local so each callback carries the semaphore of this request, not
        // whatever the field holds when the reply arrives.
        final Semaphore requestSemaphore = this.semaphore;

        Runnable sendTask = new Runnable(){
            public void run(){
                bleService.writeCharacteristic(GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID, request.convertToByteArray(), new BLEPeripheralController.FrameCallback() {
                    @Override
                    public void onFrame(BLEFrame frame) {
                        Log.d(TAG, "transceive: onComplete ");
                        onFrameReceived(frame, null, requestSemaphore);
                    }

                    @Override
                    public void onError(Exception exception) {
                        Log.d(TAG, "transceive: onError ");
                        onFrameReceived(null, exception, requestSemaphore);
                    }
                });
            }
        };
        // A new executor per call; shutdown right after execute lets its thread end once the write
        // task returns.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(sendTask);
        executor.shutdown();

        try {
            // Waits at most 1000 ms for the write task itself; the boolean result is not used, so
            // the reply wait starts either way.
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);

            // The timeout is in milliseconds, such as 60000 for writeEeprom or 6000 for most
            // reads.
            boolean successfullyAcquired = this.semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);

            if (!successfullyAcquired) {
                Log.d(TAG, "transceive: timeout ");
                // Error 0x01 means no reply, error or disconnect came within the timeout.
                throw BLECommunicationException.forErrorCode(0x01);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Catches the wake-up that _onDidDisconnectPeripheral causes by releasing the semaphore
        // without a reply.
        if( !this.bleService.isConnected() ) {
            Log.d(TAG, "transceive: disconnected ");
            throw BLECommunicationException.forErrorCode(0x03);
        }

        // Reached after an error callback or an unknown frame type; both are reported as 0x02.
        if (this.bleResult == null) {
            throw BLECommunicationException.forErrorCode(0x02);
        }

        return this.bleResult.getDataOrThrow();
    }


    /**
     * Runs an OTA update with the same wait pattern as transceive, but without an initial link
     * check. The OTA callbacks store their bytes in response and release whichever semaphore the
     * field holds when they fire. On timeout, a lost link gives error 0x03, otherwise 0x01.
     */
    private synchronized byte[] transceiveGatewaySoftwareBundle(GatewaySoftwareBundle softwareBundle, long timeout, BLEPeripheral peripheral) throws BLECommunicationException {

        this.response = new byte[] {0x01};
        this.semaphore = new Semaphore(0, true);

        Runnable sendTask = new Runnable(){
            public void run(){
                // OtaData gets the stack, the app and the firmware; stack and app are null when
                // the bundle has no BLE part.
                OtaUpdater.getInstance().start(new OtaData(softwareBundle.getBleSoftwareBundle() == null ? null : softwareBundle.getBleSoftwareBundle().getStack(), softwareBundle.getBleSoftwareBundle() == null ? null : softwareBundle.getBleSoftwareBundle().getApp(), softwareBundle.getFirmware()), peripheral,new OtaUpdater.OtaCallback() {
                    @Override
                    public void onSuccess(byte[] result) {
                        response = result;
                        semaphore.release();
                    }

                    @Override
                    public void onFailure(byte[] failure) {
                        response = failure;
                        semaphore.release();
                    }


                });
            }
        };

        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(sendTask);
        executor.shutdown();

        try {
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
            boolean successfullyAcquired = this.semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            if (!successfullyAcquired) {
                if(!bleService.isConnected()) {
                    throw BLECommunicationException.forErrorCode(0x03);
                }
                throw BLECommunicationException.forErrorCode(0x01);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return this.response;
    }

    @Override
    public void stopScanningForDevice() {
        Log.d(TAG, "Stop scanning for peripheral");
        // Delegates to the controller's reset; nothing here tracks scan state.
        bleService.reset();
    }
    @Override
    public  void beginScanning(ScanMode scanMode) {
        // Start discover peripherals
        Log.d(TAG, "Begin scanning for peripheral with mode: " + scanMode);
        bleService.beginScanning(scanMode);
    }

    @Override
    public void _onWillConnectPeripheral(BLEPeripheral peripheral) {
        Log.d(TAG, "On will connect peripheral " + peripheral.toString());
        for (BluetoothLEConnectionCallback bleConnectionCallback : bluetoothLEConnectionCallbacks) {
            bleConnectionCallback.onWillConnectPeripheral(peripheral);
        }
    }

    @Override
    public void _onDidConnectPeripheral(BLEPeripheral peripheral) {
        Log.d(TAG, "On did connect peripheral " + peripheral.toString() + " for beckon function: " + isBeckon);

        if (isBeckon) {
            // Cleared before sending, so a later connect of the same peripheral notifies listeners
            // normally.
            isBeckon = false;
            BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.BECKON_FUNCTION.encode());
            Log.d(TAG, "Invoke beackon function BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
            try{
                transceive(result, RESPONSE_TIMEOUT_msec);
            } catch (BLECommunicationException e) {
                e.printStackTrace();
            } catch (ConverterException e) {
                e.printStackTrace();
            } catch (NFCChipException e) {
                e.printStackTrace();
            }
        } else {
            for (BluetoothLEConnectionCallback bleConnectionCallback : bluetoothLEConnectionCallbacks) {
                bleConnectionCallback.onDidConnectPeripheral(peripheral);
            }
        }

    }

    @Override
    public void _onTryToReconnectPeripheral() {
        Log.d(TAG, "On try to re-connect peripheral");
        for (BluetoothLEConnectionCallback bleConnectionCallback : bluetoothLEConnectionCallbacks) {
            bleConnectionCallback.onTryToReconnectPeripheral();
        }
    }

    @Override
    public void _onDidDisconnectPeripheral() {
        Log.d(TAG, "On did disconnect peripheral");

        if( this.semaphore != null ) {
            this.semaphore.release();
            Log.d(TAG, "Release semaphore due disconnect");
        }

        for (BluetoothLEConnectionCallback bleConnectionCallback : bluetoothLEConnectionCallbacks) {
            bleConnectionCallback.onDidDisconnectPeripheral();
        }
    }

    @Override
    public void tryToConnectPeripheral(BLEPeripheral bleperipheral) {
        Log.d(TAG, "Try to connect peripheral: " + bleperipheral.toString());
        final Pattern pPeripheralName = Pattern.compile(NAME_PATTERN);
        final Matcher mPeripheralName = pPeripheralName.matcher(bleperipheral.getName());
        bleperipheral.getMetadata().setDefaultName(mPeripheralName.find());
        bleService.connectPeripheral(bleperipheral, ConnectMode.NO_AUTO_RECONNECT_MODE);
    }


    @Override
    public void disconnectPeripheral() {
        Log.d(TAG, "Disconnect peripheral");
        try {
            bleService.disconnectPeripheral();
        } catch ( NullPointerException e) {
            Log.d(TAG, "no peripheral connected");
        }
    }

    /**
     * Only arms the flag and connects; the command itself goes out in _onDidConnectPeripheral.
     */
    public void beckon(BLEPeripheral peripheral) {
        this.isBeckon = true;
        bleService.connectPeripheral(peripheral, ConnectMode.NO_AUTO_RECONNECT_MODE);
    }

    @Override
    public void registerConnectionCallback(BluetoothLEConnectionCallback callback) {
        // The logged size is taken before the add, so it shows the previous count.
        Log.d(TAG, "Register connection callback. Size: " + bluetoothLEConnectionCallbacks.size());
        bluetoothLEConnectionCallbacks.add(callback);
    }

    @Override
    public void registerCommunicationCallback(BluetoothLECommunicationCallback callback) {
        Log.d(TAG, "Register communication callback. Size: " + bluetoothLECommunicationCallbacks.size());
        bluetoothLECommunicationCallbacks.add(callback);
    }

    @Override
    public void unregisterConnectionCallback(BluetoothLEConnectionCallback callback) {
        Log.d(TAG, "Unregister connection callback. Size: " + bluetoothLEConnectionCallbacks.size());
        bluetoothLEConnectionCallbacks.remove(callback);
    }

    @Override
    public void unregisterCommunicationCallback(BluetoothLECommunicationCallback callback) {
        Log.d(TAG, "Unregister communication callback. Size: " + bluetoothLECommunicationCallbacks.size());
        bluetoothLECommunicationCallbacks.remove(callback);
    }

    @Override
    public void _onBatteryLevelChanged(int batteryLevel) {
        Log.d(TAG, "On battery level changed {" + batteryLevel + "}");
        for (BluetoothLECommunicationCallback bleCommunicationCallback : bluetoothLECommunicationCallbacks) {
            bleCommunicationCallback.onBatteryLevelChanged(batteryLevel);
        }
    }

    @Override
    public void _onDiscoverPeripherals(ArrayList<BLEPeripheral> discoveredPeripherals, BLEPeripheral nearestPeripheral) {
        Log.d(TAG, "On discover peripherals. Size: " + discoveredPeripherals.size() + " Nearest: " + (nearestPeripheral == null ? "" : nearestPeripheral.toString()));
        for (BluetoothLEConnectionCallback bleConnectionCallback : bluetoothLEConnectionCallbacks) {
            bleConnectionCallback.onDiscoverPeripherals(discoveredPeripherals, nearestPeripheral);
        }
    }

    @Override
    public void _onNFCTagTypeChanged(char nfcTagType) {
        Log.d(TAG, "On NFC tag type changed {" + nfcTagType + "}");
        for (BluetoothLECommunicationCallback bleCommunicationCallback : bluetoothLECommunicationCallbacks) {
            bleCommunicationCallback.onNFCTagTypeChanged(nfcTagType);
        }
    }

    /**
     * Only logs the read value; no result is stored or passed on.
     */
    public void onReadCharacteristic(BluetoothGattCharacteristic read) {
        Log.d(TAG, "Characteristic " + read.getUuid().toString() + " read value " + Utils.bytesToHex(read.getValue()));
    }

    public BLEPeripheralController getBleService() {
        return bleService;
    }

    /**
     * Location 1 sends WRITE_CERTIFICATION_NFC and 2 sends WRITE_CERTIFICATION_BLE; any other
     * value sends nothing. The frame is built from the command alone, payload is reassigned to the
     * frame bytes for the log line, and the reply and any errors are not returned.
     */
    public void invokeTransparentCommand(int interfaceLocation, byte[] payload) {
        byte[] gatewayCommand = null;
        BLEFrame result = null;
        boolean success = false;
        if (interfaceLocation == 1) {
            success = true;
            result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_CERTIFICATION_NFC.encode());
            gatewayCommand = result.convertToByteArray();
            payload = gatewayCommand;
        } else if (interfaceLocation == 2) {
            success = true;
            result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_CERTIFICATION_BLE.encode());
            gatewayCommand = result.convertToByteArray();
            payload = gatewayCommand;
        }
        if (success) {

            Log.d(TAG, "Invoke Transparent Command BLE frame {" + Utils.bytesToHex(ByteBuffer.wrap(payload).array()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());

            try {
                transceive(result, RESPONSE_TIMEOUT_msec);
            } catch (BLECommunicationException e) {
                e.printStackTrace();
            } catch (ConverterException e) {
                e.printStackTrace();
            } catch (NFCChipException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] readEeprom(short address, short byteLength) throws BLECommunicationException, ConverterException, NFCChipException {
        // The address and length go through encodeRange and are sent with the 6 s timeout.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.READ_FULL_EEPROM_BLOCKS.encodeRange(address, byteLength));
        Log.d(TAG, "Read blocks from EEPROM. Block address: " + address + " Length: " + byteLength);
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public byte[] writeEeprom(List<WriteBlock> blocks) throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_FULL_EEPROM_BLOCKS.encodeBlocks(blocks));
        Log.d(TAG, "Write " + blocks.size() + " blocks to EEPROM. BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        // Block writes wait 10x the base timeout, 60 s in all.
        return transceive(result, 10 * RESPONSE_TIMEOUT_msec);
    }

    public boolean initializeNfcCommunication() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.INIT_NFC_COMMUNICATION.encode());
        Log.d(TAG, "Invoke initialize NFC communication frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        byte[] response = transceive(result, RESPONSE_TIMEOUT_msec);

        // True only when the reply is exactly one zero byte.
        return Arrays.equals(response, SUCCESS_RESULT);
    }

    public byte[] requestNFCTagUUID() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.REQUEST_NFC_TAG_UID.encode());
        Log.d(TAG, "Request NFC tag UID BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        // The UID bytes are returned as received, with no length check.
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public byte[] requestNFCTagType() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.REQUEST_NFC_TAG_TYPE.encode());
        Log.d(TAG, "Request NFC tag type BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        // Returns the raw reply; no decoding into a tag type happens here.
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public byte[] queryNfcProtocolVersion() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.QUERY_NFC_PROTOCOL_VERSION.encode());
        Log.d(TAG, "Invoke query NFC protocol version frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public boolean enableNFC() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_ENABLE_NFC.encode());
        Log.d(TAG, "Invoke enable NFC BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        byte[] response = transceive(result, RESPONSE_TIMEOUT_msec);
        return Arrays.equals(response, SUCCESS_RESULT);
    }

    public boolean disableNFC() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_DISABLE_NFC.encode());
        Log.d(TAG, "Invoke disable NFC BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        byte[] response = transceive(result, RESPONSE_TIMEOUT_msec);
        return Arrays.equals(response, SUCCESS_RESULT);
    }

    public boolean setLEDPattern(byte pattern) throws BLECommunicationException, ConverterException, NFCChipException {
        // The pattern byte is the whole command payload.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_LED_PATTERN.encodeWithPayload(new byte[] {pattern}));
        Log.d(TAG, "Invoke LED pattern BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        byte[] response = transceive(result, RESPONSE_TIMEOUT_msec);
        return Arrays.equals(response, SUCCESS_RESULT);
    }

    public boolean setLEDAction(NfcResult nfcResult) throws BLECommunicationException, ConverterException, NFCChipException {
        // The encoded NfcResult is the whole payload; the reply is judged like the other boolean
        // commands.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_LED_ACTION.encodeWithPayload(nfcResult.encode()));
        Log.d(TAG, "Set LED action {" + nfcResult.encode() + "}");

        byte[] response = transceive(result, RESPONSE_TIMEOUT_msec);

        return Arrays.equals(response, SUCCESS_RESULT);
    }

    public byte[] writeGatewayFirmware(byte[] firmware) throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_GATEWAY_FIRMWARE.encodeWithPayload(firmware));
        // Only the first 28 hex characters of the frame are logged; the transfer waits up to 6
        // minutes.
        Log.d(TAG, "Write gateway firmware BLE frame {" + Utils.bytesToHex(result.convertToByteArray()).substring(0, 28) + " ... } to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        return transceive(result, UPDATE_FIRMWARE_RESPONSE_TIMEOUT_msec);
    }

    public byte[] testMpTunnelState(byte[] testFrame) throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.TEST_MP_TUNNEL_STATE.encodeWithPayload(testFrame));
        Log.d(TAG, "Invoke test MP tunnel state frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        // Waits twice the base timeout, 12 s.
        return transceive(result, 2 * RESPONSE_TIMEOUT_msec);
    }

    public List<byte[]> invokeMPCommands(List<byte[]> commands, short sessionIndex) throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame frame = new BLEFrame((byte) 0x01, GatewayCommand.INVOKE_MP_COMMANDS.encodeMpCommands(commands, sessionIndex));
        Log.d(TAG, "Invoke MP commands. Number of commands: " + commands.size() + " Start address: " + sessionIndex);
        // The wait grows with the batch size using integer division: 5 commands give (5 / 2 + 1) *
        // 6000 = 18000 ms, and 0 or 1 command gives 6000 ms.
        byte[] response = transceive(frame, (commands.size() / 2 + 1) * RESPONSE_TIMEOUT_msec);
        Log.d(TAG, "Invoke MP commands. Response: {" + Utils.bytesToHex(response) + "}");
        List<byte[]> result = new ArrayList<>();
        ByteBuffer dataBuffer = ByteBuffer.wrap(response);
        int pos = 0;
        // response is a sequence of length-prefixed command results
        while (pos < response.length) {
            // Each entry starts with one unsigned length byte (0 to 255) followed by that many
            // bytes; {02 AA BB 00} yields [AA BB] and an empty array.
            int commandLen = dataBuffer.get() & 0xFF;
            pos++;
            // A length beyond the bytes left means a cut or malformed reply and raises 0x02 before
            // any read past the end.
            if (commandLen > dataBuffer.remaining()) {
                Log.d(TAG, "Invoke MP commands. Invalid command length: " + commandLen);
                throw BLECommunicationException.forErrorCode(0x02);
            }
            byte[] command = new byte[commandLen];
            dataBuffer.get(command);
            pos += commandLen;
            result.add(command);
        }
        // An empty reply returns an empty list; pos advances in step with the buffer position.
        return result;
    }

    public byte[] writeDataBlocks(List<WriteBlock> blocks) throws BLECommunicationException, ConverterException, NFCChipException {
        // Same framing and 60 s timeout as writeEeprom, but with the WRITE_EEPROM_BLOCKS command.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_EEPROM_BLOCKS.encodeBlocks(blocks));
        Log.d(TAG, "Write " + blocks.size() + " blocks to EEPROM. BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        return transceive(result, 10 * RESPONSE_TIMEOUT_msec);
    }

    public byte[] readDataBlock(short blockAddr, short blockLen) throws BLECommunicationException, ConverterException, NFCChipException {
        // Uses READ_EEPROM_BLOCKS, where readEeprom uses the FULL variant.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.READ_EEPROM_BLOCKS.encodeRange(blockAddr, blockLen));
        Log.d(TAG, "Read blocks from EEPROM. Block address: " + blockAddr + " Length: " + blockLen);
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public byte[] writeGatewayName(String name) throws BLECommunicationException, ConverterException, NFCChipException {
        byte[] gatewayName = name.getBytes(Charset.forName("UTF-8"));
        // The limit counts UTF-8 bytes, not characters: 15 two-byte characters make 30 bytes and
        // are rejected with ConverterException 0x03 before anything is sent.
        if (gatewayName.length > 29) {
            throw ConverterException.forErrorCode(0x03, null);
        }
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.WRITE_GATEWAY_NAME.encodeWithPayload(gatewayName));
        Log.d(TAG, "Write gateway name BLE frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        return transceive(result, RESPONSE_TIMEOUT_msec);
    }

    public byte[] readDDVFromEEPROM() throws BLECommunicationException, ConverterException, NFCChipException {
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.READ_DDV_FROM_EEPROM.encode());
        Log.d(TAG, "Invoke read DDV from EEPROM frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        // Takes no payload and waits 12 s.
        return transceive(result, 2 * RESPONSE_TIMEOUT_msec);
    }

    public byte[] readDDVFromMpTunnel(byte[] pakAD) throws BLECommunicationException, ConverterException, NFCChipException {
        // pakAD is sent as the payload as given; the wait is 12 s.
        BLEFrame result = new BLEFrame((byte) 0x01, GatewayCommand.READ_DDV_FROM_MP_TUNNEL.encodeWithPayload(pakAD));
        Log.d(TAG, "Invoke read DDV from MP tunnel frame {" + Utils.bytesToHex(result.convertToByteArray()) + "} to " + GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID.toString());
        return transceive(result, 2 * RESPONSE_TIMEOUT_msec);

    }

    /**
     * The timeout is the sum of 6 minutes per component present: firmware and app without stack
     * give 720000 ms. With no component, the timeout is 0, so the call succeeds only if a callback
     * fired during the 1 s wait for the task. True only when the OTA result is exactly one zero
     * byte.
     */
    public boolean updateGatewaySoftware(BLEPeripheral peripheral, GatewaySoftwareBundle softwareBundle) throws BLECommunicationException {
        long timeout = 0;
        if (softwareBundle.getFirmware() != null ) {
            timeout += UPDATE_FIRMWARE_RESPONSE_TIMEOUT_msec;
        }
        if (softwareBundle.getBleSoftwareBundle() != null && softwareBundle.getBleSoftwareBundle().getApp() != null ) {
            timeout += UPDATE_FIRMWARE_RESPONSE_TIMEOUT_msec;
        }
        if (softwareBundle.getBleSoftwareBundle() != null && softwareBundle.getBleSoftwareBundle().getStack() != null ) {
            timeout += UPDATE_FIRMWARE_RESPONSE_TIMEOUT_msec;
        }

        byte[] response = transceiveGatewaySoftwareBundle(softwareBundle, timeout, peripheral);

        return Arrays.equals(response, SUCCESS_RESULT);
    }

}
