/*
 * Shows the TM30 result screen: a graph plus Rf and Rg readings taken from the main activity's
 * loaded measurement file. viewDidLoad inflates the layout and binds the graph and the two text
 * views, and viewWillAppear, which needs those bindings to exist, refreshes the numbers and the
 * graph data each time the screen is shown.
 */
package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.ColorLib
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MKModule.Graph.TM30CES99Graph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen

class TM30Screen2(activity: ViewControllerActivity) : MeasureResultScreen(activity) {

    private val mainActivity = activity as MainActivity
    lateinit var screen: ConstraintLayout
    lateinit var graphCes: TM30CES99Graph
    lateinit var textRfValue: TextView
    lateinit var textRgValue: TextView

    init {
        title = ""
    }

    override fun viewDidLoad() {
        super.viewDidLoad()

        screen = activity.layoutInflater.inflate(
            R.layout.scn_tm30_ces,
            body,
            true
        ) as ConstraintLayout

        graphCes = screen.findViewById(R.id.scnTM30CES)
        textRfValue = screen.findViewById(R.id.scnCRIValue)
        textRfValue.setTextSize(fontSpSize.valueText)

        textRgValue = screen.findViewById(R.id.scnCRISelectedValue)
        textRgValue.setTextSize(fontSpSize.valueText)

        graphCes.titleLabel.isHidden = true
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        var value = mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.TM30Rf).toFloat()
        // %.2f rounds to two decimals, so 85.456 is shown as "Rf · 85.46".
        textRfValue!!.text = String.format("Rf · %.2f", value)
        value = mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.TM30Rg).toFloat()
        textRgValue!!.text = String.format("Rg · %.2f", value)

        graphCes.dataSeries.clear()

        // The range 0..98 is inclusive, so exactly 99 entries are copied; clearing first keeps
        // repeated appearances from appending a second set.
        for (i in 0..98) {
            graphCes.dataSeries.add(ColorLib.colorSpace.ces99[i])
        }

        graphCes.invalidate()

    }
}
