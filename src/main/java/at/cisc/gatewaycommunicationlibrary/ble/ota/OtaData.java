/*
 * Carries the three images for an update plus the enums OtaUpdater uses for its state, target,
 * update kind and reboot mode. OtaUpdater uploads the first image for the BLE stack, the second
 * for the BLE app and the third for the gateway firmware.
 */
package at.cisc.gatewaycommunicationlibrary.ble.ota;

public class OtaData {

    private final byte[] first;
    private final byte[] second;
    private final byte[] third;

    /**
     * Stores the array references as given, so later changes to the caller's arrays show through
     * the getters.
     */
    public OtaData(byte[] first, byte[] second, byte[] third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public byte[] getSecond() {
        return second;
    }

    public byte[] getThird() {
        return third;
    }

    public byte[] getFirst() {
        return first;
    }

    public enum OtaState {
        OTA_INIT(1),
        OTA_CONNECT(2),
        OTA_FIND_SERICES_CHARS(3),
        OTA_BEGIN(4),
        OTA_UPLOAD(5),
        OTA_DONE(6),
        OTA_NEXT(7),
        OTA_END(8);

        OtaState(int value) {
        }
    }

    public enum UpdateTarget {
        OTA_BLE_STACK(1),
        OTA_BLE_APP(2),
        OTA_GW_FW(3);

        UpdateTarget(int value) {
        }
    }

    public enum UpdateType {
        OTA_COMPLETE_SOFTWARE_UPDATE(1),
        OTA_BLE_SOFTWARE_UPDATE(2),
        OTA_FW_UPDATE(3);

        UpdateType(int value) {
        }
    }

    public enum RebootMode {
        OTA_NONE(1),
        OTA_DFU_MODE(2),
        OTA_DFU_REBOOT_MODE(3),
        OTA_BOOT_DFU(4),
        OTA_NORMAL_REBOOT_MODE(5);

        RebootMode(int value) {
        }
    }
}
