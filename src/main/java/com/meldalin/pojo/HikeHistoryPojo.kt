/*
 * Gson model of the ride-history reply. Nested classes follow the JSON nesting, and their initial
 * values remain wherever a field is absent.
 */
package com.meldalin.pojo

import com.google.gson.annotations.SerializedName

// A ride-history reply: {"data": {"data": [ride, ...]}}
class HikeHistoryPojo {
    var data: Data? = null

    class Data {
        var data: ArrayList<Datum> = ArrayList()

        class Datum {
            var id: Int = 0
            @SerializedName("created_at") var createdAt: String = ""
            @SerializedName("pic_address") var picAddress: String = ""
            @SerializedName("des_address") var desAddress: String = ""
            // Nullable, so an absent flag stays null rather than becoming 0.
            @SerializedName("free_or_not") var freeOrNot: Int? = null
            // Rides without paymentinfo or driverinfo keep these empty objects; ride 13 in
            // RideTest lacks driverinfo.
            var paymentinfo: Paymentinfo = Paymentinfo()
            var driverinfo: Driverinfo = Driverinfo()
        }

        class Paymentinfo {
            @SerializedName("total_charges") var totalCharges: String = ""
        }

        class Driverinfo {
            @SerializedName("profile_pic") var profilePic: String = ""
            @SerializedName("vehicle_pic") var vehiclePic: String = ""
        }
    }
}
