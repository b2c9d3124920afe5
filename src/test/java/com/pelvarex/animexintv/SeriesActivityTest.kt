/*
 * Robolectric tests that open SeriesActivity through Host.series on pages of StubSite and read the
 * screen: title, synopsis, episode rows, focus and the player intent started by a click. They
 * cover a series page, an episode link that leads back to its series, an episode with no series
 * link, and empty, 404 and missing URLs.
 */
package com.pelvarex.animexintv

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {

    private fun open(url: String?) = Host.series(url, "Titre")
    private fun SeriesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SeriesActivity.list() = findViewById<RecyclerView>(R.id.episode_list)
    /**
     * Reads only the laid-out children, one "number title" string each; an empty title gives "2 ".
     */
    private fun SeriesActivity.rows() = list().run {
        (0 until childCount).map { getChildAt(it).run { findViewById<TextView>(R.id.ep_num).text.toString() + " " + findViewById<TextView>(R.id.ep_title).text } }
    }
    private fun SeriesActivity.started() =
        shadowOf(this).nextStartedActivity.run { listOf(component?.className, getStringExtra("ep_url"), getStringExtra("ep_title")) }
    /** Ouvre la ligne [row] (OK) et rend l'activité lancée et ses extras. */
    private fun SeriesActivity.pick(row: Int) = list().getChildAt(row).performClick().let { started() }

    private fun assertSeriesShown(a: SeriesActivity) {
        assertEquals("L'Ombre du Dragon", a.text(R.id.series_title))
        assertEquals("Un jeune cultivateur part venger son clan.", a.text(R.id.synopsis))
        assertEquals(listOf("1 Le réveil", "2 ", "3 Le duel"), a.rows())
        // The episode list must take focus once loaded, so that the remote's OK reaches a row.
        assertTrue(a.list().hasFocus())
    }

    @Test fun seriesPageShowsTitlePosterSynopsisAndEpisodes() {
        assertSeriesShown(open("/anime/ombre-du-dragon/"))
        // The poster request is checked with Host.until because the image loads asynchronously,
        // after the text is shown.
        assertTrue(Host.until { Host.site.requests.any { it.first == "/img/ombre.jpg" } })
    }

    /**
     * The episode page's "All Episodes" link leads to the same series screen.
     */
    @Test fun episodeLinkShowsItsSeries() = assertSeriesShown(open("/ombre-du-dragon-episode-1-english-sub/"))

    /**
     * The stub gives this episode no series link, so the activity starts the player with the given
     * title and closes itself.
     */
    @Test fun episodeLinkWithoutSeriesPlaysAtOnceAndCloses() {
        val a = open("/ombre-du-dragon-episode-3-english-sub/")
        assertTrue(a.isFinishing)
        assertEquals(listOf(PlayerActivity::class.java.name, Host.url("/ombre-du-dragon-episode-3-english-sub/"), "Titre"), a.started())
    }

    @Test fun choosingAnEpisodeStartsThePlayer() {
        val a = open("/anime/ombre-du-dragon/")
        assertEquals(listOf(PlayerActivity::class.java.name, Host.url("/ombre-du-dragon-episode-1-english-sub/"), "Le réveil"), a.pick(0))
        // The second row has an empty title, yet the extra sent to the player is "Episode 2".
        assertEquals("Episode 2", a.pick(1)[2])
    }

    @Test fun emptyFailedAndMissingSeries() {
        open("/anime/sans-episode/").run { assertEquals("Aucun épisode trouvé.", text(R.id.synopsis)); assertEquals(0, rows().size) }
        open("/anime/inconnue/").run {
            assertEquals("Titre", text(R.id.series_title))
            assertTrue(text(R.id.synopsis), text(R.id.synopsis).matches(Regex("Erreur : HTTP error.*Status=404.*")))
        }
        // With no URL, the title extra is shown and the list stays empty.
        open(null).run { assertEquals("Titre", text(R.id.series_title)); assertEquals(0, list().adapter!!.itemCount) }
    }
}
