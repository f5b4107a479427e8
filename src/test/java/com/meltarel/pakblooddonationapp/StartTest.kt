/*
 * Robolectric test that starts the app with no user signed in and checks that the shared Utility
 * instance exists, the login fragment is the current destination, the phone-number container is
 * shown and the toolbar is hidden.
 */
package com.meltarel.pakblooddonationapp

import android.view.View
import com.meltarel.pakblooddonationapp.util.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppRobot() {
    @Test
    fun appStartsAndSendsASignedOutUserToLogin() {
        assertNotNull(Utility.instance)
        assertEquals(R.id.loginFragment, destination)
        assertEquals(View.VISIBLE, view<View>(R.id.ll_phone_no_container).visibility)
        assertEquals(View.GONE, activity.mToolbar.visibility)
    }
}
