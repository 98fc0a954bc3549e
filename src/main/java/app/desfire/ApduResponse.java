package app.desfire;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Sorts a raw card reply by its first byte into success with data, or failure with a status byte.
 */
public final class ApduResponse {

    private final byte[] data;
    private final Byte status;
    private final boolean success;

    /**
     * null gives failure with status 0. {0x00} gives success with no data. A longer reply starting
     * with 0x00 or 0xAF gives success, and the data is the reply without its first byte. Anything
     * else, including {0xAF}, gives failure with the first byte as status. An empty array reaches
     * the last branch and response[0] throws ArrayIndexOutOfBoundsException.
     */
    public static ApduResponse parse(@Nullable final byte[] response) {
        if (response == null) {
            return new ApduResponse(null, (byte) 0, false);
        } else if (response.length == 1 && response[0] == 0x00) {
            return new ApduResponse(null, (Byte) null, true);
        } else if (response.length > 1 && (response[0] == (byte) 0x00 || response[0] == (byte) 0xAF)) {
            return new ApduResponse(stripStatusPrefix(response), (Byte) null, true);
        } else {
            return new ApduResponse(null, response[0], false);
        }
    }

    @Nullable
    private static byte[] stripStatusPrefix(@Nullable final byte[] response) {
        byte[] data = null;
        if (response != null) {
            if (response.length == 1 && response[0] == 0x00) {
                return response;
            }
            data = new byte[response.length - 1];
            System.arraycopy(response, 1, data, 0, response.length - 1);
        }
        return data;
    }

    private ApduResponse(@Nullable final byte[] data, @Nullable final Byte status,
            final boolean success) {
        this.data = data;
        this.status = status;
        this.success = success;
    }

    /**
     * Success responses store a null status, so unboxing throws NullPointerException. Call this
     * only after isSuccess() returned false.
     */
    public byte getStatus() {
        return status.byteValue();
    }

    /**
     * data is null for failures and for a one-byte success, and Arrays.copyOf then throws
     * NullPointerException.
     */
    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    public boolean isSuccess() {
        return success;
    }
}
