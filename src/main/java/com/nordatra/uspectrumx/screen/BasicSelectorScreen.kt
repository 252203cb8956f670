/*
 * Lets the user tick which of the mode's parameter labels are selected and writes the choice back
 * to the mode's selector file. selectedMap holds a ticked flag per label: viewWillAppear resets
 * every label to false and marks the file's items true. The nested adapter flips entries and the
 * running count on each tap, and viewWillDisappear merges the map into the reloaded file and saves
 * it. The grid shows the full label list padded with blank cells to whole rows.
 */
package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureMode
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.screen.module.SelectorFile
import com.nordatra.uspectrumx.util.UiUtils

class BasicSelectorScreen(activity: ViewControllerActivity,
                          type: MeasureMode)
    : MeasureResultScreen(activity) {

    lateinit var screen : ConstraintLayout

    lateinit var info : TextView
    lateinit var recycler : RecyclerView
    lateinit var layoutManager : GridLayoutManager
    lateinit var recyclerAdapter : SelectorAdapter
    /**
     * Running count, set from the file size on appear and then moved by one on each tap rather
     * than recounted from the map.
     */
    private var selectedCount = 0
    private var selectedMap = HashMap<String, Boolean>()

    private lateinit var mainActivity : MainActivity
    lateinit var selectorFile : SelectorFile

    lateinit var paramsList : ArrayList<String>
    private var columns = 0

    init {
        title = "Basic Selector"
        mode = type

        mainActivity = getActivity() as MainActivity

        // paramsList is the mode's full label list from spmFile; modes other than Spectrometer and
        // Flicker leave it and selectorFile unassigned.
        if (mode == MeasureMode.Spectrometer) {
            selectorFile = mainActivity.specSelectorFile
            paramsList = mainActivity.spmFile.getColorParamLabelList()
            columns = 2
            layoutManager.spanCount = columns
        } else if (mode == MeasureMode.Flicker) {
            selectorFile = mainActivity.flkSelectorFile
            paramsList = mainActivity.spmFile.getFlickerParamLabelList()
            columns = 2
            layoutManager.spanCount = columns
        }
    }

    fun setSelectedCount(count: Int) {
        selectedCount = count
    }

    override fun viewDidLoad() {
        super.viewDidLoad()

        mainActivity = getActivity() as MainActivity

        menu.visibility = View.GONE
        rootView.setBackgroundResource(R.drawable.background_setting)

        screen = activity.layoutInflater.inflate(R.layout.scn_basic_selector, body, true) as ConstraintLayout
        info = screen.findViewById(R.id.scnBasicSelectorInfo) as TextView
        recycler = screen.findViewById(R.id.scnBasicSelectorRecycler) as RecyclerView

        val screenWidth = UiUtils.converter.getScreenWidth(activity)
        val recyclerWidth = screenWidth - (UiUtils.converter.dpToPx(this.getContext(), 20) * 2)

        val message = StringBuilder()
        message.append("screen width: ${UiUtils.converter.getScreenWidth(activity)}")
        message.append(", recyclerWidth: $recyclerWidth")

        // Two spans, the same as columns, so getItemCount's padding fills each row.
        layoutManager = GridLayoutManager(activity.applicationContext, 2)
        recyclerAdapter = SelectorAdapter(this)

        recycler.setHasFixedSize(true)
        recycler.layoutManager = layoutManager
        recycler.adapter = recyclerAdapter
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        //init hashMap keys and values
        for (key in paramsList) {
            selectedMap[key] = false
        }

        selectorFile.reload()
        selectedCount = selectorFile.items.size
        updateInfo()

        // A file item missing from paramsList still gets a true entry, and is therefore kept on
        // save.
        for (key in selectorFile.items) {
            selectedMap[key] = true
        }

        recyclerAdapter.notifyDataSetChanged()
    }

    override fun viewWillDisappear() {
        super.viewWillDisappear()

        // The file is reloaded first so the merge works on its current items: ticked labels are
        // appended if absent, unticked ones are removed, and items with no map entry are left
        // alone. For example, a file [A, B] with A true, B false and C true becomes [A, C].
        selectorFile.reload()

        // HashMap order is unspecified, so several newly ticked labels are appended in no set
        // order.
        for ((key, value) in selectedMap.entries) {
            if (value) {
                if (!selectorFile.items.contains(key)) {
                    selectorFile.items.add(key)
                }
            } else {
                selectorFile.items.remove(key)
            }
        }

        // save to file
        selectorFile.save()
    }

    fun getColumns(): Int {
        return columns
    }

    fun getSelectedCount(): Int {
        return selectedCount
    }

    fun getSelectedMap(): HashMap<String, Boolean> {
        return selectedMap
    }

    fun updateInfo() {
        info.text = String.format("selected item ( %d )", selectedCount)
    }

    class SelectorAdapter(private val selector: BasicSelectorScreen) : RecyclerView.Adapter<SelectorAdapter.SelectorViewHolder>() {
        class SelectorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val label : TextView = view.findViewById(R.id.scnBasicSelectorItemText) as TextView
            val mark : ImageView = view.findViewById(R.id.scnBasicSelectorItemMark) as ImageView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectorViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.scn_basic_selector_item, parent, false)

            return SelectorViewHolder(layout)
        }

        override fun onBindViewHolder(holder: SelectorViewHolder, position: Int) {
            // Positions past paramsList are padding cells; they are blanked and lose any click
            // listener a recycled holder still carries.
            if (position < selector.paramsList.size) {
                val itemString : String = selector.paramsList.get(position)
                val itemLabel = getStringResourceByName(selector.context, itemString)
                holder.label.text = itemLabel
                holder.label.visibility = View.VISIBLE

                // A label missing from the map counts as unticked.
                if (selector.getSelectedMap()[itemString] == true) {
                    holder.mark.visibility = View.VISIBLE
                } else {
                    holder.mark.visibility = View.INVISIBLE
                }

                // The tap reads the mark's visibility as the current state, so the mark, the map
                // entry and the count change together before the info line is refreshed.
                holder.itemView.setOnClickListener(View.OnClickListener {
                    //toggle mark visibility
                    val mapKey = selector.paramsList.get(position)

                    if (holder.mark.visibility == View.VISIBLE) {
                        holder.mark.visibility = View.INVISIBLE
                        selector.getSelectedMap()[mapKey] = false
                        selector.setSelectedCount(selector.getSelectedCount() - 1)
                    } else {
                        holder.mark.visibility = View.VISIBLE
                        selector.getSelectedMap()[mapKey] = true
                        selector.setSelectedCount(selector.getSelectedCount() + 1)
                    }

                    selector.updateInfo()
                })
            } else {
                holder.label.visibility = View.INVISIBLE
                holder.mark.visibility = View.INVISIBLE
                holder.itemView.setOnClickListener(null)
            }
        }

        /**
         * Rounds the cell count up to whole rows. For example, with 2 columns, 7 labels give mod 1
         * and one blank cell, 8 in total; 8 labels give mod 0 and stay 8.
         */
        override fun getItemCount(): Int {
            val mod = selector.paramsList.size % selector.getColumns()
            val actual = if (mod > 0) selector.getColumns() - mod else 0

            return selector.paramsList.size + actual
        }
    }
}
