/*
 * Works out the state of the device behind the current NFC channel (offline, open or locked) and
 * reads its serial number over the MP bus. getStatus is the entry point. It defers to the
 * channel's own checkStatus when the channel is a StatusProvider, and otherwise runs probeDevice.
 * probeDevice reads the power mode first, then uses readSerialNumber as a bus-access test and
 * readCertificate for extra device info. Every bus access goes through the same pattern: the codec
 * builds the requests, the channel runs them in FAIL mode, and the codec turns the responses into
 * data.
 */
package mp.tunnel;

import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException;

import app.connection.ConnectionSettings;
import app.connection.DeviceException;
import ch.evvarix.nfcapp.model.raw.SerialNumber;
import ch.ergon.android.util.ByteUtils;
import ch.ergon.android.util.ExceptionUtils;
import ch.ergon.android.util.AppLog.TagLogger;

import info.DeviceInfo;
import info.DeviceInfoParser;

import java.io.IOException;

import static app.connection.DeviceException.Remedy.BLE_COMMUNICATION_ERROR;
import static app.connection.DeviceException.Remedy.TRY_AGAIN;
import static app.connection.DeviceException.Remedy.UNSUPPORTED_TAG;
import static mp.tunnel.LockState.LOCKED;
import static mp.tunnel.LockState.OFFLINE;
import static mp.tunnel.LockState.OPEN;
import static mp.tunnel.MpMode.FAIL;
import static mp.tunnel.PowerMode.UNPOWERED;

/**
 * Provides access to device communication and serial number.
 * Depending on the device, this class queries {@link StatusProvider#checkStatus()} or invokes its own heuristics to determine the device state.
 */
public class DeviceConnection {

    private static final TagLogger log = new TagLogger(DeviceConnection.class);

    /**
     * Number of serial-number reads probeDevice attempts before it reports OFFLINE. The last
     * failed attempt is not logged as a retry.
     */
    private static final int MAX_UNLOCK_RETRIES = 10;

    private final MpCommunicator frameCodec;
    private final ConnectionSettings sessionState;
    private final TagHandlerSelector channelProvider;

    /**
     * @param channelProvider Provides the current communication channel.
     * @param frameCodec      Builds the MP requests and processes their responses.
     * @param sessionState    The NFC settings, used here to check for simulation mode.
     */
    public DeviceConnection(TagHandlerSelector channelProvider, MpCommunicator frameCodec, ConnectionSettings sessionState) {
        this.channelProvider = channelProvider;
        this.frameCodec = frameCodec;
        this.sessionState = sessionState;
    }

    /**
     * Returns the underlying {@link MpReaderWriter}.
     */
    public MpReaderWriter getChannel() {
        // The channel is looked up from the selector on every call and never held in a field, so
        // each method uses whatever the selector returns at that moment.
        return channelProvider.get();
    }

    /**
     * Reads the serial number from the device.
     */
    public SerialNumber readSerialNumber() throws MpResponseException, IOException {
        // The same request list goes to the channel and then to processResponses, whose data
        // becomes the SerialNumber. Failures surface as IOException or MpResponseException, which
        // probeDevice sorts into outcomes.
        final var requests = frameCodec.createSerialNumberRequests();
        final var responses = channelProvider.get().executeRequests(requests, FAIL);
        final var data = frameCodec.processResponses(requests, responses).getData();
        return new SerialNumber(data);
    }

