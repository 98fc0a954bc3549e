/*
 * Supplies an NfcMpDevice built on a ChipDelegateFactory. The factory sits behind a Provider and
 * is resolved on each get().
 */
package app.gateway;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NfcMpDeviceModule implements Factory<NfcMpDevice> {
    private final Provider<ChipDelegateFactory> chipDelegateFactory;

    private NfcMpDeviceModule(Provider<ChipDelegateFactory> chipDelegateFactory) {
        this.chipDelegateFactory = chipDelegateFactory;
    }

    public static NfcMpDeviceModule provide(Provider<ChipDelegateFactory> chipDelegateFactory) {
        return new NfcMpDeviceModule(chipDelegateFactory);
    }

    @Override
    public NfcMpDevice get() {
        // Each call resolves the Provider and constructs a new NfcMpDevice.
        return create(chipDelegateFactory.get());
    }

    public static NfcMpDevice create(ChipDelegateFactory chipDelegateFactory) {
        return new NfcMpDevice(chipDelegateFactory);
    }
}
