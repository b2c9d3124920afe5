package com.pelvarex.animexintv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.pelvarex.animexintv.databinding.ActivityPlayerBinding
import kotlinx.coroutines.launch

/**
 * Lecture de la vidéo.
 *
 *  - Les lecteurs sont affichés dans une WebView avec un AdBlocker
 *    (filtre des requêtes) et l'interception des popups.
 *  - Dailymotion peut aussi être extrait → m3u8 lu par ExoPlayer (interface native).
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    private lateinit var adBlocker: AdBlocker
    private var currentStream: PlayableStream? = null
    private var currentServer: VideoServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        adBlocker = AdBlocker(this)

        val epUrl = intent.getStringExtra(EXTRA_EP_URL)
        if (epUrl == null) { finish(); return }
        loadServers(epUrl)
    }

    // ── Chargement des serveurs de l'épisode ──────────────────────
    private var servers: List<VideoServer> = emptyList()

    private fun loadServers(epUrl: String) {
        showMessage(null)
        b.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // servers is stored before the emptiness check, because the MENU picker and the
                // error fallback read it.
                servers = AnimeXinRepo.serversFor(epUrl)
                if (servers.isEmpty()) { fail("Aucun serveur vidéo trouvé pour cet épisode."); return@launch }
                // Par défaut : Dailymotion.
                // On préfère la version « English Sub » si dispo, sinon « All Sub », sinon la 1re.
                val dm = servers.filter { it.kind == VideoServer.Kind.DAILYMOTION }
                    .sortedByDescending {
                        // sortedByDescending is stable, so servers with the same score keep their
                        // page order. A label containing both "English" and "All Sub" scores 2.
                        when {
                            it.label.contains("English", true) -> 2
                            it.label.contains("All Sub", true) -> 1
                            else -> 0
                        }
                    }
                // If no Dailymotion server exists, the first server of any kind is used. The list
                // is known to be non-empty here.
                val default = dm.firstOrNull() ?: servers.first()
                playServer(default)
            } catch (e: Exception) {
                fail("Erreur : ${e.message}")
            }
        }
    }

    /** Lance la lecture d'un serveur : Dailymotion en natif (extraction), les autres via la WebView. */
    private fun playServer(server: VideoServer) {
        // currentServer is what onPlayerError tries first.
        currentServer = server
        if (server.kind == VideoServer.Kind.DAILYMOTION) playDailymotion(server) else playInWebView(server)
    }

    /** Extraction Dailymotion → lecture native. */
    private fun playDailymotion(server: VideoServer) {
        b.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Any extraction exception counts as "no stream" and falls back to the WebView.
            val stream = try { AnimeXinRepo.extractDailymotion(server.src) } catch (e: Exception) { null }
            if (stream == null) {
                // Fallback : essaie le lecteur web pour ce serveur.
                Toast.makeText(this@PlayerActivity, "Lecture native indisponible, bascule sur le lecteur web", Toast.LENGTH_SHORT).show()
                playInWebView(server)
                return@launch
            }
            currentStream = stream
            startExo(stream)
        }
    }

    // ── Lecteur natif (ExoPlayer) ─────────────────────────────────
    private lateinit var trackSelector: DefaultTrackSelector

    fun startExo(stream: PlayableStream) {
        b.fallbackWeb.visibility = View.GONE
        b.playerView.visibility = View.VISIBLE
        showMessage(null)
        // Any previous player is released before a new one is built, so at most one ExoPlayer
        // exists.
        releasePlayer()

        // The User-Agent and Referer are sent on every request this factory makes: the playlist
        // and each segment. Redirects between http and https are followed.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(stream.userAgent)
            .setDefaultRequestProperties(mapOf("Referer" to stream.referer))
            .setAllowCrossProtocolRedirects(true)

        // Sélecteur de pistes : pas forcé à la résolution max, on laisse
        // ExoPlayer adapter le débit.
        trackSelector = DefaultTrackSelector(this).apply {
            setParameters(buildUponParameters().setForceHighestSupportedBitrate(false))
        }

        val exo = ExoPlayer.Builder(this).setTrackSelector(trackSelector).build().apply {
            setMediaSource(HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(stream.hlsUrl)))
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    b.loading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                }
                // The fallback order is: the current server if it is Dailymotion, then the first
                // Dailymotion server, then the first server of another kind. If none exists,
                // nothing is loaded.
                override fun onPlayerError(error: PlaybackException) {
                    Toast.makeText(this@PlayerActivity, "Lecteur natif indisponible — bascule sur le lecteur Dailymotion", Toast.LENGTH_SHORT).show()
                    // Repli : le Dailymotion courant, sinon un autre Dailymotion, sinon un autre lecteur.
                    val orig = currentServer?.takeIf { it.kind == VideoServer.Kind.DAILYMOTION }
                        ?: servers.firstOrNull { it.kind == VideoServer.Kind.DAILYMOTION }
                        ?: servers.firstOrNull { it.kind != VideoServer.Kind.DAILYMOTION }
                    orig?.let { playInWebView(it) }
                }
            })
            prepare()
        }
        b.playerView.player = exo
        player = exo
    }

    // ── WebView (autres lecteurs + fallback Dailymotion) ──────────
    /**
     * Joue une page de lecteur dans la WebView, avec l'AdBlocker :
     *  - interception des requêtes (shouldInterceptRequest → bloque les pubs/trackers),
     *  - interception des navigations/popups indésirables (shouldOverrideUrlLoading).
     */
    fun playInWebView(server: VideoServer) {
        // The ExoPlayer is released first, so the native and web players never run together.
        releasePlayer()
        b.playerView.visibility = View.GONE
        b.loading.visibility = View.GONE
        showMessage(null)
        b.fallbackWeb.visibility = View.VISIBLE

        val web = b.fallbackWeb
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Playback starts without a tap on the page, since only the remote is available.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = AnimeXinRepo.DESKTOP_UA
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // Null lets the WebView fetch normally, while a blocked URL gets an empty response
                // instead.
                return if (adBlocker.shouldBlock(url)) adBlocker.emptyResponse() else null
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // On reste dans le lecteur : tout lien qui dévie (pub, nouvel onglet) est bloqué.
                if (!url.startsWith("http")) return true              // intent:, market:, etc.
                return adBlocker.shouldBlock(url)                  // déjà bloqué par la liste ?
            }
        }

        // Dailymotion : lecteur officiel dédié avec qualité demandée à 1080p.
        val dmId = if (server.kind == VideoServer.Kind.DAILYMOTION)
            AnimeXinRepo.dailymotionId(server.src) else null
        // dmId is null for non-Dailymotion servers, or when no id can be read from src. Both cases
        // use the generic embed page.
        if (dmId != null) {
            val embed = "https://www.dailymotion.com/embed/video/$dmId" +
                "?autoplay=1&quality=1080&queue-enable=false&ui-start-screen-info=false"
            web.loadUrl(embed)
        } else {
            val html = """
                <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
                <style>html,body{margin:0;background:#000;height:100%;overflow:hidden}
                iframe{border:0;width:100vw;height:100vh}</style></head>
                <body>${server.embedHtml}</body></html>
            """.trimIndent()
            // Relative URLs in embedHtml resolve against server.src.
            web.loadDataWithBaseURL(server.src, html, "text/html", "utf-8", null)
        }
        flash("OK = Pause/Lecture   ◀ ▶ = ±10s   ▲ ▼ = ±60s   Menu = serveur", 3500)
    }

    /** Contrôle le <video> déjà chargé (toggle / play / pause / ±secondes). */
    private fun controlVideo(cmd: String) {
        // The script looks for a video element in the page, then recursively in iframes whose
        // document it can read. Iframes that throw on access are skipped, and if nothing is found
        // it returns 'novideo'. cmd is placed inside single quotes, so it must not contain a
        // quote. A numeric cmd seeks relative to the current time and is clamped at zero: at 4s,
        // "-10" gives 0.
        val js = """
            (function(cmd){
              function find(doc){
                try{
                  var v=doc.querySelector('video'); if(v) return v;
                  var fr=doc.querySelectorAll('iframe');
                  for(var i=0;i<fr.length;i++){
                    try{ var d=fr[i].contentDocument||(fr[i].contentWindow&&fr[i].contentWindow.document);
                         if(d){ var r=find(d); if(r) return r; } }catch(e){}
                  }
                }catch(e){}
                return null;
              }
              var v=find(document);
              if(!v) return 'novideo';
              if(cmd==='toggle'){ if(v.paused) v.play(); else v.pause(); }
              else if(cmd==='play'){ v.play(); }
              else if(cmd==='pause'){ v.pause(); }
              else { var d=parseFloat(cmd); if(!isNaN(d)) v.currentTime=Math.max(0,(v.currentTime||0)+d); }
              return 'ok';
            })('$cmd');
        """.trimIndent()
        // The result callback is null, so a 'novideo' result is ignored and the key press does
        // nothing.
        b.fallbackWeb.evaluateJavascript(js, null)
    }

    /** Petit message bref superposé (ex. ⏩ 10s). */
    private val hideFlash = Runnable { b.message.visibility = View.GONE }
    private fun flash(text: String, ms: Long = 900) {
        b.message.text = text
        b.message.visibility = View.VISIBLE
        // Any pending hide is cancelled first, so each new flash stays for its full duration. The
        // message view is shared with showMessage.
        b.message.removeCallbacks(hideFlash)
        b.message.postDelayed(hideFlash, ms)
    }

    /** Bouton MENU de la télécommande → choisir le lecteur / la langue. */
    private fun showServerPicker() {
        // Before servers load, or if none were found, MENU does nothing.
        if (servers.isEmpty()) return
        val labels = servers.map { it.label }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Choisir un lecteur")
            .setItems(labels) { _, which -> playServer(servers[which]) }
            .show()
    }

    /** Télécommande du lecteur WebView :
     *  - OK / Entrée / Play-Pause seul  → pause/reprise
     *  - ◀ / ▶ (DPAD)                   → -10s / +10s
     *  - ▲ / ▼ (DPAD)                   → +60s / -60s (HAUT = avance 1min, BAS = recule 1min)
     *  - MENU (KEYCODE_MENU)            → menu lecteur/langue
     *  - MEDIA_PLAY / MEDIA_PAUSE        → lecture / pause net
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // MENU is checked on key-up and before the web-mode test, so it opens the picker whether
        // the native player or the WebView is showing. Its key-down still goes to super.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_MENU) {
            showServerPicker()
            return true
        }
        // Remote keys are turned into JavaScript only while the WebView is visible. In native mode
        // every key except MENU goes to super.
        val handlingWeb = b.fallbackWeb.visibility == View.VISIBLE
        if (handlingWeb && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Pause / lecture
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Only the first key-down toggles, so holding OK does not flip pause and play
                    // on each auto-repeat. Repeats are still consumed.
                    if (event.repeatCount == 0) { controlVideo("toggle"); flash("⏯") }
                    return true
                }
                // Saut court ±10s
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // Seek keys are not filtered on repeatCount, so holding a key seeks again on
                    // every auto-repeat.
                    controlVideo("-10"); flash("⏪ 10s"); return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    controlVideo("10"); flash("⏩ 10s"); return true
                }
                // Saut ±60s (HAUT / BAS)
                KeyEvent.KEYCODE_DPAD_UP -> {
                    controlVideo("60"); flash("⏩ 60s"); return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    controlVideo("-60"); flash("⏪ 60s"); return true
                }
                // Play / pause seul
                KeyEvent.KEYCODE_MEDIA_PLAY -> { controlVideo("play"); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { controlVideo("pause"); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Utilitaires ───────────────────────────────────────────────
    private fun fail(msg: String) { b.loading.visibility = View.GONE; showMessage(msg) }

    private fun showMessage(msg: String?) {
        if (msg == null) { b.message.visibility = View.GONE }
        else { b.message.visibility = View.VISIBLE; b.message.text = msg }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        b.playerView.player = null
    }

    /**
     * onStop only pauses (the player and the WebView, resumed by onStart). Both are kept until onDestroy.
     */
    override fun onStart() { super.onStart(); b.fallbackWeb.onResume() }
    override fun onStop() { super.onStop(); player?.playWhenReady = false; b.fallbackWeb.onPause() }

    override fun onDestroy() {
        releasePlayer()
        // The page is unloaded before destroy so its media stops.
        b.fallbackWeb.loadUrl("about:blank")
        b.fallbackWeb.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_EP_URL = "ep_url"
        const val EXTRA_EP_TITLE = "ep_title"
    }
}
