/*
 * Supplies a ChipDelegateFactory that wraps a TunnelEepromDevice. The device sits behind a
 * Provider and is resolved on each get().
 */
package app.gateway;

import nfc.eeprom.TunnelEepromDevice;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChipDelegateFactoryModule implements Factory<ChipDelegateFactory> {
    private final Provider<TunnelEepromDevice> eepromDevice;

    private ChipDelegateFactoryModule(Provider<TunnelEepromDevice> eepromDevice) {
        this.eepromDevice = eepromDevice;
    }

    public static ChipDelegateFactoryModule provide(Provider<TunnelEepromDevice> eepromDevice) {
        return new ChipDelegateFactoryModule(eepromDevice);
    }

    @Override
    public ChipDelegateFactory get() {
        // A fresh device is pulled from the Provider and a new factory is built on every call.
        return create(eepromDevice.get());
    }

    public static ChipDelegateFactory create(TunnelEepromDevice eepromDevice) {
        return new ChipDelegateFactory(eepromDevice);
    }
}
