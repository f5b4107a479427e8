/* Stand-in for the Mobile Ads SDK's start-up report: there are no ad adapters to report on. */
package com.google.android.gms.ads.initialization

class InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
