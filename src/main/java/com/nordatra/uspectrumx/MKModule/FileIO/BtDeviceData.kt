/*
 * Collects reply bytes from a spectrometer over Bluetooth and decodes each reply once it reaches
 * the length expected for the command it answers. dataParser appends every chunk to arrayBytes and
 * checks the four-byte header. It then dispatches on the expected length: acknowledgements set
 * MEASURE or DARK, status replies go to parseDeviceStatus, info replies fill mkInfodata through
 * parseDeviceInfo, and spectrum replies go to parseSPDInfo. A device info reply must be handled
 * before any spectrum reply, because the expected spectrum length and the spdBuff size are both
 * computed from mkInfodata's wavelength start and stop. A complete spectrum goes through
 * siColorLibCalc, which scales the values, hands them to the owning MainActivity's spmFile and
 * saves a file. parserState carries each outcome to callers, and resetParserState clears it along
 * with the buffer.
 */
package com.nordatra.uspectrumx.MKModule.FileIO

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.app.AppCompatActivity
import com.nordatra.uspectrumx.BuildConfig
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.MeasureConfig
import com.nordatra.uspectrumx.bluetooth.RequestType
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager
import com.nordatra.uspectrumx.util.FileUtils
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Holds one reply in progress plus the decoded device and spectrum values. Every complete reply
 * casts activity to MainActivity, so the activity passed in must be one.
 */
class BtDeviceData {

    private var activity: Activity? = null
    /**
     * Decoded device info, written by parseDeviceInfo and read back to size spectrum replies;
     * mKinfo returns this same instance.
     */
    val mkInfodata = MKinfodata()
    val mKinfo: MKinfodata
        get() {
            return this.mkInfodata
        }
    /**
     * Outcome of the last dataParser call. NONE means the reply is still incomplete or the command
     * is not one this class decodes.
     */
    var parserState = PARSERSTATE.NONE
        private set
    private var isParsing = false
    /**
     * Bytes gathered so far for the current reply. They are cleared after acknowledgement, status
     * and info replies, by siColorLibCalc when not looping, and by resetParserState.
     */
    private val arrayBytes = ArrayList<Byte>()
    /**
     * Expected total reply length for the current command, recomputed on every dataParser call.
     */
    private var ackSize = 0
    /**
     * spdsize is the spectrum buffer length; spdcnt counts the spectrum bytes already passed to
     * parseSPDInfo.
     */
    var spdsize = 0
    var spdcnt = 0
    private var buffCount = 0
    private var parsespd = false
    /**
     * Allocated only when a spectrum frame with the aa 55 marker is decoded. Reading it earlier,
     * as siColorLibCalc does, throws because it is lateinit.
     */
    lateinit var spdBuff: ByteArray
    var spdpeakwl = 0.0f
    var spdnorm = 0.0f
    var integtime = 0

    constructor(activity: Activity?) {
        this.activity = activity
    }

    fun getisParsing(): Boolean {
        return isParsing
    }

