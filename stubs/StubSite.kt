// Remplaçant local du site de streaming et de l'API de métadonnées Dailymotion, introuvables ici :
// un serveur HTTP sur 127.0.0.1 qui rend, depuis un catalogue (stubs/catalog.txt par défaut), les
// pages de séries et d'épisodes, le JSON des métadonnées et une playlist HLS minimale ; sinon 404.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue

class StubSite(catalog: File) {

    private class Ep(val num: String, val title: String, val noSeries: Boolean) { val servers = mutableListOf<List<String>>() }
    private class Show(val f: List<String>) { val eps = mutableListOf<Ep>() }

    private val shows = mutableListOf<Show>()
    private val dmIds = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"
    /** Chemin et en-têtes de chaque requête reçue. */
    val requests = ConcurrentLinkedQueue<Pair<String, Headers>>()

    init {
        for (line in catalog.readLines()) {
            val f = line.split("|").map { it.trim() }
            when (f[0]) {
                "series" -> shows += Show(f)
                "episode" -> shows.last().eps += Ep(f[1], f[2], f.getOrNull(3) == "noseries")
                "server" -> shows.last().eps.last().servers += f
                "dm" -> dmIds += f[1]
            }
        }
        server.createContext("/") { ex ->
            requests += ex.requestURI.path to ex.requestHeaders
            val body = route(ex.requestURI.path)
            val bytes = (body ?: "404").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun route(path: String): String? {
        val (kind, slug, num) = Regex("/(anime|player/metadata/video|hls)?/?([\\w-]+?)(?:-episode-(\\d+)-english-sub)?(\\.m3u8)?/?")
            .matchEntire(path)?.destructured ?: return null
        val show = shows.find { it.f[1] == slug }
        return when {
            kind == "anime" -> show?.let { s ->
                "<h1 class=\"entry-title\">${s.f[2]}</h1><div class=\"thumb\"><img src=\"$base${s.f[3]}\"></div>" +
                    "<div class=\"entry-content\"><p>${s.f[4]}</p></div><div class=\"eplister\"><ul>" + s.eps.joinToString("") {
                        "<li><a href=\"$base/$slug-episode-${it.num}-english-sub/\"><div class=\"epl-num\">${it.num}</div>" +
                            "<div class=\"epl-title\">${it.title}</div></a></li>" } + "</ul></div>"
            }
            kind == "player/metadata/video" -> if (slug in dmIds)
                """{"qualities":{"auto":[{"type":"application/x-mpegURL","url":"$base/hls/$slug.m3u8"}]}}"""
            else """{"error":{"code":404,"title":"Video not found"}}"""
            // The playlist names one segment, but no route serves it: its path fails the regex and
            // gets 404, unlike a real HLS host, so ExoPlayer fails on it.
            kind == "hls" -> if (slug in dmIds) "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n$slug-0.ts\n#EXT-X-ENDLIST\n" else null
            else -> show?.eps?.find { it.num == num }?.let { e ->
                "<select class=\"mirror\"><option value=\"\">Select Video Server</option>" + e.servers.joinToString("") {
                    val iframe = "<iframe src=\"${it[2]}\" allowfullscreen></iframe>"
                    "<option value=\"${Base64.getEncoder().encodeToString(iframe.toByteArray())}\">${it[1]}</option>"
                } + "</select>" + if (e.noSeries) "" else "<a href=\"$base/anime/$slug/\">All Episodes</a>"
            }
        }
    }
}
