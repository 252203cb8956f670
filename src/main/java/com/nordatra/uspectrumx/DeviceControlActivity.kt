/*
 * Screen for driving a Bluetooth device through the controller taken from
 * BluetoothController.shared. onCreate gets the controller, checks that an adapter exists and is
 * enabled, asks for location, storage and Bluetooth permissions on Android 6.0 and later, and then
 * builds the views. The buttons open a device-scan dialog, reset the controller, or send MEASURE,
 * STATUS or MKINFO requests to the controller's current device address. A background thread
 * started at the end of initViews reads the controller's name, address and socket and posts them
 * to the labels through mhandler. onDestroy stops that thread and resets the same controller.
 */
package com.nordatra.uspectrumx

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.bluetooth.BluetoothController
import com.nordatra.uspectrumx.bluetooth.RequestType
import com.nordatra.uspectrumx.screen.module.DialogManager
import com.nordatra.uspectrumx.util.ScandevicesDialog

class DeviceControlActivity : AppCompatActivity() {
    /**
     * Passed to requestPermissions so that a permission result can be matched to this request.
     */
    private val permissionRequestCode: Int = 1
    /**
     * Assigned first in onCreate, before any early return, so onDestroy can call resetState even
     * when view setup was skipped.
     */
    lateinit var mbtService: BluetoothController
    /**
     * Created in onCreate on the main thread, so runnables posted to it from the poll thread run
     * on the main looper.
     */
    lateinit var mhandler: Handler
    /**
     * These labels stay null until initViews finds them, and the poll updates write to them
     * through safe calls.
     */
    private var deviceNameView : TextView? = null
    private var macView : TextView? = null
    private var connectStatusView : TextView? = null
    /**
     * Holds the controller's socket as last copied by the poll runnable; it is only used to pick
     * the status label.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Kept so onDestroy can interrupt the thread; it stays null when onCreate returned early.
     */
    private var statusPoll: StatusPollThread? = null

    /**
     * Needs mbtService and mhandler already assigned, because the listeners and the poll thread
     * read them.
     */
    private fun initViews() {
        setContentView(R.layout.device_control_page)
        // Each lookup throws if device_control_page holds a different view type under that id.
        val scan: Button = findViewById(R.id.scan_button)
        val disconnect: Button = findViewById(R.id.disconnect_button)
        val connect: Button = findViewById(R.id.connect_button)
        val measure: Button = findViewById(R.id.measure_cmd)
        val status: Button = findViewById(R.id.device_status_cmd)
        val info: Button = findViewById(R.id.device_info_cmd)
        val test: Button = findViewById(R.id.driver_test_cmd)
        deviceNameView = findViewById(R.id.device_name)
        macView = findViewById(R.id.device_mac)
        connectStatusView = findViewById(R.id.device_connect_status)

        disconnect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The labels show the controller's state after the reset only on the poll's next
                // tick, up to about a second later.
                mbtService.resetState();
            }
        })

        scan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is given the application context and is shown through the framework
                // fragment manager under the tag "DeviceList".
                val dialog: ScandevicesDialog = ScandevicesDialog()
                dialog.setAppContext(applicationContext)
                dialog.show(getFragmentManager(),"DeviceList")
            }
        })

        measure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The address is read at click time, so a device chosen after the screen opened is
                // the one used.
                mbtService.requestCommand(RequestType.MEASURE, mbtService.mDeviceAddress)
            }
        })

        // The connect button gets a listener that ignores clicks.
        connect.setOnClickListener(NoOpClickListener)

        status.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mbtService.requestCommand(RequestType.STATUS, mbtService.mDeviceAddress)
            }
        })

        info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mbtService.requestCommand(RequestType.MKINFO, mbtService.mDeviceAddress)
            }
        })

        test.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@DeviceControlActivity)
                builder.setTitle("Set Test Loop Times")
                val input = EditText(this@DeviceControlActivity)
                // Plain text input type, so the keyboard does not limit entry to digits.
                input.inputType = InputType.TYPE_CLASS_TEXT
                builder.setView(input)
                builder.setNegativeButton("Cancel", CancelClickListener)

                builder.show()
            }
        })

        // Started last, after the label views are found, so the first posted update has views to
        // write to.
        val poll = StatusPollThread()
        poll.start()
        statusPoll = poll
    }

    private fun requestAppPermissions() {
        // Runtime permissions exist only from API 23; below that nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH),permissionRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mbtService = BluetoothController.shared

        // Null when the device has no Bluetooth hardware.
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        mhandler = Handler()

        // check if BT is supported by the host system
        if (mBluetoothAdapter == null) {
            // onCreate runs on the main thread, so runOnUiThread runs this immediately.
            runOnUiThread(object : Runnable {

                override fun run() {
                    DialogManager.showMessage(this@DeviceControlActivity,"ERROR","Bluetooth is not supported.")
                }
            })
            // Skips the permission check and initViews, so no buttons are wired, no poll thread
            // starts, and statusPoll stays null.
            return
        } else {
            // Asks the system to enable Bluetooth without waiting for the answer; setup continues
            // at once.
            if (!mBluetoothAdapter.isEnabled) {
                val enableBTIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBTIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(enableBTIntent)
            }

        }

        // If any one of the five is missing, all five are requested together. initViews runs right
        // after without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)) {
            requestAppPermissions()
        }
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the interrupt arrives while the thread is not sleeping, the flag stays set and its
        // next sleep throws at once, so the loop still ends within one pass.
        statusPoll?.interrupt()
        mbtService.resetState();
    }

    /**
     * Runs off the UI thread until onDestroy interrupts it. Label changes are posted to mhandler
     * because views may only be touched on the main thread.
     */
    inner class StatusPollThread : Thread() {
        override fun run() {
            super.run()
            // refresh the device labels once per second
            while (true) {
                mbtService.mDeviceName
                // The runnable reads the controller's fields when the main thread runs it, not
                // when it is posted.
                mhandler.post(
                    object : Runnable {
                        override fun run() {
                            deviceNameView?.text = mbtService.mDeviceName
                            macView?.text = mbtService.mDeviceAddress
                            socket = mbtService.mSocket
                            // The label depends only on whether the controller holds a socket at
                            // all.
                            if (socket != null) {
                                connectStatusView?.text = "Connected"
                            } else {
                                connectStatusView?.text = "Disconnected"
                            }
                        }
                    }
                )
                // The interrupt from onDestroy is the only way out of the loop; catching it
                // returns and ends the thread.
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }


}
