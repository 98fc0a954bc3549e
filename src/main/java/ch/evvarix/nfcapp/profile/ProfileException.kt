/*
 * Exception subclass that carries only a message string, with no cause.
 */
package ch.evvarix.nfcapp.profile

class ProfileException(s: String): Exception(s)
