/*
 * Defines an open base screen for measurement results that builds a shared layout with tool,
 * measure and settings buttons and reacts to Bluetooth and telnet measurement results. The measure
 * button sends a command over Bluetooth or telnet, depending on MeasureConfig.connectionType.
 * Before sending, the screen registers itself as the callback so that replies reach onBtMessage or
 * onTelnetMessage. A completed telnet measurement is written to a data file, parsed into
 * mainActivity.spmFile on a worker thread, and then the screen is refreshed through viewWillAppear
 * and viewDidAppear. The tool panel opens the browser, saves the current data under a new name, or
 * builds an email with chart images taken by captureScreenBitmap on the other screens. The mode
 * field picks the spectrometer or flicker path throughout, and createRootView must run before
 * viewWillAppear because viewWillAppear reattaches btnMeasureListener.
 */
package com.nordatra.uspectrumx.screen.module

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import com.nordatra.ios.ui.BaseViewController
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.ios.ui.ViewControllerActivity
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.BuildConfig
import com.nordatra.uspectrumx.MeasureConfig
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFile
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.bluetooth.BtListener
import com.nordatra.uspectrumx.bluetooth.ProcessState
import com.nordatra.uspectrumx.bluetooth.RequestType
import com.nordatra.uspectrumx.bluetooth.TelnetController
import com.nordatra.uspectrumx.bluetooth.TelnetListener
import com.nordatra.uspectrumx.util.FileUtils
import com.nordatra.uspectrumx.util.UiUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.NumberFormat

/**
 * Implements both listener interfaces so that it can be set as btService.callback or
 * spmTelnet.listener, and subclasses can override captureScreenBitmap.
 */
open class MeasureResultScreen(viewControllerActivity: ViewControllerActivity) : BaseViewController(viewControllerActivity), TelnetListener, BtListener {

    /**
     * Font helpers are created in viewDidLoad, and reading them earlier throws because they are
     * lateinit.
     */
    lateinit var fontSpSize: ScaledDimens
    lateinit var fontTypeface: FontLoader
    /**
     * Both are filled from screen_base in createRootView: body is the content area, and menu holds
     * the three action buttons.
     */
    lateinit var body: ConstraintLayout
    lateinit var menu: LinearLayout

    /**
     * Holds the time of the last measure click from SystemClock.elapsedRealtime, which is used to
     * drop clicks that come within 1000 ms.
     */
    private var lastClickTime = 0L
    lateinit var btnMeasure: ImageButton
    /**
     * Kept as a field so that viewWillAppear can detach it in listening mode and reattach it
     * afterwards.
     */
    lateinit var btnMeasureListener: View.OnClickListener

    /**
     * Shown as the toolbar title, and as the progress dialog title while a telnet result is
     * parsed.
     */
    var title: String? = "Title"
    /**
     * Recomputed in viewWillAppear from the current data file name, and null when no file is
     * loaded for the mode.
     */
    private var subTitle: String? = "SubTitle"

    /**
     * Selects every spectrometer-or-flicker branch here: command ids, data paths, the browser tab,
     * and the save and email content.
     */
    var mode : MeasureMode = MeasureMode.Spectrometer

