/*
 * Supplies an MpTunnel. Every get() goes through create and builds a new tunnel, which has no
 * dependencies of its own.
 */
package app.modules;

import mp.tunnel.MpTunnel;
import dagger.internal.Factory;

public final class TunnelModule implements Factory<MpTunnel> {
    private final AppModule module;

    private TunnelModule(AppModule module) {
        this.module = module;
    }

    public static TunnelModule provide(AppModule module) {
        return new TunnelModule(module);
    }

    @Override
    public MpTunnel get() {
        return create(module);
    }

    public static MpTunnel create(AppModule module) {
        return new MpTunnel();
    }
}
