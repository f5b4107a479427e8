/*
 * Drives the add-donor and donor-list screens after a signed-in, registered user reaches the main
 * screen. Each test writes donors under its own city, so records left by other tests stay out of
 * its searches and counts. Saved data is checked by querying the profiles collection directly, and
 * the list is checked by scrolling the RecyclerView until no further page loads. Dialing is
 * checked by the intent that was started, which can only resolve because a tel handler is
 * installed before each test.
 */
package com.meltarel.pakblooddonationapp

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.pakblooddonationapp.dialogs.PersonDetailDialog
import com.meltarel.pakblooddonationapp.fragments.PersonDetailFragment
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Every test starts signed in and registered, so it begins on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class DonorsTest : AppRobot() {

    /** A city of this test's own, so donors of other tests don't show. */
    private val city = "Kasur" + System.nanoTime()
    /**
     * The same collection the app writes donors to; tests read it straight back to check what was
     * saved.
     */
    private val donors = FirebaseFirestore.getInstance().collection(Constants.DB_COLLECTION_USERS_PROFILES)

    /**
     * Looked up again on each use, because the screen and its views change as the test navigates.
     */
    private val list get() = view<RecyclerView>(R.id.rv_persons)

    @Before
    fun signInFirst() {
        signInAndRegister()
        installAppFor(IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") })
    }

    /**
     * Form spinner positions are one less than Blood ids, since this form has no "All" entry:
     * position 0 saves id 1 and position 2 saves id 3.
     */
    private fun addDonor(name: String, bloodPosition: Int, phoneNo: String) {
        fillPerson(name, bloodPosition, "31", city, "House 9")
        type(R.id.et_phone_no, phoneNo)
        click(R.id.btn_save)
    }

    /**
     * Unlike the add form, the list's spinner includes "All" at position 0, so here the position
     * equals the Blood id; 3 selects "B+".
     */
    private fun search(text: String, bloodPosition: Int = 0) {
        type(R.id.et_search, text)
        click(R.id.img_search)
        select(R.id.sp_blood_groups, bloodPosition)
    }

    /** Scrolls until no further page comes and returns the rows' names and blood groups. */
    private fun scrollToEnd(): List<Pair<String, String>> {
        // Starting at -1 makes the loop run at least once; it stops when scrolling to the last row
        // loads no new page.
        var shown = -1
        while (shown != list.adapter!!.itemCount) {
            shown = list.adapter!!.itemCount
            list.scrollToPosition(shown - 1)
            idle()
        }
        // Each row is scrolled into view before it is read, because the RecyclerView has view
        // holders only for rows on screen.
        return (0 until shown).map { position ->
            list.scrollToPosition(position)
            idle()
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            row.findViewById<TextView>(R.id.tv_name).text.toString() to row.findViewById<TextView>(R.id.tv_blood_group).text.toString()
        }
    }

    /** The name, blood group, phone, city and address that a donor's details show. */
    private fun details(root: View) = listOf(R.id.tv_name, R.id.tv_blood_group, R.id.tv_phone_no, R.id.tv_city_or_village, R.id.tv_address)
        .map { root.findViewById<TextView>(it).text.toString() }

    @Test
    fun addDonorSavesItUnderTheSignedInUser() {
        click(R.id.btn_add_donor)
        assertEquals(activity.getString(R.string.title_add_person), activity.tvTitle.text)
        addDonor("Bilal", 0, "03211234567")
        assertEquals("Person Successfully Added!", ShadowToast.getTextOfLatestToast())
        // An empty name field shows the form was cleared after a successful save.
        assertEquals("", view<EditText>(R.id.et_name).text.toString())
        val saved = donors.whereEqualTo("city_or_village", city).get().result.toObjects(UserProfile::class.java)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Spinner position 0 is stored as bloodGroupId 1, and the donor carries the signed-in
        // user's uid with admin left false.
        assertEquals(listOf(UserProfile(uid, "Bilal", 1, 31, "03211234567", city, "House 9", false)), saved)
    }

    @Test
    fun donorListPagesFiltersAndSearchesByCity() {
        // For i from 0 to 36, i % 4 picks 1, 3, 3 or 7, so group 3 ("B+") is used when i % 4 is 1
        // or 2: nine times each, eighteen in all.
        val groups = listOf(1, 3, 3, 7)
        repeat(37) { donors.document().set(UserProfile("x", "Donor$it", groups[it % 4], 20, "0300", city, "Street")) }
        // These five donors' cities start with "Z", so a search for this test's city must leave
        // them out.
        repeat(5) { donors.document().set(UserProfile("x", "Other$it", 3, 20, "0300", "Z$city", "Street")) }
        click(R.id.btn_blood_donors)
        // Before any search, only the first page is loaded.
        assertEquals(Constants.PAGE_LIMIT.toInt(), list.adapter!!.itemCount)
        // Away and back, as after a call from a donor's dialog.
        controller.pause().resume()

        search(city)
        val rows = scrollToEnd()
        // All 37 donors appear exactly once across pages, and no "Other" donor appears.
        assertEquals((0 until 37).map { "Donor$it" }.toSet(), rows.map { it.first }.toSet())
        assertEquals(37, rows.size)

        search(city, 3)
        val bPositive = scrollToEnd()
        assertEquals(18, bPositive.size)
        assertEquals(setOf("B+"), bPositive.map { it.second }.toSet())

        // The search is started without idling, then the screen is left at once, so its results
        // arrive after the fragment is gone; reaching the main screen shows this completes without
        // a crash.
        type(R.id.et_search, "Z$city")
        view<View>(R.id.img_search).performClick()
        leaveAtOnce()
        idle()
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun failedSaveKeepsTheFormAndLeavingDuringASaveIsSafe() {
        click(R.id.btn_add_donor)
        // Writes to the profiles collection now fail, so the save below must leave the typed
        // values in place.
        FirebaseFirestore.getInstance().writeDenied += Constants.DB_COLLECTION_USERS_PROFILES
        addDonor("Zara", 0, "03001112223")
        assertEquals("Zara", view<EditText>(R.id.et_name).text.toString())

        FirebaseFirestore.getInstance().writeDenied.clear()
        // The save is started without idling, and the screen is left at once, so the write
        // finishes after the fragment is gone.
        view<View>(R.id.btn_save).performClick()
        leaveAtOnce()
        idle()
        assertEquals(R.id.mainFragment, destination)
        assertEquals("Person Successfully Added!", ShadowToast.getTextOfLatestToast())
        // Only one Zara is stored, since the denied save wrote nothing.
        assertEquals(listOf("Zara"), donors.whereEqualTo("city_or_village", city).get().result.toObjects(UserProfile::class.java).map { it.name })
    }

    @Test
    fun addedDonorShowsItsBloodGroupInListAndDialog() {
        click(R.id.btn_add_donor)
        addDonor("Hina", 2, "03451234567")
        // The back button sits in the activity's toolbar, not in the fragment's view.
        click(R.id.img_back, activity.window.decorView)
        click(R.id.btn_blood_donors)
        search(city, 3)
        // Form position 2 was saved as id 3, which the list shows as "B+".
        assertEquals(listOf("Hina" to "B+"), scrollToEnd())

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // A lambda rather than a value, because recreate() restores a new dialog instance and the
        // old one's view would be stale.
        val dialog = { (activity.supportFragmentManager.findFragmentByTag("Order Detail Dialog") as PersonDetailDialog).mView }
        assertEquals(listOf("Hina", "B+", "03451234567", city, "House 9"), details(dialog()))
        recreate()
        // The dialog keeps the donor's details across recreation.
        assertEquals(listOf("Hina", "B+", "03451234567", city, "House 9"), details(dialog()))
        click(R.id.img_call, dialog())
        assertEquals(Uri.parse("tel:03451234567"), nextStartedIntent()!!.data)
        click(R.id.img_close, dialog())
        assertNull(activity.supportFragmentManager.findFragmentByTag("Order Detail Dialog"))
    }

    @Test
    fun donorScreenShowsTheProfileItIsGivenAndDials() {
        val profile = UserProfile("x", "Sana", 8, 40, "03011234567", city, "House 3")
        // Navigates with the arguments that newInstance builds, so the screen must read the
        // profile from its arguments alone.
        activity.mNavController.navigate(R.id.personDetailFragment, PersonDetailFragment.newInstance("", "", profile).arguments)
        idle()
        // bloodGroupId 8 is shown as "O-".
        assertEquals(listOf("Sana", "O-", "03011234567", city, "House 3"),
            details(screen))
        assertEquals(activity.getString(R.string.title_person_detail), activity.tvTitle.text)
        click(R.id.img_call)
        assertEquals(Uri.parse("tel:03011234567"), nextStartedIntent()!!.data)
    }
}
