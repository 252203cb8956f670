/*
 * Builds and shows the app's ThreeButtonDialog variants: plain messages, a device-scan prompt, a
 * device status summary and a progress spinner. Every show method first dismisses whatever dialog
 * the shared companion field holds, then creates a new one, stores it there and returns it, so
 * only the latest dialog is tracked. Button handlers read that shared field at click time rather
 * than the instance they were attached to. Several handlers cast the passed activity to
 * MainActivity and act on its Bluetooth service or base screen.
 */
package com.nordatra.uspectrumx.screen.module

import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.ios.ui.ThreeButtonDialog.ButtonClickListener
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.util.ScandevicesDialog
import com.nordatra.uspectrumx.util.UiUtils

open class DialogManager {
    companion object {
        /**
         * Shared by all show methods; it holds the most recently created dialog, or null before
         * the first call.
         */
        var dialog: ThreeButtonDialog? = null

        fun showMessage(
            activity: AppCompatActivity,
            title: String,
            message: String
        ): ThreeButtonDialog? {
            // Delegates with a null listener, so the button only dismisses the dialog.
            return showMessageWithListener(activity, title, message, null)
        }

        fun showMessageWithContext(
            activity: AppCompatActivity,
            title: String,
            message: String,
            context: Context,
            fragmentManager: FragmentManager
        ): ThreeButtonDialog? {
            if (dialog != null) {
                dialog?.dismiss()
            }
            dialog = ThreeButtonDialog(activity)
            dialog!!.setTitle(title)
            dialog!!.setMessage(message)
            dialog!!.setBlurEnabled(true)
            dialog!!.setNegativeButton("Cancel", object : ButtonClickListener {
                override fun onClick(view: View) {
                    dialog?.dismiss()
                }
            })
            // Confirm path: it drops any open Bluetooth socket before opening the device list,
            // then shows ScandevicesDialog under the tag "DeviceList" using the supplied context
            // and fragment manager.
            dialog!!.setPositiveButton("", object : ButtonClickListener {
                override fun onClick(view: View) {
                    (activity as MainActivity).let {
                        if (it.btService.mSocket != null) {
                            it.btService.disconnect()
                        }
                    }
                    val df = ScandevicesDialog()
                    df.setAppContext(context)
                    df.show(fragmentManager, "DeviceList")

                    dialog?.dismiss()
                }
            })
            dialog?.show()
            return dialog
        }

        fun showMessageWithListener(
            activity: AppCompatActivity,
            title: String,
            message: String,
            onClickListener: ButtonClickListener?
        ): ThreeButtonDialog? {
            if (dialog != null) {
                dialog?.dismiss()
            }
            dialog = ThreeButtonDialog(activity)
            dialog!!.setTitle(title)
            dialog!!.setMessage(message)
            dialog!!.setNeutralButton("", object : ButtonClickListener {
                override fun onClick(view: View) {
                    // Dismisses before calling the optional listener, so the listener runs with
                    // the dialog already closed.
                    dialog?.dismiss()

                    onClickListener?.onClick(view)
                }
            })
            dialog?.show()
            return dialog
        }

        fun showDeviceStatus(
            activity: AppCompatActivity,
            message_model: String,
            message_hwvr: String,
            message_fwvr: String,
            message_opvr: String
        ): ThreeButtonDialog? {
            if (dialog != null) {
                dialog?.dismiss()
            }

            // Each version part goes through toInt, which drops leading zeros, so "01.05" shows as
            // "1.5". A non-numeric part throws NumberFormatException, and fewer parts than are
            // read (two for hardware, four for firmware) throw IndexOutOfBoundsException.
            var hw_main_vr = message_hwvr.split(*charArrayOf('.'))[0].toInt()
            var hw_sub_vr = message_hwvr.split(*charArrayOf('.'))[1].toInt()

            var fw_main_vr =  message_fwvr.split(*charArrayOf('.'))[0].toInt()
            var fw_sub_vr =  message_fwvr.split(*charArrayOf('.'))[1].toInt()
            var fw_sub_vr2 =  message_fwvr.split(*charArrayOf('.'))[2].toInt()
            // the fourth part is shown as text with its "0" characters removed
            var fw_sub_vr3 =  message_fwvr.replace("0", "").split(*charArrayOf('.'))[3]

            dialog = ThreeButtonDialog(activity)
            dialog!!.setTitle("Device Status")
            dialog!!.setMessage(
                "Device Model: " + message_model + "\n" +
                "HW Version: " + hw_main_vr + "." + hw_sub_vr + "\n" +
                "FW Version: " + fw_main_vr + "." + fw_sub_vr + "." + fw_sub_vr2 + "."  + fw_sub_vr3 + "\n" +
                "OP Version: " + message_opvr
            )
            dialog!!.setCardColor(Color.WHITE)
            dialog!!.setBlurEnabled(true)
            // Closing the status dialog re-runs the base screen's viewWillAppear and viewDidAppear
            // so it refreshes, then dismisses the dialog.
            dialog?.setNeutralButton("", object : ButtonClickListener {
                override fun onClick(view: View) {
                    val activity = activity as MainActivity
                    activity.scnBase.viewWillAppear()
                    activity.scnBase.viewDidAppear()
                    dialog?.dismiss()
                }
            })
            dialog?.show()
            return dialog
        }

        fun showProgress(
            activity: AppCompatActivity,
            title: String,
            message: String,
            isCancelable: Boolean
        ): ThreeButtonDialog? {
            if (dialog != null) dialog?.dismiss()
            dialog = ThreeButtonDialog(activity)
            dialog!!.setTitle(title)
            dialog!!.setMessage(message)
            // Set in both cases; isCancelable only decides whether a Cancel button is added, and
            // the else branch repeats the non-cancelable setting and also blocks outside touches.
            dialog!!.setCancelable(false)
            // A semi-transparent black card with white title and message text.
            dialog!!.setCardColor(Color.parseColor("#aa000000"))
            dialog!!.setTitleColor(Color.WHITE)
            dialog!!.setMessageColor(Color.WHITE)
            dialog!!.setBlurEnabled(true)


            if (isCancelable) dialog?.setNeutralButton(
                "Cancel",
                object : ButtonClickListener {
                    override fun onClick(view: View) {
                        val activity = activity as MainActivity
                        // The toast and the Bluetooth reset happen only when processChecker is
                        // set; the dialog is dismissed either way.
                        if (activity.btService.processChecker) {
                            Toast.makeText(activity, "Process Canceled", Toast.LENGTH_SHORT).show()
                            activity.btService.resetState()
                        }
                        dialog?.dismiss()
                    }
                }) else {
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)
            }

            val container = RelativeLayout(activity)
            val progressBar =
                ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
            progressBar.progress = 0
            progressBar.isIndeterminate = true
            // -1 is the ARGB int for opaque white, so MULTIPLY leaves the spinner drawable's own
            // colours unchanged.
            progressBar.indeterminateDrawable.setColorFilter(
                -1,
                PorterDuff.Mode.MULTIPLY
            )
            // A 40 dp square converted to pixels for this activity, centred in the container that
            // becomes the dialog's custom view.
            val size = UiUtils.converter.dpToPx(activity, 40)
            val params = RelativeLayout.LayoutParams(size, size)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            container.addView(progressBar, params)
            dialog?.setCustomView(container)
            dialog?.show()
            return dialog
        }
    }
}
