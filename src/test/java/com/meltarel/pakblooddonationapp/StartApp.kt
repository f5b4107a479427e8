package com.meltarel.pakblooddonationapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meltarel.pakblooddonationapp.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: Robolectric creates App and the launcher MainActivity from the
 * manifest, and this prints what the first screen shows. Not one of the tests (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.title} ==")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        when (view) {
            is EditText -> println("${view.hint}: ${view.text}")
            is TextView -> println(view.text)
            is ImageView -> view.contentDescription?.let { println("($it)") }
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
