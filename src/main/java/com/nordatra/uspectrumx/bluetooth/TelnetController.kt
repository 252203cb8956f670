/*
 * Runs commands on a meter reached over Wi-Fi: it types shell commands into a telnet session on
 * port 23 and fetches the result files over HTTP from the meter's SD card. startCommand starts a
 * command thread. That thread opens the socket through a poll thread, may first ask for the model,
 * then lets a TimeoutCmdRunner write a command file, wait until the meter has consumed it, start
 * the web server and download the result. sendMessage and the poll thread share CommandState:
 * sendMessage stores txMsg and sets isBusy, and the poll thread gathers rxMsg and clears isBusy
 * when the "#" prompt arrives. Only one command runs at a time, and its outcome and resultData go
 * to listener.onTelnetMessage from the command thread.
 */
package com.nordatra.uspectrumx.bluetooth

import com.nordatra.uspectrumx.BuildConfig
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.io.PrintStream
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.Charset

/**
 * Implements TelnetListener itself and starts as its own listener, so events still have a receiver
 * when no outside listener is set.
 */
class TelnetController(activity: Activity) : TelnetListener {
    /**
     * Outcomes passed to the listener. Started is sent as each execute begins, and TaskIsRunning
     * is sent when startCommand finds a command thread still present.
     */
    enum class ResultState {
        Unknown,
        Started,
        MissionCompleted,
        ErrorOccurred,
        Timeout,
        WifiIsOff,
        TaskIsRunning
    }

    /**
     * Chooses the command file written to the SD card and the result file read back, through
     * cmdFileName and dataFileName.
     */
    enum class CommandId {
        Unknown,
        Model,
        MeasureSpec,
        Measure,
        Setting,
        DarkCalibration,
        Status,
        FlickerRaw,
        Flicker
    }

    /**
     * execute walks RemoveResultFirst, CreateCommandFile and RemountSD. waitForExecution then
     * cycles RemountSD, GrepCommandFile and CheckCommandFileIsExist until the file is gone, and
     * execute finishes with BoaServerStart, ReadResultData and CommandCompleted.
     */
    enum class CommandStep {
        Unknown,
        RemoveResultFirst,     // 刪除上一次結果檔
        CreateCommandFile,     // 建立指令檔
        RemountSD,             // 重新 mount SD
        GrepCommandFile,       // 檢查指令檔是否存在
        /**
         * Reads the reply to the grep step: TRUE means the meter has not yet taken the command
         * file.
         */
        CheckCommandFileIsExist,
        BoaServerStart,        // 啟動 BOA server
        ReadResultData,        // 讀取結果
        CommandCompleted       // 完成
    }

    /**
     * Gives the model code used inside the Measure_, Status_, Dark_, Setting_ and Flicker_ file
     * names. One build flavor always gets one fixed code, and any name not listed, including the
     * text "null" passed for an unknown model, falls to the else default.
     */
    fun toModelCode(modelName: String): String {
        // project-specific model code
        return if (BuildConfig.FLAVOR == "HATO ONE") {
            "ha600n"
        } else {
            when (modelName) {
                "PG100N" -> "PG100N"
                "MK350S" -> "MK350S"
                "MK350S PREMIUM" -> "mk350sp"
                "MK350H" -> "MK350H"
                "CV600" -> "CV600"
                "MK350N PREMIUM" -> "mk350np"
                "MK350N PLUS" -> "mk350nplus"
                else -> "mk350sp"
            }
        }
    }

    val tag = this.javaClass.simpleName

    var activity: Activity?
        private set
    /**
     * Shared by sendMessage, the poll thread and the runner, and replaced with a fresh instance by
     * each startCommand.
     */
    var commandState: CommandState? = null
    private var pollThread: Thread? = null
    /**
     * Stays non-null from startCommand until resetCommand. While it is set, new commands are
     * refused.
     */
    private var commandThread: Thread? = null
    var listener: TelnetListener? = this

