/*
 * Warning of type USED_INTERNAL_FILE whose detail is the import file name.
 */
package ch.evvarix.nfcapp.profile

data class UsedInternalFileInsteadWarning(val importFileName: String) : ProfileWarning(WarningType.USED_INTERNAL_FILE, importFileName)
