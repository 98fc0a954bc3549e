// Stand-in of a device: a ZIPBN BLE-to-NFC converter ("gateway") as the BLE library sees it. It advertises
// its name and battery, offers the six-service GATT layout with its metadata values, sends notifications, and
// answers command frames ([type][version][mode][length][data][CRC-16]) from the state it holds: the NFC tag in its
// field (type, UID, EEPROM image, and the version and data range its header gives), NFC on/off, LED pattern, name and
// the firmware last written to it. It addresses the tag's EEPROM in 4-byte blocks (NXP pages), a Panasonic chip's in bytes.
// The MP tunnel check, the MP commands and the protocol query go through the chip's tunnel to the device placed at the
// tag, a PanasonicFieldDevice (its power, serial number and datapoints); with none placed, the device does not answer.
// It reaches the app through Robolectric's Bluetooth shadows and ShadowConverterGatt.
package converter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import fielddevice.PanasonicFieldDevice;

public class ZipConverter {

    static final UUID NUS = UUID.fromString("6e65df85-2e4f-4d72-adf5-d41d46eedf88");
    static final UUID DATA_EXCHANGE = UUID.fromString("55859853-7743-401f-bd5c-53b0294862a6");
    static final UUID NOTIFY_MASTER = UUID.fromString("fc77b47c-662f-46b4-9169-2298085faa4f");
    static final UUID METADATA = UUID.fromString("39fc3581-cf94-4613-8096-f0c1495727ca");
    static final UUID BATTERY = UUID.fromString("ba90741d-a3e9-4a63-b48b-70abaccd2d11");
    static final UUID MAC = UUID.fromString("7b2101bb-7440-4761-815d-b04ed62bcce7");
    static final UUID GW_ID = UUID.fromString("034ad374-c4fb-47bb-8188-9c6621ea2289");
    static final UUID NFC_TAG_TYPE = UUID.fromString("a43f9f2c-a26f-4c64-88cf-2b1e90006844");
    static final UUID GENERAL_METADATA = UUID.fromString("27457f33-532e-48e9-9bc8-9aa130883d47");
    static final UUID VERSION = UUID.fromString("53a57251-8c50-4ea8-88d8-412ecc75d1e7");
    static final UUID BLE_VERSION = UUID.fromString("a408d308-b92b-4f90-b634-71b3067cea19");
    static final UUID OTA = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID OTA_CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    static final UUID OTA_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int NOTIFICATION_SIZE = 20;

    public String name;
    public int batteryLevel;
    public boolean charging;
    public String gatewayId = "GW-0001";
    public String firmwareVersion = "1.2.2";
    public String bleVersion = "2.1.1.0,1.0.0";
    public char tagType = '-';
    public byte[] tagUid = new byte[0];
    public byte[] eeprom = new byte[0];
    /** The device behind the tag, reached through the tunnel; null: no device answers. */
    public PanasonicFieldDevice tagDevice;
    public boolean nfcEnabled;
    public byte ledPattern;
    public byte[] firmware;
    /** What the converter reads from the tag's header: protocol, header (DHV) and data version (DDV), data range. */
    public int protocolVersion = 1, headerVersion, dataVersion, dataStart, dataLength;
    /** Flips one bit of the next response's CRC, as a disturbed link would. */
    public boolean corruptNextResponse;

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private BluetoothGatt gatt;

