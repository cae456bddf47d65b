/*
 * Builds non-cancelable alert dialogs on one activity: a plain notice, a sign-out that wipes
 * preferences and restarts at LoginActivity, and a notice whose OK starts a given intent and
 * closes the task's activities.
 */
package com.meldalin.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.briteno.superclass.BaseActivity
import com.meldalin.ui.activity.LoginActivity

class MyAlert(val activity: Activity) {

    fun show(title: String, msg: String) {
        // A null listener lets OK just dismiss the dialog.
        build(title, msg).setPositiveButton("OK", null).show()
    }

    // Signs the user out: the stored session is cleared and the app goes back to LoginActivity
    fun logOut(title: String, msg: String) {
        build(title, msg).setPositiveButton("OK") { _, _ ->
            activity.getSharedPreferences(BaseActivity.SF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            // finishAffinity also closes the activities below this one in the task, so back cannot
            // return to them.
            activity.finishAffinity()
        }.show()
    }

    fun showFinshAll(title: String, msg: String, intent: Intent) {
        build(title, msg).setPositiveButton("OK") { _, _ ->
            activity.startActivity(intent)
            activity.finishAffinity()
        }.show()
    }

    private fun build(title: String, msg: String): AlertDialog.Builder {
        // Because setCancelable is false, the buttons are the only way out.
        return AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(title).setMessage(msg).setCancelable(false)
    }
}
