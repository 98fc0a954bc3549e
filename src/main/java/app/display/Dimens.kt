package app.display

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Centralized dimens to keep look & feel consistent **/
object Dimens {
	/**
	 * Text sizes use sp, which follows the user's font scale; dp does not.
	 */
	val textSize = 16.sp
	val titleTextSize = 20.sp

	val itemSpacing = 8.dp
	val paddingStart = 16.dp
	val paddingEnd = 16.dp

	val rowHeight = 34.dp

	val iconSize = 25.dp
	val arrowIconSize = 60.dp

}
