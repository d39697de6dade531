// Stand-in for the Google Mobile Ads SDK, which is not served: no ad network is reached; an AdView
// shows a plain "Ad" banner once the SDK has been initialised.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context) {
        isInitialized = true
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdView(context: Context) : TextView(context) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        if (!MobileAds.isInitialized) {
            adListener?.onAdFailedToLoad(0)
            return
        }
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        adListener?.onAdLoaded()
    }
}
