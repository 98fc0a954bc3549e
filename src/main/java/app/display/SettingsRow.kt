/*
 * Holds a settings row's title, optional click handler and composable content.
 */
package app.display

import androidx.compose.runtime.Composable

data class SettingsRow(
		val title: String,
		val rowClickHandler: (() -> Unit)? = null,
		val content: @Composable () -> Unit
)
