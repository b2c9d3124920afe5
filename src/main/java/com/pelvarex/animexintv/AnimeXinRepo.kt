/*
 * Fetches pages of the site with jsoup on the IO dispatcher and turns them into Series, Episode
 * and VideoServer values, then turns a Dailymotion embed into a playable HLS stream. serversFor
 * decodes the Base64 embed of each mirror option, takes its iframe src and classifies the src's
 * host with kindOf. dailymotionId and extractDailymotion then work on such a src. The metadata
 * host is read from the "dm.base" property on each access, so setting it before a call redirects
 * the request.
 */
package com.pelvarex.animexintv

import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.net.URL

/** Lecture des pages du site (jsoup) et des métadonnées Dailymotion. */
object AnimeXinRepo {

    /** Hôte des métadonnées Dailymotion ; la propriété système « dm.base » le redirige (stub). */
    private val dmBase get() = System.getProperty("dm.base") ?: "https://www.dailymotion.com"
    /**
     * Only stored in the PlayableStream that extractDailymotion builds, paired with the
     * Dailymotion referer; the tests expect the HLS request to carry both.
     */
    const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    private suspend fun page(url: String): Document = withContext(Dispatchers.IO) { Jsoup.connect(url).get() }

    suspend fun series(url: String): Series {
        val d = page(url)
        return Series(
            d.select("h1.entry-title").text(),
            d.select(".thumb img").attr("src"),
            d.select(".entry-content").text(),
            d.select(".eplister li a").map {
                // jsoup gives "" for a missing element or attribute, so an episode without an
                // .epl-title keeps an empty title instead of failing.
                Episode(it.attr("href"), it.select(".epl-title").text(), it.select(".epl-num").text())
            }
        )
    }

    /** Série d'un lien d'épisode : le lien « All Episodes » vers /anime/ ; null s'il n'y en a pas. */
    suspend fun seriesFromEpisode(url: String): Series? =
        page(url).selectFirst("a[href*=/anime/]")?.attr("abs:href")?.let { series(it) }

    /** Serveurs d'un épisode : options de select.mirror, embed HTML encodé en Base64. */
    suspend fun serversFor(epUrl: String): List<VideoServer> =
        page(epUrl).select("select.mirror option").filter { it.`val`().isNotBlank() }.map {
            // The blank placeholder option is dropped before this point, so only real servers are
            // decoded; Base64.DEFAULT expects standard padded Base64.
            val html = String(Base64.decode(it.`val`(), Base64.DEFAULT))
            val src = Jsoup.parse(html).select("iframe").attr("src").let { s -> if (s.startsWith("//")) "https:$s" else s }
            VideoServer(it.text(), html, src, kindOf(src))
        }

    /**
     * A src without a parsable host gives "", which matches no branch and yields OTHER.
     */
    private fun kindOf(src: String): VideoServer.Kind {
        val host = Uri.parse(src).host ?: ""
        return when {
            // isOrUnder accepts the domain or any subdomain, so "geo.dailymotion.com" is
            // DAILYMOTION but "notdailymotion.com" is not.
            host.isOrUnder("dailymotion.com") || host.isOrUnder("dai.ly") -> VideoServer.Kind.DAILYMOTION
            host.isOrUnder("ok.ru") -> VideoServer.Kind.OKRU
            host.isOrUnder("mega.nz") -> VideoServer.Kind.MEGA
            host.isOrUnder("rumble.com") -> VideoServer.Kind.RUMBLE
            host.startsWith("dood") -> VideoServer.Kind.DOOD
            else -> VideoServer.Kind.OTHER
        }
    }

    /**
     * Group 1 is the alphanumeric run after "dailymotion.com/video/",
     * "dailymotion.com/embed/video/", a "video=" query parameter or "dai.ly/"; e.g. "?video=c3"
     * gives "c3", and an ok.ru link matches nothing.
     */
    private val DM_ID = Regex("""(?:dailymotion\.com/(?:embed/)?video/|[?&]video=|dai\.ly/)([A-Za-z0-9]+)""")

    fun dailymotionId(src: String): String? = DM_ID.find(src)?.groupValues?.get(1)

    /** Métadonnées Dailymotion → playlist HLS « auto » ; null si erreur ou pas d'URL. */
    suspend fun extractDailymotion(src: String): PlayableStream? {
        val id = dailymotionId(src) ?: return null
        // Errors from the connection or the JSON parser are not caught here, so they reach the
        // caller instead of becoming null.
        val json = withContext(Dispatchers.IO) { JSONObject(URL("$dmBase/player/metadata/video/$id").readText()) }
        if (json.has("error")) return null
        // Takes the first entry of qualities.auto; optString gives "" when "url" is absent, which
        // the next line treats like null.
        val url = json.optJSONObject("qualities")?.optJSONArray("auto")?.optJSONObject(0)?.optString("url")
        return if (url.isNullOrEmpty()) null else PlayableStream(url, DESKTOP_UA, "https://www.dailymotion.com/")
    }
}
