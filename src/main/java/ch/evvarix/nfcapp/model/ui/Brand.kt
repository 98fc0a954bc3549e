/*
 * Lists the brands, with @JsonProperty giving each one's JSON spelling.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonProperty

enum class Brand {
    @JsonProperty("Evvarix")
    EVVARIX,
    @JsonProperty("ZoneEase")
    ZONE_EASE,
}
