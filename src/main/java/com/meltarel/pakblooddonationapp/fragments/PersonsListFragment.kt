/*
 * Shows user profiles from the Firestore users-profiles collection in pages, filtered by the blood
 * group chosen in a spinner and by a prefix of the city or village typed in a search box.
 * onViewCreated runs initViews, then initDataMembers, then setClickListeners. Swipe-to-refresh, a
 * spinner selection and the search button all call loadFirstPage. It runs a query, puts the
 * results in the adapter, and builds nextPageQuery to start after the last document returned. The
 * adapter's loadNextPage callback runs loadNextPageUsers, which appends the next page and moves
 * nextPageQuery on. The lifecycle methods set and clear doNotReloadFirstPage, which gates
 * loadFirstPage. A Vungle interstitial is preloaded when the view is created and played in
 * onDestroy.
 */
package com.meltarel.pakblooddonationapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.activities.BaseActivity
import com.meltarel.pakblooddonationapp.adapters.BloodGroupSpinnerAdapter
import com.meltarel.pakblooddonationapp.adapters.UsersRecyclerViewAdapter
import com.meltarel.pakblooddonationapp.models.Blood
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Constants
import com.meltarel.pakblooddonationapp.util.Utility
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import kotlinx.android.synthetic.main.fragment_persons_list.*
import java.util.NoSuchElementException

class PersonsListFragment : Fragment() {

    private val TAG = PersonsListFragment::class.java.simpleName
    /**
     * Stays 1 unless the arguments carry a value. Any value of 1 or less gives a single-column
     * list; 3 gives a three-column grid.
     */
    private var columnCount = 1

    private lateinit var listItemClickListener: OnListFragmentInteractionListener
    /**
     * Null until initViews casts the host activity. Uses go through ?. so they are skipped while
     * it is null, except for the firestoreDb!! in loadFirstPage.
     */
    private var baseActivity: BaseActivity? = null

    /**
     * Query for the page after the last one loaded. It is null before the first load finishes, and
     * after a load that returned no documents; while it is null, loadNextPageUsers does nothing.
     */
    var nextPageQuery: Query? = null
    lateinit var mUsersAdapter: UsersRecyclerViewAdapter
    lateinit var mBloodSpinnerAdapter: BloodGroupSpinnerAdapter

    /**
     * While true, from onPause to onResume, loadFirstPage only hides the progress bar and returns,
     * so a view made again in that time does not reload the list.
     */
    private var doNotReloadFirstPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utility.d(TAG, ">>>>>>>>> onCreate")
        arguments?.let {
            // The reload flag is read only from arguments here. newInstance does not put it, so it
            // defaults to false.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            doNotReloadFirstPage = it.getBoolean(Constants.KEY_DO_NOT_RELOAD_FIRST_PAGE, false)
        }
        Utility.d(
            TAG,
            ">>>>>>>>> onCreate -> doNotReloadFirstPage: $doNotReloadFirstPage"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Utility.d(TAG, ">>>>>>> onCreateView")
        Utility.d(
            TAG,
            ">>>>>>>>> onCreateView -> doNotReloadFirstPage: $doNotReloadFirstPage"
        )
        val view = inflater.inflate(R.layout.fragment_persons_list, container, false)

        // Handed to the adapter so it can report item taps, which open the detail dialog, and
        // requests for more rows, which go to loadNextPageUsers.
        listItemClickListener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: UserProfile) {
                Utility.d(TAG, ">>>>>>>> personsList->OnListFragmentInteractionListener")
                baseActivity?.showPersonDetailDialog(item)
            }

