package com.meldalin

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.widget.TextView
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
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// The tests' server, on the port that ApiClass.serverRoot names (set by the build): POSTs get the replies the
// tests queue; /socket.io/ speaks enough engine.io 3 long-polling for the app's socket to connect and talk.
object TestServer : Dispatcher() {
    val replies = LinkedBlockingQueue<MockResponse>()
    val requests = LinkedBlockingQueue<RecordedRequest>()
    val fromApp = LinkedBlockingQueue<String>()
    val toApp = LinkedBlockingQueue<String>()
    private var server = start()

    private fun start() = MockWebServer().apply { dispatcher = this@TestServer; start(URI(ApiClass.serverRoot).port) }

    fun reply(json: String, code: Int = 200) = replies.add(MockResponse().setResponseCode(code).setBody(json))

    fun down(run: () -> Unit) {
        server.shutdown()
        try { run() } finally { server = start() }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path.startsWith("/socket.io/")) return socketIo(request)
        if (request.method != "POST") return MockResponse().setResponseCode(404)
        requests.add(request)
        return replies.poll(10, TimeUnit.SECONDS) ?: MockResponse().setResponseCode(500)
    }

    private fun socketIo(request: RecordedRequest): MockResponse {
        val packets = when {
            request.method == "POST" -> {
                var body = request.body.readUtf8()
                while (body.isNotEmpty()) {
                    val colon = body.indexOf(':')
                    val end = colon + 1 + body.substring(0, colon).toInt()
                    val packet = body.substring(colon + 1, end)
                    if (packet.startsWith("42")) fromApp.add(packet.substring(2))
                    if (packet == "2") toApp.add("3")
                    body = body.substring(end)
                }
                return MockResponse().setBody("ok")
            }
            "sid=" !in request.path -> listOf("0{\"sid\":\"s\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}", "40")
            else -> listOf(toApp.poll(300, TimeUnit.MILLISECONDS) ?: "6")
        }
        return MockResponse().setHeader("Content-Type", "text/plain; charset=UTF-8")
            .setBody(packets.joinToString("") { "${it.length}:$it" })
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun closeSocket() {
        (app as MyApplication).socket.disconnect()
        TestServer.replies.clear()
        TestServer.requests.clear()
        TestServer.fromApp.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    fun snackbarText(activity: android.app.Activity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun alertMessage(): String? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }
}
