package ch.evvarix.nfcapp.profile

data class UsedInternalFileInsteadWarning(val importFileName: String) : ProfileWarning(ProfileWarningType.USED_INTERNAL_FILE, importFileName)
