/*
 * Drives a spectrum meter over a Bluetooth RFCOMM socket. requestCommand debounces the call,
 * checks the adapter, shows a progress dialog and starts a CommunicationThread, which connects if
 * needed and runs one request. Device info, measure and dark requests run as blocking
 * write-then-poll exchanges built on writeBytes and readBytes. Other request types go through a
 * loop that sends 88-byte command frames and reacts to the parser state held in BtDeviceData.
 * Every frame is filled into the shared reqDat buffer and replies land in the shared reqRst
 * buffer, so exchanges must not overlap; resetState is the common exit that drains input,
 * interrupts and drops the worker and resets the parser.
 */
package com.nordatra.uspectrumx.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.uspectrumx.MKModule.FileIO.BtDeviceData
import com.nordatra.uspectrumx.MKModule.FileIO.ColorLib
import com.nordatra.uspectrumx.MKModule.FileIO.MKinfodata
import com.nordatra.uspectrumx.MKModule.FileIO.PARSERSTATE
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.MeasureConfig
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.UUID

class BluetoothController(activity: MainActivity) : BtListener {
    lateinit var mbtAdapter: BluetoothAdapter
    /**
     * Holds the last frame built by sendCommand, which writes the frame from here right after
     * assigning it.
     */
    lateinit var cmd: ByteArray
    lateinit var clearBuf: ByteArray
    private var workerThread: Thread? = null
    private val uuid: UUID = UUID.fromString("00000003-0000-1000-8000-00805F9B34FB")
    private val u_uuid: UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")
    /**
     * Service UUID that connect() uses when creating the RFCOMM socket.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Receives the onBtMessage status reports; it defaults to this controller, and another
     * listener can be assigned to take them.
     */
    var callback: BtListener? = this
    private var failmsg = ""
    /**
     * The request the caller asked for, fixed for the whole request, while sendCmdType follows the
     * frame currently being sent as the state machine moves through STATUS, SPDINFO and MEASURE.
     */
    var commandType: RequestType = RequestType.NONE
        private set
    /**
     * Set once a request passes the adapter checks and cleared only by resetState, so it tells
     * whether a request is running.
     */
    var processChecker = false
        private set
    private var sendCmdType: RequestType = RequestType.NONE
    private var processStatus: ProcessState = ProcessState.NONE
    var activity: MainActivity? = activity
        private set
    private var deviceData: BtDeviceData? = BtDeviceData(activity)
    var mSocket: BluetoothSocket? = null
        private set
    private var mmDevice: BluetoothDevice? = null
    private var mProgress: ThreeButtonDialog? = null
    var mDeviceAddress: String = " "
        private set
    var mDeviceName: String = " "
        private set
    /**
     * Start time in milliseconds for the 20-second watchdog in checkTimeout; requestCommand sets
     * it and each finished measurement renews it.
     */
    private var timeOut: Long = 0
    var looping = false
        private set
    private var loopCount: Int = 0

    /**
     * 32 shifted left by 10 is 32768; waitForResult treats a status reply equal to this value as
     * the sign that spectrum data is ready.
     */
    private val SPC_BUFFER_SIZE = 32.shl(10)

    /**
     * Shared 88-byte request frame that every fill*Frame method clears and refills before
     * writeBytes sends it.
     */
    val reqDat = ByteArray(88)
    /**
     * Shared reply buffer; its 5016-byte size caps the number of spectrum points askSpectrumData
     * will request.
     */
    private val reqRst = ByteArray(5016)

    /**
     * Each new controller replaces the companion's shared reference, so the most recently
     * constructed instance is the one reached through it.
     */
    init {
        shared = this
    }

    companion object {
        /**
         * The controller of the app's MainActivity, which DeviceControlActivity also drives.
         */
        lateinit var shared: BluetoothController
    }

    /**
     * Records the chosen device's name and address; requestCommand later replaces mmDevice with
     * the adapter's remote device for the address it is given.
     */
    fun setDevice(Device: BluetoothDevice) {
        mDeviceName = Device.name
        mDeviceAddress = Device.address
        mmDevice = Device
    }

    /**
     * Starts one request unless another was accepted less than a second earlier. When the adapter
     * is off, the system enable dialog is shown and the call ends without starting work, so the
     * caller has to ask again.
     */
    fun requestCommand(commandtype: RequestType, deviceAddress: String) {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Debounce example: with the last accepted call at 4500 ms of uptime, a call at 5200 ms
        // sees 700 < 1000 and returns without changing any state.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mDeviceAddress = deviceAddress
        mLastClickTime = SystemClock.elapsedRealtime()
        commandType = commandtype
        sendCmdType = commandtype
        if (mBluetoothAdapter == null) {
            activity?.runOnUiThread(Runnable {
                DialogManager.showMessage(
                    activity as AppCompatActivity,
                    "ERROR",
                    "Bluetooth is not Supported."
                )
            })
            return
        }

        if (!mBluetoothAdapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(intent)
            // Dropping the socket here makes the next request build and connect a fresh one.
            mSocket = null
            return
        }
        processChecker = true
        sendCmdType = commandtype
        mbtAdapter = BluetoothAdapter.getDefaultAdapter()

        mmDevice = mbtAdapter.getRemoteDevice(deviceAddress)
        processStatus = ProcessState.SENDCMD

        if (mProgress != null) {
            mProgress = null
        }
        // The dialog is created on the UI thread, so mProgress may still be null for a moment
        // after the worker has started.
        activity?.runOnUiThread(Runnable {
            mProgress = DialogManager.showProgress(
                activity as AppCompatActivity,
                "Processing",
                "Command is processing now...",
                true
            )
        })

        timeOut = System.currentTimeMillis()

        // The worker keeps the blocking connect, sleeps and socket reads of the request off the
        // calling thread.
        workerThread = CommunicationThread()
        workerThread?.start()
    }

