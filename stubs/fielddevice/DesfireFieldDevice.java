/*
 * Stand-in of a device (test classpath only), not app code: a field device whose NFC chip is a
 * MIFARE DESFire card, as the app meets it over IsoDep with native DESFire commands. It holds the
 * application FF EA 42 with file 01: bytes 0..3 the chip version (DHV), 4..7 the firmware version
 * (DDV), then the EEPROM image; it answers select, read data and write data from that file and
 * changes it when written.
 */
package fielddevice;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DesfireFieldDevice implements FieldDevice {
    public static final int EEPROM_SIZE = 2048;
    private static final byte[] APP_ID = {(byte) 0xFF, (byte) 0xEA, 0x42};
    private static final byte OK = 0x00;
    private static final byte APPLICATION_NOT_FOUND = (byte) 0xA0;
    private static final byte FILE_NOT_FOUND = (byte) 0xF0;
    private static final byte BOUNDARY_ERROR = (byte) 0xBE;
    private static final byte LENGTH_ERROR = 0x7E;
    private static final byte ILLEGAL_COMMAND = 0x1C;

    private final byte[] uid;
    private final byte[] file = new byte[8 + EEPROM_SIZE];
    private final boolean hasApplication;
    private boolean selected;

    public DesfireFieldDevice(byte[] uid, int chipVersion, int firmwareVersion, boolean hasApplication) {
        this.uid = uid.clone();
        this.hasApplication = hasApplication;
        ByteBuffer.wrap(file).putInt(chipVersion).putInt(firmwareVersion);
    }

    public DesfireFieldDevice eeprom(int offset, byte... bytes) {
        System.arraycopy(bytes, 0, file, 8 + offset, bytes.length);
        return this;
    }

    public byte[] eeprom() {
        return Arrays.copyOfRange(file, 8, file.length);
    }

    public Intent nfcIntent() {
        return FieldDevices.isoDepIntent(uid, this);
    }

    @Override
    public byte[] transceive(byte[] command) {
        switch (command[0]) {
            case 0x5A:
                selected = hasApplication && command.length == 4 && Arrays.equals(APP_ID, Arrays.copyOfRange(command, 1, 4));
                return new byte[]{selected ? OK : APPLICATION_NOT_FOUND};
            case (byte) 0xBD: {
                final byte error = fileAccessError(command, 8);
                if (error != OK) {
                    return new byte[]{error};
                }
                final byte[] answer = new byte[1 + le3(command, 5)];
                System.arraycopy(file, le3(command, 2), answer, 1, answer.length - 1);
                return answer;
            }
            case 0x3D: {
                final byte error = fileAccessError(command, command.length < 8 ? -1 : 8 + le3(command, 5));
                if (error != OK) {
                    return new byte[]{error};
                }
                System.arraycopy(command, 8, file, le3(command, 2), le3(command, 5));
                return new byte[]{OK};
            }
            default:
                return new byte[]{ILLEGAL_COMMAND};
        }
    }

    private byte fileAccessError(byte[] command, int expectedLength) {
        if (command.length != expectedLength) {
            return LENGTH_ERROR;
        }
        if (!selected || command[1] != 0x01) {
            return FILE_NOT_FOUND;
        }
        return le3(command, 2) + le3(command, 5) > file.length ? BOUNDARY_ERROR : OK;
    }

    private static int le3(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16;
    }
}
