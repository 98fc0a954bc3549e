/*
 * Profile load exception built from a free-form message string.
 */
package ch.evvarix.nfcapp.profile

class ProfileMessageException(message: String) : ProfileLoadException(message)
