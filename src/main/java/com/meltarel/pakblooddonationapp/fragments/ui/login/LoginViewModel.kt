package com.meltarel.pakblooddonationapp.fragments.ui.login

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.meltarel.pakblooddonationapp.R

/**
 * Drives the username/password form: validates it as it is typed and signs in by e-mail.
 */
class LoginViewModel(private val auth: FirebaseAuth) : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    fun login(username: String, password: String) {
        auth.signInWithEmailAndPassword(username, password).addOnCompleteListener { task ->
            _loginResult.value = if (task.isSuccessful) {
                LoginResult(success = LoggedInUserView(task.result?.user?.email ?: username))
            } else {
                LoginResult(error = R.string.login_failed)
            }
        }
    }

    /**
     * The username must be an e-mail address and the password at least 6 characters long.
     */
    fun loginDataChanged(username: String, password: String) {
        _loginForm.value = when {
            !Patterns.EMAIL_ADDRESS.matcher(username).matches() -> LoginFormState(usernameError = R.string.invalid_username)
            password.length < 6 -> LoginFormState(passwordError = R.string.invalid_password)
            else -> LoginFormState(isDataValid = true)
        }
    }
}

data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false
)

data class LoginResult(val success: LoggedInUserView? = null, val error: Int? = null)

/**
 * What the login screen shows of a signed-in user.
 */
data class LoggedInUserView(val displayName: String)