    inner class CommunicationThread : Thread() {

        override fun run() {
            // Cancel interrupts the worker (resetState()); a sleep that throws then ends the request.
            try {
                runRequest()
            } catch (e: InterruptedException) {
            }
        }

        /**
         * Connects if needed, then runs the request chosen by commandType. MKINFO, MEASURE and
         * DARK are synchronous exchanges that reach resetState at the bottom. Any other type
         * enters the parser-driven loop, which returns without that final reset and relies on its
         * handlers to call resetState.
         */
        private fun runRequest() {
            var isConnect: Boolean
            super.run()
            // An already connected socket is reused; otherwise connect() creates or reconnects one
            // and, on failure, has already reset state before the error dialog appears.
            if (mSocket == null || !mSocket!!.isConnected) {
                isConnect = connect()
                if (!isConnect) {
                    if (mProgress != null) {
                        mProgress?.dismiss()
                    }
                    activity?.runOnUiThread(Runnable {
                        mProgress = DialogManager.showMessage(activity as MainActivity, "ERROR", "Connection Failed!!")
                    })
                    return
                }
            }
            if (commandType == RequestType.MKINFO) {
                // Passing true shows the device status dialog; a result other than 1 means a short
                // reply, a bad header, a decoding error or a rejected model.
                if (readDeviceInfo(true) != 1) {
                    activity?.runOnUiThread { mProgress?.dismiss() }
                    resetState()
                    return
                }
                // Persists the connection type, address and name of the device that just answered.
                activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceType, "Bluetooth")
                activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceAddress, mmDevice?.address)
                activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceName, mmDevice?.name)
                activity?.userConfig?.saveConfig()
                if (commandType == RequestType.MKINFO) {
                    processStatus = ProcessState.MEASUREFINISHED
                } else {
                    sendCmdType = RequestType.MEASURE
                    sendCommand(sendCmdType)
                    return
                }
            } else if (commandType == RequestType.MEASURE) {
                // Runs setup with the integration settings, waits for the ready status and reads
                // the spectrum before the environment data is fetched.
                val rt = askMeasureWithIntegration(1, 300)
                if (rt != 1) {
                    processStatus = ProcessState.ERROR
                    callback?.onBtMessage(processStatus, "Process Fail!!")
                } else {
                    processStatus = ProcessState.MEASUREFINISHED
                    // Waits one second after a successful spectrum read before asking for the
                    // environment frame.
                    Thread.sleep(1000L)
                    fillEnvironmentFrame(reqDat)
                    writeBytes(reqDat, reqDat.size, 1000)
                    val buffer = ByteArray(52)
                    readBytes(buffer, buffer.size, 3000)
                    // Temperature and humidity are stored only when the 52-byte reply starts with
                    // the frame header; a missing or short reply leaves them untouched and the
                    // request still reports success.
                    if (buffer[0] == 0x22.toByte() && buffer[1] == 0x33.toByte() && buffer[2] == 0x44.toByte() && buffer[3] == 0x55.toByte()) {
                        // Bytes 8..11 are reversed into a big-endian ByteBuffer, so the device
                        // sends this float little-endian; humidity in bytes 12..15 is read the
                        // same way.
                        ColorLib.colorSpace.temp =
                            ByteBuffer.wrap(byteArrayOf(buffer[11], buffer[10], buffer[9], buffer[8])).float
                        ColorLib.colorSpace.humid =
                            ByteBuffer.wrap(byteArrayOf(buffer[15], buffer[14], buffer[13], buffer[12])).float
                        // Saving rewrites the spectrum file at its current path with the new
                        // temperature and humidity values.
                        activity?.spmFile!!.colorParamByKeyIdMap[SPMFileKeyId.Temperature] = ColorLib.colorSpace.temp.toString()
                        activity?.spmFile!!.colorParamByKeyIdMap[SPMFileKeyId.Humidity] = ColorLib.colorSpace.humid.toString()
                        activity?.spmFile!!.saveAsSpectrumFile(activity?.spmFile!!.filepathOfSpectrum!!)
                    }

                    callback?.onBtMessage(processStatus, "Process Finished!!")
                }
            } else if (commandType == RequestType.DARK) {
                // A dark reference needs only the setup frame and the ready status, with no
                // spectrum read; the stored spectrum data is cleared afterwards.
                if (askMeasure() != 1) {
                    processStatus = ProcessState.ERROR
                    callback?.onBtMessage(processStatus, "Process Fail!!")
                    resetState()
                    return
                }
                activity!!.spmFile.clearSpectrumData()
                processStatus = ProcessState.MEASUREFINISHED
                callback?.onBtMessage(processStatus, "Process Finished!!")
            } else {
                // State machine: send the first frame, then keep polling the parser state produced
                // by readAndParse and send the next frame to match. It ends when a handler calls
                // resetState, which nulls workerThread.
                if (workerThread != null) {
                    sendCommand(sendCmdType)
                }
                // Between replies the loop keeps calling readAndParse and checking the watchdog
                // with no pause.
                while (workerThread != null) {
                    if (!workerThread!!.isAlive) {
                        return
                    }
                    synchronized(this) {
                        checkTimeout()
                        val parserState = deviceData?.parserState
                        if (parserState != null) {
                            when (parserState) {
                                PARSERSTATE.NONE -> readAndParse(sendCmdType)
                                // After a measure frame, a STATUS request is sent and the loop
                                // waits 700 ms before reading its reply.
                                PARSERSTATE.MEASURE -> {
                                    sendCmdType = RequestType.STATUS
                                    sendCommand(sendCmdType)
                                    sleepWhileAlive(700)
                                }

                                PARSERSTATE.DARK -> {
                                    sendCmdType = RequestType.STATUS
                                    sendCommand(sendCmdType)
                                }

                                // For a dark request a good status ends the job; otherwise the
                                // spectrum info frame is requested next.
                                PARSERSTATE.STATUSOK -> {
                                    if (commandType == RequestType.DARK) {
                                        activity!!.spmFile.clearSpectrumData()
                                        processStatus = ProcessState.MEASUREFINISHED
                                        callback?.onBtMessage(processStatus, "Process Finished!!")
                                        resetState()
                                    } else {
                                        sendCmdType = RequestType.SPDINFO
                                        sendCommand(sendCmdType)
                                    }
                                }

                                // Device still busy: STATUS is polled again every 50 ms until the
                                // parser reports another state or the 20-second watchdog fires.
                                PARSERSTATE.STATUSBUSSY -> {
                                    sendCmdType = RequestType.STATUS
                                    sendCommand(sendCmdType)
                                    sleepWhileAlive(50)
                                }

                                // A parse error drops up to 2049 queued bytes, so the next request
                                // does not start reading in the middle of an old frame.
                                PARSERSTATE.PARSERERROR -> {
                                    if (mProgress != null) {
                                        mProgress?.dismiss()
                                    }
                                    processStatus = ProcessState.ERROR
                                    callback?.onBtMessage(processStatus, "Parser Failed!!")
                                    drainInput()
                                    resetState()
                                }

                                // A failed spectrum test ends through setFailureReason(1), which
                                // resets state and shows the message with the loop count.
                                PARSERSTATE.TESTFAILED -> setFailureReason(1)
                                PARSERSTATE.FINISHED -> resetState()
                                // Device info answered: persist the device, then either finish an
                                // MKINFO request or go straight on to a MEASURE frame.
                                PARSERSTATE.MKINFO -> {
                                    activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceType, "Bluetooth")
                                    activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceAddress, mmDevice?.address)
                                    activity?.userConfig?.setValue(DeviceConfig.ConfigKey.ConnectDeviceName, mmDevice?.name)
                                    activity?.userConfig?.saveConfig()
                                    if (commandType == RequestType.MKINFO) {
                                        processStatus = ProcessState.MEASUREFINISHED
                                        resetState()
                                    } else {
                                        sendCmdType = RequestType.MEASURE
                                        sendCommand(sendCmdType)
                                    }
                                }
                                // Renewing timeOut keeps a long run of looped measurements from
                                // tripping the 20-second watchdog; without looping, the request
                                // reports success and ends.
                                PARSERSTATE.MEASUREFINISHED -> {
                                    timeOut = System.currentTimeMillis()
                                    if (!looping) {
                                        processStatus = ProcessState.MEASUREFINISHED
                                        callback?.onBtMessage(processStatus, "Process Finished!!")
                                        resetState()
                                    } else {
                                        System.gc()
                                        sleepWhileAlive(1000)
                                        sendCmdType = RequestType.MEASURE
                                        sendCommand(sendCmdType)
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
                return
            }
            resetState()
        }

        /**
         * Sleeps only while the worker is still registered and alive; an interrupt during the
         * sleep is caught and printed, and once resetState has nulled workerThread the outer loop
         * stops.
         */
        private fun sleepWhileAlive(ms: Long) {
            if (workerThread != null && workerThread!!.isAlive) {
                try {
                    Thread.sleep(ms)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads everything available at that moment in a single read and hands it to the BtDeviceData
     * parser together with the type of frame that was sent; when nothing is pending it returns
     * without parsing.
     */
    private fun readAndParse(type: RequestType) {
        if (mSocket == null) {
            activity?.runOnUiThread(Runnable {
                mProgress =
                    DialogManager.showMessage(activity as MainActivity, "ERROR", "mmSocket Failed!!")
            })
            return
        }
        val `in` = mSocket!!.inputStream!!
        try {
            if (`in`.available() > 0) {
                val mReceivedBuffer: ByteArray =
                    ByteArray(mSocket!!.inputStream.available())
                mSocket!!.inputStream.read(mReceivedBuffer)
                deviceData?.dataParser(mReceivedBuffer, type)
            }
        } catch (e: IOException) {
            if (mProgress != null) {
                mProgress?.dismiss()
            }
            activity?.runOnUiThread(Runnable {
                mProgress =
                    DialogManager.showMessage(activity as MainActivity, "ERROR", "Read Command Failed!!")
            })
            resetState()
        }
    }

    /**
     * Maps 0 to a command timeout and 1 to a spectrum failure, each shown through showFailure; any
     * other code only clears the message and leaves the request running.
     */
    fun setFailureReason(reason: Int) {
        when (reason) {
            0 -> {failmsg = "CMD TimeOut"
                showFailure() }
            1 -> {failmsg = "Spectrum Failed"
                showFailure()}
            else -> failmsg = ""
        }
    }

    /**
     * Resets first, then shows the failure message together with the number of loop passes sent so
     * far.
     */
    private fun showFailure() {
        if (mProgress != null) {
            mProgress?.dismiss()
        }
        resetState()
        activity?.runOnUiThread(Runnable {
            mProgress = DialogManager.showMessage(
                activity as AppCompatActivity,
                "Failed!!",
                "cnt:$loopCount\n$failmsg"
            )
            // The count is cleared on the UI thread after the message text has already captured
            // it.
            loopCount = 0
        })
    }

    /**
     * Hands over an already connected socket, which runRequest then reuses instead of connecting.
     */
    fun setSocket(socket: BluetoothSocket) {
        mSocket = socket
    }

    /**
     * Closes and forgets both the socket and the device, whereas closeConnection only closes the
     * socket and keeps the references.
     */
    fun disconnect() {
        if (mSocket != null) {
            closeSocket()
        }
    }

    fun closeConnection() {
        try {
            mSocket?.close()
        } catch (ignored: IOException) {
        }
    }

    private fun closeSocket() {
        try {
            mSocket?.close()
        } catch (ignored: IOException) {
        }
        mSocket = null
        mmDevice = null
    }

    /**
     * Creates a socket only when none exists, then blocks in connect(). Returns true on success;
     * on failure the socket and device are dropped and state is reset.
     */
    fun connect(): Boolean {
        // Always cancel discovery because it will slow down a connection
        if (mSocket == null) {
            // Get a BluetoothSocket to connect with the given BluetoothDevice.
            try {
                val manufacturer = Build.MANUFACTURER
                // Devices whose manufacturer string contains the checked name get a secure RFCOMM
                // socket; all others get an insecure one, which has no authenticated link key.
                if (manufacturer.contains("Xiaomi")) {
                    mSocket = mmDevice?.createRfcommSocketToServiceRecord(sppUuid)
                } else {
                    mSocket = mmDevice?.createInsecureRfcommSocketToServiceRecord(sppUuid)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                resetState()
                return false
            }
        }
        mbtAdapter.cancelDiscovery()
        try {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            mSocket?.connect()
            return true
        } catch (connectException: IOException) {
            connectException.printStackTrace()
        }
        // A failed socket cannot connect again: it is closed and dropped, so the next connect()
        // creates a new one.
        closeSocket()
        resetState()
        return false
    }

    /**
     * Ends the current request. Pending input is drained while the socket is still usable, the
     * watchdog is zeroed, and the worker is interrupted so its sleeps and readBytes polls stop.
     * The parser then goes back to its start state.
     */
    fun resetState() {
        drainInput()
        timeOut = 0
        workerThread?.interrupt()
        workerThread = null
        processChecker = false
        deviceData?.resetParserState()
    }

    /**
     * Builds the frame for the given type and writes it; a type with no builder returns without
     * sending anything.
     */
    private fun sendCommand(type: RequestType) {
        val typeMsg = "commandtype:$type"
        when (type) {
            RequestType.MEASURE -> {
                cmd = buildMeasureCommand()
            }
            RequestType.DARK -> {
                cmd = buildDarkCommand()
            }
            RequestType.STATUS -> {
                cmd = buildStatusCommand()
            }
            RequestType.MKINFO -> {
                cmd = buildMkInfoCommand()
            }
            RequestType.SPDINFO -> {
                cmd = buildSpdInfoCommand()
            }
            else -> {
                return
            }
        }

        // The parser is reset before writing, so the reply is read from a fresh state and not
        // mixed with what the previous reply left.
        deviceData?.resetParserState()
        try {
            mSocket?.outputStream?.write(cmd)
            mSocket?.outputStream?.flush()
        } catch (e: IOException) {
            // A write failure drops the socket so the next request reconnects, then reports the
            // error and ends the request.
            mSocket = null
            if (mProgress != null) {
                mProgress?.dismiss()
            }
            processStatus = ProcessState.ERROR
            callback?.onBtMessage(processStatus, "Send Command Failed!!")
            resetState()
        }
    }

    /**
     * Fires once 20000 ms have passed since timeOut; for example, timeOut at 10000 ms and the
     * clock at 30000 ms gives 20000. In loop mode it ends through setFailureReason(0) with the
     * loop count; otherwise it drains input, replaces the progress dialog with a timeout message
     * and resets.
     */
    private fun checkTimeout() {
        if (System.currentTimeMillis() - timeOut >= 20000) {
            if (looping) {
                setFailureReason(0) //Failure reason CMD TimeOut
            } else {
                drainInput()
                if (mProgress != null) {
                    mProgress?.dismiss()
                }
                activity?.runOnUiThread(Runnable {
                    mProgress =
                        DialogManager.showMessage(activity as MainActivity, "ERROR", "Process Timeout!!")
                })
                resetState()
            }
        }
    }

    // Discards whatever is pending on the input stream
    private fun drainInput() {
        try {
            if (mSocket != null && mSocket!!.inputStream!!.available() > 0) {
                // One read of at most 2049 bytes; anything beyond that stays queued on the stream.
                clearBuf = ByteArray(2049)
                val testSize = "testSize : " + mSocket!!.inputStream.read(clearBuf)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (mProgress != null) {
                mProgress?.dismiss()
            }
            processStatus = ProcessState.ERROR
            callback?.onBtMessage(processStatus, "Socket Closed!!")
        }
    }

    /**
     * Uptime of the last accepted requestCommand call, used for the one-second debounce.
     */
    private var mLastClickTime : Long = 0

    /**
     * Command frames are 88 zero bytes with the four-byte header at 0..3 and a command pair at
     * bytes 24 and 25; the dark frame sets nothing else and matches fillSetupFrame.
     */
    private fun buildDarkCommand(): ByteArray {
        val frame = ByteArray(88)
        Arrays.fill(frame, 0.toByte())
        frame[0] = 0x22
        frame[1] = 0x33
        frame[2] = 0x44
        frame[3] = 0x55
        frame[24] = 2.toByte()
        frame[25] = 16.toByte()
        return frame
    }

    /**
     * Same bytes as fillDeviceInfoFrame: byte 8 is 80 and the command pair is 2, 0.
     */
    private fun buildMkInfoCommand(): ByteArray {
        val frame = ByteArray(88)
        Arrays.fill(frame, 0.toByte())
        frame[0] = 0x22
        frame[1] = 0x33
        frame[2] = 0x44
        frame[3] = 0x55
        frame[8] = 80.toByte()
        frame[24] = 2.toByte()
        frame[25] = 0.toByte()
        return frame
    }

    private fun buildSpdInfoCommand(): ByteArray {
        val frame = ByteArray(88)
        Arrays.fill(frame, 0.toByte())
        frame[0] = 0x22
        frame[1] = 0x33
        frame[2] = 0x44
        frame[3] = 0x55
        val model = activity?.userConfig?.getValue(DeviceConfig.ConfigKey.DeviceModel)
        // The two branches encode 16-bit little-endian values: 28 + 7 × 256 = 1820 and 84 + 6 ×
        // 256 = 1620. The comparison is case-sensitive, and a null model takes the else branch.
        if (model.equals("PG200N", ignoreCase = false)) {
            frame[8] = 28.toByte()
            frame[9] = 7.toByte()
        } else {
            frame[8] = 84.toByte()
            frame[9] = 6.toByte()
        }
        frame[24] = 3.toByte()
        frame[25] = 0.toByte()
        return frame
    }

    /**
     * Identical to the frame that fillStatusFrame writes into reqDat.
     */
    private fun buildStatusCommand(): ByteArray {
        val frame = ByteArray(88)
        Arrays.fill(frame, 0.toByte())
        frame[0] = 0x22
        frame[1] = 0x33
        frame[2] = 0x44
        frame[3] = 0x55
        frame[8] = 12.toByte()
        frame[24] = 3.toByte()
        frame[25] = 16.toByte()
        return frame
    }

    private fun buildMeasureCommand(): ByteArray {
        // In loop mode each measure frame counts as one loop pass, shown in a short toast.
        if (looping) {
            loopCount++
            activity?.runOnUiThread {
                Toast.makeText(activity, "Loop #: $loopCount", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        val frame = ByteArray(88)
        Arrays.fill(frame, 0.toByte())
        val main = activity as MainActivity
        val modeText = main.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationMode)
        val timeText = main.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationTime)
        // Mode and time come from user config as text; a value that is not a whole number makes
        // toInt throw on the worker thread.
        val integrationMode = modeText.toInt()
        val integration = timeText.toInt()
        // integration time goes into bytes 28..31, least significant byte first
        val IntgTime = ByteBuffer.allocate(4).putInt(integration).array()
        frame[0] = 0x22
        frame[1] = 0x33
        frame[2] = 0x44
        frame[3] = 0x55
        frame[8] = 88.toByte()
        frame[20] = 64.toByte()
        frame[24] = 1.toByte()
        frame[25] = 16.toByte()
        // Example: an integration time of 1000 is 0x000003E8, so bytes 28..31 become E8, 03, 00,
        // 00.
        frame[28] = IntgTime[3]
        frame[29] = IntgTime[2]
        frame[30] = IntgTime[1]
        frame[31] = IntgTime[0]
        frame[32] = 1.toByte()
        // Only the low eight bits of the mode fit into byte 36.
        frame[36] = integrationMode.toByte()
        return frame
    }

    /**
     * Maps the 16-bit model code to a name and saves it as the configured DeviceModel; 165, 171
     * and 180 are known, and any other code gives Unknown without touching the config.
     */
    private fun getDeviceModelName(model: Int): String {
        val main = activity as MainActivity
        val modelName: String
        if (model == 165) modelName = "MK350D"
        else if (model == 171) modelName = "PAR200"
        else if (model == 180) modelName = "PG200N"
        else {
            return "Unknown"
        }
        main.userConfig.setValue(DeviceConfig.ConfigKey.DeviceModel, modelName)
        main.userConfig.saveConfig()
        return modelName
    }

    /**
     * Sends the setup frame, checks the header reply, then polls status for up to ten seconds; it
     * returns 1 only if every step succeeds.
     */
    fun askMeasure(): Int {
        if (waitUntilCanInteract() == 0) {
            return 0
        }
        if (waitForResult(10000) == 0) {
            return 0
        }
        return 1
    }

    /**
     * Like askMeasure, but it uses the integration frame and also reads the spectrum; a 0 from any
     * step stops the chain.
     */
    fun askMeasureWithIntegration(time1: Int, time2: Int): Int {
        if (waitUntilCanInteractWithParam(time1, time2) == 0) {
            return 0
        }
        if (waitForResult(10000) == 0) {
            return 0
        }
        // The spectrum is fetched only after status reports SPC_BUFFER_SIZE. askSpectrumData also
        // needs mkInfodata.num, which readDeviceInfo() fills.
        if (askSpectrumData() == 0) {
            return 0
        }
        return 1
    }

    /**
     * Sends the setup frame and waits up to ten seconds for a four-byte header reply.
     */
    fun waitUntilCanInteract(): Int {
        fillSetupFrame(reqDat)
        writeBytes(reqDat, reqDat.size, 1000)
        if (verifyResponse() == 0) {
            return 0
        }
        return 1
    }

    /**
     * Requests the 84-byte device info reply and decodes it into the shared MKinfodata. It returns
     * 1 only when the header matches, decoding does not throw and the model check passes. A
     * successful call also stamps model, serial and current time into the spectrum file's
     * parameters.
     */
    fun readDeviceInfo(displayLog: Boolean): Int {
        val mk: MKinfodata = deviceData!!.mkInfodata
        fillDeviceInfoFrame(reqDat)
        writeBytes(reqDat, reqDat.size, 1000)
        // The reply is read into the shared reqRst buffer. Bytes past 84 keep whatever an earlier
        // reply left there; a short reply (timeout) fails.
        if (readBytes(reqRst, 84, 3000) != 84) {
            return 0
        }

        if (reqRst[0] == 0x22.toByte() && reqRst[1] == 0x33.toByte() && reqRst[2] == 0x44.toByte() && reqRst[3] == 0x55.toByte()) {
            try {
                // Multi-byte fields are little-endian: byte 6 is the low byte of SpcVer, and bytes
                // 8..23 hold four little-endian floats for point count, start, stop and gap.
                mk.SpcVer = (reqRst[7].toInt() shl 8) + reqRst[6]
                mk.Num = ByteBuffer.wrap(byteArrayOf(reqRst[11], reqRst[10], reqRst[9], reqRst[8])).float.toInt()
                mk.WavelengthStart = ByteBuffer.wrap(byteArrayOf(reqRst[15], reqRst[14], reqRst[13], reqRst[12])).float
                mk.WavelengthStop = ByteBuffer.wrap(byteArrayOf(reqRst[19], reqRst[18], reqRst[17], reqRst[16])).float
                mk.WavelengthGap = ByteBuffer.wrap(byteArrayOf(reqRst[23], reqRst[22], reqRst[21], reqRst[20])).float
                // the remaining fields are only parsed when the wavelength range matches the point count
                if ((mk.WavelengthStop.toInt() - mk.WavelengthStart.toInt()) / mk.WavelengthGap.toInt() + 1 == mk.Num) {
                    // The model code is read unsigned from byte 24 (low) and byte 25 (high); for
                    // example, bytes A5 00 give 165.
                    mk.Model = getDeviceModelName(((reqRst[25].toInt() and 0xFF) shl 8) + (reqRst[24].toInt() and 0xFF))
                    // Bytes 27 and 26 print as two-digit fields, so 1 and 5 become 01.05; the
                    // firmware string uses bytes 35 down to 32 the same way, with a B before the
                    // last field.
                    mk.HWVer = "%02d.%02d".format(reqRst[27], reqRst[26])
                    mk.FWVer = "%02d.%02d.%02d.B%02d".format(
                        reqRst[35],
                        reqRst[34],
                        reqRst[33],
                        reqRst[32]
                    )
                    mk.UsbSN = (reqRst[39].toInt() shl 24) + (reqRst[38].toInt() shl 16) + (reqRst[37].toInt() shl 8) + reqRst[36]
                    // Bytes 44..62 are decoded as ASCII, and the first eight characters are kept
                    // as the optical serial.
                    mk.OptSN = String(reqRst.copyOfRange(44, 63), StandardCharsets.US_ASCII).substring(0, 8)
                }
            } catch (e: Throwable) {
                return 0
            }

            // Timestamp stored with the spectrum file parameters, formatted in the default time
            // zone.
            val format = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss")
            val dSourceDate = Calendar.getInstance().time
            val xDate = format.format(dSourceDate)
            val main = activity as MainActivity

            // The device is rejected when its model differs from the configured appName, unless
            // appName equals the second string checked, which accepts any model; a rejection still
            // shows the status dialog when displayLog is set.
            if (!mk.Model.equals(MeasureConfig.appName) &&
                !MeasureConfig.appName.equals("uSpectrum"))
            {
                if (displayLog) {
                    activity?.runOnUiThread(Runnable {
                        DialogManager.showDeviceStatus(activity as AppCompatActivity, mk.Model, mk.HWVer, mk.FWVer, mk.OptSN)
                    })
                }
                return 0
            }
            main.spmFile.colorParamByKeyIdMap[SPMFileKeyId.ModelName] = mk.Model
            main.spmFile.colorParamByKeyIdMap[SPMFileKeyId.SerialName] = mk.OptSN
            main.spmFile.colorParamByKeyIdMap[SPMFileKeyId.Time] = xDate
            if (displayLog) {
                activity?.runOnUiThread(Runnable {
                    DialogManager.showDeviceStatus(activity as AppCompatActivity, mk.Model, mk.HWVer, mk.FWVer, mk.OptSN)
                })
            }
            return 1
        }
        return 0
    }

    /**
     * Sends the integration frame and succeeds only when a four-byte header reply arrives within
     * ten seconds.
     */
    fun waitUntilCanInteractWithParam(time1: Int, time2: Int): Int {
        fillIntegrationFrame(reqDat)

        writeBytes(reqDat, reqDat.size, 1000)
        if (verifyResponse() == 1) {
            return 1
        }
        return 0
    }

    /**
     * Polls readIntegerResponse every 100 ms until it returns 32768; 10000 ms gives 100 polls.
     * Each poll can itself wait up to a second for its reply, so the total wait can run longer
     * than TimeoutMills.
     */
    fun waitForResult(TimeoutMills: Int): Int {
        val checkTime = 100
        var retryCount = TimeoutMills / checkTime
        var status: Int
        do {
            Thread.sleep(checkTime.toLong())
            status = readIntegerResponse()
            if (status == SPC_BUFFER_SIZE) {
                return 1
            }
            retryCount--
        } while (retryCount != 0)
        return 0
    }

    /**
     * Status request frame: byte 8 is 12 and the command pair is 3, 16.
     */
    fun fillStatusFrame(reqDat: ByteArray): Int {
        Arrays.fill(reqDat, 0.toByte())
        // frame header
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[8] = 12.toByte()
        reqDat[24] = 3.toByte()
        reqDat[25] = 16.toByte()
        return 1
    }

    /**
     * Example: length 1620 gives byte 8 = 84 and byte 9 = 6, the same pair buildSpdInfoCommand
     * hard-codes in its second branch.
     */
    fun fillSpectrumDataFrame(reqDat: ByteArray, length: Int): Int {
        Arrays.fill(reqDat, 0.toByte())
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        // requested length, low byte first
        reqDat[8] = (length and 0xFF).toByte()
        reqDat[9] = ((length ushr 8) and 0xFF).toByte()
        reqDat[24] = 3.toByte()
        reqDat[25] = 0.toByte()
        return 1
    }

    /**
     * Environment request; runRequest reads the meter's 52-byte answer to it.
     */
    fun fillEnvironmentFrame(reqDat: ByteArray): Int {
        Arrays.fill(reqDat, 0.toByte())
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[8] = 52.toByte()
        reqDat[9] = 0.toByte()
        reqDat[24] = 50.toByte()
        reqDat[25] = 0.toByte()
        return 1
    }

    fun fillDeviceInfoFrame(reqDat: ByteArray): Int {
        Arrays.fill(reqDat, 0.toByte())
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[8] = 80.toByte()
        reqDat[24] = 0x02.toByte()
        reqDat[25] = 0.toByte()
        return 1
    }

    /**
     * Builds the measure frame with integration settings into reqDat; unlike buildMeasureCommand,
     * it leaves byte 32 at 0 and puts two mode values in bytes 36 and 38.
     */
    fun fillIntegrationFrame(reqDat: ByteArray): Int {
        if (looping) {
            loopCount++
            activity?.runOnUiThread {
                Toast.makeText(activity, "Loop #: $loopCount", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        Arrays.fill(reqDat, 0.toByte())

        val main = activity as MainActivity
        val IntegrationMode1Text = main.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationMode1)
        val IntegrationMode = main.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationMode)
        val integrationText = main.userConfig.getValue(DeviceConfig.ConfigKey.IntegrationTime)
        val IntegrationMode1 = IntegrationMode1Text.toInt()
        val integration = integrationText.toInt()

        // integration time goes into bytes 28..31, least significant byte first
        val IntgTime = ByteBuffer.allocate(4).putInt(integration).array()

        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[8] = 88.toByte()
        reqDat[20] = 64.toByte()
        reqDat[24] = 1.toByte()
        reqDat[25] = 16.toByte()
        reqDat[28] = IntgTime[3]
        reqDat[29] = IntgTime[2]
        reqDat[30] = IntgTime[1]
        reqDat[31] = IntgTime[0]
        reqDat[32] = 0.toByte()
        reqDat[33] = 0.toByte()
        reqDat[34] = 0.toByte()
        reqDat[35] = 0.toByte()

        reqDat[36] = IntegrationMode1.toByte()
        reqDat[37] = 0.toByte()
        reqDat[38] = IntegrationMode.toByte()
        reqDat[39] = 0.toByte()

        return 1
    }

    fun fillSpectrumRequest(reqDat: ByteArray): Int {
        Arrays.fill(reqDat, 0.toByte())
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[8] = 12.toByte()
        reqDat[16] = 88.toByte()
        reqDat[20] = 2.toByte()
        reqDat[24] = 241.toByte()
        reqDat[25] = 0.toByte()
        return 1
    }

    /**
     * Asks for Num four-byte samples plus a 20-byte head and checks the six-byte reply header. It
     * then stores integration time, norm and peak wavelength, copies the reply into spdBuff and
     * runs the colour calculation on it.
     */
    fun askSpectrumData(): Int {
        val mkInfo = deviceData!!.mkInfodata
        val main = activity
        // Bounds Num by the reply buffer, at most (5016 - 20) / 4 = 1249 points, so replySize
        // never exceeds reqRst.
        if (mkInfo.Num < 0 || mkInfo.Num > (reqRst.size - 20) / 4) {
            return 0
        }
        // Example: Num 401 gives 401 × 4 + 20 = 1624 bytes expected, and 1620 is written into the
        // request frame.
        val replySize = mkInfo.Num * 4 + 20
        fillSpectrumDataFrame(reqDat, replySize - 4)
        writeBytes(reqDat, reqDat.size, 1000)
        if (readBytes(reqRst, replySize, 3000) != replySize) {
            return 0
        }

        if (reqRst[0] == 0x22.toByte() && reqRst[1] == 0x33.toByte() && reqRst[2] == 0x44.toByte()
            && reqRst[3] == 0x55.toByte() && reqRst[4] == 0xAA.toByte() && reqRst[5] == 0x55.toByte()
        ) {
            // Bytes 8..11 form an unsigned little-endian integration time, which also becomes the
            // configured IntegrationTime used by later measure frames.
            val integration = ((reqRst[11].toInt() and 0xFF) shl 24) +
                    ((reqRst[10].toInt() and 0xFF) shl 16) +
                    ((reqRst[9].toInt() and 0xFF) shl 8) + (reqRst[8].toInt() and 0xFF)
            deviceData!!.integtime = integration
            main?.userConfig?.setValue(DeviceConfig.ConfigKey.IntegrationTime, deviceData!!.integtime.toString())
            main?.userConfig?.saveConfig()

            deviceData!!.spdnorm = (ByteBuffer.wrap(byteArrayOf(
                reqRst[15],
                reqRst[14],
                reqRst[13],
                reqRst[12]
            )).float)
            deviceData!!.spdpeakwl = (ByteBuffer.wrap(byteArrayOf(
                reqRst[19],
                reqRst[18],
                reqRst[17],
                reqRst[16]
            )).float)
            // Example: start 380 and stop 780 give 400 × 4 + 24 = 1624 bytes copied from the start
            // of reqRst, header included; the size check keeps the copy inside reqRst.
            val spdSize = (mkInfo.WavelengthStop.toLong() - mkInfo.WavelengthStart.toLong()) * 4 + 24
            if (spdSize < 0 || spdSize > reqRst.size) {
                return 0
            }
            deviceData!!.spdsize = spdSize.toInt()
            deviceData!!.spdBuff = ByteArray(deviceData!!.spdsize)
            System.arraycopy(reqRst, 0, deviceData!!.spdBuff, 0, deviceData!!.spdsize)
            deviceData!!.siColorLibCalc()

            return 1
        } else {
            return 0
        }
    }

    /**
     * Setup frame: header plus command pair 2, 16, identical to buildDarkCommand.
     */
    fun fillSetupFrame(reqDat: ByteArray): Int {
        Arrays.fill(reqDat, 0.toByte())
        reqDat[0] = 0x22
        reqDat[1] = 0x33
        reqDat[2] = 0x44
        reqDat[3] = 0x55
        reqDat[24] = 2.toByte()
        reqDat[25] = 16.toByte()
        return 1
    }

    //use to write data to spectrum meter through BT
    fun writeBytes(buf: ByteArray, ByteBufferLength: Int, TimeoutMills: Int): Int {
        try {
            mSocket?.outputStream?.write(buf, 0, ByteBufferLength)
            mSocket?.outputStream?.flush()
        } catch (e: IOException) {
            mSocket = null
            if (mProgress != null) {
                mProgress?.dismiss()
            }
            processStatus = ProcessState.ERROR
            callback?.onBtMessage(processStatus, "Send Command Failed!!")
            resetState()
        }
        return ByteBufferLength
    }

    //use to read a integer response from spectrum meter through BT
    fun readIntegerResponse(): Int {
        // 2 is returned when the reply is short or lacks the header, so a failed poll never equals
        // SPC_BUFFER_SIZE.
        var status = 2
        fillStatusFrame(reqDat)
        writeBytes(reqDat, reqDat.size, 1000)
        val size = 16
        if (readBytes(reqRst, size, 1000) == size) {
            if (reqRst[0] == 0x22.toByte() && reqRst[1] == 0x33.toByte() && reqRst[2] == 0x44.toByte() && reqRst[3] == 0x55.toByte()) {
                status = (((reqRst[11].toInt() and 0xFF) shl 24) +
                        ((reqRst[10].toInt() and 0xFF) shl 16) +
                        ((reqRst[9].toInt() and 0xFF) shl 8) + (reqRst[8].toInt() and 0xFF))
            }
        }
        return status
    }

    //use to read data from spectrum meter through BT
    fun readBytes(buf: ByteArray, ByteBufferLength: Int, TimeoutMills: Int): Int {
        // Example: TimeoutMills 3000 gives 300 polls of 10 ms each.
        var counter = TimeoutMills / 10
        val bytesRead = 0
        try {
            var BufferReady: Int
            do {
                BufferReady = mSocket?.inputStream?.available() ?: 0
                if (BufferReady >= ByteBufferLength) {
                    return mSocket?.inputStream?.read(buf, 0, ByteBufferLength)!!
                }
                // This lets resetState() end a wait early with a result of 0. The flag stays set,
                // so the worker's next sleep ends the cancelled request.
                if (Thread.currentThread().isInterrupted) {
                    return 0
                }
                Thread.sleep(10)
            } while (--counter != 0)
            return bytesRead
        } catch (e: IOException) {
            if (mProgress != null) {
                mProgress?.dismiss()
            }
            activity?.runOnUiThread {
                mProgress = DialogManager.showMessage(
                    activity as MainActivity, "ERROR", "Read Command Failed!!"
                )
            }
            resetState()
        }
        return bytesRead
    }

    /**
     * Reads four bytes with a ten-second limit, which is 1000 polls, and returns 1 only when they
     * are the frame header.
     */
    fun verifyResponse(): Int {
        val size = 4
        if (readBytes(reqRst, size, 10000) == size) {
            if (reqRst[0] == 0x22.toByte() && reqRst[1] == 0x33.toByte() && reqRst[2] == 0x44.toByte() && reqRst[3] == 0x55.toByte()) {
                return 1
            }
        }
        return 0
    }
}
