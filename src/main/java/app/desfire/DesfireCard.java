package app.desfire;

import androidx.annotation.NonNull;

import ch.ergon.android.util.AppLog;

import mp.tunnel.NfcTag;

import java.io.IOException;
import java.nio.ByteBuffer;

import device.DeviceVersion;

/**
 * Wraps an NfcTag and reads and writes file 1 in 47-byte steps. The payload starts at file offset
 * 8.
 */
public final class DesfireCard {

    private static final AppLog.TagLogger logger = new AppLog.TagLogger(DesfireCard.class);

    private static final byte[] HEADER_BYTES = { (byte) 0xE0, (byte) 0xEE };
    private static final byte[] FILE_SETTINGS_BYTES = { (byte) 0x00, (byte) 0x08, (byte) 0x00 };
    private static final byte[] APP_ID_BYTES = { (byte) 0xFF, (byte) 0xEA, (byte) 0x42 };

    private final NfcTag tag;

    public DesfireCard(final NfcTag tag) {
        this.tag = tag;
    }

    public boolean isConnected() {
        return tag.isConnected();
    }

    /**
     * Transceive a command and return the parsed response.
     *
     * @param command data to transceive.
     * @return the parsed response
     */
    private ApduResponse transceive(ApduCommand command) {
        // A null reply from the tag becomes a failure with status 0 instead of an exception.
        ApduResponse response = ApduResponse.parse(tag.transceive(command.getBytes()));
        return response;
    }

    /**
     * Splits into ceil(length / max) chunks, and only the last one may be shorter: 100 bytes with
     * max 47 gives 47, 47 and 6. An empty input gives no chunks. maxPayloadSize must be positive.
     */
    public static byte[][] split(byte[] input, int maxPayloadSize) {
        byte[][] payloads = new byte[(int) Math.ceil((double) input.length / maxPayloadSize)][];

        for (int i = 0; i < payloads.length; i++) {
            int chunkSize = Math.min(input.length - i * maxPayloadSize, maxPayloadSize);
            byte[] payload = new byte[chunkSize];
            System.arraycopy(input, i * maxPayloadSize, payload, 0, chunkSize);
            payloads[i] = payload;
        }
        return payloads;
    }

    /**
     * Keeps only the low 24 bits: 55 becomes {0x37, 0x00, 0x00}.
     */
    private byte[] le3(int c) {
        // little endian
        return new byte[]{(byte)c, (byte)(c>>8), (byte)(c>>16)};
    }

    /**
     * Always asks for 47 bytes at the given offset and returns the reply without its status byte.
     * The status in the exception text is a signed byte, so 0xAE prints as -82.
     */
    private byte[] readData(byte fileNo, int offset) throws IOException {
        final ApduCommand command = ApduCommand.builder((byte) 0xBD)
                .addByte(fileNo)
                .addBytes(le3(offset)) // offset
                .addBytes(le3(47)) // length
                .build();
        final ApduResponse response = transceive(command);
        if (response.isSuccess()) {
            return response.getData();
        } else {
            throw new IOException("apdu error: " + response.getStatus());
        }
    }

    /**
     * The length field is data.length in 3 bytes, so each chunk must stay below 2^24 bytes.
     * writeAll passes at most 47.
     */
    private void writeData(byte fileNo, byte[] data, int offset) throws IOException {
        ApduCommand command = ApduCommand.builder((byte) 0x3D)
                .addByte(fileNo)
                .addBytes(le3(offset)) // offset
                .addBytes(le3(data.length)) //len
                .addBytes(data).build();
        ApduResponse response = transceive(command);
        if (!response.isSuccess()) {
            throw new IOException("apdu error: " + response.getStatus());
        }
    }

    @NonNull
    public DeviceVersion readCardInfo() throws IOException {
        try {
            final byte[] contents = readData((byte) 0x01, 0);

            byte[] bytes = new byte[8];
            System.arraycopy(contents, 0, bytes, 0, 8);

            final ByteBuffer buffer = ByteBuffer.wrap(contents);
            int chipVersion = buffer.getInt(0);
            int firmwareVersion = buffer.getInt(4);

            return new DeviceVersion(2, chipVersion, firmwareVersion);
        } catch (IOException e) {
            logger.error("error reading from desfire card", e);
            throw e;
        }
    }

    /**
     * Reads file offsets 8, 55, ... 1982, which is 43 reads. File offset o lands at buffer index o
     * - 8, so indices 0-2020 are filled and 2021-2047 stay zero. Each read must return at least 47
     * bytes or arraycopy throws.
     */
    public byte[] readAll() throws IOException {
        try {
            byte[] bytes = new byte[2048];
            for (int offs = 8; offs < 2048 - 47; offs += 47) {
                byte[] read = readData((byte) 0x01, offs);
                // the data starts after the first 8 bytes of the file
                System.arraycopy(read, 0, bytes, offs - 8, 47);
            }
            return bytes;
        } catch (IOException e) {
            logger.error("error reading from desfire card", e);
            throw e;
        }
    }

    /**
     * A failure status gives false instead of an exception.
     */
    public boolean selectApplication() {
        final ApduCommand command = ApduCommand.builder((byte) 0x5A)
                .addBytes(APP_ID_BYTES).build();
        final ApduResponse response = transceive(command);
        return response.isSuccess();
    }

    /**
     * Chunk i goes to file offset 8 + 47*i, the same layout readAll uses. 2048 bytes gives 44
     * chunks, and the last one is 27 bytes at offset 2029. Chunks written before a failure stay
     * written.
     */
    public void writeAll(byte[] data) throws IOException {
        try {
            byte[][] chunks = split(data, 47);
            int offs = 8;
            for (int i = 0; i < chunks.length; i++) {
                writeData((byte) 0x01, chunks[i], offs);
                offs += 47;
            }
        } catch (IOException e) {
            logger.error("error writing to desfire card", e);
            throw e;
        }
    }

}
