package com.pelvarex.animexintv

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {

    private fun SeriesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SeriesActivity.loaded() = Host.until { text(R.id.synopsis) != "Chargement des épisodes…" || isFinishing }
    private fun SeriesActivity.rows() = findViewById<RecyclerView>(R.id.episode_list).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).run { findViewById<TextView>(R.id.ep_num).text.toString() + " " + findViewById<TextView>(R.id.ep_title).text } }
    }

    @Test fun seriesPageShowsTitleSynopsisAndEpisodes() {
        val a = Host.series("/anime/ombre-du-dragon/", "Titre provisoire")
        assertTrue(a.loaded())
        assertEquals("L'Ombre du Dragon", a.text(R.id.series_title))
        assertEquals("Un jeune cultivateur part venger son clan.", a.text(R.id.synopsis))
        assertEquals(listOf("1 Le réveil", "2 ", "3 Le duel"), a.rows())
        assertTrue(a.findViewById<RecyclerView>(R.id.episode_list).hasFocus())
    }
}
