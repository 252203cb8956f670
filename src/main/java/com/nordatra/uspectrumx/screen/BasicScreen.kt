/*
 * Shows the mode's selected parameter labels as a drag-and-drop grid whose column count and cell
 * size come from the screen width. The init block picks the spectrometer or flicker selector file
 * from the main activity. viewDidLoad sizes the grid and wires the recycler, drag manager and
 * adapter around one shared label list, and viewWillAppear refills that list from the reloaded
 * file. The getters expose the computed sizes, so viewDidLoad must run before them and before
 * viewWillAppear.
 */
package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.MeasureMode
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.screen.module.SelectorFile
import com.nordatra.uspectrumx.util.UiUtils
import java.util.LinkedList

class BasicScreen(activity: ViewControllerActivity,
                  type: MeasureMode)
    : MeasureResultScreen(activity) {

    // handling ui
    lateinit var screen: ConstraintLayout
    // recyclerView items
    lateinit var recyclerView: RecyclerView
    lateinit var paramsLabelList: LinkedList<String>
    lateinit var layoutManager: GridLayoutManager
    lateinit var dragDropManager: RecyclerViewDragDropManager
    lateinit var wrappedAdapter: RecyclerView.Adapter<DraggableGridAdapter.MyViewHolder>
    private var itemSpacing = 0
    private val itemSpacingReal get() = 10
    private var itemWidth = 0
    private var itemAspect = 0f
    private var paramCount = 0
    private var maxItemCount = 0

    lateinit var mainActivity : MainActivity
    lateinit var selectorFile : SelectorFile

    init {
        title = "Basic"
        mode = type

        mainActivity = getActivity() as MainActivity

        // selectorFile is assigned only for Spectrometer and Flicker; for any other mode it stays
        // uninitialized.
        if (mode == MeasureMode.Spectrometer) {
            selectorFile = mainActivity.specSelectorFile
        } else if (mode == MeasureMode.Flicker) {
            selectorFile = mainActivity.flkSelectorFile
        }
    }


    override fun viewDidAppear() {
        super.viewDidAppear()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()

        //image
        val screenWidth = UiUtils.converter.getScreenWidth(getContext())
        UiUtils.converter.getScreenHeight(getContext())
        val imageHeight = UiUtils.converter.dpToPxFloat(getContext(), 145.7F)

        // The column count is how many whole image heights fit across the screen, and there is one
        // more gap than there are columns. For example, if the width is 1080 px, the image height
        // converts to 437 px and the spacing to 30 px, this gives 2 columns and 3 gaps, and each
        // cell is (1080 - 90) / 2 = 495 px wide.
        val nItems = screenWidth / imageHeight.toInt()
        val nSpaces = nItems + 1
        itemSpacing = UiUtils.converter.dpToPx(getContext(), itemSpacingReal)
        itemWidth = ((screenWidth - itemSpacing * nSpaces) / nItems + 0.5F).toInt()
        // Height-to-width ratio of a cell, about 437 / 495 = 0.88 in the example above.
        itemAspect = imageHeight / itemWidth

        // param initial
        paramCount = 21
        maxItemCount = 30

        val paramList = listOf( "A", "B", "C", "D", "E", "F", "G", "H", "I")

        paramsLabelList = LinkedList<String>(paramList)

        // layout
        screen = activity.layoutInflater.inflate(R.layout.scn_basic, body, true) as ConstraintLayout

        //recyclerView
        recyclerView = screen.findViewById(R.id.scnBasicRecycler) as RecyclerView
        // Half a gap of padding on each side of the grid.
        val recyclerPadding : Int = itemSpacing / 2
        recyclerView.setPadding(recyclerPadding, recyclerPadding, recyclerPadding, recyclerPadding)
        layoutManager = GridLayoutManager(getContext(), nItems, GridLayoutManager.VERTICAL, false)
        dragDropManager = RecyclerViewDragDropManager()
        // Dragging starts only after a 300 ms long press, not when the finger moves.
        dragDropManager.setInitiateOnLongPress(true)
        dragDropManager.setInitiateOnMove(false)
        dragDropManager.setLongPressTimeout(300)
        // The adapter keeps a reference to paramsLabelList, which viewWillAppear refills in place
        // rather than replacing.
        val myItemAdapter = DraggableGridAdapter(this, paramsLabelList)
        wrappedAdapter = dragDropManager.createWrappedAdapter(myItemAdapter) as RecyclerView.Adapter<DraggableGridAdapter.MyViewHolder>
        val animator : RecyclerView.ItemAnimator = DraggableItemAnimator()

        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(wrappedAdapter)  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator)
        dragDropManager.attachRecyclerView(recyclerView)

    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        // Clearing and refilling the same list keeps the adapter's data in step; the notify goes
        // to the wrapped adapter, the one the recycler holds.
        paramsLabelList.clear()
        selectorFile.reload()

        for (label in selectorFile.items) {
            paramsLabelList.add(label)
        }

        wrappedAdapter.notifyDataSetChanged()
    }

    /**
     * Until viewDidLoad runs, these getters return zero.
     */
    fun getParamCount(): Int {
        return paramCount
    }

    fun getItemSpacing(): Int {
        return itemSpacing
    }

    fun getItemAspect(): Float {
        return itemAspect
    }

    fun getItemWidth(): Int {
        return itemWidth
    }

    fun getMaxItemCount(): Int {
        return maxItemCount
    }

}
