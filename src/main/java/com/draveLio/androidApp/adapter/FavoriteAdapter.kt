/*
 * Lists favorite items with a title, a "看至 MM:SS" progress label, a Glide-loaded thumbnail from a
 * local file and a badge for local pages. updateItems swaps the whole list, and setDeleteMode
 * switches every row between opening the item on tap and showing a delete button; both rebind all
 * rows. Long press and delete do nothing until setCallbacks supplies their handlers.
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
import com.draveLio.androidApp.model.FavoriteItem

import java.io.File

class FavoriteAdapter(
    private val context: Context,
    private val onItemClick: (FavoriteItem) -> Unit
) : RecyclerView.Adapter<FavoriteAdapter.ViewHolder>() {

    private var items = listOf<FavoriteItem>()

    // 长按与删除回调
    private var onItemLongClick: (() -> Unit)? = null
    private var onItemDelete: ((FavoriteItem) -> Unit)? = null
    /**
     * Read at click time by both listeners and at bind time for the delete button, so changing it
     * needs the full rebind that setDeleteMode does.
     */
    private var isDeleteMode = false

    fun setCallbacks(onLongClick: () -> Unit, onDelete: (FavoriteItem) -> Unit) {
        this.onItemLongClick = onLongClick
        this.onItemDelete = onDelete
    }

    fun setDeleteMode(enabled: Boolean) {
        isDeleteMode = enabled
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.imageView)
        private val titleView: TextView = view.findViewById(R.id.titleView)
        private val progressView: TextView = view.findViewById(R.id.progressView)
        private val deleteButton: ImageView = view.findViewById(R.id.ProfiledeleteButton)
        val localBadge: TextView = view.findViewById(R.id.localBadge)


        init {
            // Returns true to consume the press so no tap follows; it fires in either mode.
            itemView.setOnLongClickListener {
                onItemLongClick?.invoke()
                true
            }
            deleteButton.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is pending removal or change, so
                // this check avoids indexing items with -1.
                if (isDeleteMode && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemDelete?.invoke(items[adapterPosition])
                }
            }
        }

        fun bind(item: FavoriteItem) {
            titleView.text = item.title

            // Convert milliseconds to MM:SS format
            val totalSeconds = item.playPosition / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60

            // Create formatted time string
            val timeText = String.format("看至 %02d:%02d", minutes, seconds)
            progressView.text = timeText

            // Load thumbnail
            Glide.with(context)
                .load(File(item.thumbnailPath))
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_error)
                .into(imageView)

            // 判断是否为本地视频, 显示或隐藏localBadge
            val isLocalVideo = item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")
            localBadge.visibility = if (isLocalVideo) View.VISIBLE else View.GONE


            // 设置点击事件
            itemView.setOnClickListener {
                if (!isDeleteMode) onItemClick(item)
            }
            deleteButton.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<FavoriteItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
