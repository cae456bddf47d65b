/*
 * Shows a pending ride request on a map and sends it to drivers over the shared Socket.IO
 * connection held by MyApplication, then waits up to two minutes for a driver's answer. onCreate
 * wires things in a fixed order: the socket-status receiver, views and extras, the countdown, the
 * driver-response listener and the map. If all four coordinates are non-zero, it then emits the
 * request and starts the countdown. A driver response reaches the socket listener, is handed to
 * SocketDataManager on the UI thread and clears the drawn route. If the countdown ends first, a
 * dialog offers retry or close, and onDestroy undoes the timer, socket listener and receiver.
 */
package com.meldalin.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.meldalin.R
import com.meldalin.constent.IntentConstent
import com.meldalin.locationservices.GoogleService
import com.meldalin.pojo.RideRequestPojo
import com.meldalin.superclass.MyApplication
import com.meldalin.utils.PermissionListner
import com.meldalin.utils.Utils
import com.briteno.superclass.BaseActivity
import com.briteno.utils.JsonParsingMethod

import kotlinx.android.synthetic.main.activity_ride_request.*

import org.json.JSONException
import org.json.JSONObject

class RideRequestActivity  : BaseActivity(true), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
    PermissionListner, View.OnClickListener {

    lateinit var myApp: MyApplication

    private lateinit var mMap: GoogleMap

    lateinit var utils: Utils

    lateinit var userProfileJson: JSONObject

    var rideRequestPojo: RideRequestPojo? = null

    var userId = ""

    var rideType = ""

    /**
     * Holds every marker added in onMapReady, so zoomOnMultipalmarker can fit them all in view and
     * clearMap can forget them.
     */
    var markersArrayList: ArrayList<Marker> = ArrayList<Marker>()

    /**
     * When false, the next connect or disconnect broadcast shows no snackbar and only resets this
     * back to true, so one self-triggered reconnect stays quiet.
     */
    var showDisconectMsg = true

    var countDownTimer: CountDownTimer? = null

    /**
     * Total wait in milliseconds for a driver's answer: 120000 ms is two minutes, after which the
     * countdown's onFinish shows the retry dialog.
     */
    var rideRequestTime: Long = 120000


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_request)

        // Registered before anything else and unregistered in onDestroy, so socket status
        // snackbars can appear for the whole life of the screen.
        registerReceiver(socketBroadcastReceiver, IntentFilter(MyApplication.str_socket_receiver))
        init()
        setListener()
        // Must run before the start() call below, which uses !! on the timer.
        initCountDownTimer()
        secketOn()
        initMap()

        // A request with any coordinate exactly 0.0 is returned to the caller with status false
        // and never emitted; for example, pickupLat 0.0 makes isValideRequest return false.
        if(!isValideRequest())
        {
            setResult(Activity.RESULT_OK, Intent().putExtra(IntentConstent.RIDE_REQUEST_RESULT_STATUS,false))
            finish()

        }
        else {
            socketListener()
            rideRequest()
            countDownTimer!!.start()

        }


    }

    private fun init() {
        myApp = getApplication() as MyApplication

        // The stored profile string must be valid JSON, otherwise the JSONObject constructor
        // throws and onCreate fails.
        userProfileJson = JSONObject(getStringFromSF("user_uata"))

        // The RIDE_REQUEST_POJO extra is required: the !! uses below and in the other methods
        // throw if it is missing.
        rideRequestPojo = intent.getSerializableExtra(IntentConstent.RIDE_REQUEST_POJO) as RideRequestPojo?

        rideType = intent.getStringExtra(IntentConstent.RIDE_TYPE)

        userId = getStringFromSF("user_id")


        utils = Utils()

        map_ride_from_to.text = "Hike From: ${rideRequestPojo!!.pickupAddress},\nTo: ${rideRequestPojo!!.destAddress}"
    }


    private fun setListener() {
        txt_cancel_hike.setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        if (v == txt_cancel_hike) {
            // Cancelling first keeps the timer's onFinish from opening the retry dialog on a
            // finishing activity.
            countDownTimer?.cancel()
            finish()
        }
    }

    private fun isValideRequest(): Boolean {
        return !(rideRequestPojo!!.pickupLat==0.0 || rideRequestPojo!!.pickupLng==0.0 || rideRequestPojo!!.destLat==0.0 || rideRequestPojo!!.destLng==0.0)
    }

    private fun rideRequest() {

        // When disconnected, the request is not queued. The countdown still runs, so the retry
        // dialog gives another chance after two minutes.
        if (myApp.socket.connected()) {

            // The values follow the event name in a fixed order: user id, pickup lat/lng,
            // destination lat/lng, the two addresses, ride type, a literal 0 and the user-info
            // JSON string. The receiver reads them by position.
            myApp.socket.emit(
                "sendriderequesttodriver",
                userId,
                rideRequestPojo!!.pickupLat,
                rideRequestPojo!!.pickupLng,
                rideRequestPojo!!.destLat,
                rideRequestPojo!!.destLng,
                rideRequestPojo!!.pickupAddress,
                rideRequestPojo!!.destAddress,
                rideType,
                0,
                getUserInfoJSON()

            )

        } else {

            showSocketErrorSnackBar(
                ll_root,
                "Disconnect  RideRequest"
            )

        }
    }



    /**
     * Builds a JSON string of the profile fields copied from userProfileJson, plus the ride price,
     * to send with the request. If put throws a JSONException, the fields added so far are still
     * returned.
     */
    fun getUserInfoJSON(): String {


        val userinfo = JSONObject()

        try {

            userinfo.put(
                "id",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "id")
            )

            userinfo.put(
                "name",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
            )

            userinfo.put(
                "surname",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "surname")
            )

            userinfo.put(
                "username",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "username")
            )

            userinfo.put(
                "primary_number",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "primary_number")
            )
            userinfo.put(
                "secondary_number",
                JsonParsingMethod.getStringFromJSONObject(
                    userProfileJson,
                    "secondary_number"
                )
            )


            userinfo.put(
                "friendly_rating",
                JsonParsingMethod.getStringFromJSONObject(
                    userProfileJson,
                    "friendly_rating"
                )
            )

            userinfo.put(
                "profile_pic",
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "profile_pic")
            )

            // If rideRequestPojo is null, the value is null, and org.json's put drops the key
            // instead of storing it.
            userinfo.put(
                "ridePrice",
                rideRequestPojo?.ridePrice

            )


        } catch (e: JSONException) {
            e.printStackTrace()
        }


        return userinfo.toString()
    }


    fun secketOn() {

        // hasListeners checks for any listener on this event, so a repeated call does not attach
        // this listener a second time.
        if (!myApp.socket.hasListeners("getnotificationofridefromdriver")) {
            myApp.socket.on("getnotificationofridefromdriver", getnotificationofridefromdriver)


        }
    }


    fun secketOff() {

        if (myApp.socket.hasListeners("getnotificationofridefromdriver")) {
            // Removes only this activity's listener instance, leaving any others on the shared
            // socket in place.
            myApp.socket.off("getnotificationofridefromdriver", getnotificationofridefromdriver)
        }
    }


    private val socketBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val eventName = intent.getStringExtra("socket_event")

            when (eventName) {
                Socket.EVENT_CONNECT -> if (showDisconectMsg) {
                    showSnackbarSuccess(ll_root, Socket.EVENT_CONNECT)
                } else {
                    showDisconectMsg = true
                }
                Socket.EVENT_DISCONNECT -> if (showDisconectMsg) {
                    showSocketErrorSnackBar(
                        ll_root,
                        "Please Check your internet Connection and try again."
                    )
                } else {
                    showDisconectMsg = true
                }

                // Reconnect without showing the disconnect/connect messages
                "selfdisconnect" -> {
                    showDisconectMsg = false
                    myApp.socket.disconnect()
                    myApp.socket.connect()
                }
            }


        }
    }

    fun socketListener() {

    }

    private val getnotificationofridefromdriver = object : Emitter.Listener {
        // Socket.IO calls this off the main thread, so the work is posted with runOnUiThread
        // before views or the map are touched.
        override fun call(vararg args: Any?) {

            try {
                runOnUiThread {

                    SocketDataManager.getdata(
                        this@RideRequestActivity,
                        MyApplication.RESPONSE_RIDE_REQUEST_ACCEPTED,
                        *args
                    )

                    // Runs after SocketDataManager has handled the accepted-ride payload; clearMap
                    // tolerates a map that is not ready yet.
                    clearMap()

                }
            } catch (e: Exception) {
                e.printStackTrace()


            }

        }
    }


    /**
     * Non-cancellable dialog, so the user must choose. Close finishes the activity, and retry
     * re-emits the request through rideRequest without restarting the countdown.
     */
    internal fun showClose(title: String, msg: String) {


        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.ride_try_again)
        val btncolose = dialog.findViewById<View>(R.id.ll_cancel)
        val btnretry = dialog.findViewById<View>(R.id.ll_try_gain)
        val txttitle = dialog.findViewById<TextView>(R.id.ma_title)
        val txtmg = dialog.findViewById<TextView>(R.id.ma_msg)

        txttitle.text = title

        txtmg.text = msg


        btncolose.setOnClickListener {

            dialog.dismiss()
            finish()
        }


        btnretry.setOnClickListener {
            dialog.dismiss()
            rideRequest()
        }
        dialog.show()
    }

    private fun initMap() {

        val mapFragment = supportFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
        mapFragment.getMapAsync(this)

    }


    override fun onMapReady(googleMap: GoogleMap) {
        // Stored first, because the map getter below reads this lateinit field and would throw
        // before it is set.
        mMap = googleMap

        checkLocationPermission()

        map.apply {
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isCompassEnabled = true
            uiSettings.isTiltGesturesEnabled = false
            setOnCameraIdleListener(this@RideRequestActivity)

            // The route polyline and marker options come from MyApplication rather than from this
            // activity's extras.
            addPolyline(myApp.rideRequestPolyLineOptions)

            for (markersOptions in myApp.rideRequestMrkersOptions) {
                // addMarker returns the live Marker, which is kept so its position can feed the
                // camera bounds.
                markersArrayList.add(addMarker(markersOptions))
            }
            zoomOnMultipalmarker()


        }

        

        ripple_background.startRippleAnimation()

    }


    /**
     * Reading this before onMapReady has run throws, because mMap is lateinit.
     */
    public val map: GoogleMap
        get() = mMap

    private fun checkLocationPermission() {
        val permissionsArrayList: ArrayList<String> = ArrayList<String>()
        permissionsArrayList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionsArrayList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        Utils.CheckMultiplePermisions(this, permissionsArrayList, this)
    }

    override fun OnPermissionGranted() {
        // The location layer is only enabled once at least one of fine or coarse location is
        // granted. Otherwise both are requested with request code 1 and the method stops.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1
            )
            return
        }

        // Enabling the my-location layer needs one of those permissions, hence the check above.
        map.isMyLocationEnabled = true

        startService(Intent(this, GoogleService::class.java))
    }

    override fun OnPermsionDenied() {

        // The click handler does nothing, so whatever the dialog does is left to
        // Utils.showSettingsDialog.
        Utils.showSettingsDialog(this, LOCATION_PERMISSION_REQUEST_CODE, Utils.AlertDialogOnClick { })
    }

    companion object {

        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    override fun onCameraIdle() {
    }


    fun zoomOnMultipalmarker() {

        // LatLngBounds.Builder.build throws if nothing was included, so this needs at least one
        // marker in markersArrayList.
        val builder: LatLngBounds.Builder = LatLngBounds.Builder()

            builder.apply {

                for (marker in markersArrayList) {
                    include(marker.position)
                }

            }
        val bounds: LatLngBounds = builder.build()

        // The padding is derived from the _20sdp dimension through utils and applied on every side
        // of the bounds.
        val cu = CameraUpdateFactory.newLatLngBounds(bounds,utils.convertDpToPixel(resources.getDimension(R.dimen._20sdp),this).toInt())
        val handler = Handler()
        // This form of newLatLngBounds needs the map view to be laid out. The 500 ms delay gives
        // it time before the camera moves.
        handler.postDelayed(Runnable {
            map.moveCamera(cu) }, 500)


    }

    private fun initCountDownTimer() {
        // With 120000 ms and a 30000 ms interval, onTick fires about every 30 seconds and does
        // nothing. Only onFinish, after two minutes, matters.
        countDownTimer = object : CountDownTimer(rideRequestTime, 30000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                showClose("Message","We are unable to process your request because of a bad internet connection with your phone or the Driver's phone. Or there are no Driver's working at this time. We apologize for the inconvenience.")

            }
        }
    }


    override fun onDestroy() {

        super.onDestroy()
        // Each release here pairs with a setup in onCreate: the timer, the socket listener from
        // secketOn and the broadcast receiver.
        countDownTimer?.cancel()
        secketOff()
        unregisterReceiver(socketBroadcastReceiver)
        Runtime.getRuntime().gc()
    }

    /**
     * Overriding without calling super makes the back button do nothing. The screen is left only
     * through the cancel button or the retry dialog's close.
     */
    override fun onBackPressed() {

    }

    // Removes what the map drew for the request once a driver has taken it
    fun clearMap() {
        // The guard is needed because a driver response can arrive before onMapReady has assigned
        // mMap.
        if (::mMap.isInitialized) {
            map.clear()
            markersArrayList.clear()
        }
    }



}
