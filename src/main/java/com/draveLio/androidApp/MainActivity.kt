package com.draveLio.androidApp

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayoutMediator
import com.draveLio.androidApp.adapter.HotSearchAdapter
import com.draveLio.androidApp.databinding.ActivityMainBinding
import com.draveLio.androidApp.databinding.FragmentDramaBinding
import com.draveLio.androidApp.databinding.FragmentHotSearchBinding
import com.draveLio.androidApp.databinding.LayoutSearchSuggestionsBinding
import com.draveLio.androidApp.dialog.IndexResDialog
import com.draveLio.androidApp.fragment.TopRankingFragment
import com.draveLio.androidApp.model.RankingItem
import com.draveLio.androidApp.model.TopRankingModel
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.updateversion.VersionCheckService
import com.draveLio.androidApp.util.ConfigManager
import com.draveLio.androidApp.util.LoadingStateHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 首页：搜索框与搜索分发、热搜和短剧（首页配置）、排行榜标签页、弹窗、版本更新检查、底部导航
 */
class MainActivity : MobClickAgentBaseActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var suggestionsBinding: LayoutSearchSuggestionsBinding

    val hotSearchAdapter = HotSearchAdapter()
    val dramaAdapter = HotSearchAdapter()
    lateinit var loadingStateHelper: LoadingStateHelper
    lateinit var configManager: ConfigManager
    lateinit var searchHistoryManager: SearchHistoryManager

    var isIncognito = false
    // 搜索来源（埋点 key_page_type）
    val mSearchType = "input"
    // 搜索类型：影视 / 短剧，决定追加的搜索关键词
    var currentSearchType = "影视"
    var currentSearchBarY = 0
    val expandedSearchLayout: LinearLayout get() = binding.expandedSearchLayout

    // 前两页为热搜和短剧，其后每个排行榜一页
    private val pageTitles = mutableListOf("热搜", "短剧")
    /**
     * rankings[i] backs page i + 2. onResponse grows both lists together, so the offset of 2 must
     * match the fixed pages.
     */
    private val rankings = mutableListOf<RankingItem>()

    // 热搜榜页点击搜索图标返回 isOpenSearch = true 时展开搜索框
    private val hotSearchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data?.getBooleanExtra("isOpenSearch", false) == true) {
            expandSearch()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isIncognito = intent.getBooleanExtra("IS_INCOGNITO", false)
        configManager = ConfigManager.getInstance(this)
        searchHistoryManager = SearchHistoryManager(this)
        loadingStateHelper = LoadingStateHelper(
            this,
            contentView = binding.viewPager,
            loadingText = binding.loadingTextOfViewPager
        )

        initPages()
        initSearch()
        initBottomNavigation()
        loadData()

        // 首页弹窗（需已同意隐私协议，24小时内只显示一次）
        IndexResDialog.showDialog(this, supportFragmentManager)
        val versionCheckService = VersionCheckService.getInstance(this)
        if (versionCheckService.shouldCheckUpdate()) {
            lifecycleScope.launch { versionCheckService.checkUpdate(this@MainActivity) }
        }
    }

    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)
        if (i == null) return
        setIntent(i)
        // Keeps the current value when the new intent lacks the extra, so reusing this activity
        // does not reset incognito.
        isIncognito = i.getBooleanExtra("IS_INCOGNITO", isIncognito)
        binding.inputIncognitoButton.isSelected = isIncognito
    }

    override fun registerPageId(): String = "homepage"

    private fun initPages() {
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            // The count reads pageTitles live, so every growth of that list needs a matching
            // adapter notification.
            override fun getItemCount(): Int = pageTitles.size

            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> HomeListFragment.newInstance(false)
                1 -> HomeListFragment.newInstance(true)
                else -> rankings[position - 2].let {
                    // Rankings whose name contains 短剧 open as drama rankings, all others as 影视.
                    TopRankingFragment.newInstance(it.id, if (it.name.contains("短剧")) "短剧" else "影视")
                }
            }
        }
        TabLayoutMediator(binding.mainPageTab, binding.viewPager) { tab, position ->
            tab.text = pageTitles[position]
        }.attach()
        hotSearchAdapter.setOnItemClickListener { performSearch(it.title) }
        // The type stays 短剧 for later searches until the user toggles it.
        dramaAdapter.setOnItemClickListener {
            setSearchType("短剧")
            performSearch(it.title)
        }
    }

    private fun loadData() {
        loadingStateHelper.showLoading()
        lifecycleScope.launch {
            try {
                // Both fetches run in one coroutine. If either throws, the whole home content
                // shows the error state.
                updateMainContent(fetchHotSearchItems(), fetchDramaItems())
            } catch (e: Exception) {
                Log.e("MainActivity", "加载首页数据失败", e)
                showMainError()
            }
        }
        // 排行榜标签（0 表示全部榜单）
        RetrofitManager.create(RetrofitApiService::class.java).getTopRankingData(0)
            .enqueue(object : Callback<BaseResponse<TopRankingModel>> {
                override fun onResponse(call: Call<BaseResponse<TopRankingModel>>, response: Response<BaseResponse<TopRankingModel>>) {
                    // A missing body or data leaves only the two fixed pages.
                    val ranking = response.body()?.data?.ranking ?: return
                    rankings.addAll(ranking)
                    pageTitles.addAll(ranking.map { it.name })
                    // Inserted at index 2, right after the fixed 热搜 and 短剧 pages.
                    binding.viewPager.adapter?.notifyItemRangeInserted(2, ranking.size)
                }

                override fun onFailure(call: Call<BaseResponse<TopRankingModel>>, t: Throwable) {
                    Log.e("MainActivity", "加载排行榜失败", t)
                }
            })
    }

    private fun initSearch() {
        // The suggestions panel lives inside the expanded layout and starts hidden. collapseSearch
        // hides it again.
        suggestionsBinding = LayoutSearchSuggestionsBinding.inflate(layoutInflater, binding.expandedSearchLayout, true)
        suggestionsBinding.root.visibility = View.GONE
        binding.inputIncognitoButton.isSelected = isIncognito

        // 首页搜索框只作入口：点击后展开搜索框，在展开的输入框中输入并以键盘的搜索键提交
        binding.searchInput.isFocusable = false
        binding.searchInput.setOnClickListener { expandSearch() }
        binding.searchButton.setOnClickListener { expandSearch() }
        binding.expandedSearchInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(v.text.toString())
                true
            } else {
                false
            }
        }
        binding.backButton.setOnClickListener { collapseSearch() }
        binding.typeSelector.setOnClickListener {
            setSearchType(if (currentSearchType == "影视") "短剧" else "影视")
        }
        binding.inputIncognitoButton.setOnClickListener {
            isIncognito = !isIncognito
            it.isSelected = isIncognito
        }
        // 快捷输入
        listOf(binding.wwwHint, binding.httpsHint, binding.comHint).forEach { hint ->
            hint.setOnClickListener {
                // selectionStart is -1 when there is no cursor. Coercing it to 0 inserts at the
                // start instead of throwing.
                binding.expandedSearchInput.text.insert(binding.expandedSearchInput.selectionStart.coerceAtLeast(0), hint.text)
            }
        }
        suggestionsBinding.clearHistoryButton.setOnClickListener {
            searchHistoryManager.clearHistory()
            showSearchSuggestions()
        }
        suggestionsBinding.refreshButton.setOnClickListener { showSearchSuggestions() }
    }

    private fun expandSearch() {
        // Already expanded: returning here avoids restarting the slide-in animation.
        if (binding.expandedSearchLayout.visibility == View.VISIBLE) return
        binding.normalSearchLayout.visibility = View.GONE
        binding.backButton.visibility = View.VISIBLE
        binding.expandedSearchLayout.visibility = View.VISIBLE
        binding.expandedSearchInput.requestFocus()
        val targetY = 0f
        // Slides the expanded bar from the collapsed bar's height up to 0 over 200 ms.
        val animator = ObjectAnimator.ofFloat(
            binding.expandedSearchLayout, "translationY",
            binding.normalSearchLayout.height.toFloat(), targetY
        ).setDuration(200)
        animator.addListener(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SearchAnimationListener(this, targetY)
            } else {
                LegacySearchAnimationListener(this, targetY)
            }
        )
        animator.start()
    }

    private fun collapseSearch() {
        binding.expandedSearchLayout.visibility = View.GONE
        suggestionsBinding.root.visibility = View.GONE
        binding.backButton.visibility = View.GONE
        binding.normalSearchLayout.visibility = View.VISIBLE
    }

    /**
     * 联想区：搜索历史（无痕时不记录）和首页配置的热门搜索词；"关键词,补充" 形式的词显示逗号前部分，按整句搜索
     */
    fun showSearchSuggestions() {
        suggestionsBinding.root.visibility = View.VISIBLE
        val history = searchHistoryManager.getHistory()
        suggestionsBinding.noHistoryText.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        // Chips are rebuilt on every call, so refresh and clear never stack duplicates.
        suggestionsBinding.historyChipGroup.removeAllViews()
        history.forEach { record ->
            suggestionsBinding.historyChipGroup.addView(Chip(this).apply {
                text = record.raw
                setOnClickListener { performSearch(record.final, isFromHistory = true) }
            })
        }
        lifecycleScope.launch {
            val words = configManager.getSuggestionHotSearch()
            // Cleared only after the words have loaded, so the old chips stay visible until
            // replaced.
            suggestionsBinding.hotSearchChipGroup.removeAllViews()
            words.forEach { word ->
                suggestionsBinding.hotSearchChipGroup.addView(Chip(this@MainActivity).apply {
                    text = word.substringBefore(",")
                    // For "剧名,第二季" the chip shows "剧名" and searches "剧名 第二季" with hasFullContent
                    // true. A word without a comma searches as-is.
                    setOnClickListener { performSearch(word.replace(",", " "), hasFullContent = word.contains(",")) }
                })
            }
        }
    }

    fun setSearchType(type: String) {
        currentSearchType = type
        binding.selectedType.text = type
    }

    /**
     * 搜索分发：口令词匹配到的链接、网址、视频链接、本地文件或关键词，交给 launchSearchResult
     */
    fun performSearch(keyword: String, isFromHistory: Boolean = false, hasFullContent: Boolean = false) {
        val input = keyword.trim()
        if (input.isEmpty()) return
        // Token matching runs on the calling thread before the coroutine starts.
        val (isUrlFromMatch, matchedUrl) = VersionCheckService.getInstance(this).matchTokenWord(input)
        lifecycleScope.launch {
            launchSearchResult(input, isUrlFromMatch, matchedUrl, isFromHistory, hasFullContent)
            // The search bar collapses only after launchSearchResult finishes.
            collapseSearch()
        }
    }

    fun startToHotSearchActivity(rankingId: Int) {
        hotSearchLauncher.launch(Intent(this, HotSearchActivity::class.java).apply {
            putExtra("rankingId", rankingId)
            putExtra("key_page_source", "homepage")
        })
    }

    private fun initBottomNavigation() {
        binding.bottomNavigation.navHome.isSelected = true
        binding.bottomNavigation.navHome.setOnClickListener {
            collapseSearch()
            binding.viewPager.currentItem = 0
        }
        binding.bottomNavigation.navWindow.setOnClickListener {
            UmengManger.clickEvent(this, "window", mPageId)
            createWindowSnapshot()
        }
        binding.bottomNavigation.navProfile.setOnClickListener {
            UmengManger.clickEvent(this, "personal", mPageId)
            startActivity(Intent(this, ProfileActivity::class.java).apply {
                putExtra("key_page_source", "homepage")
            })
            overridePendingTransition(0, 0)
        }
    }

    /**
     * 首页截图作为 HOMEPAGE 标签交给 TabsActivity（与 WebViewActivity 的窗口快照相同的参数）
     */
    private fun createWindowSnapshot() {
        val content = binding.root
        // Before layout the root has zero size and createBitmap would throw, so the tap is
        // ignored.
        if (content.width <= 0 || content.height <= 0) return
        try {
            val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
            content.draw(Canvas(bitmap))
            val screenshotDir = File(cacheDir, "screenshots").apply { if (!exists()) mkdirs() }
            // The timestamp keeps each snapshot in its own file.
            val screenshotFile = File(screenshotDir, "tab_screenshot_${System.currentTimeMillis()}.png")
            // PNG is lossless, so the quality argument 75 is ignored.
            FileOutputStream(screenshotFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 75, it) }
            bitmap.recycle()
            startActivity(Intent(this, TabsActivity::class.java).apply {
                putExtra("NEW_TAB_URL", "HOMEPAGE")
                putExtra("NEW_TAB_TITLE", "首页")
                putExtra("SCREENSHOT_PATH", screenshotFile.absolutePath)
                putExtra("IS_INCOGNITO", isIncognito)
                putExtra("FROM_WEBVIEW", true)
                putExtra("key_page_source", "homepage")
            })
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            Log.e("WindowDebug", "创建位图失败", e)
        }
    }

    /**
     * 首页的热搜 / 短剧列表页，列表适配器由 MainActivity 持有并填充
     */
    class HomeListFragment : Fragment() {
        companion object {
            fun newInstance(isDrama: Boolean) = HomeListFragment().apply {
                arguments = Bundle().apply { putBoolean("isDrama", isDrama) }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The adapters live in the activity, so data loaded there reaches pages that
            // FragmentStateAdapter recreates. This cast requires MainActivity as host.
            val activity = requireActivity() as MainActivity
            val recyclerView = if (requireArguments().getBoolean("isDrama")) {
                FragmentDramaBinding.inflate(inflater, container, false).dramaRecyclerView.apply { adapter = activity.dramaAdapter }
            } else {
                FragmentHotSearchBinding.inflate(inflater, container, false).hotSearchRecyclerView.apply { adapter = activity.hotSearchAdapter }
            }
            recyclerView.layoutManager = LinearLayoutManager(inflater.context)
            return recyclerView
        }
    }
}
