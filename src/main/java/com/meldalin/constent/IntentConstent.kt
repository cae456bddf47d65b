/*
 * Extra names under which screens pass a phone number, an OTP, a message, and ride-request data
 * and results.
 */
package com.meldalin.constent

object IntentConstent {
    const val PHONE_NO = "phone_no"
    const val INTENT_OTP = "intent_otp"
    const val MSG = "msg"
    const val RIDE_REQUEST_RESULT_STATUS = "ride_request_result_status"
    const val RIDE_REQUEST_POJO = "ride_request_pojo"
    const val RIDE_TYPE = "ride_type"
}