    companion object {
        /**
         * Turns a display name into a string resource name by replacing each of ' space ( ) - /
         * with an underscore, then returns that resource's text. For example, "CIE (1931)" becomes
         * "CIE_(1931)", then "CIE__1931)", then "CIE__1931_".
         */
        fun getStringResourceByName(context: Context, stringResourceName: String?): String {
            if (stringResourceName != null) {
                val packageName = context.getPackageName()
                val resId = context.getResources().getIdentifier(
                    arrayListOf(
                        "'",
                        " ",
                        "(",
                        ")",
                        "-",
                        "/"
                    ).fold("" + stringResourceName) { acc, s -> acc.replace(s, "_", false) },
                    "string",
                    packageName
                )
                // getIdentifier returns 0 when no resource matches, so the unmodified input is
                // shown instead.
                return if (resId == 0) {
                    stringResourceName
                } else {
                    context.getString(resId)
                }
            } else {
                // A null name yields the literal text NULL rather than throwing.
                return "NULL"
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 and returns the File in every case. On
     * FileNotFoundException only the stack trace is printed, so the returned path may point to no
     * file.
     */
    private fun saveBitmapToFile(bitmap: Bitmap, fullName: String): File {
        val file = File(fullName)
        try {
            // use closes the stream even if compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Captures the screen that matches an export item name and appends a content URI for each
     * image. frequency and tm30 add two images each, the other known names add one, and unknown
     * names add nothing.
     */
    private fun addChartAttachment(activity: MainActivity, attachmentList: ArrayList<Uri>, mode: String) {
        val file : File
        when(mode) {
            "ppfd spectrum" -> {
                file = saveBitmapToFile(activity.scnPpfdSpectrum.captureScreenBitmap(), activity.pathTmpDir + File.separator + "PPFDSpectrum.jpg")
            }
            "spectrum" -> {
                file = saveBitmapToFile(activity.scnSpectrum.captureScreenBitmap(), activity.pathTmpDir + File.separator + "Spectrum.jpg")
            }
            "frequency" -> {
                // Switches the flicker screen to domain 0 and captures, then switches to domain 1
                // for the second image, which leaves the screen on domain 1 afterwards.
                activity.scnFrequency.selectDomain(0)
                val timeDomainFile = saveBitmapToFile(activity.scnFrequency.captureScreenBitmap(), activity.pathTmpDir + File.separator + "Flicker_Time Domain.jpg")
                // The authority packageName + ".fileprovider" has to match a FileProvider declared
                // for the app, and the file must lie under that provider's configured paths.
                val photoUri = FileProvider.getUriForFile(this.activity.applicationContext, this.activity.packageName + ".fileprovider", timeDomainFile)
                attachmentList.add(photoUri)
                activity.scnFrequency.selectDomain(1)
                file = saveBitmapToFile(activity.scnFrequency.captureScreenBitmap(), activity.pathTmpDir + File.separator + "Flicker_Frequency Domain.jpg")
            }
            "cri" -> {
                file = saveBitmapToFile(activity.scnCri.captureScreenBitmap(), activity.pathTmpDir + File.separator + "CRI.jpg")
            }
            "tm30" -> {
                // Uses the same two-step capture for TM-30: item 0 first, then item 1, which
                // leaves item 1 selected.
                activity.scnTm30.selectItem(0)
                val colorVectorFile = saveBitmapToFile(activity.scnTm30.captureScreenBitmap(), activity.pathTmpDir + File.separator + "TM-30_color-vector.jpg")
                val photoUri = FileProvider.getUriForFile(this.activity.applicationContext, this.activity.packageName + ".fileprovider", colorVectorFile)
                attachmentList.add(photoUri)
                activity.scnTm30.selectItem(1)
                file = saveBitmapToFile(activity.scnTm30.captureScreenBitmap(), activity.pathTmpDir + File.separator + "TM-30_Rf-Rg.jpg")
            }
            "cie1931" -> {
                file = saveBitmapToFile(activity.scnCie1931.captureScreenBitmap(), activity.pathTmpDir + File.separator + "CIE1931.jpg")
            }
            "cie1976" -> {
                file = saveBitmapToFile(activity.scnCie1976.captureScreenBitmap(), activity.pathTmpDir + File.separator + "CIE1976.jpg")
            }
            else -> {
                // Unknown export names return before the shared tail, so no URI is added for them.
                return
            }
        }
        // This shared tail adds the single image of each one-image branch, or the second image of
        // frequency and tm30.
        val photoUri = FileProvider.getUriForFile(this.activity.applicationContext, this.activity.packageName + ".fileprovider", file)
        attachmentList.add(photoUri)
        return
    }

    /**
     * Offers all attachments in one ACTION_SEND_MULTIPLE intent, and the message/rfc822 type
     * limits the chooser to mail-capable apps. startActivity throws ActivityNotFoundException when
     * no app can handle it, and the email task catches that.
     */
    private fun shareByEmail(attachmentList: ArrayList<Uri>, title: String, contentText: StringBuilder){
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        emailIntent.putExtra(Intent.EXTRA_TEXT, contentText.toString())
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList)

        activity.startActivity(Intent.createChooser(emailIntent, title))
        return
    }

    /**
     * Handles only ERROR and MEASUREFINISHED, and every other state is ignored. Both handled
     * states refresh the screen on the UI thread through viewWillAppear and viewDidAppear before
     * showing a dialog.
     */
    override fun onBtMessage(processState: ProcessState, message: String) {
        super.onBtMessage(processState, message)
        when (processState) {
            ProcessState.ERROR -> {
                activity.runOnUiThread {
                    this.viewWillAppear()
                    this.viewDidAppear()
                    DialogManager.showMessageWithListener(activity, "ERROR", message, null)
                }
            }
            ProcessState.MEASUREFINISHED -> {
                activity.runOnUiThread {
                    this.viewWillAppear()
                    this.viewDidAppear()
                    DialogManager.showMessageWithListener(activity, "Success", "Measure Process Finished.", null)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Every state except the else branch ends in a dialog on the UI thread, and only
     * MissionCompleted writes and parses data.
     */
    override fun onTelnetMessage(state: TelnetController.ResultState, cmdId: TelnetController.CommandId, message: String?) {
        super.onTelnetMessage(state, cmdId, message)
        // The cast assumes the host activity is a MainActivity; any other activity causes a
        // ClassCastException here.
        val activity = activity as MainActivity
        var modelName = activity.spmTelnet.modelName
        activity.spmTelnet.dataFileName(cmdId, modelName.toString())
        // Built from the enum ordinal, so a state with ordinal 1 gives "Error - Code:1".
        val infoMessage = String.format("Error - Code:%d", state.ordinal)
        when (state) {
            TelnetController.ResultState.TaskIsRunning -> {
                this.activity.runOnUiThread {
                    DialogManager.showMessage(
                        this.activity,
                        infoMessage,
                        "Command is running, please wait."
                    )
                }
                return
            }
            TelnetController.ResultState.Timeout -> {
                this.activity.runOnUiThread {
                    DialogManager.showMessage(
                        this.activity,
                        infoMessage,
                        "Connection timeout occurred. \nMaybe: \n1. WiFi status is unstable. \n2. Not connected to SD Card AP."
                    )
                }
                return
            }
            // For a measure command, MissionCompleted stores the reply text as wifiSD.xls in the
            // matching data directory, replacing the earlier content, and then parses it.
            TelnetController.ResultState.MissionCompleted -> {
                var fileName: String? = null
                when (cmdId) {
                    TelnetController.CommandId.MeasureSpec,
                    TelnetController.CommandId.Measure -> {
                        fileName = FileUtils.join(activity.pathDataDir, "wifiSD.xls")
                        val file = File(fileName)
                        // Calling toString on a null message writes the text "null".
                        file.writeText(message.toString())
                        // For one build flavor, non-blank urlData is also written to the spec
                        // selector file.
                        if (BuildConfig.FLAVOR == "HATO ONE"){
                            if (!activity.spmTelnet.urlData.isNullOrBlank()){
                                val file = File(activity.specSelectorFile.path)
                                file.writeText(activity.spmTelnet.urlData!!)
                            }
                        }
                    }
                    TelnetController.CommandId.FlickerRaw,
                    TelnetController.CommandId.Flicker -> {
                        fileName = FileUtils.join(activity.pathDataFlkDir, "wifiSD.xls")
                        val file = File(fileName)
                        file.writeText(message.toString())
                    }
                    else -> {
                    }
                }
                // fileName is non-null only for the four measure command ids, and only in that
                // case is a file parsed.
                if (fileName != null) {
                    this.activity.runOnUiThread {
                        val loadingDialog = DialogManager.showProgress(this.activity, this.title.toString(), "Loading...", false)

                        // Parsing runs on a plain background thread so the UI thread is not held.
                        // The refresh, the dismissal of the loading dialog and the success message
                        // then return to the UI thread.
                        Thread(Runnable {
                            activity.spmFile.parseFile(fileName)
                            activity.runOnUiThread {
                                this.viewWillAppear()
                                this.viewDidAppear()
                                loadingDialog?.dismiss()
                                DialogManager.showMessageWithListener(this.activity, "Success", "Process Finished.", null)
                            }
                        }).start()
                    }
                }else {
                    // Other completed commands produce only the success message.
                    this.activity.runOnUiThread {
                        DialogManager.showMessageWithListener(this.activity, "Success", "Process Finished.", null)
                    }
                }
                return
            }
            TelnetController.ResultState.Unknown -> {
                this.activity.runOnUiThread {
                    DialogManager.showMessage(
                        this.activity,
                        infoMessage,
                        "Unknown error occurred, please try again."
                    )
                }
                return
            }
            TelnetController.ResultState.WifiIsOff -> {
                this.activity.runOnUiThread {
                    DialogManager.showMessage(
                        this.activity,
                        infoMessage,
                        "WiFi is disabled. \nPlease connect to SD Card AP."
                    )
                }
                return
            }
            TelnetController.ResultState.ErrorOccurred -> {
                this.activity.runOnUiThread {
                    DialogManager.showMessage(
                        this.activity,
                        infoMessage,
                        "Task failure, please try again."
                    )
                }
                return
            }
            else -> return
        }
    }

    /**
     * Inflates screen_base and wires the three menu buttons. The menu children at index 0, 1 and 2
     * must be ImageButtons in the order tool, measure, gear, or the casts fail.
     */
    override fun createRootView(): View {
        val baseView = activity.layoutInflater.inflate(R.layout.screen_base, null, false)
        baseView.setBackgroundResource(R.drawable.background_menu)

        body = baseView.findViewById(R.id.screen_body)
        menu = baseView.findViewById(R.id.screen_menu)

        val btnTool = menu.getChildAt(0) as ImageButton
        btnMeasure = menu.getChildAt(1) as ImageButton
        val btnGear = menu.getChildAt(2) as ImageButton

        val mainActivity = activity as MainActivity
        // Pushes the settings screen on top of this one.
        btnGear.setOnClickListener(View.OnClickListener {
            activity.navigator.push(mainActivity.scnSetting, true)
        })


        // Accepts a click only when more than 1000 ms have passed since the previous one.
        // lastClickTime is updated on every click, even an ignored one, so rapid repeated taps
        // keep extending the quiet period.
        btnMeasureListener = View.OnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // Reloads the config so the command mode follows the current settings. A
                // non-numeric CommandMeasuredMode makes parseInt throw NumberFormatException.
                mainActivity.userConfig.loadConfig()
                val measuredMode = Integer.parseInt(mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.CommandMeasuredMode))

                // On the Bluetooth path, this screen becomes the callback before the request, so
                // the results go to onBtMessage.
                if(MeasureConfig.connectionType == MeasureConfig.ConnectionType.BT){
                    mainActivity.btService.callback = this@MeasureResultScreen

                    // An unset device address is stored as the text "null", which blocks the
                    // request and shows an error instead.
                    if (mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.ConnectDeviceAddress) != "null") {
                        mainActivity.btService.requestCommand(RequestType.MEASURE, mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.ConnectDeviceAddress))
                    } else {
                        activity.runOnUiThread {
                            DialogManager.showMessage(
                                activity as AppCompatActivity,
                                "ERROR",
                                "No Selected Device.")
                        }
                    }

                }else {
                    // On the telnet path, the listener is set before startCommand so that the
                    // reply reaches onTelnetMessage.
                    mainActivity.spmTelnet.listener = this@MeasureResultScreen

                    when (mode) {
                        MeasureMode.Spectrometer -> {
                            var cmdArgs: String? = null
                            // measuredMode 0 selects Measure and any other value selects
                            // MeasureSpec. The flicker branch maps the same way, to Flicker or
                            // FlickerRaw.
                            if (measuredMode == 0) {
                                mainActivity.spmTelnet.startCommand(TelnetController.CommandId.Measure, cmdArgs)
                            } else {
                                mainActivity.spmTelnet.startCommand(TelnetController.CommandId.MeasureSpec, cmdArgs)
                            }
                        }
                        MeasureMode.Flicker -> {
                            mainActivity.userConfig.loadConfig()
                            val freq = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.FlickerSamplingFrequency)
                            val count = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.FlickerSamplingNumber)
                            // Joins frequency and count with ", ", so 2000 and 1024 give "2000,
                            // 1024".
                            val cmdArgs = String.format("%s, %s", freq, count)
                            if (measuredMode == 0) {
                                mainActivity.spmTelnet.startCommand(TelnetController.CommandId.Flicker, cmdArgs)
                            } else {
                                mainActivity.spmTelnet.startCommand(TelnetController.CommandId.FlickerRaw, cmdArgs)
                            }
                        }
                    }
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        btnMeasure.setOnClickListener(btnMeasureListener)

        // Shows the tool panel as a full-screen dialog with no dimming and a transparent window
        // background.
        btnTool.setOnClickListener(View.OnClickListener {
            val dialog = Dialog(context, R.style.AppTheme)
            dialog.setContentView(R.layout.tool_panel)
            dialog.getWindow().getAttributes().dimAmount = 0.0F
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val container = dialog.findViewById<View>(R.id.toolPanelContainer)
            // Making the container clickable lets it consume taps on the panel itself.
            container?.isClickable = true

            dialog.findViewById<View>(R.id.toolPanelCancel)
            dialog.findViewById<View>(R.id.toolPanelCancel)!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickedView: View) {
                    dialog.dismiss()
                }
            })

            // Tapping the blur view dismisses the panel, the same as Cancel.
            dialog.findViewById<View>(R.id.toolPanelBlurView)!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickedView: View) {
                    dialog.dismiss()
                }
            })

            // Selects browser tab 0 for spectrometer data and tab 1 for flicker data before
            // pushing the browser screen.
            dialog.findViewById<View>(R.id.toolPanelBtnOpen)!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickedView: View) {
                    dialog.dismiss()
                    if (mode == MeasureMode.Spectrometer) {
                        mainActivity.scnBrowser.selectTab(0)
                    } else {
                        mainActivity.scnBrowser.selectTab(1)
                    }
                    activity.navigator.push(mainActivity.scnBrowser, true)
                }
            })

            // Save checks that the current mode has a data file, asks for a name, and writes a
            // copy in the same directory as the current file.
            dialog.findViewById<View>(R.id.toolPanelBtnSave)!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()

                    // Stores a fixed range and reads it back. "350 ~ 499nm" splits on " ~ " into
                    // 350 and 499nm, and removing "nm" leaves 499, so PPFD is recalculated for 350
                    // to 499 before any save.
                    mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.PPFDRange, "350 ~ 499nm")
                    val ppfd = mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.PPFDRange).split(" ~ ").toTypedArray()
                    mainActivity.spmFile.calculatePpfdCustomRange(Integer.parseInt(ppfd[0]), Integer.parseInt(ppfd[1].replace("nm", "")))

                    when (mode) {
                        MeasureMode.Spectrometer -> {
                            // With no file path for the current mode there is nothing to save, so
                            // the handler returns after showing the error.
                            if (mainActivity.spmFile.filepathOfSpectrum.isNullOrBlank()) {
                                DialogManager.showMessage(activity, "Error", "No data exist!")
                                return
                            }
                        }
                        MeasureMode.Flicker -> {
                            if (mainActivity.spmFile.filepathOfFlicker.isNullOrBlank()) {
                                DialogManager.showMessage(activity, "Error", "No data exist!")
                                return
                            }
                        }
                    }

                    val saveDialog = ThreeButtonDialog(activity)
                    saveDialog.setTitle("Save File")
                    saveDialog.setMessage("Please type the file name")
                    val input = EditText(context)
                    input.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    input.inputType = InputType.TYPE_CLASS_TEXT
                    input.setTextColor(Color.BLACK)
                    saveDialog.setCustomView(input)
                    // In this dialog the neutral button is Cancel and the negative button is OK,
                    // and both dismiss the dialog first.
                    saveDialog.setNeutralButton("Cancel", object: ThreeButtonDialog.ButtonClickListener{
                        override fun onClick(clickedView: View) {
                            saveDialog.dismiss()
                        }
                    })
                    saveDialog.setNegativeButton("OK", object: ThreeButtonDialog.ButtonClickListener{
                        override fun onClick(clickedView: View) {
                            saveDialog.dismiss()
                            // A blank name only shows an error; the dialog is already closed, so
                            // the user has to start over.
                            if (input.text.isNullOrBlank()) {
                                DialogManager.showMessage(activity, "Error", "Filename is empty!")
                            } else {
                                // The common extension is always appended, so input run1 becomes
                                // run1 followed by a dot and FILE_EXTENSION_COMMON.
                                val newFileName = input.text.toString() + "." + SPMFile.FILE_EXTENSION_COMMON
                                val oldFile = when (mode) {
                                    MeasureMode.Spectrometer -> File(mainActivity.spmFile.filepathOfSpectrum)
                                    MeasureMode.Flicker -> File(mainActivity.spmFile.filepathOfFlicker)
                                }
                                val newFilePath = oldFile.parentFile.absolutePath
                                val newFile = File(newFilePath, newFileName)
                                // Writes the data, then points spmFile at the new path so that
                                // later saves, the email task and the subtitle all use it.
                                val runnable = Runnable {
                                    when (mode) {
                                        MeasureMode.Spectrometer -> {
                                            mainActivity.spmFile.saveAsSpectrumFile(newFile.absolutePath)
                                            mainActivity.spmFile.filepathOfSpectrum = newFile.absolutePath
                                        }
                                        MeasureMode.Flicker -> {
                                            mainActivity.spmFile.saveAsFlickerFile(newFile.absolutePath)
                                            mainActivity.spmFile.filepathOfFlicker = newFile.absolutePath
                                        }
                                    }
                                    mainActivity.setToolbarText(title, newFile.nameWithoutExtension)
                                }

                                // An existing name needs confirmation, and Cancel leaves both the
                                // file and spmFile unchanged.
                                if (newFile.exists()) {
                                    val warningDialog = ThreeButtonDialog(activity)
                                    warningDialog.setTitle("Warning!")
                                    warningDialog.setMessage("The file already exists. Do you want to overwrite it?")
                                    warningDialog.setNeutralButton("Cancel", object: ThreeButtonDialog.ButtonClickListener{
                                        override fun onClick(clickedView: View) {
                                            warningDialog.dismiss()
                                        }
                                    })
                                    warningDialog.setNegativeButton("OK", object: ThreeButtonDialog.ButtonClickListener{
                                        override fun onClick(clickedView: View) {
                                            warningDialog.dismiss()
                                            runnable.run()
                                        }
                                    })
                                    warningDialog.show()
                                }else {
                                    runnable.run()
                                }
                            }
                        }
                    })
                    saveDialog.show()
                }
            })

            // Mail runs the same data check, then shows a non-cancelable progress dialog and
            // builds the email in a delayed task.
            dialog.findViewById<View>(R.id.toolPanelBtnMail)!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()

                    when (mode) {
                        MeasureMode.Spectrometer -> {
                            if (mainActivity.spmFile.filepathOfSpectrum.isNullOrBlank()) {
                                DialogManager.showMessage(activity, "Error", "No data exist!")
                                return
                            }
                        }
                        MeasureMode.Flicker -> {
                            if (mainActivity.spmFile.filepathOfFlicker.isNullOrBlank()) {
                                DialogManager.showMessage(activity, "Error", "No data exist!")
                                return
                            }
                        }
                    }

                    val progressDialog = ThreeButtonDialog(activity)

                    progressDialog.setMessage("Preparing the attachment data for email report, please wait ...")
                    progressDialog.setCancelable(false)
                    progressDialog.setCardColor(Color.parseColor("#aa000000"))
                    progressDialog.setTitleColor(Color.WHITE)
                    progressDialog.setMessageColor(Color.WHITE)
                    progressDialog.setBlurEnabled(true)

                    val progressView = RelativeLayout(activity)
                    val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
                    progressBar.setProgress(0)
                    progressBar.setIndeterminate(true)
                    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    val size = UiUtils.converter.dpToPx(activity, 40)
                    val layoutParams = RelativeLayout.LayoutParams(size, size)
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                    progressView.addView(progressBar, layoutParams)
                    progressDialog.setCustomView(progressView)

                    progressDialog.show()

                    // Builds the subject, body and attachments, then hands them to shareByEmail.
                    val task = Runnable {
                        var fileName: String
                        val file = when (mode) {
                            MeasureMode.Spectrometer -> {
                                // Saves the current file in place first, so the attached file
                                // holds the current spmFile contents.
                                mainActivity.spmFile.saveAsSpectrumFile(mainActivity.spmFile.filepathOfSpectrum!!)
                                fileName = mainActivity.spmFile.filepathOfSpectrum!!
                                File(fileName)
                            }
                            MeasureMode.Flicker -> {
                                mainActivity.spmFile.saveAsFlickerFile(mainActivity.spmFile.filepathOfFlicker!!)
                                fileName = mainActivity.spmFile.filepathOfFlicker!!
                                File(fileName)
                            }
                        }
                        val fileType = if (mode == MeasureMode.Spectrometer) {
                            "Spectrometer"
                        } else {
                            "Flicker"
                        }

                        // The subject is the app name plus the sensor type, for example "<app
                        // name> Measurement Report of Flicker".
                        val emailTitle = String.format("%s Measurement Report of %s", activity.getString(R.string.app_name), fileType)
                        val contentText = StringBuilder()
                        contentText.append("Information about the attachments:\n")
                        contentText.append(String.format("- Sensor Type: %s\n", fileType))
                        // Spectrometer bodies read model, serial and time from the color params,
                        // and flicker bodies read them from the flicker params. Each line has the
                        // form "- <key name>: <value>".
                        if (mode == MeasureMode.Spectrometer) {
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.ModelName), mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.ModelName)))
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.SerialName), mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.SerialName)))
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.Time), mainActivity.spmFile.getColorParamByKeyID(SPMFileKeyId.Time)))
                        } else {
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.ModelName), mainActivity.spmFile.getFlickerParamByKeyID(SPMFileKeyId.ModelName)))
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.SerialName), mainActivity.spmFile.getFlickerParamByKeyID(SPMFileKeyId.SerialName)))
                            contentText.append(String.format("- %s: %s\n", mainActivity.spmFile.getSPMFileKeyNameForId(SPMFileKeyId.Time), mainActivity.spmFile.getFlickerParamByKeyID(SPMFileKeyId.Time)))
                        }

                        val attachmentList = ArrayList<Uri>()
                        // Export items come from MeasureConfig for the current mode, and each
                        // known item becomes one or two images through addChartAttachment.
                        var exportList = if (mode == MeasureMode.Spectrometer) MeasureConfig.getExportListOfSpectrum() else MeasureConfig.getExportListOfFlicker()
                        for (item in exportList) {
                            // One build flavor skips the basic item. basic has no branch in
                            // addChartAttachment, so it adds nothing in any case.
                            if (BuildConfig.FLAVOR == "DL001\u7167\u660e\u4fa6\u63a2" && item == "basic") {
                                //Do nothing
                            } else {
                                addChartAttachment(mainActivity, attachmentList, item)
                            }
                        }
                        // Each capture set the toolbar to its screen's; this screen's is put back.
                        mainActivity.setToolbarText(title, subTitle)

                        fileName = file.absolutePath.toString()
                        // The data file is attached last, after all chart images.
                        val photoUri = FileProvider.getUriForFile(activity.applicationContext, activity.packageName + ".fileprovider", file)
                        attachmentList.add(photoUri)

                        // The task already runs on the UI thread, so runOnUiThread runs this at
                        // once. finally dismisses the progress dialog whether or not a mail app
                        // was found.
                        activity.runOnUiThread(Runnable {
                            try {
                                shareByEmail(attachmentList, emailTitle, contentText)
                            }catch (e: ActivityNotFoundException) {
                                Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
                            }finally {
                                progressDialog?.dismiss()
                            }
                        })
                    }

                    // postDelayed runs the task on the UI thread after 100 ms, which gives the
                    // progress dialog a chance to draw before the captures occupy the thread.
                    baseView.postDelayed(task, 100)
                }
            })

            // The listeners are wired before show, and each panel button dismisses the panel
            // before doing its work.
            dialog.show()
        })

        return baseView
    }

    /**
     * The font helpers are created before the base call, so they are already initialized for
     * anything that call runs.
     */
    override fun viewDidLoad() {

        this.fontSpSize = ScaledDimens(activity)
        this.fontTypeface = FontLoader(activity.assets)

        super.viewDidLoad()
    }

    /**
     * Refreshes the toolbar style, the subtitle and the measure button. It runs each time the
     * screen appears, after results arrive, and inside captureScreenBitmap.
     */
    override fun viewWillAppear() {
        super.viewWillAppear()
        // Picks the style by stack depth: one screen or none gives 0, two give 1, and three or
        // more give 2.
        if (navigator.viewControllers.size <= 1) {
            (activity as MainActivity).applyToolbarStyle(0)
        } else if (navigator.viewControllers.size == 2) {
            (activity as MainActivity).applyToolbarStyle(1)
        } else {
            (activity as MainActivity).applyToolbarStyle(2)
        }
        val mainActivity = activity as MainActivity
        when (mode) {
            MeasureMode.Spectrometer -> {
                // The subtitle is the data file name without its extension, so a path ending in
                // run1.abc gives run1; it is null when no file is loaded.
                if(mainActivity.spmFile.filepathOfSpectrum == null) {
                    subTitle = null
                }else{
                    val fileInfo = File(mainActivity.spmFile.filepathOfSpectrum)
                    subTitle = fileInfo.nameWithoutExtension
                }

            }
            MeasureMode.Flicker -> {
                if(mainActivity.spmFile.filepathOfFlicker == null) {
                    subTitle = null
                }else{
                    val fileInfo = File(mainActivity.spmFile.filepathOfFlicker)
                    subTitle = fileInfo.nameWithoutExtension
                }
            }
        }
        mainActivity.setToolbarText(title, subTitle)

        // Listening mode "1" switches to the listen icon and removes the click listener, so no
        // command can start. Any other value restores the measure listener, which must already
        // have been built by createRootView.
        if (mainActivity.userConfig.getValue(DeviceConfig.ConfigKey.ListeningMode) == "1"){
            btnMeasure.setImageResource(R.drawable.action_listen_status)
            btnMeasure.setOnClickListener(null)
        }else{
            btnMeasure.setImageResource(R.drawable.action_measure)
            btnMeasure.setOnClickListener(btnMeasureListener)
        }
    }

    /**
     * Formats 0.1 with the default locale; locales that use a decimal comma give "0,1".
     */
    fun isCommaDecimal(): Boolean {
        return NumberFormat.getNumberInstance().format(0.1) == "0,1"
    }

    /**
     * Renders rootView offscreen into a bitmap one toolbar height shorter than the screen; the
     * method is open so subclasses can override it.
     */
    open fun captureScreenBitmap(): Bitmap {
        val screenWidth = UiUtils.converter.getScreenWidth(context)
        val screenHeight = UiUtils.converter.getScreenHeight(context)
        val mainActivity = activity as AppCompatActivity

        //ScreenShot capture bitmap
        val toolBarHeight = mainActivity.resources.getDimension(R.dimen.actionMenuHeight)
        rootView.isDrawingCacheEnabled = true
        // For a 1080 x 1920 screen and a 168 px toolbar, the bitmap is 1080 x 1752 while the view
        // is laid out 1920 tall, so the bottom 168 px fall outside the canvas.
        val bitmap = Bitmap.createBitmap(screenWidth, screenHeight - toolBarHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rootView.isDrawingCacheEnabled = false

        val w = screenWidth
        val h = screenHeight

        // Refreshes the content before drawing. This also resets the toolbar text to this
        // screen's, which the email task puts back afterwards.
        viewWillAppear()
        viewDidAppear()
        // Exact measure and layout at screen size give the view a size and position, so it can be
        // drawn into the canvas.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        rootView.layout(0, 0, w, h)

        // Uses a black background for the image, then restores the normal menu background.
        rootView.setBackgroundColor(Color.BLACK)
        rootView.draw(canvas)

        rootView.setBackgroundResource(R.drawable.background_menu)

        return bitmap
    }

    /**
     * Returns a semicolon when the decimal separator is a comma, so a value such as 0,1 stays in
     * one CSV field; otherwise it returns a comma.
     */
    fun getCsvSeparator(): Char {
        return if (isCommaDecimal()) ';' else ','
    }

}
