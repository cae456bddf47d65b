/*
 * Robolectric tests of the passcode, dashboard, profile, help and terms screens against
 * TestServer. Each test starts a screen with prepared preferences and drives it by clicking view
 * ids. It then checks stored preferences, started intents, server requests, snackbar texts and
 * whether the screen finishes.
 */
package com.meldalin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.briteno.utils.Constent
import com.hbb20.CountryCodePicker
import com.meldalin.ui.activity.ChangePinActivity
import com.meldalin.ui.activity.DashboardActivity
import com.meldalin.ui.activity.EditProfileActivity
import com.meldalin.ui.activity.HelpActivity
import com.meldalin.ui.activity.WebviewActivity
import com.meldalin.webservices.ApiClass
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Opens the passcode screen with its purpose extra: "check_pin" checks or creates the
     * passcode, and "User_profile" changes it.
     */
    private fun changePin(requestFor: String) = Robolectric.buildActivity(ChangePinActivity::class.java,
        Intent(app, ChangePinActivity::class.java).putExtra(Constent.PIN_REQUEST_FOR, requestFor)).setup().get()

    /**
     * Clicked in order, these enter the passcode "1973".
     */
    private val digits = intArrayOf(R.id.CP_num1, R.id.CP_num9, R.id.CP_num7, R.id.CP_num3)

    @Test
    fun checkPinCreatesPasscodeThenOpensDashboard() {
        // No PIN is stored yet, so the screen offers to create one; saving stores the digits and
        // opens the dashboard with CHECK_PIN set.
        val pin = changePin("check_pin")
        assertEquals("Create Passcode", text(pin, R.id.CP_title))
        click(pin, *digits)
        click(pin, R.id.CP_save)
        assertEquals("1973", prefs().getString("PIN", null))
        val dashboard = started(pin)
        assertEquals(DashboardActivity::class.java.name, dashboard.component!!.className)
        assertTrue(dashboard.getBooleanExtra(Constent.CHECK_PIN, false))

        // With the PIN now stored, the same digits pass the check, but the dashboard opens only
        // after background work, hence waitFor.
        val again = changePin("check_pin")
        click(again, *digits)
        click(again, R.id.CP_save)
        waitFor { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, started(again).component!!.className)
    }

    @Test
    fun checkPinErrors() {
        prefs().edit().putString("PIN", "1973").apply()
        val pin = changePin("check_pin")
        // A single digit is too short and gives the on-screen prompt rather than a snackbar.
        click(pin, R.id.CP_num1, R.id.CP_save)
        assertEquals("Please enter passcode", text(pin, R.id.CP_ph_msg))
        // Together with the earlier 1 these make "1234", which differs from the stored PIN.
        click(pin, R.id.CP_num2, R.id.CP_num3, R.id.CP_num4, R.id.CP_save)
        waitFor { snackbarText(pin) == "Pass code does not match" }
        // Four clears empty the entry before the right digits are typed.
        repeat(4) { click(pin, R.id.CP_num_c) }
        click(pin, *digits)
        // With the server down, even the matching passcode stops at the connection message, so the
        // check reaches the server before the dashboard opens.
        TestServer.down {
            click(pin, R.id.CP_save)
            waitFor { snackbarText(pin) == "Internet Not working. Please check Internet Connection" }
        }
        // Only the back press finishes the screen.
        assertTrue(!pin.isFinishing)
        pin.onBackPressed()
        assertTrue(pin.isFinishing)
    }

    @Test
    fun userProfileChangesPasscodeAndGoesBack() {
        prefs().edit().putString("PIN", "1973").apply()
        // In this mode the new digits replace the stored PIN at once; the screen finishes only
        // after the success snackbar.
        val pin = changePin("User_profile")
        click(pin, R.id.CP_num2, R.id.CP_num4, R.id.CP_num6, R.id.CP_num8, R.id.CP_save)
        assertEquals("2468", prefs().getString("PIN", null))
        waitFor { snackbarText(pin) == "Pass code successfully changed" }
        waitFor { pin.isFinishing }
    }

    @Test
    fun refusedPhoneStateOffersSettingsAndChecksAgain() {
        val pin = changePin("User_profile")
        // The screen asks for READ_PHONE_STATE on start.
        val request = shadowOf(pin).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        // Refusing it shows the settings dialog, whose positive button closes it and opens this
        // app's details page with request code 1001.
        pin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(pin).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals(1001, settings.requestCode)
        assertTrue(!dialog.isShowing)
        // Coming back from settings makes the screen ask again, so a new request replaces the old
        // one.
        shadowOf(pin).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(shadowOf(pin).lastRequestedPermission !== request)
    }

    @Test
    fun dashboardOpensProfilePasscodeAndHelp() {
        // Each label starts its own screen, and started() pops them in click order.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        click(dashboard, R.id.txt_edit_profile)
        assertEquals(EditProfileActivity::class.java.name, started(dashboard).component!!.className)
        click(dashboard, R.id.txt_change_pin)
        val pin = started(dashboard)
        assertEquals(ChangePinActivity::class.java.name, pin.component!!.className)
        assertEquals("User_profile", pin.getStringExtra(Constent.PIN_REQUEST_FOR))
        click(dashboard, R.id.txt_help)
        assertEquals(HelpActivity::class.java.name, started(dashboard).component!!.className)
    }

    private fun editProfile(): EditProfileActivity {
        // name is JSON null, so the full-name field shows the username; the phone numbers carry
        // country codes for the pickers.
        prefs().edit().putString("access_token", "tok").putString("user_uata", """{"id":7,"name":null,"username":"anna",""" +
            """"email":"a@mail.example","primary_number":"+264 81 123 4567","secondary_number":"+27 82 111 2222","profile_pic":"a.jpg"}""").apply()
        return Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
    }

    @Test
    fun editProfileShowsUserAndUpdates() {
        val edit = editProfile()
        // Each number is split into the picker's code and the rest, so "+264 81 123 4567" becomes
        // +264 and "81 123 4567".
        assertEquals("anna", text(edit, R.id.edit_profile_fullname))
        assertEquals("a@mail.example", text(edit, R.id.edit_profile_email))
        assertEquals("81 123 4567", text(edit, R.id.edit_profile_primary_no))
        assertEquals("+264", edit.findViewById<CountryCodePicker>(R.id.ep_p_ccp).selectedCountryCodeWithPlus)
        assertEquals("82 111 2222", text(edit, R.id.edit_profile_secondary_no))
        assertEquals("+27", edit.findViewById<CountryCodePicker>(R.id.ep_ccp).selectedCountryCodeWithPlus)

        // After picking, the new picture shows as a bitmap in the profile image.
        pickPicture(edit, R.id.edit_profile_user_img, "new.png")
        assertTrue(edit.findViewById<ImageView>(R.id.edit_profile_user_img).drawable is BitmapDrawable)

        // The reply is queued before the click, although the server thread would wait for it
        // anyway.
        TestServer.reply("""{"message":"Success new_image","user":{"id":7,"name":"Anna","username":"anna"}}""")
        click(edit, R.id.edit_profile_done)
        val request = TestServer.requests.take()
        // The token from preferences is sent as a Bearer header.
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        val form = request.body.readUtf8()
        // The form carries the full stored number, 16 characters long, and the picked file's name.
        assertTrue(form.contains("name=\"primary_number\"\r\nContent-Length: 16\r\n\r\n+264 81 123 4567"))
        assertTrue(form.contains("filename=\"new.png\""))
        waitFor { snackbarText(edit) == "User Profile Update Successfully." }
        // The user object in the reply replaces the stored one, and then the screen finishes.
        assertEquals("Anna", JSONObject(prefs().getString("user_uata", null)!!).getString("name"))
        waitFor { edit.isFinishing }
    }

    @Test
    fun editProfileShowsRefusalsAndErrors() {
        val edit = editProfile()
        // A 200 reply without a user shows its message as it is.
        TestServer.reply("""{"message":"The email has already been taken."}""")
        click(edit, R.id.edit_profile_done)
        waitFor { snackbarText(edit) == "The email has already been taken." }
        // A 401 shows the generic error text; neither reply changes the stored user or closes the
        // screen.
        TestServer.reply("""{"message":"Unauthenticated."}""", 401)
        click(edit, R.id.edit_profile_done)
        waitFor { snackbarText(edit) == "responseFromServerError" }
        assertEquals("anna", JSONObject(prefs().getString("user_uata", null)!!).getString("username"))
        assertTrue(!edit.isFinishing)
    }

    @Test
    fun helpOpensTermsAndMailsSupport() {
        // Registers a mail app's compose activity for text/html sends so contact-us has a target;
        // the started intent names that activity directly.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/html"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.google.android.gm"; name = "com.google.android.gm.Compose" } })
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        // Terms opens WebviewActivity, and the back image finishes help.
        click(help, R.id.ll_tac)
        assertEquals(WebviewActivity::class.java.name, started(help).component!!.className)
        click(help, R.id.ll_contactus)
        val mail = started(help)
        assertEquals("com.google.android.gm.Compose", mail.component!!.className)
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        click(help, R.id.img_back)
        assertTrue(help.isFinishing)
    }

    @Test
    fun webviewShowsTerms() {
        val webview = Robolectric.buildActivity(WebviewActivity::class.java).setup().get()
        // The web view's last load must be ApiClass's terms address.
        assertEquals(ApiClass.Terms_and_Conditions_of_Service, shadowOf(webview.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
