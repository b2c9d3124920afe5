/*
 * Hand-written view binding for the series screen: inflate creates the layout, and the default
 * constructor arguments look up each view once.
 */
package com.pelvarex.animexintv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvarex.animexintv.R

/** Liaison de activity_series.xml, écrite comme le générateur de view binding l'écrirait. */
class ActivitySeriesBinding private constructor(
    val root: View,
    val seriesTitle: TextView = root.findViewById(R.id.series_title),
    val poster: ImageView = root.findViewById(R.id.poster),
    val synopsis: TextView = root.findViewById(R.id.synopsis),
    val episodeList: RecyclerView = root.findViewById(R.id.episode_list)
) {
    companion object {
        /**
         * No parent is given at inflation, so the caller must attach root itself; each view is
         * looked up only once, when the binding is built.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivitySeriesBinding(inflater.inflate(R.layout.activity_series, null, false))
    }
}
