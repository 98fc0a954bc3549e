/*
 * Converts density-independent pixels to pixels for the context's display, and renders drawable
 * resources into bitmaps.
 */
package drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue
import androidx.core.content.ContextCompat

object DimensionUtil {
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** Renders the drawable [resId] (bitmap, vector or shape) at its intrinsic size. */
    fun loadBitmap(context: Context, resId: Int): Bitmap {
        // checkNotNull throws IllegalStateException if the resource cannot be loaded as a
        // drawable.
        val drawable = checkNotNull(ContextCompat.getDrawable(context, resId))
        // Drawables without a size, such as plain colours, report -1, so each side is raised to at
        // least 1 pixel.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must cover the whole canvas before drawing, or the drawable paints into its
        // previous bounds.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
