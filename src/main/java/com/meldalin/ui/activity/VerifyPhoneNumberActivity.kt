/*
 * Runs a four-digit code entry screen. The user types digits on an on-screen keypad, or the digits
 * are filled from an SMS, and the code is checked on the device against the expected one-time code
 * before the user moves on. onClick sends keypad presses to enterText and clearText, which move a
 * shared cursor (currentPin and current_et) across the four fields in pinArrayList. The expected
 * code and phone number come from the intent or, if missing there, from stored strings that
 * resendOTP writes after a successful request. A three-minute countdown keeps the resend link
 * disabled until it ends.
 */
package com.meldalin.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.meldalin.R
import com.meldalin.constent.IntentConstent
import com.meldalin.utils.MyAlert
import com.meldalin.utils.MyProgressBar
import com.meldalin.webservices.ApiClass
import com.briteno.superclass.BaseActivity

import org.json.JSONObject

class VerifyPhoneNumberActivity : BaseActivity(true), View.OnClickListener {
    /**
     * Index of the field the keypad writes to next, from 0 to 4; the value 4 means all four fields
     * are filled, and further digit presses are then ignored.
     */
    var currentPin = 0
    internal var phoneNo: String? = null
    lateinit var progressBarResendOTP: MyProgressBar
    /**
     * Field that receives the next key press and that clearText deletes from; it must stay equal
     * to pinArrayList[currentPin], except when currentPin is 4, where it stays on the last field.
     */
    lateinit var current_et: EditText
    /**
     * Holds the four pin fields in screen order, so an index in this list is the same as a
     * currentPin value.
     */
    var pinArrayList: ArrayList<EditText> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_phone_number)
        // The receiver is registered before startSmsUserConsent runs, so a retrieved SMS cannot
        // arrive before anything is listening. Passing SmsRetriever.SEND_PERMISSION limits
        // delivery to senders that hold that permission.
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
        getData()
        startSmsUserConsent()
        init()
        setListener()
        // The countdown starts as soon as the screen opens, so resending is blocked for the first
        // three minutes.
        reSendOTPCountDownTimer()
    }


    private fun init() {
        pinArrayList.add(findViewById(R.id.vpn_pin_1))
        pinArrayList.add(findViewById(R.id.vpn_pin_2))
        pinArrayList.add(findViewById(R.id.vpn_pin_3))
        pinArrayList.add(findViewById(R.id.vpn_pin_4))
        // Sets the lateinit cursor before setListener makes the keypad clickable; a key press
        // before this line would throw.
        current_et = pinArrayList[currentPin]
        progressBarResendOTP = MyProgressBar(this)

    }

    private fun setListener() {
        findViewById<ImageView>(R.id.img_vpn_back).setOnClickListener(this)
        findViewById<TextView>(R.id.vpn_Next).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num0).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num1).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num2).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num3).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num4).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num5).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num6).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num7).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num8).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num9).setOnClickListener(this)
        findViewById<Button>(R.id.vpn_num9).setOnClickListener(this)
        findViewById<ImageView>(R.id.vpn_num_c).setOnClickListener(this)
        findViewById<TextView>(R.id.vpn_resend_deco).setOnClickListener(this)
    }


    var otp: String? = "0"
    /**
     * The fallbacks read the same stored keys that resendOTP saves, so the screen can be opened
     * without extras after a resend.
     */
    fun getData() {
        phoneNo = intent.getStringExtra(IntentConstent.PHONE_NO)
        if (phoneNo == null) {
            phoneNo = getStringFromSF("OTPphoneNo")
        }
        otp = intent.getStringExtra(IntentConstent.INTENT_OTP)
        if (otp == null) {
            otp = getStringFromSF("otp")
        }
        findViewById<TextView>(R.id.vpn_ph_msg).text = "Enter the code Sent to " + phoneNo

    }

    /**
     * Each branch compares the clicked view with a fresh findViewById lookup, so matching works by
     * view identity.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<View>(R.id.img_vpn_back)) {
            // No phone extra means the screen was opened from stored values. In that case it
            // returns to the login screen and clears the task; otherwise it just goes back to the
            // caller.
            if (intent.getStringExtra(IntentConstent.PHONE_NO) == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
            } else
                finish()
        } else if (v == findViewById<View>(R.id.vpn_Next)) {
            otpVerification()
        } else if (v == findViewById<View>(R.id.vpn_num0)) {
            enterText(current_et, "0")
        } else if (v == findViewById<View>(R.id.vpn_num1)) {
            enterText(current_et, "1")
        } else if (v == findViewById<View>(R.id.vpn_num2)) {
            enterText(current_et, "2")
        } else if (v == findViewById<View>(R.id.vpn_num3)) {
            enterText(current_et, "3")
        } else if (v == findViewById<View>(R.id.vpn_num4)) {
            enterText(current_et, "4")
        } else if (v == findViewById<View>(R.id.vpn_num5)) {
            enterText(current_et, "5")
        } else if (v == findViewById<View>(R.id.vpn_num6)) {
            enterText(current_et, "6")
        } else if (v == findViewById<View>(R.id.vpn_num7)) {
            enterText(current_et, "7")
        } else if (v == findViewById<View>(R.id.vpn_num8)) {
            enterText(current_et, "8")
        } else if (v == findViewById<View>(R.id.vpn_num9)) {
            enterText(current_et, "9")
        } else if (v == findViewById<View>(R.id.vpn_num_c)) {
            clearText(current_et)
        } else if (v == findViewById<View>(R.id.vpn_resend_deco)) {
            resendOTP()
        }
    }

    /**
     * Any empty field skips the comparison and only shows the red prompt at the end. A full but
     * wrong code clears the fields, shows the prompt and also shows an alert.
     */
    private fun otpVerification() {
        val num1 = findViewById<EditText>(R.id.vpn_pin_1).text.toString()
        if (num1.trim() != "") {
            val num2 = findViewById<EditText>(R.id.vpn_pin_2).text.toString()
            if (num2.trim() != "") {
                val num3 = findViewById<EditText>(R.id.vpn_pin_3).text.toString()
                if (num3.trim() != "") {
                    val num4 = findViewById<EditText>(R.id.vpn_pin_4).text.toString()
                    if (num4.trim() != "") {
                        // Joins the four trimmed digits and compares them as a string with otp.
                        // For example, fields 1, 2, 3 and 4 give "1234".
                        if (num1.trim() + "" + num2.trim() + "" + num3.trim() + "" + num4.trim() == otp) {
                            startActivity(Intent(this, EnterInfoActivity::class.java).putExtra(IntentConstent.PHONE_NO, phoneNo))
                            finishAffinity()
                            return
                        }

                        // Four clear presses empty all fields after a full entry. Starting at
                        // currentPin 4, the first press deletes field 4 and moves back to field 3.
                        // The next presses delete fields 3, 2 and 1. The last press drops
                        // currentPin to -1, which is clamped back to 0.
                        findViewById<ImageView>(R.id.vpn_num_c).performClick()
                        findViewById<ImageView>(R.id.vpn_num_c).performClick()
                        findViewById<ImageView>(R.id.vpn_num_c).performClick()
                        findViewById<ImageView>(R.id.vpn_num_c).performClick()
                        findViewById<TextView>(R.id.vpn_ph_msg).setTextColor(resources.getColor(R.color.red_A700))
                        findViewById<TextView>(R.id.vpn_ph_msg).text = "Please enter valid code"
                        MyAlert(this).show("Message", " OTP Not Match.Please Try Again!")
                        return
                    }
                }
            }
        }
        findViewById<TextView>(R.id.vpn_ph_msg).setTextColor(resources.getColor(R.color.red_A700))
        findViewById<TextView>(R.id.vpn_ph_msg).text = "Please enter valid code"
    }


    /**
     * Trace from empty fields: a "1" goes into field 1 and the cursor moves to field 2, and so on.
     * After the fourth digit, currentPin becomes 4 and current_et stays on field 4. If the current
     * field already holds a digit (after a clear has stepped back), the digit goes into the next
     * field instead, and the cursor moves one further.
     */
    fun enterText(editText: EditText, value: String) {
        if (pinArrayList.size > currentPin) {
            if (editText.text.toString().length >= 1) {
                currentPin++
                current_et = pinArrayList[currentPin]
                current_et.append(value)
            } else {
                if (currentPin <= 3) {
                    editText.append(value)

                }
            }
            if (currentPin < 3) {
                currentPin++
                current_et = pinArrayList[currentPin]
            } else
                currentPin++
        }
    }

    /**
     * When the current field is empty, a press only moves the cursor back one field. For example,
     * after two digits the cursor is on empty field 3, so the first press moves to field 2 and the
     * second press deletes its digit.
     */
    fun clearText(editText: EditText) {
        // After a full entry, the press deletes field 4's digit and leaves the cursor on field 3.
        // The next digit then goes into field 4 through enterText's filled-field branch.
        if (currentPin > 3) {
            currentPin = 3
            var sequence = editText.text.toString()
            var length = sequence.trim().length
            if (length > 0) {
                editText.text.delete(length - 1, length)
                currentPin--
                current_et = pinArrayList[currentPin]
            }
            return
        } else if (currentPin >= 0) {
            var sequence = editText.text.toString()
            var length = sequence.trim().length
            if (length > 0) {
                editText.text.delete(length - 1, length)
            }
            currentPin--
            if (currentPin < 0) {
                currentPin = 0
                current_et = pinArrayList[currentPin]
            } else
                current_et = pinArrayList[currentPin]
        }
    }

    private fun reSendOTPCountDownTimer() {
        // 180000 ms is three minutes, with a tick every 1000 ms.
        object : CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 125000 ms left gives 125 seconds, which is shown as "02:05".
                val seconds = (millisUntilFinished / 1000).toInt()
                val minutes = seconds / 60
                val seconds1 = seconds % 60
                findViewById<TextView>(R.id.vpn_resend_deco)
                    .text = ("Resend OTP : " + String.format(
                    "%02d",
                    minutes
                ) + ":" + String.format("%02d", seconds1))
                // Kept unclickable on each tick so a resend cannot start while the countdown runs.
                // onFinish makes it clickable again.
                findViewById<TextView>(R.id.vpn_resend_deco).isClickable = false
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.vpn_resend_deco).text = ("Resend OTP")
                findViewById<TextView>(R.id.vpn_resend_deco).isClickable = true
            }
        }.start()
    }

    private fun resendOTP() {
        progressBarResendOTP.show("Loading....")
        AndroidNetworking.post(ApiClass.signup)
            .addBodyParameter("type", "for_verification")
            .addBodyParameter("primary_number", phoneNo)
            .setTag("signup").setPriority(Priority.HIGH).build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    progressBarResendOTP.dismiss()
                    // Success is detected by searching for this phrase in the whole response text,
                    // not by reading a status field.
                    if (response.toString().contains("successfully sent OTP on your phone number")) {
                        // Saves the new code and number under the keys that getData falls back to,
                        // and updates otp in memory so the next check uses the new code.
                        SaveStringInSF("otp", response!!.getString("otp_code"))
                        SaveStringInSF("OTPphoneNo", response.getString("primary_number"))
                        // Starts a new three-minute countdown, which disables the resend link
                        // again.
                        reSendOTPCountDownTimer()
                        otp = response.getString("otp_code")

                        MyAlert(this@VerifyPhoneNumberActivity).show("Message", response.getString("message"))
                    } else {
                        val alert = MyAlert(this@VerifyPhoneNumberActivity)
                        alert.show("Message", response!!.getString("error"))
                    }
                }

                // The progress dialog is closed on both the success and the error path.
                override fun onError(anError: ANError?) {
                    showErrorSnackBar(
                        this@VerifyPhoneNumberActivity.findViewById<LinearLayout>(R.id.ll_root),
                        ("" + anError!!.message)
                    )
                    progressBarResendOTP.dismiss()
                }
            })
    }

    /**
     * Reacts only to the SMS-retrieved action with a success status. It opens the system consent
     * screen with SMS_CONSENT_REQUEST, and the result then arrives in onActivityResult.
     */
    private val smsVerificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                // The cast to Status throws if the extras or the status entry are missing.
                val smsRetrieverStatus: Status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status
                when (smsRetrieverStatus.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent: Intent? =
                            extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                        try {
                            // Show the consent dialog to the user
                            startActivityForResult(consentIntent, SMS_CONSENT_REQUEST)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
            }
        }
    }
    /**
     * This field is declared after the receiver, but it is read only when a broadcast arrives, and
     * by then the activity has been fully constructed.
     */
    private val SMS_CONSENT_REQUEST = 5680


    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
        // Undoes the registration made in onCreate; the two calls must stay paired.
        unregisterReceiver(smsVerificationReceiver)
    }

    fun startSmsUserConsent() {
        // A null sender number means the consent request accepts a matching SMS from any sender.
        SmsRetriever.getClient(this).startSmsUserConsent(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SMS_CONSENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Get SMS message content
                val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                // Extract one-time code from the message and fill the pin fields
                val otp = parseOneTimeCode(message)
                // Anything other than exactly four characters after parsing leaves the fields
                // unchanged.
                if (otp.length == 4) {
                    findViewById<EditText>(R.id.vpn_pin_1).setText("" + otp[0])
                    findViewById<EditText>(R.id.vpn_pin_2).setText("" + otp[1])
                    findViewById<EditText>(R.id.vpn_pin_3).setText("" + otp[2])
                    findViewById<EditText>(R.id.vpn_pin_4).setText("" + otp[3])
                    // Puts the cursor in the same state as after four typed digits, so the clear
                    // presses after a wrong code work from field 4 backwards.
                    currentPin = 4
                    current_et = pinArrayList[3]
                    // Runs the same check as a tap on Next, so a correct SMS code moves on without
                    // any user input.
                    findViewById<TextView>(R.id.vpn_Next).performClick()
                }
            }
        }
    }

    /**
     * Removes the fixed prefix and every space. For example, "Meldalin verification code: 1234"
     * becomes "1234". A null message throws here.
     */
    private fun parseOneTimeCode(message: String?): String {
        var message = message!!
        message = message.replace("Meldalin verification code:", "")
        return message.replace(" ", "")
    }



}
