/*
 * Signs a user in with Firebase phone authentication, then sends them to the main screen or the
 * profile screen depending on whether a user document exists. The user picks a dial code from a
 * country spinner and types a number. The send-code button starts verification through a shared
 * callbacks object. That object either signs in at once, when verification completes
 * automatically, or stores the verification id and swaps the phone container for the code
 * container. The verify button combines the stored id with the typed code into a credential and
 * signs in, and every successful sign-in ends in the STATE_SIGNIN_SUCCESS branch of updateUI,
 * which reads the Firestore user document. A username/password form is also wired to a
 * LoginViewModel, whose LiveData enable the button and show toasts; initViews must run before
 * setClickListeners and onStart because it sets the auth instances, the country list and the
 * callbacks.
 */
package com.meltarel.pakblooddonationapp.fragments.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.adapters.CountrySpinnerAdapter
import com.meltarel.pakblooddonationapp.models.Country
import com.meltarel.pakblooddonationapp.models.User
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility

import java.util.concurrent.TimeUnit

class LoginFragment : Fragment() {
    /**
     * Log tag passed to every Utility.d and Utility.w call in this fragment.
     */
    val TAG = LoginFragment::class.java.simpleName
    private lateinit var loginViewModel: LoginViewModel

    /**
     * Both auth fields receive FirebaseAuth.getInstance() in initViews. This one is used only by
     * the verify-code button; mAuth serves onStart, the automatic sign-in path and the user lookup
     * in updateUI.
     */
    private lateinit var mFirebaseAuth: FirebaseAuth

    private var mAuth: FirebaseAuth? = null
    /**
     * Assigned in initViews by casting the host activity, so hosting this fragment in anything
     * other than a BaseActivity throws a ClassCastException there.
     */
    var baseActivity: BaseActivity? = null

    /**
     * Spinner positions index straight into this list, so it must keep the same order as the
     * adapter built from it.
     */
    private lateinit var countryArrayList: ArrayList<Country>
    private lateinit var countryCodesAdapter: CountrySpinnerAdapter

    private lateinit var phoneNumber: String
    /**
     * Set only in onCodeSent. The verify button reads it with !!, which relies on the code
     * container staying hidden until a code has been sent.
     */
    var mVerificationId: String? = null
    private var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    private var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    lateinit var phoneAuthCredential: PhoneAuthCredential

    /**
     * Integer codes that updateUI dispatches on; each value is distinct, so the if/else chain
     * matches at most one branch.
     */
    private val STATE_INITIALIZED = 1
    private val STATE_CODE_SENT = 2
    private val STATE_VERIFY_FAILED = 3
    private val STATE_VERIFY_SUCCESS = 4
    val STATE_SIGNIN_FAILED = 5
    val STATE_SIGNIN_SUCCESS = 6

