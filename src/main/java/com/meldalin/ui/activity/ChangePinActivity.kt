/*
 * Collects a four-digit passcode from an on-screen keypad, then checks, creates or replaces it
 * depending on the PIN_REQUEST_FOR extra ("check_pin" or "User_profile"). Keypad clicks go through
 * onClick to enterText and clearText. Those two share currentPin and current_et to decide which of
 * the four boxes in pinArrayList gets the next digit or loses the last one. The save button joins
 * the four boxes into one string and compares or stores it under the key "PIN" through
 * BaseActivity's preference helpers. Separately, each resume asks for READ_PHONE_STATE unless the
 * settings dialog from a denial is still open.
 */
package com.meldalin.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.meldalin.R
import com.meldalin.utils.MyProgressBar
import com.meldalin.utils.PermissionListner
import com.meldalin.utils.Ping
import com.meldalin.utils.Utils
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import kotlinx.android.synthetic.main.activity_change_pin.*

class ChangePinActivity : BaseActivity(true), View.OnClickListener, PermissionListner {
    // Holds the four pin boxes in left-to-right order; init must fill it before any keypad click,
    // because enterText and clearText index into it by currentPin.
    internal var pinArrayList : ArrayList<EditText> = ArrayList()
    // Index of the box that gets the next digit: 0 to 3 while typing, and 4 once the last box is
    // filled, which makes enterText ignore further digits.
    internal var currentPin = 0
    // Only ever assigned from pinArrayList; at currentPin 4 it stays on the fourth box.
    lateinit var current_et: EditText
    lateinit var myProgressBar: MyProgressBar
    // Non-null while the settings dialog shown after a denial is up; onResume skips the permission
    // check until the dialog callback sets it back to null.
    var settingAlertDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pin)
        init()
        setListener()
    }

    private fun init() {

        pinArrayList.add(findViewById<EditText>(R.id.CP_pin_1))
        pinArrayList.add(findViewById<EditText>(R.id.CP_pin_2))
        pinArrayList.add(findViewById<EditText>(R.id.CP_pin_3))
        pinArrayList.add(findViewById<EditText>(R.id.CP_pin_4))
        current_et=pinArrayList[currentPin]
        myProgressBar = MyProgressBar(this@ChangePinActivity)
        // In check_pin mode the back arrow is hidden, and onBackPressed closes the task's
        // activities instead of returning.
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "check_pin") {
            val imgCpBack = findViewById<ImageView>(R.id.img_CP_back)
            imgCpBack.visibility = View.GONE
        }
        // An empty stored PIN changes the title for first-time setup; otherwise the save button is
        // relabelled Done.
        if (getStringFromSF("PIN") == "") {
            CP_title.text = "Create Passcode"
        }else{
            CP_save.text = "Done"
        }

    }

    private fun setListener() {
        findViewById<View>(R.id.CP_num0).setOnClickListener(this)
        findViewById<View>(R.id.CP_num1).setOnClickListener(this)
        findViewById<View>(R.id.CP_num2).setOnClickListener(this)
        findViewById<View>(R.id.CP_num3).setOnClickListener(this)
        findViewById<View>(R.id.CP_num4).setOnClickListener(this)
        findViewById<View>(R.id.CP_num5).setOnClickListener(this)
        findViewById<View>(R.id.CP_num6).setOnClickListener(this)
        findViewById<View>(R.id.CP_num7).setOnClickListener(this)
        findViewById<View>(R.id.CP_num8).setOnClickListener(this)
        findViewById<View>(R.id.CP_num9).setOnClickListener(this)
        findViewById<View>(R.id.CP_num_c).setOnClickListener(this)
        findViewById<View>(R.id.CP_save).setOnClickListener(this)
        findViewById<View>(R.id.img_CP_back).setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        // Digit keys append to whichever box current_et points at; C removes from that box.
        when (view!!.id) {
            R.id.CP_num0 -> enterText(current_et,"0")
            R.id.CP_num1 -> enterText(current_et,"1")
            R.id.CP_num2 -> enterText(current_et,"2")
            R.id.CP_num3 -> enterText(current_et,"3")
            R.id.CP_num4 -> enterText(current_et,"4")
            R.id.CP_num5 -> enterText(current_et,"5")
            R.id.CP_num6 -> enterText(current_et,"6")
            R.id.CP_num7 -> enterText(current_et,"7")
            R.id.CP_num8 -> enterText(current_et,"8")
            R.id.CP_num9 -> enterText(current_et,"9")
            R.id.CP_num_c -> clearText(current_et)
            R.id.CP_save -> savePin()
            R.id.img_CP_back -> onBackPressed()
        }
    }

    private fun savePin() {
        // Saving proceeds only when all four boxes are non-empty after trimming characters at or
        // below space; otherwise the red prompt is shown. Digits are joined in box order, so 1, 2,
        // 3, 4 gives "1234".
        if (CP_pin_1.text.toString().trim { it <= ' ' } != "") {
            if (CP_pin_2.text.toString().trim { it <= ' ' } != "") {
                if (CP_pin_3.text.toString().trim { it <= ' ' } != "") {
                    if (CP_pin_4.text.toString().trim { it <= ' ' } != "") {
                        // For check_pin with no stored PIN, the entry becomes the PIN and the
                        // dashboard opens at once. With a stored PIN the entry must match exactly,
                        // and then a connectivity check runs first.
                        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR).equals("check_pin")) {
                            if (getStringFromSF("PIN") == "") {
                                SaveStringInSF("PIN",CP_pin_1.text.toString().trim { it <= ' ' } +CP_pin_2.text.toString().trim { it <= ' ' } +CP_pin_3.text.toString().trim { it <= ' ' } +CP_pin_4.text.toString().trim { it <= ' ' })
                                startActivity(Intent(this@ChangePinActivity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN,true))
                                finish()
                            }else if (getStringFromSF("PIN") != ""){
                                var pin = CP_pin_1.text.toString().trim { it <= ' ' } +CP_pin_2.text.toString().trim { it <= ' ' } +CP_pin_3.text.toString().trim { it <= ' ' } +CP_pin_4.text.toString().trim { it <= ' ' }
                                if (pin.equals(getStringFromSF("PIN"))){
                                        myProgressBar.show("")
                                    // Ping reports its result later through internetStatus; the
                                    // progress bar stays up until then, and only a connected
                                    // result opens the dashboard with CHECK_PIN set.
                                    Ping(object : Ping.setOnInternetStateListener {
                                        override fun internetStatus(isConnected: Boolean) {
                                            myProgressBar.dismiss()
                                            if (isConnected) {
                                                startActivity(Intent(this@ChangePinActivity, DashboardActivity::class.java).putExtra(Constent.CHECK_PIN,true))
                                                finish()

                                            } else {
                                                showErrorSnackBar(ll_root, "Internet Not working. Please check Internet Connection")

                                            }

                                        }
                                    }).execute()
                                        }else{
                                    showErrorSnackBar(ll_root, "Pass code does not match")
                                }

                            }

                        }
                        // For User_profile the entry overwrites the stored PIN without comparing
                        // it to the old one, and the screen closes half a second after the success
                        // message.
                        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR).equals("User_profile")) {
                            SaveStringInSF("PIN",CP_pin_1.text.toString().trim { it <= ' ' } +CP_pin_2.text.toString().trim { it <= ' ' } +CP_pin_3.text.toString().trim { it <= ' ' } +CP_pin_4.text.toString().trim { it <= ' ' })
                            showSnackbarSuccess(ll_root, "Pass code successfully changed")
                            autoback()

                        }
                    } else {
                        CP_ph_msg.setTextColor(resources.getColor(R.color.red_A700))
                        CP_ph_msg.text = "Please enter passcode"
                    }
                } else {
                    CP_ph_msg.setTextColor(resources.getColor(R.color.red_A700))
                    CP_ph_msg.text = "Please enter passcode"
                }
            } else {
                CP_ph_msg.setTextColor(resources.getColor(R.color.red_A700))
                CP_ph_msg.text = "Please enter passcode"
            }
        } else {
            CP_ph_msg.setTextColor(resources.getColor(R.color.red_A700))
            CP_ph_msg.text = "Please enter passcode"
        }
    }

    fun autoback(){
        // The 500 ms delay lets the success snackbar appear before the back press closes the
        // screen.
        Handler().postDelayed( {
            onBackPressed()
        },500)
    }

    // Appends the digit and moves focus on to the next of the four pin boxes
    fun enterText(editText: EditText, value: String) {
        // Traced from empty boxes, each digit lands in the current box and advances currentPin
        // 0→1→2→3. The fourth digit fills box 4 and sets currentPin to 4, after which this size
        // check drops further digits.
        if (pinArrayList.size > currentPin) {
            // Reached when the current box already holds a digit. For example, two presses of C
            // after a full entry leave current_et on box 2 with its digit; the next digit then
            // goes into box 3, and the step below moves on to box 4.
            if (editText.text.toString().length >= 1) {
                currentPin++
                current_et=pinArrayList[currentPin]
                current_et.append(value)

            } else if (currentPin <= 3) {
                editText.append(value)
            }
            if (currentPin < 3) {
                currentPin++
                current_et=pinArrayList[currentPin]

            }else{
                currentPin++
            }

        }
    }

    // Removes the last digit and moves focus back to the previous pin box
    fun clearText(editText: EditText) {

        // currentPin above 3 means all boxes are filled. The index is pulled back to 3; if the
        // fourth box has a digit, it is removed and focus moves to the third box.
        if (currentPin > 3) {
            currentPin = 3
            val length = editText.text.toString().trim { it <= ' ' }.length
            if (length > 0) {
                editText.text.delete(length - 1, length)
                currentPin--
                current_et=pinArrayList[currentPin]
            }

        } else if (currentPin >= 0) {
            val length = editText.text.toString().trim { it <= ' ' }.length
            if (length > 0) {
                editText.text.delete(length - 1, length)

            }
            currentPin--
            if (currentPin < 0) {
                currentPin = 0
                current_et=pinArrayList[currentPin]
            }else{
                current_et=pinArrayList[currentPin]
            }
        }
    }


    override fun onBackPressed() {
        // check_pin closes every activity in the task and User_profile does a normal back; any
        // other request value makes back presses do nothing.
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "check_pin") {
            finishAffinity()
        }
        if (intent.getStringExtra(Constent.PIN_REQUEST_FOR) == "User_profile") {
            super.onBackPressed()
        }
    }

    private fun checkPhoneStatePermission() {

        // The activity passes itself as the PermissionListner, whose OnPermissionGranted and
        // OnPermsionDenied are the callbacks below.
        var permissionArrays = ArrayList<String>()
        permissionArrays.add(android.Manifest.permission.READ_PHONE_STATE)
        Utils.CheckMultiplePermisions(this@ChangePinActivity, permissionArrays, this)
    }

    override fun OnPermissionGranted() {

    }

    override fun OnPermsionDenied() {
        // Request code 1001 is the one onActivityResult watches in order to rerun the permission
        // check on an OK result.
        settingAlertDialog=Utils.showSettingsDialog(this@ChangePinActivity,
            1001,object :Utils.AlertDialogOnClick{
                override fun onAlertDialog() {
                    settingAlertDialog=null
                }

            })
    }

    fun getImeiNo() {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // On API 23 and later the device id is read only when READ_PHONE_STATE is already granted;
        // below 23 no runtime check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        telephonyManager.deviceId
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                1001->checkPhoneStatePermission()
            }

        }
    }

    override fun onResume() {
        // Rechecks the permission on every resume, including the return from settings, but not
        // while the settings dialog is still showing.
        super.onResume()
        if (settingAlertDialog==null)
            checkPhoneStatePermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

}