    /**
     * modelName and bssid are kept between commands, so the model is asked for again only when
     * either is blank or the access point's BSSID differs.
     */
    var modelName: String? = null
    var bssid: String? = null
    /** The meter's address, used by the telnet socket (port 23) and the HTTP downloads (port 80). */
    var host = "192.168.1.1"

    /**
     * Set by the poll thread once the socket connects and null before that. sendMessage writes
     * through outputStream?, so a write made before the connection exists reaches nothing.
     */
    var inputStream: BufferedInputStream? = null
    var outputStream: PrintStream? = null

    /**
     * Text of the downloaded result file. startCommand sets it to null, each execute sets it to
     * "", and it is handed to the listener at the end.
     */
    var resultData: String? = null
    /**
     * Normalized Info_LIST.cfg text, filled only for measure commands in one flavor and otherwise
     * set to null by waitForResult.
     */
    var urlData: String? = null

    /**
     * 300000 ms is 5 minutes, the overall budget of one startCommand, checked through
     * shouldContinue.
     */
    private val timeoutMs = 300000L // unit ms


    /**
     * txMsg is the last command sent, rxMsg its cleaned reply, isBusy is true while the prompt is
     * awaited, and timeoutClock is the overall command clock.
     */
    data class CommandState(
        var txMsg: String? = null,
        var rxMsg: String? = null,
        var cmdID: CommandId = CommandId.Unknown,
        var isBusy: Boolean = false,
        var timeoutClock : TimeoutClock = TimeoutClock()
    ) {
        override fun toString(): String =
            "TelnetClientCtrl(txMsg=$txMsg, rxMsg=$rxMsg, cmdID=$cmdID, isBusy=$isBusy, timeoutClock=$timeoutClock)"
    }

    /**
     * A stopwatch against currentTimeMillis. After clear() the start is 0, so the elapsed time
     * equals the epoch time and isExpired is true at once; resetCommand relies on this to stop a
     * running runner.
     */
    class TimeoutClock {
        private var startTime: Long = 0
        private var timeoutMs: Long = 10_000L  // 10 seconds

        private fun now(): Long = System.currentTimeMillis()

        /**
         * Also restarts the clock, so each call opens a fresh window.
         */
        fun setTimeoutMs(timeoutMs: Long) {
            this.timeoutMs = timeoutMs
            reset()
        }

        /**
         * Set to 5000 at t=1000, a check at t=6000 gives elapsed 5000, which is >= 5000, so the
         * clock is expired.
         */
        fun isExpired(): Boolean =  getElapsed() >= timeoutMs
        fun getElapsed(): Long = now() - startTime

        fun reset() {
            startTime = now()
        }
        fun clear() {
            startTime = 0
        }
    }

    /**
     * Command, status, dark, setting and flicker files carry the model code, so a model code X
     * gives Measure_X.cfg. Unknown gives "", which no step handles specially.
     */
    fun cmdFileName(cmdId: CommandId, modelName: String): String =
        when(cmdId) {
            CommandId.Model -> "Model.cfg"
            CommandId.MeasureSpec -> if(modelName == "MK350N PREMIUM") "Measure_spc.cfg" else "Measure_Spec.cfg"
            CommandId.Measure -> String.format("Measure_%s.cfg", toModelCode(modelName))
            CommandId.Status -> String.format("Status_%s.cfg", toModelCode(modelName))
            CommandId.DarkCalibration -> String.format("Dark_%s.cfg", toModelCode(modelName))
            CommandId.Setting -> String.format("Setting_%s.cfg", toModelCode(modelName))
            CommandId.FlickerRaw -> "Flicker_raw.cfg"
            CommandId.Flicker -> String.format("Flicker_%s.cfg", toModelCode(modelName))
            else -> ""
        }

    /**
     * Setting, DarkCalibration and Unknown give "". waitForResult then returns true without
     * downloading anything, and resultData stays "".
     */
    fun dataFileName(cmdId: CommandId, modelName: String): String =
        when(cmdId) {
            CommandId.Model -> "Info_MODEL.cfg"
            CommandId.MeasureSpec, CommandId.Measure -> "wifiSD.XLS"
            CommandId.Status -> "Ack_STATUS.cfg"
            CommandId.FlickerRaw, CommandId.Flicker -> "Data_FLICKER.xls"
            else -> ""
        }

