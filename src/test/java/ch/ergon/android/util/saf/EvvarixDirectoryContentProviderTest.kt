/*
 * Checks that the provider under authority ch.evvarix.display.directory serves files from the
 * document tree whose URI is stored in the app preferences under KEY_TREE_URI. The temp folder is
 * exposed as a tree, a profile file is written into its profiles folder, and reading
 * profiles/a.xml through the content resolver must return that file's text.
 */
package ch.ergon.android.util.saf

import android.net.Uri
import ch.evvarix.display.application.DisplayApplication
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EvvarixDirectoryContentProviderTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication() as DisplayApplication

    @Test
    fun servesAFileOfTheProfileFolderByItsContentUri() {
        val treeUri = TempFolderDocumentsProvider.treeUri("test.documents", temp.root)
        File(temp.newFolder("profiles"), "a.xml").writeText("<profile id=\"a\"/>")
        // Robolectric's pipe is a file: let the provider's pipe writer finish before the reader reads
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // the provider the manifest registers injects itself through DisplayApplication's component
        context.preferences.preferences.edit().putString(PreferencesProfileResource.KEY_TREE_URI, treeUri.toString()).commit()
        // The tree URI was committed synchronously just before, so it is already stored when the
        // provider resolves the path below the tree; the !! is there because openInputStream may
        // return null.
        val served = context.contentResolver.openInputStream(Uri.parse("content://ch.evvarix.display.directory/profiles/a.xml"))!!
            .use { it.readBytes() }

        // Kotlin's String(ByteArray) decodes as UTF-8.
        assertEquals("<profile id=\"a\"/>", String(served))
    }
}
