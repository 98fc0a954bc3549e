package app.display

import Q0.h_2
import Q0.w_2

/** Centralized dimens to keep look & feel consistent **/
object Dimens {
	val headerFontSize = w_2.g(16)
	val bodyFontSize = w_2.g(20)

	val smallSpacing = h_2.k(8f)
	val horizontalPadding = h_2.k(16f)
	val verticalPadding = h_2.k(16f)

	val rowHeight = h_2.k(34f)

	val bubbleHeight = h_2.k(25f)
	val largeHeight = h_2.k(60f)

}
