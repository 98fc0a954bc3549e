/*
 * Dagger factory that builds an MpCommunicator from an encoder, a login provider and connection
 * settings. Every get() creates a new instance from fresh provider values.
 */
package mp.tunnel;

import app.connection.ConnectionSettings;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProtocolFactory implements Factory<MpCommunicator> {

    private final Provider<PropertyEncoder> encoderProvider;
    private final Provider<MpLoginProvider> sessionProvider;
    private final Provider<ConnectionSettings> timerProvider;

    public ProtocolFactory(Provider<PropertyEncoder> encoderProvider, Provider<MpLoginProvider> sessionProvider, Provider<ConnectionSettings> timerProvider) {
        this.encoderProvider = encoderProvider;
        this.sessionProvider = sessionProvider;
        this.timerProvider = timerProvider;
    }

    public static ProtocolFactory of(Provider<PropertyEncoder> encoder, Provider<MpLoginProvider> session, Provider<ConnectionSettings> timer) {
        return new ProtocolFactory(encoder, session, timer);
    }

    public static MpCommunicator create(PropertyEncoder encoder, MpLoginProvider session, ConnectionSettings timer) {
        return new MpCommunicator(encoder, session, timer);
    }

    @Override
    public MpCommunicator get() {
        // Nothing is cached, so each call yields a separate MpCommunicator.
        return create(encoderProvider.get(), sessionProvider.get(), timerProvider.get());
    }
}
