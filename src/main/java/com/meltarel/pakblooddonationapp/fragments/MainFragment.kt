/*
 * Serves as the home screen, and it requires a signed-in Firebase user; without one it navigates
 * to the login fragment and skips all setup. For a signed-in user it keeps the host BaseActivity
 * and applies the ad request configuration before starting the Mobile Ads SDK. It then wires
 * buttons that navigate through the activity's NavController or share the app link. A native ad is
 * requested on every onResume and again when SDK initialization completes. The latest ad shown in
 * the TemplateView is kept in nativeAd and destroyed when replaced or in onDestroy.
 */
package com.meltarel.pakblooddonationapp.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.auth.FirebaseAuth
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
 * Use the [MainFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MainFragment : Fragment() {

    /**
     * Set only in initViews, which runs only for a signed-in user; otherwise it stays null and the
     * ?. calls skip navigation.
     */
    private var baseActivity: BaseActivity? = null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * The simple class name, used as the log tag.
     */
    private val TAG = MainFragment::class.java.simpleName
    var nativeAdView: View? = null
    /**
     * The ad currently attached to the TemplateView; only this one is released in onDestroy, and
     * earlier ones are released as they are replaced.
     */
    var nativeAd: UnifiedNativeAd? = null
    /**
     * Assigned in loadNativeAd before loadAd is called, because the loaded-ad callback reads
     * isLoading from it and an unset lateinit would throw.
     */
    lateinit var nativeAdLoader: AdLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utility.d(TAG, ">>>>>>> onCreate")
        Utility.d(
            TAG,
            ">>>>>>> onCreate -> usersDb = ${Constants.DB_COLLECTION_USERS}"
        )
        Utility.d(
            TAG,
            ">>>>>>> onCreate -> usersProfileDb = ${Constants.DB_COLLECTION_USERS_PROFILES}"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are read here rather than in onCreate, so param1 and param2 are null until the
        // view exists.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // A non-null currentUser means Firebase has a signed-in user.
        val loginStatus = FirebaseAuth.getInstance().currentUser != null

        // The cast requires the host to be a BaseActivity; if mNavController is null the redirect
        // is skipped, but the return still skips all setup.
        if (loginStatus == false) {
            Utility.d(TAG, ">>>>>>>> loginStatus: $loginStatus")
            (activity as BaseActivity).mNavController?.navigate(R.id.action_mainFragment_to_loginFragment)
            return
        } else {
            Utility.d(
                TAG,
                ">>>>>>>> FirebaseAuth->uid = ${FirebaseAuth.getInstance().currentUser?.uid}"
            )
            initViews()
            initDataMembers()
            setClickListeners()
            // testOperation is called last, after the listeners are wired.
            testOperation()
        }
    }

    override fun onPause() {
        super.onPause()
        Utility.d(TAG, ">>>>>>>>>> onPause ")
    }

    override fun onResume() {
        super.onResume()
        Utility.d(TAG, ">>>>>>>>>> onResume ")
        // Runs on every resume, including when the sign-in check sent the user to login, since
        // onResume does not depend on that branch.
        loadNativeAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        Utility.d(TAG, ">>>>>>>>>> onDestroy ")
        // Releases the last ad that was shown; ads that were rejected or replaced were destroyed
        // earlier.
        nativeAd?.destroy()
    }

    fun initViews() {
        baseActivity = activity as BaseActivity

        val requestConfig = Utility.getAdRequestConfiguration()
        // The configuration is applied before initialize so the SDK and later requests use it.
        MobileAds.setRequestConfiguration(requestConfig)
        try {
            // On completion this logs the status and the test-device count, then calls
            // loadNativeAd, so on first start a load comes both from here and from onResume.
            MobileAds.initialize(
                activity,
                object : OnInitializationCompleteListener {
                    override fun onInitializationComplete(status: InitializationStatus) {
                        Utility.d(TAG, ">>>>>> MobileAds.initialize : ${status}")
                        val requestConfig = MobileAds.getRequestConfiguration()
                        val testDevices = requestConfig.testDeviceIds
                        Utility.d(TAG, ">>>>>> MobileAds.initialize -> totalTestDevices : ${testDevices.size}")
                        loadNativeAd()
                    }
                }
            )
        } catch (e: Exception) {
            // Initialization errors are printed and recorded in Crashlytics; setup goes on to the
            // click listeners.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance()?.recordException(e)
        }

    }

    fun loadAndShowInterstitialAd() {
        Utility.d(TAG, ">>>>>>>> loadAndShowInterstitialAd")

    }

    fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_blood_donors).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_personsListFragment)
                }

            })

        requireView().findViewById<Button>(R.id.btn_add_donor).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_addPersonFragment)
                }

            })

        requireView().findViewById<Button>(R.id.btn_share_app).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Utility.d(TAG, ">>>>>>> btn_share_app")
                    // The shared text is the app name, a blank line, then the link from Constants,
                    // handed to the activity's share action.
                    val str =
                        "Pak Blood Donation App \n\n " + Constants.APP_LINK

                    baseActivity?.shareAppLink(str)

                }

            })

        requireView().findViewById<Button>(R.id.btn_contact_us).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Utility.d(TAG, ">>>>>>> btn_contact_us")

                    baseActivity?.mNavController?.navigate(R.id.action_mainFragment_to_contactUsFragment)

                }

            })


    }

    /**
     * Loads a native ad and shows it in the template view, destroying it
     * instead if the activity is already destroyed.
     */
    fun loadNativeAd() {
        Utility.d(TAG, ">>>>> loadNativeAd")
        // The ad unit id comes from a string resource, and the lambda runs once for each native ad
        // delivered.
        val adLoaderBuilder = AdLoader.Builder(context, getString(R.string.admob_native_ad_unit_1_main_fragment))
            .forUnifiedNativeAd { unifiedNativeAd ->
                // OnUnifiedNativeAdLoadedListener implementation.
                if (nativeAdLoader.isLoading) {
                    // The AdLoader is still loading ads.
                    // Expect more adLoaded or onAdFailedToLoad callbacks.
                    Utility.d(TAG, ">>>>>>>AdLoader is still loading ads. ")
                } else {
                    // The AdLoader has finished loading ads.
                    Utility.d(TAG,  ">>>>>>>>>AdLoader has finished loading ads. ")

                }

                //Minimum API requirement
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    // Activity.isDestroyed needs API 17, hence the version check; an ad arriving
                    // after the activity is destroyed is released and not shown.
                    if (activity?.isDestroyed != null && activity?.isDestroyed!! && unifiedNativeAd != null) {
                        unifiedNativeAd.destroy()
                        return@forUnifiedNativeAd
                    }
                }

                // The TemplateView lookup is checked for null before the ad is attached, so a
                // layout without it, or a view already destroyed, skips showing and releases the ad.
                val isElPresent =
                        view?.findViewById<TemplateView>(R.id.natvie_ad_purchase_detail_fragment) != null

                // Both the ad and the TemplateView must be present; otherwise the new ad is
                // destroyed and any ad already shown stays in place.
                if (unifiedNativeAd != null && isElPresent) {
                    // The ad shown before is replaced, so it is released.
                    nativeAd?.destroy()
                    nativeAd = unifiedNativeAd
                    view?.findViewById<TemplateView>(R.id.natvie_ad_purchase_detail_fragment)
                        ?.setNativeAd(unifiedNativeAd)
                } else unifiedNativeAd?.destroy()
            }

        // This listener only logs the load result; a failure leaves the current ad showing and
        // waits for the next load.
        val adLoader = adLoaderBuilder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError?) {
                super.onAdFailedToLoad(adError)

                Utility.d(TAG, ">>>>> loadNativeAd -> onAdFailedToLoad : code = ${adError?.code}")
                Utility.d(TAG, ">>>>> loadNativeAd -> onAdFailedToLoad : description = ${adError?.message}")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Utility.d(TAG, ">>>>> loadNativeAd -> onAdLoaded")
            }
        }).build()

        // Each call replaces the stored loader, so isLoading in the callback reflects the most
        // recent load.
        this.nativeAdLoader = adLoader

        // Every load builds a new request from Utility, the same source the contact screen's
        // banner uses.
        var adRequestObj = Utility.getAdRequestObj()
        adLoader.loadAd(adRequestObj)


    }

    fun playVungleMRecAd() {

    }

    fun initDataMembers() {
        //Do Nothing
    }

    fun showInterstitialAd() {

    }


    fun testOperation() {


    }

    companion object {


        /**
         * Builds the fragment with both strings in its arguments, which onViewCreated reads back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MainFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
