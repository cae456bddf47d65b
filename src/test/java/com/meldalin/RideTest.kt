/*
 * Robolectric tests of the ride request screen over the emulated socket, the location service, the
 * ride-history adapter and a common alert. Ride tests wait for the app's socket to connect, read
 * what the screen emits from TestServer.fromApp, and push server events through TestServer.toApp.
 * Map code runs on dynamic proxies because Play services are absent.
 */
package com.meldalin

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.FrameLayout
import com.briteno.pojo.RideDataPojo
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.meldalin.adapter.YourHikeAdapter
import com.meldalin.constent.IntentConstent
import com.meldalin.locationservices.GoogleService
import com.meldalin.pojo.HikeHistoryPojo
import com.meldalin.pojo.RideRequestPojo
import com.meldalin.superclass.MyApplication
import com.meldalin.ui.activity.AfterSplashActivity
import com.meldalin.ui.activity.RideRequestActivity
import com.meldalin.utils.CommonUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class RideTest : AppTest() {

    /**
     * The app's socket, which is made anew with each test's application.
     */
    private val socket get() = (app as MyApplication).socket

    /**
     * Stores the user the screen reports, then opens the screen with a ride of type "hike" from
     * the given pickup latitude to a fixed destination.
     */
    private fun rideRequest(pickupLat: Double = -22.57): RideRequestActivity {
        prefs().edit().putString("user_id", "7")
            .putString("user_uata", """{"id":7,"name":"Anna","username":"anna","primary_number":"+264 811234567"}""").apply()
        val pojo = RideRequestPojo().apply {
            this.pickupLat = pickupLat; pickupLng = 17.08; pickupAddress = "Windhoek"
            destLat = -22.95; destLng = 14.5; destAddress = "Walvis Bay"; ridePrice = "350"
        }
        return Robolectric.buildActivity(RideRequestActivity::class.java, Intent(app, RideRequestActivity::class.java)
            .putExtra(IntentConstent.RIDE_REQUEST_POJO, pojo).putExtra(IntentConstent.RIDE_TYPE, "hike")).setup().get()
    }

    /**
     * The next event the app emitted, waiting up to 10 s; fails if none came.
     */
    private fun emitted() = JSONArray(TestServer.fromApp.poll(10, TimeUnit.SECONDS)!!)

    // A map without Play services: its delegates answer defaults, a marker answers its options' position
    private fun proxy(type: Class<*>, position: LatLng? = null): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val returns = method.returnType
        // LatLng getters answer the given position. Interface getters answer a nested proxy that
        // keeps the first MarkerOptions argument's position, so addMarker yields a marker at its
        // options' position. Primitive getters answer their zero value, read from a one-element
        // array, and everything else, void included, answers null.
        when {
            returns == LatLng::class.java -> position
            returns.isInterface -> proxy(returns, (args?.firstOrNull() as? MarkerOptions)?.position)
            returns.isPrimitive && returns != Void.TYPE -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returns, 1), 0)
            else -> null
        }
    }

    @Test
    fun rideRequestEmitsDrawsAndReturnsAcceptedRide() {
        // Drops packets left by earlier tests, so only this test's event reaches the app.
        TestServer.toApp.clear()
        waitFor { socket.connected() }
        (app as MyApplication).rideRequestMrkersOptions.addAll(listOf(MarkerOptions().position(LatLng(-22.57, 17.08)), MarkerOptions().position(LatLng(-22.95, 14.5))))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val ride = rideRequest()
        assertEquals("Hike From: Windhoek,\nTo: Walvis Bay", text(ride, R.id.map_ride_from_to))
        val request = emitted()
        // The request event carries the user id, the pickup and destination coordinates and
        // addresses, the ride type and 0, followed by the user info as a JSON string.
        assertEquals(listOf("sendriderequesttodriver", "7", -22.57, 17.08, -22.95, 14.5, "Windhoek", "Walvis Bay", "hike", 0),
            (0..9).map { request.get(it) })
        val userInfo = JSONObject(request.getString(10))
        assertEquals("350", userInfo.getString("ridePrice"))
        assertEquals("anna", userInfo.getString("username"))

        // CameraUpdateFactory needs a delegate before the screen builds camera updates; zza takes
        // the proxy one.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        // Once the map is ready, both markers are placed and the location service starts.
        ride.onMapReady(GoogleMap(proxy(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
        assertEquals(2, ride.markersArrayList.size)
        assertEquals(GoogleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Server event for an accepted ride; the screen finishes with the ride as its result.
        TestServer.toApp.add("""42["getnotificationofridefromdriver",{"ride_id":"12","customer_id":"7","pic_address":"Windhoek",""" +
            """"pick_lat":-22.57,"pick_long":17.08,"des_address":"Walvis Bay","des_lat":-22.95,"des_long":14.5,"ride_type":"hike",""" +
            """"driverinfo":{"id":"3","name":"Jonas","vehicle_number":"N 1234 W"}}]""")
        waitFor { ride.isFinishing }
        val result = shadowOf(ride).resultIntent
        assertTrue(result.getBooleanExtra(IntentConstent.RIDE_REQUEST_RESULT_STATUS, false))
        val accepted = result.getSerializableExtra(IntentConstent.RIDE_REQUEST_POJO) as RideDataPojo
        assertEquals(listOf("12", "7", "Walvis Bay", "hike"), listOf(accepted.ride_id, accepted.customer_id, accepted.des_address, accepted.ride_type))
        assertEquals(14.5, accepted.des_long, 0.0)
        assertEquals("Jonas", accepted.userInfo!!.name)
        // Accepting the ride clears the markers.
        assertEquals(0, ride.markersArrayList.size)
    }

    @Test
    fun rideRequestBranches() {
        // A pickup latitude of 0.0 is rejected at once: the screen finishes with a false status.
        val invalid = rideRequest(pickupLat = 0.0)
        assertTrue(invalid.isFinishing)
        assertTrue(!shadowOf(invalid).resultIntent.getBooleanExtra(IntentConstent.RIDE_REQUEST_RESULT_STATUS, true))

        waitFor { socket.connected() }
        val ride = rideRequest()
        emitted()
        // Dropping the socket shows the connection message on the open request.
        socket.disconnect()
        waitFor { snackbarText(ride) == "Please Check your internet Connection and try again." }
        // A request opened while offline reports the disconnect, then the connect event by name
        // once the socket returns.
        val offline = rideRequest()
        waitFor { snackbarText(offline) == "Disconnect  RideRequest" }
        socket.connect()
        waitFor { snackbarText(offline) == Socket.EVENT_CONNECT }

        // Two minutes without an answer bring up the failure dialog; try again emits the request
        // anew, closes the dialog and keeps the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        var dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.ma_msg).text.startsWith("We are unable to process your request"))
        dialog.findViewById<View>(R.id.ll_try_gain).performClick()
        assertEquals("sendriderequesttodriver", emitted().getString(0))
        assertTrue(!dialog.isShowing && !offline.isFinishing)

        // Cancel is clicked on a fresh request; the next request times out, and the dialog's
        // cancel finishes it.
        click(rideRequest(), R.id.txt_cancel_hike)
        val cancelled = rideRequest()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ll_cancel).performClick()
        assertTrue(cancelled.isFinishing)

        val recreated = rideRequest()
        // After recreate, the old instance's timer must not show a dialog on it; dialogs wrap
        // their activity in a ContextWrapper, hence the baseContext check.
        recreated.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(ShadowDialog.getShownDialogs().none { (it.context as ContextWrapper).baseContext == recreated })
    }

    @Test
    fun googleServiceFollowsLocationWhileRunning() {
        // Fine location lets onCreate subscribe, and a simulated GPS fix reaches location once the
        // looper idles.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(GoogleService::class.java).create()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = -22.57; longitude = 17.08 }
        shadowOf(locationManager).simulateLocation(location)
        idle()
        assertEquals(-22.57, controller.get().location!!.latitude, 0.0)
        // Destroying the service leaves no GPS requests.
        controller.destroy()
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun hikeHistoryRows() {
        val zone = TimeZone.getDefault()
        // Times are shown in the default zone: 14:30 in created_at appears as 04:30 PM, two hours
        // later, under this zone. The old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Windhoek"))
        try {
            val history = Gson().fromJson("""{"data":{"data":[{"id":12,"created_at":"2024-03-05 14:30:00","pic_address":"Windhoek",""" +
                """"des_address":"Walvis Bay","free_or_not":1,"paymentinfo":{"total_charges":""},"driverinfo":{"profile_pic":"d.jpg","vehicle_pic":"v.jpg"}},""" +
                """{"id":13,"created_at":"2024-03-06 08:00:00","pic_address":"Rundu","des_address":"Opuwo","paymentinfo":{"total_charges":"420"}}]}}""",
                HikeHistoryPojo::class.java)
            var clicked: HikeHistoryPojo.Data.Datum? = null
            // Rows are built and bound by hand, one holder per position, with a listener that
            // records the clicked ride.
            val adapter = YourHikeAdapter(history.data!!.data, object : YourHikeAdapter.setOnItemClickListener {
                override fun onItemClick(data: HikeHistoryPojo.Data.Datum) { clicked = data }
            })
            val rows = (0 until adapter.itemCount).map { position ->
                adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, position) }
            }
            val first = rows[0]
            // Ride ids get an "RON" prefix and amounts an "N$" prefix; an empty total_charges
            // shows as 0.
            assertEquals(listOf("Tue,Mar,05,2024 04:30 PM", "Hike id: RON12", "Windhoek", "Walvis Bay", "N$0"),
                listOf(first.ri_date, first.ri_id, first.ri_pic_address, first.ri_des_address, first.ri_amount).map { it.text.toString() })
            // free_or_not 1 shows the company payment icon, and the car image is the ic_car
            // resource.
            assertEquals(R.drawable.pay_by_company, shadowOf(first.ri_pay_type.drawable).createdFromResId)
            assertEquals(R.drawable.ic_car, shadowOf(first.ri_car_pic.drawable).createdFromResId)
            assertEquals("N$420", rows[1].ri_amount.text.toString())
            // Rebinding row 0 to ride 13, which has no free_or_not, clears the payment icon, so
            // reused rows carry nothing over.
            adapter.onBindViewHolder(first, 1)
            assertEquals(null, first.ri_pay_type.drawable)
            // Tapping a row's show_full_info hands that row's ride to the listener.
            rows[1].show_full_info.performClick()
            assertEquals(13, clicked!!.id)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun alertMessageOkayClosesActivity() {
        val activity = Robolectric.buildActivity(AfterSplashActivity::class.java).setup().get()
        // The alert's OK finishes the activity once the looper runs.
        CommonUtils().showAlertMessage(activity, "Hike cancelled")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Hike cancelled", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
