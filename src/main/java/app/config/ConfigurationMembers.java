/*
 * Sets the injected fields of a ConfigurationImpl from outside that class, with each static method
 * writing one dependency into the matching field of the given instance. The methods only assign,
 * so a field stays unset until its method is called, and calling a method again replaces the
 * earlier value.
 */
package app.config;

import android.content.Context;

import app.bytes.ByteWrapperFactory;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import ch.evvarix.nfcapp.profile.ProfileValidator;

public final class ConfigurationMembers {
    private ConfigurationMembers() {
    }

    public static void injectContext(ConfigurationImpl instance, Context context) {
        instance.context = context;
    }

    public static void injectByteWrapperFactory(ConfigurationImpl instance, ByteWrapperFactory byteWrapperFactory) {
        instance.byteWrapperFactory = byteWrapperFactory;
    }

    public static void injectDeviceProfileFactory(ConfigurationImpl instance, DeviceProfileFactory deviceProfileFactory) {
        instance.deviceProfileFactory = deviceProfileFactory;
    }

    /**
     * The ProfileValidator is stored in the field named specialPurposeProperties.
     */
    public static void injectSpecialPurposeProperties(ConfigurationImpl instance, ProfileValidator specialPurposeProperties) {
        instance.specialPurposeProperties = specialPurposeProperties;
    }
}
