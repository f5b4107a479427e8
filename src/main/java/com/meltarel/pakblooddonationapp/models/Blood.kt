package com.meltarel.pakblooddonationapp.models

/**
 * A blood group; id is its index in Utility.bloodTypesArrayList().
 */
data class Blood(val id: Int, val bloodType: String)
