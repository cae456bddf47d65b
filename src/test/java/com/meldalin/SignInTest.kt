/*
 * Drives the phone sign-in screens under Robolectric: splash, phone-number login, code
 * verification and profile registration. Each test builds one activity, presses its keypad and
 * buttons, and checks the texts, dialogs and started intents that result. Any step that calls the
 * server queues a canned JSON answer on TestServer first, then reads the sent form back with
 * requests.take(). Answers arrive asynchronously and are posted to the main thread, so the test
 * polls with waitFor until the screen reacts. Login stores the code and number in shared
 * preferences, and the verification screen can later be started from those values alone.
 */
package com.meldalin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.briteno.utils.Constent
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
import java.time.Duration

class SignInTest : AppTest() {

    /**
     * setup() runs the activity through create, start and resume and makes it visible, so the
     * keypad views can take clicks at once.
     */
    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Presses 8,1,1,2,3,4,5,6,7 (nine digits), which the field shows as "81-123-4567", as the end
     * of loginTypesNumberAndRequestsCode asserts.
     */
    private fun typeNumber(login: LoginActivity) = click(login, R.id.lg_num8, R.id.lg_num1, R.id.lg_num1, R.id.lg_num2,
        R.id.lg_num3, R.id.lg_num4, R.id.lg_num5, R.id.lg_num6, R.id.lg_num7)

