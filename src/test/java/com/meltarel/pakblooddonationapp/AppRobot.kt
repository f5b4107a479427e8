package com.meltarel.pakblooddonationapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.pakblooddonationapp.activities.MainActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.random.Random

/**
 * Drives the app as a user would: launches MainActivity signed out, then types, taps and waits.
 * The auth and Firestore stand-ins keep their data for the whole run, so each test uses its own
 * phone numbers and cities.
 */
abstract class AppRobot {
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    @Before
    fun launch() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().writeDenied.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    /** The activity is made again from its saved state, as on rotation. */
    fun recreate() {
        activity = controller.recreate().get()
        idle()
    }

    /** Presses back and lets the screen go at once, before answers still on their way arrive. */
    fun leaveAtOnce() {
        activity.onBackPressedDispatcher.onBackPressed()
        navHostFragments.executePendingTransactions()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    val destination get() = activity.mNavController.currentDestination!!.id

    /** The fragment manager of the nav host, which holds the screens. */
    val navHostFragments get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager

    val currentFragment get() = navHostFragments.primaryNavigationFragment!!

    val screen: View get() = currentFragment.requireView()

    fun <T : View> view(id: Int): T = screen.findViewById(id)

    fun click(id: Int, root: View = screen) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun error(id: Int) = view<EditText>(id).error?.toString()

    fun select(id: Int, position: Int) {
        view<Spinner>(id).setSelection(position)
        idle()
    }

    fun newPhoneNo() = "0300" + Random.nextInt(1000000, 9999999)

    /** Taps Send code and returns the code of the SMS that the stand-in writes to the log. */
    fun sendCode(phoneNo: String): String? {
        ShadowLog.clear()
        type(R.id.et_phone_no, phoneNo)
        click(R.id.btn_send_code)
        return ShadowLog.getLogsForTag("SMS").lastOrNull()?.msg?.let { Regex("(\\d{6}) is").find(it)?.groupValues?.get(1) }
    }

    fun signIn(phoneNo: String = newPhoneNo()) {
        type(R.id.et_verification_code, sendCode(phoneNo)!!)
        click(R.id.btn_verify_code)
    }

    /** Fills the person fields that the profile and add-donor forms share. */
    fun fillPerson(name: String, bloodPosition: Int, age: String, city: String, address: String) {
        type(R.id.et_name, name)
        select(R.id.sp_blood_groups, bloodPosition)
        type(R.id.et_age, age)
        type(R.id.et_city_or_village, city)
        type(R.id.et_address, address)
    }

    /** Signs a new user in and registers a profile, which leads to the main screen. */
    fun signInAndRegister(phoneNo: String = newPhoneNo()) {
        signIn(phoneNo)
        fillPerson("Owner", 0, "30", "Lahore", "Mall Road")
        click(R.id.btn_register)
    }

    /** Lets one app on the device take the intents that the filter matches. */
    fun installAppFor(filter: IntentFilter) {
        val component = ComponentName("org.example.handler", "org.example.handler.Handler${filter.getAction(0)}")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter)
    }

    fun nextStartedIntent(): Intent? = shadowOf(activity).nextStartedActivity
}
