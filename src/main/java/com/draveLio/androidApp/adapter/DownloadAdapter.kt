/*
 * Shows a download list in a RecyclerView where plain String entries become section header rows
 * and DownloadItem entries become download rows with size, speed, progress and an action button.
 * The caller replaces the whole list with submitList, then pushes live changes through
 * updateProgress and updateStatus, which find a row by item id. Selection lives in each
 * DownloadItem's isSelected flag, so the adapter, its view holders and the caller's
 * onSelectionChanged callback all read and write the same objects. setEditMode swaps each row
 * between checkbox selection and action-button mode and rebinds every row.
 */
package com.draveLio.androidApp.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.R
import com.draveLio.androidApp.model.DownloadItem
import com.draveLio.androidApp.model.DownloadStatus

class DownloadAdapter(
    private var isEditMode: Boolean,
    private val onItemClick: (DownloadItem) -> Unit,
    private val onActionClick: (DownloadItem) -> Unit,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mixed list in display order, where each String is a header and each DownloadItem is a row;
     * adapter positions index straight into it, so every other entry type would be bound as a
     * DownloadItem.
     */
    private var items: List<Any> = emptyList()

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * The selection is carried over by id, not by object, so a fresh DownloadItem with the same id
     * as a previously selected one comes back selected; items whose ids were not selected keep
     * whatever isSelected value they arrive with, since this loop only ever sets the flag to true.
     */
    fun submitList(newItems: List<Any>) {
        // Keep the selection of items that are still in the new list
        val currentItems = items.filterIsInstance<DownloadItem>()
        val selectedIds = currentItems.filter { it.isSelected }.map { it.id }.toSet()

        items = newItems
        
        items.filterIsInstance<DownloadItem>()
            .forEach { item ->
                if (selectedIds.contains(item.id)) {
                    item.isSelected = true
                }
            }

        // Rebinds every row, because the new list may change positions and types anywhere.
        notifyDataSetChanged()
    }

    fun setEditMode(editMode: Boolean) {
        isEditMode = editMode
        notifyDataSetChanged()
    }

    fun getSelectedItems(): List<DownloadItem> {
        return items.filterIsInstance<DownloadItem>().filter { it.isSelected }
    }

    fun clearSelection() {
        items.filterIsInstance<DownloadItem>().forEach { it.isSelected = false }
        notifyDataSetChanged()
        onSelectionChanged()
    }

    /**
     * Also notifies the caller, so that it can refresh counts or toolbar state after the bulk
     * change.
     */
    fun selectAll() {
        items.filterIsInstance<DownloadItem>().forEach { it.isSelected = true }
        notifyDataSetChanged()
        onSelectionChanged()
    }

    /**
     * An empty list, or one with only headers, counts as not all selected, so a select-all toggle
     * does not show as checked with nothing to select.
     */
    fun isAllSelected(): Boolean {
        val downloadItems = items.filterIsInstance<DownloadItem>()
        return downloadItems.isNotEmpty() && downloadItems.all { it.isSelected }
    }

    /**
     * Sends the "progress" payload so that the payload overload of onBindViewHolder refreshes only
     * the size, speed and bar instead of doing a full bind. For example, 5,242,880 of 20,971,520
     * bytes shows "5.00MB/20.00MB" and 25 on the bar. Ids that are not in the list are ignored.
     */
    fun updateProgress(id: String, downloadedSize: Long, totalSize: Long, speed: String) {
        val index = items.indexOfFirst { it is DownloadItem && it.id == id }
        if (index != -1) {
            val item = items[index] as? DownloadItem
            item?.apply {
                this.downloadedSize = downloadedSize
                this.totalSize = totalSize
                this.speed = speed
                notifyItemChanged(index, "progress")
            }
        }
    }

    /**
     * Uses no payload, so the row gets a full bind and can change its icon, labels and visibility
     * for the new status. Moving to DOWNLOADING resets the speed text until the next progress
     * update supplies a real value.
     */
    fun updateStatus(id: String, status: DownloadStatus) {
        val index = items.indexOfFirst { it is DownloadItem && it.id == id }
        if (index != -1) {
            val item = items[index] as? DownloadItem
            item?.apply {
                this.status = status
                if (status == DownloadStatus.DOWNLOADING) {
                    speed = "准备开始"
                }
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Speed-up counts as active while the current time in epoch milliseconds is before the stored
     * end time. A missing key reads as 0, which is always in the past, so it means inactive. It is
     * read from SharedPreferences on every bind.
     */
    private fun isSpeedUpActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences("download_settings", Context.MODE_PRIVATE)
        val endTime = prefs.getLong("speed_up_end_time", 0)
        return System.currentTimeMillis() < endTime
    }

    /**
     * Only Strings become headers; every other entry type falls through to the download row
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is String -> TYPE_HEADER
            is DownloadItem -> TYPE_ITEM
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_download_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_download, parent, false)
                ItemViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(items[position] as String)
            is ItemViewHolder -> holder.bind(items[position] as DownloadItem)
        }
    }

    /**
     * An empty payload list falls back to the full bind through super. A "progress" payload on a
     * download row updates only the progress parts, which relies on an earlier full bind having
     * set the bar's max, visibility and the status label.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else if (holder is ItemViewHolder && payloads.contains("progress")) {
            val item = items[position] as DownloadItem
            holder.updateProgressOnly(item)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headerText: TextView = view.findViewById(R.id.headerText)

        fun bind(header: String) {
            headerText.text = header
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val title: TextView = view.findViewById(R.id.title)
        private val sizeText: TextView = view.findViewById(R.id.sizeText)
        private val statusText: TextView = view.findViewById(R.id.statusText)
        private val speedText: TextView = view.findViewById(R.id.speedText)
        private val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        private val actionButton: ImageButton = view.findViewById(R.id.actionButton)
        private val checkbox: CheckBox = view.findViewById(R.id.checkbox)

        init {
            // Only checks the user makes by pressing the box change the selection. bind() and the
            // row click handler both set isChecked in code, and without the isPressed test,
            // rebinding a recycled row would write that row's old state into another item or
            // toggle it twice.
            checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // bindingAdapterPosition can be NO_POSITION while the row is being removed or
                    // rebound, so the click is dropped then rather than indexing the list with -1.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        (items[position] as? DownloadItem)?.isSelected = isChecked
                        onSelectionChanged()
                    }
                }
            }

            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? DownloadItem)?.let { item ->
                        if (isEditMode) {
                            item.isSelected = !item.isSelected
                            checkbox.isChecked = item.isSelected
                            onSelectionChanged()
                        } else {
                            onItemClick(item)
                        }
                    }
                }
            }

            actionButton.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    (items[position] as? DownloadItem)?.let { item ->
                        onActionClick(item)
                    }
                }
            }
        }

        /**
         * Does nothing unless the item is DOWNLOADING, so a stale progress payload that arrives
         * after a status change does not overwrite a paused or completed row. The status label
         * text is kept from the last full bind and only its color is refreshed.
         */
        fun updateProgressOnly(item: DownloadItem) {
            val context = itemView.context
            val isSpeedUpActive = isSpeedUpActive(context)
            
            val orangeColor = Color.parseColor("#B47400")
            val graySecondary = Color.parseColor("#999999")
            val textColor = if (isSpeedUpActive) orangeColor else graySecondary
            
            if (item.status == com.draveLio.androidApp.model.DownloadStatus.DOWNLOADING) {
                if (item.totalSize > 0) {
                    val downloadedMB = item.downloadedSize / (1024.0 * 1024.0)
                    val totalMB = item.totalSize / (1024.0 * 1024.0)
                    sizeText.text = "%.2fMB/%.2fMB".format(downloadedMB, totalMB)
                    speedText.text = item.speed
                    speedText.visibility = View.VISIBLE
                    statusText.setTextColor(textColor)
                    speedText.setTextColor(textColor)
                    // Float division avoids Long integer division rounding to 0; the coercion
                    // keeps the bar in range when the downloaded size exceeds a stale total.
                    progressBar.progress = (item.downloadedSize.toFloat() / item.totalSize * 100).toInt().coerceIn(0, 100)
                } else {
                    sizeText.text = "计算中..."
                    speedText.text = item.speed
                    speedText.visibility = View.VISIBLE
                    statusText.setTextColor(textColor)
                    speedText.setTextColor(textColor)
                    progressBar.progress = 0
                }
            }
        }

        fun bind(item: DownloadItem) {
            title.text = item.title

            val context = itemView.context
            val isSpeedUpActive = isSpeedUpActive(context)
            
            val orangeColor = Color.parseColor("#B47400")
            val graySecondary = Color.parseColor("#999999")
            
            val textColor = if (isSpeedUpActive) orangeColor else graySecondary
            // The label and color both depend on speed-up being active at bind time, so a row will
            // not change to or from the speed-up look until it is bound again.
            val statusLabel = if (isSpeedUpActive) "高速下载:" else "下载:"

            when (item.status) {
                DownloadStatus.DOWNLOADING -> {
                    if (item.totalSize > 0) {
                        val downloadedMB = item.downloadedSize / (1024.0 * 1024.0)
                        val totalMB = item.totalSize / (1024.0 * 1024.0)
                        sizeText.text = "%.2fMB/%.2fMB".format(downloadedMB, totalMB)
                        
                        // Same percentage as in updateProgressOnly; a totalSize of 0 or less takes
                        // the else branch below, which keeps the division away from zero.
                        val progress = (item.downloadedSize.toFloat() / item.totalSize * 100).toInt()
                        progressBar.progress = progress.coerceIn(0, 100)
                    } else {
                        sizeText.text = "计算中..."
                        progressBar.progress = 0
                    }
                    
                    statusText.text = statusLabel
                    speedText.text = item.speed
                    speedText.visibility = View.VISIBLE
                    statusText.setTextColor(textColor)
                    speedText.setTextColor(textColor)
                    progressBar.visibility = View.VISIBLE
                    // The else branch can leave the bar indeterminate on a recycled view, so this
                    // branch turns that off and restores max 100 before the progress is shown.
                    progressBar.isIndeterminate = false
                    progressBar.max = 100
                    actionButton.setImageResource(R.drawable.ic_pause_download)
                    actionButton.visibility = View.VISIBLE
                }
                DownloadStatus.PAUSED -> {
                    // The bar is set determinate again here for the same reason; max is not reset
                    // and relies on the layout or an earlier bind.
                    progressBar.isIndeterminate = false
                    if (item.totalSize > 0) {
                        val downloadedMB = item.downloadedSize / (1024.0 * 1024.0)
                        val totalMB = item.totalSize / (1024.0 * 1024.0)
                        sizeText.text = "%.2fMB/%.2fMB".format(downloadedMB, totalMB)
                        
                        val progress = (item.downloadedSize.toFloat() / item.totalSize * 100).toInt()
                        progressBar.progress = progress.coerceIn(0, 100)
                    } else {
                        sizeText.text = "未知大小"
                        progressBar.progress = 0
                    }
                    
                    statusText.text = "下载"
                    speedText.text = "已暂停"
                    speedText.visibility = View.VISIBLE
                    statusText.setTextColor(textColor)
                    speedText.setTextColor(textColor)
                    progressBar.visibility = View.VISIBLE
                    actionButton.setImageResource(R.drawable.ic_resume_download)
                    actionButton.visibility = View.VISIBLE
                }
                DownloadStatus.COMPLETED -> {
                    if (item.totalSize > 0) {
                        val totalMB = item.totalSize / (1024.0 * 1024.0)
                        sizeText.text = "%.2fMB".format(totalMB)
                    } else {
                        sizeText.text = "已完成"
                    }
                    statusText.text = statusLabel
                    speedText.text = "已完成"
                    speedText.visibility = View.VISIBLE
                    statusText.setTextColor(textColor)
                    speedText.setTextColor(textColor)
                    // Completed rows hide the bar and show a more-options icon, so onActionClick
                    // receives completed items too and has to tell statuses apart.
                    progressBar.visibility = View.GONE
                    actionButton.visibility = View.VISIBLE
                    actionButton.setImageResource(R.drawable.ic_more)
                }
                DownloadStatus.FAILED -> {
                    sizeText.text = "下载失败"
                    statusText.text = "下载"
                    speedText.visibility = View.GONE
                    statusText.setTextColor(graySecondary)
                    progressBar.visibility = View.GONE
                    actionButton.visibility = View.VISIBLE
                    actionButton.setImageResource(R.drawable.ic_retry)
                }
                else -> {
                    sizeText.text = "等待中"
                    statusText.text = "下载"
                    speedText.visibility = View.GONE
                    statusText.setTextColor(graySecondary)
                    progressBar.visibility = View.VISIBLE
                    progressBar.isIndeterminate = true
                    actionButton.visibility = View.GONE
                }
            }

            // Edit mode overrides the visibility chosen by the status branches: it always hides
            // the action button and shows the checkbox with the item's stored selection.
            if (isEditMode) {
                checkbox.visibility = View.VISIBLE
                checkbox.isChecked = item.isSelected
                actionButton.visibility = View.GONE
            } else {
                checkbox.visibility = View.GONE
            }
        }
    }
}
