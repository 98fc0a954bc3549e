/*
 * Wraps an Android IsoDep handle as an NfcTag, turning platform exceptions into the tunnel
 * exception types or into logged fallbacks. connect must succeed before transceive, which refuses
 * to run on a disconnected tag. transceive retries transient I/O errors, but stops at once when
 * the tag is lost. After a failed exchange it closes the tag and throws MpTunnelFailureException,
 * so the caller has to reconnect before sending again.
 */
package mp.tunnel;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ch.ergon.android.util.AppLog;
import lombok.SneakyThrows;

public class IsoDepTagConnection implements NfcTag {
    private static final AppLog.TagLogger LOG = new AppLog.TagLogger(IsoDepTagConnection.class);
    private final String tagId;
    private final IsoDep isoDep;

    public IsoDepTagConnection(final IsoDep isoDep, final String tagId) {
        this.tagId = tagId;
        this.isoDep = isoDep;
    }

    @Override
    public boolean isConnected() {
        try {
            // A runtime exception from the platform is logged and reported as not connected, so
            // callers see false instead of a crash.
            return this.isoDep.isConnected();
        } catch (final RuntimeException e) {
            LOG.warn("Exception caught on calling isConnected on tag: %s", e);
            return false;
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        try {
            this.isoDep.close();
            // The IsoDep hashCode is logged to tell handles apart across log lines.
            LOG.debug("NFC tag %s: Closed ", this.isoDep.hashCode());
        } catch (final IOException e) {
            // @SneakyThrows lets this checked exception escape close(), even though close()
            // declares no checked exception.
            throw new MpTunnelException(e);
        } catch (final RuntimeException e) {
            LOG.warn("Exception caught on closing tag: %s", e);
        }
    }

    @Override
    @SneakyThrows
    public byte[] transceive(final byte[] cmd) {

        LOG.debug("NFC tag %s: transceive cmd: " + BaseEncoding.base16().encode(cmd), this.isoDep.hashCode());
        // Sending on a disconnected tag fails at once, without entering the retry loop and without
        // closing the tag.
        if (!isConnected()) {
            throw new MpTunnelFailureException("Tag is not connected");
        }
        Exception lastException = null;
        // Makes at most five attempts. TagLostException or SecurityException ends the loop at
        // once. IOException or IllegalArgumentException is logged, and the loop waits 10 ms before
        // the next attempt. Any other runtime exception is retried at once without logging. For
        // example, three IOExceptions followed by a success return the fourth attempt's result
        // after about 30 ms of waiting.
        for (int i = 0; i < 5; i++) {
            try {
                final byte[] result = this.isoDep.transceive(cmd);
                LOG.debug("NFC tag %s: Transceive res: " + BaseEncoding.base16().encode(result), this.isoDep.hashCode());
                return result;
            } catch (final TagLostException | SecurityException e) {
                lastException = e;
                LOG.debug("NFC tag %s: Tag lost", this.isoDep.hashCode());
                break;
            } catch (final IOException | IllegalArgumentException e) {
                lastException = e;
                LOG.errorWithThrowable(lastException, String.format("NFC tag %s: Error communication attempt %s/%s", this.isoDep.hashCode(), i + 1, 5));
                Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
            } catch (final RuntimeException e) {
                lastException = e;
            }
        }

        // Reached after five failures or a lost tag: the tag is closed before throwing. If close
        // itself throws MpTunnelException, that exception replaces the failure exception.
        close();
        throw new MpTunnelFailureException(
                String.format("Could not send command %s to tag", Arrays.toString(cmd)),
                lastException);
    }

    @Override
    public void setTimeout(final int timeout) {
        try {
            // A failure to set the timeout is only logged, so the previous timeout stays in
            // effect.
            this.isoDep.setTimeout(timeout);
        } catch (final RuntimeException e) {
            LOG.warn("Exception caught on setting timeout: %s", e);
        }
    }

    @Override
    public void connect() throws MpTunnelException {
        try {
            LOG.debug("NFC tag %s: Connecting", this.isoDep.hashCode());
            this.isoDep.connect();
        } catch (final IOException | RuntimeException e) {
            // Both checked and runtime failures from the platform connect are wrapped in the same
            // checked tunnel exception.
            throw new MpTunnelException(e);
        }
    }

    @Override
    public String getTagId() {
        return this.tagId;
    }
}
