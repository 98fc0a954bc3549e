/*
 * Checks that the content provider under authority ch.evvarix.display.assets serves the app's
 * assets. The bytes read through the content resolver must equal those read directly from the
 * AssetManager, and an unknown asset name must make the open throw FileNotFoundException.
 */
package ch.ergon.android.util

import android.net.Uri
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class AssetContentProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun servesAnAssetOfTheAppByItsContentUri() {
        // Reads the asset directly as the reference for the bytes the provider serves.
        val expected = context.assets.open("logback.xml").use { it.readBytes() }
        val served = context.contentResolver
            .openAssetFileDescriptor(Uri.parse("content://ch.evvarix.display.assets/logback.xml"), "r")!!
            .createInputStream().use { it.readBytes() }
        assertArrayEquals(expected, served)
    }

    @Test(expected = FileNotFoundException::class)
    fun aMissingAssetIsNotFound() {
        // There is no assertion: the expected exception on the annotation is the whole check.
        context.contentResolver.openAssetFileDescriptor(Uri.parse("content://ch.evvarix.display.assets/none.xml"), "r")
    }
}
