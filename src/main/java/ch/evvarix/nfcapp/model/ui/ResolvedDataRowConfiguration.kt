/*
 * A graph row whose value and axis-limit parameters are already resolved to display parameters.
 */
package ch.evvarix.nfcapp.model.ui

data class ResolvedDataRowConfiguration constructor(
    val valueParameter: DisplayParameter?,
    val axisMinParameter: DisplayParameter?,
    val axisMaxParameter: DisplayParameter?,
    val interpolatedLine: Boolean,
)
