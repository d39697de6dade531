package net.lanneza.ar

import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener as BannerListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import unnamed.PreferenceManager

/**
 * Loads a banner into the holder while ads are enabled.
 */
class AdLoader(private val holder: FrameLayout?, private val listener: AdListener) {
    interface AdListener {
        fun onAdLoaded()
        fun onAdFailed()
    }

    fun load() {
        if (holder == null || !PreferenceManager.getInstance(App.context).isAdEnabled()) return
        val adView = AdView(holder.context)
        adView.adListener = object : BannerListener() {
            override fun onAdLoaded() {
                holder.removeAllViews()
                holder.addView(adView)
                listener.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) = listener.onAdFailed()
        }
        adView.loadAd(AdRequest.Builder().build())
    }
}
