/*
 * Serializable holder for one ride request's pickup and destination coordinates, addresses and
 * price string.
 */
package com.meldalin.pojo

import java.io.Serializable

class RideRequestPojo : Serializable{
    var pickupLat = 0.0
    var pickupLng = 0.0
    var pickupAddress = ""

    var destLat = 0.0
    var destLng = 0.0
    var destAddress = ""

    var ridePrice = ""



}
