/*
 * Turns a property value into a byte array of exactly the property's declared length, chosen by
 * its type (serial, string, integer or real). Numbers are expected as BigDecimal and checked
 * against the property's signedness; the checkArgument failures throw IllegalArgumentException.
 * Multi-byte numbers are big-endian, the ByteBuffer default. trimToLength is a separate helper
 * that cuts oversized data from the front.
 */
package mp.tunnel;

import ch.evvarix.nfcapp.model.raw.SerialNumber;
import ch.evvarix.nfcapp.profile.DeviceProperty;
import ch.evvarix.nfcapp.profile.PropertyType;

import ch.ergon.android.util.AppLog.TagLogger;

import static com.google.common.base.Preconditions.checkArgument;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encodes a {@link DeviceProperty} to raw byte data.
 */
public class PropertyEncoder {

    private static final TagLogger log = new TagLogger(PropertyEncoder.class);

    private byte[] encodeReal(DeviceProperty prop, Object value) {
        checkArgument(value instanceof BigDecimal, "Value of property %s is expected to be of type Number, but is of type %s with value %s",
                prop.getPropertyName(), value != null ? value.getClass().getSimpleName() : "null", value);

        final var result = ((BigDecimal) value);
        checkArgument(result.signum() >= 0 || prop.isSigned(),
                "Property %s is defined to be unsigned, but the encoded value is negative.", prop.getPropertyName());

        final var data = new byte[prop.getLength()];
        // A 4-byte property gets a big-endian float; otherwise a double is written from the start
        // of the array.
        if (prop.getLength() == 4) {
            ByteBuffer.wrap(data).putFloat(result.floatValue());
        } else {
            ByteBuffer.wrap(data).putDouble(result.doubleValue());
        }

        return data;
    }

    private byte[] encodeString(DeviceProperty prop, Object value) {

        // If the value is not a String, Guava throws IllegalArgumentException before any encoding.
        checkArgument(value instanceof String);

        final var len = prop.getLength();
        byte[] out = new byte[len];
        // Pre-filling with spaces pads short values. For example, with length 5 and an encoder
        // that returns 2 bytes, the result is those 2 bytes followed by 3 spaces. A null encoder
        // result gives all spaces.
        Arrays.fill(out, (byte)0x20); // add trailing spaces
        byte[] raw = prop.getEncoderDecoder().encode((String) value, prop.getLength());
        if (raw != null) {
            if (raw.length <= len) {
                System.arraycopy(raw, 0, out, 0, raw.length);
            } else {
                System.arraycopy(raw, 0, out, 0, len); // cut if it's too long
            }
        }
        return out;
    }

    public byte[] trimToLength(byte[] data, DeviceProperty prop) {
        // Short data is only logged and returned unchanged. Long data keeps the trailing bytes: 6
        // bytes for a 4-byte property keeps bytes 2 to 5.
        if (data.length < prop.getLength()) {
            log.error("Data length for property '%s' is too small: expected %d bytes, got %d bytes", prop.getPropertyName(), prop.getLength(), data.length);
        } else if (data.length > prop.getLength()) {
            log.error("Cutting data of property '%s': expected %d bytes, got: %d bytes", prop.getPropertyName(), prop.getLength(), data.length);
            data = Arrays.copyOfRange(data, data.length - prop.getLength(), data.length);
        }
        return data;
    }

    public byte[] encodeInteger(DeviceProperty prop, Object value) {
        checkArgument(value instanceof BigDecimal, "Value of property %s is expected to be of type Number, but is of type %s with value %s",
                prop.getPropertyName(), value != null ? value.getClass().getSimpleName() : "null", value);


        final var result = ((BigDecimal) value);
        checkArgument(result.signum() >= 0 || prop.isSigned(),
                "Property %s is defined to be unsigned, but the encoded value is negative.", prop.getPropertyName());

        final var data = new byte[prop.getLength()];

        // For lengths 1, 2 and 4 the BigDecimal is narrowed and its high bits are dropped, so 300
        // in one byte becomes 0x2C.
        if (prop.getLength() == 1) {
            data[0] = result.byteValue();
        } else if (prop.getLength() == 2) {
            System.arraycopy(ByteBuffer.allocate(2).putShort(result.shortValue()).array(), 0, data, 0, 2);
        } else if (prop.getLength() == 4) {
            System.arraycopy(ByteBuffer.allocate(4).putInt(result.intValue()).array(), 0, data, 0, 4);
        } else {
            // toByteArray gives minimal two's complement, big-endian. For example, 300 gives 01 2C
            // and -2 gives FE.
            final var raw = result.toBigInteger().toByteArray();
            final boolean longerThan8 = raw.length > Long.BYTES;

            // An 8-byte property whose value fits in 8 bytes takes the plain putLong path.
            if (!longerThan8 && prop.getLength() == Long.BYTES) {
                System.arraycopy(ByteBuffer.allocate(Long.BYTES).putLong(result.longValue()).array(), 0, data, 0, Long.BYTES);
            } else {
                // right-align the raw bytes, sign-extended; when longer than 8 bytes, skip the leading byte and copy 8
                if (result.signum() < 0) {
                    Arrays.fill(data, (byte) 0xFF);
                }
                // For example, length 3 with 300 gives bytes=2 and offset=0, producing 00 01 2C,
                // while -2 gives FF FF FE. For 2^63 at length 8, raw is 00 80 00 00 00 00 00 00 00
                // (9 bytes), so offset 1 copies 80 followed by seven 00. If raw is longer than the
                // property but at most 8 bytes, only its low-order bytes are kept.
                final int bytes = longerThan8 ? Long.BYTES : Math.min(raw.length, prop.getLength());
                final int offset = longerThan8 ? 1 : raw.length - bytes;

                System.arraycopy(raw, offset, data, prop.getLength() - bytes, bytes);
            }
        }

        return data;
    }

    public byte[] encodeValue(DeviceProperty prop, Object value) {


        final byte[] data;
        // A SERIAL value is cast without a check, so a wrong type throws ClassCastException rather
        // than IllegalArgumentException.
        if (prop.getType() == PropertyType.SERIAL) {
            final SerialNumber serial = (SerialNumber) value;
            data = serial.toByteArray();
        } else if (prop.getType() == PropertyType.STRING) {
            data = encodeString(prop, value);
        } else if (prop.getType() == PropertyType.INTEGER) {
            data = encodeInteger(prop, value);
        } else if (prop.getType() == PropertyType.REAL) {
            data = encodeReal(prop, value);
        } else {
            throw new IllegalArgumentException("Unsupported property type: " + prop.getType());
        }

        return data;
    }
}
