/*
 * Full-screen home whose three labels open profile editing, the passcode screen and help; each
 * click only starts that activity.
 */
package com.meldalin.ui.activity

import android.content.Intent
import android.os.Bundle
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import com.meldalin.R
import kotlinx.android.synthetic.main.activity_dashboard.*

// The home screen reached after the passcode
class DashboardActivity : BaseActivity(true) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        txt_edit_profile.setOnClickListener { startActivity(Intent(this, EditProfileActivity::class.java)) }
        // Marks the passcode screen's purpose; HomeTest shows that in this mode saving four digits
        // replaces the stored PIN.
        txt_change_pin.setOnClickListener {
            startActivity(Intent(this, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, "User_profile"))
        }
        txt_help.setOnClickListener { startActivity(Intent(this, HelpActivity::class.java)) }
    }
}
