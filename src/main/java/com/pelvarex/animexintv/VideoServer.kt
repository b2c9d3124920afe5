package com.pelvarex.animexintv

/** Un serveur vidéo d'un épisode : son embed + un éventuel lien extrait. */
data class VideoServer(
    val label: String,
    val embedHtml: String,    // page d'embed
    val src: String,          // lien extrait
    val kind: Kind
) {
    /**
     * Every detected server falls into one of these kinds, with OTHER covering any host not
     * listed.
     */
    enum class Kind { DAILYMOTION, OKRU, MEGA, RUMBLE, DOOD, OTHER }
}