    @Test
    fun getStartedAsksPermissionsAndOpensLogin() {
        val splash = Robolectric.buildActivity(AfterSplashActivity::class.java).setup().get()
        // The splash asks for the camera permission as soon as it is created, before any click.
        assertTrue(shadowOf(splash).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        click(splash, R.id.txt_get_started)
        // Get Started must both open LoginActivity and finish the splash.
        assertEquals(LoginActivity::class.java.name, started(splash).component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loginTypesNumberAndRequestsCode() {
        val login = login()
        // The picker starts on +264, which is the prefix later sent with the number.
        assertEquals("+264", login.findViewById<CountryCodePicker>(R.id.lg_ccp).selectedCountryCodeWithPlus)
        click(login, R.id.lg_num8, R.id.lg_num1, R.id.lg_num1, R.id.lg_num2, R.id.lg_num3)
        // A dash follows each completed group, so five digits already show a trailing dash.
        assertEquals("81-123-", text(login, R.id.lg_ph_number))
        click(login, R.id.lg_num_c)
        // One C press on "81-123-" removes the 3 together with the dash it left trailing, giving
        // "81-12".
        assertEquals("81-12", text(login, R.id.lg_ph_number))
        click(login, R.id.lg_num_c, R.id.lg_num_c, R.id.lg_num_c)
        // Three more presses go "81-1", "81", "8", each dropping a digit and any dash left at the
        // end.
        assertEquals("8", text(login, R.id.lg_ph_number))
        // Clears the last digit so typeNumber starts from an empty field.
        click(login, R.id.lg_num_c)
        typeNumber(login)
        assertEquals("81-123-4567", text(login, R.id.lg_ph_number))

        // The reply must be queued before the click that sends the request.
        TestServer.reply("""{"message":"successfully sent OTP on your phone number","otp_code":"4821","primary_number":"+264 811234567"}""")
        click(login, R.id.login_Next)
        // The form joins prefix and digits with a space and drops the dashes; URL encoding turns
        // "+" into %2B and the space into %20.
        assertEquals("type=for_verification&primary_number=%2B264%20811234567", TestServer.requests.take().body.readUtf8())
        // The answer comes back on another thread and is posted to the main looper, so the started
        // activity appears only after some polling.
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val verify = started(login)
        assertEquals(VerifyPhoneNumberActivity::class.java.name, verify.component!!.className)
        assertEquals("4821", verify.getStringExtra(IntentConstent.INTENT_OTP))
        assertEquals("+264 811234567", verify.getStringExtra(IntentConstent.PHONE_NO))
        // Both values land under the "otp" and "OTPphoneNo" keys, which
        // verifyResendsSmsCodeFillsAndBackReturnsToLogin seeds directly.
        assertEquals("4821", prefs().getString("otp", null))
        assertEquals("+264 811234567", prefs().getString("OTPphoneNo", null))
    }

    @Test
    fun loginErrors() {
        val login = login()
        // Two digits fail the local check, so the message shows in red and nothing reaches the
        // server.
        click(login, R.id.lg_num8, R.id.lg_num1, R.id.login_Next)
        assertEquals("Please Enter a valid phone number", text(login, R.id.lg_text_msg))
        assertEquals(app.getColor(R.color.red_A700), login.findViewById<TextView>(R.id.lg_text_msg).currentTextColor)
        assertTrue(TestServer.requests.isEmpty())

        typeNumber(login)
        // A JSON "error" field is shown in an alert dialog with its text.
        TestServer.reply("""{"error":"The primary number format is invalid."}""")
        click(login, R.id.login_Next)
        waitFor { alertMessage() == "The primary number format is invalid." }

        // With the networking stub, a non-2xx status becomes an error whose detail is
        // "responseFromServerError", and the screen shows that detail as the snackbar text.
        TestServer.reply("""{"message":"Server Error"}""", 500)
        click(login, R.id.login_Next)
        waitFor { snackbarText(login) == "responseFromServerError" }

        // With the server unreachable, the request fails to connect and the snackbar asks the user
        // to check the connection.
        TestServer.down { click(login, R.id.login_Next); waitFor { snackbarText(login) == "Internet Not working. Please check Internet Connection" } }

        // A 401 answer raises the other-device alert, and confirming it starts LoginActivity
        // again.
        TestServer.reply("""{"message":"Unauthenticated."}""", 401)
        click(login, R.id.login_Next)
        waitFor { alertMessage()?.startsWith("This account use on another device") == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LoginActivity::class.java.name, started(login).component!!.className)
    }

    /**
     * The activity gets the phone number, which may be null, and the expected code 4821 as extras.
     */
    private fun verify(phoneNo: String?) = Robolectric.buildActivity(VerifyPhoneNumberActivity::class.java,
        Intent(app, VerifyPhoneNumberActivity::class.java).putExtra(IntentConstent.PHONE_NO, phoneNo).putExtra(IntentConstent.INTENT_OTP, "4821")).setup().get()

    /**
     * Joins the four pin boxes in order; empty boxes add nothing, so two filled boxes read "48".
     */
    private fun pins(activity: Activity) = listOf(R.id.vpn_pin_1, R.id.vpn_pin_2, R.id.vpn_pin_3, R.id.vpn_pin_4).joinToString("") { text(activity, it) }

    @Test
    fun verifyTypesCodeAndOpensEnterInfo() {
        val verify = verify("+264 811234567")
        click(verify, R.id.vpn_num4, R.id.vpn_num8, R.id.vpn_num2, R.id.vpn_num1)
        assertEquals("4821", pins(verify))
        // C clears from the last filled box backwards, so two presses leave "48".
        click(verify, R.id.vpn_num_c, R.id.vpn_num_c)
        assertEquals("48", pins(verify))
        // Retyping 2,1 completes 4821, which matches the extra, so Next opens EnterInfoActivity
        // and passes the number on.
        click(verify, R.id.vpn_num2, R.id.vpn_num1, R.id.vpn_Next)
        val enterInfo = started(verify)
        assertEquals(EnterInfoActivity::class.java.name, enterInfo.component!!.className)
        assertEquals("+264 811234567", enterInfo.getStringExtra(IntentConstent.PHONE_NO))
    }

    @Test
    fun verifyRejectsMissingOrWrongCode() {
        val verify = verify("+264 811234567")
        click(verify, R.id.vpn_num1, R.id.vpn_num2, R.id.vpn_Next)
        // With only two boxes filled, Next shows a message in the screen and does not compare the
        // code.
        assertEquals("Please enter valid code", text(verify, R.id.vpn_ph_msg))
        click(verify, R.id.vpn_num3, R.id.vpn_num4, R.id.vpn_Next)
        // After 3,4 the boxes read 1234, which does not match 4821, so Next empties all four,
        // shows the alert and starts nothing.
        assertEquals("", pins(verify))
        assertEquals(" OTP Not Match.Please Try Again!", alertMessage())
        assertEquals(null, shadowOf(verify).nextStartedActivity)
    }

    @Test
    fun verifyResendsSmsCodeFillsAndBackReturnsToLogin() {
        // The activity is built without extras and must take the number and code from these
        // preference keys.
        prefs().edit().putString("OTPphoneNo", "+264 811234567").putString("otp", "4821").apply()
        val verify = Robolectric.buildActivity(VerifyPhoneNumberActivity::class.java).setup().get()
        // Resend cannot be clicked at first; after three minutes on the main looper's clock its
        // label reads "Resend OTP".
        assertEquals(false, verify.findViewById<View>(R.id.vpn_resend_deco).isClickable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("Resend OTP", text(verify, R.id.vpn_resend_deco))
        TestServer.reply("""{"message":"successfully sent OTP on your phone number","otp_code":"7310","primary_number":"+264 811234567"}""")
        click(verify, R.id.vpn_resend_deco)
        // The resend posts the same form as login, and the new code 7310 then replaces 4821 in
        // preferences.
        assertEquals("type=for_verification&primary_number=%2B264%20811234567", TestServer.requests.take().body.readUtf8())
        waitFor { prefs().getString("otp", null) == "7310" }

        val consent = Intent("consent")
        val retrieved = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
        // The app does not hold SmsRetriever.SEND_PERMISSION yet, so this broadcast must not start
        // the consent screen.
        app.sendBroadcast(retrieved)
        idle()
        assertEquals(null, shadowOf(verify).nextStartedActivityForResult)
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Each call sends the broadcast, expects the consent intent to be started for a result,
        // and returns an SMS text containing the given code.
        fun smsGives(code: String) {
            app.sendBroadcast(retrieved)
            idle()
            assertEquals(consent, shadowOf(verify).nextStartedActivityForResult.intent)
            shadowOf(verify).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Meldalin verification code: $code"))
        }
        smsGives("1111")
        // An SMS code of 1111 does not match 7310, so the same mismatch alert appears.
        assertEquals(" OTP Not Match.Please Try Again!", alertMessage())
        click(verify, R.id.vpn_num7, R.id.vpn_num3, R.id.vpn_num1)
        assertEquals("731", pins(verify))
        // The code from the SMS opens EnterInfoActivity even though only three digits were typed
        // by hand.
        smsGives("7310")
        assertEquals(EnterInfoActivity::class.java.name, started(verify).component!!.className)

        // The back arrow leads to LoginActivity.
        click(verify, R.id.img_vpn_back)
        assertEquals(LoginActivity::class.java.name, started(verify).component!!.className)
    }

    private fun enterInfo(login: String): EnterInfoActivity {
        // The screen posts the number during creation, so its reply is queued before the activity
        // is built.
        TestServer.reply(login)
        val enterInfo = Robolectric.buildActivity(EnterInfoActivity::class.java,
            Intent(app, EnterInfoActivity::class.java).putExtra(IntentConstent.PHONE_NO, "+264 811234567")).setup().get()
        // Unlike the login request, this form carries only primary_number.
        assertEquals("primary_number=%2B264%20811234567", TestServer.requests.take().body.readUtf8())
        return enterInfo
    }

    @Test
    fun enterInfoPrefillsPicksPictureAndRegisters() {
        val enterInfo = enterInfo("""{"message":"successfully loggedin","data":{"id":7,"username":"anna","email":"+264 811234567@gmail.com","profile_pic":"a.jpg","primary_number":"+264 811234567"}}""")
        // The username comes from the lookup's data, but the email field stays empty even though
        // the data holds an email.
        waitFor { text(enterInfo, R.id.en_username) == "anna" }
        assertEquals("", text(enterInfo, R.id.en_email))

        pickPicture(enterInfo, R.id.en_tv_upload_pf, "me.png")
        val image = enterInfo.findViewById<ImageView>(R.id.en_img_view_show_img)
        assertTrue(image.drawable is BitmapDrawable)
        // Removing the picture puts back the placeholder resource; a second pick follows so the
        // upload has a file.
        click(enterInfo, R.id.en_img_view_remove)
        assertEquals(R.drawable.user_place_holder, shadowOf(image.drawable).createdFromResId)
        pickPicture(enterInfo, R.id.en_tv_upload_pf, "me.png")

        enterInfo.findViewById<CheckBox>(R.id.en_checkbox_term_a_condition).isChecked = true
        // Ticking the terms box opens the terms page in WebviewActivity.
        assertEquals(WebviewActivity::class.java.name, started(enterInfo).component!!.className)

        TestServer.reply("""{"message":"successfully registered","user":{"id":7,"name":null,"username":"anna","email":"a@mail.example"},"access_token":"tok"}""")
        click(enterInfo, R.id.en_tv_next)
        val form = TestServer.requests.take().body.readUtf8()
        // The multipart form carries the id 7 from the lookup answer, a one-byte part, and the
        // picture under its own file name.
        assertTrue(form.contains("name=\"id\"\r\nContent-Length: 1\r\n\r\n7"))
        assertTrue(form.contains("name=\"profile_image\"; filename=\"me.png\""))
        waitFor { alertMessage() == "Welcome to SAMPLE FREIGHT!" }
        // After registering, user.id is stored as the string "7", along with the token and the
        // user object under "user_uata".
        assertEquals("7", prefs().getString("user_id", null))
        assertEquals("tok", prefs().getString("access_token", null))
        assertEquals("anna", JSONObject(prefs().getString("user_uata", null)!!).getString("username"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val pin = started(enterInfo)
        assertEquals(ChangePinActivity::class.java.name, pin.component!!.className)
        // Confirming the welcome alert opens ChangePinActivity in check_pin mode.
        assertEquals("check_pin", pin.getStringExtra(Constent.PIN_REQUEST_FOR))
    }

    @Test
    fun enterInfoErrors() {
        val blocked = enterInfo("""{"error":"This number is blocked"}""")
        // An "error" field in the lookup answer is shown in an alert.
        waitFor { alertMessage() == "This number is blocked" }

        val enterInfo = enterInfo("""{"message":"this number is not registered"}""")
        idle()
        // A number that is not registered leaves the username empty for the user to fill in.
        assertEquals("", text(enterInfo, R.id.en_username))
        click(enterInfo, R.id.en_tv_next)
        // The username is checked before the terms box, so each check blocks the request until it
        // passes.
        waitFor { snackbarText(enterInfo) == "Please Enter User Name." }
        enterInfo.findViewById<EditText>(R.id.en_username).setText("anna")
        click(enterInfo, R.id.en_tv_next)
        waitFor { snackbarText(enterInfo) == "Please read and accept the Terms and Conditions to continue." }
        enterInfo.findViewById<CheckBox>(R.id.en_checkbox_term_a_condition).isChecked = true

        TestServer.reply("""{"message":"validation error","errors":{"username":["The username has already been taken."],"email":["The email must be a valid email address."]}}""")
        click(enterInfo, R.id.en_tv_next)
        // Of several field errors, the username error is the one shown; with only an email error,
        // that message shows instead.
        waitFor { snackbarText(enterInfo) == "The username has already been taken." }
        TestServer.reply("""{"message":"validation error","errors":{"email":["The email must be a valid email address."]}}""")
        click(enterInfo, R.id.en_tv_next)
        waitFor { snackbarText(enterInfo) == "The email must be a valid email address." }
        // Failed registrations store no user id.
        assertEquals(null, prefs().getString("user_id", null))
    }
}
