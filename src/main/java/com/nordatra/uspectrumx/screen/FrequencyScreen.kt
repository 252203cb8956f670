/*
 * Plots the flicker data in the main activity's SPM file as a time-domain or a frequency-domain
 * curve, chosen with a two-segment switcher. selectedDomain keeps that choice between appearances,
 * with 0 meaning time and any other value meaning frequency. viewWillAppear checks the matching
 * segment, and a change of segment goes through selectDomain, which sets the graph's data type and
 * redraws it. Each redraw resets the graph and then fills it with downsampled peaks of the chosen
 * data.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.Color
import android.graphics.PointF
import android.support.constraint.ConstraintLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MKModule.Graph.DomainType
import com.nordatra.uspectrumx.MKModule.Graph.FrequencyGraph
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureMode
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import info.hoang8f.android.segmented.SegmentedGroup

class FrequencyScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var screen: ConstraintLayout
    lateinit var switcher: SegmentedGroup
    lateinit var graph: FrequencyGraph
    private var selectedDomain = 0

    init {
        mode = MeasureMode.Flicker
    }

    fun selectDomain(domain: Int) {
        selectedDomain = domain
        graph.dataType = if (selectedDomain == 0) {
            DomainType.TimeDomain
        } else {
            DomainType.Frequency
        }
        refreshGraph()
    }

    override fun viewDidAppear() {
        super.viewDidAppear()
        refreshGraph()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        screen = activity.layoutInflater.inflate(R.layout.scn_frequency, body, true) as ConstraintLayout
        graph = screen.findViewById(R.id.scnFrequencyGraph)
        switcher = screen.findViewById(R.id.scnFrequencySwitcher)

        // The first segment is checked before the listener is attached, so loading the view does
        // not call selectDomain.
        switcher.check(R.id.scnFrequencySwitcherItem0)
        switcher.setTintColor(Color.parseColor("#ff33b5e5"), Color.parseColor("#000000"))
        for (i in 0 until switcher.childCount) {
            val button = switcher.getChildAt(i) as RadioButton
            button.setTextSize(fontSpSize.textSize)  // Font Size SP
        }
        switcher.setOnCheckedChangeListener { _, checkedId ->  selectDomain(if (checkedId == R.id.scnFrequencySwitcherItem0) 0 else 1); refreshGraph() }
    }

    override fun viewWillAppear() {
        super.viewWillAppear()
        switcher.check(if (selectedDomain == 0) R.id.scnFrequencySwitcherItem0 else R.id.scnFrequencySwitcherItem1)
    }

    fun refreshGraph() {
        val mainActivity = activity as MainActivity
        val spm = mainActivity.spmFile
        // The parameter is converted through Float, so a decimal frequency is truncated to a whole
        // number.
        graph.frequency = spm.getFlickerParamByKeyID(SPMFileKeyId.FlkFrequency).toFloat().toInt()
        graph.reset()
        val data = when(graph.dataType) {
            DomainType.TimeDomain -> {  spm.flkData?.timeDomain }
            DomainType.Frequency -> {  spm.flkData?.freqDomain }
            else -> { null }
        }
        // When there is no flicker data the graph has still been reset, so it is drawn empty.
        data?.let {
            val count = when(graph.dataType) {
                // Only the first half of the time-domain array is plotted. For example, 8192
                // samples give a count of 4096.
                DomainType.TimeDomain -> {  it.size / 2 }
                DomainType.Frequency -> {  it.size }
                else -> { 0 }
            }
            val max = 1024
            // Keep at most about max points: the peak of each group of samples
            val incremental = if (count <= max) { 1 } else { count / max }
            for (j in 1 until count step incremental) {
                // The peak starts at (0, 0), so a group with no positive y adds the origin.
                // Otherwise the sample object itself is added.
                var peak = PointF()
                for (i in j until j + incremental) {
                    if (i >= count) break
                    val sample = it[i]
                    if (sample.y > peak.y) {
                        peak = sample
                    }
                }
                graph.xySeries.add(peak)
            }
        }
        graph.requestLayout()
        graph.invalidate()
    }
}
