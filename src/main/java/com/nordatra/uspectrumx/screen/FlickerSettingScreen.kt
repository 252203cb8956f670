/*
 * Lets the user pick a flicker sampling frequency and a sample count from two spinners, shows
 * their ratio as the resolution, and after confirmation saves the pair to the main activity's user
 * config. Whenever the frequency changes, the count spinner's list is rebuilt with only the counts
 * no greater than that frequency, and its selection is kept or clamped to the largest count left.
 * viewDidLoad must run first, because it binds the views and builds the lists that viewWillAppear
 * then fills from the reloaded config.
 */
package com.nordatra.uspectrumx.screen

import android.graphics.Color
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.bluetooth.TelnetController
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen

class FlickerSettingScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    val mainActivity = activity as MainActivity

    lateinit var screen: ConstraintLayout
    lateinit var frequencySpinner: Spinner
    lateinit var numberSpinner: Spinner
    lateinit var resolutionText: TextView
    lateinit var submitButton: ImageButton

    /**
     * Both lists must stay sorted ascending, because getNumberListUpTo stops at the first larger
     * entry and indexOfAtLeast returns the first entry that is not smaller.
     */
    lateinit var frequencyList: Array<String>
    lateinit var numberListAll: Array<String>
    lateinit var numberList: Array<String>

    init {
        title = "Flicker Setting"
    }

    // Index of the first entry that is not below value, or 0 if there is none
    fun indexOfAtLeast(arr: Array<String>, value: String): Int {
        // Entries are compared as integers, so a non-numeric entry or value throws
        // NumberFormatException. Example: "20000" in frequencyList gives index 4 ("20480"), while
        // "200000" matches nothing and gives 0.
        arr.forEachIndexed { x, s -> if (s.toInt() >= value.toInt()) return x }
        return 0
    }

    /**
     * Returns the leading entries of numberListAll that do not exceed value. Example: 8192 keeps
     * 1024, 2048 and 4096, stops at 16384, and returns three entries. The smallest frequency,
     * 4096, is not below 1024, so no frequency gets an empty list.
     */
    fun getNumberListUpTo(value: Int): Array<String> {
        var count = 0
        for (number in numberListAll) {
            if (number.toInt() <= value) {
                count += 1
            } else {
                break
            }
        }
        return numberListAll.copyOfRange(0, count)
    }

    override fun viewDidLoad() {
        super.viewDidLoad()
        menu.visibility = View.GONE
        rootView.setBackgroundResource(R.drawable.background_setting)
        screen =
            activity.layoutInflater.inflate(R.layout.scn_flicker_setting, body, true) as ConstraintLayout

        frequencySpinner = screen.findViewById(R.id.scnFlickerSettingSpinner1)
        numberSpinner = screen.findViewById(R.id.scnFlickerSettingSpinner2)
        resolutionText = screen.findViewById(R.id.scnFlickerSettingResolution)
        submitButton = screen.findViewById(R.id.scnFlickerSettingSubmit)

        frequencyList =
            arrayOf("4096", "8192", "10240", "16384", "20480", "32768", "40960", "65536", "81920", "102400")
        numberListAll = arrayOf("1024", "2048", "4096", "16384", "32768", "65536")
        numberList = numberListAll

        var adapter = FontSpinnerAdapter(this, android.R.layout.simple_spinner_item, frequencyList)
        frequencySpinner.adapter = adapter
        frequencySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The old count's position and value are read before the adapter is replaced. For
                // an ArrayAdapter the item id is the position.
                val index = numberSpinner.selectedItemId
                val value = numberSpinner.selectedItem as String
                numberList = getNumberListUpTo(frequencyList[position].toInt())
                var adapter = FontSpinnerAdapter(this@FlickerSettingScreen, android.R.layout.simple_spinner_item, numberList)
                numberSpinner.adapter = adapter
                // Each list is a prefix of numberListAll, so keeping the index keeps the same
                // count. If the old count is now too large, the largest remaining count is chosen.
                // Example: 16384 is at index 3 and the frequency changes to 8192, so the list
                // shrinks to three entries and index 2 (4096) is selected.
                if (value.toInt() > numberList.last().toInt()) {
                    numberSpinner.setSelection(numberList.size - 1)
                } else {
                    numberSpinner.setSelection(index.toInt())
                }
                updateResolutionText()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        adapter = FontSpinnerAdapter(this, android.R.layout.simple_spinner_item, numberListAll)
        numberSpinner.adapter = adapter
        numberSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateResolutionText()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        resolutionText.setTextSize(fontSpSize.textSize)
        submitButton.setOnClickListener {

            // Any dialog already held is dismissed before the shared reference is overwritten, so
            // no dialog is left showing without a handle.
            DialogManager.dialog?.dismiss()
            DialogManager.dialog = ThreeButtonDialog(mainActivity).apply {
                setTitle(this@FlickerSettingScreen.title)
                setMessage("Are you sure you want to apply these changes?")

                setNeutralButton("Cancel", FlickerSettingCancelListener)
                setNegativeButton("OK", object: ThreeButtonDialog.ButtonClickListener {
                    override fun onClick(view: View) {

                        mainActivity.userConfig.setValue(
                            DeviceConfig.ConfigKey.FlickerSamplingFrequency,
                            frequencySpinner.selectedItem as String
                        )
                        mainActivity.userConfig.setValue(
                            DeviceConfig.ConfigKey.FlickerSamplingNumber,
                            numberSpinner.selectedItem as String
                        )

                        // Values are persisted only here, after both have been set.
                        mainActivity.userConfig.saveConfig()

                        // Completion is reported through the same handler used for telnet results,
                        // with no command id and no payload.
                        onTelnetMessage(TelnetController.ResultState.MissionCompleted, TelnetController.CommandId.Unknown, null)
                    }
                })

            }

            DialogManager.dialog?.show()
        }
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        // The stored config is reloaded on every appearance, so choices made earlier without
        // pressing OK are replaced by the saved values.
        mainActivity.userConfig.loadConfig()
        val savedFrequency = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.FlickerSamplingFrequency)
        val savedCount = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.FlickerSamplingNumber)

        // A saved frequency that is not in the list selects the next larger one, or the first
        // entry if the saved value is above all of them.
        frequencySpinner.setSelection(indexOfAtLeast(frequencyList, savedFrequency))
        // The count is looked up in the counts of the saved frequency, not in a list left by an
        // unsaved pick.
        numberList = getNumberListUpTo(frequencyList[frequencySpinner.selectedItemPosition].toInt())
        numberSpinner.adapter = FontSpinnerAdapter(this, android.R.layout.simple_spinner_item, numberList)
        // The saved count is matched the same way, but only among the counts allowed for that
        // frequency.
        numberSpinner.setSelection(indexOfAtLeast(numberList, savedCount))
    }

    fun updateResolutionText() {
        val frequency = (frequencySpinner.selectedItem as String).toInt()
        val count = (numberSpinner.selectedItem as String).toInt()
        // The resolution is frequency divided by count, shown with two decimals. Example: 10240
        // and 4096 give 2.50.
        val resolution = frequency.toFloat() / count.toFloat()
        resolutionText.text = "%.2f".format(resolution)

    }

    /**
     * Builds spinner rows that are centred and use the screen's current font size and a font
     * loaded from the app's assets.
     */
    class FontSpinnerAdapter(scnFlickerSetting: FlickerSettingScreen, resourceId: Int, array: Array<String>) :
        ArrayAdapter<String>(scnFlickerSetting.activity, resourceId, array) {
        private val screen = scnFlickerSetting
        private val typeface = Typeface.createFromAsset(context.getAssets(),"fonts/calibril.ttf")

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The cast works only because the row layout is a plain TextView, as
            // simple_spinner_item is.
            return (super.getDropDownView(position, convertView, parent) as TextView).apply {
                setTextSize(screen.fontSpSize.textSize)  // Font Size SP
                gravity = Gravity.CENTER  // Gravity
                setPadding(5,5,5,5)    // Padding
                setTypeface(this@FontSpinnerAdapter.typeface)   // Font
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return (super.getView(position, convertView, parent) as TextView).apply {
                setTextSize(screen.fontSpSize.textSize)  // Font Size SP
                gravity = Gravity.CENTER   // Gravity
                setTextColor(Color.parseColor("#0080ff"))   // Font Color
                setTypeface(this@FontSpinnerAdapter.typeface)   // Font
            }
        }
    }
}
