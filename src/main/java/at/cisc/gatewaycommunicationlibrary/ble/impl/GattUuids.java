/*
 * Holds the gateway's GATT service and characteristic UUIDs and builds, at class load, a table
 * from each service to its characteristics and their constant names. findServiceOf searches that
 * table from a characteristic back to its service, and the getters hand out the live maps, so any
 * change a caller makes is seen by every later lookup. The OTA name table is shared: the same
 * inner map sits in both the full table and the OTA-only table.
 */
package at.cisc.gatewaycommunicationlibrary.ble.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GattUuids {

    private static final UUID NUS_SERVICE_UUID = UUID.fromString("6e65df85-2e4f-4d72-adf5-d41d46eedf88");
    /**
     * Not placed in any map, so findServiceOf returns null for it.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID DATA_EXCHANGE_CHARACTERISTIC_UUID = UUID.fromString("55859853-7743-401f-bd5c-53b0294862a6");
    public static final UUID NOTIY_MASTER_CHARACTERISTIC_UUID = UUID.fromString("fc77b47c-662f-46b4-9169-2298085faa4f");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("ba90741d-a3e9-4a63-b48b-70abaccd2d11");
    public static final UUID MAC_ADDRESS_CHARACTERISTIC_UUID = UUID.fromString("7b2101bb-7440-4761-815d-b04ed62bcce7");
    public static final UUID GW_IDENTIFIER_CHARACTERISTIC_UUID = UUID.fromString("034ad374-c4fb-47bb-8188-9c6621ea2289");
    public static final UUID NFC_TAG_TYPE_CHARACTERISTIC_UUID = UUID.fromString("a43f9f2c-a26f-4c64-88cf-2b1e90006844");
    public static final UUID GENERAL_METADATA_CHARACTERISTIC_UUID = UUID.fromString("27457f33-532e-48e9-9bc8-9aa130883d47");
    public static final UUID VERSION_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("53a57251-8c50-4ea8-88d8-412ecc75d1e7");
    public static final UUID BLE_VERSION_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("a408d308-b92b-4f90-b634-71b3067cea19");

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID OTA_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    public static final UUID OTA_DATA_CHARACTERISTIC_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * Filled in the static block with three services, each mapped to a name table of its
     * characteristics.
     */
    private static HashMap<UUID, HashMap<UUID, String>> serviceCharacteristics = new HashMap<>();
    private static HashMap<UUID, HashMap<UUID, String>> otaServiceCharacteristics = new HashMap<>();

    /**
     * Used only as a scratch reference while the static block fills tables; afterwards it points
     * at the OTA table.
     */
    private static HashMap<UUID, String> characteristicNames = new HashMap<>();

    static {
        // The UUID constants above are not compile-time constants, so they must be declared before
        // this block; moved below it, they would still be null here and the maps would get null
        // keys.
        characteristicNames.put(DATA_EXCHANGE_CHARACTERISTIC_UUID, "DATA_EXCHANGE_CHARACTERISTIC_UUID");
        characteristicNames.put(NOTIY_MASTER_CHARACTERISTIC_UUID, "NOTIY_MASTER_CHARACTERISTIC_UUID");

        serviceCharacteristics.put(NUS_SERVICE_UUID, characteristicNames);

        // A fresh map is needed here, otherwise the following puts would land in the first
        // service's table.
        characteristicNames = new HashMap<>();
        characteristicNames.put(BATTERY_LEVEL_CHARACTERISTIC_UUID, "BATTERY_LEVEL_CHARACTERISTIC_UUID");
        characteristicNames.put(MAC_ADDRESS_CHARACTERISTIC_UUID, "MAC_ADDRESS_CHARACTERISTIC_UUID");
        characteristicNames.put(GW_IDENTIFIER_CHARACTERISTIC_UUID, "GW_IDENTIFIER_CHARACTERISTIC_UUID");
        characteristicNames.put(NFC_TAG_TYPE_CHARACTERISTIC_UUID, "NFC_TAG_TYPE_CHARACTERISTIC_UUID");
        characteristicNames.put(GENERAL_METADATA_CHARACTERISTIC_UUID, "GENERAL_METADATA_CHARACTERISTIC_UUID");
        characteristicNames.put(VERSION_NUMBER_CHARACTERISTIC_UUID, "VERSION_NUMBER_CHARACTERISTIC_UUID");
        characteristicNames.put(BLE_VERSION_NUMBER_CHARACTERISTIC_UUID, "BLE_VERSION_NUMBER_CHARACTERISTIC_UUID");

        serviceCharacteristics.put(UUID.fromString("39fc3581-cf94-4613-8096-f0c1495727ca"), characteristicNames);

        characteristicNames = new HashMap<>();
        characteristicNames.put(OTA_CONTROL_CHARACTERISTIC_UUID, "OTA_CONTROL_CHARACTERISTIC_UUID");
        characteristicNames.put(OTA_DATA_CHARACTERISTIC_UUID, "OTA_DATA_CHARACTERISTIC_UUID");
        serviceCharacteristics.put(OTA_SERVICE_UUID, characteristicNames);

        // The same map instance as the OTA entry above, so edits through either getter affect
        // both.
        otaServiceCharacteristics.put(OTA_SERVICE_UUID, characteristicNames);
    }

    public static HashMap<UUID, HashMap<UUID, String>> getOtaServiceCharacteristics() {
        return otaServiceCharacteristics;
    }

    /**
     * Scans services in HashMap order and returns the first whose table holds the characteristic;
     * each characteristic is listed under one service, so the order does not change the answer,
     * and an unknown UUID gives null.
     */
    public static UUID findServiceOf(UUID characteristic) {
        for (Map.Entry<UUID, HashMap<UUID, String>> serviceCharacteristic : serviceCharacteristics.entrySet()) {
            if (serviceCharacteristic.getValue().get(characteristic) != null) {
                return serviceCharacteristic.getKey();
            }
        }

        return null;
    }

    public static HashMap<UUID, HashMap<UUID, String>> getServiceCharacteristics() {
        return serviceCharacteristics;
    }
}
