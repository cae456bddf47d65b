/*
 * Keeps at most one indeterminate, non-cancelable progress dialog per instance: show replaces any
 * open one, and dismiss does nothing when none is open.
 */
package com.meldalin.utils

import android.app.Activity
import android.app.ProgressDialog

class MyProgressBar(val activity: Activity) {
    private var dialog: ProgressDialog? = null

    fun show(msg: String) {
        dialog?.dismiss()
        dialog = ProgressDialog.show(activity, null, msg, true, false)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
