/*
 * Dp conversion and runtime-permission helpers. CheckMultiplePermisions asks only for permissions
 * not yet held, through a headless PermissionFragment that receives the answer, removes itself and
 * tells the PermissionListner. showSettingsDialog offers the app's details page when permissions
 * were refused.
 */
package com.meldalin.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class Utils {

    fun convertDpToPixel(dp: Float, context: Context): Float {
        // Scales by the display density; for example, 8 dp on a density-2.0 screen gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    fun interface AlertDialogOnClick {
        fun onAlertDialog()
    }

    // Asks for the permissions through a headless fragment, which receives the answer
    class PermissionFragment : Fragment() {
        var listener: PermissionListner? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // The fragment is removed before reporting, so a listener that asks again starts with
            // a fresh fragment. State loss is allowed because the answer can arrive after the
            // activity has saved its state.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
            // An empty result, as from an interrupted request, counts as denied, and so does any
            // single refusal.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                listener?.OnPermissionGranted()
            else
                listener?.OnPermsionDenied()
        }
    }

    companion object {

        @JvmStatic
        fun CheckMultiplePermisions(activity: FragmentActivity, permissions: ArrayList<String>, listener: PermissionListner) {
            val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            // When nothing is missing, no fragment is added and the listener hears granted at
            // once.
            if (missing.isEmpty()) {
                listener.OnPermissionGranted()
                return
            }
            val fragment = PermissionFragment()
            fragment.listener = listener
            // commitNow attaches the fragment before requestPermissions, which needs an attached
            // fragment.
            activity.supportFragmentManager.beginTransaction().add(fragment, "permissions").commitNowAllowingStateLoss()
            // The request code is fixed at 1; the fragment's own callback does not look at it.
            fragment.requestPermissions(missing.toTypedArray(), 1)
        }

        // Offers the app's settings page (for result requestCode) where refused permissions can be granted
        @JvmStatic
        fun showSettingsDialog(activity: Activity, requestCode: Int, onClick: AlertDialogOnClick): AlertDialog {
            return AlertDialog.Builder(activity)
                .setTitle("Need Permissions")
                .setMessage("This app needs permissions to use this feature. You can grant them in app settings.")
                .setCancelable(false)
                .setPositiveButton("GOTO SETTINGS") { dialog, _ ->
                    dialog.dismiss()
                    // onClick runs on either button; on the positive one it runs before settings
                    // open.
                    onClick.onAlertDialog()
                    // Started for result so the activity's onActivityResult sees requestCode and
                    // can check again; HomeTest expects 1001.
                    activity.startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.packageName, null)), requestCode)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    onClick.onAlertDialog()
                }
                .show()
        }
    }
}
