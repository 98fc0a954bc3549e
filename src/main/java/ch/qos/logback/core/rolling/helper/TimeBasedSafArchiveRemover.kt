/*
 * Deletes old log archives that the SafFileFinder locates for the file name pattern. clean deletes
 * files whose parsed date falls before the maxHistory boundary, trims the remaining files to
 * totalSizeCap, then deletes directories judged empty. Expired files are taken out of the working
 * list before the size cap runs, so they are not counted toward it. maxHistory and totalSizeCap
 * start at zero until the setters are called. cleanAsynchronously submits the same clean to the
 * context's scheduled executor.
 */
package ch.qos.logback.core.rolling.helper

import ch.qos.logback.core.spi.ContextAwareBase
import ch.qos.logback.core.util.FileSize
import saffile.SafFile
import saffinder.SafFileFinder

import java.io.FilenameFilter
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.Future

open class TimeBasedSafArchiveRemover(
    private val safFileFinder: SafFileFinder,
    private val fileNamePattern: FileNamePattern,
    private val rc: RollingCalendar
) : ContextAwareBase(), ArchiveRemover {

    private var maxHistory = 0
    private var totalSizeCap: Long = 0

    private val dateParser = DateParser(fileNamePattern)
    private val fileSorter = FileSorter(dateParser, IntParser(fileNamePattern))

    override fun clean(now: Date) {
        val filesAndDirectories = findFilesAndDirectories()
        val files = filesAndDirectories.files.toMutableList()
        filterFiles(files, createExpiredFileFilter(now)).forEach { delete(it) }
        // A cap of zero or below turns size trimming off.
        if (totalSizeCap != 0L && totalSizeCap > 0) capTotalSize(files)
        deleteEmptyDirs(filesAndDirectories.directories)
    }

    override fun cleanAsynchronously(now: Date): Future<*> =
        context.scheduledExecutorService.submit { clean(now) }

    override fun setMaxHistory(maxHistory: Int) {
        this.maxHistory = maxHistory
    }

    override fun setTotalSizeCap(totalSizeCap: Long) {
        this.totalSizeCap = totalSizeCap
    }

    private fun delete(file: SafFile): Boolean {
        return file.delete().also { ok ->
            if (!ok) addWarn("cannot delete $file")
        }
    }

    private fun deleteEmptyDirs(directories: List<SafFile>) {
        filterEmptyDirs(directories).forEach { delete(it) }
    }

    /**
     * Collects empty directories, walking the given list in reverse order so that
     * deeper directories are judged before the ones above them.
     */
    private fun filterEmptyDirs(directories: List<SafFile>): List<SafFile> {
        val reversedDirectories = directories.reversed()
        val deque = ArrayDeque<SafFile>()
        for (it in reversedDirectories) {
            val size = it.childFiles().size
            if (size == 0 || (size == 1 && deque.isNotEmpty() && it == deque.peekLast())) {
                // empty, or holding a single entry and equal to the last collected directory
                deque.add(it)
            }
        }
        return deque.toList()
    }

    private fun findFilesAndDirectories() = safFileFinder.find(fileNamePattern.toRegex())

    private fun capTotalSize(files: List<SafFile>) {
        // create map with path and file, sort accords to path
        val pathsAndFiles = files.map { it.asFile().path to it }.toMap()
        val arrayOfPaths = pathsAndFiles.keys.toTypedArray()
        fileSorter.sort(arrayOfPaths)

        var totalSize = 0L
        var totalRemoved = 0L
        for (path in arrayOfPaths) {
            val file = pathsAndFiles[path]!!
            var fileSize = file.length()
            // The sizes of deleted files still add to the running total, so once it passes the cap
            // every later file is deleted as well. Example: cap 10 with sizes 4, 5 and 3 in sorted
            // order keeps 4 (total 4) and 5 (total 9), then deletes 3 because 9 + 3 = 12 > 10.
            if (totalSize + fileSize > totalSizeCap) {
                addInfo("Deleting [$file] of size ${FileSize(fileSize)}")
                if (!delete(file)) {
                    // cannot delete file, no clean up reported
                    fileSize = 0
                }
                totalRemoved += fileSize
            }
            totalSize += fileSize
        }
        addInfo("Removed  ${FileSize(totalRemoved)} of files")
    }

    private fun createExpiredFileFilter(now: Date) = FilenameFilter { _, filename ->
        val fileDate = dateParser.parseFilename(filename)
        // The negated maxHistory moves the boundary that many periods back from now. A file is
        // expired only when its normalized date is strictly earlier than the normalized boundary.
        val firstDateToKeep = rc.getEndOfNextNthPeriod(now, -maxHistory)
        rc.normalizeDate(fileDate) < rc.normalizeDate(firstDateToKeep)
    }

    internal fun filterFiles(files: MutableList<SafFile>, filter: FilenameFilter): List<SafFile> {
        return files.filter {
            // The filter receives the full path rather than a bare name, and a null directory.
            filter.accept(null, it.asFile().path)
        }.also {
            files.removeAll(it)
        }
    }

    override fun toString(): String = "c.q.l.core.rolling.helper.TimeBasedSafArchiveRemover"
}
