package com.meldalin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.briteno.utils.Constent
import com.fxn.pix.Pix
import com.hbb20.CountryCodePicker
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.meldalin.constent.IntentConstent
import com.meldalin.ui.activity.AfterSplashActivity
import com.meldalin.ui.activity.ChangePinActivity
import com.meldalin.ui.activity.EnterInfoActivity
import com.meldalin.ui.activity.LoginActivity
import com.meldalin.ui.activity.VerifyPhoneNumberActivity
import com.meldalin.ui.activity.WebviewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

class SignInTest : AppTest() {

    private fun prefs() = app.getSharedPreferences("meldalin", 0)

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun click(activity: Activity, vararg ids: Int) = ids.forEach { activity.findViewById<View>(it).performClick() }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun typeNumber(login: LoginActivity) = click(login, R.id.lg_num8, R.id.lg_num1, R.id.lg_num1, R.id.lg_num2,
        R.id.lg_num3, R.id.lg_num4, R.id.lg_num5, R.id.lg_num6, R.id.lg_num7)

    @Test
    fun getStartedAsksPermissionsAndOpensLogin() {
        val splash = Robolectric.buildActivity(AfterSplashActivity::class.java).setup().get()
        assertTrue(shadowOf(splash).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        click(splash, R.id.txt_get_started)
        assertEquals(LoginActivity::class.java.name, started(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loginTypesNumberAndRequestsCode() {
        val login = login()
        assertEquals("+264", login.findViewById<CountryCodePicker>(R.id.lg_ccp).selectedCountryCodeWithPlus)
        click(login, R.id.lg_num8, R.id.lg_num1, R.id.lg_num1, R.id.lg_num2, R.id.lg_num3)
        assertEquals("81-123-", text(login, R.id.lg_ph_number))
        click(login, R.id.lg_num_c)
        assertEquals("81-12", text(login, R.id.lg_ph_number))
        click(login, R.id.lg_num_c, R.id.lg_num_c, R.id.lg_num_c)
        assertEquals("8", text(login, R.id.lg_ph_number))
        click(login, R.id.lg_num_c)
        typeNumber(login)
        assertEquals("81-123-4567", text(login, R.id.lg_ph_number))

        TestServer.reply("""{"message":"successfully sent OTP on your phone number","otp_code":"4821","primary_number":"+264 811234567"}""")
        click(login, R.id.login_Next)
        assertEquals("type=for_verification&primary_number=%2B264%20811234567", TestServer.requests.take().body.readUtf8())
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val verify = started(login)
        assertEquals(VerifyPhoneNumberActivity::class.java.name, verify.component!!.className)
        assertEquals("4821", verify.getStringExtra(IntentConstent.INTENT_OTP))
        assertEquals("+264 811234567", verify.getStringExtra(IntentConstent.PHONE_NO))
        assertEquals("4821", prefs().getString("otp", null))
        assertEquals("+264 811234567", prefs().getString("OTPphoneNo", null))
    }

    @Test
    fun loginErrors() {
        val login = login()
        click(login, R.id.lg_num8, R.id.lg_num1, R.id.login_Next)
        assertEquals("Please Enter a valid phone number", text(login, R.id.lg_text_msg))
        assertEquals(app.getColor(R.color.red_A700), login.findViewById<TextView>(R.id.lg_text_msg).currentTextColor)
        assertTrue(TestServer.requests.isEmpty())

        typeNumber(login)
        TestServer.reply("""{"error":"The primary number format is invalid."}""")
        click(login, R.id.login_Next)
        waitFor { alertMessage() == "The primary number format is invalid." }

        TestServer.reply("""{"message":"Server Error"}""", 500)
        click(login, R.id.login_Next)
        waitFor { snackbarText(login) == "responseFromServerError" }

        TestServer.down { click(login, R.id.login_Next); waitFor { snackbarText(login) == "Internet Not working. Please check Internet Connection" } }

        TestServer.reply("""{"message":"Unauthenticated."}""", 401)
        click(login, R.id.login_Next)
        waitFor { alertMessage()?.startsWith("This account use on another device") == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LoginActivity::class.java.name, started(login).component!!.className)
    }
}
