/*
 * Profile load exception that passes a file name to its parent.
 */
package ch.evvarix.nfcapp.profile

class ProfileFileException(file: String) : ProfileLoadException(file)
