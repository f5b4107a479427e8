/* Stand-in for the Mobile Ads SDK's native ad: the stand-in SDK never loads one. */
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract fun destroy()

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
