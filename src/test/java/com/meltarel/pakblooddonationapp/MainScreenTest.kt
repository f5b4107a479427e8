/*
 * Checks the main screen a registered user reaches: its buttons, sharing, contact intents, toolbar
 * states and sign-out from the menu. Intents can be checked only once installAppFor registers a
 * handler for them; each started intent is then read back with nextStartedIntent. Navigation is
 * checked by the nav controller's current destination, and each screen is left again with
 * popBackStack followed by idle so the next step starts from main. The toolbar is read from the
 * activity's decor view, because it lies outside the fragment's view.
 */
package com.meltarel.pakblooddonationapp

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.firebase.auth.FirebaseAuth
import com.meltarel.pakblooddonationapp.util.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppRobot() {

    /**
     * Toolbar views are searched in the whole window, not in the current fragment's view.
     */
    private val toolbar get() = activity.window.decorView

    @Before
    fun signInFirst() {
        signInAndRegister()
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun mainButtonsOpenTheirScreensAndShareTheApp() {
        // The native ad template view is part of the main layout.
        assertNotNull(view<TemplateView>(R.id.natvie_ad_purchase_detail_fragment))
        // Without a handler for plain-text ACTION_SEND, no share intent could start.
        installAppFor(IntentFilter(Intent.ACTION_SEND, "text/plain"))
        click(R.id.btn_share_app)
        val share = nextStartedIntent()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the app's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Constants.APP_LINK))
        for ((button, screen) in listOf(
            R.id.btn_blood_donors to R.id.personsListFragment,
            R.id.btn_add_donor to R.id.addPersonFragment,
            R.id.btn_contact_us to R.id.contactUsFragment
        )) {
            click(button)
            assertEquals(screen, destination)
            // Popping and idling returns to main so the next button in the list can be clicked.
            activity.mNavController.popBackStack()
            idle()
        }
    }

    @Test
    fun contactUsEmailsAndCallsTheMakers() {
        click(R.id.btn_contact_us)
        installAppFor(IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        installAppFor(IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") })
        click(R.id.img_email)
        val email = nextStartedIntent()!!
        // The address goes in EXTRA_EMAIL as a one-element array; the data is a bare "mailto:".
        assertEquals(Uri.parse("mailto:"), email.data)
        assertArrayEquals(arrayOf(Constants.COMPANY_EMAIL_ADDRESS), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(activity.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT))
        // Each call icon dials its own company number from Constants.
        click(R.id.img_call_ufone_number)
        assertEquals(Uri.parse("tel:" + Constants.COMPANY_UFONE_NUMBER), nextStartedIntent()!!.data)
        click(R.id.img_call_jazz_number)
        assertEquals(Uri.parse("tel:" + Constants.COMPANY_JAZZ_NUMBER), nextStartedIntent()!!.data)
    }

    @Test
    fun toolbarShowsEachScreenAndBackPops() {
        val title = toolbar.findViewById<TextView>(R.id.tv_title)
        click(R.id.btn_contact_us)
        assertEquals(activity.getString(R.string.title_contact_us), title.text)
        assertEquals(View.VISIBLE, toolbar.findViewById<ImageView>(R.id.img_back).visibility)
        // On inner screens the back icon replaces the menu icon.
        assertEquals(View.GONE, toolbar.findViewById<ImageView>(R.id.img_menu).visibility)

        click(R.id.img_back, toolbar)
        assertEquals(R.id.mainFragment, destination)
        assertEquals(activity.getString(R.string.app_name), title.text)
        assertEquals(View.GONE, toolbar.findViewById<ImageView>(R.id.img_back).visibility)
        assertEquals(View.VISIBLE, toolbar.findViewById<ImageView>(R.id.img_menu).visibility)

        click(R.id.btn_blood_donors)
        // The donor list hides the whole toolbar, and it returns once the list is popped.
        assertEquals(View.GONE, activity.mToolbar.visibility)
        activity.mNavController.popBackStack()
        idle()
        assertEquals(View.VISIBLE, activity.mToolbar.visibility)
    }

    @Test
    fun signOutFromTheMenuShowsLogin() {
        click(R.id.img_menu, toolbar)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the sign-out item, as a tap on it would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.item_sign_out))
        idle()
        // Sign-out clears the Firebase user as well as returning to login.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.loginFragment, destination)
    }
}
