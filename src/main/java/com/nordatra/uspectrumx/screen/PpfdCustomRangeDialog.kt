/*
 * Lets the user enter a minimum and maximum, checks them, stores them in MainActivity's userConfig
 * as PPFDRange and asks spmFile to recalculate with them. onCreateView stacks the content layout
 * and a bottom button bar inside the title LinearLayout, fills the input hints from the stored
 * range, and wires apply and cancel. Both buttons dismiss the dialog whether or not the input was
 * accepted. On destroy the settings list adapter is refreshed.
 */
package com.nordatra.uspectrumx.screen

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.ViewIds
import com.nordatra.uspectrumx.screen.module.DeviceConfig

class PpfdCustomRangeDialog: DialogFragment(){
    private lateinit var contentView: View
    private lateinit var titleView: View
    fun attach(context: Context): PpfdCustomRangeDialog {
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var activity_main = activity as MainActivity
        dialog.window.requestFeature(STYLE_NO_TITLE)
        dialog.window.setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false)
        setContentView(inflater.inflate(R.layout.dialog_ppfd_custom_range, container, false))
        setTitleView(inflater.inflate(R.layout.dialog_ppfd_custom_range_title, container, false))
        var bottomBar = inflater.inflate(R.layout.dialog_bottom_range, container, false)

        (titleView as LinearLayout).addView(contentView)
        (titleView as LinearLayout).addView(bottomBar)
        var cancel = bottomBar.findViewById<View>(R.id.dialog_cancel)
        var enter = bottomBar.findViewById<View>(R.id.dialog_apply)

        //this text will be showing up
        var range = activity_main.userConfig.getValue(DeviceConfig.ConfigKey.PPFDRange).split(" ~ ")
        // The value is saved as "min ~ max nm", so "400 ~ 700 nm" splits into "400" and "700 nm"
        // and the max hint keeps the " nm"; a value without " ~ " gives one part and leaves both
        // hints unset.
        if(range.size > 1){
            var min = contentView.findViewById<EditText>(R.id.mini_nm)
            min.hint = "current min: " + range[0]
            var max = contentView.findViewById<EditText>(R.id.max_nm)
            max.hint = "current max: " + range[1]
        }

        enter.setOnClickListener {
            // view is the titleView returned above, so the fields added from contentView are found
            // in it.
            var min = view!!.findViewById<EditText>(ViewIds.mini_nm)
            var cMin = min.text.toString()
            var max = view!!.findViewById<EditText>(ViewIds.max_nm)
            var cMax = max.text.toString()

            // Compared as numbers; an empty or non-numeric entry counts as 0 and is refused.
            val nMin = cMin.toIntOrNull() ?: 0
            val nMax = cMax.toIntOrNull() ?: 0
            // 400 and 700 pass; 300 fails the minimum, 500 and 500 fail the strict order, and a
            // blank field counts as 0 and fails.
            if(nMin >= 350 && nMax <= 800 && nMin < nMax){
                val activity = this.activity as MainActivity
                activity.userConfig.setValue(DeviceConfig.ConfigKey.PPFDRange, "$cMin ~ $cMax nm")
                activity.userConfig.saveConfig()
                // toInt cannot throw here, because the check above passes only when both strings
                // parsed as integers.
                activity.spmFile.calculatePpfdCustomRange(cMin.toInt(),cMax.toInt())
            }
            // A refused range also closes the dialog, with no message and nothing saved.
            dialog.dismiss()
        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        return titleView

    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).scnSetting.recyclerAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun show(manager: FragmentManager, tag: String) {
        super.show(manager, tag)
    }

    private fun setContentView(dialogView: View) {
        this.contentView = dialogView
    }

    private fun setTitleView(titleView: View) {
        this.titleView = titleView
    }
}
