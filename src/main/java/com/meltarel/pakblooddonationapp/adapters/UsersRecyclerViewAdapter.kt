/*
 * RecyclerView adapter that lists user profiles with their name, city or village, and blood type,
 * and that drives paged loading. Callers replace the rows with addValues or extend them with
 * appendValues. Binding the last row asks the listener for the next page. Each row's blood type is
 * found by using the profile's bloodGroupId as an index into the blood group list.
 */
package com.meltarel.pakblooddonationapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.fragments.PersonsListFragment
import com.meltarel.pakblooddonationapp.models.Blood
import com.meltarel.pakblooddonationapp.models.UserProfile
import com.meltarel.pakblooddonationapp.util.Utility

import java.util.ArrayList

/**
 * [RecyclerView.Adapter] that can display a [UserProfile] and makes a call to the
 * specified [PersonsListFragment.OnListFragmentInteractionListener].
 *
 */
class UsersRecyclerViewAdapter(
    private var values: ArrayList<UserProfile>,
    private val mListener: PersonsListFragment.OnListFragmentInteractionListener,
    private val mBloodGroupsArrayList: ArrayList<Blood>
) : RecyclerView.Adapter<UsersRecyclerViewAdapter.ViewHolder>() {
    private val TAG = UsersRecyclerViewAdapter::class.java.simpleName

    private lateinit var mContext: Context

    /**
     * Empties the current list and then adopts the given list itself as the backing list. users
     * must be an ArrayList at runtime, or the cast throws ClassCastException.
     */
    fun addValues(users: List<UserProfile>) {
        values.clear()
        values = users as ArrayList<UserProfile>
        notifyDataSetChanged()
    }

    /**
     * Adds to the existing list in place; notifyDataSetChanged then redraws every row, not only
     * the new ones.
     */
    fun appendValues(users: List<UserProfile>) {
        values.addAll(users as ArrayList<UserProfile>)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_persons_list_item, parent, false)
        // Kept for string formatting in onBindViewHolder, which runs only after a view holder has
        // been created.
        mContext = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.tvNameView.text = item.name
        holder.tvCityOrVillageView.text =
            mContext.getString(R.string.msg_city_or_village, item.city_or_village)
        // bloodGroupId is used as a list index, so id 2 selects the third Blood entry; the id must
        // be below mBloodGroupsArrayList.size.
        holder.tvBloodGroupView.text = mBloodGroupsArrayList[item.bloodGroupId].bloodType
        holder.itemView.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
        // With 20 rows, binding position 19 requests the next page. The request fires again each
        // time that row is rebound, for example after scrolling away and back.
        if (values.lastIndex == position) {
            //last item is visible load next page
            Utility.d(TAG, ">>>>>>> Requesting Next Page Users")
            mListener?.loadNextPage()
        }
    }

    override fun getItemCount(): Int = values.size

    /**
     * Looks up its three text views once when created, so binding only has to set their text.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNameView: TextView = view.findViewById(R.id.tv_name)
        val tvCityOrVillageView: TextView = view.findViewById(R.id.tv_city_or_village)
        val tvBloodGroupView: TextView = view.findViewById(R.id.tv_blood_group)
    }
}
