/*
 * Shows the saved measurement files of one folder as a list. Swiping a row reveals Delete and
 * Rename, and tapping a row loads the file. The constructor picks the folder from the measure
 * mode, and viewDidLoad builds the swipe list and its adapter. viewWillAppear refreshes the
 * listing and arms a one-shot tap handler that parses the chosen file on a worker thread.
 * FileAdapter rereads the folder on every notifyDataSetChanged, keeping only .xls or .XLS names
 * that are not built-in samples, newest first. Delete and rename keep the activity's spmFile in
 * step by clearing its data or moving its stored path when the touched file matches it.
 */
package com.nordatra.uspectrumx.screen

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.baoyz.swipemenulistview.SwipeMenuListView
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.ios.ui.ThreeButtonDialog.ButtonClickListener
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFile
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DialogManager
import com.nordatra.uspectrumx.screen.module.MeasureMode
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen
import com.nordatra.uspectrumx.util.UiUtils
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Arrays
import java.util.Comparator

class FileBrowserScreen(viewControllerActivity: ViewControllerActivity, type: MeasureMode) : MeasureResultScreen(viewControllerActivity) {

    /**
     * Set in viewDidLoad by casting the hosting activity. The dialogs and tap handler use it for
     * the data paths and spmFile.
     */
    lateinit var mActivity: MainActivity
    lateinit var browserListView: SwipeMenuListView
    lateinit var browserAdapter: FileAdapter
    /**
     * The folder the adapter lists. It is assigned from the mode in init and again in viewDidLoad,
     * and FileAdapter rereads it on each refresh.
     */
    lateinit var dataDirFile: File

    init {
        title = "BROWSER"

        // Spectrometer mode lists pathDataDir; Flicker mode lists pathDataFlkDir.
        when (type) {
            MeasureMode.Spectrometer -> {
                val path = mActivity.pathDataDir
                dataDirFile = File(path)
                mActivity.pathDataDir
            }
            MeasureMode.Flicker -> {
                val path = mActivity.pathDataFlkDir
                dataDirFile = File(path)
            }
        }
    }

    /**
     * Rows come from array, which starts as the folder's unfiltered listing and is replaced by the
     * filtered, sorted one on each notifyDataSetChanged. The swipe and tap handlers index into
     * this same array by position.
     */
    class FileAdapter(private val scnBrowser: FileBrowserScreen) : BaseAdapter() {

        var array: Array<File> = scnBrowser.dataDirFile.listFiles()
            private set

        override fun getCount() = array.size

        override fun getItem(position: Int): Any = array[position]

        /**
         * Row ids are just positions, so they shift after any delete or rename.
         */
        override fun getItemId(position: Int) = position.toLong()

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused as it is. Only a newly created TextView gets 15 dp padding,
            // white text and the screen's font size and typeface.
            var view: TextView?
            if (convertView == null) {
                view = TextView(scnBrowser.context)
                val padding = UiUtils.converter.dpToPx(scnBrowser.context, 15)
                view.setPadding(padding, padding, padding, padding)
                view.setTextColor(ContextCompat.getColor(scnBrowser.context, R.color.colorWhite))
                view.textSize = scnBrowser.fontSpSize.textSize
                view.typeface = scnBrowser.fontTypeface.calibriLight

            } else {
                view = convertView as TextView
            }

            // Shows the bare name without its extension, so "Run 1.xls" appears as "Run 1".
            view.text = File(array[position].name).nameWithoutExtension

            return view
        }

        /**
         * Relisting, filtering and sorting all happen here rather than in getView, so any change
         * on disk shows only after this is called.
         */
        override fun notifyDataSetChanged() {
            array = scnBrowser.dataDirFile.listFiles()

            // Keep only .xls files that are not built-in samples
            val fileNameFilter = FilenameFilter { dir, name ->
                var result = false
                // A name must have a dot after its first character, so hidden names such as ".xls"
                // are skipped. The extension is taken from the last dot, so "a.b.xls" yields ".xls".
                if (name.indexOf('.') > 0 && !isBuiltInName(name)) {
                    val extension = name.substring(name.lastIndexOf('.'))
                    // The check is case-sensitive both ways: ".xls" and ".XLS" pass, but ".Xls"
                    // does not.
                    if (extension == ".xls" || extension == ".XLS") {
                        result = true
                    }
                }

                result
            }

            // Only this filtered listing is kept; the unfiltered one read above is replaced.
            array = scnBrowser.dataDirFile.listFiles(fileNameFilter)

            // Sorting comes after filtering, so the order shown is the same order the swipe menu
            // indexes by position.
            Arrays.sort(array, DateComparator)

            // The list is told only now, so it reads the new count.
            super.notifyDataSetChanged()
        }

