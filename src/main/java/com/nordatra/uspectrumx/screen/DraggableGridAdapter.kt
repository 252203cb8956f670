package com.nordatra.uspectrumx.screen

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import java.util.LinkedList

/**
 * Tiles of BasicScreen: each shows one parameter label with its value, and can be dragged to a new place.
 */
class DraggableGridAdapter(private val basicScreen: BasicScreen,
                           private val paramsLabelList: LinkedList<String>)
    : RecyclerView.Adapter<DraggableGridAdapter.MyViewHolder>(), DraggableItemAdapter<DraggableGridAdapter.MyViewHolder> {

    class MyViewHolder(view: View) : AbstractDraggableItemViewHolder(view) {
        val label : TextView = view.findViewById(R.id.scnBasicItemLabel) as TextView
        val value : TextView = view.findViewById(R.id.scnBasicItemValue) as TextView
    }

    init {
        // The drag manager follows the dragged tile by its id.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Labels are unique in the list, so a label keeps its id when the list is rebuilt.
        return paramsLabelList[position].hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return paramsLabelList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.scn_basic_item, parent, false)

        // Half a gap around each tile; with the recycler's padding this makes one full gap.
        val margin = basicScreen.getItemSpacing() / 2
        layout.layoutParams = (layout.layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = basicScreen.getItemWidth()
            height = (basicScreen.getItemWidth() * basicScreen.getItemAspect()).toInt()
            setMargins(margin, margin, margin, margin)
        }

        return MyViewHolder(layout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val spmFile = basicScreen.mainActivity.spmFile
        val itemString = paramsLabelList[position]
        val keyId = spmFile.getSPMFileKeyIdForName(itemString)

        holder.label.text = MeasureResultScreen.getStringResourceByName(basicScreen.context, itemString)
        // Text values such as Model Name are shown as they are; numbers get the file's format.
        val rawValue = spmFile.getParamByKeyID(keyId)
        holder.value.text = rawValue.toFloatOrNull()?.let { spmFile.formatValue(it, keyId) } ?: rawValue
    }

    //drag and drop
    override fun onCheckCanStartDrag(holder: MyViewHolder, position: Int, x: Int, y: Int): Boolean {
        return true
    }

    override fun onGetItemDraggableRange(holder: MyViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // The wrapped adapter notifies the move itself, so only the list is reordered here.
        val item = paramsLabelList.removeAt(fromPosition)
        paramsLabelList.add(toPosition, item)
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }

    override fun onItemDragStarted(position: Int) { }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) { }
}
