package com.pelvarex.animexintv

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubSite
import java.io.File
import java.time.Duration

/** La part de l'hôte Android : le site de remplacement de stubs/, les intents, l'attente des chargements. */
object Host {
    val site by lazy { StubSite(File(System.getProperty("catalog") ?: "stubs/catalog.txt")).also { System.setProperty("dm.base", it.base) } }

    /** Un chemin (« /anime/SLUG/ ») est pris sur le site de remplacement. */
    fun url(u: String) = if (u.startsWith("/")) site.base + u else u

    /** SeriesActivity lancée avec ces extras, une fois le chargement fini. */
    fun series(url: String?, title: String?): SeriesActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), SeriesActivity::class.java)
        url?.let { i.putExtra("url", url(it)) }
        title?.let { i.putExtra("title", it) }
        return Robolectric.buildActivity(SeriesActivity::class.java, i).setup().get().also { a ->
            until { a.findViewById<TextView>(R.id.synopsis).text != "Chargement des épisodes…" || a.isFinishing }
        }
    }

    fun player(i: Intent): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get()

    /** Fait tourner la boucle principale (horloge comprise) jusqu'à [cond], au plus [ms] ms réelles. */
    fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return true
    }
}