            override fun loadNextPage() {
                Utility.d(TAG, ">>>>>>>> personsList->loadNextPage")
                loadNextPageUsers()
            }
        }

        // The adapter starts empty; rows arrive only when loadFirstPage or loadNextPageUsers
        // succeed.
        val itemsList: ArrayList<UserProfile> = ArrayList<UserProfile>()
        val bloods: ArrayList<Blood> = Utility.bloodTypesArrayList()

        mUsersAdapter = UsersRecyclerViewAdapter(itemsList, listItemClickListener, bloods)

        // The is-check is false when the layout has no rv_persons, so the layout manager and
        // adapter are set only when the view exists.
        if (view.findViewById<RecyclerView>(R.id.rv_persons) is RecyclerView) {
            with(view.findViewById<RecyclerView>(R.id.rv_persons)) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = mUsersAdapter
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utility.d(
            TAG,
            ">>>>>>>> onViewCreated -> doNotReloadFirstPage: $doNotReloadFirstPage"
        )

        // Order matters. loadFirstPage, reached through initDataMembers, reads baseActivity and
        // mBloodSpinnerAdapter, and both are set in initViews. The ad callback used by
        // showInterstitialAd is only created in setClickListeners.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    fun initViews() {
        // The cast throws if the hosting activity is not a BaseActivity.
        baseActivity = activity as BaseActivity

        val bloods: ArrayList<Blood> = Utility.bloodTypesArrayList()

        // The spinner list holds the same blood entries that loadFirstPage indexes by the selected
        // position.
        mBloodSpinnerAdapter =
            BloodGroupSpinnerAdapter(requireContext(), R.layout.spinner_item, bloods)
        sp_blood_groups.adapter = mBloodSpinnerAdapter
    }

    fun initDataMembers() {
        if (!doNotReloadFirstPage) {
            loadFirstPage()
        }

        // Preload the interstitial ad
        loadInterstitialAd()
    }

    /**
     * Requests only a preload; playing happens later in showInterstitialAd. If the Vungle SDK is
     * not initialized yet, nothing is requested and no retry is made.
     */
    fun loadInterstitialAd() {
        Utility.d(TAG, ">>>>>>>> loadInterstitialAd")
        if (Vungle.isInitialized()) {
            Vungle.loadAd(getString(R.string.vungle_interstitial_ad_id), object : LoadAdCallback {
                override fun onAdLoad(id: String?) {
                    Utility.d(TAG, ">>>>>>>> loadAndShowInterstitialAd -> onAdLoad: id = $id")
                }

                override fun onError(id: String?, exception: VungleException?) {
                    Utility.d(TAG, ">>>>>>>> loadAndShowInterstitialAd -> onError: id = $id")
                    Utility.d(TAG, exception!!)
                }

            })
        } else {
            Utility.d(TAG, ">>>>>>>> loadInterstitialAd -> Vungle.isIntialized = ${Vungle.isInitialized()}")
        }
    }

    /**
     * Plays only when Vungle reports the ad as ready. It needs setClickListeners to have run,
     * because vunglePlayAdCallback is lateinit and reading it earlier throws.
     */
    fun showInterstitialAd() {
        val canPlayAd = Vungle.canPlayAd(getString(R.string.vungle_interstitial_ad_id))
        Utility.d(TAG, ">>>> showInterstitialAd: canPlayAd = $canPlayAd")
        if (canPlayAd) {
            val adConfig = AdConfig()
            adConfig.setMuted(true)
            Vungle.playAd(getString(R.string.vungle_interstitial_ad_id), adConfig, vunglePlayAdCallback)
        }
    }

    /**
     * Assigned at the end of setClickListeners; every handler only passes its arguments to
     * Utility.d.
     */
    private lateinit var vunglePlayAdCallback: PlayAdCallback

    override fun onPause() {
        super.onPause()
        Utility.d(TAG, ">>>>>>> onPause")
        // Set until the next resume, which clears it so search, the spinner and refresh work again.
        doNotReloadFirstPage = true

        // The toolbar and the activity's swipe-to-refresh are shared with the activity. They are
        // restored while this list is paused and taken over again in onResume.
        baseActivity?.showToolbar()
        baseActivity?.mSwipeRefreshLayout?.isEnabled = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Utility.d(TAG, ">>>>>>>> onSaveInstanceState")
        // Always stores true under the same key used for arguments, whatever the flag's value is
        // at the time.
        outState.putBoolean(Constants.KEY_DO_NOT_RELOAD_FIRST_PAGE, true)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        Utility.d(TAG, ">>>>>>>>>> onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        Utility.d(TAG, ">>>>>>> onResume")
        // Cleared on every resume, so from here on user actions reload the list again.
        doNotReloadFirstPage = false

        baseActivity?.hideToolbar()
        baseActivity?.mSwipeRefreshLayout?.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        Utility.d(TAG, ">>>>>>> onDestroy")

        // Called in onDestroy, so the interstitial plays after this screen is gone. That only
        // happens if the ad preloaded in initDataMembers has finished loading by then.
        showInterstitialAd()
    }

    fun setClickListeners() {
        // The listener is set on the activity's shared SwipeRefreshLayout, so a pull anywhere it
        // covers reloads this list.
        baseActivity?.mSwipeRefreshLayout?.setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadFirstPage()
            }
        })

        // Any selection, including picking position 0 (no filter), restarts from the first page
        // with the new filter.
        sp_blood_groups.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                loadFirstPage()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        img_search.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadFirstPage()

                // The view passed here is img_search itself; it is used to hide the soft keyboard
                // after the search starts.
                Utility.hideSoftKeyboard(requireContext(), v!!)
            }
        })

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
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdEnd: id, completed, isCTAClicked: $id, $completed, $isCTAClicked")
            }

            override fun onAdEnd(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdEnd: id = $id")
            }

            override fun onAdStart(id: String?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onAdStart: id = $id")
            }

            override fun onError(id: String?, exception: VungleException?) {
                Utility.d(TAG, ">>>>>>>>>> PlayAdCallback -> onError: id: $id")
                Utility.d(TAG, exception!!)
            }

        }
    }

    fun loadFirstPage() {
        Utility.d(TAG, ">>>>>> loadFirstPage")

        // Between onPause and onResume every call stops here. The progress bar is still hidden, so
        // a spinner that was shown earlier does not stay up.
        if (doNotReloadFirstPage) {
            Utility.d(TAG, ">>>>>> loadFirstPage -> doNotReloadFirstPage : $doNotReloadFirstPage")
            baseActivity?.hideProgressBar()
            return
        }

        // Each filter below narrows this base query of at most PAGE_LIMIT documents.
        var query =
            baseActivity?.firestoreDb!!.collection(Constants.DB_COLLECTION_USERS_PROFILES)
                .limit(Constants.PAGE_LIMIT)

        // The id is read for every position, but position 0 adds no filter. For example, position
        // 2 filters on mBloods[2].id, while position 0 returns all blood groups.
        val bloodGroupId = mBloodSpinnerAdapter.mBloods[sp_blood_groups.selectedItemPosition].id
        if (sp_blood_groups.selectedItemPosition != 0) {
            query = query.whereEqualTo("bloodGroupId", bloodGroupId)
        }

        var searchText = et_search.text.toString().trim()
        if (et_search.text.length > 0) {
            // Prefix match on city_or_village
            query = query.whereGreaterThanOrEqualTo("city_or_village", searchText)
                .whereLessThanOrEqualTo("city_or_village", "$searchText\uf8ff")
        }

        // Every success and failure path below hides this bar again.
        baseActivity?.showProgressBar()

        Utility.d(TAG, ">>>>>>>> getUsers ")
        query
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot?> {
                override fun onSuccess(it: QuerySnapshot?) {
                    Utility.d(TAG, ">>>>>>>> getUsers -> onSuccess ")
                    // The screen may have been left while the query ran; its views are gone then.
                    if (view == null) {
                        baseActivity?.hideProgressBar()
                        return
                    }

                    val list = it!!.toObjects(UserProfile::class.java)
                    // The first page goes through addValues, while later pages go through
                    // appendValues in loadNextPageUsers.
                    mUsersAdapter.addValues(list)

                    Utility.d(TAG, ">>>>>> check")

                    //Get The last visible
                    try {
                        // last() throws NoSuchElementException on an empty result, and the catch
                        // clears nextPageQuery. For example, if 0 documents come back, paging
                        // stops. If at least one document comes back, even fewer than PAGE_LIMIT,
                        // a next query is built, and a later empty page clears it.
                        val lastDoc = it.documents.last()
                        nextPageQuery = baseActivity?.firestoreDb
                            ?.collection(Constants.DB_COLLECTION_USERS_PROFILES)
                            ?.startAfter(lastDoc)
                            ?.limit(Constants.PAGE_LIMIT)

                        // The filters are read again when the result arrives, not when the request
                        // was made. If the user changed the spinner or search text in between,
                        // later pages follow the new values.
                        val bloodGroupId =
                            mBloodSpinnerAdapter.mBloods[sp_blood_groups.selectedItemPosition].id
                        if (sp_blood_groups.selectedItemPosition != 0) {
                            nextPageQuery = nextPageQuery?.whereEqualTo("bloodGroupId", bloodGroupId)
                        }

                        val searchText = et_search.text.toString().trim()
                        if (et_search.text.length > 0) {
                            // Repeats the same city_or_village bounds as the first page, so later
                            // pages keep the same prefix filter.
                            nextPageQuery = nextPageQuery?.whereGreaterThanOrEqualTo("city_or_village", searchText)
                                ?.whereLessThanOrEqualTo("city_or_village", "$searchText\uf8ff")
                        }

                    } catch (e: NoSuchElementException) {
                        Utility.d(TAG, e)

                        nextPageQuery = null
                    }

                    baseActivity?.hideProgressBar()
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(it: java.lang.Exception) {
                    Utility.d(TAG, ">>>>>>>> getUsers -> onFailure ")
                    it.printStackTrace()
                    baseActivity?.hideProgressBar()
                }

            })
    }

    fun loadNextPageUsers() {
        Utility.d(TAG, ">>>>>>>> loadNextPageUsers")
        // With no next query, no progress bar is shown, and the ?. chain below skips the request
        // entirely.
        if (nextPageQuery != null) {
            baseActivity?.showProgressBar()
        }

        Utility.d(TAG, ">>>>>>>> getUsers ")
        nextPageQuery
            ?.get()
            ?.addOnSuccessListener {
                Utility.d(TAG, ">>>>>>>> getUsers -> onSuccess ")
                // Same guard as in loadFirstPage: results arriving after the view is destroyed are
                // dropped.
                if (view == null) {
                    baseActivity?.hideProgressBar()
                    return@addOnSuccessListener
                }

                val list = it.toObjects(UserProfile::class.java)
                mUsersAdapter.appendValues(list)

                Utility.d(TAG, ">>>>>> check")

                //Get The last visible
                try {
                    // Same cursor step as in loadFirstPage. An empty page sets nextPageQuery to
                    // null, which ends paging until the next loadFirstPage.
                    val lastDoc = it.documents.last()
                    nextPageQuery = baseActivity?.firestoreDb
                        ?.collection(Constants.DB_COLLECTION_USERS_PROFILES)
                        ?.startAfter(lastDoc)
                        ?.limit(Constants.PAGE_LIMIT)

                    // As in loadFirstPage, the filters are read from the current spinner position
                    // and search text when this page arrives.
                    val bloodGroupId =
                        mBloodSpinnerAdapter.mBloods[sp_blood_groups.selectedItemPosition].id
                    if (sp_blood_groups.selectedItemPosition != 0) {
                        nextPageQuery = nextPageQuery?.whereEqualTo("bloodGroupId", bloodGroupId)
                    }

                    val searchText = et_search.text.toString().trim()
                    if (et_search.text.length > 0) {
                        nextPageQuery = nextPageQuery?.whereGreaterThanOrEqualTo("city_or_village", searchText)
                            ?.whereLessThanOrEqualTo("city_or_village", "$searchText\uf8ff")
                    }
                } catch (e: NoSuchElementException) {
                    // Unlike in loadFirstPage, the exception is not passed to Utility.d here.
                    nextPageQuery = null
                }

                baseActivity?.hideProgressBar()

            }
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(it: java.lang.Exception) {
                    Utility.d(TAG, ">>>>>>>> getUsers -> onFailure ")
                    // On failure nextPageQuery keeps its value, so the adapter's next loadNextPage
                    // call retries the same page.
                    baseActivity?.hideProgressBar()
                }

            })
    }

    /**
     * Implemented inside onCreateView and passed to UsersRecyclerViewAdapter, which decides when
     * to call each method.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: UserProfile)
        fun loadNextPage()
    }

    companion object {

        /**
         * Key for the column count in the arguments bundle, which onCreate reads.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            PersonsListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
