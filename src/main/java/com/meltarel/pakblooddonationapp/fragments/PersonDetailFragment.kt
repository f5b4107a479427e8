/*
 * Shows one donor's details from a UserProfile passed in the fragment arguments, offers a dial
 * button for the donor's phone number, and fills an MREC slot with a Vungle native ad. After the
 * view exists, onViewCreated runs initViews, initDataMembers, setClickListeners and presentValues
 * in that order. initDataMembers starts an ad load whose callback calls playVungleNativeAd, which
 * stores the container, the ad and its rendered view in fields that the play callback and the
 * onPause and onDestroy hooks later read. onResume and onPause switch the host BaseActivity's
 * toolbar between detail mode and its default state.
 */
package com.meltarel.pakblooddonationapp.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.error.VungleException

/**
 * Bundle keys for the two string arguments that newInstance writes and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class PersonDetailFragment : Fragment() {

    private val TAG = PersonDetailFragment::class.java.simpleName
    /**
     * Set only in onCreate from the arguments, so the fragment must be built through newInstance
     * before presentValues or the call button can use it.
     */
    private lateinit var userProfile: UserProfile
    /**
     * Assigned only in playVungleNativeAd once an ad can play, so nothing may read it before that
     * point.
     */
    private lateinit var vungleMrecContainer: RelativeLayout
    private lateinit var vunglePlayAdCallback: PlayAdCallback
    private var param1: String? = null
    private var param2: String? = null
    private var baseActivity: BaseActivity? = null
    /**
     * Holds the ad while it is on screen; the play callback's onAdEnd resets it to null, and
     * onPause and onDestroy call finishDisplayingAd through it.
     */
    var vungleNativeAd: VungleNativeAd? = null
    var nativeAdView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // The !! makes a missing profile throw here; newInstance always stores one under this
            // key.
            userProfile = it.getParcelable<UserProfile>(Constants.PREF_KEY_USER_PROFILE)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_person_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setClickListeners and presentValues look up child views, so they must run after
        // onCreateView rather than in onCreate; initDataMembers builds the play callback before
        // any load can complete and call playVungleNativeAd.
        initViews()
        initDataMembers()
        setClickListeners()
        presentValues()

    }

    fun initViews() {
        // The cast throws ClassCastException if the host is not a BaseActivity; onResume and
        // onPause use this reference for toolbar changes.
        this.baseActivity = activity as BaseActivity
    }

    fun initDataMembers() {

        vunglePlayAdCallback = object : PlayAdCallback {
            override fun onAdLeftApplication(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdLeftApplication: id = $id")
            }

            override fun onAdClick(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdClick: id = $id")
            }

            override fun onAdRewarded(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdRewarded: id = $id")
            }

            override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                Utility.d(
                    TAG,
                    ">>>>>>>>>> PlayAdCallback -> onAdEnd: id, completed, isCTAClicked: $id, $completed, $isCTAClicked"
                )
            }

            // This clears vungleNativeAd so that onPause and onDestroy do not finish an ad that
            // already ended. nativeAdView is only non-null after playVungleNativeAd has assigned
            // vungleMrecContainer, so removeView never sees an uninitialized container.
            override fun onAdEnd(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdEnd: id = $id")
                if (nativeAdView != null)
                    vungleMrecContainer.removeView(nativeAdView)
                vungleNativeAd = null
            }

            override fun onAdStart(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdStart: id = $id")
            }

            override fun onError(id: String?, exception: VungleException?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onError: id: $id")
                exception?.printStackTrace()
            }
        }
        // When the SDK is not initialized, no load starts, so no ad appears and the ad fields keep
        // their defaults. The same placement string resource is used here, in canPlayAd and in
        // getNativeAd.
        if (Vungle.isInitialized()) {
            Utility.d(TAG, ">>>>>>>>> loadNativeAd")
            Vungle.loadAd(
                getString(R.string.vungle_native_ad_2_person_detail_screen_id),
                object : LoadAdCallback {
                    override fun onAdLoad(id: String?) {
                        Utility.d(TAG, ">>>>>>>>> loadNativeAd -> loadAd: id = $id")
                        playVungleNativeAd()
                    }

                    // A failed load is only logged; playVungleNativeAd never runs, so the
                    // container stays empty.
                    override fun onError(id: String?, exception: VungleException?) {
                        Utility.d(TAG, ">>>>>>>>> loadNativeAd -> ")
                    }
                })
        }

        Utility.d(TAG, ">>>>>>> check")
    }

    fun playVungleNativeAd() {
        // Any exception from the SDK, or from requireView when the load finishes after the view is
        // gone, is logged and swallowed.
        try {
            val canPlayAd =
                Vungle.canPlayAd(getString(R.string.vungle_native_ad_2_person_detail_screen_id))
            if (canPlayAd) {
                Utility.d(TAG, ">>>>>>>>>>> playVungleNativeAd: canPlayAd: $canPlayAd")
                vungleMrecContainer = requireView().findViewById(R.id.rl_vungle_mrec_container)
                val adConfig = AdConfig()
                adConfig.setAdSize(AdConfig.AdSize.VUNGLE_MREC)
                adConfig.setMuted(true)
                vungleNativeAd = Vungle.getNativeAd(
                    getString(R.string.vungle_native_ad_2_person_detail_screen_id),
                    adConfig, vunglePlayAdCallback
                )
                // renderNativeView may return null; then nothing is added and nativeAdView stays
                // null, so onAdEnd skips removeView.
                nativeAdView = vungleNativeAd?.renderNativeView()
                if (nativeAdView != null) {
                    vungleMrecContainer.addView(nativeAdView)
                } else {
                    Utility.d(TAG, ">>>>>>> loadVungleMRecAd -> nativeAdView is null")
                }
            } else
                Utility.d(TAG, ">>>>>>>>>>> playVungleNativeAd: canPlayAd: $canPlayAd")
        } catch (e: Exception) {
            Utility.d(TAG, e)
        }
    }

    fun loadInterstitialAd() {
        Utility.d(TAG, ">>>>>>>> loadInterstitialAd ")
        // Only loads the interstitial placement and logs the result; no call here shows the ad.
        Vungle.loadAd(getString(R.string.vungle_interstitial_ad_id), object : LoadAdCallback {
            override fun onAdLoad(id: String?) {
                Utility.d(TAG, ">>>>>>>> loadInterstitialAd -> onAdLoad: id = $id")
            }

            override fun onError(id: String?, exception: VungleException?) {
                Utility.d(TAG, ">>>>>>>> loadInterstitialAd -> onError: id = $id")
                Utility.d(TAG, exception!!)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Ends the native ad each time the screen pauses; the field is not cleared here, so
        // onDestroy calls finishDisplayingAd on the same ad unless onAdEnd has already nulled it.
        vungleNativeAd?.finishDisplayingAd()
        // Undoes each toolbar change that onResume makes, so the activity's default toolbar
        // returns when this screen leaves.
        baseActivity?.showMenuButton()
        baseActivity?.hideBackButton()
        baseActivity?.resetTitle()
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.hideMenuButton()
        baseActivity?.showBackButton()
        baseActivity?.updateTitle(getString(R.string.title_person_detail))
    }

    override fun onDestroy() {
        super.onDestroy()
        vungleNativeAd?.finishDisplayingAd()
    }

    fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.img_call).setOnClickListener {
            // The number is read when the button is tapped, from the profile set in onCreate.
            dialPhoneNumber(userProfile.phoneNo)
        }
    }

    fun dialPhoneNumber(phoneNumber: String) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; a
        // phoneNo of 0300 becomes the URI tel:0300.
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
        }
        // resolveActivity returns null when no installed app handles dialing, and then the tap
        // does nothing; the !! throws if the fragment has no activity.
        if (intent.resolveActivity(activity?.packageManager!!) != null) {
            startActivity(intent)
        }
    }

    fun presentValues() {
        requireView().findViewById<TextView>(R.id.tv_name).text = userProfile.name
        // bloodGroupId is used directly as a 0-based index into the list, so it must be in range;
        // an id of 2 shows the third entry's bloodType.
        requireView().findViewById<TextView>(R.id.tv_blood_group).text =
            Utility.bloodTypesArrayList()[userProfile.bloodGroupId].bloodType
        requireView().findViewById<TextView>(R.id.tv_phone_no).text = userProfile.phoneNo
        requireView().findViewById<TextView>(R.id.tv_city_or_village).text = userProfile.city_or_village
        requireView().findViewById<TextView>(R.id.tv_address).text = userProfile.address
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @param userProfile The donor to show.
         * @return A new instance of fragment PersonDetailFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, userProfile: UserProfile) =
            PersonDetailFragment().apply {
                // Fragment arguments survive recreation, so after a configuration change onCreate
                // reads the same profile again under Constants.PREF_KEY_USER_PROFILE.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putParcelable(Constants.PREF_KEY_USER_PROFILE, userProfile)
                }
            }
    }
}
