/*
 * Checks the register-profile and add-donor forms and what they store. Each test signs in by phone
 * first, which lands on the profile screen, and stored reads the written documents back from
 * Firestore. The locally cached copies are checked in the same SharedPreferences file that Utility
 * writes. Writes are made to fail by adding a collection name to writeDenied, and every failed or
 * invalid save must leave the user on the form with nothing cached or stored.
 */
package com.meltarel.pakblooddonationapp

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.pakblooddonationapp.models.User
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppRobot() {

    /**
     * Reads the finished task's snapshot; toObject gives null when no document has that id.
     */
    private fun stored(collection: String, id: String, type: Class<*>) =
        FirebaseFirestore.getInstance().collection(collection).document(id).get().result.toObject(type)

    @Test
    fun registerSavesUserAndProfileThenOpensMain() {
        signIn("03331234567")
        fillPerson("Ali", 2, "28", "Multan", "Street 1")
        click(R.id.btn_register)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The phone number stored comes from the signed-in account, dial code included.
        assertEquals(User(uid, "+923331234567"), stored(Constants.DB_COLLECTION_USERS, uid, User::class.java))
        // Form position 2 is stored as bloodGroupId 3.
        val profile = UserProfile(uid, "Ali", 3, 28, "+923331234567", "Multan", "Street 1", false)
        assertEquals(profile, stored(Constants.DB_COLLECTION_USERS_PROFILES, uid, UserProfile::class.java))
        // Opens the same preferences file that Utility writes.
        val preferences = activity.getSharedPreferences("pak_blood_donation", Context.MODE_PRIVATE)
        assertTrue(preferences.getString(Constants.PREF_KEY_USER_PROFILE, "")!!.contains("\"name\":\"Ali\""))
        assertTrue(preferences.getString(Constants.PREF_KEY_USER, "")!!.contains(uid))
        assertEquals(R.id.mainFragment, destination)

        // Back leaves the app rather than returning to the sign-in screens.
        assertEquals(false, activity.mNavController.popBackStack())
    }

    @Test
    fun failedWritesKeepTheProfileScreenAndCacheNothing() {
        signIn()
        fillPerson("Ali", 0, "30", "Lahore", "Mall Road")
        val preferences = activity.getSharedPreferences("pak_blood_donation", Context.MODE_PRIVATE)
        val denied = FirebaseFirestore.getInstance().writeDenied
        // The users write fails, so no user may be cached and the screen stays.
        denied += Constants.DB_COLLECTION_USERS
        click(R.id.btn_register)
        assertEquals(R.id.profileFragment, destination)
        assertFalse(preferences.contains(Constants.PREF_KEY_USER))

        denied.clear()
        // Now users can be written but profiles cannot; only the profile key is checked, since the
        // user may be cached by this attempt.
        denied += Constants.DB_COLLECTION_USERS_PROFILES
        click(R.id.btn_register)
        assertEquals(R.id.profileFragment, destination)
        assertFalse(preferences.contains(Constants.PREF_KEY_USER_PROFILE))
    }

    @Test
    fun formsMarkTheFirstEmptyFieldAndSaveNothing() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        type(R.id.et_name, "Ali")
        click(R.id.btn_register)
        // Only the first empty field, age, is marked, and the filled name has no error.
        assertEquals(activity.getString(R.string.msg_required), error(R.id.et_age))
        assertNull(error(R.id.et_name))
        assertNull(stored(Constants.DB_COLLECTION_USERS, uid, User::class.java))
        assertEquals(R.id.profileFragment, destination)

        // A complete profile registers and leads to main, where the add-donor screen is opened.
        fillPerson("Ali", 0, "30", "Lahore", "Mall Road")
        click(R.id.btn_register)
        click(R.id.btn_add_donor)
        val donors = FirebaseFirestore.getInstance().collection(Constants.DB_COLLECTION_USERS_PROFILES)
        val before = donors.get().result.documents.size
        fillPerson("Sara", 0, "25", "", "Street 2")
        click(R.id.btn_save)
        assertEquals(activity.getString(R.string.msg_required), error(R.id.et_city_or_village))
        // The empty city blocks the save, so the count of stored profiles is unchanged.
        assertEquals(before, donors.get().result.documents.size)
    }
}
