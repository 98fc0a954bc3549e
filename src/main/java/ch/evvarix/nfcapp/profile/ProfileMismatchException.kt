package ch.evvarix.nfcapp.profile

/**
 * The device does not match the profile it is read or written with.
 */
class ProfileMismatchException(message: String?) : Exception(message)
