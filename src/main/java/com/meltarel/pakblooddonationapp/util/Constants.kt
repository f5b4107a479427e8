/*
 * Groups shared constant values in a companion object: an SMS timeout, a page size, intent and
 * preference keys, database collection names and contact details.
 */
package com.meltarel.pakblooddonationapp.util

class Constants {

    companion object {

        val AUTH_SMS_TIMEOUT = 90L
        val PAGE_LIMIT = 15L
        val TEST_DEVICE_QMobile_Infinity_E = "6210AF90F8268C0F26B5F6EA58705249"

        val KEY_LOGIN_STATUS="key_login_status"
        var DB_LIVE_USERS= "live-users"
        var DB_LIVE_USER_PROFILES="live-usersProfiles"
        var DB_DEV_USERS= "users"
        var DB_DEV_USER_PROFILES="usersProfiles"
        /**
         * Copies the live name once, when the companion object is initialized; pointing at the dev
         * collection means reassigning this var, since later edits to DB_LIVE_USERS aren't
         * followed.
         */
        var DB_COLLECTION_USERS=DB_LIVE_USERS
        var DB_COLLECTION_USERS_PROFILES= DB_LIVE_USER_PROFILES
        val KEY_USER="user"
        val KEY_USER_ID="user_id"
        val KEY_DO_NOT_RELOAD_FIRST_PAGE="do_not_reload_first_page"
        val PREF_KEY_USER="user"
        val PREF_KEY_USER_PROFILE="user_profile"


        val COMPANY_UFONE_NUMBER="03001112222"
        val COMPANY_JAZZ_NUMBER="03003334444"
        val COMPANY_EMAIL_ADDRESS="contact@company.example"
        val APP_LINK="https://play.google.com/store/apps/details?id=com.example.tailerkeepapp"

    }
}
