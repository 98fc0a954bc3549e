/*
 * Null-object channel for tags that cannot be used. All read, write and command methods throw
 * UnsupportedTagException, connect does nothing, and getTag and getMpState return null. Because
 * the exception is an IOException, callers handle it like any other I/O failure. For example,
 * probeDevice reports a failing readTlvs as TRY_AGAIN.
 */
package mp.tunnel;

import ch.evvarix.nfcapp.devcom.impl.MpOperation;

import java.util.List;

import device.DeviceVersion;
import eeprom.EepromData;

public class UnsupportedTagChannel implements MpReaderWriter {
    @Override
    public DeviceVersion readDeviceInfo() throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to read from unsupported tag.");
    }

    @Override
    public List<Response> executeRequests(List<MpRequest> requests, MpMode errorHandling) throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to communicate with unsupported tag.");
    }

    @Override
    public void writeEeprom(EepromData eepromData, EepromData mirroredEepromData) throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to write to unsupported tag.");
    }

    @Override
    public PowerMode readTlvs() throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to read from unsupported tag.");
    }

    /**
     * Intentionally empty: nothing is opened, and the tag argument is ignored.
     */
    @Override
    public void connect(NfcTag tag) {

    }

    @Override
    public NfcTag getTag() {
        // Because connect keeps nothing, there is never a tag to return.
        return null;
    }

    @Override
    public Response executeMpCommand(MpOperation operation, byte[] data, MpMode errorHandling) throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to communicate with unsupported tag.");
    }

    @Override
    public EepromData readEeprom() throws UnsupportedTagException {
        throw new UnsupportedTagException("Impossible to read from unsupported tag.");
    }


    @Override
    public ChipType getMpState() {
        // There is no chip, so there is no chip type.
        return null;
    }
}
