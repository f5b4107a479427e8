/*
 * Sets up the shared Utility instance with the base context once, when the application process
 * starts.
 */
package com.meltarel.pakblooddonationapp

import androidx.multidex.MultiDexApplication
import com.meltarel.pakblooddonationapp.util.Utility

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Utility.createInstance(baseContext)
    }
}