    /**
     * Drops everything up to the first separator and everything from the first dot.
     * "dir/Measure_X.cfg" gives "Measure_X", but "a/b/c.cfg" gives "b/c" because only the first
     * separator is used.
     */
    fun fileBaseName(s: String): String {
        var newPath = s
        val indexSeparator = newPath.indexOf(System.getProperty("file.separator"))
        if (indexSeparator != -1) newPath = newPath.substring(indexSeparator + 1)
        val indexExt = newPath.indexOf(".")
        return if (indexExt != -1) newPath.substring(0, indexExt) else newPath
    }

    init {
        this.activity = activity
    }

    /**
     * Runs one command on the command thread as a step machine. It reads and writes the
     * controller's commandState, resultData and urlData, and sends through tc.sendMessage.
     */
    class TimeoutCmdRunner(private val tc: TelnetController) {
        private var command: String? = null
        private var cmdFileName: String? = null
        private var resultFileName: String? = null
        /**
         * Used only in log lines to number retries.
         */
        private var retryCount = 0

        private var state = ResultState.Unknown
        private var cmdId = CommandId.Unknown

        private var step = CommandStep.Unknown
        /**
         * Per-reply clock. While a command is busy for longer than its window, the step fails with
         * Timeout.
         */
        private val timeout = TimeoutClock()

        /**
         * False once the thread is interrupted or the overall clock expires. The overall clock
         * also counts as expired after resetCommand clears it.
         */
        private fun shouldContinue(): Boolean {
            return !Thread.currentThread().isInterrupted && !tc.commandState?.timeoutClock!!.isExpired()
        }

        private fun isCmdBusy(): Boolean {
            return tc.commandState!!.isBusy
        }

        /**
         * Remounts the SD card and tests for the command file until the meter has removed it. It
         * returns true with step set to BoaServerStart, or false when a reply takes over 5 s, the
         * overall clock runs out, or timeoutMs passes.
         */
        private fun waitForExecution(timeoutMs: Long): Boolean {
            timeout.setTimeoutMs(5000)
            val completeTimeout = TimeoutClock().apply { setTimeoutMs(timeoutMs) }
            retryCount = 0
            step = CommandStep.RemountSD

            // A continue skips the 500 ms sleep, so the next step is sent as soon as the reply to
            // the previous one arrives.
            while (shouldContinue() && !completeTimeout.isExpired()) {
                // Waiting for the reply to the last command.
                if (isCmdBusy()) {
                    if (timeout.isExpired()) {
                        state = ResultState.Timeout
                        return false
                    }
                } else {
                    // Each new command gets its own 5 s reply window.
                    timeout.setTimeoutMs(5000)
                    when(step){
                        CommandStep.RemountSD -> {
                            // The remount lets the shell see the file state the meter has written
                            // to the card, before the file test.
                            command = "umount /mnt/sd; mount -t vfat /dev/mmcblk0p1 /mnt/sd;"
                            tc.sendMessage(command!!)
                            step = CommandStep.GrepCommandFile
                            continue
                        }
                        CommandStep.GrepCommandFile -> {
                            command = String.format("[[ -f /mnt/sd/%s.cfg ]] && echo \"TRUE\" || echo \"FALSE\"", tc.fileBaseName(cmdFileName!!))
                            tc.sendMessage(command!!)
                            step = CommandStep.CheckCommandFileIsExist
                            continue
                        }
                        CommandStep.CheckCommandFileIsExist ->{
                            // rxMsg holds the reply with the echo and prompt removed. Any reply
                            // without TRUE counts as the file being gone.
                            val testReply = tc.commandState?.rxMsg.toString()
                            if(testReply.contains("TRUE")) {
                                step = CommandStep.RemountSD
                                Log.d(javaClass.simpleName, "cmd file is exist! $testReply...retry($retryCount)")
                                retryCount++
                            } else{
                                step = CommandStep.BoaServerStart
                                state = ResultState.MissionCompleted
                                // A shorter reply window is left for the step that execute sends
                                // next.
                                timeout.setTimeoutMs(2000)
                                Log.d(javaClass.simpleName, "waitExecutingCmd: process time:${completeTimeout.getElapsed()}")
                                return true
                            }
                        }
                        else -> {
                            step = CommandStep.RemountSD
                            continue
                        }
                    }
                }
                Thread.sleep(500)
            }
            Log.d(javaClass.simpleName, "waitExecutingCmd: reach timeout:${completeTimeout.getElapsed()}")
            return false  // timeout
        }

