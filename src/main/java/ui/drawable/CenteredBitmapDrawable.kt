package ui.drawable

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication

/**
 * Draws the bitmap moved up by half the canvas height, less half its own height,
 * plus a small margin.
 */
internal class CenteredBitmapDrawable(res: Resources?, bitmap: Bitmap?)
    : BitmapDrawable(res, bitmap) {
    override fun draw(canvas: Canvas) {
        val cHeight = canvas.height / 2
        val bHeight = intrinsicHeight / 2
        canvas.save()
        // Example: a 400 px canvas and a 100 px bitmap shift by -200 + 50 + margin, so up 150 px
        // less the margin.
        canvas.translate(
                0f, (
                -cHeight
                        + bHeight +
                ObsavanApplication.getInstance().resources.getDimension(R.dimen.smallest_margin))
        )
        super.draw(canvas)
        // Undoes the translation so later drawing on this canvas is not shifted.
        canvas.restore()
    }
}
