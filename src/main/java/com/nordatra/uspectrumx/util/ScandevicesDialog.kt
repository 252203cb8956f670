/*
 * Runs a device picker dialog that gathers nearby Bluetooth devices from discovery and open meter
 * access points from a Wi-Fi scan, then binds the chosen one. onCreateView builds the views,
 * starts Bluetooth discovery and a watcher thread, registers the Wi-Fi receiver and starts a scan.
 * Each receiver appends to `devices` on its own thread and posts the matching row to the adapter
 * through `handler`, so the two lists stay in the same order. Bind sends Bluetooth entries to an
 * RFCOMM connect thread, or to an MKINFO request, and sends Wi-Fi entries to a network
 * configuration. Exit clears the saved address, and onDestroy stops discovery and unregisters both
 * receivers.
 */
package com.nordatra.uspectrumx.util

import android.app.DialogFragment
import android.app.FragmentManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.MeasureConfig
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.bluetooth.BluetoothController
import com.nordatra.uspectrumx.bluetooth.RequestType
import com.nordatra.uspectrumx.screen.module.DeviceConfig
import com.nordatra.uspectrumx.screen.module.DialogManager

import java.io.IOException
import java.util.UUID

/**
 * Lists nearby Bluetooth devices whose names match the model and NordaTra open Wi-Fi access points,
 * then binds the one the user picks. `devices` and `deviceAdapter` are filled in the same order,
 * so a list position is also an index into `devices`.
 */
class ScandevicesDialog : DialogFragment() {

    /**
     * Holds both kinds of entry: for Bluetooth `deviceinfo` is the MAC address and for Wi-Fi it is
     * the BSSID, and both receivers' duplicate checks compare against `deviceinfo`.
     */
    val devices = ArrayList<AvailableDevice>()
    /**
     * RFCOMM service UUID passed to whichever socket factory connectBluetooth picks.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Set by connectBluetooth before its worker thread starts; the thread reads it to create the
     * socket and to save the address and name.
     */
    private lateinit var device: BluetoothDevice
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var wifiManager: WifiManager
    /**
     * Assigned only on the connect thread. On success it is handed to btService, and on connect
     * failure it is closed.
     */
    private lateinit var socket: BluetoothSocket
    private var scanThread: Thread? = null
    /**
     * Set true when the watcher thread starts and false in onDestroy, so the watcher posts the
     * finished title only if the fragment has not been destroyed by then.
     */
    private var scanning = false
    /**
     * Stays -1 until a row is clicked, and ConnectClickListener ignores Bind while it is -1.
     */
    private var selectedIndex = -1
    /**
     * Root view returned from onCreateView. contentView (the device list layout) and then the
     * button bar are added to it as children.
     */
    private var titleView: View? = null
    private var contentView: View? = null
    private lateinit var titleText: TextView
    private lateinit var selectedDevice: AvailableDevice
    /**
     * Reset in onCreateView and overwritten by each Wi-Fi scan broadcast's EXTRA_RESULTS_UPDATED
     * flag.
     */
    private var resultsUpdated=false;
    /**
     * Must be set with setAppContext before the dialog creates its view: onCreateView dereferences
     * it with !! for the adapter, and a null value makes the WifiManager cast throw.
     */
    private var context: Context? = null

    /**
     * This field is shared by the receivers and the connect thread. Each writer assigns it and
     * posts it right away; the scan watcher thread posts its own runnable instead.
     */
    lateinit var runnable: Runnable
    /**
     * The no-argument constructor binds it to the Looper of the thread that builds the fragment.
     * Runnables posted from the receivers and worker threads run there, and that is where the
     * adapter and title are changed.
     */
    private val handler = Handler()

    val TAG = ScandevicesDialog::class.java.simpleName

    /**
     * Rows are strings built in the receivers and are added only inside runnables posted to
     * `handler`.
     */
    private lateinit var deviceAdapter: ArrayAdapter<String>

