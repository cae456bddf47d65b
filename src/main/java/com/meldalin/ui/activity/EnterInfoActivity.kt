/*
 * Collects a username, an optional email and an optional profile picture for the phone number
 * passed in the launching intent, then submits them to the signup endpoint. On creation it posts
 * that number to the login endpoint, and if the server knows it, the returned id, name, email and
 * picture prefill the form. The stored id later turns the signup into an update of that user. A
 * picture picked through Pix comes back in onActivityResult and is kept as a file path that
 * updateInfo uploads as multipart data. A successful submit saves the user record and access
 * token, then moves on to PIN checking.
 */
package com.meldalin.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.fxn.pix.Options
import com.fxn.pix.Pix
import com.fxn.utility.ImageQuality
import com.meldalin.R
import com.meldalin.constent.IntentConstent
import com.meldalin.utils.MyAlert
import com.meldalin.utils.MyProgressBar
import com.meldalin.webservices.ApiClass
import com.briteno.superclass.BaseActivity
import com.briteno.utils.Constent
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.android.synthetic.main.activity_enter_info.*

import okhttp3.MediaType

import org.json.JSONObject

class EnterInfoActivity : BaseActivity(true), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var bitmap: Bitmap? = null
    var MEDIA_TYPE: MediaType? = null
    private var file: File? = null
    /**
     * Holds the chosen image's path, or is empty when no image was picked or it was removed;
     * updateInfo attaches a file only when this is non-empty.
     */
    var profilePath: String = ""
    var phoneNo: String = ""
    /**
     * Stays empty until the login lookup returns a known user; updateInfo sends it as id only when
     * non-empty, so an empty value means a new registration.
     */
    internal var user_id: String = ""
    /**
     * Each request has its own progress bar, so each callback dismisses only the one its request
     * showed.
     */
    lateinit var loginRequestProgressbar: MyProgressBar
    lateinit var updateInfoProgressbar: MyProgressBar
    private val MEDIA_TYPE_GALLERY = 1
    private val MEDIA_TYPE_CAPTURE = 2
    private var selectedimage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_info)
        init()
        setListener()
        // Runs last because it reads phoneNo and uses loginRequestProgressbar, both set in init.
        loginRequest()
    }

    private fun init() {
        loginRequestProgressbar = MyProgressBar(this)
        updateInfoProgressbar = MyProgressBar(this)
        phoneNo = intent.getStringExtra(IntentConstent.PHONE_NO)
    }

    private fun setListener() {
        en_img_view_back.setOnClickListener(this)
        en_tv_upload_pf.setOnClickListener(this)
        en_tv_next.setOnClickListener(this)
        en_img_view_remove.setOnClickListener(this)
        en_checkbox_term_a_condition.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == en_checkbox_term_a_condition) {
            if (isChecked) {
                // Checking the box opens the terms page, while unchecking does nothing; onClick
                // reads the box's checked state before it allows a submit.
                startActivity(Intent(this, WebviewActivity::class.java))
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == en_tv_upload_pf) {

            // Request code 1004 must match the branch in onActivityResult, or the picked image is
            // ignored.
            val options = Options.init().setRequestCode(1004) //Request code for activity results
                    .setCount(1) //Number of images to restict selection count
                    .setFrontfacing(true) //Front Facing camera on start
                    .setImageQuality(ImageQuality.HIGH) //Image Quality
                    .setScreenOrientation(Options.SCREEN_ORIENTATION_PORTRAIT) //Orientaion
                    .setPath("/Meldalin/profile/") //Custom Path For media Storage
            Pix.start(this, options)


        } else if (v == en_img_view_remove) {
            // Only the preview and the path are reset, so the next submit sends an empty
            // profile_image parameter instead of a file.
            profilePath = ""
            en_img_view_show_img.setImageResource(R.drawable.user_place_holder)
        } else if (v == en_tv_next) {
            // The trim drops every character up to the space code, and a name needs at least three
            // characters left: "ab  " trims to "ab" (length 2) and is rejected, while "abc" passes
            // on to the terms check.
            if (en_username.text.toString().trim { it <= ' ' }.length > 2) {
                if (en_checkbox_term_a_condition.isChecked) {
                    updateInfo()
                } else {
                    showErrorSnackBar(ll_root, "Please read and accept the Terms and Conditions to continue.")
                }
            } else {
                showErrorSnackBar(ll_root, "Please Enter User Name.")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only RESULT_OK with request 1004 and non-null data; a cancelled pick leaves the
        // earlier profilePath as it was.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                1004 -> if (data != null) {
                    val path = data.getStringArrayListExtra(Pix.IMAGE_RESULTS)
                    // The picker allows one image (setCount(1)), so only the first returned path
                    // is used.
                    if (path.size > 0) {
                        profilePath = path[0]
                        val streamOut: Bitmap?
                        val mImageFile = File(profilePath)
                        // The path is already stored before this check; only the preview depends
                        // on the file existing.
                        if (mImageFile.exists()) {
                            streamOut = BitmapFactory.decodeFile(mImageFile.getAbsolutePath())
                            en_img_view_show_img.setImageBitmap(streamOut)
                        }
                    }
                }
            }
        }
    }

    fun loginRequest() {
        loginRequestProgressbar.show("Loading....")
        AndroidNetworking.post(ApiClass.login)
                .addBodyParameter("primary_number", phoneNo)
                .setTag("login")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        loginRequestProgressbar.dismiss()
                        val responseChk = response.toString();
                        // Outcomes are told apart by searching the serialized response for message
                        // text. An unregistered number leaves the form empty and user_id blank, so
                        // the later submit creates a new user.
                        if (responseChk.contains("this number is not registered")) {
                            // an unregistered number simply starts with empty fields
                        } else if (responseChk.contains("successfully loggedin")) {
                            val data = response!!.getJSONObject("data")
                            user_id = data.getString("id")
                            // The stored picture path is relative and is appended to the image
                            // base URL; Picasso shows the placeholder while loading and on
                            // failure.
                            var profile_pic = ApiClass.imageBaseUrl + data.getString("profile_pic")
                            Picasso.get()
                                    .load(profile_pic)
                                    .error(R.drawable.user_place_holder)
                                    .placeholder(R.drawable.user_place_holder)
                                    .into(en_img_view_show_img)
                            en_username.setText(data.getString("username"))
                            var email: String = data.getString("email")
                            val primaryNumber: String = data.getString("primary_number") + "@gmail.com"
                            email = if (email == primaryNumber) {
                                ""
                            } else {
                                data.getString("email")
                            }
                            en_email.setText(email)
                        } else {
                            // Any other response shows the server's "error" field in a dialog.
                            val dialog = MyAlert(this@EnterInfoActivity)
                            dialog.show("Message", response!!.getString("error"))
                        }
                    }

                    // Covers network and parse failures: the error message goes to a snack bar and
                    // the progress bar is hidden.
                    override fun onError(anError: ANError?) {
                        showErrorSnackBar(ll_root, anError!!.message.toString())
                        loginRequestProgressbar.dismiss()
                    }
                })
    }

    private fun updateInfo() {
        updateInfoProgressbar.show("Loading....")
        // The same multipart request both creates and updates a user; the optional id added below
        // decides which.
        val requestBuilder = AndroidNetworking.upload(ApiClass.signup)
                .addMultipartParameter("username", en_username.text.toString())
                .addMultipartParameter("email", en_email.text.toString())
                .addMultipartParameter("primary_number", phoneNo)
                .setTag("login")
                .setPriority(Priority.HIGH)
        if (!user_id.equals("", ignoreCase = true)) {
            requestBuilder.addMultipartParameter("id", user_id)
        }
        if (!profilePath.equals("", ignoreCase = true)) {
            requestBuilder.addMultipartFile("profile_image", File(profilePath))
        } else {
            // With no image chosen, the key is still sent, as an empty text value instead of a
            // file part.
            requestBuilder.addMultipartParameter("profile_image", "")
        }
        requestBuilder.build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        updateInfoProgressbar.dismiss()
                        val responseChk = response.toString();
                        if (responseChk.contains("this number is not registered")) {
                        } else if (responseChk.contains("successfully registered")) {
                            val data = response!!.getJSONObject("user")
                            // Saves the whole user object plus its id and the access token under
                            // these keys.
                            SaveStringInSF("user_uata", data.toString())
                            SaveStringInSF("user_id", data.getString("id"))
                            SaveStringInSF("access_token", response.getString("access_token"))

                            // The alert's button starts ChangePinActivity with PIN_REQUEST_FOR set
                            // to "check_pin".
                            MyAlert(this@EnterInfoActivity).showFinshAll("Message", "Welcome to SAMPLE FREIGHT!", Intent(this@EnterInfoActivity, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, "check_pin"))

                        } else {
                            val responseData = response!!.getString("message")
                            // Username errors take precedence over email errors, and only the
                            // first message of the chosen array is shown; if neither key is
                            // present, nothing is shown.
                            if (responseData.contains("error")) {
                                val errorObject = response.getJSONObject("errors")
                                val usernameError = errorObject.optJSONArray("username");
                                val emailError = errorObject.optJSONArray("email");
                                if (usernameError != null) {
                                    showErrorSnackBar(ll_root, usernameError.getString(0))
                                } else if (emailError != null) {
                                    showErrorSnackBar(ll_root, emailError.getString(0))
                                }
                            } else {
                                showErrorSnackBar(ll_root, "Something went wrong Please try again")
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        showErrorSnackBar(ll_root, anError!!.message.toString())
                        updateInfoProgressbar.dismiss()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only requests a garbage collection; the runtime may ignore it.
        Runtime.getRuntime().gc()
    }
}
