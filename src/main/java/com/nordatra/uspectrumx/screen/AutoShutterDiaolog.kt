/*
 * Shows a modal dialog whose buttons write a paired choice into the hosting MainActivity's
 * userConfig and save it, or close without change. onCreateView inflates a content layout and a
 * title layout, nests the content inside the title LinearLayout, wires the buttons, and returns
 * that combined view. Every button dismisses the dialog. When the fragment is destroyed, the
 * settings screen's list adapter is told to refresh so it shows whatever was saved.
 */
package com.nordatra.uspectrumx.screen

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig

class AutoShutterDiaolog: DialogFragment(){
    private lateinit var contentView: View
    private lateinit var titleView: View
    private lateinit var txt_title: TextView
    /**
     * Ignores the context and returns the same instance, so it can be chained before show.
     */
    fun attach(context: Context): AutoShutterDiaolog {
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws ClassCastException if the host activity is not MainActivity.
        var activity_main = activity as MainActivity
        // Window features must be requested before the dialog's content is set, which
        // DialogFragment does only after onCreateView returns.
        dialog.window.requestFeature(STYLE_NO_TITLE)
        dialog.window.setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false)

        // Both lateinit fields must be set here before the cast and addView below read them.
        setContentView(inflater.inflate(R.layout.dialog_auto_shutter, container, false))
        setTitleView(inflater.inflate(R.layout.dialog_title_simple, container, false))

        (titleView as LinearLayout).addView(contentView)
        txt_title = titleView.findViewById(R.id.txt_title)
        txt_title.text = getString(R.string.shutter)
        // Looked up in titleView, which now contains contentView, so ids from either inflated
        // layout are found.
        var autoOn = titleView.findViewById<Button>(R.id.auto_on)
        var autoOff = titleView.findViewById<Button>(R.id.auto_off)
        var cancel = titleView.findViewById<Button>(R.id.cancel_reference)
        cancel.setBackgroundColor(Color.GRAY)

        // AutoShuter "On" is always stored with IntegrationMode1 "1", and "Off" with "0", then
        // saved before dismissing.
        autoOn.setOnClickListener {
            activity_main.userConfig.setValue(DeviceConfig.ConfigKey.AutoShuter, "On")
            activity_main.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationMode1, "1")
            activity_main.userConfig.saveConfig()
            dialog.dismiss()
        }

        autoOff.setOnClickListener {
            activity_main.userConfig.setValue(DeviceConfig.ConfigKey.AutoShuter, "Off")
            activity_main.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationMode1, "0")
            activity_main.userConfig.saveConfig()
            dialog.dismiss()
        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        return titleView
    }

    /**
     * Runs on every close path, including cancel, so the list refreshes even when nothing changed.
     */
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
