package saffinder

import saffile.SafFile

/**
 * Finds the files below [root] whose relative path matches a file name pattern regex (FileNamePattern.toRegex()),
 * the SAF counterpart of logback's FileFinder: each "/"-separated part is matched against one level of names.
 */
class SafFileFinder(private val root: SafFile) {

    class Result(val files: List<SafFile>, val directories: List<SafFile>)

    fun find(regex: String): Result {
        val parts = regex.split(PATTERN_SEPARATOR).filter { it.isNotEmpty() }
        val files = mutableListOf<SafFile>()
        val directories = mutableListOf<SafFile>()
        if (parts.isNotEmpty()) find(root, parts, 0, files, directories)
        return Result(files, directories)
    }

    private fun find(dir: SafFile, parts: List<String>, index: Int, files: MutableList<SafFile>, directories: MutableList<SafFile>) {
        val part = parts[index]
        for (child in dir.childFiles()) {
            if (!matches(part, child.asFile().name)) continue
            if (index == parts.size - 1) {
                files.add(child)
            } else if (child.isDirectory()) {
                // like FileFinder.findDirs, only directories named by a pattern are candidates for removal
                if (isRegex(part)) directories.add(child)
                find(child, parts, index + 1, files, directories)
            }
        }
    }

    private fun isRegex(part: String) = part.contains(REGEX_MARKER_START) && part.contains(REGEX_MARKER_END)

    private fun matches(part: String, name: String): Boolean =
        if (isRegex(part)) {
            Regex(part.replace(REGEX_MARKER_START, "").replace(REGEX_MARKER_END, "")).containsMatchIn(name)
        } else {
            part == name
        }

    companion object {
        private const val REGEX_MARKER_START = "(?:\uFFFE)?"
        private const val REGEX_MARKER_END = "(?:\uFFFF)?"
        private const val PATTERN_SEPARATOR = "/"
    }
}
