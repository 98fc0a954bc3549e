/*
 * Draws one value readout onto a Canvas at a chosen position. The output is one of four things: a
 * disabled label, an automatic-mode label, a ventilation value with its brand label and bitmap, or
 * a temperature with its mode label and unit bitmap. Callers set the public state fields and then
 * call draw on each frame. Setting radius shrinks the shared text paints in place. The deactivated
 * flag swaps each paint and bitmap for its deactivated counterpart, while enabled false replaces
 * the whole readout with a single label.
 */
package app.display2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import ch.evvarix.nfcapp.model.ui.Brand

class ValueDisplay(
    private val paint: Paint,
    private val paintDeactivated: Paint,
    private val paintSmall: Paint,
    private val paintSmallDeactivated: Paint,
    private val celsiusBitmap: Bitmap,
    private val celsiusBitmapDeactivated: Bitmap,
    private val fahrenheitBitmap: Bitmap,
    private val fahrenheitBitmapDeactivated: Bitmap,
    private val ventilationBitmapZoneEase: Bitmap,
    private val ventilationBitmapZoneEaseDeactivated: Bitmap,
    private val ventilationBitmapEvvarix: Bitmap,
    private val ventilationBitmapEvvarixDeactivated: Bitmap,
    private val labelAbsoluteMode: String,
    private val labelRelativeMode: String,
    private val labelVentilationZoneEaseMode: String,
    private val labelVentilationEvvarix: String,
    private val labelPaint: Paint,
    private val labelDeactivated: String,
    private val labelPaintDeactivated: Paint,
    private val labelAutomaticMode: String,
)  {

    // true: value shown with a decimal part and the Celsius unit, false: integer value with the Fahrenheit unit
    var decimal = true
    /**
     * When true, the readout is still drawn but with the deactivated paints and bitmaps. This
     * differs from enabled, which hides the value entirely.
     */
    var deactivated = false
    var relativeMode = false
    var automaticMode = false
    var ventilationMode = false
    var ventilationType: Brand = Brand.EVVARIX
    var radius = 0f
        set(value) {
            field = value
            scaleTextSizes()
        }
    var position = PointF()
    var value = "20.0"
    var enabled = true

    /**
     * Multiplies the text sizes by 90% of radius/(2·textSize). For example, textSize 60 and radius
     * 100 give 100/120·0.9 = 0.75, so the text size becomes 45. Since 2·45 = 90 is below 100,
     * setting the same radius again changes nothing.
     */
    private fun scaleTextSizes() {
        if (radius < paint.textSize*2) {
            val radiusRatio = (radius / (paint.textSize*2)) * 0.9f
            paint.textSize *= radiusRatio
            paintSmall.textSize *= radiusRatio
            labelPaint.textSize *= radiusRatio
        }
    }

    fun draw(canvas: Canvas) {
        // All rows are laid out relative to a baseline 40 pixels above position.y.
        val startY = position.y + -40
        if (!enabled) {
            canvas.drawText(
                labelDeactivated,
                position.x,
                startY + labelPaint.textSize/2,
                labelPaintDeactivated,
            )
            return
        }

        if (automaticMode) {
            canvas.drawText(
                labelAutomaticMode,
                position.x,
                startY + labelPaint.textSize/2,
                labelPaintDeactivated,
            )
        } else if (ventilationMode) {
            canvas.drawText(
                value,
                position.x + paint.textSize/3.8f,
                startY,
                if (deactivated) paintDeactivated else paint
            )
            canvas.drawText(
                if (ventilationType == Brand.ZONE_EASE) labelVentilationZoneEaseMode else labelVentilationEvvarix,
                position.x,
                startY + labelPaint.textSize*2,
                if (deactivated) labelPaintDeactivated else labelPaint,
            )
            // Because this when is used as a value, it must cover every Brand entry.
            val ventilationBitmap = when(ventilationType) {
                Brand.ZONE_EASE -> if (deactivated) ventilationBitmapZoneEaseDeactivated else ventilationBitmapZoneEase
                Brand.EVVARIX -> if (deactivated) ventilationBitmapEvvarixDeactivated else ventilationBitmapEvvarix
            }
            canvas.drawBitmap(
                ventilationBitmap,
                position.x - ventilationBitmapZoneEase.width/2,
                startY + labelPaint.textSize*3f,
                paint,
            )
        } else {
            // When decimal is true, value must contain a dot, because parts[1] is read below. For
            // example, "20.0" splits into "20" and "0".
            val parts = value.split(".")
            // Shifts the number right by a fraction of the text size. With textSize 38, relative
            // integer mode shifts by 10 and absolute mode by about 17.3, while relative decimal
            // mode stays at 0.
            val offsetX = if (relativeMode && decimal) {
                0f
            } else if (relativeMode && !decimal) {
                paint.textSize/3.8f
            } else {
                paint.textSize/2.2f
            }
            if (decimal) {
                canvas.drawText(
                    parts[0],
                    position.x + offsetX,
                    startY,
                    if (deactivated) paintDeactivated else paint
                )
                // The decimal part uses the smaller paint and is raised by a quarter of the main
                // text size, so it sits above the integer baseline.
                canvas.drawText(
                    "." + parts[1],
                    position.x + offsetX,
                    startY - ((paint.textSize) / 4),
                    if (deactivated) paintSmallDeactivated else paintSmall
                )
            } else {
                canvas.drawText(
                    parts[0],
                    position.x + offsetX,
                    startY,
                    if (deactivated) paintDeactivated else paint
                )
            }
            canvas.drawText(
                if (relativeMode) labelRelativeMode else labelAbsoluteMode,
                position.x,
                startY + labelPaint.textSize*2,
                if (deactivated) labelPaintDeactivated else labelPaint,
            )
            // The decimal flag also chooses the unit: Celsius for decimal values, Fahrenheit for
            // integer values.
            val unitBitmap = if (decimal) {
                if (deactivated) celsiusBitmapDeactivated else celsiusBitmap
            } else {
                if (deactivated) fahrenheitBitmapDeactivated else fahrenheitBitmap
            }
            canvas.drawBitmap(
                unitBitmap,
                position.x - unitBitmap.width/2,
                startY + labelPaint.textSize*2.5f,
                paint,
            )
        }
    }

    /**
     * Sets only the main and small value paints. Label paints and deactivated paints keep their
     * own colors.
     */
    var color: Int
        get() = paint.color
        set(color) {
            paint.color = color
            paintSmall.color = color
        }

    companion object {
        const val SPACING_DP = 8
    }

}
