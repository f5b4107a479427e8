package com.meltarel.pakblooddonationapp

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.meltarel.pakblooddonationapp.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun signedOutUserIsSentToLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.loginFragment, activity.mNavController.currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_phone_no_container).visibility)
    }
}
