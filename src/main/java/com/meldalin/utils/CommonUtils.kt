/*
 * Shows a modal alert whose only button closes the activity that asked for it.
 */
package com.meldalin.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class CommonUtils {
    fun showAlertMessage(activity: Activity, message: String) {


        val builder = AlertDialog.Builder(
            activity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        builder.setMessage(message)
        // Confirming the message closes the calling activity
        builder.setPositiveButton("Okay",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    activity.finish()
                }
            })
        val dialog = builder.create()
        // Because the dialog can't be cancelled, the back key or a tap outside won't close it, so
        // the button is the only way out.
        dialog.setCancelable(false)
        dialog.show()


    }
}
