/*
 * Draws a measured PPFD spectrum beside a reference spectrum read from a text file, with a seek
 * bar that moves a vertical cursor across the plot and shows the wavelength and value under it.
 * viewDidLoad inflates the layout and fits the seek bar to the graph's plot area. viewWillAppear
 * then fills both graph series, puts the cursor on the highest measured sample and installs the
 * seek bar listener. viewWillAppear and the listener use views and lateinit fields set in
 * viewDidLoad, so viewDidLoad has to run first.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.PointF
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.ColorLib
import com.nordatra.uspectrumx.MKModule.Graph.SpectrumGraph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils
import java.io.File

class PpfdSpectrumScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {

    lateinit var ppfdscreen: ConstraintLayout
    lateinit var ppfdspectrumGraph: SpectrumGraph
    lateinit var ppfdseekBar: SeekBar
    lateinit var ppfdseekBarCursor: View
    lateinit var ppfdSpectrumValue: TextView
    lateinit var referencePPFD: TextView
    /**
     * Sum of all measured samples, reset to zero and rebuilt on each viewWillAppear.
     */
    private var totalPpfd: Float = 0.toFloat()
    lateinit var ppfdFilePath: String
    lateinit var rawReferenceData: String

    init {
        title = "PPFD Spectrum"
    }

    // 顯示nm值與ppfd值
    fun updateValueText(pt: PointF) {
        // The wavelength is shown with no decimals and the value with four, so PointF(450.4,
        // 1.23456) reads "450 nm", the CSV separator, then " 1.2346 umol/m²/s".
        ppfdSpectrumValue.text = String.format("%.0f nm" + getCsvSeparator() + " %.4f umol/m\u00b2/s", pt.x, pt.y)
    }

    override fun viewDidDisappear() {
        super.viewDidDisappear()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        val size = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(size)
        val screenHeight = size.heightPixels
        ppfdscreen = activity.layoutInflater.inflate(R.layout.scn_ppfdspectrum, body, true) as ConstraintLayout
        // On displays shorter than 2880 px the screen height is set to the display height minus
        // the toolbar height, so the layout fits below the toolbar; taller displays keep the
        // layout's own height.
        if (screenHeight < 2880) {
            val para = ppfdscreen.layoutParams
            val sub = (activity.resources.getDimension(R.dimen.toolbarHeight)).toInt()
            para.height = screenHeight - sub
        }
        ppfdSpectrumValue = ppfdscreen.findViewById(R.id.scnPPFDSpectrumValue)
        ppfdSpectrumValue.textSize = fontSpSize.textSize
        // A zero placeholder is shown until viewWillAppear sets the peak value.
        ppfdSpectrumValue.text = String.format("%.0f nm" + getCsvSeparator() + " %.4f umol/m\u00b2/s", 0.0, 0.0)

        ppfdspectrumGraph = ppfdscreen.findViewById(R.id.scnPPFDSpectrumGraph)
        val screenWidth = UiUtils.converter.getScreenWidth(context)
        // 計算Graph高度
        val graphHeight = UiUtils.converter.getScreenHeight(context)
        ppfdspectrumGraph.titleLabel.isHidden = false
        ppfdspectrumGraph.xAxisLabel.text = "nm"
        ppfdspectrumGraph.yAxisLabel.text = "umol/m\u00b2/s"
        ppfdspectrumGraph.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent))

        // Reset location
        ppfdspectrumGraph.layout(0, 0, screenWidth, screenWidth)

        // Seek bar x translation & padding & reset length
        val cursorWidth = UiUtils.converter.dpToPx(context, 26)
        ppfdseekBar = ppfdscreen.findViewById(R.id.scnPPFDSpectrumSeekbar)
        // Half a cursor of padding on each side, a width of plot width plus one cursor, and a
        // shift left by half a cursor make the thumb travel exactly from the plot's left edge to
        // its right edge. For example, plot left 100, width 800 and cursor 26 give an 826 px bar
        // starting at 87, with the thumb centre running from 100 to 900.
        ppfdseekBar.setPadding(cursorWidth / 2, 0, cursorWidth / 2, 0)

        // Match the seek bar width to the plot area
        ppfdseekBar.layoutParams.width = ppfdspectrumGraph.boundsOfPlotArea.width() + cursorWidth
        ppfdseekBar.translationX = ppfdspectrumGraph.boundsOfPlotArea.left.toFloat() - (cursorWidth / 2).toFloat()

        // Seek bar cursor
        ppfdseekBarCursor = ppfdscreen.findViewById(R.id.scnPPFDSpectrumSeekbarCursor)
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        val activity = activity as MainActivity
        val dataToDraw = ColorLib.colorSpace.umraw
        val dataStart = ColorLib.colorSpace.rawStart
        val rawCount = ColorLib.colorSpace.rawCount.toInt()
        totalPpfd = 0f
        var topValue = PointF(0f, 0f)
        // 讀取reference spectrum
        val userConfig = activity.userConfig
        referencePPFD = ppfdscreen!!.findViewById(R.id.referenceppfd)
        referencePPFD.textSize = fontSpSize.textSize
        var referenceName = userConfig.getValue(DeviceConfig.ConfigKey.ReferenceSpectrum)
        // Underscores become spaces only in the label; the file path below still uses the raw
        // configured name.
        referenceName = referenceName.replace("_", " ")
        referencePPFD.text = referenceName
        ppfdFilePath = activity.pathDataDir + File.separator + userConfig.getValue(DeviceConfig.ConfigKey.ReferenceSpectrum) + ".txt"
        rawReferenceData = activity.spmFile.parsePpfd(ppfdFilePath)
        val referenceData = rawReferenceData.split("\n")
        val referenceRaw = ArrayList<Float>()
        // Each line of the parsed text must be a number or the literal "ERROR", which shows a
        // toast and is skipped; any other text makes parseFloat throw NumberFormatException.
        for (data in referenceData) {
            if (data == "ERROR") {
                activity.runOnUiThread { Toast.makeText(activity, "No File Found", Toast.LENGTH_SHORT).show() }
            } else {
                referenceRaw.add(java.lang.Float.parseFloat(data))
            }
        }
        ppfdspectrumGraph!!.referenceSeries.clear()
        if (referenceRaw.size > 0) {
            for (b in referenceRaw.indices) {
                // Reference samples are placed 1 nm apart from 350 nm, so index 0 is 350 nm and
                // index 10 is 360 nm.
                val wv = (b + 350).toFloat()
                ppfdspectrumGraph!!.referenceSeries.add(PointF(wv, referenceRaw[b]))
            }
        }
        ppfdspectrumGraph!!.series.clear()
        if (dataToDraw != null) {
            // Measured samples start at rawStart, 1 nm apart, and umraw must hold at least
            // rawCount values. The peak keeps the first of equal maxima, and if no value is above
            // zero it stays at (0, 0).
            for (b in 0 until rawCount) {
                val wv = (b + dataStart).toFloat()
                ppfdspectrumGraph!!.series.add(PointF(wv, dataToDraw[b]))
                totalPpfd = totalPpfd + dataToDraw[b]
                if (dataToDraw[b] > topValue.y) {
                    topValue = PointF(wv, dataToDraw[b])
                }
            }
        }
        ppfdspectrumGraph!!.requestLayout()
        ppfdspectrumGraph!!.invalidate()
        // The graph is laid out again before dataToPixel so the pixel mapping reflects the new
        // series.
        ppfdspectrumGraph!!.layoutGraph()

        val topValueOnScreen = ppfdspectrumGraph!!.dataToPixel(topValue)
        // The cursor runs from the peak down to the origin and then past the plot area's bottom
        // edge. For example, origin.y 900, peak y 300 and a gap of 40 give 640 px. A peak at y ≤ 0
        // gets only the gap.
        if (topValueOnScreen.y > 0) {
            ppfdseekBarCursor.layoutParams.height = (ppfdspectrumGraph!!.origin.y - topValueOnScreen.y + cursorBottomGap).toInt()
        } else {
            ppfdseekBarCursor.layoutParams.height = cursorBottomGap
        }

        ppfdseekBarCursor.run {
            translationX = topValueOnScreen.x + 2.toFloat()
            requestLayout()
        }
        updateValueText(topValue)

        // Seek bar x translation & padding & size
        val cursorWidth = UiUtils.converter.dpToPx(context, 26)
        ppfdseekBar.setPadding(cursorWidth / 2, 0, cursorWidth / 2, 0)
        ppfdseekBar.layoutParams.width = ppfdspectrumGraph!!.boundsOfPlotArea.width() + cursorWidth
        ppfdseekBar.translationX = ppfdspectrumGraph!!.boundsOfPlotArea.left.toFloat() - (cursorWidth / 2).toFloat()
        // The old listener is removed first so that setting max and progress does not call it with
        // the previous screen's data.
        ppfdseekBar.setOnSeekBarChangeListener(null)
        // Max is the last sample's index of dataToDraw.
        ppfdseekBar.max = rawCount - 1
        // Progress is the peak's sample index. With rawStart 340 and a peak at 555 nm it is 215.
        ppfdseekBar.progress = (topValue.x - dataStart).toInt()
        ppfdseekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
                // Progress p maps back to wavelength dataStart + p. If there is no data the value
                // shown is 0.
                val pt = PointF((dataStart + p).toFloat(), dataToDraw?.get(p) ?: 0f)
                updateValueText(pt)
                val ptReal = ppfdspectrumGraph!!.dataToPixel(pt)
                ppfdseekBarCursor.run {
                    translationX = Math.floor(ptReal.x.toDouble()).toFloat()
                    if (ptReal.y > 0) {
                        layoutParams.height = (ppfdspectrumGraph!!.origin.y - ptReal.y + cursorBottomGap).toInt()
                    } else {
                        layoutParams.height = cursorBottomGap
                    }
                    requestLayout()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    // Distance between the graph's bottom edge and the bottom of its plot area
    val cursorBottomGap: Int
        get() = ppfdspectrumGraph.bottom - (ppfdspectrumGraph.boundsOfPlotArea.bottom + ppfdspectrumGraph.top)

}
