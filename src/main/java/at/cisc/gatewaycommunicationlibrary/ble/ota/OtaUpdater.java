/*
 * Drives an over-the-air update of a gateway as a state machine kept in one shared instance. start
 * reads the peripheral's metadata to choose the update type and first target, then enters
 * OTA_INIT; setState runs each state's action and moves on either at once or from write callbacks
 * of the GattConnectionManager. Those callbacks, the public fields and later setState calls all
 * share target, updateType and rebootMode, which decide what each state does. setBleManager and
 * setPeripheralController must be called before start, since the states call both directly; the
 * outcome reaches OtaCallback as {0} for success or {1} for failure.
 */
package at.cisc.gatewaycommunicationlibrary.ble.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.Metadata;
import at.cisc.gatewaycommunicationlibrary.ble.BLEFrame;
import at.cisc.gatewaycommunicationlibrary.ble.BLEPeripheralController;
import at.cisc.gatewaycommunicationlibrary.ble.ConnectMode;
import at.cisc.gatewaycommunicationlibrary.ble.GatewayCommand;
import at.cisc.gatewaycommunicationlibrary.ble.GattConnectionManager;
import at.cisc.gatewaycommunicationlibrary.ble.impl.GattUuids;
import at.cisc.gatewaycommunicationlibrary.utils.ByteUtils;

public class OtaUpdater {

    private static final String TAG = "OtaUpdater";

    /**
     * Public and mutable; OTA_END reads it to choose between finishing and moving on to the
     * firmware phase, and a finished firmware phase clears it.
     */
    public OtaData.UpdateType updateType;
    private OtaData data;
    private OtaCallback callback;
    private BluetoothDevice device;
    private GattConnectionManager bleManager;
    private BLEPeripheralController peripheralController;
    /**
     * Set only when a BLE stack update is due, no firmware update is flagged and the device
     * already reports DFU mode; each start resets it to false.
     */
    public boolean dfuMode = false;

    /**
     * Selects the image the upload state sends; OTA_NEXT and OTA_END rewrite it to chain the next
     * phase of a multi-part update.
     */
    public OtaData.UpdateTarget target;

    public void setBleManager(GattConnectionManager bleManager) {
        this.bleManager = bleManager;
    }

    public void setPeripheralController(BLEPeripheralController peripheralController) {
        this.peripheralController = peripheralController;
    }

    /**
     * Flags are checked stack first, then app, then gateway firmware alone; stack plus firmware
     * gives a complete update aimed at the stack. If no flag asks for an update, target stays
     * null, no state is entered, the callback is never called and updateType keeps its previous
     * value.
     */
    public void start(OtaData data, BLEPeripheral peripheral, OtaCallback callback) {
        dfuMode = false;
        this.callback = callback;
        this.data = data;
        device = peripheral.getPeripheral();
        this.peripheral = peripheral;
        // Cleared so a run with nothing to update does not reuse a target from an earlier run.
        target = null;

        if (bleManager != null) {
            bleManager.setReconnectMode(ConnectMode.NORMAL_MODE);
        }

        if (peripheral.getMetadata().getBleSoftwareUpdateFlag() == Metadata.BLESoftwareUpdate.BLE_STACK_UPDATE_REQUIRED) {
            if (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED) {
                updateType = OtaData.UpdateType.OTA_COMPLETE_SOFTWARE_UPDATE;
            } else if (peripheral.getMetadata().isDfuModeActive()) {
                dfuMode = true;
                updateType = OtaData.UpdateType.OTA_COMPLETE_SOFTWARE_UPDATE;
            }
            else {
                updateType = OtaData.UpdateType.OTA_BLE_SOFTWARE_UPDATE;
            }
            target = OtaData.UpdateTarget.OTA_BLE_STACK;
        }
        else if (peripheral.getMetadata().getBleSoftwareUpdateFlag() == Metadata.BLESoftwareUpdate.BLE_APP_UPDATE_REQUIRED) {
            if (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED) {
                updateType = OtaData.UpdateType.OTA_COMPLETE_SOFTWARE_UPDATE;
            }
            else {
                updateType = OtaData.UpdateType.OTA_BLE_SOFTWARE_UPDATE;
            }
            target = OtaData.UpdateTarget.OTA_BLE_APP;
        }
        else if (peripheral.getMetadata().getGatewayFirmwareUpdateFlag() == Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED) {
            updateType = OtaData.UpdateType.OTA_FW_UPDATE;
            target = OtaData.UpdateTarget.OTA_GW_FW;
        }

        if (target != null) {
            setState(OtaData.OtaState.OTA_INIT);
        }
    }

    /**
     * Written at the start of every setState call, before the action runs, so getState reports the
     * state whose action is in progress or waiting on a callback.
     */
    private OtaData.OtaState state;
    public OtaData.RebootMode rebootMode;

