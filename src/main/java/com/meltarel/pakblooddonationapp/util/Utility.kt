/*
 * Bundles app-wide helpers: debug logging, short and long toasts, hiding the keyboard, ad requests
 * and fixed lists. The helpers live on the companion, so callers use them without an instance. The
 * single instance made by createInstance owns a private SharedPreferences file, and saveUser and
 * saveUserProfile write the signed-in user and donor profile into it as JSON through one shared
 * Gson. createInstance must run before anything reads instance, which is null until then.
 */
package com.meltarel.pakblooddonationapp.util

import android.content.Context
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.Gson
import com.meltarel.pakblooddonationapp.models.Blood
import com.meltarel.pakblooddonationapp.models.Country
import com.meltarel.pakblooddonationapp.models.User
import com.meltarel.pakblooddonationapp.models.UserProfile

/**
 * Logging, toasts, the keyboard, ad requests and the app's fixed lists. The instance, made once by
 * App, keeps the signed-in user and profile in SharedPreferences as JSON.
 */
class Utility private constructor(private val context: Context) {

    /**
     * MODE_PRIVATE keeps the file to this app; the name must match what readers of these keys
     * open, as ProfileTest does.
     */
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveUser(user: User) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new JSON.
        preferences.edit().putString(Constants.PREF_KEY_USER, gson.toJson(user)).apply()
    }

    /**
     * The profile is stored whole, every field included, replacing whatever was under this key
     * before.
     */
    fun saveUserProfile(userProfile: UserProfile) {
        preferences.edit().putString(Constants.PREF_KEY_USER_PROFILE, gson.toJson(userProfile)).apply()
    }

    /**
     * Uses the context captured at construction, so callers need only the view.
     */
    fun hideSoftKeyboard(view: View) {
        hideSoftKeyboard(context, view)
    }

    companion object {
        private const val PREFS_NAME = "pak_blood_donation"
        private val gson = Gson()

        /**
         * Each call to createInstance replaces the previous instance, along with the preferences
         * it wraps.
         */
        var instance: Utility? = null

        fun createInstance(context: Context) {
            instance = Utility(context)
        }

        /**
         * Country names with their dial codes; Pakistan comes first.
         */
        val countryCodesArrayList = arrayListOf(
            Country("Pakistan", "+92"),
            Country("Saudi Arabia", "+966"),
            Country("United Arab Emirates", "+971"),
            Country("United Kingdom", "+44"),
            Country("United States", "+1")
        )

        /**
         * A new list on every call. Entry 0, "All", stands for no blood group; each id is the
         * entry's index.
         */
        fun bloodTypesArrayList() = arrayListOf("All", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")
            .mapIndexedTo(ArrayList()) { index, bloodType -> Blood(index, bloodType) }

        /**
         * Every logging helper writes nothing unless Env.SHOW_LOGS is true, so release output can
         * be silenced in one place.
         */
        fun d(tag: String, message: String) {
            if (Env.SHOW_LOGS) Log.d(tag, message)
        }

        fun d(tag: String, throwable: Throwable) {
            if (Env.SHOW_LOGS) Log.d(tag, throwable.toString(), throwable)
        }

        /**
         * The throwable may be null, in which case only the message is logged.
         */
        fun w(tag: String, message: String, throwable: Throwable?) {
            if (Env.SHOW_LOGS) Log.w(tag, message, throwable)
        }

        fun e(tag: String, message: String) {
            if (Env.SHOW_LOGS) Log.e(tag, message)
        }

        fun showToast(context: Context, text: String) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        fun showToastLong(context: Context, text: String) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }

        /**
         * The keyboard is hidden for the window the view is attached to; a view that is not yet
         * attached gives no window token, so nothing is hidden.
         */
        fun hideSoftKeyboard(context: Context, view: View) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * A plain request with no targeting or extras.
         */
        fun getAdRequestObj(): AdRequest = AdRequest.Builder().build()

        /**
         * Registers the one device id from Constants as a test device, so ads requested on it are
         * served as test ads.
         */
        fun getAdRequestConfiguration(): RequestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf(Constants.TEST_DEVICE_QMobile_Infinity_E))
            .build()
    }
}
