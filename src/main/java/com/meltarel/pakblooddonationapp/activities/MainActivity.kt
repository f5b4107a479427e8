/*
 * Hosts the app's navigation by tying a NavController to a drawer, a custom toolbar and two menus
 * built from main_menu. onCreate runs its setup steps in a fixed order because each step reads
 * BaseActivity fields that an earlier step assigned. The options menu and the popup menu send the
 * sign-out item through the same logic: sign out through BaseActivity, then move navigation to the
 * login fragment.
 */
package com.meltarel.pakblooddonationapp.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.meltarel.pakblooddonationapp.R

class MainActivity : BaseActivity(), PopupMenu.OnMenuItemClickListener {
    private val TAG = MainActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This must run before initViews, which passes mNavController to the NavigationView and to
        // AppBarConfiguration.
        mNavController = findNavController(R.id.nav_host_fragment)
        initViews()
        initDataMembers()
        // This runs after initViews because it dereferences mNavView and imgBack with !!, and
        // initViews assigns both.
        setClickListeners()
        testOperations()
    }

    fun testOperations() {

    }

    fun initViews() {
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // Pull-to-refresh is turned off when the activity starts.
        mSwipeRefreshLayout.setEnabled(false);
        mNavView = findViewById(R.id.nav_view)
        mToolbar = findViewById(R.id.toolbar_view)
        mAppBarLayout = findViewById(R.id.app_bar_layout)
        mCoordinatorLayout = findViewById(R.id.coordinator_layout)
        findViewById<NavigationView>(R.id.nav_view).setupWithNavController(mNavController)
        // The drawer is the openable layout, so the graph's top-level destinations get a drawer
        // toggle. The fallback listener returns false, so navigate-up is left unhandled when the
        // controller cannot go up.
        mAppBarConfiguration = AppBarConfiguration.Builder(mNavController.graph)
            .setOpenableLayout(findViewById<DrawerLayout>(R.id.drawer_layout))
            .setFallbackOnNavigateUpListener { false }
            .build()
        imgMenu = findViewById(R.id.img_menu)
        imgBack = findViewById(R.id.img_back)
        tvTitle = findViewById(R.id.tv_title)
    }

    fun initDataMembers() {
    }

    fun setClickListeners() {
        mNavView!!.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning false leaves the tapped drawer item unselected, and this listener
                // takes no other action.
                return false
            }
        })
        imgBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mNavController != null) {
                    // The back image pops one destination off the navigation back stack.
                    mNavController.popBackStack()
                }
            }
        })
    }



    /**
     * Anchors a main_menu popup at v with this activity as its listener, so taps on its items
     * reach onMenuItemClick.
     */
    fun showPopUp(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        val inflater: MenuInflater = popup.getMenuInflater()
        inflater.inflate(R.menu.main_menu, popup.getMenu())
        popup.show()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return if (item?.itemId == R.id.item_sign_out) {
            var mAuth = FirebaseAuth.getInstance()
            var mFirebaseUser = mAuth?.currentUser
            // When a user is signed in, this signs out and unwinds to mainFragment, keeping it
            // because inclusive is false. It then follows the action from mainFragment to
            // loginFragment, which needs mainFragment to be the current destination.
            if (mFirebaseUser != null) {
                signOut();
                mNavController.popBackStack(R.id.mainFragment, false)
                mNavController.navigate(R.id.action_mainFragment_to_loginFragment)
            }else{
                mNavController.navigate(R.id.loginFragment)
                mNavController.popBackStack(R.id.loginFragment,false)
            }
            // Returning true marks the sign-out tap as consumed; any other item returns false.
            true
        } else
            false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs the same sign-out flow as onMenuItemClick, but for the options menu; any other item
     * falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.item_sign_out) {
            var mAuth = FirebaseAuth.getInstance()
            var mFirebaseUser = mAuth?.currentUser
            if (mFirebaseUser != null) {
                signOut();
                mNavController.popBackStack(R.id.mainFragment, false)
                mNavController.navigate(R.id.action_mainFragment_to_loginFragment)
            }else{
                mNavController.navigate(R.id.loginFragment)
                mNavController.popBackStack(R.id.loginFragment,false)
            }
            true
        } else
            return super.onOptionsItemSelected(item)
    }

}
