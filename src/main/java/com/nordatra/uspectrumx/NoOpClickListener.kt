/*
 * Click listener whose handler ignores the click and does nothing.
 */
package com.nordatra.uspectrumx

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
