package com.pelvarex.animexintv

/** Une série : titre, affiche, synopsis et liste d'épisodes. */
data class Series(
    val title: String,
    val thumb: String,            // URL de l'affiche
    val synopsis: String,
    val episodes: List<Episode>
)

/** Un épisode listé sur la page de la série. */
data class Episode(
    val url: String,
    val title: String,            // peut être vide
    val number: String
)

/** Flux HLS extrait, avec les en-têtes qu'il exige. */
data class PlayableStream(
    val hlsUrl: String,
    val userAgent: String,
    val referer: String
)