        /**
         * Downloads /sd/<resultFileName> from the meter's web server every 500 ms until the body
         * is non-blank or timeoutMs passes. Measure commands in one flavor then also fetch
         * Info_LIST.cfg. The method returns true only when the last download attempted succeeded.
         */
        private fun waitForResult(timeoutMs: Long): Boolean {
            val completeTimeout = TimeoutClock().apply { setTimeoutMs(timeoutMs) }
            var result = ResultState.Unknown
            var urlDataStr: String? = null
            // Commands without a result file count as done without any download.
            if(resultFileName.isNullOrBlank())
                return true

            val urlPath = "http://${tc.host}/sd/$resultFileName"
            Log.d(javaClass.simpleName, "urlPath: $urlPath")

            while (shouldContinue() && !completeTimeout.isExpired()) {
                if(completeTimeout.isExpired()) continue
                try{
                    val url = URL(urlPath)
                    tc.resultData = url.readBytes().toString(Charsets.UTF_8)
                    // A blank body is treated like a failed request and retried, since the file
                    // may not be written yet.
                    if(tc.resultData.isNullOrBlank()) throw Exception("Result data is null or blank!")
                    Log.d(javaClass.simpleName, "waitResultData: process time:${completeTimeout.getElapsed()}")
                    result = ResultState.MissionCompleted
                    break
                } catch(e: Exception) {
                    Log.d(javaClass.simpleName, "getError: $e \ncan't touch $resultFileName...retry($retryCount)")
                    retryCount++
                    result = ResultState.Timeout
                }
                Thread.sleep(500)
            }
            // Restarts the clock, so the Info_LIST.cfg download gets a full window of its own.
            completeTimeout.setTimeoutMs(timeoutMs)

            // Runs only after the result file was read, so a failed first download is not followed
            // by a second one.
            if(result == ResultState.MissionCompleted && BuildConfig.FLAVOR == "HATO ONE") when(cmdId) {
                CommandId.Measure, CommandId.MeasureSpec -> {
                    while (shouldContinue() && !completeTimeout.isExpired()) {
                        if(completeTimeout.isExpired()) continue
                        val urlPath = "http://${tc.host}/sd/Info_LIST.cfg"
                        try{
                            val url = URL(urlPath)
                            urlDataStr = url.readBytes().toString(Charsets.UTF_8)
                            if(urlDataStr.isBlank()) throw Exception("Result data is null or blank!")
                            Log.d(javaClass.simpleName, "waitResultData: process time:${completeTimeout.getElapsed()}")
                            result = ResultState.MissionCompleted
                            Log.d(javaClass.simpleName, "urlDataStr: \n${urlDataStr}")

                            // format error ignore
                            urlDataStr = urlDataStr.replace("LP\r", "LambdaP")
                                                   .replace("LPV\r", "LambdaPValue")
                                                   .replace("LD\r", "LambdaD")
                                                   .replace("Pct Flicker\r\n", "")
                                                   .replace("Flicker Idx\r\n", "")
                                                   .replace("\r", "")
                            // The label rewrites and the two line removals match on a trailing \r,
                            // so the removal of every other \r has to come last. For example,
                            // "LP\r\n" becomes "LambdaP\n", and the line "Pct Flicker\r\n"
                            // disappears.
                            Log.d(javaClass.simpleName, "urlDataStr - refactor: \n$urlDataStr")

                            break
                        } catch(e: Exception) {
                            Log.d(javaClass.simpleName, "getError: $e \ncan't touch Info_LIST.cfg ...retry($retryCount)")
                            retryCount++
                            result = ResultState.Timeout
                        }
                        Thread.sleep(500)
                    }
                }
                else -> {}
            }
            // Written even when the second download did not run, so data from an earlier command
            // is replaced by null.
            tc.urlData = urlDataStr
            Log.d(javaClass.simpleName, "waitResultData: reach timeout:${completeTimeout.getElapsed()}")
            return result == ResultState.MissionCompleted
        }

