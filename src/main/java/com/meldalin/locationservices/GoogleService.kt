/*
 * Started, unbound service that subscribes to GPS and network location updates when it is created,
 * keeps the latest fix in location, and drops its subscriptions when it is destroyed.
 */
package com.meldalin.locationservices

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder

// Listens for the device's location while it runs
class GoogleService : Service(), LocationListener {

    lateinit var locationManager: LocationManager
    var location: Location? = null

    /**
     * Location permission must already be granted, because requesting updates without it throws
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only providers that are enabled at creation are subscribed; a provider enabled later is
        // not picked up, since onProviderEnabled does nothing.
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.isProviderEnabled(provider))
                // Asks for a fix about every 5000 ms, with no minimum distance.
                locationManager.requestLocationUpdates(provider, 5000, 0f, this)
        }
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // One call removes this listener from both providers.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }
}
