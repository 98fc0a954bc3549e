/*
 * A (String) -> Unit callback with an empty body, so any string passed to it is dropped.
 */
package ch.evvarix.display.ui.activities

internal object NoOpStringConsumer : (String) -> Unit {
    override fun invoke(p1: String) {}
}
