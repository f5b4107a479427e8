package com.meltarel.pakblooddonationapp.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A donor, stored in Constants.DB_COLLECTION_USERS_PROFILES. bloodGroupId is a Blood id.
 */
@Parcelize
data class UserProfile(
    var userId: String = "",
    var name: String = "",
    var bloodGroupId: Int = 0,
    var age: Int = 0,
    var phoneNo: String = "",
    var city_or_village: String = "",
    var address: String = "",
    var admin: Boolean = false
) : Parcelable
