/*
 * Keeps gateway settings as strings in the app's default SharedPreferences, with every key
 * prefixed by PREFIX, and hands out one lazily created shared instance. Values are read back as
 * ints. The RSSI sensitivity key is mapped from a named level, other keys are parsed as integers,
 * and anything unreadable yields 0.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GatewaySettings {

    public static final String RSSI_SENSITIVITY_SETTING = "RSSI_SENSITIVITY_SETTING";

    public static final String RECONNECT_TIMEOUT = "RECONNECT_TIMEOUT";

    private static final String PREFIX = "at.cisc.evvarix.";

    private static GatewaySettings instance;

    private SharedPreferences preferences;

    private GatewaySettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static GatewaySettings getInstance(Context context) {

        if (instance == null) {

            instance = new GatewaySettings(context);

        }

        return instance;
    }

    /**
     * Missing keys read as "0". For RSSI_SENSITIVITY_SETTING, Low gives 10, Normal gives 0, High
     * gives -10 (case-insensitive) and any other text gives 0. For other keys, " 30 " gives 30 and
     * "abc" gives 0.
     */
    public int getIntValue(String key) {

        String selectedValue = preferences.getString(PREFIX + key, "0");

        if (key.equalsIgnoreCase(RSSI_SENSITIVITY_SETTING)) {

            if (selectedValue.equalsIgnoreCase("Low")) {

                return 10;
            } else if (selectedValue.equalsIgnoreCase("Normal")) {
                return 0;
            } else if (selectedValue.equalsIgnoreCase("High")) {
                return -10;
            }
            return 0;
        }
        try {
            return Integer.parseInt(selectedValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Takes the value first and the key second; apply() commits asynchronously.
     */
    public void setValue(String value, String key) {
        preferences.edit().putString(PREFIX + key, value).apply();
    }
}