        /**
         * Resets the runner, derives both file names from the model and walks the steps. It
         * returns MissionCompleted, Timeout, or Unknown when shouldContinue turns false at the top
         * of the loop.
         */
        fun execute(cmdId: CommandId, content: String?): ResultState {
            Log.d(javaClass.simpleName, "performCmdScript -- cmdId: ${cmdId.name}")
            tc.listener?.onTelnetMessage(ResultState.Started, cmdId, null)
            this.cmdId = cmdId
            state = ResultState.Unknown
            tc.resultData = ""
            command = null
            // An unknown model turns into the text "null" here, which toModelCode maps to its
            // default.
            cmdFileName = tc.cmdFileName(cmdId,tc.modelName.toString())
            resultFileName = tc.dataFileName(cmdId,tc.modelName.toString())
            step = CommandStep.RemoveResultFirst
            retryCount = 0
            timeout.setTimeoutMs(5000)

            cmdLoop@ while (shouldContinue()){
                // A reply still outstanding from the previous step is waited for in 500 ms steps
                // for up to 5 s.
                if(tc.commandState!!.isBusy){
                    if(!timeout.isExpired()){
                        Thread.sleep(500)
                        continue
                    }
                    state = ResultState.Timeout
                    break
                }
                Log.d(javaClass.simpleName, "cmdProc: ${step.name}")
                var waitTimeMs = 10000L
                when(step) {
                    CommandStep.RemoveResultFirst ->  {
                        // Deletes the old result file, so a file left by the previous run cannot
                        // be downloaded as this run's result.
                        command = String.format("rm /mnt/sd/%s;sync", resultFileName)
                        tc.sendMessage(command!!)
                        step = CommandStep.CreateCommandFile
                        continue
                    }
                    CommandStep.CreateCommandFile -> {
                        command = String.format("echo \"%s\" > /mnt/sd/%s; sync;", content,cmdFileName)
                        tc.sendMessage(command!!)
                        step = CommandStep.RemountSD
                        continue
                    }
                    CommandStep.RemountSD -> {
                        // The wait budget is 60 s for Measure files. Flicker content "a,b" gives
                        // 10000 + b/a*20000 ms, so "2,5" gives 10000 + 50000 = 60000 ms.
                        // Everything else keeps 10000 ms.
                        if(cmdFileName!!.contains("Measure")) {
                            waitTimeMs = 60_000L // 60 * 1000 ms = 1 minute
                        } else if(cmdFileName!!.contains("Flicker") && !content.isNullOrBlank()) {
                            val params = content.split(",")
                            val extraWaitMs = params[1].toFloat() / params[0].toFloat() * 20000
                            Log.d(javaClass.simpleName, "param:${params[1]}, ${params[0]} -> $extraWaitMs")
                            waitTimeMs = 10_000L + extraWaitMs.toInt()
                        }
                        // On success, waitForExecution has already moved step to BoaServerStart.
                        if(!waitForExecution(waitTimeMs)) {
                            state = ResultState.Timeout
                            break@cmdLoop
                        }
                        continue
                    }
                    CommandStep.BoaServerStart ->  {
                        // Starts the meter's web server, which the HTTP downloads in waitForResult
                        // need.
                        command = "boa;"
                        tc.sendMessage(command!!)
                        step = CommandStep.ReadResultData
                        retryCount = 0
                        timeout.setTimeoutMs(5000)
                        continue
                    }
                    CommandStep.ReadResultData -> {
                        // The download budget is 10 s for Measure, the same flicker formula as
                        // above (60000 ms for "2,5"), and 5 s otherwise.
                        waitTimeMs = when {
                            cmdFileName!!.contains("Measure") -> 10_000L
                            cmdFileName!!.contains("Flicker") && !content.isNullOrBlank() -> {
                                val params = content.split(",")
                                val extraWaitMs = params[1].toFloat() / params[0].toFloat() * 20000
                                Log.d(javaClass.simpleName, "param:${params[1]}, ${params[0]} -> $extraWaitMs")
                                10_000L + extraWaitMs.toInt()
                            }
                            else -> 5_000L
                        }
                        if(!waitForResult(waitTimeMs)) {
                            state = ResultState.Timeout
                            break@cmdLoop
                        }
                        step = CommandStep.CommandCompleted
                        continue
                    }
                    CommandStep.CommandCompleted -> {
                        state = ResultState.MissionCompleted
                        break@cmdLoop
                     }
                    else -> {
                        // Any step not handled restarts the sequence from the deletion of the
                        // result file.
                        step = CommandStep.RemoveResultFirst
                        continue
                    }
                }
            }
            return state
        }
    }

