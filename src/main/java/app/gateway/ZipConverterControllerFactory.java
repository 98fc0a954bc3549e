/*
 * Builds ZipConverterController from the NFC connection manager, BLE central controller, Bluetooth
 * adapter, converter software manager and a Handler. Here the static create returns this factory
 * itself, not a controller. get() builds the controller directly.
 */
package app.gateway;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;
import dagger.internal.Factory;
import dagger.internal.Provider;
import mp.tunnel.NfcConnectionManager;

public final class ZipConverterControllerFactory implements Factory<ZipConverterController> {
    private final Provider<NfcConnectionManager> nfcConnectionManager;
    private final Provider<BLECentralController> bleCentralController;
    private final Provider<BluetoothAdapter> bluetoothAdapter;
    private final Provider<ConverterSoftwareManager> converterSoftwareManager;
    /**
     * The Handler is handed to the controller as given. Which thread it posts to depends on the
     * Handler the graph supplies.
     */
    private final Provider<Handler> handler;

    private ZipConverterControllerFactory(Provider<NfcConnectionManager> nfcConnectionManager,
            Provider<BLECentralController> bleCentralController, Provider<BluetoothAdapter> bluetoothAdapter,
            Provider<ConverterSoftwareManager> converterSoftwareManager, Provider<Handler> handler) {
        this.nfcConnectionManager = nfcConnectionManager;
        this.bleCentralController = bleCentralController;
        this.bluetoothAdapter = bluetoothAdapter;
        this.converterSoftwareManager = converterSoftwareManager;
        this.handler = handler;
    }

    /**
     * Unlike the other factories, create only wraps the five Providers, and no dependency is
     * resolved yet.
     */
    public static ZipConverterControllerFactory create(Provider<NfcConnectionManager> nfcConnectionManager,
            Provider<BLECentralController> bleCentralController, Provider<BluetoothAdapter> bluetoothAdapter,
            Provider<ConverterSoftwareManager> converterSoftwareManager, Provider<Handler> handler) {
        return new ZipConverterControllerFactory(nfcConnectionManager, bleCentralController, bluetoothAdapter,
                converterSoftwareManager, handler);
    }

    @Override
    public ZipConverterController get() {
        // Every call resolves all five Providers and builds a new controller. DisplayActivity
        // holds a Provider of this type, so each get() it makes produces another controller. The
        // argument order must match ZipConverterController's constructor.
        return new ZipConverterController(nfcConnectionManager.get(), bleCentralController.get(), bluetoothAdapter.get(),
                converterSoftwareManager.get(), handler.get());
    }
}
