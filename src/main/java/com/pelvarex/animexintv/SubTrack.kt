package com.pelvarex.animexintv

/** Piste de sous-titres détectée. */
data class SubTrack(
    val lang: String,
    val name: String,      // label lisible
    val m3u8Url: String    // playlist HLS
)
