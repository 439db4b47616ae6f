/*
 * Lists watch-history entries with a thumbnail from a local file, the title, the saved play
 * position and a badge for local videos. A delete-mode flag switches behaviour for every row:
 * normally a tap calls `onItemClick`, while in delete mode taps are ignored and each row shows a
 * delete button that reports its item. The long-press and delete callbacks are supplied separately
 * through `setCallbacks`, and until then those gestures do nothing. `setDeleteMode` and
 * `updateItems` both redraw every row.
 */
package com.draveLio.androidApp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draveLio.androidApp.R
import com.draveLio.androidApp.model.WatchHistoryItem
import java.io.File

class WatchHistoryAdapter(
    private val context: Context,
    private val onItemClick: (WatchHistoryItem) -> Unit
) : RecyclerView.Adapter<WatchHistoryAdapter.ViewHolder>() {
    private var items: List<WatchHistoryItem> = emptyList()
    /**
     * This flag is read at tap time by both click listeners and at bind time for the delete
     * button's visibility.
     */
    private var isDeleteMode = false
    private var onItemLongClick: (() -> Unit)? = null
    private var onItemDelete: ((WatchHistoryItem) -> Unit)? = null

    fun setDeleteMode(enabled: Boolean) {
        // Every row must be rebound so each delete button shows or hides.
        isDeleteMode = enabled
        notifyDataSetChanged() // 刷新界面以更新删除按钮状态
    }

    /**
     * This can be called at any time, since the listeners read these fields when a gesture
     * happens.
     */
    fun setCallbacks(onLongClick: () -> Unit, onDelete: (WatchHistoryItem) -> Unit) {
        onItemLongClick = onLongClick
        onItemDelete = onDelete
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_watch_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    fun updateItems(newItems: List<WatchHistoryItem>) {
        // The list is stored as passed, and every row is redrawn.
        items = newItems
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.imageView)
        private val titleView: TextView = view.findViewById(R.id.titleView)
        private val progressView: TextView = view.findViewById(R.id.progressView)
        val localBadge: TextView = view.findViewById(R.id.localBadge) // 本地标记
        private val deleteButton: ImageView = view.findViewById(R.id.ProfiledeleteButton)

        init {
            // 添加长按事件监听
            itemView.setOnLongClickListener {
                // Returning true consumes the long press, so no normal click follows it.
                onItemLongClick?.invoke()
                true
            }

            // 添加删除按钮点击事件
            deleteButton.setOnClickListener {
                // Reads `items` at tap time using the holder's current position. `NO_POSITION`
                // means the row is being removed or rebound and is skipped.
                if (isDeleteMode && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemDelete?.invoke(items[adapterPosition])
                }
            }
        }

        fun bind(item: WatchHistoryItem) {
            titleView.text = item.title

            // 格式化播放进度 (将毫秒转换为分钟:秒)
            val minutes = item.playPosition / 60000
            val seconds = (item.playPosition % 60000) / 1000
            progressView.text = String.format("看至 %02d:%02d", minutes, seconds)

            // 加载本地缩略图
            val thumbnailFile = File(item.thumbnailPath)
            // Shows the placeholder while loading and the error image if the file cannot be
            // decoded or read.
            Glide.with(context)
                .load(thumbnailFile)
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_error)
                .into(imageView)

            // 根据 URL 格式判断是否是本地视频
            localBadge.visibility = when {
                item.pageUrl.startsWith("file://") -> View.VISIBLE
                item.pageUrl.startsWith("/") -> View.VISIBLE
                else -> View.GONE
            }

            // Rebound with the current item each time; delete mode is checked at tap time, not
            // bind time.
            itemView.setOnClickListener {
                if (!isDeleteMode) {
                    onItemClick(item)
                }
            }

            // 控制删除按钮的显示状态
            deleteButton.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
        }
    }
}
