/*
 * Hand-written view binding for the player screen: inflate creates the layout, and the default
 * constructor arguments look up each view once.
 */
package com.pelvarex.animexintv.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.pelvarex.animexintv.R

/** Liaison de activity_player.xml, écrite comme le générateur de view binding l'écrirait. */
class ActivityPlayerBinding private constructor(
    val root: View,
    val playerView: PlayerView = root.findViewById(R.id.player_view),
    val fallbackWeb: WebView = root.findViewById(R.id.fallback_web),
    val loading: ProgressBar = root.findViewById(R.id.loading),
    val message: TextView = root.findViewById(R.id.message)
) {
    companion object {
        /**
         * Inflated without a parent, so the caller must set root as the content view itself; the
         * lookups run at construction and fail if the layout lacks an id.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityPlayerBinding(inflater.inflate(R.layout.activity_player, null, false))
    }
}
