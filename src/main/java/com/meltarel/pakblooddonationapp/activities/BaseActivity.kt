/*
 * Gives app activities shared helpers. It gets the Firestore handle in onCreate, and it sends
 * dial, email and share intents only when some installed app can take them. It also signs the user
 * out of Firebase Auth and toggles the refresh spinner, toolbar, menu and back icons, title and an
 * indefinite snackbar. The view fields are lateinit and never assigned here, so a subclass must
 * set each one before calling the helper that uses it, or Kotlin throws
 * UninitializedPropertyAccessException. onCreate runs initViews, initDataMembers and
 * setClickListeners in that order, after the superclass call.
 */
package com.meltarel.pakblooddonationapp.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.dialogs.PersonDetailDialog
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Utility

open class BaseActivity : AppCompatActivity() {

    /*
            Data members
     */
    private val TAG = BaseActivity::class.java.simpleName
    lateinit var mCoordinatorLayout: CoordinatorLayout
    lateinit var mToolbar: Toolbar
    lateinit var mAppBarLayout: AppBarLayout
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Holds the snackbar last shown by showIndefiniteSnackBar; each call replaces it, so only the
     * newest one can be reached through this field.
     */
    lateinit var mSnackBar: Snackbar
    lateinit var mAppBarConfiguration: AppBarConfiguration

    lateinit var mNavController: NavController
    lateinit var mNavView: NavigationView

    lateinit var imgBack : ImageView
    lateinit var imgMenu : ImageView
    lateinit var tvTitle : TextView

    /**
     * Set in onCreate through initViews, so it is ready for subclass code that runs after
     * super.onCreate returns.
     */
    lateinit var firestoreDb: FirebaseFirestore


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        initDataMembers()
        setClickListeners()
    }

    /*
            Init Views
     */
    private fun initViews() {
        firestoreDb = Firebase.firestore
    }

    /*
            Init Data Members
     */
    private fun initDataMembers() {

    }

    /*
            Set ClickListener
     */
    private fun setClickListeners() {


    }


    /**
     * phoneNumber goes into a tel: URI; ACTION_DIAL opens the dialer with it filled in, and the
     * user still has to place the call.
     */
    fun dialPhoneNumber(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        // resolveActivity returns null when no installed app takes the intent; the method then
        // does nothing, so startActivity never meets ActivityNotFoundException.
        if (intent.resolveActivity(packageManager!!) != null) {
            startActivity(intent)
        }
    }

    fun composeEmail(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        // EXTRA_EMAIL takes an array, so several recipients go in one call.
        intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    fun shareAppLink(message: String){

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.data = Uri.parse("smsto:")
        sendIntent.type = "text/plain"
        // The text goes both as sms_body for messaging apps and as EXTRA_TEXT for other share
        // targets.
        sendIntent.putExtra("sms_body", message)
        sendIntent.putExtra(Intent.EXTRA_TEXT,message)

        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(sendIntent);
        }else
        {
            // With no handler, only a log line is written and the user sees nothing.
            Utility.e(TAG,"No Package Found for share link")
        }
    }

    fun signOut()
    {
        FirebaseAuth.getInstance().signOut()
    }

    /*
            Show Progress Bar
     */


    fun showProgressBar() {
        // Needs mSwipeRefreshLayout set by the subclass; the spinner stays until hideProgressBar
        // sets this back to false.
        mSwipeRefreshLayout.isRefreshing = true
    }

    fun showToolbar()
    {
        mToolbar.visibility = View.VISIBLE
    }

    fun showMenuButton()
    {
        imgMenu.visibility = View.VISIBLE
    }

    fun showBackButton()
    {
        imgBack.visibility = View.VISIBLE
    }

    fun showIndefiniteSnackBar(msg : String,btnId : Int,listener : View.OnClickListener?)
    {
        // btnId is a string resource for the action label; LENGTH_INDEFINITE keeps the bar up
        // until it is dismissed.
        mSnackBar = Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE).setAction(btnId,listener)
        mSnackBar.show()
    }

    fun showPersonDetailDialog(userProfile: UserProfile)
    {
        val personDetailDialog = PersonDetailDialog(userProfile)
        // The tag identifies this dialog in the fragment manager. showNow makes the dialog at once,
        // so the setting below reaches it.
        personDetailDialog.showNow(supportFragmentManager,"Order Detail Dialog")
        // dialog is null if the fragment made no Dialog, and the ?. call then skips the setting.
        personDetailDialog.dialog?.setCanceledOnTouchOutside(false)
    }

    /*
            Hide Progress Bar
     */
    fun hideProgressBar() {
        mSwipeRefreshLayout.isRefreshing = false
    }

    fun hideToolbar() {
        // GONE, unlike INVISIBLE, also frees the toolbar's space in the layout.
        mToolbar.visibility = View.GONE
    }

    fun hideMenuButton()
    {
        imgMenu.visibility = View.GONE
    }

    fun hideBackButton()
    {
        imgBack.visibility = View.GONE

    }

    fun updateTitle(str: String)
    {
        tvTitle.text = str
    }

    fun resetTitle()
    {
        // Puts back the app_name string after updateTitle changed the title.
        tvTitle.text = getString(R.string.app_name)
    }
}
