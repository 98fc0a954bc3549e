/*
 * Supplies the TagHandlerSelector, built from five readers: the PanasonicReader, the AmsDevice,
 * the TunnelEepromDevice, the NfcMpDevice and the DesfireReader. Each get() resolves all five
 * providers in that order, and create passes them to a new selector in the same order. A new
 * selector is built on every get(), so state kept in one selector is not seen through another.
 */
package app.modules;

import ams.AmsDevice;
import app.desfire.DesfireReader;
import app.gateway.NfcMpDevice;
import mp.tunnel.TagHandlerSelector;
import nfc.eeprom.TunnelEepromDevice;
import panasonic.PanasonicReader;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TagHandlerModule implements Factory<TagHandlerSelector> {
    private final AppModule module;
    private final Provider<PanasonicReader> panasonicReader;
    private final Provider<AmsDevice> amsDevice;
    private final Provider<TunnelEepromDevice> eepromDevice;
    private final Provider<NfcMpDevice> nfcMpDevice;
    private final Provider<DesfireReader> desfireReader;

    private TagHandlerModule(AppModule module, Provider<PanasonicReader> panasonicReader, Provider<AmsDevice> amsDevice, Provider<TunnelEepromDevice> eepromDevice, Provider<NfcMpDevice> nfcMpDevice, Provider<DesfireReader> desfireReader) {
        this.module = module;
        this.panasonicReader = panasonicReader;
        this.amsDevice = amsDevice;
        this.eepromDevice = eepromDevice;
        this.nfcMpDevice = nfcMpDevice;
        this.desfireReader = desfireReader;
    }

    public static TagHandlerModule provide(AppModule module, Provider<PanasonicReader> panasonicReader, Provider<AmsDevice> amsDevice, Provider<TunnelEepromDevice> eepromDevice, Provider<NfcMpDevice> nfcMpDevice, Provider<DesfireReader> desfireReader) {
        return new TagHandlerModule(module, panasonicReader, amsDevice, eepromDevice, nfcMpDevice, desfireReader);
    }

    @Override
    public TagHandlerSelector get() {
        // All five readers are fetched before the selector exists, so getting a selector always
        // obtains every reader, even ones a given tag never uses.
        return create(module, panasonicReader.get(), amsDevice.get(), eepromDevice.get(), nfcMpDevice.get(), desfireReader.get());
    }

    public static TagHandlerSelector create(AppModule module, PanasonicReader panasonicReader, AmsDevice amsDevice, TunnelEepromDevice eepromDevice, NfcMpDevice nfcMpDevice, DesfireReader desfireReader) {
        return new TagHandlerSelector(panasonicReader, amsDevice, eepromDevice, nfcMpDevice, desfireReader);
    }
}
