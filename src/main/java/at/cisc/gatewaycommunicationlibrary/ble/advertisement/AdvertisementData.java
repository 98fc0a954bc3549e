/*
 * Parses a raw BLE advertising payload, a run of length-type-data structures, into a map read back
 * through getValue. parse walks the bytes once, collecting the name, the manufacturer block and
 * 16-byte identifier groups, turns each group into a UUID with UuidBytes, and always stores all
 * three keys, with empty defaults for absent structures.
 */
package at.cisc.gatewaycommunicationlibrary.ble.advertisement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AdvertisementData {

    private final HashMap<String, Object> properties = new HashMap<>();

    public static AdvertisementData parse(byte[] advertisementData) {
        AdvertisementData data = new AdvertisementData();

        byte[] manufacturerDataPackage = new byte[0];
        List<byte[]> uuidList = new ArrayList<>();
        List<UUID> serviceUUIDs = new ArrayList<>();
        String peripheralName = "";

        int i = 0;
        // The loop ends once fewer than three bytes remain, and breaks on a zero length byte or a
        // length running past the array, so truncated or padded input stops parsing instead of
        // throwing.
        while(i < advertisementData.length - 2) {
            // The length byte counts the type byte plus the data, hence the length - 1 below;
            // masking with 0xFF keeps values 128 to 255 positive.
            int length = advertisementData[i++] & 0xFF;
            if (length == 0) break;
            if (length > advertisementData.length - i) break;

            byte type = advertisementData[i++];
            byte[] res;
            switch (type) {
                case 0x09:
                    res = new byte[length - 1];
                    for (int j = 0; j < res.length; j++) {
                        res[j] = advertisementData[i++];
                    }
                    peripheralName = new String(res, Charset.forName("UTF-8"));
                    break;
                // The cast is needed because 0xFF as an int is 255, which no signed byte equals; a
                // later structure of this type replaces an earlier one.
                case (byte) 0xFF:
                    manufacturerDataPackage = new byte[length - 1];
                    for (int j = 0; j < manufacturerDataPackage.length; j++) {
                        manufacturerDataPackage[j] = advertisementData[i++];
                    }
                    break;
                case 0x2:
                case 0x3:
                    i+= length - 1;
                    break;
                case 0x6:
                case 0x7:
                    byte[] uuid128 = null;
                    // A 32-byte payload yields two UUIDs; a trailing group shorter than 16 keeps
                    // zeros in its unfilled bytes.
                    for(int j = 0; j < length - 1; j++) {
                        if (j % 16 == 0) {
                            uuid128 = new byte[16];
                            uuidList.add(uuid128);
                        }

                        uuid128[j % 16] = advertisementData[i++];
                    }
                    break;
                default:
                    // skip unhandled AD structures
                    i += length - 1;
                    break;
            }
        }

        for (byte[] uuidBytes : uuidList) {
            serviceUUIDs.add(UuidBytes.toUuid(uuidBytes));
        }

        data.properties.put("AdvertisementDataManufacturerDataKey", manufacturerDataPackage);
        data.properties.put("AdvertisementDataServiceUUIDsKey", serviceUUIDs);
        data.properties.put("AdvertisementDataLocalNameKey", peripheralName);
        return data;
    }

    public Object getValue(String key) {
        return properties.get(key);
    }

    private AdvertisementData() {
        super();
    }

    static class UuidBytes {
        /**
         * Reads two little-endian longs, the first eight bytes as the low half and the next eight
         * as the high half, so bytes[0] becomes the least significant byte of the UUID.
         */
        public static UUID toUuid(byte[] bytes) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            long low = buffer.getLong();
            long high = buffer.getLong();

            return new UUID(high, low);
        }
    }
}
