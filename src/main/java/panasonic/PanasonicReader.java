/*
 * Runs MP tunnel traffic and memory access over an NFC tag using PanasonicCommand. connect must
 * come first: it stores the tag that sendCommand checks for and selects the EF file. transmit
 * writes an MP command into the tunnel and pauses 150 ms. readAnswer then fetches the reply frame,
 * following delayed answers until a final answer or an error. Retries are layered: sendCommand
 * repeats on NO_RESPONSE_FROM_HOST, transmit clears the tunnel once on HOST_ERROR, and
 * executeMpCommand clears a pending answer once before resending.
 */
package panasonic;

import ch.evvarix.nfcapp.devcom.impl.MpOperation;
import ch.ergon.android.util.AppLog;
import ch.ergon.android.util.ByteUtils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import mp.tunnel.ChipType;
import mp.tunnel.Crc32Util;
import mp.tunnel.MpBusException;
import mp.tunnel.MpMessageType;
import mp.tunnel.MpMode;
import mp.tunnel.MpProtocolException;
import mp.tunnel.MpReaderWriter;
import mp.tunnel.MpRequest;
import mp.tunnel.MpTunnelResponsesException;
import mp.tunnel.MpTunnel;
import mp.tunnel.MpTunnelException;
import mp.tunnel.NfcTag;
import mp.tunnel.PowerMode;
import mp.tunnel.Response;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import device.DeviceVersion;
import eeprom.EepromData;

public class PanasonicReader implements MpReaderWriter {
    private static final AppLog.TagLogger log = new AppLog.TagLogger(PanasonicReader.class);
    /**
     * Pause in milliseconds between writing into the tunnel and reading the answer back.
     */
    private static final int TIME_BETWEEN_PANASONIC_COMMANDS_MS = 150;

    private final MpTunnel transport;
    /**
     * Null until connect is called.
     */
    private NfcTag tag;

    public PanasonicReader(MpTunnel transport) {
        this.transport = transport;
    }

    /**
     * Asks the device to resend its last MP answer, waits, then reads it. The returned tunnel
     * payload still begins with its two-byte length prefix.
     */
    private byte[] fetchDelayedAnswer() throws PanasonicProtocolException {
        sendCommand(PanasonicCommand.getLastMpAnswer());
        Uninterruptibles.sleepUninterruptibly(TIME_BETWEEN_PANASONIC_COMMANDS_MS, TimeUnit.MILLISECONDS);

        return sendCommand(PanasonicCommand.FETCH_MP_ANSWER);
    }

    /**
     * Sends up to three times with no pause between attempts. OK returns the payload, which may be
     * null. NO_RESPONSE_FROM_HOST tries again, and any other known status throws with that status.
     * After a third NO_RESPONSE_FROM_HOST it throws with that status.
     */
    private byte[] sendCommand(PanasonicCommand command) throws PanasonicProtocolException {
        Preconditions.checkState(tag != null, "No nfc tag has been set");

        log.debug("Invoking %s", command);

        for (int i = 1; i <= 3; i++) {
            PanasonicCommand.CommandResponse resp = command.send(tag);

            if (resp.status == StatusWord.OK) {
                log.debug("Success.");
                return resp.payload;
            } else if (resp.status == StatusWord.NO_RESPONSE_FROM_HOST) {
                log.debug("Failed with %s. Repeating %d/%d.", resp.status, i, 3);
            } else {
                log.debug("Failed with: %s.", resp.status);
                throw new PanasonicProtocolException(resp.status);
            }
        }

        log.debug("Too many retrials, aborting.");
        throw new PanasonicProtocolException(StatusWord.NO_RESPONSE_FROM_HOST);
    }

    /**
     * Loops because each delayed answer brings a new frame that may itself be delayed. It ends
     * only by returning a parsed MP_ANSWER or by throwing. For PROTOCOL_ERROR, the bus error code
     * is the value MpMessageType.readLength reads.
     */
    private Response readAnswer() throws MpProtocolException, MpBusException, PanasonicProtocolException {

        byte[] MpFrame = sendCommand(PanasonicCommand.FETCH_MP_ANSWER);
        MpMessageType frameType = MpMessageType.fromFrame(MpFrame);
        log.debug("Got answer. Type = %s", frameType);

        while (true) {
            switch (frameType) {
                case MP_ANSWER:
                    return MpMessageType.parseAnswer(MpFrame);
                case MP_ANSWER_ERROR:
                    throw MpProtocolException.fromCode(MpMessageType.readStatusCode(MpFrame));
                case MP_ANSWER_DELAYED:
                    MpFrame = fetchDelayedAnswer();
                    frameType = MpMessageType.fromFrame(MpFrame);
                    log.debug("Got answer. Type = %s", frameType);
                    break; // loop
                case PROTOCOL_ERROR:
                    throw MpBusException.fromErrorCode(MpMessageType.readLength(MpFrame));
                default:
                    throw MpBusException.fromUnsupportedAnswerType(frameType);
            } // switch
        }

    }

