/*
 * Renders ranked hot-search entries with rank, title, subtitle and view count as text, plus a
 * colored tag chosen by priority. updateItems swaps in the whole list and redraws every row. Row
 * taps go to the single listener set through setOnItemClickListener, and until it is set they are
 * ignored.
 */
package com.draveLio.androidApp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.draveLio.androidApp.R
import com.draveLio.androidApp.model.HotSearchItem

class HotSearchAdapter : RecyclerView.Adapter<HotSearchAdapter.ViewHolder>() {

    private var items = listOf<HotSearchItem>()
    /**
     * The click handler reads this field at tap time, so a listener set after rows are shown still
     * receives their taps.
     */
    private var onItemClick: ((HotSearchItem) -> Unit)? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rankText: TextView = view.findViewById(R.id.rankText)
        private val titleText: TextView = view.findViewById(R.id.titleText)
        private val subtitleText: TextView = view.findViewById(R.id.subtitleText)
        private val viewCountText: TextView = view.findViewById(R.id.viewCountText)
        private val priorityTag: TextView = view.findViewById(R.id.priorityTag)

        fun bind(item: HotSearchItem) {
            rankText.text = item.rank.toString()
            titleText.text = item.title
            subtitleText.text = item.subtitle
            viewCountText.text = item.viewCount

            // Priority 1 shows a red tag and 2 an orange one; any other value, such as 0 or 3,
            // hides it. Every branch sets visibility because a recycled row keeps the previous
            // row's state.
            when (item.priority) {
                1 -> {
                    priorityTag.visibility = View.VISIBLE
                    priorityTag.setBackgroundResource(R.drawable.priority_tag_red)
                }
                2 -> {
                    priorityTag.visibility = View.VISIBLE
                    priorityTag.setBackgroundResource(R.drawable.priority_tag_orange)
                }
                else -> {
                    priorityTag.visibility = View.GONE
                }
            }

            // Replaced on every bind so the listener holds the item now shown in this row, not the
            // one from before recycling.
            itemView.setOnClickListener {
                onItemClick?.invoke(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hot_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<HotSearchItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (HotSearchItem) -> Unit) {
        onItemClick = listener
    }
}
