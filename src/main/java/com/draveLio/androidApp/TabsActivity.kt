/*
 * Shows saved tab cards in a two-column grid, split into a normal list and an incognito list.
 * isIncognito decides which list getCurrentTabs returns, and every add, delete, clear and drag
 * acts on that list. Tabs are read from and written to TabsManager. A new card arrives as
 * NEW_TAB_URL, NEW_TAB_TITLE and SCREENSHOT_PATH extras in onCreate or onNewIntent; its screenshot
 * is decoded, scaled to at most 500 pixels a side, then deleted from disk. The mode is written to
 * the "app_settings" preferences on every switch, and opening a tab removes it, starts the page
 * and finishes this screen.
 */
package com.draveLio.androidApp

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.adapter.TabsAdapter
import com.draveLio.androidApp.model.TabData
import com.draveLio.androidApp.umeng.UmengManger
import java.io.File

/**
 * @description: 标签页管理页面
 */
class TabsActivity:MobClickAgentBaseActivity() {
    /**
     * Selects which of the two lists is shown and edited. Each switch method also writes it to
     * preferences, so the stored value follows every change made through them.
     */
    private var isIncognito = false
    private lateinit var btnNormal: TextView
    private lateinit var btnIncognito: TextView
    private lateinit var incognitoTips: View
    private lateinit var btnClear: TextView
    private lateinit var tabsAdapter: TabsAdapter
    private val normalTabs = mutableListOf<TabData>()  // 普通模式标签列表
    private val incognitoTabs = mutableListOf<TabData>()  // 无痕模式标签列表
    /**
     * Set true only in onNewIntent, after a card from a new intent has been added.
     */
    private var hasWindows = false  // 记录是否有窗口被创建
    /**
     * The first tap on the clear button sets this and relabels the button; a second tap while it
     * is set clears the list. Mode switches, deletions and onResume reset it.
     */
    private var isClearAllMode = false  // 记录是否处于"全部清除"模式
    private var lastOpenedTabId: Long = -1  // 记录最近打开过的标签页ID
    private lateinit var tabsRecyclerView: RecyclerView
    private lateinit var emptyText: TextView  // 空视图引用

    // 获取当前正在使用的标签列表
    private fun getCurrentTabs(): MutableList<TabData> {
        return if (isIncognito) incognitoTabs else normalTabs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)

        // initViews must run first: it binds the lateinit views and the adapter that the toggle,
        // the bottom bar and the mode-switch calls use. It also already applies the intent mode
        // and loads the tabs once.
        initViews()
        setupModeToggle()
        setupBottomBar()
        
        // 先加载持久化的无痕状态
        loadIncognitoState()
        
        // 再检查Intent传入的无痕状态
        val intentIsIncognito = intent.getBooleanExtra("IS_INCOGNITO", isIncognito)
        
        // 如果Intent传入的状态与持久化的状态不同，以Intent为准
        if (isIncognito != intentIsIncognito) {
            // initViews has already switched modes and saved the result, so the stored value
            // normally equals the intent value here. When the extra is missing, its default is the
            // stored value, so nothing changes.
            isIncognito = intentIsIncognito
            saveIncognitoState()  // 更新持久化存储
        }
        
