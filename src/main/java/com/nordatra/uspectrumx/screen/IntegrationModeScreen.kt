/*
 * Shows a choice between automatic and manual integration mode, plus a manual integration time
 * field, and persists both through mainActivity.userConfig. viewDidLoad inflates the layout,
 * caches the views, scales them by fontSpSize, wires the listeners and sets the allowed time range
 * from the build flavor. It must run before viewWillAppear, which reloads the config, fills the
 * time field and marks the stored mode through selectMode. The editor Done action clamps and saves
 * the time, and the confirm button reuses that Done path before saving again and showing a dialog.
 */
package com.nordatra.uspectrumx.screen

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.BuildConfig
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.bluetooth.TelnetController
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils

/** IntegrationModeScreen 積分模式配置畫面 */
class IntegrationModeScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    /**
     * Root of the inflated scn_integration_mode layout, attached to body in viewDidLoad.
     */
    lateinit var screen: ConstraintLayout
    private lateinit var autoRow: LinearLayout
    private lateinit var autoMark: ImageView
    private lateinit var autoText: TextView
    private lateinit var manualRow: LinearLayout
    private lateinit var manualMark: ImageView
    private lateinit var manualText: TextView
    private lateinit var manualDesc: TextView
    private lateinit var manualSubRow: LinearLayout
    private lateinit var manualSubMark: ImageView
    private lateinit var manualSubText: TextView
    private lateinit var manualValueEdit: EditText
    private lateinit var manualValueUnit: TextView
    private lateinit var integrationButton: ImageButton
    /**
     * Cast once when the screen is built, so the host activity must be a MainActivity or
     * construction throws ClassCastException.
     */
    val mainActivity: MainActivity = activity as MainActivity
    /**
     * Range for the manual time in microseconds, assigned per flavor in viewDidLoad and zero until
     * then.
     */
    private var minValue : Int = 0
    private var maxValue : Int = 0

    init {
        title = "Integration Mode"
    }

    /**
     * Maps the clicked row to the IntegrationMode value: "1" when it is autoRow, "0" for any other
     * view. It saves at once, so each click and each viewWillAppear writes the config.
     */
    private fun selectMode(view: View) {
        var configStr = "0"
        if (view == autoRow) { configStr = "1" }
        mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationMode, configStr)
        mainActivity.userConfig.saveConfig()

        if (view == autoRow) {
            autoMark.visibility = View.VISIBLE
            manualMark.visibility = View.INVISIBLE
            // GONE rather than INVISIBLE, so the manual sub row takes no space while auto mode is
            // selected.
            manualSubRow.visibility = View.GONE
        } else {
            autoMark.visibility = View.INVISIBLE
            manualMark.visibility = View.VISIBLE
            manualSubRow.visibility = View.VISIBLE
        }
    }

    /**
     * Multiplies dp by the display density and truncates: 50dp at density 2.75 gives 137.5, stored
     * as 137px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }
    fun dpToPx(view: View, dp: Float): Int {
        return this.dpToPx(view.context, dp)
    }

    /**
     * Converts each given dp margin to pixels and leaves null ones untouched. It does nothing when
     * the view's layoutParams are not MarginLayoutParams.
     */
    fun setMargins(view: View, leftMargin: Float? = null, topMargin: Float? = null,
                   rightMargin: Float? = null, bottomMargin: Float? = null) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            if (leftMargin != null) {
                layoutParams.leftMargin = dpToPx(view, leftMargin)
            }
            if (topMargin != null) {
                layoutParams.topMargin = dpToPx(view, topMargin)
            }
            if (rightMargin != null) {
                layoutParams.rightMargin = dpToPx(view, rightMargin)
            }
            if (bottomMargin != null) {
                layoutParams.bottomMargin = dpToPx(view, bottomMargin)
            }
        }
    }

    /**
     * After the base handling, a MissionCompleted result persists the current config, and every
     * other state is ignored.
     */
    override fun onTelnetMessage(state: TelnetController.ResultState, cmdId: TelnetController.CommandId,
            message: String?) {
        super.onTelnetMessage(state, cmdId, message)
        when (state) {
            TelnetController.ResultState.MissionCompleted -> {
                mainActivity.userConfig.saveConfig()
            }
            else -> { }
        }
    }

    override fun viewDidAppear() {
        super.viewDidAppear()
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        menu.visibility = View.GONE
        rootView.setBackgroundResource(R.drawable.background_setting)

        // setup layout
        screen = activity.layoutInflater.inflate(R.layout.scn_integration_mode, body, true) as ConstraintLayout
        autoRow = screen.findViewById(R.id.scnIntegrationTimeAuto)
        autoMark = screen.findViewById(R.id.scnIntegrationTimeAutoMark)
        autoText = screen.findViewById(R.id.scnIntegrationTimeAutoText)
        manualRow = screen.findViewById(R.id.scnIntegrationTimeManual)
        manualMark = screen.findViewById(R.id.scnIntegrationTimeManualMark)
        manualText = screen.findViewById(R.id.scnIntegrationTimeManualText)
        manualDesc = screen.findViewById(R.id.scnIntegrationTimeManualDesc)
        manualSubRow = screen.findViewById(R.id.scnIntegrationTimeManualSub)
        manualSubMark = screen.findViewById(R.id.scnIntegrationTimeManualSubMark)
        manualSubText = screen.findViewById(R.id.scnIntegrationTimeManualSubText)
        manualValueEdit = screen.findViewById(R.id.scnIntegrationTimeManualValueEdit)
        manualValueUnit = screen.findViewById(R.id.scnIntegrationTimeManualValueUnit)
        integrationButton = screen.findViewById(R.id.scnIntegrationTimeButton)

        // setup ui size
        autoText.setTextSize(fontSpSize.largeTextSize)
        manualText.setTextSize(fontSpSize.largeTextSize)
        manualDesc.textSize = fontSpSize.textSize
        manualSubText.textSize = fontSpSize.smallTextSize
        manualValueEdit.textSize = fontSpSize.textSize
        manualValueUnit.textSize = fontSpSize.textSize
        // Button height is 125dp scaled by the font scale, so a scale of 1.2 gives the pixel size
        // of 150dp.
        integrationButton.layoutParams.height = (UiUtils.converter.dpToPx(context, 125) *
                fontSpSize.scale).toInt()
        setMargins(integrationButton, topMargin = (50 * fontSpSize.scale))

        // setup ui size
        val markSize: Int = UiUtils.converter.dpToPx(context, fontSpSize.smallTextSize.toInt())
        autoMark.layoutParams.height = markSize
        autoMark.layoutParams.width = markSize
        manualMark.layoutParams.height = markSize
        manualMark.layoutParams.width = markSize
        manualSubMark.layoutParams.height = markSize
        manualSubMark.layoutParams.width = markSize

        // setup events
        autoRow.setOnClickListener {view -> selectMode(view) }
        manualRow.setOnClickListener {view -> selectMode(view) }
        // value range depends on the product name
        when (BuildConfig.FLAVOR){
            "uSpectrumPAR" -> {
                minValue = 100
                maxValue = 1000000
            }
            else ->{
                minValue = 60
                maxValue = 500000
            }
        }
        // Shows max in milliseconds. For uSpectrumPAR this reads "( 100µs ~ 1000ms )".
        manualDesc.text = String.format("( %d\u00B5s ~ %dms )", minValue, maxValue / 1000)

        // Clamps the typed time when the keyboard's Done action fires and then saves it as
        // IntegrationTime.
        manualValueEdit.setOnEditorActionListener { _, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                manualValueEdit.clearFocus()
                // Empty or blank input falls back to minValue.
                if (manualValueEdit.text.isNullOrBlank())
                {
                    manualValueEdit.setText(minValue.toString())
                }
                else{
                    // Up to six characters are parsed and clamped. With the 60..500000 range, "50"
                    // becomes "60" and "600000" becomes "500000", while any longer text is set
                    // straight to maxValue.
                    if (manualValueEdit.text.length <= 6) {
                        if (manualValueEdit.text.toString().toInt() < minValue) {
                            manualValueEdit.setText(minValue.toString())
                        } else if (manualValueEdit.text.toString().toInt() > maxValue) {
                            manualValueEdit.setText(maxValue.toString())
                        }
                    }
                    else{
                        manualValueEdit.setText(maxValue.toString())
                    }

                }
                // setText leaves the cursor at the start, so it is moved to the end of the new
                // value.
                manualValueEdit.setSelection(manualValueEdit.text.length)
                // Hides the soft keyboard using the window token of whichever view currently holds
                // focus, if any.
                val view: View? = activity.getCurrentFocus()   //關閉鍵盤
                if (view != null) {
                    val inputMethodManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }
                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationTime,manualValueEdit.text.toString())
                mainActivity.userConfig.saveConfig()
                // Done returns false so default editor handling still runs, and every other action
                // is reported as handled.
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener true
        }
        // onEditorAction with DONE runs the listener above, so the value is clamped and saved
        // before being saved again here and confirmed with a dialog.
        integrationButton.setOnClickListener {
            manualValueEdit.onEditorAction(EditorInfo.IME_ACTION_DONE)
            var integrationModeConfig = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationMode)
            if (integrationModeConfig == "0") {
            }
            mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationTime,manualValueEdit.text.toString())
            mainActivity.userConfig.saveConfig()
            DialogManager.showMessage(this.activity, "Finished", "Process Succeeded!!")
        }
    }

    /**
     * loadConfig comes first so getValue returns the stored values rather than earlier in-memory
     * ones.
     */
    override fun viewWillAppear() {
        super.viewWillAppear()

        // setup content
        mainActivity.userConfig.loadConfig()
        var integrationMode = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationMode)
        var integrationTime = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationTime)

        // The stored time is shown as is, with no range check until the next Done action.
        manualValueEdit.setText(integrationTime)
        // Only "1" selects auto, and any other stored value, including a missing one, selects
        // manual.
        val defaultRow: LinearLayout = when (integrationMode) {
            "1" -> autoRow
            else -> manualRow
        }
        selectMode(defaultRow)
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    override fun viewWillDisappear() {
        super.viewWillDisappear()

    }
}
