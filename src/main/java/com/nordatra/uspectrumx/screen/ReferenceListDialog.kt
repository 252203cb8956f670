/*
 * Shows a dialog of five reference spectra and a cancel button. Picking a spectrum writes its
 * fixed name under the ReferenceSpectrum key of the hosting activity's userConfig, saves the
 * config and closes the dialog. onCreateView inflates a simple title layout and the list layout,
 * nests the list inside the title layout, and returns that combined view, so every button is
 * looked up through titleView. Whenever the fragment is destroyed, the setting screen's adapter is
 * refreshed so its rows are rebound.
 */
package com.nordatra.uspectrumx.screen

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig

// Dialog for choosing the PPFD reference spectrum
class ReferenceListDialog : DialogFragment() {
    /**
     * Both views are set only inside onCreateView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentView: View
    private lateinit var titleView: View
    private lateinit var txt_title: TextView

    private fun setContentView(view: View) { contentView = view }

    private fun setTitleView(view: View) { titleView = view }

    /**
     * Returns this same dialog so the call can be chained after construction.
     */
    fun setContext(context: Context): ReferenceListDialog {
        return this }


    // 產生畫面+註冊ClickListener
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws ClassCastException under any other host activity, and every button
        // listener below depends on its userConfig.
        val activity = this.activity as MainActivity

        // 設定 Dialog 基本屬性
        this.dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        this.dialog.window.setBackgroundDrawableResource(R.color.transparent)
        // Touches outside the dialog do not close it, so the buttons below are the on-screen way
        // out.
        this.dialog.setCanceledOnTouchOutside(false)

            // 拉出內容畫面
        setContentView(inflater.inflate(R.layout.dialog_ppfd_reference_list, container, false))

        // 拉出Title畫面
        setTitleView(inflater.inflate(R.layout.dialog_title_simple, container, false))

            // 設定內容畫面
        (titleView as LinearLayout).addView(contentView)

        // The title TextView is found in titleView because the title layout is the root that the
        // list was added to.
        txt_title = titleView.findViewById<TextView>(R.id.txt_title)

            // 設定Title
        txt_title.text = getString(R.string.Refernce_PPFD_Spectrum)

        // 取得Button並註冊事件
        val betaButton = titleView.findViewById<Button>(R.id.beta_carotene_button).apply {
            setOnClickListener() {
                // Each spectrum button stores a different fixed name and saves at once. Dismissing
                // removes the fragment, which leads to onDestroy and the list refresh.
                activity.userConfig.setValue(DeviceConfig.ConfigKey.ReferenceSpectrum,"Beta_Carotene")
                activity.userConfig.saveConfig()
                dialog.dismiss() }
        }
        val chlorophyllAButton = titleView.findViewById<Button>(R.id.chlorophyll_A_button).apply {
            setOnClickListener() {
                activity.userConfig.setValue(DeviceConfig.ConfigKey.ReferenceSpectrum,"Chlorophyll_A")
                activity.userConfig.saveConfig()
                dialog.dismiss() }
        }
        val chlorophyllBButton = titleView.findViewById<Button>(R.id.chlorophyll_B_button).apply {
            setOnClickListener() {
                activity.userConfig.setValue(DeviceConfig.ConfigKey.ReferenceSpectrum,"Chlorophyll_B")
                activity.userConfig.saveConfig()
                dialog.dismiss() }
        }
        val phytochromeAButton = titleView.findViewById<Button>(R.id.phytochrome_A_red_button).apply {
            setOnClickListener() {
                activity.userConfig.setValue(DeviceConfig.ConfigKey.ReferenceSpectrum,"Phytochrome_A_Red")
                activity.userConfig.saveConfig()
                dialog.dismiss() }
        }
        val phytochromeFarAButton = titleView.findViewById<Button>(R.id.phytochrome_A_far_red_button).apply {
            setOnClickListener() {
                activity.userConfig.setValue(DeviceConfig.ConfigKey.ReferenceSpectrum,"Phytochrome_A_Far_Red")
                activity.userConfig.saveConfig()
                dialog.dismiss() }
        }
        val cancelButton = titleView.findViewById<Button>(R.id.cancel_reference).apply {
            // Cancel only closes the dialog and leaves the stored reference spectrum unchanged.
            setOnClickListener() { dialog.dismiss() }
        }
        return titleView
    }

    /**
     * This runs on every close, including cancel. Rebinding all rows also clears the tint the
     * adapter put on the tapped row.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).scnSetting.recyclerAdapter.notifyDataSetChanged()
    }

    override fun show(manager: FragmentManager, tag: String) {
        super.show(manager, tag)
    }
}
