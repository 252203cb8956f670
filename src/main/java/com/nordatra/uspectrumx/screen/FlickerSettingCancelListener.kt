/*
 * Dismisses whichever dialog DialogManager currently holds, if any, when the button it is attached
 * to is clicked.
 */
package com.nordatra.uspectrumx.screen

import android.view.View
import com.nordatra.ios.ui.ThreeButtonDialog
import com.nordatra.uspectrumx.screen.module.DialogManager

internal object FlickerSettingCancelListener:ThreeButtonDialog.ButtonClickListener {
    override fun onClick(view: View) {
        DialogManager.dialog?.dismiss()
    }
}
