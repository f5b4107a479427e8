/*
 * Spinner adapter for Country items: the closed view and every dropdown row show the dial code in
 * parentheses, followed by the country name. The same list backs both ArrayAdapter and
 * mCountryCodes, so positions line up between them.
 */
package com.meltarel.pakblooddonationapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.meltarel.pakblooddonationapp.R
import com.meltarel.pakblooddonationapp.models.Country

class CountrySpinnerAdapter(context: Context, resource: Int, objects: List<Country>) :
    ArrayAdapter<Country?>(
        context, resource, objects
    ) {

    lateinit var mCountryCodes: List<Country>
    lateinit var mContext:Context

    init {
        mContext = context
        mCountryCodes = objects
    }

    /**
     * spinner_item is inflated only when no recycled view is offered, and its root must be a
     * TextView for the cast to succeed.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup):
            View {
        val country = mCountryCodes[position]
        var v: View? = convertView
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_item,
                parent,
                false
            )
        }
        val label = v as TextView
        // For example, dialCode +92 and name Pakistan give the label (+92) Pakistan.
        label.setText("(" + country.dialCode + ") " + country.name)
        return v
    }

    /**
     * Builds the same label as getView, so dropdown rows match the selected entry.
     */
    override fun getDropDownView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        val country = mCountryCodes[position]
        var v: View? = convertView
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(
                R.layout.spinner_item,
                parent,
                false
            )
        }
        val label = v as TextView
        label.setText("(" + country.dialCode + ") " + country.name)
        return v
    }
}
