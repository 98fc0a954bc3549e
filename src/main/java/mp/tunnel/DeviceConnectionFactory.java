/*
 * Dagger factory that builds DeviceConnection instances from three providers. The static create
 * and of methods allow construction without a factory instance or from given providers.
 */
package mp.tunnel;

import app.connection.ConnectionSettings;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceConnectionFactory implements Factory<DeviceConnection> {

    private final Provider<TagHandlerSelector> channelProvider;
    private final Provider<MpCommunicator> protocolProvider;
    private final Provider<ConnectionSettings> timerProvider;

    public DeviceConnectionFactory(Provider<TagHandlerSelector> channelProvider, Provider<MpCommunicator> protocolProvider, Provider<ConnectionSettings> timerProvider) {
        this.channelProvider = channelProvider;
        this.protocolProvider = protocolProvider;
        this.timerProvider = timerProvider;
    }

    public static DeviceConnectionFactory of(Provider<TagHandlerSelector> channel, Provider<MpCommunicator> protocol, Provider<ConnectionSettings> timer) {
        return new DeviceConnectionFactory(channel, protocol, timer);
    }

    public static DeviceConnection create(TagHandlerSelector channel, MpCommunicator protocol, ConnectionSettings timer) {
        return new DeviceConnection(channel, protocol, timer);
    }

    @Override
    public DeviceConnection get() {
        // Each get() pulls fresh values from all three providers and builds a new
        // DeviceConnection. Nothing is cached, so scoping is left to the providers.
        return create(channelProvider.get(), protocolProvider.get(), timerProvider.get());
    }
}