    /**
     * A complete update that includes the stack runs INIT, BEGIN, UPLOAD of the first image, DONE
     * and NEXT, which switches the target to the BLE app and disconnects; after further setState
     * calls the second image is uploaded and END sets the firmware target, and a last UPLOAD and
     * DONE send the third image and report success.
     */
    public void setState(OtaData.OtaState state) {

        this.state = state;
        Log.d(TAG, "OTA >>> change state: " + state);

        switch (state) {

            case OTA_INIT:
                // Resets the controller before any OTA write, then moves on synchronously within
                // the same call.
                peripheralController.reset();
                setState(OtaData.OtaState.OTA_BEGIN);
                break;
            case OTA_BEGIN:
                // Gateway firmware travels over the data exchange characteristic, so it skips the
                // control write.
                if (target == OtaData.UpdateTarget.OTA_GW_FW) {
                    setState(OtaData.OtaState.OTA_UPLOAD);
                }
                else {
                    // Writing 0 to the OTA control characteristic opens the transfer; the upload
                    // follows from here only when rebootMode is OTA_DFU_MODE.
                    bleManager.write(GattUuids.OTA_CONTROL_CHARACTERISTIC_UUID, new byte[]{0x0},
                            new GattConnectionManager.DataExchangeCallback() {
                                @Override
                                public void onFrameReceived(BLEFrame frame) {

                                }

                                @Override
                                public void onError(Exception exception) {

                                }

                                @Override
                                public void onComplete() {
                                   if (rebootMode == OtaData.RebootMode.OTA_DFU_MODE) {
                                       setState(OtaData.OtaState.OTA_UPLOAD);
                                   }
                                   else if (rebootMode == OtaData.RebootMode.OTA_NONE) {
                                       // With OTA_NONE the mode only becomes OTA_DFU_REBOOT_MODE
                                       // and no next state is set; any other value, null included,
                                       // changes nothing.
                                       rebootMode = OtaData.RebootMode.OTA_DFU_REBOOT_MODE;
                                   }
                                }
                            }
                    );
                }

                break;
            case OTA_UPLOAD:
                // Each BLE target writes its own image with a response and the argument 30;
                // completion goes to OTA_DONE, and an error reports {1} without changing state.
                if (target == OtaData.UpdateTarget.OTA_BLE_STACK) {

                    if (bleManager != null) {
                        bleManager.setReconnectMode(ConnectMode.NORMAL_MODE);
                    }

                    bleManager.writeWithResponse(GattUuids.OTA_DATA_CHARACTERISTIC_UUID, data.getFirst(),
                            new GattConnectionManager.DataExchangeCallback() {
                                @Override
                                public void onFrameReceived(BLEFrame frame) {

                                }

                                @Override
                                public void onError(Exception exception) {
                                    callback.onFailure(new byte[] {1});
                                }

                                @Override
                                public void onComplete() {
                                    setState(OtaData.OtaState.OTA_DONE);
                                }
                            }, 30
                    );
                }
                else if (target == OtaData.UpdateTarget.OTA_BLE_APP) {

                    if (bleManager != null) {
                        bleManager.setReconnectMode(ConnectMode.NORMAL_MODE);
                    }

                    bleManager.writeWithResponse(GattUuids.OTA_DATA_CHARACTERISTIC_UUID, data.getSecond(),
                            new GattConnectionManager.DataExchangeCallback() {
                                @Override
                                public void onFrameReceived(BLEFrame frame) {

                                }

                                @Override
                                public void onError(Exception exception) {
                                    callback.onFailure(new byte[] {1});
                                }

                                @Override
                                public void onComplete() {
                                    setState(OtaData.OtaState.OTA_DONE);
                                }
                            }, 30
                    );

                }
                else if (target == OtaData.UpdateTarget.OTA_GW_FW) {

                    if (bleManager != null) {
                        bleManager.setReconnectMode(ConnectMode.NORMAL_MODE);
                    }

                    byte[] chunk1 = ByteUtils.toFirmwarePayload(data.getThird());
                    // The version string is split on dots: "1.0.7" and "1.1.0" get the legacy
                    // payload, while "1.1.2", "2.0.0" or a two-part "1.0" get the normal one.
                    String[] versionArray = peripheral.getMetadata().getFwVersion().split("\\.");

                    // The legacy length is narrowed to a short, so only images up to 32767 bytes
                    // keep their true length there.
                    if (versionArray.length >= 3 && versionArray[0].equals("1") &&
                            (versionArray[1].equals("0") || (versionArray[1].equals("1") && versionArray[2].equals("0")))) {
                        // firmware 1.0.x and 1.1.0 get the payload encoded together with its length
                        chunk1 = ByteUtils.toLegacyFirmwarePayload(data.getThird(), (short) data.getThird().length);
                    }
                    BLEFrame frame = new BLEFrame((byte) 1, GatewayCommand.WRITE_GATEWAY_FIRMWARE.encodeWithPayload(chunk1));
                    byte[] frameBytes = frame.convertToByteArray();
                    // The serialized frame may add at most 100 bytes to the image and may not
                    // exceed 92000 bytes, nor may its reported length; a 60000-byte image whose
                    // frame comes to 60012 bytes passes, while a failing check reports {1} and
                    // writes nothing.
                    if (frameBytes.length <= data.getThird().length + 100 &&
                            frameBytes.length <= 92000 &&
                            frame.getLength() <= 92000 ) {

                        bleManager.write(GattUuids.DATA_EXCHANGE_CHARACTERISTIC_UUID, frameBytes,
                                new GattConnectionManager.DataExchangeCallback() {
                                    @Override
                                    public void onFrameReceived(BLEFrame frame) {
                                    }

                                    @Override
                                    public void onComplete() {
                                        setState(OtaData.OtaState.OTA_DONE);
                                    }

                                    @Override
                                    public void onError(Exception exception) {
                                        callback.onFailure(new byte[] {1});
                                    }
                                }
                        );
                    }
                    else {
                        // frame too large
                        callback.onFailure(new byte[] {1});
                    }

                }

                break;
            case OTA_CONNECT:
                break;
            case OTA_DONE:
                // The firmware phase ends the whole update: success is reported at once,
                // rebootMode becomes normal and updateType is cleared.
                if (target == OtaData.UpdateTarget.OTA_GW_FW) {
                    callback.onSuccess(new byte[]{0x0});
                    rebootMode = OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE;
                    updateType = null;
                }
                else {
                    // Writing 3 to the control characteristic closes a BLE transfer; completion
                    // continues with OTA_NEXT after the stack and OTA_END after the app.
                    bleManager.write(GattUuids.OTA_CONTROL_CHARACTERISTIC_UUID, new byte[]{0x3},
                            new GattConnectionManager.DataExchangeCallback() {
                                @Override
                                public void onFrameReceived(BLEFrame frame) {
                                }

                                @Override
                                public void onComplete() {
                                    Log.d(TAG, "OTA end write complete");
                                    if (target == OtaData.UpdateTarget.OTA_BLE_STACK) {
                                        setState(OtaData.OtaState.OTA_NEXT);
                                    }
                                    else if (target == OtaData.UpdateTarget.OTA_BLE_APP) {
                                        setState(OtaData.OtaState.OTA_END);
                                    }
                                }

                                @Override
                                public void onError(Exception exception) {
                                    Log.d(TAG, "OTA end write error " + exception);
                                    // Failure is reported only while the state is still OTA_DONE,
                                    // so an error arriving after completion has moved the state on
                                    // stays silent.
                                    if (getState() == OtaData.OtaState.OTA_DONE) {
                                        callback.onFailure(new byte[] {1});
                                    }
                                }
                            });
                }
                break;
            case OTA_NEXT:
                // Prepares the BLE app phase, so the next pass through OTA_UPLOAD sends the second
                // image; the disconnect is the last action and nothing here calls setState again.
                rebootMode = OtaData.RebootMode.OTA_DFU_REBOOT_MODE;
                target = OtaData.UpdateTarget.OTA_BLE_APP;

                BluetoothGatt gatt = bleManager.getGatt();
                if (gatt != null) {
                    gatt.disconnect();
                }
                break;
            case OTA_FIND_SERICES_CHARS:
                break;
            case OTA_END:
                // A BLE-only update finishes with success here; a complete update instead switches
                // the target to gateway firmware without reporting, leaving that phase to later
                // setState calls. Either way the peripheral is disconnected.
                if (updateType == OtaData.UpdateType.OTA_BLE_SOFTWARE_UPDATE) {
                    rebootMode = OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE;
                    callback.onSuccess(new byte[]{0x0});
                }
                else if (updateType == OtaData.UpdateType.OTA_COMPLETE_SOFTWARE_UPDATE) {
                    rebootMode = OtaData.RebootMode.OTA_NORMAL_REBOOT_MODE;
                    target = OtaData.UpdateTarget.OTA_GW_FW;
                }

                Log.d(TAG, "LibraryConstants.COMPLETE_SOFTWARE_UPDATE_MODE " + rebootMode + " "+
                        target + " " + updateType);

                peripheralController.disconnectPeripheral();
                break;
            default:
                break;
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Created eagerly at class load, and the private constructor allows no other instance, so a
     * second start overwrites the fields of any run in progress.
     */
    private static OtaUpdater INSTANCE = new OtaUpdater();
    private BLEPeripheral peripheral;

    private OtaUpdater() {
    }

    public static OtaUpdater getInstance() {
        return INSTANCE;
    }

    public OtaData.OtaState getState() {
        return state;
    }

    public interface OtaCallback {

        void onSuccess(byte[] data);
        void onFailure(byte[] data);

    }
}