    override fun onTelnetMessage(state: ResultState, cmdId: CommandId, message: String?) {
        super.onTelnetMessage(state, cmdId, message)
    }

    /**
     * Closing the input makes a read blocked in the poll thread throw IOException, which ends that
     * thread. The method runs from resetCommand and again from the poll thread's finally, and the
     * second call only finds nulls.
     */
    private fun closeStreams() {
        inputStream?.close()
        outputStream?.close()
        pollThread?.interrupt()

        inputStream = null
        outputStream = null
        pollThread = null
    }

    /**
     * Clearing the clock makes shouldContinue false for any runner still looping. Setting
     * commandThread to null lets the next startCommand through; this runs on the command thread
     * itself.
     */
    private fun resetCommand() {
        commandState?.timeoutClock?.clear()
        closeStreams()

        // interrupt cmd thread
        commandThread?.interrupt()
        commandThread = null
    }

    /**
     * Opens the telnet socket and reads replies into commandState until the stream ends, the
     * thread is interrupted or a read fails.
     */
    private fun startPollThread() {
        pollThread = Thread {
            if(commandState == null) commandState = CommandState()
            var socket: Socket? = null;
            try {
                val ipAddress = host
                val port = 23
                val address = InetAddress.getByName(ipAddress)
                // A failed connect is swallowed by the IOException catch. isBusy then stays true,
                // and the runner's 5 s reply clock ends the command with Timeout.
                socket = Socket(address, port)

                inputStream = BufferedInputStream(socket.getInputStream())
                outputStream = PrintStream(socket.getOutputStream())
                // Replies longer than 128 bytes arrive over several reads and are joined in rxMsg.
                val buf = ByteArray(128)
                commandState?.rxMsg = ""

                // Exits on interrupt, on the end of the stream when the device closes the
                // connection, or on an IOException from a read once closeStreams closes the input;
                // the finally block then closes the socket.
                loop@ while (socket.isConnected) {
                    if (Thread.currentThread().isInterrupted)
                        break@loop
                    while (true) {
                        val len = inputStream!!.read(buf)
                        if (len < 0) break@loop
                        val curRxStr = String(buf, 0, len, Charset.forName("utf8"))
                        commandState?.rxMsg = commandState?.rxMsg + curRxStr
                        Log.d(tag, "buf1[${len}]: $curRxStr")

                        // A "#" in any chunk marks the shell prompt: the reply is trimmed, the
                        // echoed txMsg prefix and the prompt with what follows it are dropped, and
                        // isBusy is cleared so the next sendMessage is accepted.
                        if (curRxStr.contains("#")) { // end mark reached, remove echo cmd in message
                            val txMsg: String = commandState?.txMsg.toString()
                            // With txMsg "X" and raw text "X \r\nTRUE\r\n# ", trimming and
                            // removing the prefix give "TRUE\r\n#", and cutting at "#" and
                            // trimming leave "TRUE".
                            commandState?.rxMsg = commandState?.rxMsg?.trim()?.removePrefix(txMsg)?.trim()
                            commandState?.rxMsg = commandState?.rxMsg?.substringBefore("#")?.trim() // remove prompt char '#'
                            commandState?.isBusy = false
                        } else if (len > 0) {
                            // more data pending, keep reading
                            continue
                        }
                        if (commandState?.rxMsg?.length!! > 0) {
                            Log.d(tag, "======\nmsg: ${commandState?.rxMsg}\n======")
                        }
                        // Returns to the outer loop, which checks for an interrupt before reading
                        // again.
                        break
                    }
                }
            } catch (e: IOException) { //case eq. Socket(ipAddress, port)
            } finally{
                Log.d(tag, "Poll thread close")
                socket?.close()
                closeStreams()
            }
        }
        pollThread?.start()
    }

