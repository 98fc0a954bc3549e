/*
 * Wraps an Android NfcA handle as an NfcTag. Unlike the IsoDep wrapper, transceive makes a single
 * attempt and leaves the tag open on failure. A lost tag or a runtime failure becomes
 * MpTunnelFailureException, and any other I/O error becomes MpTunnelException. connect must
 * succeed before transceive.
 */
package mp.tunnel;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import com.google.common.io.BaseEncoding;

import java.io.IOException;

import ch.ergon.android.util.AppLog;
import lombok.SneakyThrows;

public class NfcATagConnection implements NfcTag {
    private static final AppLog.TagLogger LOG = new AppLog.TagLogger(NfcATagConnection.class);
    private final String tagId;
    private final NfcA nfcA;

    public NfcATagConnection(final NfcA nfcA, final String tagId) {
        this.tagId = tagId;
        this.nfcA = nfcA;
    }

    @Override
    public boolean isConnected() {
        try {
            // A runtime exception from the platform is swallowed silently and read as not
            // connected.
            return this.nfcA.isConnected();
        } catch (final RuntimeException e) {
            return false;
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        try {
            this.nfcA.close();
        } catch (final IOException e) {
            // @SneakyThrows lets this checked exception escape a close() that declares none.
            throw new MpTunnelException(e);
        } catch (final RuntimeException e) {
            LOG.warn("Exception caught on closing tag: %s", e);
        }
    }

    @Override
    @SneakyThrows
    public byte[] transceive(final byte[] cmd) {
        if (!isConnected()) {
            LOG.debug("Call to transceive on disconnected tag -> throwing %s", MpTunnelFailureException.class.getSimpleName());
            throw new MpTunnelFailureException("Tag is not connected");
        }

        // TagLostException is a subclass of IOException, so its catch has to come before the
        // IOException catch. Otherwise a lost tag would surface as a general MpTunnelException.
        try {
            LOG.debug("transceive cmd: " + BaseEncoding.base16().encode(cmd));
            final byte[] result = this.nfcA.transceive(cmd);
            LOG.debug("transceive res: " + BaseEncoding.base16().encode(result));
            return result;
        } catch (final TagLostException | RuntimeException e) {
            LOG.debug("%s -> throwing %s", e, MpTunnelFailureException.class.getSimpleName());
            throw new MpTunnelFailureException("Tag lost", e);
        } catch (final IOException e) {
            LOG.debug("%s -> throwing %s", e, MpTunnelException.class.getSimpleName());
            throw new MpTunnelException(e);
        }
    }

    @Override
    public void setTimeout(final int timeout) {
        try {
            // A failure to set the timeout is only logged, so the previous timeout stays in
            // effect.
            this.nfcA.setTimeout(timeout);
        } catch (final RuntimeException e) {
            LOG.warn("Exception caught on setting timeout: %s", e);
        }
    }

    @Override
    public void connect() throws MpTunnelException {
        try {
            // Both checked and runtime failures from the platform connect are wrapped in the
            // checked tunnel exception.
            this.nfcA.connect();
        } catch (final IOException | RuntimeException e) {
            throw new MpTunnelException(e);
        }
    }

    @Override
    public String getTagId() {
        return this.tagId;
    }
}