        /**
         * Names are matched whole and case-sensitively against five sample names, so "standard
         * a.xls" or a renamed copy of a sample still shows.
         */
        private fun isBuiltInName(name: String): Boolean {
            val builtInNameList = ArrayList<String>(5)
            builtInNameList.add("Cold White 5500K.xls")
            builtInNameList.add("Cold White 11500K.xls")
            builtInNameList.add("Spectrometer_Failed_Result.xls")
            builtInNameList.add("Standard A.xls")
            builtInNameList.add("Warm White 3000K.xls")

            if (builtInNameList.contains(name)) {
                return true
            }

            return false
        }

        /**
         * Orders files by lastModified, newest first.
         */
        object DateComparator : Comparator<File> { // newest first

            /**
             * Comparing f2 to f1 reverses the natural order: with f1 at 100 and f2 at 200 the
             * result is 1, so f1 sorts after f2.
             */
            override fun compare(f1: File, f2: File): Int {
                // Files with equal modification times compare as equal.
                return f2.lastModified().compareTo(f1.lastModified())
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun viewDidLoad() {
        super.viewDidLoad()

        mActivity = activity as MainActivity
        // Hides the menu view inherited from the base screen.
        menu.visibility = View.GONE

        browserListView = SwipeMenuListView(context)

        // Swipe Menu
        browserListView.setMenuCreator { menu ->

            // create "delete" item

            var deleteItem = SwipeMenuItem(context)
            // set item background
            deleteItem.background = ColorDrawable(Color.RED)
            // set item width
            deleteItem.width = UiUtils.converter.dpToPxFloat(context, 6 * fontSpSize.textSize * 0.7f).toInt()
            // The width set above scales with the font. A text size of 20 gives 6 × 20 × 0.7 = 84
            // dp, which is then converted to pixels.
            deleteItem.title = "Delete"
            deleteItem.titleSize = fontSpSize.textSize.toInt()
            deleteItem.titleColor = Color.WHITE
            // add to menu
            menu.addMenuItem(deleteItem)

            // create "rename" item

            var renameItem = SwipeMenuItem(context)
            // set item background
            renameItem.background = ColorDrawable(Color.parseColor("#b3b3b3"))
            // set item width
            renameItem.width = UiUtils.converter.dpToPxFloat(context, 6 * fontSpSize.textSize * 0.7f).toInt()
            // Uses the same width rule as Delete, so both buttons are equally wide.
            renameItem.title = "Rename"
            renameItem.titleSize = fontSpSize.textSize.toInt()
            renameItem.titleColor = Color.WHITE
            // add to menu
            menu.addMenuItem(renameItem)
        }

        // position indexes browserAdapter.array directly, which relies on the list and the adapter
        // array being in the same order.
        browserListView.setOnMenuItemClickListener { position, menu, index ->
            val clickedFile = browserAdapter.array[position]
            // A file that is already gone from disk opens no dialog.
            if (!clickedFile.exists()) {
                return@setOnMenuItemClickListener false
            }
            var builder: ThreeButtonDialog
            when (index) {
                0 -> {
                    //delete
                    builder = ThreeButtonDialog(context)
                    builder.setTitle("Delete")
                    builder.setMessage(String.format("Are you sure you want to delete \"%s\"?", clickedFile.nameWithoutExtension))
                    builder.setNeutralButton("Cancel", DeleteCancelListener(builder))
                    // OK dismisses the dialog, deletes the file and relists the folder. It then
                    // clears spmFile's spectrum or flicker data when that stored path is contained
                    // in the deleted file's path, checking spectrum first.
                    builder.setNegativeButton("OK") {
                        builder.dismiss()
                        clickedFile.delete()
                        browserAdapter.notifyDataSetChanged()

                        if (clickedFile.absolutePath.contains(mActivity.spmFile.filepathOfSpectrum.toString())) {
                            mActivity.spmFile.clearSpectrumData()
                        } else if (clickedFile.absolutePath.contains(mActivity.spmFile.filepathOfFlicker.toString())) {
                            mActivity.spmFile.clearFlickerData()
                        }
                    }
                }

                1 -> {
                    //rename
                    builder = ThreeButtonDialog(context)
                    builder.setTitle("Rename")
                    builder.setMessage(String.format("Please type the new name", clickedFile.nameWithoutExtension))

                    // Prefilled with the current name without extension, so an unchanged name can
                    // be detected below.
                    val editText = EditText(context).apply {
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        inputType = InputType.TYPE_CLASS_TEXT
                        setTextColor(Color.BLACK)
                        setText(clickedFile.nameWithoutExtension)
                    }
                    builder.setCustomView(editText)

                    builder.setNeutralButton("Cancel", RenameCancelListener(builder))
                    builder.setNegativeButton("OK") {
                        builder.dismiss()

                        // A blank name shows an error and leaves the file untouched.
                        if (editText.text.isNullOrBlank()) {
                            DialogManager.showMessageWithListener(activity, "Error", "Filename is empty!", null)
                            return@setNegativeButton
                        }

                        // The new name always gets SPMFile.FILE_EXTENSION_COMMON appended,
                        // whatever extension the original file had.
                        val nameOfNewFile = editText.text.toString() + "." + SPMFile.FILE_EXTENSION_COMMON
                        val dstFile = File(clickedFile.parentFile.absolutePath, nameOfNewFile)

                        // Moves spmFile's stored path to the new file before the move, then copies
                        // with overwrite, deletes the original and relists the folder.
                        fun renameRunnable() {
                            when {
                                clickedFile.absolutePath.contains(mActivity.spmFile.filepathOfSpectrum.toString()) -> {
                                    // set the file path of spectrum to SPMFile class
                                    mActivity.spmFile.filepathOfSpectrum = dstFile.absolutePath
                                }
                                clickedFile.absolutePath.contains(mActivity.spmFile.filepathOfFlicker.toString()) -> {
                                    // set the file path of flicker to SPMFile class
                                    mActivity.spmFile.filepathOfFlicker = dstFile.absolutePath
                                }
                            }

                            // Copy-then-delete with overwrite true replaces an existing target,
                            // which is why the confirmation dialog below guards that case.
                            clickedFile.copyTo(dstFile, true)
                            clickedFile.delete()
                            browserAdapter.notifyDataSetChanged()
                        }

                        // An unchanged name does nothing beyond closing the dialog.
                        if (editText.text.toString() != clickedFile.nameWithoutExtension) {
                            //if the new is not equal to original
                            val dstFileExist = dstFile.exists()
                            if (dstFileExist) {
                                val warningBuilder = ThreeButtonDialog(activity)
                                warningBuilder.setTitle("Warning!")
                                warningBuilder.setMessage("The file already exists. Do you want to overwrite it?")

                                warningBuilder.setNeutralButton("Cancel", OverwriteCancelListener(warningBuilder))
                                // The rename runs only after the user confirms; Cancel leaves both
                                // files as they were.
                                warningBuilder.setNegativeButton("OK", OverwriteConfirmListener(warningBuilder, Runnable {
                                    renameRunnable()
                                }))
                                warningBuilder.show()
                            } else {
                                renameRunnable()
                            }
                        }
                    }
                }

                else -> return@setOnMenuItemClickListener false
            }

            // Both branches reach this shared call. The else branch has already returned, so
            // builder is always assigned here.
            builder.show()
            false
        }

        //List view selector: To change background of selected item
        val selector = StateListDrawable().apply {
            // Pressed rows turn light gray, and unpressed rows stay transparent.
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ContextCompat.getColor(context, R.color.colorLightGray)))
            addState(intArrayOf(-android.R.attr.state_pressed), ColorDrawable(ContextCompat.getColor(context, R.color.colorTransparent)))
        }
        browserListView.selector = selector
        //Add border line
        browserListView.divider = ColorDrawable(ContextCompat.getColor(context, R.color.colorLightGray))
        // Draws a one-pixel divider between rows.
        browserListView.dividerHeight = 1

