/*
 * Shows a help screen with three actions: back closes it, the terms row opens WebviewActivity, and
 * the contact row starts an email to the support address with an empty subject and body.
 */
package com.meldalin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.meldalin.R
import com.briteno.superclass.BaseActivity

import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity(false), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        init()
        setListener()
    }

    private fun setListener() {
        img_back.setOnClickListener(this)
        ll_tac.setOnClickListener(this)
        ll_contactus.setOnClickListener(this)
    }

    private fun init() {
    }

    override fun onClick(v: View?) {
        if (v == img_back) {
            finish()
        } else if (v == ll_tac) {
            startActivity(Intent(this, WebviewActivity::class.java))
        } else if (v == ll_contactus) {
            sendEmail()
        }
    }

    protected fun sendEmail() {
        // Spaces are stripped from the address before it becomes the one-entry recipient array.
        val formated: String = "support@mail.example".replace(" ", "")
        val TO = arrayOf<String>(formated)
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/html")
        val pm = packageManager
        // Lists every activity able to handle a text/html send intent. If the Gmail package is
        // among them, the intent is pinned to that activity; otherwise it stays implicit and the
        // system picks a handler.
        val matches = pm.queryIntentActivities(intent, 0)
        // activity name of the Gmail app, if installed
        var gmailActivity: String? = null
        for (info in matches) {
            if (info.activityInfo.packageName == "com.google.android.gm") {
                gmailActivity = info.activityInfo.name
                if (!gmailActivity.isNullOrEmpty()) {
                    break
                }
            }
        }
        if (gmailActivity != null) {
            intent.setClassName("com.google.android.gm", gmailActivity)
        }
        intent.putExtra(Intent.EXTRA_EMAIL, TO)
        // Subject and body are left empty for the user to fill in.
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only requests a garbage collection; the runtime may ignore it.
        Runtime.getRuntime().gc()
    }
}
