/*
 * Edits a user profile held as JSON under the "user_uata" key. onCreate runs init, setListener and
 * setui, in that order, to fill the form from the stored profile. Tapping the avatar starts the
 * Pix picker with request code 1004, and onActivityResult keeps the chosen file in profilePath.
 * The done button runs updateProfile, which sends the fields and the image as one multipart
 * upload. On a matching response, updateProfile overwrites "user_uata" with the returned user and
 * goes back after 500 ms.
 */
package com.meldalin.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.fxn.pix.Options
import com.fxn.pix.Pix
import com.fxn.utility.ImageQuality
import com.hbb20.CountryCodePicker
import com.meldalin.R
import com.meldalin.utils.MyProgressBar
import com.meldalin.webservices.ApiClass
import com.briteno.superclass.BaseActivity
import com.briteno.utils.JsonParsingMethod
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import org.json.JSONObject

class EditProfileActivity() : BaseActivity(true), View.OnClickListener {
    /**
     * Shown before the upload starts and dismissed in both the response callback and the error
     * callback.
     */
    lateinit var updateInfoProgressbar: MyProgressBar
    /**
     * Stays empty until an image is picked; updateProfile checks it to decide between sending a
     * file and sending an empty profile_image part.
     */
    var profilePath: String = ""
    /**
     * Set in init and read by setui; because it is lateinit, reading it before init runs throws.
     */
    lateinit var userProfileJson: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // Both pickers get a default code first, and setui replaces it for any stored number that
        // splits into a code and a number.
        findViewById<CountryCodePicker>(R.id.ep_p_ccp).setCountryForPhoneCode(264)
        findViewById<CountryCodePicker>(R.id.ep_ccp).setCountryForPhoneCode(264)
        // init must run before setui, since setui reads userProfileJson.
        init()
        setListener()
        setui()
    }


    private fun init() {
        updateInfoProgressbar = MyProgressBar(this)
        userProfileJson = JSONObject(getStringFromSF("user_uata"))
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.edit_profile_close_bt).setOnClickListener(this)
        findViewById<TextView>(R.id.edit_profile_done).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.edit_profile_user_img).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Matches the clicked view against each view looked up again by id, by equality.
        when (v) {
            findViewById<ImageView>(R.id.edit_profile_close_bt) -> {
                finish()
            }

            findViewById<TextView>(R.id.edit_profile_done) -> {
                updateProfile()
            }

            findViewById<CircleImageView>(R.id.edit_profile_user_img) -> {
                var options = Options.init()
                    .setRequestCode(1004)                                           //Request code for activity results
                    .setCount(1)                                                    //Number of images to restrict selection count
                    .setFrontfacing(true)                                           //Front Facing camera on start
                    .setImageQuality(ImageQuality.HIGH)
                    .setScreenOrientation(Options.SCREEN_ORIENTATION_PORTRAIT)
                    .setPath("/Meldalin/profile/")

                // The result comes back to onActivityResult under request code 1004, set just
                // above.
                Pix.start(this, options)
            }
        }
    }

    public fun setui() {
        // The stored "profile_pic" value is appended to ApiClass.imageBaseUrl; if the load fails,
        // the placeholder drawable is shown instead.
        var url: String =
            ApiClass.imageBaseUrl + JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "profile_pic"
            )
        Picasso.get().load(url).error(R.drawable.user_place_holder)
            .placeholder(R.drawable.user_place_holder)
            .into(findViewById<CircleImageView>(R.id.edit_profile_user_img))
        // Falls back to "username" when "name" reads as the text "null", in any letter case.
        findViewById<EditText>(R.id.edit_profile_fullname).setText(
            if (JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
                    .equals("null", true)
            ) {
                JsonParsingMethod.getStringFromJSONObject(
                    userProfileJson,
                    "username"
                )
            } else {
                JsonParsingMethod.getStringFromJSONObject(userProfileJson, "name")
            }
        )
        findViewById<EditText>(R.id.edit_profile_email).setText(
            JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "email"
            )
        )
        // Numbers are stored as "<+country code> <number>"
        if (!JsonParsingMethod.getStringFromJSONObject(userProfileJson, "primary_number")
                .equals("null", true)
        ) {
            // With limit 2, only the first space splits, so "+44 7700 900123" gives ["+44", "7700
            // 900123"] and the number keeps its inner spaces.
            var primaryNo: List<String> = JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "primary_number"
            ).split(" ", limit = 2)

            // A value with no space gives one element, and then both the field and the picker are
            // left as they were.
            if (primaryNo.isNotEmpty() && primaryNo.size > 1) {

                findViewById<EditText>(R.id.edit_profile_primary_no).setText(primaryNo[1])
                // Removes "+" and parses the rest, so "+44" becomes 44; a prefix that is not
                // numeric makes toInt throw.
                findViewById<CountryCodePicker>(R.id.ep_p_ccp).setCountryForPhoneCode(primaryNo[0].replace("+", "").toInt())
            }
        }

        if (!JsonParsingMethod.getStringFromJSONObject(userProfileJson, "secondary_number")
                .equals("null", true)
        ) {
            // Parsed the same way as primary_number, but it fills the secondary field and the
            // ep_ccp picker.
            var secondaryNumber = JsonParsingMethod.getStringFromJSONObject(
                userProfileJson,
                "secondary_number"
            ).split(" ", limit = 2)

            if (secondaryNumber.isNotEmpty() && secondaryNumber.size > 1) {
                findViewById<EditText>(R.id.edit_profile_secondary_no).setText(
                    secondaryNumber[1])
                findViewById<CountryCodePicker>(R.id.ep_ccp).setCountryForPhoneCode(secondaryNumber[0].replace("+", "").toInt())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled picks, other request codes and results with no intent data.
        if (resultCode == Activity.RESULT_OK && requestCode == 1004 && data != null) {
            var value: ArrayList<String> = data.getStringArrayListExtra(Pix.IMAGE_RESULTS)!!
            if (value.size > 0) {
                // Only the first path is used, matching the count of 1 set in the picker options.
                profilePath = value.get(0)
                var file: File = File(profilePath)
                if (file.exists()) {
                    // Only previews the image; the upload later reads the file again from
                    // profilePath.
                    var bitmap: Bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    findViewById<CircleImageView>(R.id.edit_profile_user_img).setImageBitmap(bitmap)
                }
            }
        }
    }

    fun updateProfile() {
        // An empty number is sent as an empty string, with no country code in front.
        var secondaryNo: String = findViewById<EditText>(R.id.edit_profile_secondary_no).text.toString().trim()
        var primaryNo: String = findViewById<EditText>(R.id.edit_profile_primary_no).text.toString().trim()
        if (secondaryNo != "")
            // Rebuilds the "<+code> <number>" form that setui splits, e.g. "+44" and "7700 900123"
            // give "+44 7700 900123".
            secondaryNo =  findViewById<CountryCodePicker>(R.id.ep_ccp).selectedCountryCodeWithPlus + " " + secondaryNo
        if (primaryNo != "")
            primaryNo =  findViewById<CountryCodePicker>(R.id.ep_p_ccp).selectedCountryCodeWithPlus + " " + primaryNo

        updateInfoProgressbar.show("Loading....")
        // Sends the token stored under "access_token" as a Bearer header, with name and email
        // taken from the fields exactly as typed, untrimmed.
        var anr: ANRequest.MultiPartBuilder =
            AndroidNetworking.upload(ApiClass.updateProfile)
                .setTag("updateProfile")
                .addHeaders("Accept", "application/json")
                .addHeaders(
                    "Authorization",
                    "Bearer " + getStringFromSF("access_token")
                )
                .addMultipartParameter(
                    "name",
                    findViewById<EditText>(R.id.edit_profile_fullname).text.toString()
                )
                .addMultipartParameter(
                    "email",
                    findViewById<EditText>(R.id.edit_profile_email).text.toString()
                )

                .addMultipartParameter("primary_number", primaryNo)
                .addMultipartParameter(
                    "secondary_number",
                    secondaryNo
                )
                .setPriority(Priority.HIGH)

        // With no new image picked, profile_image goes out as an empty text part instead of a
        // file.
        if (profilePath.equals("", true)) {
            anr.addMultipartParameter("profile_image", "")
        } else
            anr.addMultipartFile("profile_image", File(profilePath))
        anr.build().getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                updateInfoProgressbar.dismiss()
                // Checks by substring search of the whole response text. A response containing
                // "new_image" or "Success" is handled the same way: the "user" object is stored
                // and the activity then returns.
                if (response.toString().contains("new_image")) {
                    SaveStringInSF("user_uata", response!!.getJSONObject("user").toString())

                    showSnackbarSuccess(
                        this@EditProfileActivity.findViewById<LinearLayout>(R.id.ll_root),
                        "User Profile Update Successfully."
                    )
                    autoback()
                } else if (response.toString().contains("Success")) {
                    SaveStringInSF("user_uata", response!!.getJSONObject("user").toString())

                    showSnackbarSuccess(
                        this@EditProfileActivity.findViewById<LinearLayout>(R.id.ll_root),
                        "User Profile Update Successfully."
                    )
                    autoback()
                } else {
                    // Any other response shows its "message" field as an error.
                    showErrorSnackBar(
                        this@EditProfileActivity.findViewById<LinearLayout>(R.id.ll_root),
                        response!!.getString("message")
                    )
                }
            }

            override fun onError(anError: ANError?) {
                showErrorSnackBar(
                    this@EditProfileActivity.findViewById<LinearLayout>(R.id.ll_root),
                    anError!!.message.toString()
                )
                updateInfoProgressbar.dismiss()
            }


        })
    }

    /**
     * Waits 500 ms before calling onBackPressed, so the success snackbar stays on screen for that
     * long before the screen closes.
     */
    fun autoback() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                onBackPressed()
            }
        }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only asks for a garbage collection after the base teardown; the runtime may ignore the
        // request.
        Runtime.getRuntime().gc()
    }
}
