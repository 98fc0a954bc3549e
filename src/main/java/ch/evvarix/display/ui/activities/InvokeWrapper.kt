/*
 * Forwards each call to the wrapped no-argument function and adds no behaviour of its own.
 */
package ch.evvarix.display.ui.activities

internal class InvokeWrapper(
    private val target: () -> Unit
) : () -> Unit {
    override fun invoke() {
        target()
    }
}
