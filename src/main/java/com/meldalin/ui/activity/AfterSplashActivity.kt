/*
 * Shows the get-started screen. onCreate sets the layout, asks Utils for location, phone, storage
 * and camera permissions with this activity as the callback, and then wires the button. Both
 * permission callbacks are empty, so the answer does not change the flow. Tapping get started
 * opens LoginActivity.
 */
package com.meldalin.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.meldalin.R
import com.meldalin.utils.PermissionListner
import com.meldalin.utils.Utils
import com.briteno.superclass.BaseActivity

import java.util.ArrayList

class AfterSplashActivity : BaseActivity(true), PermissionListner {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_after_splash)
        requestPermission()
        setListener()
    }


    fun setListener(){
        findViewById<TextView>(R.id.txt_get_started).setOnClickListener {
            startActivity(Intent(this,LoginActivity::class.java))
            // Closes this activity and those beneath it with the same affinity, so back from login
            // does not return here.
            finishAffinity()
        }
    }

    private fun requestPermission() {
        var permissins = ArrayList<String>()
        permissins.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissins.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissins.add(Manifest.permission.CALL_PHONE)
        permissins.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissins.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissins.add(Manifest.permission.CAMERA)



        Utils.CheckMultiplePermisions(this, permissins, this);
    }

    override fun OnPermissionGranted() {

    }

    override fun OnPermsionDenied() {

    }
    override fun onDestroy() {
        super.onDestroy()
        // gc() only suggests a collection to the runtime.
        Runtime.getRuntime().gc()
    }
}
