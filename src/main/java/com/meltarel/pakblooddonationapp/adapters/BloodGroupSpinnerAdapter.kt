/*
 * Spinner adapter that shows each Blood entry by its bloodType text, both in the closed spinner
 * and in the dropdown list. The constructor list is kept as mBloods and is also given to
 * ArrayAdapter, so a position here and the adapter's count refer to the same entries.
 */
package com.meltarel.pakblooddonationapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.models.Blood

import java.util.ArrayList

class BloodGroupSpinnerAdapter(context: Context, resource: Int, objects: ArrayList<Blood>) :
    ArrayAdapter<Blood>(
        context, resource, objects
    ) {
    lateinit var mBloods: ArrayList<Blood>
    lateinit var mContext:Context

    init {
        mContext = context
        mBloods = objects
    }

    /**
     * Reuses convertView when one is offered, otherwise inflates spinner_item; the cast below
     * needs that layout's root to be a TextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup):
            View {
        val blood: Blood = mBloods[position]
        var v: View? = convertView
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_item,
                parent,
                false
            )
        }
        val label = v as TextView
        label.text = blood.bloodType
        return v
    }

    /**
     * Dropdown rows are built exactly like the selected view, so both show the same bloodType
     * label.
     */
    override fun getDropDownView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        val blood: Blood = mBloods[position]
        var v: View? = convertView
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_item,
                parent,
                false
            )
        }
        val label = v as TextView
        label.text = blood.bloodType
        return v
    }
}
