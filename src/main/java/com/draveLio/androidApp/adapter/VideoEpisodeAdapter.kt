/*
 * Shows a grid of episode buttons whose first cell is always an inserted entry drawn as an
 * animated GIF, with the caller's episodes after it. `updateEpisodes` builds that list, resets the
 * selection to the first cell, sets the column count and button width from title lengths, and then
 * redraws everything. `selectedPosition` is shared by the `currentPosition` setter and the click
 * listener. Both redraw the old and new cells, but only a tap reports the `Episode` to
 * `onEpisodeSelected`. The adapter must be attached to its RecyclerView before a non-empty list is
 * passed in, because `adjustSpanCount` reads the `lateinit` `recyclerView`.
 */
package com.draveLio.androidApp.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draveLio.androidApp.Episode
import com.draveLio.androidApp.R

class VideoEpisodeAdapter(
    private val onEpisodeSelected: (Episode) -> Unit
) : RecyclerView.Adapter<VideoEpisodeAdapter.ViewHolder>() {
    /**
     * After the first update, index 0 is the inserted entry and the caller's episodes follow it,
     * shifted by one.
     */
    private var episodes: List<Episode> = emptyList()
    private var selectedPosition = 0  // 默认选中第一个（插入的"默认"按钮）
    private lateinit var recyclerView: RecyclerView
    /**
     * Every bound cell gets this width; `adjustSpanCount` may change it to 77 or 110.
     */
    private var itemWidthDp = 77

    fun updateEpisodes(newEpisodes: List<Episode>) {
        Log.d("VideoEpisodeAdapter", "updateEpisodes 被调用，来源堆栈：", Exception())

        // 检查数据是否有变化
        if (episodes.size > 1 && episodes.drop(1) == newEpisodes) {
            // Skips the update when the stored list minus its first entry equals the new list, so
            // the selection is kept. For example, a stored [默认, A, B] with new [A, B] returns
            // here, while a stored [默认] never does.
            Log.d("VideoEpisodeAdapter", "数据未变化，跳过更新")
            return
        }

        // 在第一位插入"默认"按钮
        val defaultEpisode = Episode("默认", "")
        // The list grows by one, so 12 episodes become 13 cells.
        episodes = listOf(defaultEpisode) + newEpisodes

        // 重置选中状态到第一位
        selectedPosition = 0

        // 根据剧集数量调整列数
        adjustSpanCount(newEpisodes)

        // Everything is redrawn because the size, the width and possibly the column count have all
        // changed.
        notifyDataSetChanged()
    }

    // 移除标题中的空格和符号
    private fun formatEpisodeTitle(title: String): String {
        // Removes whitespace, underscores, dashes, vertical bars and middle dots wherever they
        // appear, so "第 01 - 集" is shown as "第01集".
        val formatted = title
            .replace("\\s+".toRegex(), "")      // 移除所有空格
            .replace("_+".toRegex(), "")        // 移除下划线
            .replace("-+".toRegex(), "")        // 移除破折号
            .replace("\\|+".toRegex(), "")      // 移除竖线
            .replace("·+".toRegex(), "")        // 移除中间点
            .trim()

        Log.d("VideoEpisodeAdapter", "剧集标题: '$title' -> '$formatted'")
        return formatted
    }

    // 获取或设置当前选中的位置
    var currentPosition: Int
        get() = selectedPosition
        set(position) {
            // Both the old and new cells are redrawn so only one looks selected. The position is
            // not range-checked, so callers must pass a valid index.
            val oldPosition = selectedPosition
            selectedPosition = position
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // `adjustSpanCount` needs this reference; reading it before attachment throws
        // `UninitializedPropertyAccessException`.
        this.recyclerView = recyclerView
    }

    // 根据所有剧集的平均标题长度调整按钮宽度
    private fun adjustSpanCount(episodes: List<Episode>) {
        // An empty list keeps the previous column count and width.
        if (episodes.isEmpty()) return

        // 筛选后计算所有剧集标题的长度
        val lengths = episodes.map {
            it.title
                .replace("\\s+".toRegex(), "")      // 移除所有空格
                .replace("_+".toRegex(), "")        // 移除下划线
                .replace("-+".toRegex(), "")        // 移除破折号
                .length
        }
        // Despite its name, this is the mean of the lengths. Bars and dots are not stripped here,
        // unlike in `formatEpisodeTitle`.
        val maxLength = lengths.average()

        // Lengths 5, 7 and 9 average 7.0, which gives 3 columns at 110dp. Lengths 4 and 5 average
        // 4.5, which gives 4 columns at 77dp, the same as the else branch.
        val (spanCount, widthDp) = when {
            maxLength > 6 -> 3 to 110  // 超过6个字，一行3个，宽度110dp
            maxLength > 4 -> 4 to 77   // 超过4个字，一行4个，宽度77dp
            else -> 4 to 77           // 4个字以内，也是一行4个，宽度77dp
        }

        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = spanCount
        // The width is stored even when the layout manager is not a `GridLayoutManager` and the
        // column count was left alone.
        itemWidthDp = widthDp

        Log.d("VideoEpisodeAdapter", "剧集平均长度: ${"%.1f".format(maxLength)}, 调整为 $spanCount 列, 按钮宽度 ${widthDp}dp")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_episode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 设置按钮宽度
        val layoutParams = holder.itemView.layoutParams
        val density = holder.itemView.context.resources.displayMetrics.density
        // Converts dp to pixels; 77dp at density 2.0 becomes 154px.
        layoutParams.width = (itemWidthDp * density).toInt()
        holder.itemView.layoutParams = layoutParams

        holder.bind(episodes[position], position == selectedPosition)
    }

    override fun getItemCount() = episodes.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val episodeText: TextView = itemView.findViewById(R.id.episodeText)
        val playingGif = itemView.findViewById<ImageView>(R.id.ic_playing_gif)

        fun bind(episode: Episode, isSelected: Boolean) {
            // Uses `adapterPosition` rather than the bound position. Cell 0 hides the text and
            // plays the GIF in place of a title.
            if (adapterPosition == 0) {
                episodeText.visibility = View.GONE
                playingGif.visibility = View.VISIBLE

                Glide.with(playingGif.context)
                    .asGif()
                    .load(R.drawable.ic_playing)
                    .into(playingGif)
            } else {
                episodeText.visibility = View.VISIBLE
                playingGif.visibility = View.GONE
                episodeText.text = formatEpisodeTitle(episode.title)  // 使用排除后的标题
            }

            // Sets the view's selected state so state-dependent backgrounds in the layout can mark
            // the chosen cell.
            itemView.isSelected = isSelected

            itemView.setOnClickListener {
                // Tapping cell 0 while another cell is selected does nothing, and so does tapping
                // the selected cell. Selection returns to 0 only through `updateEpisodes` or the
                // `currentPosition` setter.
                if (adapterPosition == 0 && selectedPosition != 0) return@setOnClickListener
                if (adapterPosition == selectedPosition) return@setOnClickListener
                val oldPosition = selectedPosition
                selectedPosition = adapterPosition
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
                // Passes the `Episode` captured at bind time.
                onEpisodeSelected(episode)
            }
        }
    }
}
