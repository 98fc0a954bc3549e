/*
 * Supplies the DeviceAccessor as the MpDeviceAccessor from its provider, which create returns
 * unchanged. Each get() asks the provider again, so the accessor lives as long as that provider
 * keeps it.
 */
package app.modules;

import app.connection.DeviceAccessor;
import mp.tunnel.MpDeviceAccessor;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceAccessorModule implements Factory<DeviceAccessor> {
    private final AppModule module;
    private final Provider<MpDeviceAccessor> mpTransferService;

    private DeviceAccessorModule(AppModule module, Provider<MpDeviceAccessor> mpTransferService) {
        this.module = module;
        this.mpTransferService = mpTransferService;
    }

    public static DeviceAccessorModule provide(AppModule module, Provider<MpDeviceAccessor> mpTransferService) {
        return new DeviceAccessorModule(module, mpTransferService);
    }

    @Override
    public DeviceAccessor get() {
        return create(module, mpTransferService.get());
    }

    public static DeviceAccessor create(AppModule module, MpDeviceAccessor mpTransferService) {
        // MpDeviceAccessor is itself a DeviceAccessor, so no wrapper is needed.
        return mpTransferService;
    }
}