    /**
     * Heuristic state check for channels that are not a StatusProvider. The order is: power mode,
     * simulation shortcut, then up to MAX_UNLOCK_RETRIES serial reads.
     */
    private DeviceStatus probeDevice() throws DeviceException {
        final PowerMode protocolVersion;
        try {
            protocolVersion = channelProvider.get().readTlvs();
        } catch (IOException e) {
            // A failed version read counts as transient (TRY_AGAIN), while a null result counts as
            // an unsupported tag.
            throw new DeviceException("Error while querying NFC protocol version", e, TRY_AGAIN);
        }
        if (protocolVersion == null) {
            throw new DeviceException("NfcProtocolVersion undefined", UNSUPPORTED_TAG);
        }

        // An unpowered device is reported OFFLINE without touching the MP bus.
        if (protocolVersion == UNPOWERED) {
            return new DeviceStatus(OFFLINE, protocolVersion);
        }

        // In simulation the result is OPEN with no serial number or device info.
        if (sessionState.isSimulation()) {
            return new DeviceStatus(OPEN, protocolVersion);
        }


        log.debug("Testing MP-Bus access by reading SerialNumber...");

        for (int i = 1; i <= MAX_UNLOCK_RETRIES; i++) {
            try {
                final var serialNumber = readSerialNumber();

                log.debug("MP-Bus is available.");
                // A failure in readCertificate does not fail the probe: it yields null, which
                // DeviceStatus stores as an absent Optional.
                return new DeviceStatus(OPEN, protocolVersion, serialNumber, readCertificate());

            } catch (IOException | MpResponseException e) {
                final var cause = e.getCause();

                // This is checked before the BLE cause, so a tunnel failure wins when both appear.
                // It always ends the loop with TRY_AGAIN, with no retry.
                final var trioError = ExceptionUtils.findCause(e, MpTunnelFailureException.class);
                if (trioError != null) {
                    throw new DeviceException(trioError, TRY_AGAIN);
                } else if (cause instanceof BLECommunicationException) {
                    throw new DeviceException(e, BLE_COMMUNICATION_ERROR);
                } else {
                    final var error = ExceptionUtils.findCause(e, MpBusException.class);
                    // error code 6: the MP-Bus is locked by the device
                    if (error != null && error.getErrorCode() == 6) {
                        log.debug(String.format("MpBus is available, but locked by device. (%s)", error.getMessage()));
                        return new DeviceStatus(LOCKED, protocolVersion);
                    } else {
                        // For example, if attempts 1 to 3 fail with some other MpBusException and
                        // attempt 4 succeeds, three retry messages are logged and OPEN is
                        // returned. If all 10 fail, attempt 10 logs nothing and the loop exits.
                        if (i < MAX_UNLOCK_RETRIES) {
                            final String errorMessage = cause == null ? e.getMessage() : cause.getMessage();
                            log.debug("MpBusException received, retry %d/%d. (%s)", i, MAX_UNLOCK_RETRIES, errorMessage);
                        }
                    }
                }
            }
        }

        // If all trials fail, we assume that the device is offline.
        log.debug("%d trials to access MP tunnel failed. Assuming device is offline.", MAX_UNLOCK_RETRIES);
        return new DeviceStatus(OFFLINE, protocolVersion);
    }

    /**
     * Returns null on any IOException or MpResponseException, so a missing certificate never
     * breaks the OPEN result.
     */
    private DeviceInfo readCertificate() {
        try {
            final var requests = frameCodec.createFirmwareRequests();
            final var responses = channelProvider.get().executeRequests(requests, FAIL);
            final var data = frameCodec.processResponses(requests, responses).getData();
            return DeviceInfoParser.INSTANCE.parse(ByteUtils.toUnsignedList(data));
        } catch (IOException | MpResponseException e) {
            return null;
        }
    }

    /**
     * The channel is fetched once, so the instanceof test and the cast apply to the same object.
     * The BLE catch must come before the IOException catch so that BLE failures map to
     * BLE_COMMUNICATION_ERROR.
     */
    public DeviceStatus getStatus() throws DeviceException {
        final var channel = getChannel();
        if (channel instanceof StatusProvider) {
            try {
                return ((StatusProvider) channel).checkStatus();
            } catch (BLECommunicationException e) {
                throw new DeviceException(e, BLE_COMMUNICATION_ERROR);
            } catch (IOException e) {
                log.debug("Error while checking MP tunnel state: %s", e);
                throw new DeviceException(e, TRY_AGAIN);
            }
        } else {
            return probeDevice();
        }
    }
}
