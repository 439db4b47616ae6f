/*
 * Shows a ranked movie list in RecyclerView rows. setNewData replaces the items, the display mode
 * and the search type, then rebinds every row. Each bind fills the title, the cover through Glide,
 * the description, a rank badge coloured by position, the heat value and the score and tag labels.
 * In all mode the bind also adds an info row; otherwise only the last row shows a view-more link.
 * Tapping a row builds a search query from the WhitelistManager keyword or the search type, then
 * either hands off to MainActivity or opens WebViewActivity from HotSearchActivity.
 */
package com.draveLio.androidApp.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draveLio.androidApp.HotSearchActivity
import com.draveLio.androidApp.MainActivity
import com.draveLio.androidApp.R
import com.draveLio.androidApp.WebViewActivity
import com.draveLio.androidApp.databinding.ItemRvTopRankingBinding
import com.draveLio.androidApp.model.MovieItem
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.WhitelistManager
import kotlinx.coroutines.launch

class TopRankingAdapter : RecyclerView.Adapter<TopRankingAdapter.TopRankingViewHolder>() {
    private val mData = mutableListOf<MovieItem>()

    /**
     * When true, descriptions are limited to one line, the info row is filled and no view-more
     * link is shown.
     */
    private var mIsAll = false

    /**
     * The click handlers read this when the row is tapped, not when it is bound, so a later
     * assignment changes what earlier-bound rows search with.
     */
    var mSearchType: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopRankingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rv_top_ranking, parent, false)
        return TopRankingViewHolder(view)
    }

    fun setNewData(data: List<MovieItem>, searchType: String, isAll: Boolean) {
        mData.clear()
        mData.addAll(data)
        mIsAll = isAll
        mSearchType = searchType
        // A full rebind is used because rank colours and the view-more link depend on each row's
        // position and on the mode.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: TopRankingViewHolder, position: Int) {
        val item = mData[position]

        holder.viewBinding.apply {
            tvName.text = item.title
            Glide.with(ivCover)
                .load(item.coverImg)
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_error)
                .into(ivCover)
            tvDesc.text = item.description
            if (mIsAll) {
                tvDesc.maxLines = 1
            }
            // 前三位特殊处理
            setTopNumberStyle(holder.viewBinding, position)

            tvHotNum.text = item.heatValue.toString()

            // 创建评分标签
            createLabels(holder.viewBinding, item)

            // 仅在非全部模式下的最后一项显示“查看更多”
            val isLastItem =
                holder.layoutPosition == itemCount - 1 && !mIsAll
            llMore.visibility = if (isLastItem) View.VISIBLE else View.GONE
            // The listener captures this bind's item, so its movieRankListId is the one passed to
            // startToHotSearchActivity, and only when the context is a MainActivity.
            llMore.setOnClickListener {
                val parentActivity = it.context
                  if (parentActivity is MainActivity) {
                      UmengManger.clickEvent(it.context ,"view_more")
                      parentActivity.startToHotSearchActivity(item.movieRankListId)
                  }
            }

            if (mIsAll) {
                llInfos.visibility = View.VISIBLE
                // 创建更多信息
                createInfos(holder.viewBinding, item)
            }
        }

        // The search work runs in the lifecycleScope of the view's context, and nothing happens if
        // that context is not a LifecycleOwner.
        holder.itemView.setOnClickListener { view ->
            val parentActivity = view.context
            if (parentActivity is LifecycleOwner) {
                parentActivity.lifecycleScope.launch {
                    // 获取搜索关键词
                    val manager =
                        WhitelistManager.getInstance(parentActivity)
                    val keyword = manager.getSearchKeyword(mSearchType)
                    // A non-empty keyword is appended to the title, so "abc" gives "<title> abc".
                    // With an empty keyword, type "短剧" gives "<title> 短剧 在线", type "影视" gives
                    // "<title> 在线观看 1080p", and any other type gives the bare title.
                    var query =
                        if (keyword.isNotEmpty()) {
                            "${item.title} $keyword"
                        } else {
                            when (mSearchType) {
                                "短剧" -> {
                                    "${item.title} 短剧 在线"
                                }

                                "影视" -> {
                                    "${item.title} 在线观看 1080p"
                                }

                                else -> {
                                    item.title
                                }
                            }
                        }

                    // On this path performSearch receives item.title, and the built query is used
                    // only on the HotSearchActivity path.
                    if (parentActivity is MainActivity) {
                        // 设置搜索类型并执行搜索
                        parentActivity.setSearchType(mSearchType)
                        parentActivity.performSearch(item.title)
                        UmengManger.clickEvent(view.context, "recommend", "homepage")
                    } else if (parentActivity is HotSearchActivity) {
                        val intent = Intent(parentActivity, WebViewActivity::class.java)
                        intent.putExtra("key_page_source", "hotlist")
                        intent.putExtra("SEARCH_QUERY", query)
                        parentActivity.startActivity(intent)
                        UmengManger.clickEvent(view.context, "recommend", "hotlist")
                    }
                }
            }
        }
    }

    private fun setTopNumberStyle(viewBinding: ItemRvTopRankingBinding, position: Int) {
        // Ranks come from the adapter position, so position 0 is rank 1. Ranks 1 to 3 get their
        // own colours and every other rank gets grey.
        val rank = position + 1

        // 设置背景颜色
        val drawable = viewBinding.tvRankingNum.background
        // The colour is applied to both the badge background and the heat text only when the
        // background is a GradientDrawable, but the rank number is set in every case.
        if (drawable is GradientDrawable) {
            val color = when (rank) {
                1 -> "#E8483E" // 第1名 红色
                2 -> "#E8713E" // 第2名 橙色
                3 -> "#E88F3E" // 第3名 金色
                else -> "#999999" // 其他 灰色
            }

            drawable.setColor(Color.parseColor(color))
            viewBinding.tvHotNum.setTextColor(Color.parseColor(color))
        }

        // 设置排名数字
        viewBinding.tvRankingNum.text = rank.toString()
    }

    private fun createInfos(viewBinding: ItemRvTopRankingBinding, item: MovieItem) {
        val infosLayout = viewBinding.llInfos
        // Old children are removed first because holders are recycled, so without this step a
        // reused row would keep the previous item's info views.
        infosLayout.removeAllViews()

        // 年份
        val year = item.releaseYear
        if (!year.isNullOrEmpty()) {
            // Only the part before the first dash is shown, so "2021-05-01" displays as "2021".
            val years = year.split("-")
            if (years.isNotEmpty()) {
                val yearView = TextView(infosLayout.context)
                yearView.textSize = 10f
                yearView.setTextColor(Color.BLACK)
                yearView.text = years[0]
                infosLayout.addView(yearView)
            }
        }

        // 地区
        val region = item.region
        if (!region.isNullOrEmpty()) {
            val regionView = TextView(infosLayout.context)
            regionView.textSize = 10f
            regionView.setTextColor(Color.BLACK)
            regionView.text = region
            infosLayout.addView(regionView)
        }

        // 类型
        val actors = item.category
        if (!actors.isNullOrEmpty()) {
            val actorView = TextView(infosLayout.context)
            actorView.textSize = 10f
            actorView.setTextColor(Color.BLACK)
            actorView.text = actors
            infosLayout.addView(actorView)
        }

        // 主演
        item.leadActors?.let {
            // Each lead actor gets its own TextView in the order of the list.
            it.forEach { item ->
                val actorView = TextView(infosLayout.context)
                actorView.textSize = 10f
                actorView.setTextColor(Color.BLACK)
                actorView.text = item
                infosLayout.addView(actorView)
            }
        }
    }

    private fun createLabels(viewBinding: ItemRvTopRankingBinding, item: MovieItem) {
        val labelLayout = viewBinding.llLabels
        // Cleared for the same reason as the info row, so the score label is always the first
        // child.
        labelLayout.removeAllViews()

        // 第一条数据：评分标签 - 使用布局文件
        val scoreView = LayoutInflater.from(labelLayout.context)
            .inflate(R.layout.item_top_ranking_tag, labelLayout, false) as TextView

        (scoreView.background as? GradientDrawable)?.setColor(Color.parseColor("#F2F8F3"))
        // A score of 8.5 shows "豆8.5", while zero or a negative score shows "暂无".
        val text = if (item.score > 0.0f) {
            "豆" + item.score
        } else {
            "暂无"
        }
        scoreView.text = text
        scoreView.gravity = Gravity.CENTER
        scoreView.typeface = Typeface.DEFAULT_BOLD

        labelLayout.addView(scoreView)

        // 后续数据：普通标签
        item.tags.forEachIndexed { index, tagText ->
            // 使用布局文件创建
            val tagView = LayoutInflater.from(labelLayout.context)
                .inflate(R.layout.item_top_ranking_tag, labelLayout, false) as TextView

            val drawable = tagView.background

            // 第一个标签使用特殊颜色，其他使用默认灰色
            if (drawable is GradientDrawable) {
                // The first tag is highlighted in bold with its own colours, and later tags use
                // grey with black text. These styles apply only when the inflated background is a
                // GradientDrawable.
                if (index == 0) {
                    drawable.setColor(Color.parseColor("#FFF7E5"))
                    tagView.setTextColor(Color.parseColor("#C4823E"))
                    tagView.typeface = Typeface.DEFAULT_BOLD
                } else {
                    drawable.setColor(Color.parseColor("#F2F2F2"))
                    tagView.setTextColor(Color.BLACK)
                    tagView.typeface = Typeface.DEFAULT
                }
            }
            tagView.gravity = Gravity.CENTER

            tagView.text = tagText
            labelLayout.addView(tagView)
        }
    }

    class TopRankingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The binding is created once per holder and reused on every rebind.
         */
        val viewBinding: ItemRvTopRankingBinding = ItemRvTopRankingBinding.bind(view)
    }
}
