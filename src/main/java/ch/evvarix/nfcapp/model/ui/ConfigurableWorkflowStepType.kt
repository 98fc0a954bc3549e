package ch.evvarix.nfcapp.model.ui

import annotation.Marker

@Marker
enum class ConfigurableWorkflowStepType {
    CONFIGURATION,
    WRITE
}
