package com.draveLio.androidApp.dlna

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 为子项设置点击监听，回调 ViewHolder 与其 adapter 位置
 */
fun RecyclerView.setOnItemClickListener(
    onItemClickListener: ((RecyclerView.ViewHolder, Int) -> Unit)?
) {
    // The listener is attached as each child view attaches, so recycled and newly bound views all
    // get it; a null callback leaves views untouched.
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            onItemClickListener?.also {
                view.setOnClickListener {
                    val holder = getChildViewHolder(it)
                    // The position is read at click time, so it reflects the holder's current
                    // adapter position, which can be -1 if the item was removed.
                    onItemClickListener(holder, holder.adapterPosition)
                }
            }
        }
        override fun onChildViewDetachedFromWindow(view: View) {
        }
    })
}
