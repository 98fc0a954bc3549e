/*
 * Chooses which MpReaderWriter handles a tag, based on the tag's connection class and a type
 * number parsed from the first two hex digits of its id. select stores the choice in a mutable
 * field, and get returns it until the next select (null before the first one). IsoDep tags go to
 * mifareHandler for type 4 and to nfcHandler otherwise. NfcA tags go to isoDepHandler for type 4
 * and to fallbackHandler for 0x3F. ConnectedNfcTag goes to sessionHandler. Every other case,
 * including NfcTag.NULL_TAG, gets a new UnsupportedTagChannel.
 */
package mp.tunnel;

import ams.AmsDevice;
import app.desfire.DesfireReader;
import app.gateway.ConnectedNfcTag;
import app.gateway.NfcMpDevice;
import nfc.eeprom.TunnelEepromDevice;
import panasonic.PanasonicReader;
import java.util.function.Supplier;

public class TagHandlerSelector implements Supplier<MpReaderWriter> {
    private final PanasonicReader nfcHandler;
    private final AmsDevice fallbackHandler;
    private final TunnelEepromDevice isoDepHandler;
    private final NfcMpDevice sessionHandler;
    private final DesfireReader mifareHandler;

    /**
     * Shared by select and get without synchronization; it stays null until select has run.
     */
    private MpReaderWriter current;

    public TagHandlerSelector(final PanasonicReader nfcHandler,
                              final AmsDevice fallbackHandler,
                              final TunnelEepromDevice isoDepHandler,
                              final NfcMpDevice sessionHandler,
                              final DesfireReader mifareHandler) {
        this.nfcHandler = nfcHandler;
        this.fallbackHandler = fallbackHandler;
        this.isoDepHandler = isoDepHandler;
        this.sessionHandler = sessionHandler;
        this.mifareHandler = mifareHandler;
    }

    /**
     * An id "04A1…" gives 4 and "3F…" gives 63. A null id, an id shorter than two characters or a
     * non-hex prefix gives -1, which matches no special case.
     */
    private int readTagType(final NfcTag tag) {
        try {
            return Integer.parseInt(tag.getTagId().substring(0, 2), 16);
        } catch (final NullPointerException | IndexOutOfBoundsException | NumberFormatException ignored) {
            // tag was not recognized
        }
        return -1;
    }

    @Override
    public MpReaderWriter get() {
        return this.current;
    }

    public void select(final NfcTag tag) {
        final int tagType = readTagType(tag);
        if (tag instanceof IsoDepTagConnection) {
            // For IsoDep, type 4 is the only special case; every other value, including -1, falls
            // through to nfcHandler.
            if (tagType != 4) {
                this.current = this.nfcHandler;
            } else {
                this.current = this.mifareHandler;
            }
        } else if (tag instanceof NfcATagConnection) {
            switch (tagType) {
                case 4:
                    this.current = this.isoDepHandler;
                    break;
                case 0x3F:
                    this.current = this.fallbackHandler;
                    break;
                default:
                    // An unrecognised NfcA type gets a new unsupported channel on every select
                    // rather than a shared instance.
                    this.current = new UnsupportedTagChannel();
                    break;
            }
        } else if (tag instanceof ConnectedNfcTag) {
            this.current = this.sessionHandler;
        } else {
            this.current = new UnsupportedTagChannel();
        }
    }
}
