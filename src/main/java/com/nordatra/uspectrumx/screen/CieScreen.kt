/*
 * Shows a measured chromaticity point on a CIE graph, with its CCT and coordinates as text.
 * viewDidLoad inflates the layout and binds the lateinit views, so it must run before
 * viewWillAppear uses them. viewWillAppear reads MainActivity's spectrum file and fills the title,
 * graph and labels according to the graph's isCIE1931 mode.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.PointF
import android.support.constraint.ConstraintLayout
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MKModule.Graph.CIEGraph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen

class CieScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var screen: ConstraintLayout
    lateinit var graphCIE: CIEGraph
    lateinit var textCieCCT: TextView
    lateinit var textCieCoordinate: TextView

    /**
     * After viewWillAppear this holds x,y in CIE1931 mode but u',v' in CIE1976 mode, so it does
     * not always equal graphCIE.xyPt.
     */
    lateinit var pt: PointF

    override fun viewDidLoad() {
        super.viewDidLoad()
        screen = activity.layoutInflater.inflate(R.layout.scn_cie, body, true) as ConstraintLayout
        graphCIE = screen.findViewById(R.id.scnCIEGraph)
        textCieCCT = screen.findViewById(R.id.scnCIECCT)
        textCieCCT.textSize = fontSpSize.textSize
        textCieCoordinate = screen.findViewById(R.id.scnCIECoordinate)
        textCieCoordinate.textSize = fontSpSize.textSize

        graphCIE.titleLabel.isHidden = true
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        // This is evaluated on each appearance, so a mode change on the graph shows up the next
        // time the screen appears.
        title = if (graphCIE.isCIE1931) "CIE1931" else "CIE1976"

        val mainActivity = this.activity as MainActivity
        val spmFile = mainActivity.spmFile

        textCieCCT.text = "CCT · ${mainActivity.spmFile.getFormattedParamByKeyID(SPMFileKeyId.CCT)}"

        pt = PointF(
                spmFile.getParamByKeyID(SPMFileKeyId.SmallX).toFloat(),
                spmFile.getParamByKeyID(SPMFileKeyId.SmallY).toFloat()
        )

        // The graph always gets the x,y pair, whatever the mode, and invalidate makes it redraw
        // with the new point.
        graphCIE.xyPt = pt
        graphCIE.invalidate()

        if (graphCIE.isCIE1931) {
            // Both values use formatValue with the Unknown key and are joined by getCsvSeparator,
            // giving "x: <x><sep> y: <y>".
            textCieCoordinate.text = "x: ${spmFile.formatValue(pt.x, SPMFileKeyId.Unknown)}${getCsvSeparator()} y: ${spmFile.formatValue(pt.y, SPMFileKeyId.Unknown)}"
            graphCIE.xAxisLabel.text = "x"
            graphCIE.yAxisLabel.text = "y"
        }
        else {
            // The graph keeps the xy point; the u'v' coordinates are only shown as text
            pt = PointF(
                    mainActivity.spmFile.getParamByKeyID(SPMFileKeyId.U).toFloat(),
                    mainActivity.spmFile.getParamByKeyID(SPMFileKeyId.V).toFloat())
            textCieCoordinate.text = "u': ${spmFile.formatValue(pt.x, SPMFileKeyId.Unknown)}${getCsvSeparator()} v': ${spmFile.formatValue(pt.y, SPMFileKeyId.Unknown)}"
            graphCIE.xAxisLabel.text = "u'"
            graphCIE.yAxisLabel.text = "v'"
        }
    }
}
