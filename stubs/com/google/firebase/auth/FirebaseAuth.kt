/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be had here. Phone sign-in
 * writes the SMS that would be sent to the log and accepts only that code; e-mail sign-in registers
 * an address with its password on first use. Users live in memory for the life of the process.
 */
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    private val passwords = HashMap<String, String>()

    fun signOut() {
        currentUser = null
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val sent = PhoneAuthProvider.sentCodes[credential.verificationId]
        if (sent == null || sent.second != credential.smsCode) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."))
        }
        return signIn(FirebaseUser(uidFor("phone:" + sent.first), sent.first, null))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (passwords.getOrPut(email) { password } != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
        }
        return signIn(FirebaseUser(uidFor("email:$email"), null, email))
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance

        /** The same phone number or address always gets the same uid. */
        private fun uidFor(key: String) = UUID.nameUUIDFromBytes(key.toByteArray()).toString().replace("-", "")
    }
}

class FirebaseUser(val uid: String, val phoneNumber: String?, val email: String?)

class AuthResult(val user: FirebaseUser?)

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Sends (logs) a random six-digit code to a number in E.164 form; the timeout is not kept. */
    fun verifyPhoneNumber(
        phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        if (!phoneNumber.matches(Regex("\\+\\d{8,15}"))) {
            callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect."))
            return
        }
        val code = String.format("%06d", random.nextInt(1000000))
        val verificationId = UUID.randomUUID().toString()
        sentCodes[verificationId] = Pair(phoneNumber, code)
        Log.i("SMS", "To $phoneNumber: $code is your verification code.")
        callbacks.onCodeSent(verificationId, ForceResendingToken())
    }

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = Random()
        internal val sentCodes = HashMap<String, Pair<String, String>>()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential {
            require(verificationId.isNotEmpty() && smsCode.isNotEmpty()) { "Given verificationId and code must not be empty" }
            return PhoneAuthCredential(verificationId, smsCode)
        }
    }
}
