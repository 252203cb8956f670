/*
 * Displays TM30 results in a TM30Graph, with a two-item segmented switcher that chooses which plot
 * is drawn. viewDidLoad inflates the layout, starts on the first item with setRfRgPlot(false),
 * styles the switcher and sets its listener. Checking any item other than the first passes true
 * and redraws. viewWillAppear resets the graph, copies ptRfRg and the reference and test data from
 * the main activity's spmFile when tm30Data is present, then redraws.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.Graph.TM30Graph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import info.hoang8f.android.segmented.SegmentedGroup

class TM30Screen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var screen : ConstraintLayout
    lateinit var switcher : SegmentedGroup
    lateinit var graph: TM30Graph

    /**
     * Index 0 selects the first item and any other index selects the second. When this changes the
     * selection, RadioGroup.check fires the listener set in viewDidLoad, which updates the plot.
     */
    fun selectItem(index: Int) {
        val id = when(index) {
            0 -> R.id.scnTM30SwitcherItem0
            else -> R.id.scnTM30SwitcherItem1
        }

        switcher.check(id)
    }

    override fun viewDidLoad() {
        super.viewDidLoad()

        screen = activity.layoutInflater.inflate(R.layout.scn_tm30, body, true) as ConstraintLayout

        graph = screen.findViewById(R.id.scnTM30Graph)
        graph.setRfRgPlot(false)

        switcher = screen.findViewById(R.id.scnTM30Switcher)
        switcher.check(R.id.scnTM30SwitcherItem0)
        switcher.setTintColor(Color.parseColor("#ff33b5e5"), Color.parseColor("#000000"))
        // Applies the shared text size to every switcher child, each cast to RadioButton.
        for (idx in 0 until switcher.childCount) {
            (switcher.getChildAt(idx) as RadioButton)?.let {
                it.textSize = fontSpSize.textSize
            }
        }

        switcher.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: RadioGroup?, id: Int) {
                graph.setRfRgPlot(when(id) {
                    R.id.scnTM30SwitcherItem0 -> false
                    else -> true
                })
                graph.invalidate()
            }
        })
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        val mainActivity = activity as MainActivity

        // The graph is reset before the optional copy, so with no tm30Data it keeps whatever state
        // reset leaves instead of the previous measurement.
        graph.reset()

        mainActivity.spmFile.tm30Data?.let {
            graph.ptRfRg = it.ptRfRg
            graph.dataRef = it.ref_cdicon
            graph.dataTst = it.tst_cdicon
        }
        "ptRfRg: ${graph.ptRfRg}".l()

        // Logs each reference and test entry pair by index, up to the size of dataRef.
        for (idx in 0 until graph.dataRef.size) {
            "graph.dataRef[$idx]: ${graph.dataRef[idx]}, graph.dataTst[$idx]: ${graph.dataTst[idx]}".l()
        }
        graph.invalidate()
    }
}
