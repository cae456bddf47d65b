/*
 * Answer from Utils.CheckMultiplePermisions: granted only when every requested permission is held.
 */
package com.meldalin.utils

interface PermissionListner {
    fun OnPermissionGranted()
    fun OnPermsionDenied()
}
