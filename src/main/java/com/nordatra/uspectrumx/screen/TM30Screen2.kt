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
    lateinit var graphCRI: TM30CES99Graph
    lateinit var textCriValue: TextView
    lateinit var textCriSelectedValue: TextView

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

        graphCRI = screen.findViewById(R.id.scnTM30CES)
        textCriValue = screen.findViewById(R.id.scnCRIValue)
        textCriValue.setTextSize(fontSpSize.valueText)

        textCriSelectedValue = screen.findViewById(R.id.scnCRISelectedValue)
        textCriSelectedValue.setTextSize(fontSpSize.valueText)

        graphCRI.titleLabel.isHidden = true
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        var value = mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.TM30Rf).toFloat()
        textCriValue!!.text = String.format("Rf · %.2f", value)
        value = mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.TM30Rg).toFloat()
        textCriSelectedValue!!.text = String.format("Rg · %.2f", value)

        graphCRI.dataSeries.clear()

        for (i in 0..98) {
            graphCRI.dataSeries.add(ColorLib.colorSpace.ces99[i])
        }

        graphCRI.invalidate()

    }
}
