/*
 * Lets other apps read files from a user-chosen storage directory as a stream over a pipe. When
 * the platform attaches the provider, it records a content URI base built from the provider's
 * authority. The first openFile call injects the settings and storage helpers. Each openFile call
 * then turns the requested URI path into a path relative to the directory held in the settings,
 * opens it through SafTools, and hands the stream to a writer that copies it into the pipe in the
 * background. Querying, inserting, updating and deleting are not supported.
 */
package ch.ergon.android.util.saf

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import ch.evvarix.nfcapp.profile.ProfileResource
import ch.ergon.android.util.AppLog
import dagger.android.AndroidInjection
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject

/**
 * A content provider that serves files below the configured directory through pipes, so that other apps can read them.
 */
@Suppress("unused", "RedundantOverride", "UNUSED_PARAMETER")
class EvvarixDirectoryContentProvider : ContentProvider() {

    /**
     * Companion state is per process, so every instance of this provider in the process shares the
     * single contentUriBase.
     */
    companion object {
        /**
         * The base URI to be used to access content within this [ContentProvider].
         * Only set once and unchanged throughout the lifecycle of a content provider instance.
         */
        private var contentUriBase: Uri? = null

        private val log = AppLog.TagLogger(EvvarixDirectoryContentProvider::class.java)

        /**
         * Sets the [contentUriBase] exactly once (or throws an [IllegalStateException] if attempted for a 2nd time).
         */
        @Synchronized
        private fun setContentUriBaseOnce(contentUriBaseString: String) {
            // A second instance attaching in the same process fails here with an
            // IllegalStateException.
            check(contentUriBase == null) { "cannot re-initialize contentUriBase" }
            contentUriBase = Uri.parse(contentUriBaseString)
        }
    }

    @Inject
    lateinit var settings: ProfileResource
    @Inject
    lateinit var safTools: SafTools

    /**
     * Injection is not done here; openFile triggers it on first use.
     */
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * Initializes the [contentUriBase] exactly once.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        // The base is set before super.attachInfo, which in turn calls onCreate, so the base is
        // already available there.
        initContentUriBase(info)
        super.attachInfo(context, info)
    }

    private fun initContentUriBase(providerInfo: ProviderInfo?) {
        log.info("initializing contentUriBase")
        if (providerInfo == null) {
            log.error("failure initializing contentUriBase: providerInfo is null")
            return
        }
        setContentUriBaseOnce("${ContentResolver.SCHEME_CONTENT}://${providerInfo.authority}")
    }

    /**
     * Performs dependency injection on first use; does nothing once the dependencies are set.
     */
    @Synchronized
    fun injectDependencies() {
        // The settings field stands in for all injected fields, because one inject call sets them
        // together; @Synchronized makes concurrent first calls inject only once.
        if (::settings.isInitialized) {
            return
        }
        log.info("about to perform DI on EvvarixDirectoryContentProvider")
        AndroidInjection.inject(this)
        log.info("finished performing DI on EvvarixDirectoryContentProvider")
    }

    /**
     * This and the following overrides do nothing and return null or 0, so file access goes
     * through openFile only.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        injectDependencies()
        log.debug("uri got requested: $uri")
        // The source stream is opened on the calling thread, so lookup errors surface here. The
        // writer then copies it on a background thread.
        return openPipeHelper(uri, "*/*", null, openSourceStream(uri), InputStreamPipeWriter())
    }

    private fun openSourceStream(uri: Uri): InputStream? {
        val evvarixDirectoryUri: Uri? = settings.uri
        if (evvarixDirectoryUri == null) {
            log.error("evvarixDirectoryUri is undefined in DeviceProfileFactorySettings")
            return null
        }
        // A null path, or a missing directory setting, makes the source null; the writer then logs
        // this and writes nothing.
        val strippedSegments: String? = stripLeadingSlash(uri.path)
        if (strippedSegments == null) {
            log.error("path in uri is invalid: $uri")
            return null
        }
        return safTools.openInputStream(evvarixDirectoryUri, strippedSegments)
    }

    private fun stripLeadingSlash(path: String?): String? {
        // Only one leading slash is removed: "/a/b.txt" becomes "a/b.txt", while "a" and null are
        // returned unchanged.
        return if (path?.startsWith('/') == true) path.substring(1) else path
    }

    /**
     * Copies the given input stream into the pipe.
     */
    private class InputStreamPipeWriter : PipeDataWriter<InputStream?> {
        override fun writeDataToPipe(output: ParcelFileDescriptor, uri: Uri, mimeType: String, opts: Bundle?, inputStream: InputStream?) {
            if (inputStream == null) {
                log.error("given InputStream is null")
                return
            }
            try {
                // The nested use blocks close both the source and the pipe's write end, even when
                // copying fails.
                inputStream.use { input ->
                    FileOutputStream(output.fileDescriptor).use { out ->
                        val byteCount: Long = input.copyTo(out)
                        log.debug("writeDataToPipe() copied $byteCount bytes")
                        out.flush()
                    }
                }
            } catch (e: IOException) {
                log.warn("writeDataToPipe(): failure transferring data -- maybe the receiving end closed prematurely without reading all data: ${e.message}")
                // Closing with an error lets the reading side tell a failed transfer apart from a
                // normal end of data.
                output.closeWithError("writeDataToPipe(): failure transferring data")
            }
        }
    }

}
