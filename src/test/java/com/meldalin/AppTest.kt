/*
 * Robolectric test support. TestServer is one MockWebServer, started when the object is first
 * used, that answers the app's POSTs from a queue the tests fill and plays the server side of the
 * app's socket.io polling. AppTest, the base of the test classes, resets library singletons around
 * each test. It also offers helpers for clicks, texts, started intents, picture picking,
 * snackbars, dialogs and waiting on background threads.
 */
package com.meldalin

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fxn.pix.Pix
import com.github.nkzawa.socketio.client.IO
import com.meldalin.superclass.MyApplication
import com.meldalin.webservices.ApiClass
import com.squareup.picasso.PicassoProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// The tests' server, on the port that ApiClass.serverRoot names (set by the build): POSTs get the replies the
// tests queue; /socket.io/ speaks enough engine.io 3 long-polling for the app's socket to connect and talk.
object TestServer : Dispatcher() {
    /**
     * Filled by reply(); each app POST takes the next reply in order.
     */
    val replies = LinkedBlockingQueue<MockResponse>()
    /**
     * Every POST the app made, in arrival order, for tests to inspect with take().
     */
    val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Event payloads the app emitted, each the JSON array that follows the 42 prefix, such as
     * ["sendriderequesttodriver","7",...].
     */
    val fromApp = LinkedBlockingQueue<String>()
    /**
     * Packets to send on the app's next poll; tests add server events here.
     */
    val toApp = LinkedBlockingQueue<String>()
    /**
     * Number of the newest handshake; volatile because MockWebServer's threads read and bump it.
     */
    @Volatile private var session = 0
    private var server = start()

    /**
     * Binds the port serverRoot names, so the app reaches this server without setup.
     */
    private fun start() = MockWebServer().apply { dispatcher = this@TestServer; start(URI(ApiClass.serverRoot).port) }

    fun reply(json: String, code: Int = 200) = replies.add(MockResponse().setResponseCode(code).setBody(json))

    /**
     * Stops the server for the block so that connections fail, then restarts it on the same port
     * even if the block throws.
     */
    fun down(run: () -> Unit) {
        server.shutdown()
        try { run() } finally { server = start() }
    }

    /**
     * Requests that are neither socket requests nor POSTs get 404 and are not recorded.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path.startsWith("/socket.io/")) return socketIo(request)
        if (request.method != "POST") return MockResponse().setResponseCode(404)
        requests.add(request)
        // Waits up to 10 s for a queued reply, so a test may queue it just after the click; if
        // none arrives, the answer is 500.
        return replies.poll(10, TimeUnit.SECONDS) ?: MockResponse().setResponseCode(500)
    }

    private fun socketIo(request: RecordedRequest): MockResponse {
        // POSTs carry packets from the app. A GET without sid is a new handshake, answered with a
        // fresh session number and the namespace connect packet together. Any other GET is a poll.
        val packets = when {
            request.method == "POST" -> {
                val body = request.body.readByteArray()
                var i = 0
                // The body is framed as bytes: a type byte, the length digits as raw byte values 0
                // to 9, a 0xFF byte, then the packet. For example, the bytes 0, 1, 0xFF, '2' give
                // length 1 and packet "2".
                while (i < body.size) {
                    var length = 0
                    // i first lands on the first digit and stops on 0xFF, so the packet starts at
                    // i + 1, and i += 1 + length then reaches the next type byte.
                    while (body[++i] != 0xFF.toByte()) length = length * 10 + body[i]
                    val packet = String(body, i + 1, length)
                    if (packet.startsWith("42")) fromApp.add(packet.substring(2))
                    // Each "2" from the app gets "3" queued for a later poll.
                    if (packet == "2") toApp.add("3")
                    i += 1 + length
                }
                return MockResponse().setBody("ok")
            }
            "sid=" !in request.path -> listOf("0{\"sid\":\"${++session}\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}", "40")
            // Polls from an older session get "1", which closes them. A current poll waits 300 ms
            // for a queued packet and sends "6" when none came. It then checks the session again,
            // putting the packet back and sending "1" if a newer handshake arrived meanwhile.
            !request.path.endsWith("sid=$session") -> listOf("1")
            else -> listOf(toApp.poll(300, TimeUnit.MILLISECONDS)?.let { packet ->
                if (request.path.endsWith("sid=$session")) packet else "1".also { toApp.add(packet) }
            } ?: "6")
        }
        // Text payload: each packet is prefixed by its length and a colon, so "40" becomes "2:40".
        return MockResponse().setHeader("Content-Type", "text/plain; charset=UTF-8")
            .setBody(packets.joinToString("") { "${it.length}:$it" })
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Robolectric gives each test a new MyApplication, so the socket is made anew per test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        // Registers Picasso's provider so Picasso has a context when screens load images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Material's snackbar queue outlives the test that filled it: start each test with a new one
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeSocket() {
        (app as MyApplication).socket.disconnect()
        // socket.io's client keeps one socket per server in the process: let the next test's app make its own
        (IO::class.java.getDeclaredField("managers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // toApp is not cleared here; tests that need it empty clear it themselves.
        TestServer.replies.clear()
        TestServer.requests.clear()
        TestServer.fromApp.clear()
    }

    /**
     * Same file as BaseActivity.SF_NAME; 0 is MODE_PRIVATE.
     */
    fun prefs() = app.getSharedPreferences("meldalin", 0)

    /**
     * Pops the next started intent, so repeated calls walk through the starts in order.
     */
    fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Clicks the views in the given order, for example four digits and then save.
     */
    fun click(activity: Activity, vararg ids: Int) = ids.forEach { activity.findViewById<View>(it).performClick() }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Puts a picture where the Pix stand-in looks, opens the picker from the screen and hands its answer back
    fun pickPicture(activity: Activity, button: Int, name: String) {
        val picture = File(Environment.getExternalStorageDirectory(), "Meldalin/profile/$name")
        picture.parentFile!!.mkdirs()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        click(activity, button)
        // The picker was started for result; its intent launches a real Pix activity, whose result
        // is fed back to the screen.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val pix = Robolectric.buildActivity(Pix::class.java, pick.intent).setup().get()
        shadowOf(activity).receiveResult(pick.intent, shadowOf(pix).resultCode, shadowOf(pix).resultIntent)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sleeps in real time so network and socket threads can progress, and advances the main looper
     * 20 ms per turn so posted and delayed work runs; fails after 10 s.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    // the newest snackbar's text (those it replaced may still be leaving)
    fun snackbarText(activity: Activity): String? {
        val texts = ArrayList<String>()
        // Depth-first walk that collects every snackbar text; later ones in the view tree are
        // newer.
        fun find(view: View) {
            if (view.id == com.google.android.material.R.id.snackbar_text) texts.add((view as TextView).text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        find(activity.window.decorView)
        return texts.lastOrNull()
    }

    /**
     * Sees only framework android.app.AlertDialogs; null when none has been shown.
     */
    fun alertMessage(): String? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }
}
