/*
 * Routes a socket payload by type code. A ride-accepted payload is parsed from its first argument
 * into a RideDataPojo, a RideRequestActivity's countdown is stopped, and the ride goes back to the
 * caller as the activity's OK result before the activity finishes. Other type codes are ignored.
 */
package com.meldalin.ui.activity

import android.app.Activity
import android.content.Intent
import com.briteno.pojo.RideDataPojo
import com.briteno.utils.JsonParsingMethod.getStringFromJSONObject
import com.meldalin.constent.IntentConstent
import com.meldalin.superclass.MyApplication
import org.json.JSONObject

// Turns what the socket server sends into the app's data and hands it on
object SocketDataManager {

    /**
     * args[0] must exist, and its toString must be JSON object text, so a JSONObject and its
     * string form both work; otherwise JSONObject throws before any result is set.
     */
    fun getdata(activity: Activity, type: Int, vararg args: Any?) {
        when (type) {
            MyApplication.RESPONSE_RIDE_REQUEST_ACCEPTED -> {
                val ride = getRideData(JSONObject(args[0].toString()))
                (activity as? RideRequestActivity)?.countDownTimer?.cancel()
                // The countdown above is stopped only when the activity is a RideRequestActivity
                // with a timer; the result then carries a true status and the parsed ride.
                activity.setResult(Activity.RESULT_OK, Intent()
                    .putExtra(IntentConstent.RIDE_REQUEST_RESULT_STATUS, true)
                    .putExtra(IntentConstent.RIDE_REQUEST_POJO, ride))
                activity.finish()
            }
        }
    }

    /**
     * Strings come through optString, so missing keys give ""; optInt gives 0 and optDouble gives
     * NaN when a key is missing. For example,
     * {"ride_id":"12","des_long":14.5,"driverinfo":{"name":"Jonas"}} yields ride_id "12", user_id
     * "", des_long 14.5, pick_lat NaN, and a userInfo whose name is "Jonas" and latitude is NaN.
     */
    private fun getRideData(json: JSONObject): RideDataPojo {
        val ride = RideDataPojo()
        ride.ride_id = getStringFromJSONObject(json, "ride_id")
        ride.user_id = getStringFromJSONObject(json, "user_id")
        ride.customer_id = getStringFromJSONObject(json, "customer_id")
        ride.free_or_not = json.optInt("free_or_not")
        ride.pic_address = getStringFromJSONObject(json, "pic_address")
        ride.pick_lat = json.optDouble("pick_lat")
        ride.pick_long = json.optDouble("pick_long")
        ride.des_address = getStringFromJSONObject(json, "des_address")
        ride.des_lat = json.optDouble("des_lat")
        ride.des_long = json.optDouble("des_long")
        ride.ride_type = getStringFromJSONObject(json, "ride_type")
        // Without a driverinfo object, userInfo keeps whatever a new RideDataPojo starts with.
        val driver = json.optJSONObject("driverinfo") ?: return ride
        val info = RideDataPojo.UserInfo()
        info.id = getStringFromJSONObject(driver, "id")
        info.name = getStringFromJSONObject(driver, "name")
        // The JSON key is the lower-case "surname".
        info.surName = getStringFromJSONObject(driver, "surname")
        info.userName = getStringFromJSONObject(driver, "username")
        info.primaryNumber = getStringFromJSONObject(driver, "primary_number")
        info.secondaryNumber = getStringFromJSONObject(driver, "secondary_number")
        info.friendly_rating = getStringFromJSONObject(driver, "friendly_rating")
        info.driving_rating = getStringFromJSONObject(driver, "driving_rating")
        info.profile_pic = getStringFromJSONObject(driver, "profile_pic")
        info.vehicle_pic = getStringFromJSONObject(driver, "vehicle_pic")
        info.model_name = getStringFromJSONObject(driver, "model_name")
        info.vehicle_number = getStringFromJSONObject(driver, "vehicle_number")
        info.latitude = driver.optDouble("latitude")
        info.longitude = driver.optDouble("longitude")
        ride.userInfo = info
        return ride
    }
}
