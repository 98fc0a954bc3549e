/*
 * Selects the kind of workflow step: CONFIGURATION or WRITE.
 */
package ch.evvarix.nfcapp.model.ui

import marker.Marker

@Marker
enum class ConfigurableWorkflowStepType {
    CONFIGURATION,
    WRITE
}