        // 加载保存的标签页
        loadSavedTabs()
        // Runs after the reload, so the incoming card is added on top of the stored list and is
        // not wiped by the clear at the start of loadSavedTabs.
        checkForNewTab()
    }

    /**
     * Writes with apply(), so the write is asynchronous. loadIncognitoState reads the same key and
     * falls back to false when it was never written.
     */
    private fun saveIncognitoState() {
        getSharedPreferences("app_settings", MODE_PRIVATE)
            .edit()
            .putBoolean("is_incognito", isIncognito)
            .apply()
        Log.d("IncognitoMode", "保存无痕模式状态: $isIncognito")
    }
    private fun loadIncognitoState() {
        isIncognito = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("is_incognito", false)
        Log.d("IncognitoMode", "加载无痕模式状态: $isIncognito")
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the held intent makes later reads, such as the back button's FROM_WEBVIEW
        // check, see the newest extras.
        setIntent(intent)

        intent?.let {
            val newTabUrl = it.getStringExtra("NEW_TAB_URL")
            val newTabTitle = it.getStringExtra("NEW_TAB_TITLE")
            val screenshotPath = it.getStringExtra("SCREENSHOT_PATH")
            val isNewTabIncognito = it.getBooleanExtra("IS_INCOGNITO", false)

            Log.d("WindowDebug", "onNewIntent - 检查新窗口 - URL: $newTabUrl")
            Log.d("WindowDebug", "onNewIntent - 检查新窗口 - Title: $newTabTitle")
            Log.d("WindowDebug", "onNewIntent - 检查新窗口 - Screenshot Path: $screenshotPath")

            // All three extras must be non-empty. Otherwise the intent only replaces the stored
            // one and no card is added.
            if (!newTabUrl.isNullOrEmpty() && !newTabTitle.isNullOrEmpty() && !screenshotPath.isNullOrEmpty()) {
                try {
                    val screenshotFile = File(screenshotPath)
                    val loadedBitmap = BitmapFactory.decodeFile(screenshotFile.absolutePath)
                    // If decoding yields null, nothing is added and the screenshot file stays on
                    // disk.
                    if (loadedBitmap != null) {
                        // compressBitmap returns the same instance when no scaling is needed, so
                        // the original is recycled only when the identity differs.
                        val compressedBitmap = compressBitmap(loadedBitmap)
                        Log.d("WindowDebug", "onNewIntent - 成功加载截图")

                        // 先切换到正确的模式
                        if (isNewTabIncognito) {
                            // The mode follows IS_INCOGNITO, defaulting to normal when absent. It
                            // is switched before addTab because addTab inserts into whichever list
                            // getCurrentTabs returns and stamps that mode on the new tab.
                            switchToIncognitoMode()
                        } else {
                            switchToNormalMode()
                        }

                        // 然后添加到对应的标签列表
                        addTab(newTabUrl, newTabTitle, compressedBitmap)

                        // 清理资源
                        if (compressedBitmap !== loadedBitmap) loadedBitmap.recycle()
                        hasWindows = true
                        updateClearButton()
                        // The file is deleted only after the card has been added; a null decode or
                        // an exception leaves it in place.
                        screenshotFile.delete()
                    }
                } catch (e: Exception) {
                    Log.e("WindowDebug", "onNewIntent - 加载截图失败: ${e.message}")
                }
            }
        }
    }

    private fun initViews() {
        btnNormal = findViewById(R.id.btnNormal)
        btnIncognito = findViewById(R.id.btnIncognito)
        incognitoTips = findViewById(R.id.incognitoTips)
        btnClear = findViewById(R.id.btnClear)
        tabsRecyclerView = findViewById(R.id.tabsRecyclerView)
        tabsRecyclerView.layoutManager = GridLayoutManager(this, 2)
        tabsRecyclerView.setHasFixedSize(true)
        emptyText = findViewById(R.id.emptyText)  // 初始化空视图

        // 初始化适配器
        tabsAdapter = TabsAdapter(
            context = this,
            onTabClick = { tab -> openTab(tab) },
            onTabDelete = { tab -> deleteTab(tab) }
        )
        // Created before the mode switch below, because switchToNormalMode and
        // switchToIncognitoMode call setTabs on it. Card clicks route to openTab and the delete
        // action to deleteTab.
        tabsRecyclerView.adapter = tabsAdapter

        // 设置初始模式
        isIncognito = intent.getBooleanExtra("IS_INCOGNITO", false)

        Log.d("TabsDebug", "初始化视图 - 无痕模式: $isIncognito")

        // Applying the mode through the switch methods also writes it to preferences.
        if (isIncognito) {
            // 如果是无痕模式，只显示无痕标签
            switchToIncognitoMode()
        } else {
            // 如果是普通模式，显示普通标签
            switchToNormalMode()
        }

        updateViewState()
        setupDragAndDrop()
        // Only logs the mode, visibility, list size and adapter count after each layout pass; it
        // changes no state.
        tabsRecyclerView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val currentTabs = if (isIncognito) incognitoTabs else normalTabs
            Log.d("TabsDebug", "RecyclerView 布局改变:")
            Log.d("TabsDebug", "当前模式: ${if (isIncognito) "无痕" else "常规"}")
            Log.d("TabsDebug", "可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")
            Log.d("TabsDebug", "标签数量: ${currentTabs.size}")
            Log.d("TabsDebug", "适配器项目数: ${tabsAdapter.itemCount}")
        }

        // Tabs are loaded here and again at the end of onCreate. Both loads clear the lists first,
        // so the second load replaces the first instead of duplicating it.
        loadSavedTabs()
    }

    /**
     * Rebuilds both lists from TabsManager, keeping only tabs with a non-null, non-recycled
     * screenshot and a non-empty title. A check that throws drops just that tab. A failure
     * elsewhere leaves both lists empty and refreshes the empty state. On success it ends by
     * re-applying the current mode, so the adapter shows the fresh list.
     */
    private fun loadSavedTabs() {
        try {
            // 加载保存的标签
            val tabsManager = TabsManager(this)
            normalTabs.clear()
            incognitoTabs.clear()

            // 加载普通模式标签
            val savedNormalTabs = tabsManager.getAllTabs(false)
            val validNormalTabs = savedNormalTabs.filter { tab ->
                try {
                    val screenshot = tab.screenshot
                    screenshot != null && !screenshot.isRecycled && tab.title.isNotEmpty()
                } catch (e: Exception) {
                    Log.e("TabsActivity", "检查标签页失败: ${tab.title}", e)
                    false
                }
            }
            normalTabs.addAll(validNormalTabs)
            
            // 加载无痕模式标签
            val savedIncognitoTabs = tabsManager.getAllTabs(true)
            val validIncognitoTabs = savedIncognitoTabs.filter { tab ->
                try {
                    val screenshot = tab.screenshot
                    screenshot != null && !screenshot.isRecycled && tab.title.isNotEmpty()
                } catch (e: Exception) {
                    Log.e("TabsActivity", "检查标签页失败: ${tab.title}", e)
                    false
                }
            }
            incognitoTabs.addAll(validIncognitoTabs)

            Log.d("TabsActivity", "加载有效的常规标签页: ${normalTabs.size}个")
            Log.d("TabsActivity", "加载有效的无痕标签页: ${incognitoTabs.size}个")

            // 根据当前模式显示对应的标签
            if (isIncognito) {
                switchToIncognitoMode()
            } else {
                switchToNormalMode()
            }

        } catch (e: Exception) {
            Log.e("TabsActivity", "加载保存的标签页失败", e)
            normalTabs.clear()
            incognitoTabs.clear()
            updateViewState()
        }
    }

    /**
     * Visibility follows the current mode's list: the incognito hint shows only for an empty
     * incognito list, the empty text only for an empty normal list, and the grid only when the
     * list has items. The list is picked when this is called, so the posted block reads that list
     * even if the mode changes before it runs.
     */
    private fun updateViewState() {
        val currentTabs = if (isIncognito) incognitoTabs else normalTabs
        
        // 更新无痕模式提示
        incognitoTips.visibility = 
            if (isIncognito && currentTabs.isEmpty()) View.VISIBLE else View.GONE
        
        // 检查并更新RecyclerView显示
        tabsRecyclerView.post {
            val isEmpty = currentTabs.isEmpty()
            if (isEmpty) {
                tabsRecyclerView.visibility = View.GONE
                emptyText.visibility = if (!isIncognito) View.VISIBLE else View.GONE
            } else {
                tabsRecyclerView.visibility = View.VISIBLE
                emptyText.visibility = View.GONE
                tabsAdapter.setTabs(currentTabs)
            }
            
            Log.d("TabsDebug", "更新视图状态:")
            Log.d("TabsDebug", "当前模式: ${if (isIncognito) "无痕" else "常规"}")
            Log.d("TabsDebug", "标签数量: ${currentTabs.size}")
            Log.d("TabsDebug", "RecyclerView可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")
        }
        
        updateClearButton()
    }

    private fun setupDragAndDrop() {
        // Drag is started by long press and allowed in all four directions. The swipe directions
        // are 0, so onSwiped is never reached.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPos = viewHolder.adapterPosition
                val toPos = target.adapterPosition

                val currentTabs = if (isIncognito) incognitoTabs else normalTabs

                // Both positions must fall inside the current list. The move is
                // remove-then-insert: for [A, B, C] moving 0 to 2, removeAt(0) leaves [B, C] and
                // add(2, A) gives [B, C, A]. Only the list and the adapter change here.
                if (fromPos < currentTabs.size && toPos < currentTabs.size) {
                    // 更新数据列表
                    currentTabs.add(toPos, currentTabs.removeAt(fromPos))
                    tabsAdapter.notifyItemMoved(fromPos, toPos)
                    Log.d("TabsDebug", "移动标签 - 从 $fromPos 到 $toPos")
                    Log.d("TabsDebug", "当前标签数: ${currentTabs.size}")
                    return true
                }

                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不需要处理滑动
            }

            override fun isLongPressDragEnabled(): Boolean = true
        })

        itemTouchHelper.attachToRecyclerView(tabsRecyclerView)
    }

    private fun setupModeToggle() {
        btnNormal.setOnClickListener {
            switchToNormalMode()
        }

        btnIncognito.setOnClickListener {
            switchToIncognitoMode()
        }
    }

    private fun setupBottomBar() {
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            // With FROM_WEBVIEW set and tabs present, back reopens index 0, which is the newest
            // tab because addTab inserts at the front. openTab then removes that tab and finishes.
            // Otherwise the click is reported and the screen closes.
            if (intent.getBooleanExtra(EXTRA_FROM_WEBVIEW, false) && getCurrentTabs().isNotEmpty()) {
                openTab(getCurrentTabs()[0])  // 默认打开第一个标签
            } else {
                UmengManger.clickEvent(this,"back",mPageId)
                finish()
            }
        }

        findViewById<ImageButton>(R.id.btnAddTab).setOnClickListener {
            createNewTab()
        }

        // Clearing takes two taps: the first only arms the button and changes its label, the
        // second deletes every tab of the current mode. Taps on an empty list do nothing.
        btnClear.setOnClickListener {
            if (getCurrentTabs().isNotEmpty()) {
                if (!isClearAllMode) {
                    isClearAllMode = true
                    btnClear.text = "全部清除"
                } else {
                    clearAllTabs()
                    isClearAllMode = false
                    btnClear.text = "清除"
                }
            }
        }
    }

    /**
     * Turns incognito off, persists it, cancels any armed clear, restyles the toggle and rebinds
     * the adapter to normalTabs. The posted block does a full rebind once queued work has run.
     * updateEmptyView and updateViewState then set the grid, empty text and hint visibility from
     * the normal list.
     */
    private fun switchToNormalMode() {
        isIncognito = false
        saveIncognitoState()  // 保存状态
        resetClearButton()
        
        // 1. 更新UI状态
        incognitoTips.visibility = View.GONE
        btnNormal.apply {
            setBackgroundResource(R.drawable.bg_toggle_selected)
            setTextColor(getColor(R.color.toggle_text_selected))
        }
        btnIncognito.apply {
            setBackgroundResource(R.drawable.bg_toggle_normal)
            setTextColor(getColor(R.color.toggle_text_normal))
        }

        // 2. 直接设置数据并强制刷新
        tabsAdapter.setTabs(normalTabs)
        Log.d("TabsDebug", "切换到常规模式")
        Log.d("TabsDebug", "常规标签数量: ${normalTabs.size}")
        Log.d("TabsDebug", "RecyclerView 可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")

        tabsRecyclerView.post {
            // 强制完全重新绑定
            tabsAdapter.notifyDataSetChanged()

            // 根据标签数量设置 RecyclerView 可见性
            tabsRecyclerView.visibility = if (normalTabs.isNotEmpty()) View.VISIBLE else View.GONE

            Log.d("TabsDebug", "切换到常规模式后:")
            Log.d("TabsDebug", "常规标签数量: ${normalTabs.size}")
            Log.d("TabsDebug", "RecyclerView 可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")
            Log.d("TabsDebug", "适配器项目数: ${tabsAdapter.itemCount}")
        }

        // 3. 更新相关组件
        updateEmptyView()
        updateClearButton()

        // 4. 确保模式状态一致
        tabsAdapter.setTabs(normalTabs)

        // 5. 强制更新视图状态
        updateViewState()
    }

    /**
     * Mirrors switchToNormalMode for incognitoTabs. The hint is shown first, then hidden again by
     * updateEmptyView when the incognito list has items.
     */
    private fun switchToIncognitoMode() {
        isIncognito = true
        saveIncognitoState()  // 保存状态
        resetClearButton()
        
        // 1. 更新UI状态
        incognitoTips.visibility = View.VISIBLE
        btnNormal.apply {
            setBackgroundResource(R.drawable.bg_toggle_normal)
            setTextColor(getColor(R.color.toggle_text_normal))
        }
        btnIncognito.apply {
            setBackgroundResource(R.drawable.bg_toggle_selected)
            setTextColor(getColor(R.color.toggle_text_selected))
        }

        // 2. 直接设置数据并强制刷新
        tabsAdapter.setTabs(incognitoTabs)
        Log.d("TabsDebug", "切换到无痕模式")
        Log.d("TabsDebug", "无痕标签数量: ${incognitoTabs.size}")
        Log.d("TabsDebug", "RecyclerView 可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")

        tabsRecyclerView.post {
            // 强制完全重新绑定
            tabsAdapter.notifyDataSetChanged()

            // 根据标签数量设置 RecyclerView 可见性
            tabsRecyclerView.visibility = if (incognitoTabs.isNotEmpty()) View.VISIBLE else View.GONE

            Log.d("TabsDebug", "切换到无痕模式后:")
            Log.d("TabsDebug", "无痕标签数量: ${incognitoTabs.size}")
            Log.d("TabsDebug", "RecyclerView 可见性: ${tabsRecyclerView.visibility == View.VISIBLE}")
            Log.d("TabsDebug", "适配器项目数: ${tabsAdapter.itemCount}")
        }

        // 3. 更新相关组件
        updateEmptyView()
        updateClearButton()

        // 4. 确保模式状态一致
        tabsAdapter.setTabs(incognitoTabs)
        updateViewState()
    }

    private fun createNewTab() {
        // Starts MainActivity in the current mode with the "multipage" source. Unlike openTab, it
        // leaves this screen running and removes no tab.
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("IS_INCOGNITO", isIncognito)
            putExtra("key_page_source", "multipage")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 直接启动，不使用位置参数
        startActivity(intent)

        // 使用overridePendingTransition设置过渡动画
        overridePendingTransition(0, 0)

        // 使用自定义动画
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
    }


    /**
     * Opening consumes the tab: it is removed from the list and from storage before the page
     * starts, and this screen finishes afterwards. The url "HOMEPAGE" marks a home tab that opens
     * MainActivity; any other url is passed to WebViewActivity as URL. Both intents carry the
     * current mode.
     */
    private fun openTab(tab: TabData) {
        val currentTabs = getCurrentTabs()
        currentTabs.remove(tab)
        TabsManager(this).deleteTab(tab.id)
        // 首页标签打开 MainActivity，其余标签打开 WebViewActivity
        val intent = if (tab.url == "HOMEPAGE") {
            Intent(this, MainActivity::class.java).apply {
                putExtra("IS_INCOGNITO", isIncognito)
                putExtra("key_page_source", "multipage")
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        } else {
            Intent(this, WebViewActivity::class.java).apply {
                putExtra("URL", tab.url)
                putExtra("IS_INCOGNITO", isIncognito)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        // 使用原生的放大动画
        val clickedView = tabsAdapter.lastClickedView
        // The scale-up animation grows from the clicked card's bounds, from (0, 0) to its full
        // width and height. Without a recorded view, the page starts with the default transition.
        if (clickedView != null) {
            val options = ActivityOptions.makeScaleUpAnimation(
                clickedView,
                0, 0,
                clickedView.width,
                clickedView.height
            )
            startActivity(intent, options.toBundle())
            
            // 取消默认切换动画
            overridePendingTransition(0, 0)
        } else {
            startActivity(intent)
        }

        finish()
    }

    private fun saveTabState(tab: TabData) {

        TabsManager(this).apply {
            saveTab(tab)
        }
    }

    /**
     * Handles new-card extras present at creation. Unlike onNewIntent, it does not switch modes,
     * so the card joins the mode already chosen in onCreate.
     */
    private fun checkForNewTab() {
        // 检查是否有新的标签页数据
        val newTabUrl = intent.getStringExtra("NEW_TAB_URL")
        val newTabTitle = intent.getStringExtra("NEW_TAB_TITLE")
        val screenshotPath = intent.getStringExtra("SCREENSHOT_PATH")

        if (!newTabUrl.isNullOrEmpty() && !newTabTitle.isNullOrEmpty() && !screenshotPath.isNullOrEmpty()) {
            try {
                val screenshotFile = File(screenshotPath)
                val loadedBitmap = BitmapFactory.decodeFile(screenshotFile.absolutePath)
                if (loadedBitmap != null) {
                    val compressedBitmap = compressBitmap(loadedBitmap)
                    addTab(newTabUrl, newTabTitle, compressedBitmap)
                    if (compressedBitmap !== loadedBitmap) loadedBitmap.recycle()
                    screenshotFile.delete()
                }
            } catch (e: Exception) {
                Log.e("TabsDebug", "添加新窗口失败", e)
            }
        }
    }

    // 删除标签
    private fun deleteTab(tab: TabData) {
        // 删除标签
        TabsManager(this).deleteTab(tab.id)
        // The tab is removed from storage first, then from the list by equality. Only the list of
        // the mode on screen is searched.
        getCurrentTabs().remove(tab)
        
        // 更新适配器数据
        tabsAdapter.setTabs(getCurrentTabs())
        
        // 重置清除按钮状态
        resetClearButton()
        
        // 更新空状态
        updateEmptyView()
        
        // 更新清除按钮状态
        updateClearButton()
    }

    // 更新空视图
    private fun updateEmptyView() {
        val emptyText = findViewById<TextView>(R.id.emptyText)
        val currentTabs = if (isIncognito) incognitoTabs else normalTabs
        
        Log.d("TabsDebug", "更新空视图")
        Log.d("TabsDebug", "当前模式: ${if (isIncognito) "无痕" else "常规"}")
        Log.d("TabsDebug", "当前标签数: ${currentTabs.size}")
        
        // An empty normal list shows the empty text and an empty incognito list shows the hint.
        // With items, both are hidden and the grid gets a posted full rebind.
        if (currentTabs.isEmpty()) {
            emptyText.visibility = if (!isIncognito) View.VISIBLE else View.GONE
            tabsRecyclerView.visibility = View.GONE
            incognitoTips.visibility = if (isIncognito) View.VISIBLE else View.GONE
            Log.d("TabsDebug", "显示空视图")
        } else {
            emptyText.visibility = View.GONE
            incognitoTips.visibility = View.GONE
            tabsRecyclerView.visibility = View.VISIBLE
            
            // 强制重新绑定数据
            tabsRecyclerView.post {
                tabsAdapter.notifyDataSetChanged()
                Log.d("TabsDebug", "刷新标签列表")
            }
        }
    }

    // 清除当前模式的全部标签
    private fun clearAllTabs() {
        // Each tab of the current mode is deleted from storage by id before the list is cleared.
        // The other mode's tabs are untouched.
        if (getCurrentTabs().isNotEmpty()) {
            // 删除所有当前模式的标签
            val tabsManager = TabsManager(this)
            getCurrentTabs().forEach { tab ->
                tabsManager.deleteTab(tab.id)
            }
            getCurrentTabs().clear()
            tabsAdapter.setTabs(getCurrentTabs())
            updateViewState()
        }
    }

    // 重置清除按钮状态
    private fun resetClearButton() {
        isClearAllMode = false
        btnClear.text = "清除"
    }

    override fun onResume() {
        // Any armed clear is cancelled whenever the screen returns to the foreground, so an
        // earlier first tap cannot lead to clearing.
        super.onResume()
        // 重置清除按钮状态
        resetClearButton()
    }

    // 添加标签页
    private fun addTab(url: String, title: String, screenshot: Bitmap) {
        // 限制每种模式最多20个标签
        if (getCurrentTabs().size >= 20) {
            // Caps each mode at 20 tabs. The newest tab sits at index 0, so the last index holds
            // the oldest, which is removed from the list and from storage. With 20 tabs the list
            // drops to 19, and the insert below brings it back to 20.
            TabsManager(this).deleteTab(getCurrentTabs().removeAt(getCurrentTabs().lastIndex).id)
        }

        // The id is the current time in milliseconds, and the mode flag comes from the current
        // mode. Callers must therefore switch modes before adding.
        val newTab = TabData.create(
            id = System.currentTimeMillis(),
            title = title,
            url = url,
            screenshot = screenshot,
            isIncognito = isIncognito  // 无痕模式标记
        )

        // Inserting at the front keeps the newest tab first, which the back button and the cap
        // above both depend on.
        getCurrentTabs().add(0, newTab)

        // 保存标签
        TabsManager(this).saveTab(newTab)

        // 更新UI
        tabsAdapter.setTabs(getCurrentTabs())  // 直接设置数据
        updateViewState()
    }

    private fun updateClearButton() {
        // With tabs, the button is enabled at full opacity with black text; with none, it is
        // disabled at half opacity with dimmed text.
        btnClear.isEnabled = getCurrentTabs().isNotEmpty()
        btnClear.alpha = if (getCurrentTabs().isNotEmpty()) 1.0f else 0.5f
        btnClear.setTextColor(if (getCurrentTabs().isNotEmpty()) Color.BLACK else Color.parseColor("#80000000"))
    }

    // 压缩图片
    private fun compressBitmap(bitmap: Bitmap): Bitmap {
        val maxSize = 500f  // 设置较小的最大尺寸
        // The smaller ratio is used so both sides fit within 500: a 1080×2400 screenshot gives
        // min(0.463, 0.208) = 0.208 and becomes 225×500.
        val scale = minOf(maxSize / bitmap.width, maxSize / bitmap.height)

        // When both sides are already at most 500 the scale is at least 1, and the same bitmap is
        // returned rather than a scaled one.
        return if (scale < 1) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                true
            )
        } else {
            bitmap
        }
    }

    /**
     * The id reported for this screen; it is the same string this screen passes as key_page_source
     * when it starts MainActivity.
     */
    override fun registerPageId()= "multipage"

    companion object {
        /**
         * Boolean extra read by the back button to decide whether to reopen the first tab instead
         * of closing.
         */
        const val EXTRA_FROM_WEBVIEW = "FROM_WEBVIEW"
    }
}
