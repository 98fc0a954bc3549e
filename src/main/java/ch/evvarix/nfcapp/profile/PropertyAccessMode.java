/*
 * States where a property can be accessed. BOTH counts as having both EEPROM and MP access, and
 * every value except NOT_ON_DEVICE counts as being on the device.
 */
package ch.evvarix.nfcapp.profile;

@marker.Marker
public enum PropertyAccessMode {
    EEPROM,
    MP_TUNNEL,
    BOTH,
    NOT_ON_DEVICE;

    public boolean hasEepromAccess() {
        return this == EEPROM || this == BOTH;
    }

    public boolean hasMpAccess() {
        return this == MP_TUNNEL || this == BOTH;
    }

    public boolean hasOnlyEepromAccess() { return this == EEPROM; }

    public boolean isNotOnDevice() {
        return this == NOT_ON_DEVICE;
    }

    public boolean isOnDevice() {
        return this != NOT_ON_DEVICE;
    }
}
