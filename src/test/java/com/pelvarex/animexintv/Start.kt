/*
 * Runs the app by hand under Robolectric on the stub site: it prints the series screen opened from
 * -Durl and -Dtitle, optionally clicks the -Dpick row, then starts the player with the resulting
 * intent. For about eight seconds it prints each change in what the player screen shows: toast,
 * message, ExoPlayer URI or WebView content, and closing.
 */
package com.pelvarex.animexintv

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Démarrage sous Robolectric sur le site de remplacement ; voir le README (-Durl, -Dtitle, -Dpick, -Dcatalog). */
@RunWith(RobolectricTestRunner::class)
class Start {

    private fun View.txt(id: Int) = findViewById<TextView>(id).text
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun start() {
        val s = Host.series(System.getProperty("url"), System.getProperty("title"))
        val v = s.window.decorView
        println("== Série${if (s.isFinishing) " (écran fermé)" else ""} : ${v.txt(R.id.series_title)}\n${v.txt(R.id.synopsis)}")
        val list = s.findViewById<RecyclerView>(R.id.episode_list)
        for (i in 0 until list.childCount) list.getChildAt(i).run { println("  [${txt(R.id.ep_num)}] ${txt(R.id.ep_title)}") }
        // -Dpick is 1-based and must name a row that is laid out; the click fills
        // nextStartedActivity.
        System.getProperty("pick")?.let { list.getChildAt(it.toInt() - 1).performClick() }
        // Stops here if the series screen started nothing, for example on an error.
        val i = shadowOf(s).nextStartedActivity ?: return
        println("== Lecteur : ${i.extras}")
        val p = Host.player(i)
        val w = p.window.decorView
        var last = ""
        // Suit l'écran du lecteur quelques secondes et affiche chaque changement d'état.
        Host.until(8_000) {
            val web = shadowOf(w.findViewById<WebView>(R.id.fallback_web))
            val state = listOfNotNull(
                ShadowToast.getTextOfLatestToast()?.let { "toast : $it" },
                if (w.shown(R.id.message)) "message : ${w.txt(R.id.message)}" else null,
                if (w.shown(R.id.player_view)) "ExoPlayer : ${w.findViewById<PlayerView>(R.id.player_view).player?.currentMediaItem?.localConfiguration?.uri}" else null,
                if (!w.shown(R.id.fallback_web)) null else web.lastLoadedUrl?.let { "WebView : $it" }
                    ?: web.lastLoadDataWithBaseURL?.let { "WebView, base ${it.baseUrl} :\n${it.data}" },
                if (p.isFinishing) "(écran du lecteur fermé)" else null
            ).joinToString("\n")
            if (state != last) println("$state\n--")
            last = state
            false
        }
    }
}
