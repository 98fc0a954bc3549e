package ch.evvarix.nfcapp.model.ui

/**
 * UI element whose visibility is controlled by a JavaScript function.
 */
interface VisibilityProvider {
    /**
     * JavaScript expression evaluating to true if the contents should be shown
     */
    fun isVisible(): JavaScriptFunction?
}
