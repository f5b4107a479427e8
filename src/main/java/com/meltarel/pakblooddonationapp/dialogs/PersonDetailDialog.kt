/*
 * Shows one donor profile (name, blood group, phone, city or village, address) in an AlertDialog
 * with close and call icons and a banner ad. onCreateDialog inflates the layout into mView and
 * then runs the init, listener and present steps, which all read their views from it. The profile
 * is read from the arguments first and falls back to the field set by the one-argument
 * constructor. onResume loads the ad and switches the host activity's toolbar to a back button and
 * a detail title, and onPause restores the menu button and title.
 */
package com.meltarel.pakblooddonationapp.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.listeners.ResponseListener
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility

class PersonDetailDialog() : DialogFragment() {

    val TAG: String = PersonDetailDialog::class.java.simpleName

    lateinit var mView: View
    private var baseActivity: BaseActivity? = null
    /**
     * Assigned a fresh request on each loadBannerAd call, so it is only read after that call.
     */
    private lateinit var adRequest: AdRequest

    var mUserProfile: UserProfile? = null
    var responseListener: ResponseListener<String>? = null

    constructor(userProfile: UserProfile?) : this() {
        mUserProfile = userProfile
        // Kept in the arguments too, so the dialog that the system makes again on rotation has it.
        arguments = Bundle().apply { putParcelable(Constants.PREF_KEY_USER_PROFILE, userProfile) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached activity there is nothing to build the dialog on, so this throws
        // instead of returning a dialog.
        return activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            mView = LayoutInflater.from(context)
                .inflate(R.layout.person_detail_dialog, null)

            // initDataMembers has to run before presentValues and setClickListener, because it
            // sets baseActivity and the profile that both of them read.
            initDataMembers()
            initViews()
            setClickListener()
            presentValues()

            builder.setView(mView)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so each return to the dialog asks for a new banner ad.
        loadBannerAd()
        baseActivity?.hideMenuButton()
        baseActivity?.showBackButton()
        baseActivity?.updateTitle(getString(R.string.title_person_detail))
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Undoes the toolbar changes from onResume, so the host shows its menu and its own title
        // again.
        baseActivity?.showMenuButton()
        baseActivity?.hideBackButton()
        baseActivity?.resetTitle()
    }

    fun initViews() {
    }

    fun initDataMembers() {
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        baseActivity = activity as BaseActivity
        // If the arguments hold no profile, the value passed to the constructor is kept.
        mUserProfile = arguments?.getParcelable(Constants.PREF_KEY_USER_PROFILE) ?: mUserProfile
    }

    fun presentValues() {
        mView.findViewById<TextView>(R.id.tv_name).text = mUserProfile?.name
        // bloodGroupId is used as a zero-based index into the blood type list, so an id of 0 shows
        // the first entry's bloodType. A null profile or a null id throws here.
        mView.findViewById<TextView>(R.id.tv_blood_group).text = Utility.bloodTypesArrayList()
            .get(mUserProfile?.bloodGroupId!!).bloodType
        mView.findViewById<TextView>(R.id.tv_phone_no).text = mUserProfile?.phoneNo
        mView.findViewById<TextView>(R.id.tv_city_or_village).text = mUserProfile?.city_or_village
        mView.findViewById<TextView>(R.id.tv_address).text = mUserProfile?.address
    }

    fun setClickListener() {
        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener(View.OnClickListener {
            // The dialog is dismissed before the listener runs, and the listener always receives
            // the fixed string "Good".
            dialog!!.dismiss()
            if (responseListener != null) {
                responseListener?.onSuccess("Good")
            }
        })

        mView.findViewById<ImageView>(R.id.img_call).setOnClickListener(View.OnClickListener {
            // The phone number must not be null, because the non-null assertion throws before
            // dialing.
            baseActivity?.dialPhoneNumber(mUserProfile?.phoneNo!!)
        })


        // The listener is attached once, when the dialog is created, and only logs events apart
        // from the reload on close.
        mView.findViewById<AdView>(R.id.ad_view_PersonDetailDialog_fragment).adListener =
            object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdLoaded")
                }

                override fun onAdFailedToLoad(adError: Int) {
                    // Code to be executed when an ad request fails.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdFailedToLoad: errorCode = $adError")
                }

                override fun onAdOpened() {
                    // Code to be executed when the user opens an ad that covers the screen.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdOpened")
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdClicked")
                }

                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdLeftApplication")
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Utility.d(TAG, ">>>>>> bannerAd -> onAdClosed")
                    // Asks for a new banner as soon as the user comes back from a full-screen ad.
                    loadBannerAd()
                }
            }
    }

    fun loadBannerAd() {
        Utility.d(TAG, ">>>>>>> bannerAd -> loading...")

        try {
            adRequest = Utility.getAdRequestObj()
            mView.findViewById<AdView>(R.id.ad_view_PersonDetailDialog_fragment)
                .loadAd(adRequest)

            Utility.d(
                TAG,
                ">>>>>>> bannerAd -> isTestDevice = " + adRequest.isTestDevice(
                    requireContext()
                )
            )
        } catch (exp: java.lang.Exception) {
            exp.printStackTrace()
            try {
                FirebaseCrashlytics.getInstance()?.recordException(exp)
            } catch (exp: Exception) {
                exp.printStackTrace()
            }
        }
    }

    fun playVungleNativeAd() {
    }
}
