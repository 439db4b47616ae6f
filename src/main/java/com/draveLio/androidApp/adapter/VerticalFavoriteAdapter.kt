/*
 * Shows a vertical list of favorites grouped under date headers, with an optional delete mode for
 * picking several rows. updateItems turns the raw favorites into one flat list mixing header
 * strings and FavoriteItem rows. getItemViewType, onCreateViewHolder and onBindViewHolder all read
 * that same list by position. selectedItems is shared between selectAll, setDeleteMode and each
 * row's checkbox listener, and each change to it is reported through onSelectionChanged with the
 * current count.
 */
package com.draveLio.androidApp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draveLio.androidApp.R
import com.draveLio.androidApp.model.FavoriteItem
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class VerticalFavoriteAdapter(
    private val context: Context,
    private val onItemClick: (FavoriteItem) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds String header labels and FavoriteItem rows in display order, so an adapter position
     * maps straight to one element.
     */
    private var items: List<Any> = listOf()
    private var isDeleteMode = false
    /**
     * Membership depends on FavoriteItem's equals and hashCode, since rows are added, removed and
     * checked by value.
     */
    private var selectedItems = mutableSetOf<FavoriteItem>()

    companion object {
        private const val TYPE_DATE_HEADER = 0
        private const val TYPE_FAVORITE_ITEM = 1
    }

    fun selectAll() {
        if (isDeleteMode) {
            val allFavoriteItems = items.filterIsInstance<FavoriteItem>()
            // On an empty list all returns true, so the else branch is skipped and the call clears
            // the set and reports 0.
            val isAllSelected = allFavoriteItems.all { selectedItems.contains(it) }
            
            if (isAllSelected) {
                // 如果已经全选,则取消全选
                selectedItems.clear()
            } else {
                // 否则全选
                selectedItems.addAll(allFavoriteItems)
            }
            onSelectionChanged(selectedItems.size)
            notifyDataSetChanged()
        }
    }

    /**
     * The view type comes from the element's runtime class, so only String and FavoriteItem may
     * ever be put into items.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is String -> TYPE_DATE_HEADER
            is FavoriteItem -> TYPE_FAVORITE_ITEM
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Rebinding every row is what shows or hides the checkboxes, because each row reads
     * isDeleteMode when it binds.
     */
    fun setDeleteMode(enabled: Boolean) {
        isDeleteMode = enabled
        if (!enabled) {
            selectedItems.clear()
            onSelectionChanged(0)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so later selection changes do not alter the set a caller is holding.
     */
    fun getSelectedItems(): Set<FavoriteItem> = selectedItems.toSet()

    fun updateItems(favoriteItems: List<FavoriteItem>) {
        val newItems = mutableListOf<Any>()
        val today = LocalDate.now()

        // Timestamps are treated as epoch milliseconds and bucketed by calendar day in the
        // device's time zone.
        val itemsWithTime = favoriteItems.filter { it.timestamp > 0 }
            .groupBy { item ->
                LocalDateTime.ofInstant(Instant.ofEpochMilli(item.timestamp), ZoneId.systemDefault())
                    .toLocalDate()
            }

        // Days run newest first, and rows within each day run newest first as well.
        itemsWithTime.entries
            .sortedByDescending { it.key }
            .forEach { (date, dateItems) ->
                val dateStr = when {
                    // Labels are chosen in order: the current day, the previous day, a day in the
                    // current year shown as month and day, and any other day with the year in
                    // front.
                    date == today -> "今天"
                    date == today.minusDays(1) -> "昨天"
                    date.year == today.year -> "${date.monthValue}月${date.dayOfMonth}日"
                    else -> "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
                }
                newItems.add(dateStr)
                newItems.addAll(dateItems.sortedByDescending { it.timestamp })
            }

        // Favorites with a zero or negative timestamp go last, under a single header and in their
        // input order.
        val itemsWithoutTime = favoriteItems.filter { it.timestamp <= 0 }
        if (itemsWithoutTime.isNotEmpty()) {
            newItems.add("未知日期")
            newItems.addAll(itemsWithoutTime)
        }

        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DATE_HEADER -> {
                val view = inflater.inflate(R.layout.item_history_date_header, parent, false)
                DateHeaderViewHolder(view)
            }
            TYPE_FAVORITE_ITEM -> {
                val view = inflater.inflate(R.layout.item_history_record_vertical, parent, false)
                FavoriteItemViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    /**
     * The casts hold because each holder was created from the view type of the element at this
     * same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DateHeaderViewHolder -> holder.bind(items[position] as String)
            is FavoriteItemViewHolder -> holder.bind(items[position] as FavoriteItem)
        }
    }

    inner class DateHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dateText: TextView = view.findViewById(R.id.dateText)

        fun bind(date: String) {
            dateText.text = date
        }
    }

    inner class FavoriteItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
        private val titleView: TextView = view.findViewById(R.id.title)
        private val watchTimeView: TextView = view.findViewById(R.id.watchTime)
        private val checkbox: CheckBox = view.findViewById(R.id.checkbox)
        private val checkboxContainer: View = view.findViewById(R.id.checkboxContainer)
        private val contentContainer: View = view.findViewById(R.id.contentContainer)
        private val localBadge: TextView = view.findViewById(R.id.localBadge)

        fun bind(item: FavoriteItem) {
            titleView.text = item.title
            
            // 设置观看到的时间
            val minutes = item.playPosition / 60000
            // A playPosition of 125000 ms gives 2 minutes and 5 seconds, shown as 02:05.
            val seconds = (item.playPosition % 60000) / 1000
            watchTimeView.text = String.format("看至 %02d:%02d", minutes, seconds)

            // 加载缩略图
            Glide.with(context)
                .load(File(item.thumbnailPath))
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_error)
                .into(thumbnailView)

            // 处理本地文件标识
            val isLocalFile = item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")
            localBadge.visibility = if (isLocalFile) View.VISIBLE else View.GONE

            if (isDeleteMode) {
                checkboxContainer.visibility = View.VISIBLE
                checkbox.visibility = View.VISIBLE
                contentContainer.translationX = 105f
            } else {
                checkboxContainer.visibility = View.GONE
                checkbox.visibility = View.GONE
                contentContainer.translationX = 0f
                selectedItems.clear()
            }

            // The listener is removed first, so setting isChecked on a reused view does not fire
            // the listener left from the item it showed before.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = selectedItems.contains(item)
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isDeleteMode) {
                    if (isChecked) {
                        selectedItems.add(item)
                    } else {
                        selectedItems.remove(item)
                    }
                    onSelectionChanged(selectedItems.size)
                }
            }

            // In delete mode a tap on the row flips the checkbox, and the checkbox listener then
            // updates the selection.
            itemView.setOnClickListener {
                if (isDeleteMode) {
                    checkbox.isChecked = !checkbox.isChecked
                } else {
                    onItemClick(item)
                }
            }
        }
    }

    /**
     * Counts only favorite rows and leaves header strings out, unlike getItemCount.
     */
    fun getFavoriteItemCount(): Int {
        return items.count { it is FavoriteItem }
    }
}
