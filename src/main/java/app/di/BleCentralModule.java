/*
 * Dagger factory for the BLE central controller. get and create return
 * BLECentralControllerImpl.getInstance(), so callers receive whatever that static accessor hands
 * out instead of a newly constructed controller.
 */
package app.di;

import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import dagger.internal.Factory;

public final class BleCentralModule implements Factory<BLECentralController> {
    private final DisplayModule module;

    private BleCentralModule(DisplayModule module) {
        this.module = module;
    }

    public static BleCentralModule provide(DisplayModule module) {
        return new BleCentralModule(module);
    }

    @Override
    public BLECentralController get() {
        return create(module);
    }

    public static BLECentralController create(DisplayModule module) {
        return BLECentralControllerImpl.getInstance();
    }
}
