package com.meltarel.pakblooddonationapp.models

/**
 * A signed-in user, stored under its uid in Constants.DB_COLLECTION_USERS.
 */
data class User(var userId: String = "", var phoneNo: String = "")
