/*
 * Gives system sans-serif typefaces by family name: medium for labels, light for numbers.
 */
package drawing

import android.content.Context
import android.graphics.Typeface

object TypefaceProvider {
    fun labelTypeface(context: Context): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun numberTypeface(context: Context): Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
}
