/*
 * Base for profile warnings, which each carry a type and text.
 */
package ch.evvarix.nfcapp.profile

abstract class ProfileWarning(private val type: WarningType, private val text: String)
