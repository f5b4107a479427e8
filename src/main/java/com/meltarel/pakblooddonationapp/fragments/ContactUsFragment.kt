/*
 * Shows the contact screen, where tapping the email or either phone icon asks the host activity to
 * compose an email or dial a number, with a banner ad below. When the view is created it keeps the
 * host as a BaseActivity and then wires the click and ad listeners. Each onResume reloads the
 * banner and sets the back button, menu button and title. onPause undoes those toolbar changes.
 * Closing the ad also starts a new banner load.
 */
package com.meltarel.pakblooddonationapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ContactUsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ContactUsFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * The simple class name, used as the log tag for every debug line here.
     */
    private val TAG = ContactUsFragment::class.java.simpleName
    /**
     * Replaced with a fresh request on each load, so it is set before the test-device check reads
     * it.
     */
    private lateinit var adRequest: AdRequest
    /**
     * Null until initViews runs, so each use goes through ?.let and does nothing before then.
     */
    private var baseActivity: BaseActivity? = null


    /**
     * Reads the two strings put into the bundle by newInstance; without arguments both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first so baseActivity is set before any click listener can use it.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so a banner is requested again each time the screen comes back
        // into view.
        loadBannerAd()
        baseActivity?.let {
            it.showBackButton()
            it.hideMenuButton()
            it.updateTitle(getString(R.string.title_contact_us))
        }
    }


    override fun onPause() {
        super.onPause()
        // Reverses the toolbar changes made in onResume, so the next screen starts from the
        // default title and menu button.
        baseActivity?.let {
            it.hideBackButton()
            it.showMenuButton()
            it.resetTitle()
        }
    }

    fun initViews() {
        // The cast throws ClassCastException when the host activity is not a BaseActivity, so this
        // fragment must only be hosted by one.
        baseActivity = activity as BaseActivity

    }

    fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.img_email).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // composeEmail takes an array of recipients, so the single address is wrapped
                    // in a one-element array; the app name becomes the subject.
                    val emailAddress = arrayOf(Constants.COMPANY_EMAIL_ADDRESS)
                    val emailSubject = getString(R.string.app_name)
                    baseActivity?.let {
                        it.composeEmail(emailAddress, emailSubject)
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.img_call_ufone_number).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    baseActivity?.let {
                        it.dialPhoneNumber(Constants.COMPANY_UFONE_NUMBER)
                    }
                }

            })

        requireView().findViewById<ImageView>(R.id.img_call_jazz_number).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    baseActivity?.let {
                        it.dialPhoneNumber(Constants.COMPANY_JAZZ_NUMBER)
                    }
                }

            })

        val bannerAd = requireView().findViewById<AdView>(R.id.ad_view_ContactUs_fragment)
        bannerAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdLoaded")
            }

            // Only logs the numeric error code; no retry is made here, so the next load waits for
            // the next onResume.
            override fun onAdFailedToLoad(errorCode: Int) {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdFailedToLoad: errorCode = $errorCode")
            }

            override fun onAdOpened() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdOpened")

            }

            override fun onAdClicked() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdClicked")
            }

            override fun onAdLeftApplication() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdLeftApplication")
            }

            override fun onAdClosed() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdClosed")
                // Requests a new banner once the ad's overlay is closed, on top of the load made
                // by onResume.
                loadBannerAd()
            }
        }
    }

    fun loadBannerAd() {
        Utility.d(TAG, ">>>>>>> bannerAd -> loading...")
        // requireView throws IllegalStateException when the fragment has no view; this and any
        // load error are caught so the screen keeps running.
        try {
            adRequest = Utility.getAdRequestObj()

            val bannerAd = requireView().findViewById<AdView>(R.id.ad_view_ContactUs_fragment)
            bannerAd.loadAd(adRequest)
            Utility.d(TAG, ">>>>>>> bannerAd -> isTestDevice = ${adRequest.isTestDevice(requireContext())}")
        } catch (e: Exception) {
            e.printStackTrace()
            // Reporting sits in its own try so a failure while sending to Crashlytics is only
            // printed and is not thrown out of loadBannerAd.
            try {
                FirebaseCrashlytics.getInstance()?.recordException(e)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun initDataMembers() {
        //Do Nothing
    }

    companion object {
        
        /**
         * Builds the fragment with both strings in its arguments bundle, which onCreate reads
         * back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ContactUsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
