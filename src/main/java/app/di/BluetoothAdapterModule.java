/*
 * Dagger factory that returns the default Bluetooth adapter from
 * BluetoothAdapter.getDefaultAdapter(). That call returns null on hardware without Bluetooth, so
 * get can yield null.
 */
package app.di;

import android.bluetooth.BluetoothAdapter;
import dagger.internal.Factory;

public final class BluetoothAdapterModule implements Factory<BluetoothAdapter> {
    private final DisplayModule module;

    private BluetoothAdapterModule(DisplayModule module) {
        this.module = module;
    }

    public static BluetoothAdapterModule provide(DisplayModule module) {
        return new BluetoothAdapterModule(module);
    }

    @Override
    public BluetoothAdapter get() {
        return create(module);
    }

    public static BluetoothAdapter create(DisplayModule module) {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
