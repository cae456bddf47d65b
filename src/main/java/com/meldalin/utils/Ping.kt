/*
 * AsyncTask that probes the server root with 3-second connect and read limits and hands the
 * outcome to the listener on the main thread.
 */
package com.meldalin.utils

import android.os.AsyncTask
import com.meldalin.webservices.ApiClass
import java.net.HttpURLConnection
import java.net.URL

// Tells, off the main thread, whether the app's server answers
class Ping(val listener: setOnInternetStateListener) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        return try {
            val connection = URL(ApiClass.serverRoot).openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            // Reading the status sends the request; any status, even an error status, counts as
            // reachable.
            connection.responseCode
            connection.disconnect()
            true
        } catch (e: Exception) {
            // Timeouts, refused connections and bad URLs all report false.
            false
        }
    }

    override fun onPostExecute(result: Boolean) {
        listener.internetStatus(result)
    }

    interface setOnInternetStateListener {
        fun internetStatus(isConnected: Boolean)
    }
}
