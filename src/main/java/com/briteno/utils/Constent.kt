/*
 * Keys and codes shared by the passcode screen and ride handling.
 */
package com.briteno.utils

object Constent {
    const val RIDE_ACCEPT = 1
    const val PIN_REQUEST_FOR = "pin_request_for"
    const val CHECK_PIN = "check_pin"
}
