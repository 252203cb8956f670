/*
 * Shows the measurement modes as a grid and opens the matching result screen when a cell is
 * tapped. viewDidLoad inflates the layout, adds a version footer, attaches LobbyGridAdapter and
 * works out the column count and width from the screen width. The adapter reads columnWidth,
 * widthRatio and the grid's verticalSpacing back from this screen to size each cell and its label,
 * so viewDidLoad must finish before the grid draws. viewWillAppear, which refresh also calls,
 * makes the adapter redraw every cell.
 */
package com.nordatra.uspectrumx.screen

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.BuildConfig
import com.nordatra.uspectrumx.MeasureConfig
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils
import `in`.srain.cube.views.GridViewWithHeaderAndFooter

class LobbyScreen(viewControllerActivity: ViewControllerActivity) : MeasureResultScreen(viewControllerActivity) {
    lateinit var lobbyGridView: GridViewWithHeaderAndFooter
    lateinit var lobbyGridAdapter : LobbyGridAdapter

    /**
     * Set in viewDidLoad and read by the adapter for every cell; it stays 0 until then.
     */
    var columnWidth : Int = 0
        private set
    private var columnSpacing : Int = 0

    /**
     * The adapter multiplies this by the value scaleForColumn returns for columnWidth to get each
     * label's text size.
     */
    val widthRatio = 0.1429f

    /*
     ****************************************************************************************
	 * override methods
	 ****************************************************************************************
	 */
    override fun viewDidLoad() {
        super.viewDidLoad()

        rootView.setBackgroundResource(R.drawable.background_setting)
        menu.visibility = View.GONE

        val lobby = activity.layoutInflater.inflate(R.layout.scn_lobby, body, true) as ViewGroup

        val screenType = activity.resources.getString(R.string.screen_type)

        lobbyGridView = lobby.findViewById(R.id.scnLobbyGridView)
        val versionTextView = TextView(this.context)
        versionTextView.text = "Version: 1.0.7"

        versionTextView.setTextColor(ContextCompat.getColor(this.context,R.color.colorLightGray))
        versionTextView.gravity = Gravity.CENTER
        lobbyGridView.addFooterView(versionTextView)

        lobbyGridAdapter = LobbyGridAdapter(this)
        lobbyGridView.adapter = lobbyGridAdapter

        columnSpacing = UiUtils.converter.dpToPx(context, 38)
        lobbyGridView.setClipToPadding(false)
        // The padding matches the horizontal spacing, so a row holds columnNum + 1 equal gaps; the
        // column width below subtracts all of them.
        lobbyGridView.setPadding(columnSpacing, columnSpacing, columnSpacing, columnSpacing)
        lobbyGridView.verticalSpacing = columnSpacing / 2
        lobbyGridView.horizontalSpacing = columnSpacing

        var columnNum = 2

        // Integer division drops any remainder. For example, a 1080px screen with 100px spacing
        // gives (1080 - 300) / 2 = 390px per column.
        columnWidth = (UiUtils.converter.getScreenWidth(context) - columnSpacing * (columnNum + 1)) / columnNum
        if (screenType.contains("tablet")) {
            // add columns until each one is no wider than 180dp
            var maxItemLength = UiUtils.converter.dpToPx(context, 180)

            // Each pass adds a column and recomputes the width until it is no more than
            // maxItemLength. For example, 2000px with 100px spacing and a 450px limit gives 850px
            // at 2 columns and 425px at 3, so the loop stops at 3.
            while (columnWidth > maxItemLength) {
                columnNum++
                columnWidth = (UiUtils.converter.getScreenWidth(context) - columnSpacing * (columnNum + 1)) / columnNum
            }
        }

        lobbyGridView.numColumns = columnNum
        lobbyGridView.setOnItemClickListener { parent, view, position, id ->
            val value = parent?.getItemAtPosition(position)

            // When the position has no item, nothing opens.
            if (value == null) {
                return@setOnItemClickListener
            }

            val mainActivity = activity as MainActivity
            var screen: MeasureResultScreen? = null

            val valueAsString = value.toString()
            val valueAsResourceString = getStringResourceByName(context, valueAsString)
            // The raw mode key picks the screen, and any key not listed falls through to scnBase.
            // The title comes from the string resource named after that key.
            when (valueAsString) {
                "tm30_ces" -> screen = mainActivity.scnTm30Ces
                "basic" -> screen = mainActivity.scnBasic
                "spectrum" -> screen = mainActivity.scnSpectrum
                "ppfd spectrum" -> screen = mainActivity.scnPpfdSpectrum
                "flicker" -> screen = mainActivity.scnFlicker
                "frequency" -> screen = mainActivity.scnFrequency
                "cie1931" -> screen = mainActivity.scnCie1931
                "cie1976" -> screen = mainActivity.scnCie1976
                "cri" -> screen = mainActivity.scnCri
                "tm30" -> screen = mainActivity.scnTm30
                "browser" -> screen = mainActivity.scnBrowser
                else -> screen = mainActivity.scnBase
            }

            if (screen != null) {
                screen.title = valueAsResourceString.toUpperCase()
                navigator.push(screen, true)
            }
        }
    }

