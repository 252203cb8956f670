/*
 * Shows colour-rendering results: the overall CRI, a bar graph of R1 to R15 and the value of one
 * selected index. viewDidLoad binds the views and installs a bar-touch listener. viewWillAppear
 * resets the selection to R9 and refills the bars from MainActivity's spectrum file.
 */
package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MKModule.Graph.CRIGraph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen

class CriScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var screen: ConstraintLayout
    lateinit var graphCRI: CRIGraph
    lateinit var textCriValue: TextView
    lateinit var textCriSelectedValue: TextView

    /**
     * The cast runs at construction, so building this screen with any other activity throws a
     * ClassCastException.
     */
    val mainActivity: MainActivity = activity as MainActivity

    init {
        title = "CRI"
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        screen = activity.layoutInflater.inflate(R.layout.scn_cri, body, true) as ConstraintLayout
        graphCRI = screen.findViewById(R.id.scnCRIGraph)
        textCriValue = screen.findViewById(R.id.scnCRIValue)
        textCriValue.textSize = fontSpSize.textSize
        textCriSelectedValue = screen.findViewById(R.id.scnCRISelectedValue)
        textCriSelectedValue.textSize = fontSpSize.textSize

        graphCRI.titleLabel.isHidden = true
        graphCRI.eventListener = object : CRIGraph.BarTouchListener {
            override fun onBarTouched(index: Int) {
                // The index is zero-based: bar 0 is labelled R1 and reads key CriR1.ordinal + 0.
                // This relies on CriR1 to CriR15 having consecutive ordinals.
                val text = "R%d · %.2f".format(index + 1, mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.CriR1.ordinal + index).toFloat())
                textCriSelectedValue.text = text
                textCriSelectedValue.setTextColor(graphCRI.CRI_COLOR[index].toInt())
            }

        }
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        textCriValue.text = "CRI · %.2f".format(mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.CRI).toFloat())
        textCriSelectedValue.text = "R9 · %.2f".format(mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.CriR9).toFloat())
        // R9 sits at index 8, which matches the index + 1 labelling in the touch listener.
        textCriSelectedValue.setTextColor(graphCRI.CRI_COLOR[8].toInt())

        // The series is cleared first, so each appearance replaces the bars instead of appending
        // another set.
        graphCRI.dataSeries.clear()
        for (keyId in SPMFileKeyId.CriR1.ordinal .. SPMFileKeyId.CriR15.ordinal) {
            graphCRI.dataSeries.add(mainActivity.spmFile.getParamByKeyID(keyId).toFloat())
        }

        graphCRI.invalidate()
    }
}
