/*
 * Backs the setting screen's list: the row count, titles, icons and summaries all come from
 * scnSetting's settingList, itemNameMap, itemIconMap and getSettingSummary. Tapping a row tints it
 * and hands its ScreenSetting tag to onSettingClicked. Depending on the tag, that method pushes
 * another screen through the activity's navigator, shows a dialog fragment, or builds a
 * ThreeButtonDialog kept in the shared DialogManager.dialog field. Button handlers write choices
 * to the activity's userConfig and save them, then call notifyDataSetChanged, which rebinds every
 * row, clearing the tint and redrawing the summaries. Handlers that replace DialogManager.dialog
 * dismiss the old one first.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.bluetooth.BtListener
import com.nordatra.uspectrumx.bluetooth.RequestType
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager

class SettingListAdapter(private val scnSetting: SettingScreen) : RecyclerView.Adapter<SettingListAdapter.SettingViewHolder>(), BtListener {
    override fun getItemCount(): Int {
        // The list drives the count, so each tag in settingList must also have an itemIconMap
        // entry, or binding that row fails.
        return scnSetting.settingList.size
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        val tag = scnSetting.settingList[position]
        // Holders are recycled, so each bind resets the background; otherwise a tinted holder
        // reused for another row would keep the highlight.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        holder.itemView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The row stays tinted with semi-transparent white until the next rebind, which
                // the dialog handlers trigger through notifyDataSetChanged.
                holder.itemView.setBackgroundColor(Color.parseColor("#7FFFFFFF"))
                onSettingClicked(tag)
            }
        })
        holder.titleView.typeface =  scnSetting.fontTypeface.calibriLight
        holder.titleView.textSize = scnSetting.fontSpSize.largeTextSize
        holder.titleView.text = scnSetting.itemNameMap[tag]
        holder.titleView.setTextColor(Color.WHITE)
        // The map value is converted to an Int drawable resource id; a tag missing from
        // itemIconMap throws NullPointerException at the !! operator.
        holder.iconView.setImageResource(scnSetting.itemIconMap[tag]!!.toInt())
        holder.descriptionView.typeface = scnSetting.fontTypeface.calibriLight
        holder.descriptionView.textSize = scnSetting.fontSpSize.smallTextSize
        holder.descriptionView.setTextColor(ContextCompat.getColor(scnSetting.context,R.color.colorScreenFont2))
        holder.descriptionView.text = scnSetting.getSettingSummary(tag)
    }
    fun onSettingClicked(tag : ScreenSetting){
        val mActivity = (scnSetting.activity as MainActivity)
        // toString() on a missing map entry gives the text "null", which would then appear as the
        // dialog title.
        val curDialogTitle = scnSetting.itemNameMap[tag].toString()
        when (tag){
            ScreenSetting.DarkCalibration -> { // 暗是矯正
                // Dismissing the currently tracked dialog before replacing the field keeps it from
                // staying open with nothing referring to it.
                DialogManager.dialog?.dismiss()
                var dialog = ThreeButtonDialog(scnSetting.activity)
                dialog.setTitle(curDialogTitle)
                dialog.setMessage("Put the sensor cover on device")
                dialog.setNeutralButton("Cancel",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                    }
                })
                dialog.setNegativeButton("OK",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                        // The callback is set before the DARK request is sent so that the
                        // request's result reaches the setting screen.
                        mActivity.btService.callback = scnSetting
                        // The request is sent to the address stored under ConnectDeviceAddress in
                        // userConfig; as for the measure button, the text "null" means no device.
                        val address = mActivity.userConfig.getValue(DeviceConfig.ConfigKey.ConnectDeviceAddress)
                        if (address != "null") mActivity.btService.requestCommand(RequestType.DARK,address)
                        else DialogManager.showMessage(mActivity, "ERROR", "No Selected Device.")
                    }
                })
                // Stored in the shared field so that the Cancel handler, and later calls to
                // onSettingClicked, can dismiss it.
                DialogManager.dialog = dialog
                DialogManager.dialog?.show()
            }
            ScreenSetting.BasicSelector -> { // 基本選單
                mActivity.run {
                    navigator.push(scnBasicSelector,true)
                }
            }
            ScreenSetting.PPFDRange -> {
                // The custom range dialog receives the context through attach before it is shown.
                // The tag string names the fragment in the activity's FragmentManager.
                var dialog = PpfdCustomRangeDialog()
                dialog.attach(scnSetting.context)
                dialog.show(mActivity.fragmentManager,"Custom PPFD Range")
            }
            ScreenSetting.IntegrationMode -> { // 間歇積分模式
                mActivity.run {
                    navigator.push(scnIntegrationMode,true)
                }
            }
            ScreenSetting.FlickerSetting -> { // 閃爍設定
                mActivity.run {
                    navigator.push(scnFlickerSetting,true)
                }
            }
            ScreenSetting.FlickerSelector -> { // 閃爍選擇器
                mActivity.run {
                    navigator.push(scnFlickerSelector,true)
                }
            }
            ScreenSetting.ReferenceSpectrum -> { // 參考光譜
                // This dialog refreshes this adapter itself from its onDestroy, so no
                // notifyDataSetChanged call is needed here.
                var dialog = ReferenceListDialog()
                dialog.setContext(scnSetting.context)
                dialog.show(mActivity.fragmentManager,"ReferenceList")
            }
            ScreenSetting.AutoShutter -> {
                var dialog = AutoShutterDiaolog()
                dialog.attach(scnSetting.context)
                dialog.show(mActivity.fragmentManager,"AutoShutterList")
            }
            ScreenSetting.MeasuredMode -> { // 量測模式
                DialogManager.dialog?.dismiss()
                var dialog = ThreeButtonDialog(scnSetting.activity)
                dialog.setTitle(curDialogTitle)
                dialog.setMessage("Fast: To speed up the measurement time, the result will only display on uSpectrumX. \n\nNormal: Both uSpectrumX & device display the same result.")
                // Touching outside closes the dialog without changing the mode. The Cancel button
                // closes it and also rebinds the rows.
                dialog.setCanceledOnTouchOutside(true)
                dialog.setPositiveButton("Cancel",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                    }
                })
                dialog.setNeutralButton("Fast",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        // The mode is stored as the string "1" for Fast and "0" for Normal. The
                        // toast adds the chosen label to the title, for example "<title>: Fast".
                        mActivity.userConfig.setValue(DeviceConfig.ConfigKey.CommandMeasuredMode,"1")
                        mActivity.userConfig.saveConfig()
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                        Toast.makeText(scnSetting.context, curDialogTitle + ": Fast", Toast.LENGTH_SHORT).show()
                    }
                })
                dialog.setNegativeButton("Normal",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        mActivity.userConfig.setValue(DeviceConfig.ConfigKey.CommandMeasuredMode,"0")
                        mActivity.userConfig.saveConfig()
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                        Toast.makeText(scnSetting.context, curDialogTitle + ": Normal", Toast.LENGTH_SHORT).show()
                    }
                })
                DialogManager.dialog = dialog
                DialogManager.dialog?.show()
            }
            ScreenSetting.ListeningMode -> {
                DialogManager.dialog?.dismiss()
                var dialog = ThreeButtonDialog(scnSetting.activity)
                dialog.setTitle(curDialogTitle)
                // The message is empty, so the dialog shows only the title and the three buttons.
                dialog.setMessage("")
                dialog.setCanceledOnTouchOutside(true)
                dialog.setPositiveButton("Cancel",object:ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                    }
                })
                dialog.setNeutralButton("On",object: ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        // Same pattern as the measured mode: "1" is stored for On and "0" for Off,
                        // then the config is saved, the dialog is dismissed and the rows are
                        // rebound.
                        mActivity.userConfig.setValue(DeviceConfig.ConfigKey.ListeningMode,"1")
                        mActivity.userConfig.saveConfig()
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                        Toast.makeText(scnSetting.context,curDialogTitle + ": On",Toast.LENGTH_SHORT).show()
                    }
                })
                dialog.setNegativeButton("Off",object:ThreeButtonDialog.ButtonClickListener{
                    override fun onClick(v: View?) {
                        mActivity.userConfig.setValue(DeviceConfig.ConfigKey.ListeningMode,"0")
                        mActivity.userConfig.saveConfig()
                        DialogManager.dialog?.dismiss()
                        scnSetting.recyclerAdapter.notifyDataSetChanged()
                        Toast.makeText(scnSetting.context,curDialogTitle + ": Off",Toast.LENGTH_SHORT).show()
                    }
                })
                DialogManager.dialog = dialog
                DialogManager.dialog?.show()
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scn_setting_item,parent,false)
        return SettingViewHolder(view)
    }

    /**
     * The three child views are looked up once, when the holder is created, so each bind reuses
     * them instead of searching the row again.
     */
    class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
         val titleView :TextView = itemView.findViewById(R.id.scnSettingItemTitle)
         val iconView : ImageView = itemView.findViewById(R.id.scnSettingItemIcon)
         val descriptionView : TextView = itemView.findViewById(R.id.scnSettingItemDescription)
    }
}
