/*
 * Dagger factory that builds an AmsDevice from the MpTunnel its provider supplies. get makes a new
 * device on every call, and create builds one straight from a tunnel instance.
 */
package app.ams;

import ams.AmsDevice;
import mp.tunnel.MpTunnel;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AmsDeviceModule implements Factory<AmsDevice> {
    private final Provider<MpTunnel> mpTunnel;

    private AmsDeviceModule(Provider<MpTunnel> mpTunnel) {
        this.mpTunnel = mpTunnel;
    }

    public static AmsDeviceModule provide(Provider<MpTunnel> mpTunnel) {
        return new AmsDeviceModule(mpTunnel);
    }

    @Override
    public AmsDevice get() {
        return create(mpTunnel.get());
    }

    public static AmsDevice create(MpTunnel mpTunnel) {
        return new AmsDevice(mpTunnel);
    }
}