    public ZipConverter(String address, String name, int batteryLevel) {
        this.name = name;
        this.batteryLevel = batteryLevel;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice device() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Sends one advert to every scan running on the scanner. */
    public void advertise(BluetoothLeScanner scanner, int rssi) {
        byte[] nameBytes = (updateMode ? "ZIPBN_OTA" : name).getBytes(StandardCharsets.UTF_8);
        byte[] record = ByteBuffer.allocate(3 + 2 + nameBytes.length + 4)
                .put(new byte[] {2, 0x01, 0x06})
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .put(new byte[] {3, (byte) 0xFF, (byte) (charging ? 0x2B : 0x00), (byte) batteryLevel})
                .array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A tag enters the field ('N', 'A' or 'B') or leaves it ('-'); a connected central gets a notification. */
    public void placeTag(char type, byte[] uid, byte[] eepromImage) {
        tagType = type;
        tagUid = uid;
        eeprom = eepromImage;
        notify(NFC_TAG_TYPE, new byte[] {(byte) type});
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowConverterGatt shadow = Shadow.extract(newGatt);
        shadow.converter = this;
        for (BluetoothGattService service : updateMode ? updateServices() : services()) {
            shadow.addDiscoverableService(service);
        }
        gatt = newGatt;
        main.post(() -> shadow.getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static BluetoothGattService[] services() {
        BluetoothGattService nus = service(NUS);
        add(nus, DATA_EXCHANGE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(nus, NOTIFY_MASTER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService metadata = service(METADATA);
        add(metadata, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(metadata, NFC_TAG_TYPE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (UUID uuid : new UUID[] {MAC, GW_ID, GENERAL_METADATA, VERSION, BLE_VERSION}) {
            add(metadata, uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        }
        BluetoothGattService ota = service(OTA);
        add(ota, OTA_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(ota, OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        return new BluetoothGattService[] {service(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")),
                service(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb")),
                service(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")), nus, metadata, ota};
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    // ---- Over-the-air update of the BLE stack and app (the OTA service) ----

    /**
     * In update (DFU) mode the converter advertises as ZIPBN_OTA (no service UUIDs) and offers four services: the
     * normal layout less the NUS and metadata services. It enters it when OTA control gets 0x00 in normal mode.
     */
    private boolean updateMode;
    private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();

    private static BluetoothGattService[] updateServices() {
        return Arrays.stream(services()).filter(s -> !s.getUuid().equals(NUS) && !s.getUuid().equals(METADATA))
                .toArray(BluetoothGattService[]::new);
    }

    /**
     * OTA control 0x00: in normal mode the converter restarts into update mode (the link drops once the write is
     * answered); in update mode an image begins. OTA data: the image's bytes. OTA control 0x03: the image ends and
     * is installed, or refused (the write fails).
     */
    private boolean onOtaWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean control = characteristic.getUuid().equals(OTA_CONTROL);
        boolean refused = false;
        if (!control) {
            otaImage.write(value, 0, value.length);
        } else if (value[0] == 0x00) {
            otaImage.reset();
        } else if (value[0] == 0x03) {
            refused = !install(otaImage.toByteArray());
        }
        callback(link).onCharacteristicWrite(link, characteristic, refused ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
        if (control && value[0] == 0x00 && !updateMode) {
            updateMode = true;
            onDisconnect(link);
        }
        return true;
    }

    /**
     * An image is [part: 1 BLE stack, 2 BLE app][its version, UTF-8][0][program][CRC-16 of all before it]. A whole one
     * sets that part of the BLE version; after a stack the converter restarts into update mode (to take the app),
     * after an app into normal mode. A broken one (CRC) changes nothing: the converter stays in update mode.
     */
    private boolean install(byte[] image) {
        int end = image.length - 2;
        if (end < 2 || crc16(image, end) != ByteBuffer.wrap(image, end, 2).getShort()) return false;
        int zero = 1;
        while (zero < end && image[zero] != 0) zero++;
        String[] versions = bleVersion.split(",");
        versions[image[0] - 1] = new String(image, 1, zero - 1, StandardCharsets.UTF_8);
        bleVersion = versions[0] + "," + versions[1];
        updateMode = image[0] == 1;
        return true;
    }

    private byte[] value(UUID uuid) {
        if (uuid.equals(GW_ID)) return gatewayId.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(VERSION)) return firmwareVersion.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(BLE_VERSION)) return bleVersion.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(BATTERY)) return charging ? new byte[] {1, (byte) batteryLevel} : new byte[] {(byte) batteryLevel};
        if (uuid.equals(NFC_TAG_TYPE)) return new byte[] {(byte) tagType};
        if (uuid.equals(MAC)) {
            String[] parts = device.getAddress().split(":");
            byte[] mac = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
            return mac;
        }
        return new byte[0];
    }

    /**
     * Android's BluetoothGatt reports a read through onCharacteristicRead after readCharacteristic
     * has returned; here the callback runs on the calling thread before this method returns.
     */
    boolean onRead(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(value(characteristic.getUuid()));
        callback(link).onCharacteristicRead(link, characteristic, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    boolean onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor) {
        main.post(() -> callback(link).onDescriptorWrite(link, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    void onDisconnect(BluetoothGatt link) {
        if (gatt == link) {
            gatt = null;
            main.post(() -> callback(link).onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    boolean onWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(OTA_CONTROL) || characteristic.getUuid().equals(OTA_DATA)) return onOtaWrite(link, characteristic);
        byte[] chunk = characteristic.getValue();
        if (characteristic.getUuid().equals(DATA_EXCHANGE)) {
            request.write(chunk, 0, chunk.length);
        }
        // As with reads, onCharacteristicWrite runs here before writeCharacteristic returns,
        // whereas Android reports it afterwards.
        callback(link).onCharacteristicWrite(link, characteristic, BluetoothGatt.GATT_SUCCESS);
        byte[] frame = request.toByteArray();
        if (frame.length >= 4) {
            boolean longFrame = frame[2] == 1;
            int header = longFrame ? 7 : 4;
            if (frame.length >= header) {
                int length = longFrame ? ByteBuffer.wrap(frame, 3, 4).getInt() : frame[3] & 0xFF;
                if (frame.length >= header + length + 2) {
                    request.reset();
                    respond(answer(frame, header, length));
                }
            }
        }
        return true;
    }

    private void respond(byte[] frame) {
        if (corruptNextResponse) {
            corruptNextResponse = false;
            frame[frame.length - 1] ^= 0x01;
        }
        for (int offset = 0; offset < frame.length; offset += NOTIFICATION_SIZE) {
            notify(DATA_EXCHANGE, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + NOTIFICATION_SIZE)));
        }
    }

    /**
     * A BLE server sends notifications only after the client has enabled them through the client
     * configuration descriptor. Here they go to any connected central, since onDescriptorWrite
     * stores nothing, and onCharacteristicChanged runs at once on the calling thread rather than
     * later as on Android.
     */
    private void notify(UUID uuid, byte[] value) {
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(uuid.equals(DATA_EXCHANGE) ? NUS : METADATA).getCharacteristic(uuid);
        characteristic.setValue(value);
        callback(gatt).onCharacteristicChanged(gatt, characteristic);
    }

    private static BluetoothGattCallback callback(BluetoothGatt link) {
        return ((ShadowConverterGatt) Shadow.extract(link)).getGattCallback();
    }

    private byte[] answer(byte[] frame, int header, int length) {
        if (crc16(frame, header + length) != ByteBuffer.wrap(frame, header + length, 2).getShort()) {
            return frame((byte) 2, new byte[] {16});
        }
        if (frame[1] != 1) {
            return frame((byte) 2, new byte[] {2});
        }
        ByteBuffer in = ByteBuffer.wrap(frame, header, length);
        int command = (in.get() & 0xFF) << 16 | (in.getShort() & 0xFFFF);
        switch (command) {
            case 0x070100: return ok(new byte[] {(byte) tagType});
            case 0x070101: return tagType == '-' ? frame((byte) 2, new byte[] {32}) : ok(tagUid);
            case 0x0A01FE: nfcEnabled = true; return ok(new byte[] {0});
            case 0x0A01FF: nfcEnabled = false; return ok(new byte[] {0});
            case 0x0A0108: return ok(new byte[] {0});
            case 0x070104: return ok(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                    .put(new byte[] {1, 1, (byte) protocolVersion, 2, 1, (byte) headerVersion, 3, 4}).putInt(dataVersion)
                    .put(new byte[] {4, 2}).putShort((short) dataLength).put(new byte[] {5, 2}).putShort((short) dataStart).array());
            case 0x070107: {
                byte[] mpFrame = new byte[in.remaining()];
                in.get(mpFrame);
                byte[] answer = tunnel(mpFrame);
                boolean open = answer != null && answer[2] == 3;
                ByteArrayOutputStream tlv = new ByteArrayOutputStream();
                tlv.write(new byte[] {1, 1, (byte) (answer == null ? 2 : open ? 0 : 1)}, 0, 3);
                if (open) {
                    tlv.write(2);
                    tlv.write(answer.length - 5);
                    tlv.write(answer, 5, answer.length - 5);
                }
                tlv.write(new byte[] {3, 3, 1, 1, (byte) (answer == null ? 0 : protocolVersion)}, 0, 5);
                return ok(tlv.toByteArray());
            }
            case 0x070106: return ok(new byte[] {1, 1, (byte) (tunnel(new byte[] {0, 4, 0, 1}) == null ? 0 : protocolVersion)});
            case 0x070200: return ok(gatewayId.getBytes(StandardCharsets.UTF_8));
            case 0x0A0103: {
                ByteArrayOutputStream answers = new ByteArrayOutputStream();
                while (in.hasRemaining()) {
                    in.getShort();
                    byte[] mpFrame = new byte[in.getShort() & 0xFFFF];
                    in.get(mpFrame);
                    byte[] answer = tunnel(mpFrame);
                    if (answer == null) return frame((byte) 2, new byte[] {18});
                    answers.write(answer.length - 5);
                    answers.write(answer, 5, answer.length - 5);
                }
                return ok(answers.toByteArray());
            }
            case 0x0A0401: ledPattern = in.get(); return ok(new byte[] {0});
            case 0x0A0300: return ok(new byte[] {0});
            case 0x0A0200: {
                byte[] newName = new byte[in.remaining()];
                in.get(newName);
                if (newName.length > 29) return frame((byte) 2, new byte[] {3});
                name = new String(newName, StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
                return ok(newName);
            }
            case 0x0A0400: {
                byte[] image = new byte[in.remaining()];
                in.get(image);
                if (firmwareVersion.matches("1\\.0\\..*|1\\.1\\.0")) {
                    image = Arrays.copyOfRange(image, 2, 2 + ByteBuffer.wrap(image).getShort());
                }
                firmware = image;
                return ok(new byte[] {0});
            }
            case 0x070102: case 0x070109: {
                if (tagType == '-') return frame((byte) 2, new byte[] {17});
                int start = (in.getShort() & 0xFFFF) * (tagType == 'B' ? 1 : 4);
                int count = in.getShort() & 0xFFFF;
                if (start + count > eeprom.length) return outOfRange();
                return ok(Arrays.copyOfRange(eeprom, start, start + count));
            }
            case 0x0A0102: case 0x0A0109: {
                if (tagType == '-') return frame((byte) 2, new byte[] {17});
                byte[] image = eeprom.clone();
                while (in.hasRemaining()) {
                    int start = (in.getShort() & 0xFFFF) * (tagType == 'B' ? 1 : 4);
                    byte[] data = new byte[in.getShort() & 0xFFFF];
                    in.get(data);
                    if (start + data.length > image.length) return outOfRange();
                    System.arraycopy(data, 0, image, start, data.length);
                }
                eeprom = image;
                return ok(new byte[] {0});
            }
            default:
                return frame((byte) 2, new byte[] {1});
        }
    }

    /** Writes an MP tunnel frame to the device's tunnel file (4000) and reads its answer (400C); null when it does not answer. */
    private byte[] tunnel(byte[] frame) {
        if (tagDevice == null) return null;
        tagDevice.transceive(ByteBuffer.allocate(5 + frame.length).put(new byte[] {0, (byte) 0xD6, 0x40, 0x00, (byte) frame.length}).put(frame).array());
        byte[] answer = tagDevice.transceive(new byte[] {0, (byte) 0xB0, 0x40, 0x0C, 0});
        return answer.length > 2 ? Arrays.copyOf(answer, answer.length - 2) : null;
    }

    private byte[] outOfRange() {
        byte chip = (byte) (tagType == 'A' ? 0x01 : tagType == 'B' ? 0x02 : 0x06);
        return frame((byte) 3, new byte[] {chip, 0x0B, 0x6B, 0x00});
    }

    private byte[] ok(byte[] data) {
        return frame((byte) 1, data);
    }

    static byte[] frame(byte type, byte[] data) {
        boolean longFrame = data.length > 255;
        ByteBuffer out = ByteBuffer.allocate((longFrame ? 7 : 4) + data.length + 2).put(type).put((byte) 1).put((byte) (longFrame ? 1 : 0));
        if (longFrame) out.putInt(data.length); else out.put((byte) data.length);
        out.put(data);
        return out.putShort(crc16(out.array(), out.position())).array();
    }

    /** CRC-16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF). */
    static short crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return (short) crc;
    }
}
