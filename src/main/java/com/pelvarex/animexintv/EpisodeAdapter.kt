/*
 * Shows episodes as rows with the number and the title; a click on a row passes that row's Episode
 * to the callback given to the constructor. submit replaces the whole list, and each bind sets the
 * text and listener again on a recycled holder.
 */
package com.pelvarex.animexintv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Liste des épisodes : numéro + titre ; OK (clic) ouvre l'épisode. */
class EpisodeAdapter(private val onClick: (Episode) -> Unit) : RecyclerView.Adapter<EpisodeAdapter.Holder>() {

    private var items: List<Episode> = emptyList()

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.ep_num)
        val title: TextView = v.findViewById(R.id.ep_title)
    }

    /**
     * Replaces the list by reference and redraws every row; there is no diffing, so unchanged rows
     * are rebound too.
     */
    fun submit(list: List<Episode>) { items = list; notifyDataSetChanged() }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val ep = items[position]
        h.num.text = ep.number
        h.title.text = ep.title
        // Set on every bind so that a recycled holder calls back with its current episode, not the
        // one it first showed.
        h.itemView.setOnClickListener { onClick(ep) }
    }
}
