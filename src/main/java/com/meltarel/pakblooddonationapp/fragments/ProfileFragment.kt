/*
 * Profile-completion screen that reads name, age, blood group, city or village and address, checks
 * them, then saves a User and a UserProfile to Firestore before moving to the main screen.
 * onViewCreated calls initViews before setClickListeners, so the register handler can use mAuth,
 * baseActivity and mBloodSpinnerAdapter. The two writes are chained: the profile write starts only
 * after the user write succeeds. If either write fails, the progress bar is hidden and the screen
 * stays put. The host toolbar is hidden while this fragment is resumed and shown again when it
 * pauses.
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
import com.google.firebase.auth.FirebaseAuth
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.adapters.BloodGroupSpinnerAdapter
import com.meltarel.pakblooddonationapp.models.User
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility

/**
 * Bundle keys under which newInstance stores the two strings and onCreate reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ProfileFragment : Fragment() {
    val TAG = ProfileFragment::class.java.simpleName
    private lateinit var mAuth: FirebaseAuth
    lateinit var mBloodSpinnerAdapter: BloodGroupSpinnerAdapter
    private var param1: String? = null
    private var param2: String? = null

    private var baseActivity: BaseActivity? = null

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        ARG_PARAM1,
                        param1
                    )
                    putString(
                        ARG_PARAM2,
                        param2
                    )
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initViews sets mAuth, baseActivity and the spinner adapter, which the
        // click handler and getUserProfileObj read later.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    /**
     * Restores the toolbar hidden in onResume, so the screen that comes next gets it back.
     */
    override fun onPause() {
        super.onPause()
        baseActivity?.showToolbar()
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.hideToolbar()
    }

    fun initDataMembers() {
    }

    fun initViews() {
        mAuth = FirebaseAuth.getInstance()
        // The host activity must be a BaseActivity, or this cast throws a ClassCastException.
        baseActivity = activity as BaseActivity

        val bloodTypes = Utility.bloodTypesArrayList()
        // The first entry of the list from bloodTypesArrayList is dropped, so spinner position 0
        // is the list's second entry.
        bloodTypes.removeAt(0)
        mBloodSpinnerAdapter = BloodGroupSpinnerAdapter(requireContext(), R.layout.spinner_item, bloodTypes)

        val spinnerBlood = requireView().findViewById<Spinner>(R.id.sp_blood_groups)
        spinnerBlood.adapter = mBloodSpinnerAdapter

    }

    fun setClickListeners() {
        val btnRegister = requireView().findViewById<Button>(R.id.btn_register)

        btnRegister.setOnClickListener {
            // On a validation failure no progress bar is shown and nothing is written.
            if (!validateInputs())
                return@setOnClickListener

            baseActivity?.showProgressBar()
            val userProfile = getUserProfileObj()

            // Both !! operators throw if there is no signed-in user or the user has no phone
            // number, so this screen needs a phone-authenticated session.
            userProfile.userId = mAuth.currentUser?.uid!!
            userProfile.phoneNo = mAuth.currentUser?.phoneNumber!!

            //updating User
            val user = User()
            user.userId = userProfile.userId
            user.phoneNo = userProfile.phoneNo

            Utility.d(TAG, ">>>>>>> saving User")
            // The user document is keyed by the auth uid. If this write fails, no profile is
            // written. If the later profile write fails, this user document stays saved.
            baseActivity?.firestoreDb?.collection(Constants.DB_COLLECTION_USERS)!!
                .document(user.userId).set(user)
                .addOnSuccessListener {
                    Utility.d(TAG, ">>>>>>> saving User -> onComplete")
                    Utility.instance?.saveUser(user)

                    //updating user profile
                    Utility.d(TAG, ">>>>>>> saving User Profile")
                    // Runs only inside the user write's success callback, so the two documents are
                    // saved one after the other.
                    baseActivity?.firestoreDb?.collection(Constants.DB_COLLECTION_USERS_PROFILES)!!
                        .document(userProfile.userId).set(userProfile)
                        .addOnSuccessListener {
                            Utility.d(TAG, ">>>>>>> userProfile -> onComplete")
                            baseActivity?.hideProgressBar()

                            Utility.instance?.saveUserProfile(userProfile)
                            val bundle = Bundle()
                            // Tells the main screen that the user is logged in; navigation happens
                            // only after both writes succeed.
                            bundle.putBoolean(Constants.KEY_LOGIN_STATUS, true)

                            baseActivity?.mNavController?.navigate(R.id.action_profileFragment_to_mainFragment, bundle)
                        }
                        .addOnFailureListener {
                            Utility.d(TAG, ">>>>>>> userProfile -> onFailure")
                            it.printStackTrace()
                            baseActivity?.hideProgressBar()
                        }
                }
                .addOnFailureListener {
                    Utility.d(TAG, ">>>>>>> saving User -> onFailure")
                    it.printStackTrace()
                    baseActivity?.hideProgressBar()
                }
        }
    }

    /**
     * Fields are checked in the order name, age, city or village, address, and only the first
     * empty one is flagged. For example, with the name filled and the age empty, only the age
     * field gets the error and focus. A field holding only spaces counts as filled.
     */
    fun validateInputs(): Boolean {
        //validateInputs
        var focusView: EditText? = null
        var isValidated = true

        if (requireView().findViewById<EditText>(R.id.et_name).text.isEmpty()) {
            focusView = requireView().findViewById<EditText>(R.id.et_name)
            isValidated = false
        } else if (requireView().findViewById<EditText>(R.id.et_age).text.isEmpty()) {
            focusView = requireView().findViewById<EditText>(R.id.et_age)
            isValidated = false
        } else if (requireView().findViewById<EditText>(R.id.et_city_or_village).text.isEmpty()) {
            focusView = requireView().findViewById<EditText>(R.id.et_city_or_village)
            isValidated = false
        } else if (requireView().findViewById<EditText>(R.id.et_address).text.isEmpty()) {
            focusView = requireView().findViewById<EditText>(R.id.et_address)
            isValidated = false
        }

        // focusView is set exactly when a check failed, so this branch covers every invalid case.
        if (focusView != null && !isValidated) {
            focusView.error = getString(R.string.msg_required)
            focusView.requestFocus()

            return false
        }

        return isValidated
    }

    fun getUserProfileObj(): UserProfile {
        val userProfile = UserProfile()
        // Only the name is trimmed; city or village and address are stored as typed.
        userProfile.name = requireView().findViewById<EditText>(R.id.et_name).text.toString().trim()

        val spinner = requireView().findViewById<Spinner>(R.id.sp_blood_groups)

        // Stores the id of the adapter entry at the selected position, not the position itself.
        userProfile.bloodGroupId = mBloodSpinnerAdapter.mBloods[spinner.selectedItemPosition].id

        userProfile.age = requireView().findViewById<EditText>(R.id.et_age).text.toString().toInt()
        userProfile.city_or_village = requireView().findViewById<EditText>(R.id.et_city_or_village).text.toString()
        userProfile.address = requireView().findViewById<EditText>(R.id.et_address).text.toString()
        // Every profile saved from this screen has admin set to false.
        userProfile.admin = false

        return userProfile
    }
}
