/*
 * Lists the display and location details that any profile resource provides.
 */
package ch.evvarix.nfcapp.profile

import android.net.Uri

interface ProfileResource {
    val isHidden: Boolean
    val isRequired: Boolean
    val label: String
    val uri: Uri?
}
