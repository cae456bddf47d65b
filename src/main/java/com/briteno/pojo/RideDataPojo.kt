/*
 * Holds the state of one ride: its identifiers, status, pickup and destination addresses and
 * coordinates, and the map markers drawn for them. A nested record holds the other party's profile
 * and live position. Every field is mutable and starts as an empty string, zero or null, so an
 * instance can be filled in step by step. Pickup and destination each keep a Marker with its
 * MarkerOptions, plus a second "dot" pair.
 */
package com.briteno.pojo

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.meldalin.utils.AnimateMarker
import com.briteno.utils.Constent

import java.io.Serializable

class RideDataPojo : Serializable {
    var user_id: String = ""
    var ride_id: String = ""
    var customer_id: String = ""
    /**
     * A new instance already has the status Constent.RIDE_ACCEPT, and the field's type is taken
     * from that constant.
     */
    var rideStatus = Constent.RIDE_ACCEPT
    var rideDistence = 0
    var free_or_not = 0
    var pickMarker: Marker? = null
    var pickMarkerOption: MarkerOptions? = null
    var pickMarkerDotOption: MarkerOptions? = null
    var pickMarkerDot: Marker? = null
    var pic_address: String = ""
    var pick_lat = 0.0
    var pick_long = 0.0
    var des_address: String = ""
    var des_lat = 0.0
    var des_long = 0.0
    var ride_type: String = ""
    var destMarker: Marker? = null
    var destMarkerOption: MarkerOptions? = null
    var destMarkerDot: Marker? = null
    var destMarkerDotOption: MarkerOptions? = null
    var userInfo: UserInfo? = null

    class UserInfo : Serializable {
        var id: String = ""
        var name: String = ""
        var surName: String = ""
        var userName: String = ""
        var primaryNumber: String = ""
        var secondaryNumber: String = ""
        var friendly_rating: String = ""
        var driving_rating: String = ""
        var profile_pic: String = ""
        var vehicle_pic: String = ""
        var model_name: String = ""
        var vehicle_number: String = ""
        var latitude = 0.0
        var longitude = 0.0
        var driverMarker: Marker? = null
        var driverAnimateMarker: AnimateMarker? = null
    }
}
