/*
 * Shows open tabs as cards with a screenshot preview, a title and a close button, forwarding taps
 * to onTabClick and close taps to onTabDelete. setTabs refills the list with only the tabs whose
 * screenshot exists and is not recycled and whose title is not empty, then redraws all rows. A tap
 * also records the tab and its row view, which can be read later through getLastClickedTab and
 * lastClickedView. Failures are logged, and binding then falls back to a placeholder image.
 */
package com.draveLio.androidApp.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.draveLio.androidApp.R
import com.draveLio.androidApp.model.TabData

class TabsAdapter(
    private val context: Context,
    private val onTabClick: (TabData) -> Unit,
    private val onTabDelete: (TabData) -> Unit
) : RecyclerView.Adapter<TabsAdapter.TabViewHolder>() {

    /**
     * Owned by the adapter: setTabs clears and refills it, and getTabs returns a copy.
     */
    private var tabsList: MutableList<TabData> = mutableListOf()
    private val TAG = "TabsAdapter"

    inner class TabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val preview: ImageView = view.findViewById(R.id.tabPreview)
        val closeButton: ImageButton = view.findViewById(R.id.btnClose)
        val tabTitle: TextView = itemView.findViewById(R.id.tabTitle)
    }

    /**
     * Set only in the row click handler, just before onTabClick, so it stays null until the first
     * tap and survives later setTabs calls.
     */
    private var lastClickedTab: TabData? = null
    var lastClickedView: View? = null
        private set

    fun getLastClickedTab(): TabData? {
        return lastClickedTab
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tab, parent, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = tabsList[position]
        Log.d(TAG, "onBindViewHolder: position=$position, title=${tab.title}, tabsSize=${tabsList.size}")

        try {
            // The bitmap is applied in a post that runs after this bind, so the screenshot is
            // checked again there in case it was recycled meanwhile.
            holder.preview.post {
                try {
                    if (tab.screenshot == null || tab.screenshot!!.isRecycled) {
                        Log.w(TAG, "无效的截图: position=$position, title=${tab.title}")
                        holder.preview.setImageResource(R.drawable.ic_launcher_background)
                        holder.preview.visibility = View.VISIBLE
                        return@post
                    }
                    holder.preview.setImageBitmap(null)
                    holder.preview.setImageBitmap(tab.screenshot)
                    holder.preview.visibility = View.VISIBLE
                } catch (e: Exception) {
                    Log.e(TAG, "设置预览图失败: position=$position", e)
                    holder.preview.setImageResource(R.drawable.ic_launcher_background)
                }
            }

            holder.tabTitle.text = tab.title.takeIf { it.isNotEmpty() } ?: "无标题"

            holder.itemView.setOnClickListener {
                // This compares the position captured at bind time with the current size, so the
                // callback is skipped once the list has shrunk below that position.
                if (position < tabsList.size) {
                    Log.d(TAG, "点击标签页: position=$position, title=${tab.title}")
                    lastClickedView = holder.itemView
                    lastClickedTab = tab
                    onTabClick(tab)
                }
            }

            holder.closeButton.setOnClickListener {
                if (position < tabsList.size) {
                    Log.d(TAG, "删除标签页: position=$position, title=${tab.title}")
                    onTabDelete(tab)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "绑定视图失败: position=$position", e)
            holder.preview.setImageResource(R.drawable.ic_launcher_background)
            holder.preview.visibility = View.VISIBLE
            holder.tabTitle.text = "加载失败"
        }
    }

    fun setTabs(newTabs: List<TabData>) {
        try {
            tabsList.clear()
            // A tab is dropped if its screenshot is null or recycled or its title is empty; an
            // exception while checking one tab drops only that tab.
            tabsList.addAll(newTabs.filter { tab ->
                try {
                    tab.screenshot != null && !tab.screenshot!!.isRecycled && tab.title.isNotEmpty()
                } catch (e: Exception) {
                    Log.e(TAG, "检查标签页失败: ${tab.title}", e)
                    false
                }
            })
            Log.d(TAG, "更新标签页列表: 数量=${tabsList.size}")
            notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e(TAG, "更新标签页列表失败", e)
            tabsList.clear()
            notifyDataSetChanged()
        }
    }

    fun getTabs(): List<TabData> = tabsList.toList()
    override fun getItemCount(): Int = tabsList.size

    /**
     * Clears the preview so a recycled row stops holding the previous tab's screenshot.
     */
    override fun onViewRecycled(holder: TabViewHolder) {
        super.onViewRecycled(holder)
        try {
            holder.preview.setImageBitmap(null)
        } catch (e: Exception) {
            Log.e(TAG, "清理视图失败", e)
        }
    }
}
