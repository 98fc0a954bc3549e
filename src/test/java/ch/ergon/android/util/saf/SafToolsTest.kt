/*
 * Runs SafTools against a temp folder exposed as a document tree by TempFolderDocumentsProvider.
 * The tests cover finding, renaming, listing and reading a file below the tree URI, a missing path
 * raising FileNotFoundException, and lastModified of a directory with and without recursion. Each
 * test builds the tree through profilesTree, which also writes profiles/a.xml.
 */
package ch.ergon.android.util.saf

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SafToolsTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val safTools = SafTools(context)

    /**
     * The file is written after the tree URI exists. newFolder throws if profiles already exists,
     * so this may run only once per test.
     */
    private fun profilesTree() = TempFolderDocumentsProvider.treeUri("test.documents", temp.root).also {
        File(temp.newFolder("profiles"), "a.xml").writeText("<profile/>")
    }

    @Test
    fun findsAndRenamesAFileBelowATreeUri() {
        val treeUri = profilesTree()
        val root = safTools.getTreeDocumentFile(treeUri)
        // findFile takes a path relative to the root document and walks its folders.
        assertEquals("a.xml", safTools.findFile(root, "profiles/a.xml")!!.name)

        assertTrue(safTools.renameTo(root, "profiles/a.xml", "b.xml"))

        assertEquals(listOf("b.xml"), safTools.listNamesInDirectory(root, "profiles"))
        // openInputStream takes the tree URI itself and a path with a leading slash; the renamed
        // file keeps its old content.
        assertEquals("<profile/>", safTools.openInputStream(treeUri, "/profiles/b.xml").reader().readText())
    }

    @Test(expected = FileNotFoundException::class)
    fun aMissingPathIsNotFound() {
        safTools.findFile(safTools.getTreeDocumentFile(profilesTree()), "profiles/none.xml")
    }

    @Test
    fun lastModifiedOfADirectoryIsTheLatestBelowIt() {
        val treeUri = profilesTree()
        // Timestamps are set after every file is created, contents first and folders after,
        // because creating an entry changes its folder's modification time.
        File(temp.newFolder("profiles", "sub"), "c.xml").apply { writeText("c") }.setLastModified(5_000_000L)
        File(temp.root, "profiles/sub").setLastModified(2_000_000L)
        File(temp.root, "profiles/a.xml").setLastModified(3_000_000L)
        File(temp.root, "profiles").setLastModified(1_000_000L)
        val root = safTools.treeDocument(treeUri)

        // Recursive gives the latest time below profiles: c.xml's 5,000,000 beats a.xml's
        // 3,000,000, sub's 2,000,000 and profiles' own 1,000,000.
        assertEquals(5_000_000L, safTools.lastModified(safTools.findPath(root, "profiles"), recursive = true))
        // Without recursion only the folder's own time counts, 1,000,000.
        assertEquals(1_000_000L, safTools.lastModified(root, "profiles"))
    }
}
