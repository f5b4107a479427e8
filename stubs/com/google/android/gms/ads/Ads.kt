/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here). Nothing is fetched:
 * every banner and native ad load answers onAdFailedToLoad with "no fill".
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

private fun noFill(listener: AdListener?) = listener?.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."))

class AdRequest private constructor() {
    /** This stand-in serves no ads, so it knows no test device. */
    fun isTestDevice(context: Context) = false

    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdFailedToLoad(adError: LoadAdError?) = onAdFailedToLoad(adError?.code ?: 0)
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = noFill(adListener)
}

class AdLoader private constructor(private val adListener: AdListener?) {
    /**
     * Fixed at false in this stub, whereas the real AdLoader reports true while a request is in
     * progress.
     */
    val isLoading = false

    fun loadAd(request: AdRequest) = noFill(adListener)

    /**
     * Context and ad unit id are ignored here, while the real builder uses them for its requests.
     */
    class Builder(context: Context?, adUnitId: String) {
        private var adListener: AdListener? = null

        // The listener is dropped, unlike the real SDK, which hands it each loaded native ad.
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = this

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(adListener)
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    fun getRequestConfiguration() = requestConfiguration

    fun initialize(context: Context?, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}
