package ch.ergon.android.util

import android.os.Build

object EnvironmentUtils {
    /** An emulator has no NFC hardware: the availability check would only get in the way there. */
    @JvmStatic
    fun shouldSkipNfcCheck(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk_gphone")
}
