package mp.tunnel;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.Closeable;
import java.util.Objects;

import lombok.SneakyThrows;

public interface NfcTag extends Closeable {
    /**
     * Used by isIdBlank to test for an id made only of '0' characters.
     */
    CharMatcher ZERO_MATCHER = CharMatcher.is('0');
    NfcTag NULL_TAG = new NfcTag() {
        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        @SneakyThrows
        public void close() {
            throw new MpTunnelException("No tag available/received. Connection not possible.");
        }

        @Override
        @SneakyThrows
        public byte[] transceive(final byte[] cmd) {
            throw new MpTunnelException("No tag available/received. Connection not possible.");
        }

        @Override
        public void setTimeout(final int timeout) {
        }

        @Override
        public void connect() throws MpTunnelException {
            throw new MpTunnelException("No tag available/received. Connection not possible.");
        }

        @Override
        public String getTagId() {
            return "NULLTAG";
        }
    };

    /**
     * @return true if this tag is connected.
     */
    boolean isConnected();

    @Override
    void close();

    void setTimeout(int timeout);

    void connect() throws MpTunnelException;

    String getTagId();

    /**
     * @return if another NFC Tag "refers" to the same (physical)
     * Tag as this one does. This is NOT meant as contains or equals-check.
     */
    default boolean isSameTag(final NfcTag other) {
        // A null id on this tag never matches, not even another null id. A null other gives false.
        return getTagId() != null && other != null && Objects.equals(getTagId(), other.getTagId());
    }

    /**
     * transceives a Nfc command and returns the answer.
     */
    byte[] transceive(byte[] cmd);

    /**
     * @return true if the tag id is not empty and consists of zeros only.
     */
    default boolean isIdBlank() {
        final String id = getTagId();
        // "0000" counts as blank, while null and "" do not.
        return !Strings.isNullOrEmpty(id) && ZERO_MATCHER.matchesAllOf(id);
    }
}
