/*
 * Robolectric tests that start PlayerActivity on pages of StubSite through Host and check which
 * player ends up showing: ExoPlayer for an extracted Dailymotion stream, the WebView embed
 * otherwise or after a failure, plus error messages, ad blocking, remote keys and the server menu.
 * The helpers read state through Robolectric shadows (last URL or data loaded, last script
 * evaluated, latest toast or dialog). Because loading is asynchronous, the tests wait with
 * Host.until, which drives the main looper until a condition holds.
 */
package com.pelvarex.animexintv

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import com.pelvarex.animexintv.VideoServer.Kind.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * Gives a path that StubSite's route reads as an episode page: ep(1) is
     * "/ombre-du-dragon-episode-1-english-sub/", with slug "ombre-du-dragon" and number 1.
     */
    private fun ep(n: Int, slug: String = "ombre-du-dragon") = "/$slug-episode-$n-english-sub/"
    /**
     * The "?" after the id means it must match exactly: "x9ombre1" does not match an embed of
     * "x9ombre10".
     */
    private fun PlayerActivity.embedded(id: String) = web().lastLoadedUrl?.startsWith("https://www.dailymotion.com/embed/video/$id?") == true
    /**
     * A null path leaves "ep_url" null; play(null) relies on this to check that the activity
     * finishes.
     */
    private fun intent(path: String?) = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("ep_url", path?.let(Host::url)).putExtra("ep_title", "Titre")
    private fun play(path: String?) = Host.player(intent(path))
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PlayerActivity.message() = findViewById<TextView>(R.id.message).text.toString()
    private fun PlayerActivity.web() = shadowOf(findViewById<WebView>(R.id.fallback_web))
    /**
     * Waits, by default up to 10 s, for the WebView to become visible and returns the activity so
     * that calls can be chained.
     */
    private fun PlayerActivity.inWeb() = also { assertTrue(Host.until { shown(R.id.fallback_web) }) }

    /**
     * The URI checked below is the playlist URL taken from the stub's metadata JSON, so extraction
     * used the dm.base host that Host sets. DPAD_CENTER must not reach the WebView while the
     * native player is in use.
     */
    @Test fun dailymotionPlaysNativelyWithItsHeadersThenFallsBackOnPlayerError() {
        val p = play(ep(1))
        assertTrue(Host.until { p.shown(R.id.player_view) })
        assertFalse(p.shown(R.id.fallback_web))
        val uri = p.findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri
        assertEquals(Host.url("/hls/x9ombre1.m3u8"), uri.toString())
        p.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER))
        assertNull(p.web().lastEvaluatedJavascript)
        // Le segment de la playlist du stub n'existe pas : ExoPlayer échoue et le lecteur web prend le relais.
        assertTrue(Host.until { p.embedded("x9ombre1") })
        assertEquals("Lecteur natif indisponible — bascule sur le lecteur Dailymotion", ShadowToast.getTextOfLatestToast())
        // Takes the headers of the latest playlist request to check that the UA and referer from
        // PlayableStream were sent.
        val h = Host.site.requests.last { it.first == "/hls/x9ombre1.m3u8" }.second
        assertEquals("https://www.dailymotion.com/", h.getFirst("Referer"))
        assertTrue(h.getFirst("User-Agent").startsWith("Mozilla/5.0 (Windows"))
    }

    /**
     * The stub answers an unknown id with error JSON, so extractDailymotion gives null, and this
     * toast differs from the one for a player error.
     */
    @Test fun failedExtractionPlaysTheDailymotionEmbed() {
        // Mega, « Dailymotion » puis « Dailymotion All Sub » : All Sub l'emporte, son id est inconnu du stub.
        val p = play(ep(2)).inWeb()
        assertTrue(p.embedded("x0inconnu"))
        assertEquals("Lecture native indisponible, bascule sur le lecteur web", ShadowToast.getTextOfLatestToast())
    }

    @Test fun otherHostPlaysItsEmbedHtml() {
        // Keeps the ActivityController so that the test can drive stop and start below.
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent(ep(3))).setup()
        val p = c.get().inWeb()
        // A Mega embed is loaded as HTML data, with the iframe src as base URL and the embed
        // wrapped in a body.
        val d = p.web().lastLoadDataWithBaseURL!!
        assertEquals("https://mega.nz/embed/EfGh", d.baseUrl)
        assertTrue(d.data.contains("<body><iframe src=\"https://mega.nz/embed/EfGh\""))
        // En arrière-plan, la vidéo de la WebView se met en pause, puis reprend au retour.
        c.stop()
        assertTrue(p.web().wasOnPauseCalled())
        c.start()
        assertTrue(p.web().wasOnResumeCalled())
    }

    /**
     * Three failures: a page with no server options shows a message, and the menu key is still
     * consumed without opening a dialog; a 404 page shows jsoup's HTTP error text; a missing URL
     * finishes the activity.
     */
    @Test fun noServerFailedPageAndMissingUrl() {
        val p = play(ep(1, "muette"))
        assertTrue(Host.until { p.message() == "Aucun serveur vidéo trouvé pour cet épisode." })
        assertTrue(p.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_MENU)))
        assertNull(ShadowDialog.getLatestDialog())
        val f = play(ep(9))
        assertTrue(Host.until { f.message().matches(Regex("Erreur : HTTP error.*Status=404.*")) })
        assertTrue(play(null).isFinishing)
    }

    /**
     * Calls the repository directly on episode 1 of the stub, so the kinds come back in the order
     * of the options on the page.
     */
    @Test fun pageParsing() = runBlocking {
        val s = AnimeXinRepo.serversFor(Host.url(ep(1)))
        assertEquals(listOf(DAILYMOTION, DAILYMOTION, OKRU, MEGA, RUMBLE, DOOD, OTHER), s.map { it.kind })
        assertEquals("https://www.dailymotion.com/embed/video/x9ombre2", s[0].src)
        assertTrue(s[0].embedHtml.startsWith("<iframe src=\"//www.dailymotion.com/embed/video/x9ombre2\""))
        // Covers each pattern of the id regex; "dai.ly/d4" gives "d4", and the ok.ru link gives
        // null.
        assertEquals(listOf("a1", "b2", "c3", "d4", null), listOf("https://www.dailymotion.com/embed/video/a1",
            "https://www.dailymotion.com/video/b2", "https://geo.dailymotion.com/player.html?video=c3", "https://dai.ly/d4",
            "https://ok.ru/videoembed/4242").map(AnimeXinRepo::dailymotionId))
    }

    /**
     * Uses episode 3 so that the WebView, and with it the client, is active; req builds a minimal
     * main-frame GET request.
     */
    @Test fun adBlockerEmptiesListedHostsAndRefusesNavigations() {
        val p = play(ep(3)).inWeb()
        val view = p.findViewById<WebView>(R.id.fallback_web)
        val c = p.web().webViewClient
        fun req(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A listed domain's subdomain gets an empty body (0 bytes); null lets the WebView load the
        // request; "notdoubleclick.net" passes because a match needs a dot before the listed
        // domain.
        assertEquals(0, c.shouldInterceptRequest(view, req("https://ads.doubleclick.net/pub.js"))!!.data.available())
        assertNull(c.shouldInterceptRequest(view, req("https://mega.nz/embed/EfGh")))
        assertNull(c.shouldInterceptRequest(view, req("https://notdoubleclick.net/")))
        // true means the WebView does not load the target: an intent: URL and a listed ad host are
        // refused, while an ordinary https page is allowed.
        assertEquals(listOf(true, true, false), listOf("intent://x#Intent;end", "https://www.popads.net/", "https://mega.nz/f")
            .map { c.shouldOverrideUrlLoading(view, req(it)) })
    }

    @Test fun remoteKeysRunJavascriptInTheWebView() {
        val p = play(ep(3)).inWeb()
        // The repeat count lets a held key be simulated; the default of 0 is a fresh press.
        fun key(code: Int, repeat: Int = 0) = p.dispatchKeyEvent(KeyEvent(0, 0, ACTION_DOWN, code, repeat))
        fun ran(cmd: String) = p.web().lastEvaluatedJavascript.endsWith("('$cmd');")
        // touche, commande JS, texte affiché (Play et Pause n'en affichent pas)
        for ((code, cmd, flash) in listOf(Triple(KEYCODE_DPAD_CENTER, "toggle", "⏯"), Triple(KEYCODE_DPAD_LEFT, "-10", "⏪ 10s"),
            Triple(KEYCODE_DPAD_RIGHT, "10", "⏩ 10s"), Triple(KEYCODE_DPAD_UP, "60", "⏩ 60s"), Triple(KEYCODE_DPAD_DOWN, "-60", "⏪ 60s"),
            Triple(KEYCODE_MEDIA_PLAY, "play", "⏪ 60s"), Triple(KEYCODE_MEDIA_PAUSE, "pause", "⏪ 60s"))) {
            // Play and Pause set no text, so the message still reads "⏪ 60s" from the DPAD_DOWN
            // before them.
            assertTrue(key(code)); assertTrue(cmd, ran(cmd)); assertEquals(flash, p.message())
        }
        // A repeated Enter is still consumed, and the last script still ends in ('pause'), so no
        // 'toggle' was evaluated for it.
        assertTrue(key(KEYCODE_ENTER, repeat = 1))
        assertTrue(ran("pause"))
    }

    /**
     * With ExoPlayer showing, the menu key opens the server chooser; picking item 2 (OK.ru) must
     * switch to its embed in the WebView and hide the native player.
     */
    @Test fun menuListsServersAndPlaysTheChoice() {
        val p = play(ep(1))
        assertTrue(Host.until { p.shown(R.id.player_view) })
        assertTrue(p.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_MENU)))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Choisir un lecteur", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(listOf("Dailymotion All Sub", "Dailymotion English Sub", "OK.ru", "Mega", "Rumble", "Dood", "Streamtape"),
            (0 until d.listView.count).map { d.listView.adapter.getItem(it).toString() })
        d.listView.performItemClick(null, 2, 0)
        assertEquals("https://ok.ru/videoembed/4242", p.web().lastLoadDataWithBaseURL!!.baseUrl)
        assertFalse(p.shown(R.id.player_view))
    }
}
