/*
 * Process-wide setup: initializes the networking library, then creates and connects the one
 * socket.io client that screens reach through this application. Each connect or disconnect is
 * rebroadcast as a str_socket_receiver intent whose socket_event extra names the event. It also
 * carries the ride request screen's route and markers.
 */
package com.meldalin.superclass

import android.app.Application
import android.content.Intent
import com.androidnetworking.AndroidNetworking
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.meldalin.webservices.ApiClass
import java.net.URI

class MyApplication : Application() {

    lateinit var socket: Socket

    // What the ride request screen draws: set by the booking screen of the full app
    var rideRequestPolyLineOptions = PolylineOptions()
    var rideRequestMrkersOptions = ArrayList<MarkerOptions>()

    override fun onCreate() {
        super.onCreate()
        AndroidNetworking.initialize(applicationContext)
        // resolve("/") keeps the scheme, host and port of serverRoot but drops its path, so the
        // socket joins the server's root.
        socket = IO.socket(URI(ApiClass.serverRoot).resolve("/"))
        for (event in arrayOf(Socket.EVENT_CONNECT, Socket.EVENT_DISCONNECT)) {
            socket.on(event) {
                sendBroadcast(Intent(str_socket_receiver).putExtra("socket_event", event))
            }
        }
        // Listeners are attached first so the first connect is not missed.
        socket.connect()
    }

    companion object {
        const val str_socket_receiver = "str_socket_receiver"
        const val RESPONSE_RIDE_REQUEST_ACCEPTED = 1
    }
}
