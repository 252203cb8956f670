/*
 * Shows a settings list that hides the inherited body and inflates its own layout holding a
 * vertical RecyclerView. Which settings appear depends on the build flavor. Each setting's label
 * and icon come from maps filled in viewDidLoad. Its summary text comes from getSettingSummary,
 * which re-reads selector files or user config through MainActivity. viewDidLoad must run before
 * viewDidAppear, because the lateinit adapter is assigned only there.
 */
package com.nordatra.uspectrumx.screen

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.BuildConfig
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen

class SettingScreen(activity: ViewControllerActivity): MeasureResultScreen(activity) {

    lateinit var  screen: ConstraintLayout
    lateinit var  recycler: RecyclerView
    lateinit var  recyclerManager: LinearLayoutManager
    lateinit var  recyclerAdapter: SettingListAdapter
    /**
     * The title is set once at construction and never changes later in this class.
     */
    init { title = "Setting" }

    /**
     * These three properties are lateinit and are filled only in viewDidLoad. Reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var itemNameMap    : HashMap<ScreenSetting, String>
    lateinit var itemIconMap    : HashMap<ScreenSetting, Int>
    /**
     * The order of this list is the order in which the settings are built, and it differs by
     * flavor.
     */
    lateinit var settingList    : ArrayList<ScreenSetting>

