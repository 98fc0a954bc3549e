/*
 * Two powered states, read and written as the JSON strings "no" and "powered".
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonProperty

enum class PoweredMode {
    @JsonProperty("no")
    NO,

    @JsonProperty("powered")
    POWERED,
}
