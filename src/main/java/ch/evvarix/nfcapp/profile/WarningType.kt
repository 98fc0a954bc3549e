/*
 * Kinds of profile warning; only USED_INTERNAL_FILE exists.
 */
package ch.evvarix.nfcapp.profile

enum class WarningType {
    USED_INTERNAL_FILE
}
