/*
 * Builds LoginViewModel for ViewModelProvider with the default FirebaseAuth instance; any other
 * requested class throws IllegalArgumentException, and the unchecked cast holds only because the
 * class was checked first.
 */
package com.meltarel.pakblooddonationapp.fragments.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth

class LoginViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(FirebaseAuth.getInstance()) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