    /**
     * Only logs the Firestore collection names; the views and Firebase objects are set up later,
     * in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utility.d(TAG, ">>>>>>> onCreate")
        Utility.d(TAG, ">>>>>>> onCreate -> usersDb = ${Constants.DB_COLLECTION_USERS}")
        Utility.d(
            TAG, ">>>>>>> onCreate -> usersProfileDb = ${Constants.DB_COLLECTION_USERS_PROFILES}"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * initViews comes first because setClickListeners uses the callbacks and country list it
     * creates, and both need requireView(), which is available from this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initDataMembers()

        setClickListeners()

        testOperations()


        // The factory builds the ViewModel, scoped to this fragment, so it survives configuration
        // changes of the fragment.
        loginViewModel =
            ViewModelProviders.of(this, LoginViewModelFactory()).get(LoginViewModel::class.java)

        val username = view.findViewById<EditText>(R.id.username)
        val password = view.findViewById<EditText>(R.id.password)
        val login = view.findViewById<Button>(R.id.login)
        val loading = view.findViewById<ProgressBar>(R.id.loading)

        // One watcher is shared by both fields, so an edit to either one re-sends both current
        // values to loginDataChanged for validation.
        val afterTextChangedListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // ignore
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // ignore
            }

            override fun afterTextChanged(s: Editable) {
                loginViewModel.loginDataChanged(
                    username.text.toString(), password.text.toString()
                )
            }
        }

        username.addTextChangedListener(afterTextChangedListener)
        password.addTextChangedListener(afterTextChangedListener)
        // Pressing Done on the keyboard starts the same login as the button. Returning false
        // leaves the action unconsumed, so the editor's default handling still runs.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginViewModel.login(
                    username.text.toString(), password.text.toString()
                )
            }
            false
        }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and null
        // states are ignored. Errors are only set here, never cleared.
        loginViewModel.loginFormState.observe(viewLifecycleOwner, Observer {
            val loginState = it ?: return@Observer
            login.isEnabled = loginState.isDataValid
            loginState.usernameError?.let { username.error = getString(it) }
            loginState.passwordError?.let { password.error = getString(it) }
        })

        // Any result hides the spinner; an error id becomes a failure toast and a success becomes
        // a welcome toast.
        loginViewModel.loginResult.observe(viewLifecycleOwner, Observer {
            val loginResult = it ?: return@Observer
            loading.visibility = View.GONE
            loginResult.error?.let { showLoginFailed(it) }
            loginResult.success?.let { updateUiWithUser(it) }
        })

        login.setOnClickListener {
            loading.visibility = View.VISIBLE
            loginViewModel.login(username.text.toString(), password.text.toString())
        }
    }

    /**
     * A user who is already signed in goes straight to the profile lookup; with no current user
     * the fragment shows the phone-number step. This works because onViewCreated, which sets
     * mAuth, runs before onStart.
     */
    override fun onStart() {
        super.onStart()

        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = mAuth!!.currentUser
        updateUI(currentUser)
    }

    /**
     * The toolbar is hidden while this fragment is resumed and shown again when it pauses, so
     * other screens keep it.
     */
    override fun onPause() {
        super.onPause()
        baseActivity?.showToolbar()
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.hideToolbar()
    }

