/*
 * Displays a measured spectrum as a graph with a cursor driven by a seek bar. viewDidLoad inflates
 * the layout and sizes the value label, graph and seek bar so that the seek bar's track lines up
 * with the graph's plot area. Each viewWillAppear rebuilds the series from the ColorLib.colorSpace
 * raw samples, one point per index starting at rawStart, finds the peak, and places both the
 * cursor view and the seek bar on it. Moving the seek bar maps its progress back to a sample,
 * updates the value text and moves the cursor. viewDidLoad must run before viewWillAppear, because
 * the latter uses the lateinit views.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.PointF
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.ColorLib
import com.nordatra.uspectrumx.MKModule.Graph.SpectrumGraph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils
import kotlin.math.floor

class SpectrumScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var screen : ConstraintLayout

    lateinit var spectrumGraph: SpectrumGraph
    lateinit var seekBar : SeekBar
    lateinit var seekBarCursor : View
    /**
     * Holds the sum of the raw samples last plotted. viewWillAppear compares against it to decide
     * whether the graph needs invalidating.
     */
    private var seriesSum: Float = 0.0f
    lateinit var spectrumValue : TextView

    init {
        title = "Spectrum"
    }

    /**
     * Formats the wavelength with no decimals and the value with two decimals, joined by the CSV
     * separator. For example, (555.4, 12.345) shows as 555 nm, then the separator, then 12.35
     * mW/m².
     */
    fun showCursorValue(pt: PointF) {
        val text = String.format("%.0f nm${getCsvSeparator()} %.2f mW/m\u00B2", pt.x, pt.y)
        spectrumValue.text = text
        "spectrumValue.text:${spectrumValue.text}".l()
    }

    override fun viewDidDisappear() {
        super.viewDidDisappear()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val heightInPixel = metrics.heightPixels

        screen = activity.layoutInflater.inflate(R.layout.scn_spectrum, body, true) as ConstraintLayout
        // When the display is under 2880 pixels tall, the screen height is capped to the display
        // height minus the toolbar height. Taller displays keep the inflated height.
        if (heightInPixel < 2880) {
            screen.layoutParams.height = heightInPixel - activity.resources.getDimension(R.dimen.toolbarHeight).toInt()
        }
        spectrumValue = screen.findViewById(R.id.scnSpectrumValue)
        // Shows a zero reading until viewWillAppear replaces it with the peak.
        val text = String.format("%.0f nm${getCsvSeparator()} %.2f mW/m\u00B2", 0.0, 0.0)
        spectrumValue.text = text
        spectrumValue.textSize = fontSpSize.valueText

        spectrumGraph = screen.findViewById(R.id.scnSpectrumGraph)
        var screenW = UiUtils.converter.getScreenWidth(context)
        UiUtils.converter.initDensity(context)

        spectrumGraph.titleLabel.isHidden = false
        spectrumGraph.xAxisLabel.text = "nm"
        spectrumGraph.yAxisLabel.text = "mW/m\u00B2"

        spectrumGraph.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent))
        // Lays the graph out as a screenW-by-screenW square before boundsOfPlotArea is read below.
        spectrumGraph.layout(0, 0, screenW, screenW)

        // Half of this 26 dp width pads each side of the seek bar. The bar is widened by the full
        // width and shifted left by half, so the track starts at the plot area's left edge and
        // spans exactly its width.
        var width = UiUtils.converter.dpToPx(context, 26)
        seekBar = screen.findViewById(R.id.scnSpectrumSeekbar)
        seekBar.setPadding(width / 2, 0, width / 2, 0)
        seekBar.layoutParams.width = spectrumGraph.boundsOfPlotArea.width()+width
        seekBar.translationX = spectrumGraph.boundsOfPlotArea.left.f - width / 2
        seekBarCursor = screen.findViewById(R.id.scnSpectrumSeekbarCursor)
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        val mainActivity = activity as MainActivity

        val colorSpace = ColorLib.colorSpace
        val raw = colorSpace.raw

        val rawStart = colorSpace.rawStart.toFloat()
        val rawCount = colorSpace.rawCount.toInt()

        var sum = 0.0f
        val ptMax = PointF()
        // The series is rebuilt on every appearance. If raw is null, the graph stays empty and
        // ptMax stays at (0, 0).
        spectrumGraph.series.clear()
        if (raw != null) {
            for (i in 0 until rawCount) {
                val wavelength = i.toFloat()+rawStart
                spectrumGraph.series.add(PointF(wavelength, raw[i]))

                sum += raw[i]
                // The strict comparison keeps the first wavelength when the peak value repeats.
                // Because ptMax starts at y = 0, a spectrum with no positive sample leaves the
                // peak at (0, 0).
                if (raw[i] > ptMax.y) {
                    ptMax.x = wavelength
                    ptMax.y = raw[i]
                }
            }
        }

        spectrumGraph.requestLayout()

        // The sum serves as a change check, so new data that happens to have the same sum skips
        // this invalidate.
        if (seriesSum != sum) {
            seriesSum = sum
            spectrumGraph.invalidate()
        }
        spectrumGraph.layoutGraph()

        val ptReal = spectrumGraph.dataToPixel(ptMax)
        ptReal.s()
        seekBarCursor.translationX = ptReal.x

        // The cursor height is cursorOffset plus the pixel distance from the origin up to the
        // point. For example, offset 40, origin.y 600 and point y 450 give 190. A point at y ≤ 0
        // gets just the offset.
        if (ptReal.y > 0)
            seekBarCursor.layoutParams.height = (cursorOffset + (spectrumGraph.origin.y - ptReal.y)).toInt()
        else
            seekBarCursor.layoutParams.height = cursorOffset

        seekBarCursor.requestLayout()
        "layoutParams.x:${seekBarCursor.translationX}".l()
        "layoutParams.height:${seekBarCursor.layoutParams.height}".l()

        showCursorValue(ptMax)

        // Repeats the seek bar alignment from viewDidLoad, this time against the plot area as laid
        // out by layoutGraph above.
        var width = UiUtils.converter.dpToPx(context, 26)
        seekBar = screen.findViewById(R.id.scnSpectrumSeekbar)
        seekBar.setPadding(width / 2, 0, width / 2, 0)
        seekBar.layoutParams.width = spectrumGraph.boundsOfPlotArea.width()+width
        seekBar.translationX = spectrumGraph.boundsOfPlotArea.left.f - width / 2

        // The listener is detached while max and progress are set, so moving the bar to the peak
        // does not run the handler. It is attached again afterwards.
        seekBar.setOnSeekBarChangeListener(null)
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is used as an index into raw, with wavelength rawStart + progress. A
                // null raw gives a value of 0.
                val ptXY = PointF(rawStart+progress, raw?.get(progress) ?: 0.0f)
                showCursorValue(ptXY)

                val ptReal = spectrumGraph.dataToPixel(ptXY)
                "listener -> ptReal: $ptReal".d()

                seekBarCursor.translationX = floor(ptReal.x.toDouble()).f
                if (ptReal.y > 0)
                    seekBarCursor.layoutParams.height = (cursorOffset + (spectrumGraph.origin.y - ptReal.y)).toInt()
                else
                    seekBarCursor.layoutParams.height = cursorOffset

                seekBarCursor.requestLayout()
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
            }
        }
        // The range 0 to rawCount - 1 matches the sample indices read by the listener. For
        // example, a peak at 555 with rawStart 380 sets progress to 175.
        seekBar.max = rawCount - 1
        seekBar.progress = (ptMax.x - rawStart).toInt()
        seekBar.setOnSeekBarChangeListener(listener)
    }

    // Space between the bottom of the plot area and the bottom of the graph view
    val cursorOffset: Int
        get() {
            return spectrumGraph.bottom - (spectrumGraph.boundsOfPlotArea.bottom + spectrumGraph.top)
        }
}
