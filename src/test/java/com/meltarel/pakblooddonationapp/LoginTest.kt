/*
 * Covers both login paths: phone sign-in with an SMS code and the username/password form. Phone
 * sign-in goes through sendCode, which reads the code back from the "SMS" log tag, then through
 * the verify button. Where the user lands afterwards depends on whether a profile already exists:
 * the profile screen for a new user, the main screen for a registered one. The username/password
 * form is checked through its field errors, the enabled state of the button and the toast shown
 * after the sign-in result.
 */
package com.meltarel.pakblooddonationapp

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.meltarel.pakblooddonationapp.fragments.ui.login.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppRobot() {

    @Test
    fun newUserSignsInByPhoneAndGoesToProfile() {
        // Only step 1, the phone number, shows at first.
        assertEquals(View.GONE, view<View>(R.id.ll_verification_code_container).visibility)
        val code = sendCode("03001234567")
        assertEquals(View.GONE, view<View>(R.id.ll_phone_no_container).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.ll_verification_code_container).visibility)
        type(R.id.et_verification_code, code!!)
        click(R.id.btn_verify_code)
        // The typed number loses its leading zero and gains the "+92" dial code.
        assertEquals("+923001234567", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        // A user without a stored profile is sent to register one.
        assertEquals(R.id.profileFragment, destination)
    }

    @Test
    fun knownUserGoesToMainAndSignedInUserSkipsStepOne() {
        val phoneNo = newPhoneNo()
        signInAndRegister(phoneNo)
        signOut()
        signIn(phoneNo)
        assertEquals(R.id.mainFragment, destination)

        // Signed in while Help was open (as when the SMS is read automatically): back on the
        // login screen, step 1 is skipped.
        signOut()
        // The verification id is kept by the login fragment, so it is captured before leaving for
        // Help.
        val code = sendCode(phoneNo)!!
        val login = currentFragment as LoginFragment
        click(R.id.btn_help)
        assertEquals(R.id.contactUsFragment, destination)
        // Signs in directly with a credential, with no UI, as an automatic SMS read would.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(login.mVerificationId!!, code))
        click(R.id.img_back, activity.window.decorView)
        // Back on the login screen, the already signed-in user goes straight to main instead of
        // seeing step 1.
        assertEquals(R.id.mainFragment, destination)
    }

    private fun signOut() {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.item_sign_out))
        idle()
        assertEquals(R.id.loginFragment, destination)
    }

    @Test
    fun codeMustBeGivenAndRight() {
        val code = sendCode(newPhoneNo())!!
        click(R.id.btn_verify_code)
        assertEquals(activity.getString(R.string.label_required), error(R.id.et_verification_code))

        // Picks a six-digit code that cannot match the one sent.
        type(R.id.et_verification_code, if (code == "000000") "000001" else "000000")
        click(R.id.btn_verify_code)
        assertEquals(activity.getString(R.string.hint_invalid_verification_code_enter_again), error(R.id.et_verification_code))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.loginFragment, destination)
        // A failed verification must also stop the refresh indicator, not only show the error.
        assertFalse(activity.mSwipeRefreshLayout.isRefreshing)
    }

    @Test
    fun numberSentKeepsDialCodeAndDropsOneLeadingZero() {
        // Only one leading zero is dropped: "003001234567" is sent as "+9203001234567".
        sendCode("003001234567")
        assertTrue(ShadowLog.getLogsForTag("SMS").last().msg.startsWith("To +9203001234567:"))

        // Too short for a phone number: no code is sent and step 1 stays.
        launch()
        assertNull(sendCode("0300"))
        assertEquals(View.VISIBLE, view<View>(R.id.ll_phone_no_container).visibility)
    }

    @Test
    fun usernamePasswordFormValidatesAndSignsIn() {
        val login = view<Button>(R.id.login)
        type(R.id.username, "not-an-email")
        // Errors show while typing, before any button is pressed, since each change is validated.
        assertEquals(activity.getString(R.string.invalid_username), error(R.id.username))
        type(R.id.username, "donor@example.com")
        // "123" is shorter than the six characters required.
        type(R.id.password, "123")
        assertEquals(activity.getString(R.string.invalid_password), error(R.id.password))
        assertFalse(login.isEnabled)
        // "secret1" has seven characters and the address matches the e-mail pattern, so the form
        // is valid.
        type(R.id.password, "secret1")
        assertTrue(login.isEnabled)

        login.performClick()
        // The progress bar shows until the sign-in result arrives, which happens only after
        // idling.
        assertEquals(View.VISIBLE, view<ProgressBar>(R.id.loading).visibility)
        idle()
        assertEquals(View.GONE, view<ProgressBar>(R.id.loading).visibility)
        assertEquals("Welcome donor@example.com", ShadowToast.getTextOfLatestToast())

        type(R.id.password, "secret2")
        click(R.id.login)
        // A wrong password gives the login_failed message instead of a welcome.
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
    }
}
