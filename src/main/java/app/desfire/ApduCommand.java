package app.desfire;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Immutable command bytes: the instruction byte given to builder() comes first, then the appended
 * bytes in call order.
 */
public final class ApduCommand {

    public static ApduCommand.Builder builder(final byte ins) {
        return new ApduCommand.Builder(ins);
    }

    private final byte[] bytes;

    public ApduCommand(final byte[] bytes) {
        // Copies the array so later changes to the caller's array cannot alter the command. A null
        // array throws NullPointerException.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        // Returns a copy so callers cannot change the stored command.
        return Arrays.copyOf(bytes, bytes.length);
    }

    public static final class Builder {

        private byte[] bytes;

        private Builder(final byte ins) {
            bytes = new byte[] { ins };
        }

        private void append(@NonNull final byte[] data) {
            // Every append copies all bytes gathered so far into a new array that is one chunk
            // longer.
            byte[] newBytes = new byte[bytes.length + data.length];
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            System.arraycopy(data, 0, newBytes, bytes.length, data.length);
            bytes = newBytes;
        }

        public ApduCommand.Builder addByte(final byte data) {
            append(new byte[] { data });
            return this;
        }

        public ApduCommand.Builder addBytes(@NonNull final byte[] data) {
            append(data);
            return this;
        }

        /**
         * The constructor copies the bytes, so appends made after build() do not change a command
         * that was already built.
         */
        public ApduCommand build() {
            return new ApduCommand(bytes);
        }
    }
}
