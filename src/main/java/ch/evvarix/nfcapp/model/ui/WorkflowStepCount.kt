/*
 * Allowed workflow lengths, each carrying its number of steps.
 */
package ch.evvarix.nfcapp.model.ui

enum class WorkflowStepCount(val steps: Int) {
    ONE(1),
    TWO(2),
}