    /**
     * `devicetype` is "BT" or "WIFI" and decides the branch in ConnectClickListener. `dBm` holds
     * the discovery RSSI for Bluetooth entries and 0 for Wi-Fi entries.
     */
    data class AvailableDevice(
        var devicename: String,
        var deviceinfo: String,
        var devicetype: String,
        var connectionstate: String,
        var dBm: Int
    )

    /**
     * Returns the dialog itself so the call can be chained when the dialog is built.
     */
    fun setAppContext(context: Context): ScandevicesDialog {
        this.context = context
        return this
    }

    val appContext: Context?
        get() = context

    /**
     * Single-choice mode keeps the picked row checked. A click only records its position, and
     * binding waits for the Bind button.
     */
    private fun setupListView(listView: ListView) {
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = deviceAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem = deviceAdapter.getItem(position) as String
                selectedIndex = position
                Log.d(TAG, "selectdevice :$selectedItem")
            }
        }
        val pairedDevices = bluetoothAdapter!!.bondedDevices
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup Variables
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        resultsUpdated= false
        scanning =false
         // Starts from an empty backing list, so each receiver's add() call appends one row at the
         // end.
         deviceAdapter = ArrayAdapter<String>(context!!, R.layout.list_item_single_choice, ArrayList<String>())
        deviceAdapter.clear()
        // Setup Dialog Properties
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawableResource(R.color.transparent)
        // Touching outside the dialog does not close it, so the Bind and Exit buttons are the way
        // to leave.
        dialog!!.setCanceledOnTouchOutside(false)

        // Setup Views
        var view: View? = inflater.inflate(R.layout.dialog_device_list, container, false)
        setContentView(view!!)
        view = inflater.inflate(R.layout.dialog_title_simple, container, false)
        setTitleView(view!!)
        view = inflater.inflate(R.layout.dialog_bottom_two, container, false)
        (titleView as LinearLayout).addView(contentView)
        (titleView as LinearLayout).addView(view)

        titleText = titleView!!.findViewById(R.id.txt_title)
        titleText.text = getString(R.string.DeviceScanningStart)
        // `dialog_button_one` becomes Bind and `dialog_button_two` becomes Exit.
        val connectbtn = view!!.findViewById<Button>(R.id.dialog_button_one)
        val cancelbtn = view.findViewById<Button>(R.id.dialog_button_two)
        val listView = contentView!!.findViewById<ListView>(R.id.list_device)
        cancelbtn.text = context?.getString(R.string.HLTip_Button_Exit)
        connectbtn.setOnClickListener(ConnectClickListener())
        connectbtn.text = context?.getString(R.string.HLTip_Button_Bind)
        cancelbtn.setOnClickListener(CancelClickListener())

        setupListView(listView);
        // The watcher starts after discovery is requested, so its half-second wait follows the
        // request. When Bluetooth is off there is no discovery to wait on, and the watcher marks
        // scanning finished right after that wait.
        startDiscovery()
        startScanThread()
        // The Wi-Fi scan's results arrive through wifiScanReceiver, which lists the meter's access points.
        context?.registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        wifiManager.startScan()




        return titleView
    }
    /**
     * Clearing `scanning` stops a later finished-title post. The watcher thread is only dropped,
     * not interrupted, and it ends once discovery stops.
     */
    override fun onDestroy() {
          super.onDestroy()
           scanning = false
            scanThread = null
            deviceAdapter.clear()
            devices.clear()
            if (bluetoothAdapter.isDiscovering)
            {
                val tester = bluetoothAdapter.cancelDiscovery()
                Log.d(TAG, "onDestroy,tester :$tester")
            }
        // `unregisterReceiver` throws IllegalArgumentException when the receiver was never
        // registered. That happens when Bluetooth was disabled in `startDiscovery`.
        try {
            context?.unregisterReceiver(wifiScanReceiver)
            context?.unregisterReceiver(btReceiver)
        } catch (ex: IllegalArgumentException) {
        }

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Only forwards to the base class.
     */
    override fun show(manager: FragmentManager, tag: String)
    {
        super.show(manager, tag)
    }

    private fun setContentView(view: View)
    {
        contentView = view
    }

    private fun setTitleView(view: View) {
            titleView = view
    }

    /**
     * Looks up the remote device by MAC on the calling thread. Socket creation, connection and
     * saving the config run on a new thread, so the blocking connect() runs off the caller's
     * thread.
     */
    private fun connectBluetooth(address: String) {

        device = bluetoothAdapter!!.getRemoteDevice(address)

        val connectThread: Thread = object : Thread() {

            override fun run() {

                    // The app's MainActivity, also when DeviceControlActivity hosts the dialog.
                    val context = BluetoothController.shared.activity!!

                    // Assigned inside the UI-thread block, so the failure runnables can dismiss it
                    // only if that block has already run.
                    var dialog: ThreeButtonDialog? = null
                    activity?.runOnUiThread {
                        dialog =  DialogManager.showProgress(
                            context,
                            "Connecting",
                            "Connecting Device...", false
                        )
                        dialog?.show()
                    }
                    // The scan dialog is dismissed from the worker thread right after the
                    // "Connecting" dialog is queued on the UI thread, unless Bind's own dismiss has
                    // already removed it.
                    this@ScandevicesDialog.dialog?.dismiss()
                try{
                    // On devices whose manufacturer string contains the checked name the secure
                    // RFCOMM factory is used; all other devices get the insecure one.
                    val manufacturer = Build.MANUFACTURER
                    if(manufacturer.contains("Xiaomi")){
                        socket = device!!.createRfcommSocketToServiceRecord(sppUuid)
                    }
                    else{
                        socket = device!!.createInsecureRfcommSocketToServiceRecord(sppUuid)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    handler.post { dialog?.dismiss(); Toast.makeText(appContext, "mmSocket failed", Toast.LENGTH_SHORT).show() }
                    return
                }

                // Discovery is stopped before connect(), because a running discovery competes with
                // the connection attempt.
                if (bluetoothAdapter!!.isDiscovering) {
                    bluetoothAdapter!!.cancelDiscovery()
                }

                try {
                    socket.connect()
                } catch (connectException: IOException) {
                    connectException.printStackTrace()
                    try {
                        socket.close()
                    } catch (closeException: IOException) {
                        closeException.printStackTrace()
                    }

                    // The failure message is shown on the handler's thread, and this worker thread
                    // ends without saving any config.
                    var message = connectException.message
                    runnable = Runnable { dialog?.dismiss(); Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
                    handler.post(runnable)
                    return
                }
                while (!socket.isConnected) {
                }
                // On success the socket and device go to the activity's btService, Bluetooth
                // becomes the measure connection type, and type, address and name are saved before
                // MKINFO is requested.
                context.btService.setSocket(socket)
                context.btService.setDevice(device)
                MeasureConfig.connectionType = MeasureConfig.ConnectionType.BT

                context.userConfig.setValue(DeviceConfig.ConfigKey.ConnectDeviceType, "Bluetooth")
                context.userConfig.setValue(DeviceConfig.ConfigKey.ConnectDeviceAddress, device.address)
                context.userConfig.setValue(DeviceConfig.ConfigKey.ConnectDeviceName, device.name)
                context.userConfig.saveConfig()

                // MKINFO is requested for the same MAC address that was just saved.
                context.btService.requestCommand(RequestType.MKINFO, device.address)
            }
        }

        connectThread.start()
    }

    /**
     * If the phone is already on the chosen BSSID, this only closes the dialog and reports it.
     * Otherwise it builds an open-network configuration for that SSID and BSSID, adds it and
     * enables it.
     */
    private fun connectWifi(ssid: String, bssid: String) {
        // From now on the measure button measures over the meter's Wi-Fi.
        MeasureConfig.connectionType = MeasureConfig.ConnectionType.WIFI

        var wifiInfo = wifiManager.connectionInfo
        if (wifiInfo.bssid == bssid)
        {
            dialog!!.dismiss()
            Toast.makeText(context, "Device is Connected", Toast.LENGTH_SHORT).show()
        }
        else
        {
            wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val config = WifiConfiguration()
            // A quoted SSID is read as text; an unquoted one is taken for hex digits.
            config.SSID = "\"" + ssid + "\""
            config.BSSID = bssid
            // Bit 0 of allowedKeyManagement is WifiConfiguration.KeyMgmt.NONE, which suits the
            // open `[ESS]` networks the scan lists.
            config.allowedKeyManagement.set(0)

            wifiManager.disconnect()

            var networkId = wifiManager.addNetwork(config)
            networkId = wifiManager.addNetwork(config)
            wifiManager.disconnect()

            // The `true` argument asks the system to disable other networks so this one is chosen,
            // and reconnect() then starts the association.
            wifiManager.enableNetwork(networkId, true)
            wifiManager.reconnect()

            // The dialog closes as soon as the request is issued. The outcome of the association
            // is not awaited here.
            dialog!!.dismiss()
        }



    }

    /**
     * Registered for ACTION_FOUND only. Each found device is logged, filtered by name, checked
     * against existing entries by MAC, and added to `devices` and then to the adapter.
     */
    private val btReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Short.MIN_VALUE is the fallback when the broadcast carries no RSSI, and it then
                // appears as the row's dBm.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                Log.d(TAG, "Received Name:" + device.name)
                Log.d(TAG, "MAC:" + device.address)
                Log.d(TAG, "Received Name:" + device.name)
                Log.d(TAG, "RSSI: $rssi dBm")
                Log.d(TAG, "Received Name:" + device.name)
                Log.d(TAG, "bondState: " + device.bondState)

                // When appName equals the generic name checked here, every named device passes.
                // Otherwise the device name must contain appName, so appName "X" matches "X-200"
                // but not "Y-200".
                fun isMatch(devname: String): Boolean {
                    if (device == null) {
                        return false
                    }
                    return if (MeasureConfig.appName == "uSpectrum") {
                        true
                    } else {
                        devname.contains(MeasureConfig.appName)
                    }
                }

                    // Devices with a null name are skipped before matching.
                    if (device.name != null && isMatch(device.name)) {
                        var isListed = false
                        for (listed in devices) {
                            if (device.address == listed.deviceinfo) {
                                isListed = true
                                break
                            }
                        }
                        if (isListed == false) {
                            // Only BOND_NONE and BOND_BONDED are listed. A device that is
                            // BOND_BONDING returns before anything is added, so a later
                            // ACTION_FOUND for it can still list it.
                            if (device.bondState == BluetoothDevice.BOND_NONE) {
                                devices.add(
                                    AvailableDevice(
                                        device.name,
                                        device.address,
                                        "BT",
                                        "Not Paired",
                                        rssi.toInt()
                                    )
                                )

                                // `devices` is appended right away, while the row is added later
                                // on the handler's thread. Posts from one handler run in order, so
                                // the adapter positions still match the `devices` indices.
                                runnable = Runnable {
                                    deviceAdapter.add(device.name + " : " + device.address + "\n" +
                                            "Not Paired" + "    RSSI: " + rssi + " dBm")
                                    deviceAdapter.notifyDataSetChanged()
                                }

                            }
                            else if (device.bondState == BluetoothDevice.BOND_BONDED) {
                                devices.add(
                                    AvailableDevice(
                                        device.name,
                                        device.address,
                                        "BT",
                                        "Paired",
                                        rssi.toInt()
                                    )
                                )

                                runnable = Runnable {
                                    deviceAdapter.add(device.name + " : " + device.address + "\n" + "Paired" + "    RSSI: "+ rssi + " dBm")
                                    deviceAdapter.notifyDataSetChanged()
                                }
                            }
                            else{
                                return
                            }

                            handler.post(runnable)
                        }
                    }

            }
        }
    }

    /**
     * When Bluetooth is disabled the receiver is not registered and discovery is not started, so
     * only the Wi-Fi scan can fill the list.
     */
    private fun startDiscovery() {
        if (bluetoothAdapter!!.isDiscovering) {
            bluetoothAdapter!!.cancelDiscovery()
        }
        if (bluetoothAdapter!!.isEnabled) {
            // A discovery already running was cancelled above, so this showing starts its own.
            context?.registerReceiver(btReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            bluetoothAdapter!!.startDiscovery()
        }

    }

    /**
     * Sleeps 500 ms so discovery can report isDiscovering, then spins until discovery stops or
     * Bind interrupts the thread. If `scanning` is still set, it then posts the finished title.
     */
    private fun startScanThread() {
        scanning = true
        scanThread = Thread(Runnable {
            Thread.sleep(500)
            while (bluetoothAdapter!!.isDiscovering) {
                if (Thread.currentThread().isInterrupted) {
                    break
                }
                Log.d(TAG, "scanning...\n")
            }
            if (scanning) {
                handler.post(Runnable {
                    titleText = titleView!!.findViewById(R.id.txt_title)
                    titleText.text = getString(R.string.DeviceScannFinished)

                })
            }
        })
        scanThread?.start()
    }

    /**
     * Broadcasts whose results were not updated are ignored, so results left from an earlier scan
     * are not listed.
     */
    private val wifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            if (resultsUpdated)
            {
                val scanResults = wifiManager.scanResults
                if(scanResults != null){
                    for (result in scanResults){
                        // Only NordaTra SSIDs whose capabilities are exactly `[ESS]` are listed,
                        // which means open networks without WPA or WEP.
                        if (result.SSID.contains("NordaTra") && result.capabilities == "[ESS]"){
                            val bssid = result.BSSID
                            Log.d(TAG, "SSID:" + result.SSID)
                            var isListed = false
                            // This loop does not break on a match, but the outcome is the same as
                            // in the Bluetooth check.
                            for (listed in devices) {
                                if (bssid == listed.deviceinfo) {
                                    isListed = true
                                }
                            }
                            if (isListed == false) {
                                // dBm is stored as 0 because the scan's signal level is not kept.
                                devices.add(AvailableDevice(result.SSID, result.BSSID, "WIFI", "Not Connected", 0))
                                runnable = Runnable {
                                    deviceAdapter.add(result.SSID + " : " + result.BSSID.toString() + "\n" +
                                            "Not Connected" + "    WIFI AP")
                                    deviceAdapter.notifyDataSetChanged()
                                }

                                handler.post(runnable)
                            }
                        }
                    }
                }
            }
        }
    }

    private val wifiConnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Wi-Fi entries go to connectWifi. For Bluetooth entries the watcher is interrupted, and the
     * branch depends on the current connection type. After a Wi-Fi connection, a new RFCOMM link
     * is opened. Otherwise the dialog closes and MKINFO is sent through btService to the chosen
     * MAC without opening a socket here.
     */
    private inner class ConnectClickListener :View.OnClickListener {
        override fun onClick(view: View?) {
            if (selectedIndex != -1) {
                selectedDevice = devices[selectedIndex]
                if (selectedDevice.devicetype.contains("WIFI")) {
                    connectWifi(selectedDevice.devicename, selectedDevice.deviceinfo)
                } else if (selectedDevice.devicetype.contains("BT")) {
                    var context = BluetoothController.shared.activity!!
                    if (scanThread!!.isAlive) {
                        scanThread!!.interrupt()
                    }
                    if (MeasureConfig.connectionType == MeasureConfig.ConnectionType.WIFI) {
                        connectBluetooth(selectedDevice.deviceinfo)
                        dialog!!.dismiss()
                    } else {
                        dialog!!.dismiss()
                        context.btService.requestCommand(RequestType.MKINFO, selectedDevice.deviceinfo)
                    }
                }
            }
        }
    }

    /**
     * Exit saves the literal string "null" as the device address, then resets and refreshes
     * scnBase's device info before closing the dialog.
     */
    private inner class CancelClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            var context = BluetoothController.shared.activity!!
            context.userConfig.setValue(DeviceConfig.ConfigKey.ConnectDeviceAddress, "null")
            context.userConfig.saveConfig()
            context.scnBase.resetDeviceInfo()
            context.scnBase.refresh()
            dialog!!.dismiss()
        }
    }




}