        (rootView as ViewGroup).addView(browserListView)

        // The first listing reads pathDataDir; the init block, which runs after this, then points
        // dataDirFile at the folder of the mode passed to the constructor.
        val path = mActivity.pathDataDir
        dataDirFile = File(path)

        // The adapter reads dataDirFile in its constructor, so the folder must be set before this
        // line.
        browserAdapter = FileAdapter(this)
        browserListView.setAdapter(browserAdapter)
    }

    override fun viewWillAppear() {
        super.viewWillAppear()

        // Relists the folder each time the screen shows, picking up files that changed while it
        // was hidden.
        browserAdapter.notifyDataSetChanged()

        val screen_size_px = UiUtils.converter.getScreenWidth(context)

        var dialog: ThreeButtonDialog? = null
        // The handler is reinstalled on every appearance and removes itself on the first tap, so
        // only one load runs until the screen appears again.
        browserListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                browserListView.setOnItemClickListener(null)
                dialog = DialogManager.showProgress(mActivity, title.toString(), "Loading...", false)
                // The item is the File, and its toString gives the path that parseFile receives.
                val selectedItem = parent!!.getItemAtPosition(position).toString()

                // Parsing runs off the UI thread. The progress dialog is dismissed back on the UI
                // thread once parseFile returns.
                Thread(Runnable {
                    mActivity.spmFile.parseFile(selectedItem)
                    mActivity.runOnUiThread {
                        dialog?.setCanceledOnTouchOutside(true)
                        dialog?.dismiss()
                    }
                }).start()
            }
        })
    }

    /**
     * Like the other cancel listeners below, it only closes its own dialog.
     */
    class RenameCancelListener(private val dialog: ThreeButtonDialog) : ButtonClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    class DeleteCancelListener(private val dialog: ThreeButtonDialog) : ButtonClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    class OverwriteCancelListener(private val dialog: ThreeButtonDialog) : ButtonClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Closes the overwrite prompt before running the deferred rename.
     */
    class OverwriteConfirmListener(private val dialog: ThreeButtonDialog, private val action: Runnable) : ButtonClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
            action.run()
        }
    }
}