    /**
     * The payload of the write's own reply is discarded, and the answer comes from readAnswer
     * after the pause. On HOST_ERROR it does one tunnel read to clear the tunnel and writes once
     * more. A second failure propagates.
     */
    private Response transmit(PanasonicCommand command) throws MpProtocolException, MpBusException, PanasonicProtocolException, MpTunnelException {

        try {
            sendCommand(command);
        } catch (PanasonicProtocolException e) {
            if (e.getStatus() == StatusWord.HOST_ERROR) {

                log.debug("Received %s. Inconsistent tunnel state? Invoking extra TUNNEL_READ to clear tunnel state.",
                        StatusWord.HOST_ERROR);
                sendCommand(PanasonicCommand.FETCH_MP_ANSWER);
                log.debug("Tunnel cleared, retry %s", command);
                sendCommand(command);
            } else {
                throw e;
            }
        }

        Uninterruptibles.sleepUninterruptibly(TIME_BETWEEN_PANASONIC_COMMANDS_MS, TimeUnit.MILLISECONDS);
        return readAnswer();
    }

    @Override
    public ChipType getMpState() {
        return ChipType.PANASONIC;
    }

    @Override
    public void connect(NfcTag nfcTag) throws PanasonicProtocolException {
        this.tag = nfcTag;
        // The tag is stored before the select so that sendCommand's state check passes. If the
        // select throws, the tag stays set.
        tag.setTimeout(500);
        sendCommand(PanasonicCommand.getSelectEfFile());
    }

    @Override
    public NfcTag getTag() {
        return tag;
    }

    @Override
    public EepromData readEeprom() throws PanasonicProtocolException {
        // Requests 119 bytes by memory read and checks them with Crc32Util.verifyCrc before
        // building EepromData.
        byte[] data = sendCommand(PanasonicCommand.readMemory(119));
        Crc32Util.verifyCrc(data, 0, 4, 118);
        return new EepromData(data, 52);
    }

    @Override
    public void writeEeprom(EepromData orig, EepromData current) throws PanasonicProtocolException {
        byte[] data = current.getData();
        // The CRC goes into the array from current.getData, using the same arguments readEeprom
        // verifies with. That array is what gets written.
        Crc32Util.writeCrc(data, 0, 4, 118);
        sendCommand(PanasonicCommand.writeMemory(data));
    }

    @Override
    public DeviceVersion readDeviceInfo() throws PanasonicProtocolException {
        // Reads bytes 0 and 1 as unsigned ints and bytes 2 to 3 as an unsigned 16-bit value. A
        // reply shorter than four bytes makes ByteBuffer throw IndexOutOfBoundsException.
        ByteBuffer v = ByteBuffer.wrap(sendCommand(PanasonicCommand.getReadVersion()));
        return new DeviceVersion(ByteUtils.byteToUnsignedInt(v.get(0)), ByteUtils.byteToUnsignedInt(v.get(1)),
                ByteUtils.shortToUnsignedInt(v.getShort(2)));
    }

    @Override
    public PowerMode readTlvs() {
        // Probes the device with an invalid MP command; bus error code 4 means VERSION_1
        PanasonicCommand cmd = PanasonicCommand.invalidMpCommand();
        // Stops at the first of up to ten attempts that yields a bus error with code 4. A normal
        // answer, any other exception or any other code leaves UNPOWERED and tries again.
        PowerMode powerMode = PowerMode.UNPOWERED;

        for (int i = 0; i < 10 && powerMode == PowerMode.UNPOWERED; i++) {
            try {
                transmit(cmd);
            } catch (MpTunnelException | PanasonicProtocolException | MpProtocolException e) {
            } catch (MpBusException e) {
                if (e.getErrorCode() == 4) {
                    powerMode = PowerMode.VERSION_1;
                }
            }
        }
        return powerMode;
    }


    @Override
    public List<Response> executeRequests(List<MpRequest> requests, MpMode mode) throws MpTunnelResponsesException {
      // Hands the whole batch, together with this reader, to the MpTunnel.
      return transport.sendRequests(requests, mode, this);
    }

    @Override
    public Response executeMpCommand(MpOperation op, byte[] data, MpMode mode)
            throws MpProtocolException, MpBusException, PanasonicProtocolException, MpTunnelException {
        // If transmit reports a pending answer, fetchDelayedAnswer fetches and discards it. The
        // command is then transmitted once more, and a second pending error is not caught.
        PanasonicCommand command = PanasonicCommand.mpCommand(op, data);

        try {
            return transmit(command);
        } catch (MpBusException.PendingAnswerException e) {
            log.debug("Acme NFC protocol error: answer still pending, must clear before sending new command.");
        }

        fetchDelayedAnswer();
        log.debug("Pending answer cleared, retry %s", command);
        return transmit(command);
    }


}
