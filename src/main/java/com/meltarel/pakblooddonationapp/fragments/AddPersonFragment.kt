/*
 * Collects a person's name, age, blood group, phone, city or village and address, and saves them
 * as a new UserProfile document in the users-profiles Firestore collection of the host
 * BaseActivity. onViewCreated fills the blood-group spinner and attaches the save and banner-ad
 * listeners. onResume loads a banner ad and switches the host toolbar to back-button mode, and
 * onPause undoes that. A save runs validateInputs, then getPersonObj, then an asynchronous write
 * whose success callback clears the form, while the host supplies the database, the progress bar
 * and the toolbar controls.
 */
package com.meltarel.pakblooddonationapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.adapters.BloodGroupSpinnerAdapter
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddPersonFragment : Fragment() {
    private val TAG = AddPersonFragment::class.java.simpleName
    /**
     * Stays null until initViews casts the host activity, so calls made earlier through the
     * safe-call do nothing.
     */
    private var baseActivity: BaseActivity? = null
    lateinit var mBloodSpinnerAdapter: BloodGroupSpinnerAdapter
    private lateinit var adRequest: AdRequest

    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment was built by newInstance; otherwise both params
        // stay null.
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
        return inflater.inflate(R.layout.fragment_add_person, container, false)
    }

    /**
     * initViews must run first, because it sets baseActivity and mBloodSpinnerAdapter, which the
     * save listener later reads.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initDataMembers()
        setClickListeners()
    }

    /**
     * Paired with onPause: each resume hides the menu button and sets this screen's title, and
     * each pause restores them, so the toolbar matches whichever screen is visible.
     */
    override fun onResume() {
        super.onResume()
        loadBannerAd()

        baseActivity?.hideMenuButton()
        baseActivity?.showBackButton()
        baseActivity?.updateTitle(getString(R.string.title_add_person))
    }

    override fun onPause() {
        super.onPause()
        baseActivity?.showMenuButton()
        baseActivity?.hideBackButton()
        baseActivity?.resetTitle()
    }

    fun initDataMembers() {

    }

    fun initViews() {
        // The cast throws ClassCastException if the fragment is hosted by any activity that is not
        // a BaseActivity.
        baseActivity = activity as BaseActivity

        /*
            Blood Group Spinner
            the first entry of the blood groups list is removed
        */
        val list = Utility.bloodTypesArrayList()
        // The first entry ("All") of the list is dropped, so spinner position 0 is index 1 of
        // Utility.bloodTypesArrayList(); the saved bloodGroupId is the selected Blood's id.
        list.removeAt(0)
        
        mBloodSpinnerAdapter = BloodGroupSpinnerAdapter(requireContext(), R.layout.spinner_item, list)
        val roleSpinner = requireView().findViewById<Spinner>(R.id.sp_blood_groups)
        roleSpinner.adapter = mBloodSpinnerAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener {
            if (!validateInputs())
                return@setOnClickListener

            // The progress bar is hidden again in both the success and the failure listener, so
            // every write that completes leaves it hidden.
            baseActivity?.showProgressBar()

            // get person field info from UI and create an object of Person class
            val person = getPersonObj()
            // set user_id of the current user
            person.userId = FirebaseAuth.getInstance()?.currentUser?.uid!!

            Utility.d(TAG, ">>>>>>>> addPerson ")
            baseActivity?.firestoreDb!!.collection(Constants.DB_COLLECTION_USERS_PROFILES)
                .document()
                .set(person)
                .addOnSuccessListener {
                    Utility.d(TAG, ">>>>>>>> addPerson -> onComplete ")
                    baseActivity?.hideProgressBar()
                    Utility.showToast(baseActivity!!, "Person Successfully Added!")
                    // The user may have left this screen while the save ran; its inputs are gone then.
                    if (view == null) return@addOnSuccessListener
                    // Clearing also resets the blood-group spinner to position 0.
                    clearAllInputFields()
                    requireView().findViewById<EditText>(R.id.et_name).requestFocus()
                }
                .addOnFailureListener {
                    // Failure only logs: the inputs are kept so the user can press save again.
                    Utility.d(TAG, ">>>>>>>> addPerson-> onFailure ")
                    it.printStackTrace()
                    baseActivity?.hideProgressBar()
                }

        }

        // Every callback only logs, except onAdClosed, which requests a fresh banner.
        requireView().findViewById<AdView>(R.id.ad_view_AddPerson_fragment).adListener = object : AdListener() {
            override fun onAdLoaded() {
                Utility.d(TAG, ">>>>>> bannerAd -> onAdLoaded")
            }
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
                loadBannerAd()
            }
        }
    }
    
    /**
     * Called from onResume and after an ad closes, so each return to the screen builds and sends a
     * new AdRequest. Any exception, such as requireView failing when no view exists, is printed
     * and sent to Crashlytics. The inner try stops a failed report from escaping.
     */
    fun loadBannerAd() {
        Utility.d(TAG, ">>>>>>> bannerAd -> loading...")
        try {
            adRequest = Utility.getAdRequestObj()
            requireView().findViewById<AdView>(R.id.ad_view_AddPerson_fragment).loadAd(adRequest)
            Utility.d(TAG, ">>>>>>> bannerAd -> isTestDevice = ${adRequest.isTestDevice(requireContext())}")
            
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                FirebaseCrashlytics.getInstance()?.recordException(e)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Checks name, age, city or village and address in that order and stops at the first empty
     * one. For example, with the name filled and the age empty, only the age field gets the
     * required error and focus, and false is returned. Phone is not checked, and only emptiness is
     * tested, so text made only of spaces passes.
     */
    fun validateInputs(): Boolean {
        var focusView: EditText? = null
        var allOK = true

        if (requireView().findViewById<EditText>(R.id.et_name).text.isEmpty()) {
            focusView = requireView().findViewById(R.id.et_name)
            allOK = false
        } else if (requireView().findViewById<EditText>(R.id.et_age).text.isEmpty()) {
            focusView = requireView().findViewById(R.id.et_age)
            allOK = false
        } else if (requireView().findViewById<EditText>(R.id.et_city_or_village).text.isEmpty()) {
            focusView = requireView().findViewById(R.id.et_city_or_village)
            allOK = false
        } else if (requireView().findViewById<EditText>(R.id.et_address).text.isEmpty()) {
            focusView = requireView().findViewById(R.id.et_address)
            allOK = false
        }

        // focusView is set exactly when allOK becomes false, so both parts of this test agree.
        if (focusView != null && !allOK) {
            focusView.error = getString(R.string.msg_required)
            focusView.requestFocus()
        }

        return allOK
    }

    /**
     * Must run only after validateInputs returns true. Even then, toInt throws
     * NumberFormatException when the age text is not an integer: "25" gives 25, but "2x" throws.
     * Only the name is trimmed, and the other fields are stored as typed, including an empty phone
     * number.
     */
    fun getPersonObj(): UserProfile {
        val person = UserProfile()

        person.name = requireView().findViewById<EditText>(R.id.et_name).text.toString().trim()
        // The spinner position indexes the adapter's mBloods directly, so position 0 yields the id
        // of mBloods[0].
        person.bloodGroupId =
            mBloodSpinnerAdapter.mBloods[requireView().findViewById<Spinner>(R.id.sp_blood_groups).selectedItemPosition].id
        person.age = requireView().findViewById<EditText>(R.id.et_age).text.toString().toInt()
        person.phoneNo = requireView().findViewById<EditText>(R.id.et_phone_no).text.toString()
        person.city_or_village = requireView().findViewById<EditText>(R.id.et_city_or_village).text.toString()
        person.address = requireView().findViewById<EditText>(R.id.et_address).text.toString()
        // Profiles added from this screen are always non-admin.
        person.admin = false

        return person
    }

    fun clearAllInputFields() {
        requireView().findViewById<EditText>(R.id.et_name).setText("")
        // Position 0 is the first blood group left after "All" was removed in initViews.
        requireView().findViewById<Spinner>(R.id.sp_blood_groups).setSelection(0)
        requireView().findViewById<EditText>(R.id.et_age).setText("")
        requireView().findViewById<EditText>(R.id.et_phone_no).setText("")
        requireView().findViewById<EditText>(R.id.et_city_or_village).setText("")
        requireView().findViewById<EditText>(R.id.et_address).setText("")
        requireView().findViewById<EditText>(R.id.et_name).requestFocus()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AddPersonFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AddPersonFragment().apply {
                // The values go into the arguments bundle, which the Fragment framework keeps
                // across recreation, and onCreate reads them back from there.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