    /**
     * Forgets the model of the device that was bound; DeviceModel goes back to its default.
     */
    fun resetDeviceInfo() {
        (activity as MainActivity).userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, "NULL")
    }

    /**
     * Shows the lobby again with the current state, as the device dialogs do by hand.
     */
    fun refresh() {
        // Runs the two appear hooks directly, in the same order as when the screen is shown.
        viewWillAppear()
        viewDidAppear()
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        lobbyGridAdapter.notifyDataSetChanged()
    }

    class LobbyItemHolder(val view: View) {
        val imageView: ImageView = view.findViewById(R.id.scnLobbyItemImage) as ImageView
        val textView: TextView = view.findViewById(R.id.scnLobbyItemText) as TextView
    }

    class LobbyGridAdapter (private  val scnLobby: LobbyScreen?): BaseAdapter() {

        /**
         * Read once when the adapter is built. A position indexes this array, and the value at
         * that position is the key used for the icon lookup.
         */
        private  val dataset: Array<String> = MeasureConfig.getSpectrumModes()

        override fun getCount(): Int {
            return dataset.size
        }

        override fun getItem(position: Int): Any {
            return dataset[position]
        }

        override fun getItemId(position: Int): Long {
            // The item id is simply the position.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var view = convertView
            // A recycled cell is reused, and a new one is inflated only when there is none to
            // reuse.
            if (view == null) {
                view = View.inflate(scnLobby!!.context, R.layout.scn_lobby_item, null)
            }

            val columnWidth = scnLobby!!.columnWidth

            // A fresh holder looks up both child views on every call. It is not cached on the
            // view.
            val holder = LobbyItemHolder(view!!)
            // Every mode in the dataset needs an entry in iconMap, or the !! throws.
            holder.imageView.setImageResource(MeasureConfig.iconMap[getItem(position)]!!)

            holder.textView.layoutParams =
                (holder.textView.layoutParams as LinearLayout.LayoutParams).apply {
                    // The top margin equals the grid's vertical spacing, which sets the label
                    // apart from the icon.
                    this.setMargins(
                        0,
                        scnLobby!!.lobbyGridView.verticalSpacing,
                        0,
                        0
                    )
                }

            val itemTextResourceString = getStringResourceByName(scnLobby.context, dataset[position])

            holder.textView.text = itemTextResourceString.toUpperCase()
            // The check compares the resolved, uppercased resource text. It only matches when the
            // resource resolves to exactly that text, and in that case the size is cut to 88.8%.
            if (itemTextResourceString.toUpperCase() == "PPFD SPECTRUM")
                holder.textView.setTextSize(
                    scnLobby!!.widthRatio * UiUtils.converter.scaleForColumn(scnLobby.context, scnLobby!!.columnWidth) * 0.888f)
            else
                holder.textView.setTextSize(
                    scnLobby!!.widthRatio * UiUtils.converter.scaleForColumn(scnLobby.context, scnLobby!!.columnWidth)
                )

            // The cell is square for that one flavor. Otherwise its height adds the label's pixel
            // text size and the vertical spacing to the width: 390 + 40 + 50 = 480px.
            view.layoutParams = AbsListView.LayoutParams(columnWidth, if (BuildConfig.FLAVOR == "HATO ONE") columnWidth else columnWidth + holder.textView.textSize.toInt() + scnLobby!!.lobbyGridView.verticalSpacing)

            return view
        }
    }

}
