package app.display

import M.m_2

data class SettingsRow(
		val title: String,
		val rowClickHandler: (() -> Unit)? = null,
		val content: (m_2, Int) -> Unit
)
