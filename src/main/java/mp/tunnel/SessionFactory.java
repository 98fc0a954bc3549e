/*
 * Dagger factory that creates a new MpLoginProvider from a CodeRegistry and connection settings on
 * every get(). The static helpers allow direct construction.
 */
package mp.tunnel;

import app.connection.ConnectionSettings;
import dagger.internal.Factory;
import dagger.internal.Provider;
import app.codes.CodeRegistry;

public final class SessionFactory implements Factory<MpLoginProvider> {

    private final Provider<CodeRegistry> transportProvider;
    private final Provider<ConnectionSettings> timerProvider;

    public SessionFactory(Provider<CodeRegistry> transportProvider, Provider<ConnectionSettings> timerProvider) {
        this.transportProvider = transportProvider;
        this.timerProvider = timerProvider;
    }

    public static SessionFactory of(Provider<CodeRegistry> transportProvider, Provider<ConnectionSettings> timerProvider) {
        return new SessionFactory(transportProvider, timerProvider);
    }

    public static MpLoginProvider create(CodeRegistry transport, ConnectionSettings timer) {
        return new MpLoginProvider(transport, timer);
    }

    @Override
    public MpLoginProvider get() {
        return create(transportProvider.get(), timerProvider.get());
    }
}
