/*
 * Spaces the items of a RecyclerView with a pixel gap that is resolved once, when the decoration
 * is built.
 */
package com.draveLio.androidApp

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 个人页观看记录横向列表的间距：除第一项外，每项左侧留 watch_history_gap。
 */
class WatchHistoryItemDecoration(recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {
    private val gap = recyclerView.resources.getDimensionPixelSize(R.dimen.watch_history_gap)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view no longer in the adapter reports NO_POSITION (-1), so it also gets no gap.
        outRect.left = if (parent.getChildAdapterPosition(view) > 0) gap else 0
    }
}