    /**
     * Uses requireView(), so it may only be called once the view exists, as it is from
     * onViewCreated.
     */
    fun initViews() {
        baseActivity = activity as BaseActivity
        mAuth = FirebaseAuth.getInstance()

        mFirebaseAuth = FirebaseAuth.getInstance()

        countryArrayList = Utility.countryCodesArrayList
        countryCodesAdapter =
            CountrySpinnerAdapter(requireContext(), R.layout.spinner_item, countryArrayList)
        requireView().findViewById<Spinner>(R.id.sp_country_codes).setAdapter(countryCodesAdapter)

        // This one callbacks object is reused by every send-code click; its three methods are the
        // only places that end the progress shown by that click.
        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Utility.d(TAG, ">>>>>>>> onVerificationCompleted:$credential")
                baseActivity?.hideProgressBar()

                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Utility.w(TAG, ">>>>>>>> onVerificationFailed", e)

                baseActivity?.hideProgressBar()

                // The order matters: FirebaseAuthInvalidCredentialsException is a subclass of
                // FirebaseAuthException, so it must be tested first. An invalid request shows no
                // message, the SMS quota error shows a toast, and a network error shows an
                // indefinite snackbar. The progress bar is hidden after the chain in every case.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Utility.showToastLong(
                        context!!, getString(R.string.msg_have_send_too_many_requests)
                    )
                } else if (e is FirebaseAuthException) {
                    baseActivity?.hideProgressBar()

                } else if (e is FirebaseNetworkException) {
                    if (baseActivity != null) {
                        baseActivity!!.showIndefiniteSnackBar(
                            getString(R.string.msg_unable_to_conntect_please_check_you_internet),
                            R.string.label_dismiss
                        ) {}
                    }
                }
                baseActivity?.hideProgressBar()
            }

            // The code container appears only after this callback has stored the id that the
            // verify button needs.
            override fun onCodeSent(
                verificationId: String, token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Utility.d(TAG, ">>>>>>>>>>onCodeSent:$verificationId")

                baseActivity?.hideProgressBar()

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId
                mResendToken = token

                hideStep1PhoneNoContainer()
                showStep2VerificationCodeContainer()
            }
        }
    }

    fun setClickListeners() {

        // The number is rebuilt from the spinner and text field on each click. verifyPhoneNumber
        // waits up to Constants.AUTH_SMS_TIMEOUT seconds for auto-retrieval, and the activity
        // argument binds the callbacks to the activity's lifecycle.
        requireView().findViewById<Button>(R.id.btn_send_code).setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(view: View?) {

                baseActivity?.showProgressBar()

                phoneNumber = getPhoneNoWithCountryCode()

                baseActivity?.showProgressBar()
                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber,
                        Constants.AUTH_SMS_TIMEOUT,
                        TimeUnit.SECONDS,
                        requireActivity(),
                        mCallbacks!!
                )
            }
        })

        requireView().findViewById<Button>(R.id.btn_verify_code).setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(view: View?) {


                baseActivity?.showProgressBar()

                // An empty code field is flagged as required and focused, and the progress bar is
                // hidden again, so no sign-in is attempted.
                if (!validateVerificationCode()) {
                    requireView().findViewById<EditText>(R.id.et_verification_code)
                            .setError(getString(R.string.label_required))
                    requireView().findViewById<EditText>(R.id.et_verification_code).requestFocus()

                    baseActivity?.hideProgressBar()
                } else {
                    Utility.instance?.hideSoftKeyboard(requireView())

                    // If getCredential rejects the stored id or the typed code with
                    // IllegalArgumentException, the user is asked to resend the code and the click
                    // ends without signing in.
                    try {
                        phoneAuthCredential =
                                PhoneAuthProvider.getCredential(
                                        mVerificationId!!,
                                        requireView().findViewById<EditText>(R.id.et_verification_code)
                                                .getText().toString()
                                )
                    } catch (e: IllegalArgumentException) {
                        Utility.d(TAG, ">>>>>>> ${e.printStackTrace()}")
                        Utility.showToastLong(
                                requireActivity().baseContext,
                                getString(R.string.msg_resend_verification_code)
                        )

                        baseActivity?.hideProgressBar()
                        return
                    }
                    // Passing the activity to the listener detaches it when the activity stops, so
                    // a late result does not touch a stopped screen.
                    mFirebaseAuth.signInWithCredential(phoneAuthCredential)
                            .addOnCompleteListener(
                                    requireActivity(),
                                    OnCompleteListener<AuthResult?> { task ->
                                        if (task.isSuccessful) {
                                            Utility.d(TAG, ">>>>>>>> signInWithCredential:success")
                                            val user = task.result!!.user
                                            updateUI(STATE_SIGNIN_SUCCESS, user!!)

                                        } else {
                                            Utility.w(
                                                    TAG,
                                                    ">>>>>> signInWithCredential:failure",
                                                    task.exception
                                            )
                                            // A wrong code is marked on the field;
                                            // STATE_SIGNIN_FAILED then refocuses the field and
                                            // hides the progress bar for every failure.
                                            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                                requireView().findViewById<EditText>(R.id.et_verification_code)
                                                        .setError(
                                                                getString(R.string.hint_invalid_verification_code_enter_again)
                                                        )
                                                requireView().findViewById<EditText>(R.id.et_verification_code)
                                                        .requestFocus()
                                            }
                                            updateUI(STATE_SIGNIN_FAILED)
                                        }
                                    })
                }
            }
        })
        // The help button is the only way out of this screen that needs no sign-in; it opens the
        // contact-us destination.
        requireView().findViewById<Button>(R.id.btn_help).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                if (baseActivity != null) {
                    baseActivity!!.mNavController?.navigate(R.id.action_loginFragment_to_contactUsFragment)
                }

            }
        })


    }

    /**
     * Checks only that the field is not empty: one character passes, and length and digits are
     * left for Firebase to reject.
     */
    fun validateVerificationCode(): Boolean {
        if (requireView().findViewById<EditText>(R.id.et_verification_code).getText()
                .length == 0
        ) {
            requireView().findViewById<EditText>(R.id.et_verification_code)
                    .setError(getString(R.string.label_required))
            return false
        }
        return true
    }

    /**
     * All the overloads funnel into the three-argument updateUI. This one fills in the currently
     * signed-in user, if any.
     */
    private fun updateUI(uiState: Int) {
        updateUI(uiState, mAuth?.currentUser, null)
    }

    /**
     * Maps a user to a state: a null currentUser gives STATE_INITIALIZED (phone step), and any
     * non-null user gives STATE_SIGNIN_SUCCESS (profile lookup).
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user)
        } else {
            updateUI(STATE_INITIALIZED)
        }
    }

    private fun updateUI(
            uiState: Int,
            user: FirebaseUser
    ) {
        updateUI(uiState, user, null)
    }

    private fun updateUI(
            uiState: Int,
            cred: PhoneAuthCredential?
    ) {
        updateUI(uiState, null, cred)
    }

    /**
     * Each branch either switches which step container is visible or reacts to a sign-in result.
     * Only STATE_SIGNIN_SUCCESS starts asynchronous work.
     */
    fun updateUI(
            uiState: Int,
            user: FirebaseUser?,
            cred: PhoneAuthCredential?
    ) {
        if (uiState == STATE_INITIALIZED) {
            // Initialized state, show only the phone number field
            Utility.d(TAG, ">>>>>>>> updateUI-stateInitialized")
            hideStep2VerificationCodeContainer()
            showStep1PhoneNoContainer()
        } else if (uiState == STATE_CODE_SENT) {
            // Code sent state, show the verification field
            Utility.d(TAG, ">>>>>>>> updateUI-codeSent")
            hideStep1PhoneNoContainer()
            showStep2VerificationCodeContainer()
        } else if (uiState == STATE_VERIFY_FAILED) {
            // Verification has failed, flag the entered code
            Utility.d(TAG, ">>>>>>>> updateUI-verifyFailed")
            requireView().findViewById<EditText>(R.id.et_verification_code)
                    .setError(getString(R.string.hint_invalid_verification_code_enter_again))
            baseActivity?.hideProgressBar()
        } else if (uiState == STATE_VERIFY_SUCCESS) {
            Utility.d(TAG, ">>>>>>>> updateUI-verifySuccess")
        } else if (uiState == STATE_SIGNIN_FAILED) {
            // Sign in has failed, refocus the verification code field
            Utility.d(TAG, ">>>>>>>> updateUI-signInFailed")
            requireView().findViewById<EditText>(R.id.et_verification_code).requestFocus()
            baseActivity?.hideProgressBar()
        } else if (uiState == STATE_SIGNIN_SUCCESS) {
            Utility.d(TAG, ">>>>>>>> updateUI-signInSuccess")
            (activity as BaseActivity).showProgressBar()
            Utility.d(TAG, ">>>>>>> getUserProfile")
            baseActivity?.firestoreDb!!.collection(Constants.DB_COLLECTION_USERS)
                    .document(mAuth?.currentUser!!.uid).get()
                    .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                        override fun onSuccess(snapshot: DocumentSnapshot?) {
                            Utility.d(TAG, ">>>>>>> getUserProfile --onCompleted")
                            val user = snapshot!!.toObject<User>(User::class.java)
                            if (user != null) {
                                user.userId = FirebaseAuth.getInstance().currentUser?.uid!!
                            }
                            baseActivity?.firestoreDb = Firebase.firestore
                            if (user != null) {
                                Utility.instance?.saveUser(user)
                                if (baseActivity != null) {
                                    baseActivity!!.mNavController?.navigate(R.id.action_loginFragment_to_mainFragment)
                                }
                            } else {
                                if (baseActivity != null) {
                                    baseActivity!!.mNavController?.navigate(R.id.action_loginFragment_to_profileFragment)
                                }
                            }
                            baseActivity?.hideProgressBar()
                        }

                    }).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(it: Exception) {
                            Utility.d(TAG, ">>>>>>> getUserProfile --onFailure")
                            baseActivity?.hideProgressBar()
                            if (baseActivity != null) {
                                baseActivity!!.mNavController?.navigate(R.id.action_loginFragment_to_profileFragment)
                            }

                        }

                    })
        }

        // After a sign-in the lookup's listeners hide the progress bar once it answers.
        if (uiState != STATE_SIGNIN_SUCCESS) (activity as BaseActivity).hideProgressBar()
    }

    /**
     * Handles the automatic path from onVerificationCompleted, where no code was typed. It mirrors
     * the verify button, but flags an invalid credential with a literal message.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth!!.signInWithCredential(credential).addOnCompleteListener(
                requireActivity(),
                OnCompleteListener<AuthResult?> { task ->
                    if (task.isSuccessful) {
                        Utility.d(TAG, ">>>>>>> signInWithCredential:success")
                        val user = task.result!!.user

                        updateUI(STATE_SIGNIN_SUCCESS, user!!)

                    } else {
                        Utility.w(TAG, ">>>>>>>> signInWithCredential:failure", task.exception)
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            requireView().findViewById<EditText>(R.id.et_verification_code)
                                    .setError("Invalid code.")
                        }
                        updateUI(STATE_SIGNIN_FAILED)
                    }
                })
    }

    /**
     * Prefixes the selected dial code and drops one leading zero from the typed number. For
     * example, "+44" with "07123" gives "+447123", and "007" gives "+4407", because removePrefix
     * strips a single "0" only.
     */
    fun getPhoneNoWithCountryCode(): String {

        val selectedCountryCodePosition =
            requireView().findViewById<Spinner>(R.id.sp_country_codes).selectedItemPosition
        val selectedCountryCode = countryArrayList.get(selectedCountryCodePosition)
        var countryCode = selectedCountryCode.dialCode!!
        return "$countryCode${
            requireView().findViewById<EditText>(R.id.et_phone_no).text.toString()
                    .removePrefix("0")
        }"
    }

    /**
     * Same composition, but with the "+" removed from the dial code: "+44" with "07123" gives
     * "447123".
     */
    fun getPhoneNoWithCountryCodeWithoutPlusSign(): String {

        val selectedCountryCodePosition =
            requireView().findViewById<Spinner>(R.id.sp_country_codes).selectedItemPosition
        val selectedCountryCode = countryArrayList.get(selectedCountryCodePosition)
        var countryCode = selectedCountryCode.dialCode!!.removePrefix("+")
        return "$countryCode${
            requireView().findViewById<EditText>(R.id.et_phone_no).text.toString()
                    .removePrefix("0")
        }"
    }

    /**
     * Appends displayName directly to the welcome string. If the fragment is no longer attached to
     * a context, no toast is shown.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        val welcome = getString(R.string.welcome) + model.displayName
        val appContext = context?.applicationContext ?: return
        Toast.makeText(appContext, welcome, Toast.LENGTH_LONG).show()
    }

    /**
     * errorString is a string resource id, which Toast.makeText resolves itself.
     */
    private fun showLoginFailed(errorString: Int) {
        val appContext = context?.applicationContext ?: return
        Toast.makeText(appContext, errorString, Toast.LENGTH_LONG).show()
    }

    /**
     * Step 1 is the phone-number container and step 2 the verification-code container. GONE
     * removes a container from the layout rather than just hiding it, so the visible step takes
     * its space.
     */
    fun showStep1PhoneNoContainer() {
        requireView().findViewById<LinearLayout>(R.id.ll_phone_no_container)
                .setVisibility(View.VISIBLE)
    }

    fun showStep2VerificationCodeContainer() {
        requireView().findViewById<LinearLayout>(R.id.ll_verification_code_container)
                .setVisibility(View.VISIBLE)
    }

    fun hideStep1PhoneNoContainer() {
        requireView().findViewById<LinearLayout>(R.id.ll_phone_no_container)
                .setVisibility(View.GONE)
    }

    fun hideStep2VerificationCodeContainer() {
        requireView().findViewById<LinearLayout>(R.id.ll_verification_code_container)
                .setVisibility(View.GONE)
    }

    fun testOperations() {
    }

    fun initDataMembers() {}

}
