package ch.evvarix.nfcapp.profile

/**
 * Filter descriptors by their file name.
 *
 * @see FilenamePatternFilter
 */
internal object FilenameRegexFilter : (String) -> Boolean {

    override fun invoke(filename: String): Boolean {
        // Uses matches(), so the pattern must cover the entire file name.
        return DeviceProfileFactory.xmlProfilePattern.matcher(filename).matches()
    }
}