    /**
     * Builds a one-line status string for a setting by reading its current stored value. The when
     * is used as a value and has no else branch, so each new ScreenSetting value needs a branch
     * here.
     */
    fun getSettingSummary(scnSettingTag: ScreenSetting): String {

        // The cast throws ClassCastException if this screen is hosted by any activity other than
        // MainActivity.
        val activity= getActivity() as MainActivity

        return when(scnSettingTag){
            ScreenSetting.DarkCalibration->{
                return "Put the sensor cover on device"
            }
            ScreenSetting.BasicSelector->{
                // The selector file is reloaded before counting, so the count matches its current
                // contents rather than a cached list.
                activity.getSpecSelectorFile().reload()
                return String.format("%d selected items",
                    activity.getSpecSelectorFile().items.size )
            }
            ScreenSetting.FlickerSelector->{
                activity.getFlkSelectorFile().reload()
                return String.format("%d selected items",
                    activity.getFlkSelectorFile().items.size)
            }
            ScreenSetting.IntegrationMode->{
                // The config is reloaded first, so the summary shows values saved since the last
                // load.
                activity.getUserConfig().loadConfig()
                val mode:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.IntegrationMode)
                val intTime:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.IntegrationTime)
                // Only the exact string "1" means Auto. Any other value shows Manual with the
                // stored time, for example "Manual · 5000 µs" when intTime is "5000".
                return if(mode=="1") "Auto" else String.format("Manual · %s µs",intTime)
            }
            ScreenSetting.FlickerSetting ->{
                activity.getUserConfig().loadConfig()
                val frequency:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.FlickerSamplingFrequency)
                val count:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.FlickerSamplingNumber)
                // For example, a frequency of "1000" and a count of "256" give "1000Hz · 256".
                return String.format("%sHz · %s",frequency,count)
            }
            ScreenSetting.MeasuredMode->{
                activity.getUserConfig().loadConfig()
                val mode:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.CommandMeasuredMode)

                return if(mode=="1") "Fast" else "Normal"
            }
            // Unlike the branches above, this one and the three below do not call loadConfig. They
            // read whatever values are already loaded.
            ScreenSetting.ReferenceSpectrum ->{
                var reference:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.ReferenceSpectrum)
                // Underscores become spaces for display, so "A_B" is shown as "A B".
                reference = reference.replace("_"," ")
                return String.format("%s",reference)
            }
            ScreenSetting.AutoShutter ->{
                var mode:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.AutoShuter)
                return String.format("%s",mode)
            }
            ScreenSetting.PPFDRange ->{
                var mode:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.PPFDRange)
                return String.format("%s",mode)
            }
            ScreenSetting.ListeningMode ->{
                val mode:String =
                    activity.getUserConfig().getValue(DeviceConfig.ConfigKey.ListeningMode)
                // Only the value "1" shows On. Any other value, including an empty one, shows Off.
                return if(mode=="1") "On" else "Off"
            }
        }
    }

    /**
     * Redraws every row each time the screen reappears, so getSettingSummary can return fresh
     * values.
     */
    override fun viewDidAppear() {
        super.viewDidAppear()
        //更新一下item的狀態
        recyclerAdapter.notifyDataSetChanged()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        //底層的Body不需要
        body.visibility = View.GONE
        //背景換一下
        getRootView().setBackgroundResource(R.drawable.background_setting)
        // Holds display names for all ten settings, whether or not the current flavor lists them.
        itemNameMap = hashMapOf(
            ScreenSetting.DarkCalibration to "Dark Calibration",
            ScreenSetting.BasicSelector to "Basic Selector",
            ScreenSetting.IntegrationMode to "Integration Mode",
            ScreenSetting.FlickerSetting to "Flicker Setting",
            ScreenSetting.FlickerSelector to "Flicker Selector",
            ScreenSetting.MeasuredMode to "Measured Mode",
            ScreenSetting.ReferenceSpectrum to "Reference Spectrum",
            ScreenSetting.PPFDRange to "PPFD Custom Range",
            ScreenSetting.ListeningMode to "Listening Mode",
            ScreenSetting.AutoShutter to "AutoShutter")

        // FlickerSelector reuses the Basic Selector icon.
        itemIconMap = hashMapOf(
            ScreenSetting.DarkCalibration to R.drawable.set_dark,
            ScreenSetting.BasicSelector to R.drawable.set_basic,
            ScreenSetting.IntegrationMode to R.drawable.set_mode,
            ScreenSetting.FlickerSetting to R.drawable.set_flicker,
            ScreenSetting.FlickerSelector to R.drawable.set_basic,
            ScreenSetting.MeasuredMode to R.drawable.set_measure_mode,
            ScreenSetting.ReferenceSpectrum to R.drawable.set_reference_spectrum,
            ScreenSetting.PPFDRange to R.drawable.set_ppfd_range,
            ScreenSetting.ListeningMode to R.drawable.set_listening_mode,
            ScreenSetting.AutoShutter to R.drawable.set_shutter)


        // Flavor names are compared as exact strings. Any flavor that matches none of them falls
        // through to the last list.
        settingList = if(BuildConfig.FLAVOR == "HATO ONE"){
            arrayListOf(
                ScreenSetting.DarkCalibration,
                ScreenSetting.BasicSelector,
                ScreenSetting.IntegrationMode,
                ScreenSetting.FlickerSetting,
                ScreenSetting.FlickerSelector)
        }
        else if(BuildConfig.FLAVOR == "DL001照明侦探"){
            arrayListOf(
                ScreenSetting.DarkCalibration,
                ScreenSetting.BasicSelector,
                ScreenSetting.IntegrationMode,
                ScreenSetting.MeasuredMode,
                ScreenSetting.ListeningMode)
        }
        else if(BuildConfig.FLAVOR == "uSpectrumX"){
            arrayListOf(
                ScreenSetting.DarkCalibration,
                ScreenSetting.BasicSelector,
                ScreenSetting.IntegrationMode,
                ScreenSetting.FlickerSetting,
                ScreenSetting.FlickerSelector,
                ScreenSetting.MeasuredMode)
        }
        else{
            arrayListOf(
                ScreenSetting.DarkCalibration,
                ScreenSetting.BasicSelector,
                ScreenSetting.IntegrationMode,
                ScreenSetting.ReferenceSpectrum,
                ScreenSetting.PPFDRange,
                ScreenSetting.AutoShutter)
        }

        // Because attachToRoot is true, inflate returns getRootView() itself rather than the new
        // child. So screen is the root, and the cast requires the root to be a ConstraintLayout.
        screen = getActivity()
                    .layoutInflater
                    .inflate(R.layout.scn_setting, getRootView(), true) as ConstraintLayout

        recycler = screen.findViewById(R.id.scnSettingRecycler)
        recyclerManager = LinearLayoutManager(getActivity().applicationContext)
        // The adapter is created after settingList and both maps are assigned.
        recyclerAdapter = SettingListAdapter(this)

        // This tells the RecyclerView that its own size does not change when the adapter's
        // contents change.
        recycler.setHasFixedSize(true)

        recycler.setLayoutManager(recyclerManager)

        //內部再搞一個 adapter
        recycler.setAdapter(recyclerAdapter)
    }
}
