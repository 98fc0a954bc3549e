/*
 * Supplies a PanasonicReader on top of an MpTunnel. Each get() fetches the tunnel from its
 * provider, and create builds a new reader around it, so the reader talks through whatever tunnel
 * that provider gives out.
 */
package app.modules;

import mp.tunnel.MpTunnel;
import panasonic.PanasonicReader;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PanasonicModule implements Factory<PanasonicReader> {
    private final AppModule module;
    private final Provider<MpTunnel> mpTunnel;

    private PanasonicModule(AppModule module, Provider<MpTunnel> mpTunnel) {
        this.module = module;
        this.mpTunnel = mpTunnel;
    }

    public static PanasonicModule provide(AppModule module, Provider<MpTunnel> mpTunnel) {
        return new PanasonicModule(module, mpTunnel);
    }

    @Override
    public PanasonicReader get() {
        return create(module, mpTunnel.get());
    }

    public static PanasonicReader create(AppModule module, MpTunnel mpTunnel) {
        return new PanasonicReader(mpTunnel);
    }
}