    /**
     * Called with each received chunk and the command it answers. Work is done only when the
     * buffered length equals ackSize exactly, so a buffer that overshoots keeps returning NONE
     * until resetParserState.
     */
    fun dataParser(byteArrays: ByteArray, cmdtype: RequestType) {
        // Fill arrayBytes with byteArrays
        for (byte in byteArrays) {
            this.arrayBytes.add(byte)
        }

        // Determine how many bytes of data we expect
        // Depending on what command was given
        when (cmdtype) {
            // MKInfo command recv 84 bytes
            RequestType.MKINFO -> this@BtDeviceData.ackSize = 84
            // Status command recv 16 bytes
            RequestType.STATUS -> this@BtDeviceData.ackSize = 16
            RequestType.MEASURE -> this@BtDeviceData.ackSize = 4
            RequestType.DARK -> this@BtDeviceData.ackSize = 4
            // For example, start 380 and stop 780 give (780 - 380) * 4 + 24 = 1624 bytes. That is
            // one four-byte float per unit step plus 24 header bytes, and the floats are truncated
            // to Int first.
            RequestType.SPDINFO -> this@BtDeviceData.ackSize =
                    (this@BtDeviceData.mkInfodata.WavelengthStop.toInt() - this@BtDeviceData.mkInfodata.WavelengthStart.toInt()) * 4 + 24 //+24(single)
            else -> this@BtDeviceData.ackSize = 0
        }

        // If all data has been received
        when (this.arrayBytes.size == this.ackSize) {
            true -> {
                // Cast here, so a complete reply throws if activity is null or not a MainActivity.
                val mainActivity = activity as MainActivity

                // Put all data in arrayBytes into byteArray
                val byteArray = this.arrayBytes.toByteArray()

                // 判斷是否有解析到片段字串
                if (byteToHex(this.arrayBytes[0]) == "22")
                // With the check above, the reply must start with bytes 22 33 44 55; if any of
                // them differs, nothing happens and the buffer is kept.
                if (byteToHex(this.arrayBytes[1]) == "33")
                if (byteToHex(this.arrayBytes[2]) == "44")
                if (byteToHex(this.arrayBytes[3]) == "55")
                    // 解析到以下command則執行對應的動作
                    when (this.ackSize) {
                        // command is ack or data measured when measuring
                        4 -> {
                            // MEASURE and DARK share the four-byte size, so cmdtype picks the
                            // state, and any spectrum progress is reset for the next frame.
                            if (cmdtype == RequestType.MEASURE)      this.parserState = PARSERSTATE.MEASURE
                            else if (cmdtype == RequestType.DARK)    this.parserState = PARSERSTATE.DARK

                            this@BtDeviceData.parsespd = false
                            this@BtDeviceData.spdsize = 0
                            this@BtDeviceData.spdcnt = 0

                            this.arrayBytes.clear()

                        }
                    //------------------------------------------------------------------------//
                        // command is device status
                        16 -> {
                            this@BtDeviceData.parsespd = false
                            // need 4 bytes
                            val statBuff = ByteArray(4)
                            // switch order
                            for(a in 0..3){
                                // Bytes 8 to 11 are copied in reverse so the most significant byte
                                // comes first. For example, 00 80 00 00 becomes 00 00 80 00, which
                                // parseDeviceStatus reads as 8000.
                                statBuff[a] = byteArray[11-a]
                            }
                            this.parserState = this.parseDeviceStatus(statBuff)
                            this.arrayBytes.clear()

                        }
                    //------------------------------------------------------------------------//
                        // command is mk info
                        84 -> {
                            this@BtDeviceData.parsespd = false
                            // Parse MKInfo byte array
                            if ((activity as MainActivity).btService.commandType === RequestType.MKINFO) {
                                // Both branches parse the same way; the device status dialog
                                // appears only when the Bluetooth service's current command is
                                // MKINFO, while the error dialog appears on any failure.
                                if (!this.parseDeviceInfo(byteArray, true))
                                    activity?.runOnUiThread { DialogManager.showMessage(activity as AppCompatActivity, "ERROR", "MKInfo Parsing Failed!!") }
                            } else {
                                if (!this.parseDeviceInfo(byteArray, false))
                                    activity?.runOnUiThread { DialogManager.showMessage(activity as AppCompatActivity, "ERROR", "MKInfo Parsing Failed!!") }
                            }
                            // Set even when parsing failed, so the state alone does not show
                            // success.
                            this.parserState = PARSERSTATE.MKINFO
                            this.arrayBytes.clear()

                        }
                    //------------------------------------------------------------------------//
                        // command is spdinfo
                        else -> {
                            // Spectrum frames must also have aa 55 at bytes 4 and 5; otherwise the
                            // state and buffer stay as they are.
                            if (this.arrayBytes.size >= 24 && byteToHex(this.arrayBytes[4]) == "aa")
                            if (byteToHex(this.arrayBytes[5]) == "55") {
                                /*--------------------量測命令----------------------*/
                                /* 1.Parsing Start */
                                this@BtDeviceData.parsespd = true
                                // integ time is position 8-11
                                this@BtDeviceData.integtime = (byteToHex(this.arrayBytes[11]) +
                                                               byteToHex(this.arrayBytes[10]) +
                                                               byteToHex(this.arrayBytes[9]) +
                                                               byteToHex(this.arrayBytes[8])).toInt(16)
                                // The integration time is bytes 8 to 11 read little-endian through
                                // hex, e.g. 10 27 00 00 gives 0x2710 = 10000, and it is persisted
                                // to user config.
                                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.IntegrationTime, this@BtDeviceData.integtime.toString())
                                mainActivity.userConfig.saveConfig()

                                // The normalisation factor and the peak wavelength are
                                // little-endian IEEE floats at bytes 12 to 15 and 16 to 19.
                                this@BtDeviceData.spdnorm = java.lang.Float.intBitsToFloat((byteToHex(this.arrayBytes[15]) +
                                                                                            byteToHex(this.arrayBytes[14]) +
                                                                                            byteToHex(this.arrayBytes[13]) +
                                                                                            byteToHex(this.arrayBytes[12])).toInt(16))

                                this@BtDeviceData.spdpeakwl = java.lang.Float.intBitsToFloat((byteToHex(this.arrayBytes[19]) +
                                                                                               byteToHex(this.arrayBytes[18]) +
                                                                                               byteToHex(this.arrayBytes[17]) +
                                                                                               byteToHex(this.arrayBytes[16])).toInt(16))

                                // Set data size
                                this@BtDeviceData.spdsize =(this@BtDeviceData.mkInfodata.WavelengthStop.toInt() - this@BtDeviceData.mkInfodata.WavelengthStart.toInt()) * 4 + 24+4*0 //+24(single)
                                // Create a buffer array
                                this@BtDeviceData.spdBuff = ByteArray(this.spdsize)

                                // spdBuff is the same size as the frame, so with spdcnt at zero,
                                // as left by the MEASURE or DARK acknowledgement, one copy fills
                                // it and parseSPDInfo goes straight on to siColorLibCalc.
                                this.parserState = this.parseSPDInfo(byteArray)

                            }
                        }
                    }
            }
            // A partial reply keeps its bytes so the next chunk can complete it.
            false -> this.parserState = PARSERSTATE.NONE
        }
    }

    /**
     * Builds comma-separated two-digit lowercase hex, e.g. bytes 0x0A, 0xFF give "0a,ff". An empty
     * array throws because b[0] is read before the loop.
     */
    private fun byteArrayToHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        var formatted = String.format("%02x", b[0].toInt() and 0xFF)
        sb.append(formatted)
        for (i in 1..b.size - 1) {
            sb.append(",")
            formatted = String.format("%02x", b[i].toInt() and 0xFF)
            sb.append(formatted)
        }

        return sb.toString()
    }

    /** Hex values are ints that are converted to two char long strings of hex */
    private fun byteToHex(b1: Byte): String {
        // Masking with 0xff keeps negative bytes unsigned, so -1 becomes "ff".
        return String.format("%02x", b1.toInt() and 0x0ff)
    }


    /** Parse device status (busy, parser error, ok)
     * @param rxValue status data
     * @return status message
     */
    private fun parseDeviceStatus(rxValue: ByteArray): PARSERSTATE {
        // Only the last four hex digits, the final two bytes, decide the result; any code other
        // than 0001 or 8000 counts as a parser error.
        val sb = StringBuilder(rxValue.size * 2)

        var formatted = "%02x".format(rxValue[0].toInt() and 0xFF)
        sb.append(formatted)
        for (i in 1..rxValue.size - 1) {
            formatted = "%02x".format(rxValue[i].toInt() and 0xFF)
            sb.append(formatted)
        }
        val value = sb.toString().substring(sb.toString().length-4)

        when (value) {
            "0001" -> {
                return PARSERSTATE.STATUSBUSSY
            }
            "0002" -> {
                return PARSERSTATE.PARSERERROR
            }
            "8000" -> {
                return PARSERSTATE.STATUSOK
            }
            else -> {
                return PARSERSTATE.PARSERERROR
            }
        }

    }

    /**
     * Multi-byte fields are little-endian and are rebuilt by joining hex strings in reverse byte
     * order, e.g. list[7] "01" and list[6] "02" give 0x0102 = 258. Fields after a failing one keep
     * their old values.
     */
    private fun parseDeviceInfo(byteArray: ByteArray, showDialog: Boolean): Boolean {
        val list = byteArrayToHex(byteArray).split(",").toList()
        try{
            // Protocol Version
            this@BtDeviceData.mkInfodata.SpcVer = (list[7] + list[6]).toInt(16)

            // Parsing data number
            this@BtDeviceData.mkInfodata.Num = (list[11] + list[10] + list[9] + list[8]).replace("\\s+", "").toLong(16).toInt()

            // Measure wave length
            this@BtDeviceData.mkInfodata.WavelengthStart = java.lang.Float.intBitsToFloat((list[15] + list[14] + list[13] + list[12]).toInt(16))
            // Bytes 12 to 23 hold start, stop and gap as little-endian floats; e.g. bytes 00 00 be
            // 43 join to 0x43be0000, which is 380.0f.
            this@BtDeviceData.mkInfodata.WavelengthStop = java.lang.Float.intBitsToFloat((list[19] + list[18] + list[17] + list[16]).toInt(16))
            this@BtDeviceData.mkInfodata.WavelengthGap = java.lang.Float.intBitsToFloat((list[23] + list[22] + list[21] + list[20]).toInt(16))

            // Model name
            this@BtDeviceData.mkInfodata.Model = parseModel(list[25] + list[24])

            // HW Version
            this@BtDeviceData.mkInfodata.HWVer = String.format("%s.%s", list[27].toLong(16), list[26].toLong(16))

            // FW Version
            this@BtDeviceData.mkInfodata.FWVer = String.format("%s.%s.%s.B%s", list[35].toLong(16), list[34].toLong(16), list[33].toLong(16), list[32].toLong(16))

            // usb serial number
            this@BtDeviceData.mkInfodata.UsbSN = (list[39] + list[38] + list[37] + list[36]).replace("\\s+", "").toLong(16).toInt()

            // opt serial number
            this@BtDeviceData.mkInfodata.OptSN = String(byteArray.copyOfRange(44, 63), Charsets.US_ASCII).substring(0, 8)

        }catch (e: Exception) {
            // the result is decided in the finally block
        } finally {
            // Get current time
            val myFormat = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss")
            // The finally block runs after success or any exception, and its return replaces the
            // exception, so the result depends only on the model check below.
            val calendar = Calendar.getInstance()
            val CurrentTime = myFormat.format(calendar.time)
            val mainActivity = activity as MainActivity
            // A model that differs from MeasureConfig.appName is rejected unless appName is
            // uSpectrum. A rejected device still shows the status dialog, but none of its values
            // go into spmFile.
            if(!this@BtDeviceData.mkInfodata.Model.equals(MeasureConfig.appName) && !MeasureConfig.appName.equals("uSpectrum")){
                if(showDialog) activity?.runOnUiThread { DialogManager.showDeviceStatus(activity as AppCompatActivity,this@BtDeviceData.mkInfodata.Model,this@BtDeviceData.mkInfodata.HWVer,this@BtDeviceData.mkInfodata.FWVer,this@BtDeviceData.mkInfodata.OptSN) }
                return false
            }
            // The model, the optical serial and the time of reading are stored in spmFile's colour
            // parameter map.
            mainActivity.spmFile.colorParamByKeyIdMap.put(SPMFileKeyId.ModelName, this@BtDeviceData.mkInfodata.Model)
            mainActivity.spmFile.colorParamByKeyIdMap.put(SPMFileKeyId.SerialName, this@BtDeviceData.mkInfodata.OptSN)
            mainActivity.spmFile.colorParamByKeyIdMap.put(SPMFileKeyId.Time, CurrentTime)
            if(showDialog) activity?.runOnUiThread { DialogManager.showDeviceStatus(activity as AppCompatActivity,this@BtDeviceData.mkInfodata.Model,this@BtDeviceData.mkInfodata.HWVer,this@BtDeviceData.mkInfodata.FWVer,this@BtDeviceData.mkInfodata.OptSN) }
            return  true
        }
    }

    /**
     * Returns true when the largest value is at most 0.5, which siColorLibCalc reports as
     * TESTFAILED; an empty list throws at floatBuf[0].
     */
    private fun checkNoise(floatBuf: ArrayList<Float>): Boolean {
        var maxValue = floatBuf[0]

        for (i in floatBuf.indices) {
            if (floatBuf[i] > maxValue) {
                maxValue = floatBuf[i]
            }
        }

        val maxValueLog = "maxValue:" + maxValue

        return maxValue <= 0.5f
    }

    private fun parseSPDInfo(rxValue: ByteArray): PARSERSTATE {
        if (this.spdcnt < this.spdBuff.size) {
            // spdcnt grows even when nothing is copied, so once the buffer is full any further
            // call goes straight to siColorLibCalc.
            System.arraycopy(rxValue, 0, this.spdBuff, this.spdcnt, rxValue.size)
        }

        this.spdcnt += rxValue.size

        // For example, spdcnt 1624 against a 1624-byte buffer is complete, while 1000 would return
        // NONE.
        val isIncomplete = this.spdcnt < this.spdBuff.size

        return when (isIncomplete) {
            true -> PARSERSTATE.NONE
            false -> this.siColorLibCalc()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun saveSPFile(timeMode: MeasureConfig.TimeMode) {
        // FIXED mode uses one of two fixed names, chosen by whether looping is on; TIMESERIES mode
        // names the file after the current time as yyyyMMdd-HHmmss plus .xls.
        val mainActivity = activity as MainActivity
        var filename: String? = null

        when (timeMode) {
            MeasureConfig.TimeMode.FIXED -> filename = if (mainActivity.btService.looping) {
                FileUtils.join(mainActivity.pathDataDir, "Spectrometer_Failed_Result.xls")
            } else {
                FileUtils.join(mainActivity.pathDataDir, "Spectrometer_result.xls")
            }

            MeasureConfig.TimeMode.TIMESERIES -> {
                val myFormatTSF = java.text.SimpleDateFormat("yyyyMMdd-HHmmss")
                val myFormattxt = java.text.SimpleDateFormat("yyyyMMddHHmmss")
                val date = java.util.Date(System.currentTimeMillis())
                val filenametxt = myFormatTSF.format(System.currentTimeMillis()) + ".xls"
                filename = myFormattxt.format(System.currentTimeMillis()) + ".xls"
                filename = FileUtils.join(mainActivity.pathDataDir, filenametxt)
            }

            else -> filename = null
        }

        // A mode other than FIXED or TIMESERIES leaves filename null, and the !! throws here.
        mainActivity.spmFile.saveAsSpectrumFile(filename!!)
        mainActivity.spmFile.filepathOfSpectrum = filename

        this.parsespd = false
    }

    /**Parse Model Name from it's code */
    private fun parseModel(modelCode: String): String {
        // modelCode is the two model bytes as hex in reverse order. Known codes also persist the
        // model name to user config; other codes return Unknown without saving anything.
        val mainActivity = activity as MainActivity
        var modelName = "Unknown"

        when (modelCode) {
            "00ab" -> {
                modelName = "PAR200"
                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, modelName)
                mainActivity.userConfig.saveConfig()
            }
            "00a5" -> {
                modelName = "MK350D"
                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, modelName)
                mainActivity.userConfig.saveConfig()
            }
            "00b5" -> {
                modelName = "DL001"
                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, modelName)
                mainActivity.userConfig.saveConfig()
            }
            "00b4" -> {
                modelName = "PG200N"
                mainActivity.userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, modelName)
                mainActivity.userConfig.saveConfig()
            }
        }
        return modelName
    }

    /**
     * Decodes spdBuff as little-endian floats, each multiplied by spdnorm; e.g. 1624 bytes yield
     * (1624 - 20) / 4 = 401 values.
     */
    fun siColorLibCalc(): PARSERSTATE {

        val floatBuf = ArrayList<Float>()
        val mainActivity = activity as MainActivity
        var c = 4 * 5 // skip the first 20 bytes
        while (c < this.spdBuff.size) {
            val t_buff = ByteArray(4)
            // Reversing the four bytes lets the big-endian ByteBuffer read a little-endian float.
            t_buff[0] = this.spdBuff[c + 3]
            t_buff[1] = this.spdBuff[c + 2]
            t_buff[2] = this.spdBuff[c + 1]
            t_buff[3] = this.spdBuff[c + 0]

            val wrapped = ByteBuffer.wrap(t_buff) // big-endian by default
            val num_raw = wrapped.float
            floatBuf.add(num_raw * this.spdnorm)

            c += 4
        }
        val floatBufLog = "floatBuf:$floatBuf"

        // The colour calculation receives the integration time, the wavelength range and the
        // scaled values before saveSPFile writes spmFile.
        ColorLib.colorSpace.expTime = this.integtime
        mainActivity.spmFile.siColorCalc(mkInfodata.WavelengthStart, mkInfodata.WavelengthStop, floatBuf)
        // the DL001 flavor saves each measurement as a time series file
        saveSPFile(if (BuildConfig.FLAVOR == "DL001照明侦探") MeasureConfig.TimeMode.TIMESERIES else MeasureConfig.TimeMode.FIXED)
        // In loop mode the buffer is kept and the noise check decides the state: a peak above 0.5
        // finishes, anything else is TESTFAILED. Outside loop mode the buffer is cleared.
        if(mainActivity.btService.looping){
            if(!checkNoise(floatBuf)){
                return PARSERSTATE.MEASUREFINISHED
            }else {
                return PARSERSTATE.TESTFAILED
            }
        }else {
            arrayBytes.clear()
        }
        return PARSERSTATE.MEASUREFINISHED
    }

    /**
     * Drops any partial reply and returns to NONE; spdcnt, spdBuff and mkInfodata keep their
     * values.
     */
    fun resetParserState() {
        this.arrayBytes.clear()
        this.parserState = PARSERSTATE.NONE
    }

}
