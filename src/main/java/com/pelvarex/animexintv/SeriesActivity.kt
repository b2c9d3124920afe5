/*
 * Shows one series: it reads a title and URL from the launching intent, loads the series in a
 * coroutine, and lists its episodes. The binding and adapter are set up in onCreate before load
 * runs, because load writes into both. Picking an episode from the list, or opening an episode
 * link that has no matching series, starts PlayerActivity with that episode's URL and title.
 */
package com.pelvarex.animexintv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.pelvarex.animexintv.databinding.ActivitySeriesBinding
import kotlinx.coroutines.launch

class SeriesActivity : AppCompatActivity() {

    private lateinit var b: ActivitySeriesBinding
    private lateinit var adapter: EpisodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySeriesBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.seriesTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: ""

        adapter = EpisodeAdapter { ep -> openEpisode(ep) }
        b.episodeList.layoutManager = LinearLayoutManager(this)
        b.episodeList.adapter = adapter

        // Without a URL extra, loading is skipped and the episode list stays empty.
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        load(url)
    }

    private fun load(url: String) {
        b.synopsis.text = "Chargement des épisodes…"
        lifecycleScope.launch {
            try {
                // A URL containing "-episode-" or "-sub" is treated as an episode link. If no
                // series is found for it, the episode plays directly, this screen closes, and
                // return@launch skips the rest.
                val series = if (url.contains("-episode-") || url.contains("-sub")) {
                    // Lien d'épisode sans série retrouvée : on lance directement la lecture
                    AnimeXinRepo.seriesFromEpisode(url) ?: run {
                        openEpisodeUrl(url, b.seriesTitle.text.toString()); finish(); return@launch
                    }
                } else AnimeXinRepo.series(url)

                if (series.title.isNotBlank()) b.seriesTitle.text = series.title
                if (series.thumb.isNotBlank()) {
                    Glide.with(this@SeriesActivity).load(series.thumb).into(b.poster)
                }
                b.synopsis.text = series.synopsis.ifBlank { "" }
                adapter.submit(series.episodes)
                // An empty episode list replaces the synopsis with this message; otherwise focus
                // moves to the list.
                if (series.episodes.isEmpty()) b.synopsis.text = "Aucun épisode trouvé."
                else b.episodeList.requestFocus()
            } catch (e: Exception) {
                // Any exception from loading or binding shows its message in the synopsis field.
                b.synopsis.text = "Erreur : ${e.message}"
            }
        }
    }

    private fun openEpisode(ep: Episode) {
        // A blank title falls back to the episode number, for example number 3 gives "Episode 3".
        openEpisodeUrl(ep.url, ep.title.ifBlank { "Episode ${ep.number}" })
    }

    private fun openEpisodeUrl(url: String, title: String) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_EP_URL, url)
                .putExtra(PlayerActivity.EXTRA_EP_TITLE, title)
        )
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
    }
}
