package com.nordatra.uspectrumx.MKModule.Graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import kotlin.math.exp

/** Chromaticity diagram (CIE 1931 xy or CIE 1976 u'v') with the spectral locus and the measured point. */
class CIEGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseGraph(context, attrs, defStyleAttr)
{
    // false draws the CIE 1976 u'v' diagram
    var isCIE1931 : Boolean = true
    // The measured point is always CIE 1931 x,y; the 1976 diagram converts it to u',v'.
    var xyPt : PointF = PointF()

    companion object
    {
        // The fitted tails are too flat to give the right chromaticity outside this band, and the
        // true locus hardly moves beyond it, so the outline ends here and the purple line closes it.
        private const val LOCUS_START_NM = 420
        private const val LOCUS_END_NM = 640
        private const val LOCUS_STEP_NM = 5

        // Spectral locus in x,y from the multi-lobe fit of the CIE 1931 colour-matching functions
        // (Wyman, Sloan and Shirley 2013).
        private val locusXY : List<PointF> = (LOCUS_START_NM..LOCUS_END_NM step LOCUS_STEP_NM).map { nm ->
            val w = nm.toDouble()
            val bigX = 1.056 * lobe(w, 599.8, 37.9, 31.0) + 0.362 * lobe(w, 442.0, 16.0, 26.7) - 0.065 * lobe(w, 501.1, 20.4, 26.2)
            val bigY = 0.821 * lobe(w, 568.8, 46.9, 40.5) + 0.286 * lobe(w, 530.9, 16.3, 31.1)
            val bigZ = 1.217 * lobe(w, 437.0, 11.8, 36.0) + 0.681 * lobe(w, 459.0, 26.0, 13.8)
            val sum = bigX + bigY + bigZ
            PointF((bigX / sum).toFloat(), (bigY / sum).toFloat())
        }

        // Gaussian with a different width below and above its peak
        private fun lobe(w: Double, peak: Double, widthBelow: Double, widthAbove: Double): Double {
            val t = (w - peak) / (if (w < peak) widthBelow else widthAbove)
            return exp(-0.5 * t * t)
        }

        // x,y -> u',v'
        private fun toUV(pt: PointF): PointF {
            val d = -2f * pt.x + 12f * pt.y + 3f
            return PointF(4f * pt.x / d, 9f * pt.y / d)
        }
    }

    override fun layoutGraph()
    {
        // 0..0.8 x 0..0.9 for 1931, 0..0.6 x 0..0.6 for 1976, one tick every 0.1
        val xEnd = if (isCIE1931) 0.8f else 0.6f
        val yEnd = if (isCIE1931) 0.9f else 0.6f
        xTicks.range.start = 0f
        xTicks.range.end = xEnd
        xTicks.num = Math.round(xEnd * 10) + 1
        xTicks.floatFormat.integerDigits = 1
        xTicks.floatFormat.fractionDigits = 1
        yTicks.range.start = 0f
        yTicks.range.end = yEnd
        yTicks.num = Math.round(yEnd * 10) + 1
        yTicks.floatFormat.integerDigits = 1
        yTicks.floatFormat.fractionDigits = 1
        // no reference axis
        yReferenceTicks.range.start = 0f
        yReferenceTicks.range.end = 0f

        super.layoutGraph()
    }

    override fun drawGraphBody(canvas: Canvas)
    {
        super.drawGraphBody(canvas)
        val density = resources.displayMetrics.density

        //spectral locus, closed by the purple line
        val locusPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 2f * density
            isAntiAlias = true
        }
        val locusPath = Path()
        for ((i, xy) in locusXY.withIndex()) {
            val pixel = dataToPixel(if (isCIE1931) xy else toUV(xy))
            if (i == 0) locusPath.moveTo(pixel.x, pixel.y) else locusPath.lineTo(pixel.x, pixel.y)
        }
        locusPath.close()
        canvas.drawPath(locusPath, locusPaint)

        //measured point
        val pointPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
            isAntiAlias = true
        }
        val pixel = dataToPixel(if (isCIE1931) xyPt else toUV(xyPt))
        canvas.drawCircle(pixel.x, pixel.y, 4f * density, pointPaint)
    }
}
