/*
 * Screen, not full screen, that loads the terms-of-service address from ApiClass into its web view
 * on creation.
 */
package com.meldalin.ui.activity

import android.os.Bundle
import com.briteno.superclass.BaseActivity
import com.meldalin.R
import com.meldalin.webservices.ApiClass
import kotlinx.android.synthetic.main.activity_webview.*

// Shows the Terms and Conditions document
class WebviewActivity : BaseActivity(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webview.loadUrl(ApiClass.Terms_and_Conditions_of_Service)
    }
}
