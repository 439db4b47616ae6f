/*
 * Shows watch history as a vertical list in which date header strings are interleaved with
 * WatchHistoryItem rows, and supports a delete mode with multi-selection. updateItems builds the
 * flat mixed list; getItemViewType picks a view type from the runtime class at each position, and
 * onCreateViewHolder and onBindViewHolder use it to inflate and fill the matching holder. Delete
 * mode and the selected set are adapter state that every HistoryItemViewHolder binding reads.
 * Changing the mode or a bulk selection triggers a full rebind, and onSelectionChanged reports the
 * selected count to the caller.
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
import com.draveLio.androidApp.model.WatchHistoryItem
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * onItemClick fires only outside delete mode; onSelectionChanged receives the new count after each
 * selection change.
 */
class VerticalWatchHistoryAdapter(
    private val context: Context,
    private val onItemClick: (WatchHistoryItem) -> Unit,
    private val onSelectionChanged: (selectedCount: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Flag to track if in delete mode
    private var isDeleteMode = false

    // Selected items
    private var selectedItems = mutableSetOf<WatchHistoryItem>()

    // Delete listener
    private var onItemsDelete: ((Set<WatchHistoryItem>) -> Unit)? = null

    // Selects all history items, or clears the selection if all are already selected
    fun selectAll() {
        // Does nothing outside delete mode. Example: with 3 history items and 2 selected, all() is
        // false, so all 3 are added; a second call finds all 3 selected and clears the set to 0.
        // Headers are skipped by filterIsInstance.
        if (isDeleteMode) {
            val allItems = items.filterIsInstance<WatchHistoryItem>()
            if (allItems.all { it in selectedItems }) {
                selectedItems.clear()
            } else {
                selectedItems.addAll(allItems)
            }
            onSelectionChanged(selectedItems.size)
            // A full rebind is needed so every visible checkbox reflects the changed set.
            notifyDataSetChanged()
        }
    }

    // Number of history items, excluding date headers
    fun getHistoryItemCount(): Int {
        // Headers are String entries, so 2 headers and 5 items give 7 from getItemCount but 5
        // here.
        return items.filterIsInstance<WatchHistoryItem>().size
    }

    companion object {
        private const val TYPE_DATE_HEADER = 0
        private const val TYPE_HISTORY_ITEM = 1
    }

    override fun getItemViewType(position: Int): Int {
        // The mapping relies on items holding only Strings and WatchHistoryItems, as updateItems
        // builds it.
        return when (items[position]) {
            is String -> TYPE_DATE_HEADER
            is WatchHistoryItem -> TYPE_HISTORY_ITEM
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    // Set delete mode
    fun setDeleteMode(enabled: Boolean) {
        isDeleteMode = enabled
        // Leaving delete mode drops the selection and reports 0 so the caller's count resets;
        // entering it keeps any existing selection.
        if (!enabled) {
            selectedItems.clear()
            onSelectionChanged(0)
        }
        notifyDataSetChanged()
    }

    // Set delete listener
    fun setOnItemsDeleteListener(listener: (Set<WatchHistoryItem>) -> Unit) {
        onItemsDelete = listener
    }

    // Get selected items
    fun getSelectedItems(): Set<WatchHistoryItem> = selectedItems.toSet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_DATE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_date_header, parent, false)
                DateHeaderViewHolder(view)
            }
            TYPE_HISTORY_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_record_vertical, parent, false)
                HistoryItemViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder type was chosen from this position's entry in getItemViewType, so each cast
        // matches that entry's class.
        when (holder) {
            is DateHeaderViewHolder -> holder.bind(items[position] as String)
            is HistoryItemViewHolder -> holder.bind(items[position] as WatchHistoryItem)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaced as a whole by updateItems; positions index directly into it.
     */
    private var items: List<Any> = emptyList()

    fun updateItems(historyItems: List<WatchHistoryItem>) {
        val groupedItems = mutableListOf<Any>()
        val today = LocalDate.now()
        
        // 分离有效和无效的时间戳
        val (validItems, invalidItems) = historyItems.partition { it.timestamp > 0 }
        
        // 处理有效时间戳的项目
        val groupedByDate = validItems.groupBy { item ->
            val dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(item.timestamp),
                ZoneId.systemDefault()
            )
            dateTime.toLocalDate()
        }

        // 按日期排序并分组
        groupedByDate.toSortedMap(reverseOrder()).forEach { (date, dateItems) ->
            val headerText = when {
                date == today -> "今天"
                date == today.minusDays(1) -> "昨天"
                date.year == today.year -> "${date.monthValue}月${date.dayOfMonth}日"
                else -> "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
            }
            groupedItems.add(headerText)
            groupedItems.addAll(dateItems.sortedByDescending { it.timestamp }) // 确保每组内按时间降序排序
        }

        // 处理无效时间戳的项目（放在最后）
        if (invalidItems.isNotEmpty()) {
            // Items without a timestamp go last under an unknown-date header, in their incoming
            // order.
            groupedItems.add("未知日期")
            groupedItems.addAll(invalidItems)
        }

        items = groupedItems
        // Headers and items can all shift position, so the whole list is rebound.
        notifyDataSetChanged()
    }

    inner class DateHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dateText: TextView = view.findViewById(R.id.dateText)

        fun bind(date: String) {
            dateText.text = date
        }
    }

    inner class HistoryItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
        private val titleView: TextView = view.findViewById(R.id.title)
        private val watchTimeView: TextView = view.findViewById(R.id.watchTime)
        private val checkbox: CheckBox = view.findViewById(R.id.checkbox)
        private val checkboxContainer: View = view.findViewById(R.id.checkboxContainer)
        private val contentContainer: View = view.findViewById(R.id.contentContainer)
        private val localBadge: TextView = view.findViewById(R.id.localBadge)

        fun bind(item: WatchHistoryItem) {
            // Set data
            titleView.text = item.title
            // Example: playPosition 125000 gives 2 minutes and 5000 / 1000 = 5 seconds, shown as
            // 02:05; minutes are not capped at 59.
            val minutes = item.playPosition / 60000
            val seconds = (item.playPosition % 60000) / 1000
            watchTimeView.text = String.format("看至 %02d:%02d", minutes, seconds)

            // Load thumbnail
            Glide.with(context)
                .load(File(item.thumbnailPath))
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_error)
                .into(thumbnailView)

            // Show LOCAL badge if pageUrl starts with "file://" or "/"
            localBadge.visibility = if (item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")) View.VISIBLE else View.GONE

            // Handle delete mode state
            if (isDeleteMode) {
                checkboxContainer.visibility = View.VISIBLE
                checkbox.visibility = View.VISIBLE
                // translationX is in pixels and moves the content right to make room for the
                // checkbox; it is reset to 0 below because views are recycled.
                contentContainer.translationX = 105f
            } else {
                checkboxContainer.visibility = View.GONE
                checkbox.visibility = View.GONE
                contentContainer.translationX = 0f
                // Binding any row outside delete mode empties the shared selection.
                selectedItems.clear()
            }

            // Set initial checkbox state
            checkbox.setOnCheckedChangeListener(null) // Remove old listener
            // Set while no listener is attached, so restoring state on a recycled view does not
            // add to or remove from selectedItems.
            checkbox.isChecked = item in selectedItems

            // Set checkbox listener
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isDeleteMode) {
                    if (isChecked) {
                        // The listener captures this bind's item and changes the selection only
                        // while in delete mode.
                        selectedItems.add(item)
                    } else {
                        selectedItems.remove(item)
                    }
                    onSelectionChanged(selectedItems.size)
                }
            }

            // Set item click
            itemView.setOnClickListener {
                if (isDeleteMode) {
                    // In delete mode a row tap toggles the checkbox, which goes through the
                    // listener above to update the selection and count.
                    checkbox.isChecked = !checkbox.isChecked
                } else {
                    onItemClick(item)
                }
            }
        }
    }
}
