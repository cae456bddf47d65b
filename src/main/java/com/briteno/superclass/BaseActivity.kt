/*
 * Base activity for the app's screens: it reads and writes strings in the private preferences file
 * named by SF_NAME and shows snackbars whose background color and duration mark error, neutral,
 * success or lasting socket-error messages. The isFullScreen flag is only stored here.
 */
package com.briteno.superclass

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

open class BaseActivity(val isFullScreen: Boolean) : AppCompatActivity() {

    fun SaveStringInSF(key: String, value: String) {
        getSharedPreferences(SF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getStringFromSF(key: String): String {
        // A missing key reads as the "" default, so callers always get a non-null string.
        return getSharedPreferences(SF_NAME, Context.MODE_PRIVATE).getString(key, "")!!
    }

    fun showErrorSnackBar(view: View, message: String) = snackbar(view, message, Color.RED, Snackbar.LENGTH_LONG)

    fun showSnackbar(view: View, message: String) = snackbar(view, message, Color.DKGRAY, Snackbar.LENGTH_LONG)

    fun showSnackbarSuccess(view: View, message: String) = snackbar(view, message, Color.rgb(0, 150, 0), Snackbar.LENGTH_SHORT)

    fun showSocketErrorSnackBar(view: View, message: String) = snackbar(view, message, Color.RED, Snackbar.LENGTH_INDEFINITE)

    /**
     * The snackbar's whole background is replaced with the plain color, and the duration decides
     * how long it stays: LENGTH_INDEFINITE stays until it is dismissed or replaced.
     */
    private fun snackbar(view: View, message: String, color: Int, duration: Int) {
        val snackbar = Snackbar.make(view, message, duration)
        snackbar.view.setBackgroundColor(color)
        snackbar.show()
    }

    companion object {
        /**
         * MyAlert.logOut clears this same file on sign-out.
         */
        const val SF_NAME = "meldalin"
    }
}
