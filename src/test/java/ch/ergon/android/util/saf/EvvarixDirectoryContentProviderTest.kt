package ch.ergon.android.util.saf

import android.content.Context
import android.net.Uri
import ch.evvarix.nfcapp.profile.ProfileResource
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

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun servesAFileOfTheProfileFolderByItsContentUri() {
        val treeUri = TempFolderDocumentsProvider.treeUri("test.documents", temp.root)
        File(temp.newFolder("profiles"), "a.xml").writeText("<profile id=\"a\"/>")
        // Robolectric's pipe is a file: let the provider's pipe writer finish before the reader reads
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // the fields as DisplayComponents' ContentProviderMembers sets them on the provider the manifest registers
        val served = context.contentResolver.acquireContentProviderClient("ch.evvarix.display.directory")!!.use { client ->
            val provider = client.localContentProvider as EvvarixDirectoryContentProvider
            provider.settings = object : ProfileResource {
                override val isHidden = false
                override val isRequired = false
                override val label = "profiles"
                override val uri: Uri = treeUri
            }
            provider.safTools = SafTools(context)
            context.contentResolver.openInputStream(Uri.parse("content://ch.evvarix.display.directory/profiles/a.xml"))!!
                .use { it.readBytes() }
        }

        assertEquals("<profile id=\"a\"/>", String(served))
    }
}
