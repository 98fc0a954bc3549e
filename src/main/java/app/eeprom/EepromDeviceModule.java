/*
 * Supplies a TunnelEepromDevice built from an MpTunnel and ConnectionSettings. Both dependencies
 * sit behind Providers and are resolved only when get() runs.
 */
package app.eeprom;

import app.connection.ConnectionSettings;
import mp.tunnel.MpTunnel;
import nfc.eeprom.TunnelEepromDevice;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EepromDeviceModule implements Factory<TunnelEepromDevice> {
    private final Provider<MpTunnel> mpTunnel;
    private final Provider<ConnectionSettings> connectionSettings;

    private EepromDeviceModule(Provider<MpTunnel> mpTunnel, Provider<ConnectionSettings> connectionSettings) {
        this.mpTunnel = mpTunnel;
        this.connectionSettings = connectionSettings;
    }

    public static EepromDeviceModule provide(Provider<MpTunnel> mpTunnel, Provider<ConnectionSettings> connectionSettings) {
        return new EepromDeviceModule(mpTunnel, connectionSettings);
    }

    @Override
    public TunnelEepromDevice get() {
        // Both Providers are queried on every call, and each call constructs a new
        // TunnelEepromDevice. The device therefore sees the tunnel and settings the graph holds at
        // that moment.
        return create(mpTunnel.get(), connectionSettings.get());
    }

    public static TunnelEepromDevice create(MpTunnel mpTunnel, ConnectionSettings connectionSettings) {
        // The tunnel comes first and the settings second, matching TunnelEepromDevice's
        // constructor.
        return new TunnelEepromDevice(mpTunnel, connectionSettings);
    }
}
