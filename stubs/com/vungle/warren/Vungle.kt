/*
 * Stand-in for the Vungle ads SDK (an ad service, not rebuilt here). Nothing in the app
 * initializes it, so it is never initialized, loads no ad and plays none.
 */
package com.vungle.warren

import android.view.View
import com.vungle.warren.error.VungleException

object Vungle {
    fun isInitialized() = false

    fun loadAd(id: String, callback: LoadAdCallback?) = callback?.onError(id, VungleException("Vungle is not initialized"))

    fun canPlayAd(id: String) = false

    fun playAd(id: String, settings: AdConfig?, listener: PlayAdCallback?) = listener?.onError(id, VungleException("No ad to play"))

    fun getNativeAd(id: String, settings: AdConfig?, listener: PlayAdCallback?): VungleNativeAd? = null
}

class AdConfig {
    fun setMuted(muted: Boolean) {}

    fun setAdSize(adSize: AdSize) {}

    enum class AdSize { VUNGLE_MREC }
}

interface VungleNativeAd {
    fun renderNativeView(): View?
    fun finishDisplayingAd()
}

interface LoadAdCallback {
    fun onAdLoad(id: String?)
    fun onError(id: String?, exception: VungleException?)
}

interface PlayAdCallback {
    fun onAdStart(id: String?)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(id: String?)
    fun onAdClick(id: String?)
    fun onAdRewarded(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onError(id: String?, exception: VungleException?)
}
