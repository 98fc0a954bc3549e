package app.desfire;

import androidx.annotation.NonNull;

import ch.evvarix.nfcapp.devcom.impl.MpOperation;
import ch.ergon.android.util.AppLog;

import mp.tunnel.ChipType;
import mp.tunnel.MpMode;
import mp.tunnel.MpRequest;
import mp.tunnel.MpTunnel;
import mp.tunnel.MpTunnelException;
import mp.tunnel.MpReaderWriter;
import mp.tunnel.NfcTag;
import mp.tunnel.PowerMode;
import mp.tunnel.Response;

import java.io.IOException;
import java.util.List;

import device.DeviceVersion;
import eeprom.EepromData;

/**
 * reads from desfire card.
 */
public class DesfireReader implements MpReaderWriter {

    private static final AppLog.TagLogger logger = new AppLog.TagLogger(DesfireReader.class);

    /**
     * 24 zero bytes. The array is shared and mutable, so element writes affect every user.
     */
    private static final byte[] ZERO_BUFFER = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private final MpTunnel tunnel;
    private NfcTag tag;
    /**
     * Stays null until connect() finds the application. It is set back to null when selection
     * fails.
     */
    private DesfireCard card = null;


    public DesfireReader(MpTunnel tunnel) {
        this.tunnel = tunnel;
    }

    /**
     * Each call replaces the card wrapper for the new tag.
     */
    private void setConnection(NfcTag tag) {
        card = new DesfireCard(tag);
    }

    @Override
    public DeviceVersion readDeviceInfo() throws IOException {
        if (card == null) {
            throw new IOException("Not initialized");
        }
        return card.readCardInfo();
    }

    @Override
    public List<Response> executeRequests(@NonNull List<MpRequest> requests, MpMode mode)
            throws MpTunnelException {
        // Passes this reader to the tunnel, which runs the requests through it.
        return tunnel.sendRequests(requests, mode, this);
    }

    @Override
    public Response executeMpCommand(MpOperation command, @NonNull byte[] cmdBuffer, MpMode mode) {
        // Always throws, because this reader offers no command path.
        throw new RuntimeException("unsupported function");
    }

    @NonNull
    @Override
    public EepromData readEeprom() throws IOException {
        if (card == null) {
            throw new IOException("Not initialized");
        }
        if (!card.isConnected()) {
            throw new IOException("Not connected");
        } else {
            byte[] eepromData = card.readAll();
            return new EepromData(eepromData);
        }
    }

    @Override
    public void writeEeprom(EepromData original, EepromData modified) throws IOException {
        if (card != null && card.isConnected())
            card.writeAll(modified.getData());
    }

    @NonNull
    @Override
    public PowerMode readTlvs() {
        // Always returns the same value whatever the card holds.
        return PowerMode.UNPOWERED;
    }

    @NonNull
    @Override
    public ChipType getMpState() {
        return ChipType.NXP_DESFIRE;
    }

    @Override
    public void connect(NfcTag tag) {
        this.tag = tag;
        // check whether the card holds the application
        try {
            setConnection(tag);
            if (!card.selectApplication()) {
                card = null;
            }
        }
        catch (Exception e) {
            logger.error("Error selecting mfh applications",e);
        }
    }
    @Override
    public NfcTag getTag() {
        return tag;
    }

}
