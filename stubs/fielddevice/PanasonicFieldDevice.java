/*
 * Stand-in of a device (test classpath only), not app code: an HVAC field device (room unit,
 * actuator) with a Panasonic NFC chip, as the app meets it over ISO 7816 (IsoDep). It holds an
 * EEPROM image (119 bytes, CRC32 of bytes 4..118 big-endian in bytes 0..3), a version, a serial
 * number, firmware bytes and MP datapoints (pool id -> bytes; pool 0x0101, PowerMode.VERSION_1's model pool,
 * holds its DHV and DDV), answers the chip's APDUs and the MP
 * tunnel frames from that state and changes it when written. Unpowered, the host answers no
 * tunnel read (SW 5000); locked, the tunnel is disabled (protocol error 6).
 */
package fielddevice;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class PanasonicFieldDevice implements FieldDevice {
    public static final int EEPROM_SIZE = 119;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    public static final int SW_NO_RESPONSE_FROM_HOST = 0x5000;
    public static final int SW_HOST_ERROR = 0x5100;
    private static final int SW_WRONG_LENGTH = 0x6700;
    private static final int SW_WRONG_P1P2 = 0x6A86;
    private static final int SW_WRONG_INS = 0x6D00;
    private static final int SW_WRONG_CLA = 0x6E00;

    private static final int ANSWER = 0x03;
    private static final int ANSWER_DELAYED = 0x04;
    private static final int ANSWER_ERROR = 0x05;
    private static final int PROTOCOL_ERROR = 0x06;

    private final byte[] uid;
    private final byte[] eeprom = new byte[EEPROM_SIZE];
    private final byte[] version;
    private final byte[] serialNumber;
    private final byte[] firmware;
    private final Map<Integer, byte[]> datapoints = new HashMap<>();

    private boolean powered = true;
    private boolean tunnelEnabled = true;
    private int delayedAnswers;
    private byte[] pendingAnswer;
    private byte[] delayedAnswer;
    private int currentPool = -1;
    private int failNextStatusWord;
    private int failNextCount;

    /**
     * @param version      protocol, header version (DHV), data version (DDV, 16 bit)
     * @param serialNumber the 7 (or more) bytes that GET_SERIES_NO answers
     */
    public PanasonicFieldDevice(byte[] uid, int protocol, int dhv, int ddv, byte[] serialNumber, byte[] firmware) {
        this.uid = uid.clone();
        this.version = new byte[]{(byte) protocol, (byte) dhv, (byte) (ddv >> 8), (byte) ddv};
        this.serialNumber = serialNumber.clone();
        this.firmware = firmware.clone();
        datapoints.put(0x0101, new byte[]{(byte) dhv, (byte) (ddv >> 16), (byte) (ddv >> 8), (byte) ddv});
        updateCrc();
    }

    /** Sets EEPROM bytes from {@code offset} on, keeping the CRC valid as the device's firmware does. */
    public PanasonicFieldDevice eeprom(int offset, byte... bytes) {
        System.arraycopy(bytes, 0, eeprom, offset, bytes.length);
        updateCrc();
        return this;
    }

    public PanasonicFieldDevice datapoint(int poolId, byte... bytes) {
        datapoints.put(poolId, bytes.clone());
        return this;
    }

    public byte[] eeprom() {
        return eeprom.clone();
    }

    public byte[] datapoint(int poolId) {
        return datapoints.get(poolId).clone();
    }

    /** Flips a byte without updating the CRC, as a broken EEPROM would hold it. */
    public void corruptEeprom(int offset) {
        eeprom[offset] ^= (byte) 0xFF;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public void setTunnelEnabled(boolean tunnelEnabled) {
        this.tunnelEnabled = tunnelEnabled;
    }

    /** The next {@code count} MP commands are answered "delayed" first, as a busy host does. */
    public void delayAnswers(int count) {
        this.delayedAnswers = count;
    }

    /** The next {@code count} APDUs are refused with the given status word (a disturbed link). */
    public void failNext(int count, int statusWord) {
        this.failNextCount = count;
        this.failNextStatusWord = statusWord;
    }

    /** An NFC intent with this device's tag, as Android hands it to the app. */
    public Intent nfcIntent() {
        return FieldDevices.isoDepIntent(uid, this);
    }

    @Override
    public byte[] transceive(byte[] apdu) {
        if (failNextCount > 0) {
            failNextCount--;
            return sw(failNextStatusWord);
        }
        if (apdu.length < 4) {
            return sw(SW_WRONG_LENGTH);
        }
        if (apdu[0] != 0) {
            return sw(SW_WRONG_CLA);
        }
        final int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return p1p2 == 0x020C ? SW_OK.clone() : sw(SW_WRONG_P1P2);
            case 0xB0:
                return read(p1p2, apdu.length > 4 ? apdu[4] & 0xFF : 0);
            case 0xD6:
                if (apdu.length < 5 || apdu.length != 5 + (apdu[4] & 0xFF)) {
                    return sw(SW_WRONG_LENGTH);
                }
                return write(p1p2, Arrays.copyOfRange(apdu, 5, apdu.length));
            default:
                return sw(SW_WRONG_INS);
        }
    }

    private byte[] read(int p1p2, int le) {
        switch (p1p2) {
            case 0x0038:
                return le == version.length ? withOk(version) : sw(SW_WRONG_LENGTH);
            case 0x0034:
                return le <= EEPROM_SIZE ? withOk(Arrays.copyOf(eeprom, le)) : sw(SW_WRONG_LENGTH);
            case 0x400C:
                if (!powered) {
                    return sw(SW_NO_RESPONSE_FROM_HOST);
                }
                final byte[] answer = pendingAnswer == null ? protocolError(2) : pendingAnswer;
                pendingAnswer = null;
                return withOk(answer);
            default:
                return sw(SW_WRONG_P1P2);
        }
    }

    private byte[] write(int p1p2, byte[] data) {
        switch (p1p2) {
            case 0x0034:
                if (data.length != EEPROM_SIZE) {
                    return sw(SW_WRONG_LENGTH);
                }
                System.arraycopy(data, 0, eeprom, 0, EEPROM_SIZE);
                return SW_OK.clone();
            case 0x4000:
                if (powered) {
                    pendingAnswer = tunnel(data);
                }
                return SW_OK.clone();
            default:
                return sw(SW_WRONG_P1P2);
        }
    }

    private byte[] tunnel(byte[] frame) {
        final int length = frame.length >= 2 ? ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF) : -1;
        if (length != frame.length) {
            return protocolError(3);
        }
        if (frame.length == 4 && frame[2] == 0x02) {
            // GET_LAST_MP_ANSWER
            if (delayedAnswer == null) {
                return protocolError(2);
            }
            final byte[] answer = delayedAnswer;
            delayedAnswer = null;
            return answer;
        }
        if (frame[2] != 0x01 || frame.length < 6) {
            return protocolError(4);
        }
        if (!tunnelEnabled) {
            return protocolError(6);
        }
        final int n = frame.length - 6;
        if ((frame[4] & 0xFF) != (((n + 1) << 4) | 1)) {
            return protocolError(5);
        }
        final byte[] answer = mp(frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length));
        if (delayedAnswers > 0) {
            delayedAnswers--;
            delayedAnswer = answer;
            return frame(ANSWER_DELAYED, 0, 0, new byte[0]);
        }
        return answer;
    }

    private byte[] mp(int op, byte[] params) {
        switch (op) {
            case 0x32: // GET_SERIES_NO
                return answer(serialNumber);
            case 0x52: // GET_FIRMWARE
                return answer(firmware);
            case 0x3C: // LOGOUT
            case 0x4E: // LOGIN
            case 0x26: // SET_MP_ADDRESS
                return answer(new byte[0]);
            case 0x6F: { // GET_DATA
                if (params.length != 2) {
                    return mpError(14);
                }
                final byte[] pool = datapoints.get(u16(params, 0));
                if (pool == null) {
                    return mpError(15);
                }
                currentPool = u16(params, 0);
                if (pool.length <= 4) {
                    return answer(pool);
                }
                final byte[] head = Arrays.copyOf(pool, 5);
                head[4] = (byte) (pool.length - 4);
                return answer(head);
            }
            case 0x71: { // GET_NEXT_BLOCK
                final byte[] pool = datapoints.get(currentPool);
                final int start = params.length == 1 ? 4 + ((params[0] & 0xFF) - 1) * 7 : -1;
                if (pool == null || start < 4 || start >= pool.length) {
                    return mpError(17);
                }
                return answer(Arrays.copyOfRange(pool, start, Math.min(start + 7, pool.length)));
            }
            case 0x6E: { // SET_DATA
                if (params.length < 2 || params.length > 6) {
                    return mpError(14);
                }
                final byte[] pool = datapoints.get(u16(params, 0));
                if (pool == null) {
                    return mpError(15);
                }
                currentPool = u16(params, 0);
                return store(pool, 0, Arrays.copyOfRange(params, 2, params.length));
            }
            case 0x70: { // SET_NEXT_BLOCK
                final byte[] pool = datapoints.get(currentPool);
                if (pool == null || params.length < 1 || params.length > 6 || params[0] < 1) {
                    return mpError(17);
                }
                return store(pool, 4 + (params[0] - 1) * 5, Arrays.copyOfRange(params, 1, params.length));
            }
            default:
                return mpError(11);
        }
    }

    private byte[] store(byte[] pool, int offset, byte[] data) {
        if (offset + data.length > pool.length) {
            return mpError(16);
        }
        System.arraycopy(data, 0, pool, offset, data.length);
        return answer(new byte[0]);
    }

    private void updateCrc() {
        final CRC32 crc = new CRC32();
        crc.update(eeprom, 4, EEPROM_SIZE - 4);
        ByteBuffer.wrap(eeprom).putInt((int) crc.getValue());
    }

    private static int u16(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    private static byte[] answer(byte[] payload) {
        return frame(ANSWER, 0, 0, payload);
    }

    private static byte[] mpError(int code) {
        return frame(ANSWER_ERROR, 0, code, new byte[0]);
    }

    private static byte[] protocolError(int code) {
        return frame(PROTOCOL_ERROR, code >> 8, code, new byte[0]);
    }

    private static byte[] frame(int type, int b3, int b4, byte[] payload) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int length = 5 + payload.length;
        out.write(length >> 8);
        out.write(length);
        out.write(type);
        out.write(b3);
        out.write(b4);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static byte[] withOk(byte[] data) {
        final byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = (byte) 0x90;
        return result;
    }

    private static byte[] sw(int statusWord) {
        return new byte[]{(byte) (statusWord >> 8), (byte) statusWord};
    }
}
