/*
 * Lists play sources as text rows labelled only by their count and position, with the selected row
 * coloured blue. `updateSources` replaces the list, resets the selection to the first row and
 * redraws everything. Selection moves by a tap or through `setCurrentPosition`, and both redraw
 * the old and new rows. Only a tap reports the index to `onSourceSelected`.
 */
package com.draveLio.androidApp.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.R
import com.draveLio.androidApp.VideoSource

class VideoSourceAdapter(
    private val onSourceSelected: (Int) -> Unit
) : RecyclerView.Adapter<VideoSourceAdapter.ViewHolder>() {
    private var sources: List<VideoSource> = emptyList()
    /**
     * This is an index into `sources`; 0 after every update.
     */
    private var selectedPosition = 0

    fun updateSources(newSources: List<VideoSource>) {
        Log.d("VideoSourceAdapter", "新播放源数量: ${newSources.size}")
        newSources.forEachIndexed { index, source ->
            Log.d("VideoSourceAdapter", "线路源 $index: ${source.name}, 线路数: ${source.episodes.size}")
        }

        sources = newSources
        // Each new list starts at its first source, whatever was chosen before.
        selectedPosition = 0
        notifyDataSetChanged()

        Log.d("VideoSourceAdapter", "播放源更新完成")
    }

    // 获取当前选中的位置
    fun getCurrentPosition(): Int = selectedPosition

    // 设置当前选中的位置
    fun setCurrentPosition(position: Int) {
        // Out-of-range values are ignored; with 3 sources, 3 or -1 changes nothing. No callback is
        // fired here.
        if (position in 0 until sources.size) {
            val oldPosition = selectedPosition
            selectedPosition = position
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is passed on so the label, colour and click listener use the bound index.
        holder.bind(sources[position], position)
    }

    override fun getItemCount(): Int = sources.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val sourceText: TextView = itemView.findViewById(R.id.sourceText)

        fun bind(source: VideoSource, position: Int) {
            // 设置播放线路文字
            val text = if (sources.size == 1) "小夸专享" else "播放线路${position + 1}"
            sourceText.text = text

            // 设置选中状态的颜色
            val textColor = when {
                // The hex literals exceed Int's range, so they are Long, and `toInt()` turns them
                // into the ARGB ints `setTextColor` expects.
                position == selectedPosition -> 0xFF0057FF.toInt()    // 蓝色
                else -> 0x99000000.toInt()                            // 半透明黑色
            }
            sourceText.setTextColor(textColor)

            itemView.setOnClickListener {
                val oldPosition = selectedPosition
                // Uses the position captured at bind time. Unlike the episode grid, tapping the
                // already selected row still calls `onSourceSelected`.
                selectedPosition = position
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
                onSourceSelected(position)
            }
        }
    }
}
