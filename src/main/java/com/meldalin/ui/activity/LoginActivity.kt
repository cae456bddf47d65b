/*
 * Collects a phone number through an on-screen keypad, groups its digits with hyphens, and asks
 * the signup endpoint to send a one-time code. Each key press goes through onClick, which either
 * appends a digit and lets addInNo insert a hyphen, or removes the last character. The next
 * control runs otpRequest, which checks the length and then posts the country code plus the number
 * without hyphens. On success the returned code and number are saved and handed to
 * VerifyPhoneNumberActivity; on failure an alert or snackbar is shown. init must run before
 * otpRequest, since the request shows and dismisses progressBar.
 */
package com.meldalin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.hbb20.CountryCodePicker
import com.meldalin.R
import com.meldalin.constent.IntentConstent
import com.meldalin.utils.MyAlert
import com.meldalin.utils.MyProgressBar
import com.meldalin.webservices.ApiClass
import com.briteno.superclass.BaseActivity
import org.json.JSONObject

class LoginActivity : BaseActivity(true),View.OnClickListener {

    /**
     * Assigned in init during onCreate; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: MyProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Preselects the picker by calling code 264 before the listeners are attached.
        findViewById<CountryCodePicker>(R.id.lg_ccp).setCountryForPhoneCode( 264)
        init()

        setListener()
    }

    private fun init(){
        progressBar= MyProgressBar(this)
    }

    private fun setListener(){
        // All keypad keys, the clear key and the next control share this activity as listener, so
        // onClick must tell them apart by view.
        findViewById<Button>(R.id.lg_num1).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num2).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num3).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num4).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num5).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num6).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num7).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num8).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num9).setOnClickListener(this)
        findViewById<Button>(R.id.lg_num0).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lg_num_c).setOnClickListener(this)
        findViewById<TextView>(R.id.login_Next).setOnClickListener(this)
    }

    /**
     * Each branch looks the view up again by id and compares it by reference with the clicked
     * view.
     */
    override fun onClick(view: View?) {
        if (view==findViewById<Button>(R.id.lg_num0)){
            findViewById<EditText>(R.id.lg_ph_number).append("0")
            // Runs after the append, because addInNo decides on the new length.
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num1)){
            findViewById<EditText>(R.id.lg_ph_number).append("1")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num2)){
            findViewById<EditText>(R.id.lg_ph_number).append("2")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num3)){
            findViewById<EditText>(R.id.lg_ph_number).append("3")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num4)){
            findViewById<EditText>(R.id.lg_ph_number).append("4")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num5)){
            findViewById<EditText>(R.id.lg_ph_number).append("5")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num6)){
            findViewById<EditText>(R.id.lg_ph_number).append("6")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num7)){
            findViewById<EditText>(R.id.lg_ph_number).append("7")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num8)){
            findViewById<EditText>(R.id.lg_ph_number).append("8")
            addInNo()
        }
        else if (view==findViewById<Button>(R.id.lg_num9)){
            findViewById<EditText>(R.id.lg_ph_number).append("9")
            addInNo()
        }
        else if (view==findViewById<LinearLayout>(R.id.lg_num_c)){
            // Only whitespace is trimmed, so hyphens count toward this length.
            val len =findViewById<EditText>(R.id.lg_ph_number).text.toString().trim { it <= ' ' }
                .length
            if (len > 0) {
                //delete charactor
                if (findViewById<EditText>(R.id.lg_ph_number).text!!.toString().endsWith("-")){
                    // delete changes the text in place and returns it, and setText then writes
                    // that result back; the return skips the single-character delete below.
                    findViewById<EditText>(R.id.lg_ph_number).setText(findViewById<EditText>(R.id.lg_ph_number).text!!.delete(len - 2, len).toString())
                    return
                }
                findViewById<EditText>(R.id.lg_ph_number).text!!.delete(len - 1, len)
            }
        }
        else if (view==findViewById<TextView>(R.id.login_Next)){
            otpRequest()
        }
    }


    /**
     * Adds a hyphen when the text reaches 2 or 6 characters; typing 1,2,3,4,5 gives "12-" and then
     * "12-345-", so hyphens follow the second and fifth digits.
     */
    fun addInNo(){
        when (findViewById<EditText>(R.id.lg_ph_number).length()) {
            2 -> {
                findViewById<EditText>(R.id.lg_ph_number).setText(findViewById<EditText>(R.id.lg_ph_number).text.toString()+"-")
            }
            6 -> {
                findViewById<EditText>(R.id.lg_ph_number).setText(findViewById<EditText>(R.id.lg_ph_number).text.toString()+"-")
            }
        }
    }

    private fun otpRequest(){
        // The length includes hyphens, so "12-345-6" (six digits) has 8 characters and is
        // accepted; anything shorter only turns the message and the number red.
        if (findViewById<EditText>(R.id.lg_ph_number).text.toString().trim { it <= ' ' }.length<8) {
            findViewById<TextView>(R.id.lg_text_msg).setTextColor(resources.getColor(R.color.red_A700))
            findViewById<TextView>(R.id.lg_text_msg).setText("Please Enter a valid phone number")
            findViewById<EditText>(R.id.lg_ph_number).setTextColor(resources.getColor(R.color.red_A700))
        }
        else{
            // For example, picker "+1" and field "12-345-678" give "+1 12345678": the code and the
            // number are joined by a single space.
            val phoneNoComplete = "${findViewById<CountryCodePicker>(R.id.lg_ccp).selectedCountryCodeWithPlus} ${findViewById<EditText>(R.id.lg_ph_number).text.toString().replace("-","")}"

            // Every path through the listener below dismisses this dialog first.
            progressBar.show("Loading....")
            AndroidNetworking.post(ApiClass.signup)
                .addBodyParameter("type", "for_verification")
                .addBodyParameter("primary_number", phoneNoComplete)
                .setTag("signup")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        progressBar.dismiss()
                        // Success is detected by searching for this sentence in the whole JSON
                        // text, not by reading a status field.
                        if (response.toString().contains("successfully sent OTP on your phone number")){

                            // The code and number are stored under the keys "otp" and "OTPphoneNo"
                            // and also passed as extras to the next screen.
                            SaveStringInSF("otp",response!!.getString("otp_code"))
                            SaveStringInSF("OTPphoneNo",response.getString("primary_number"))

                            startActivity(Intent(this@LoginActivity,VerifyPhoneNumberActivity::class.java)
                                .putExtra(IntentConstent.PHONE_NO,response.getString("primary_number"))
                                .putExtra(IntentConstent.INTENT_OTP,response.getString("otp_code"))
                                .putExtra(IntentConstent.MSG,response.getString("message")))
                        }else {
                            // Any other response must contain an "error" field, otherwise
                            // getString throws.
                            val alert=MyAlert(this@LoginActivity)
                            alert.show("Message",response!!.getString("error"))
                        }
                    }

                    override fun onError(anError: ANError?) {
                        progressBar.dismiss()

                        // errorDetail distinguishes a reply the server rejected from a request
                        // that never reached it.
                        if(anError!!.errorDetail=="responseFromServerError"){
                            val errorBdy=anError.errorBody

                            // A server error body that mentions "Unauthenticated" leads to logOut;
                            // any other server error shows the exception message.
                            if (errorBdy.contains("Unauthenticated")){
                                MyAlert(this@LoginActivity).logOut("Unauthenticated","This account use on another device, To use on this device please try to login again.")
                            }else {
                                showErrorSnackBar(findViewById<RelativeLayout>(R.id.rr_root),anError.message.toString())
                            }
                        }
                        else if (anError.errorDetail=="connectionError"){
                            // A connection failure shows a fixed prompt to check connectivity
                            // instead of the server's text.
                            showSnackbar(findViewById<RelativeLayout>(R.id.rr_root),"Internet Not working. Please check Internet Connection")
                        }
                        else{
                            showSnackbar(findViewById<RelativeLayout>(R.id.rr_root),"Something went wrong please try again.")
                        }
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks the runtime for a garbage collection once the activity is torn down; the request is
        // only a hint.
        Runtime.getRuntime().gc()
    }

}
