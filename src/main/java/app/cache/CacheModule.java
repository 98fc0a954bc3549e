/*
 * Dagger factory for MpTunnelHelper. get obtains a CacheFactory from its provider and returns what
 * createCache makes. createCache constructs a new MpTunnelHelper on each call, so each get yields
 * a fresh helper.
 */
package app.cache;

import app.tunnel.MpTunnelHelper;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CacheModule implements Factory<MpTunnelHelper> {
    private final Provider<CacheFactory> cacheFactory;

    private CacheModule(Provider<CacheFactory> cacheFactory) {
        this.cacheFactory = cacheFactory;
    }

    public static CacheModule provide(Provider<CacheFactory> cacheFactory) {
        return new CacheModule(cacheFactory);
    }

    @Override
    public MpTunnelHelper get() {
        return create(cacheFactory.get());
    }

    public static MpTunnelHelper create(CacheFactory cacheFactory) {
        return cacheFactory.createCache();
    }
}