    /**
     * Returns false without sending while a reply is awaited. The runner checks isBusy itself
     * first and ignores the return value. The text goes out as the message, a space and a newline.
     */
    fun sendMessage(msg: String): Boolean {
        if(commandState?.isBusy == true ) // return if cmd is busy
            return false

        // prepare new msg to send
        commandState?.rxMsg = ""                    // 清除上一次結果訊息
        commandState?.txMsg = msg.trim()    // 預存當次的傳送指令訊息

        // Marked busy before the write, so the poll thread's next prompt ends this command even
        // when it arrives at once.
        commandState?.isBusy = true
        // send
        outputStream?.printf("%s \n",msg)
        outputStream?.flush()
        return true
    }

    /**
     * Runs the whole exchange on a new thread and reports once through the listener. A call made
     * while a command is running only gets TaskIsRunning.
     */
    fun startCommand(cmdId: CommandId, content:String?) {
        if(commandThread != null) {
            listener?.onTelnetMessage(ResultState.TaskIsRunning, cmdId, null)
            return
        }
        resultData = null
        commandState = CommandState()
        commandThread = Thread {
            // The current BSSID is compared with the cached one to decide whether the model must
            // be asked for again.
            val wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            Log.d(tag, "currBSSID: $bssid, modelName: $modelName")
            Log.d(tag, "WiFi - BSSID:" + wifiInfo.bssid)
            var connectionState = ResultState.MissionCompleted
            // Starts the 5-minute overall clock that every runner step checks.
            commandState!!.timeoutClock.setTimeoutMs(timeoutMs)
            // The poll thread connects asynchronously; the state stays busy until the device's
            // prompt on connect arrives, so no command is sent before outputStream exists.
            commandState!!.isBusy = true
            startPollThread()

            // project-specific model query
            if(
                (BuildConfig.FLAVOR == "uSpectrumX" ||
                    BuildConfig.FLAVOR == "uSpectrumPAR" ||
                    BuildConfig.FLAVOR == "uSpectrumMK")
            ) {
                // query the model again when model name or BSSID is unknown or the BSSID changed
                if(
                    modelName.isNullOrBlank() ||
                    bssid.isNullOrBlank() ||
                    wifiInfo.bssid != bssid ) {
                    // The Model command's reply lands in resultData, which the next lines parse.
                    connectionState = TimeoutCmdRunner(this).execute(CommandId.Model, null)
                    if(connectionState == ResultState.MissionCompleted) {
                        bssid = wifiInfo.bssid
                        // The reply is expected as "key=value"; text without "=" leaves the model
                        // unknown, so the default model code is used and the next command asks again.
                        modelName = resultData?.split('=')?.getOrNull(1)?.trim()
                        Log.d(tag, "get modelName: $modelName")
                    }
                }
            }
            // The requested command runs only when the model step succeeded or was not needed;
            // otherwise its state is reported.
            if(connectionState == ResultState.MissionCompleted) {
                connectionState = TimeoutCmdRunner(this).execute(cmdId, content)
            }

            // Closes the socket and clears commandThread before notifying, so the listener can
            // start the next command from its callback.
            resetCommand()
            listener?.onTelnetMessage(connectionState, cmdId, resultData)
        }
        commandThread?.start()
    }

    companion object
}
