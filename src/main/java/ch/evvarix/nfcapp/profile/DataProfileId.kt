/*
 * Pairs a data profile id with its version and derives keys that Jackson skips.
 */
package ch.evvarix.nfcapp.profile

import com.fasterxml.jackson.annotation.JsonIgnore

data class DataProfileId(val id: String, val version: String) {

    companion object { }

    @JsonIgnore val cloudRepresentation: String = "$id/$version"
    /**
     * For example, "2.1" gives "2", and a version without a dot is returned whole.
     */
    @JsonIgnore val majorVersion: String = version.substringBefore('.')


}
