/*
 * Lists favorites that are kept as one JSON array under "favorite_items" in the "favorites" shared
 * preferences, and lets the user open an item, delete chosen items or clear them all. Every change
 * writes the whole list back and then calls loadFavorites, which parses the stored JSON again and
 * feeds the adapter and the empty view. isDeleteMode sets the button labels and the adapter's
 * mode, and the adapter reports selection counts back through updateDeleteButton. initViews must
 * run before loadFavorites, because the lateinit views are bound there.
 */
package com.draveLio.androidApp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.draveLio.androidApp.adapter.VerticalFavoriteAdapter
import com.draveLio.androidApp.model.FavoriteItem

class FavoriteListActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var btnEdit: TextView
    private lateinit var btnDelete: TextView
    private lateinit var btnClearOrSelectAll: TextView
    /**
     * True while the user is picking items; only the edit button turns it on, and it is turned off
     * when a deletion leaves nothing.
     */
    private var isDeleteMode = false
    /**
     * Built on first use in initViews; each time the selection changes, its onSelectionChanged
     * callback passes the selected count to updateDeleteButton.
     */
    private val adapter: VerticalFavoriteAdapter by lazy {
        VerticalFavoriteAdapter(
            context = this,
            onItemClick = { favoriteItem ->
                onItemClick(favoriteItem)
            },
            onSelectionChanged = { selectedCount ->
                updateDeleteButton(selectedCount)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_list)
        
        // 内容延伸到状态栏下，状态栏为白色背景并使用深色图标
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        
        // 处理状态栏间距
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.titleBar)) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Because the decor no longer fits system windows, the title bar's top margin is set
            // to the system bar inset so it sits below the status bar; the insets are returned
            // unconsumed.
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = insets.top
            view.layoutParams = layoutParams
            windowInsets
        }

        initViews()
        loadFavorites()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        emptyView = findViewById(R.id.emptyView)
        btnEdit = findViewById(R.id.btnEdit)
        btnDelete = findViewById(R.id.btnDelete)
        btnClearOrSelectAll = findViewById(R.id.btnClearOrSelectAll)

        // 返回按钮点击事件
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnBack.setOnClickListener {
            finish()
            // 取消页面切换动画
            overridePendingTransition(0, 0)
        }

        // 编辑按钮点击事件
        btnEdit.setOnClickListener {
            // With zero items, neither mode changes and only a toast is shown.
            if (adapter.getFavoriteItemCount() == 0) {
                Toast.makeText(this, "暂无收藏记录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            isDeleteMode = !isDeleteMode
            btnEdit.text = if (isDeleteMode) "完成" else "编辑"
            btnClearOrSelectAll.text = if (isDeleteMode) "全选" else "清空记录"
            adapter.setDeleteMode(isDeleteMode)
            // A count of zero hides the delete button and resets the select-all label after each
            // mode switch.
            updateDeleteButton(0)
        }

        // 清空记录 / 全选按钮点击事件
        btnClearOrSelectAll.setOnClickListener {
            if (adapter.getFavoriteItemCount() == 0) {
                Toast.makeText(this, "暂无收藏记录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // In delete mode this button selects everything; otherwise it asks for confirmation
            // before clearing.
            if (isDeleteMode) {
                adapter.selectAll()
            } else {
                showClearConfirmDialog()
            }
        }

        // 删除按钮点击事件
        btnDelete.setOnClickListener {
            // An empty selection does nothing.
            val selectedItems = adapter.getSelectedItems()
            if (selectedItems.isNotEmpty()) {
                deleteSelectedItems(selectedItems)
            }
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@FavoriteListActivity)
            adapter = this@FavoriteListActivity.adapter
        }
    }

    private fun showClearConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("确定要清空所有收藏记录吗？")
            .setPositiveButton("确定") { _, _ ->
                clearAllFavorites()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateDeleteButton(selectedCount: Int) {
        // Shown only in delete mode with at least one pick: 2 selected shows it, 0 hides it.
        btnDelete.visibility = if (isDeleteMode && selectedCount > 0) View.VISIBLE else View.GONE
        updateSelectAllButton(selectedCount)
    }

    private fun updateSelectAllButton(selectedCount: Int) {
        if (isDeleteMode) {
            val totalCount = adapter.getFavoriteItemCount()
            // With 5 items, 5 selected shows "取消全选" and 4 selected shows "全选".
            btnClearOrSelectAll.text = if (selectedCount == totalCount) "取消全选" else "全选"
        } else {
            btnClearOrSelectAll.text = "清空记录"
        }
    }

    private fun deleteSelectedItems(selectedItems: Set<FavoriteItem>) {
        try {
            val prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE)
            val gson = Gson()
            // Reads the stored list rather than the adapter's copy; a missing key falls back to
            // "[]", which parses to an empty list.
            val currentItems: MutableList<FavoriteItem> = gson.fromJson(
                prefs.getString("favorite_items", "[]"),
                object : TypeToken<MutableList<FavoriteItem>>() {}.type
            )

            // Items are matched by pageUrl, so every stored entry that shares a URL with a
            // selected item is removed, duplicates included.
            currentItems.removeAll { item -> selectedItems.any { it.pageUrl == item.pageUrl } }

            prefs.edit().apply {
                putString("favorite_items", gson.toJson(currentItems))
                // apply() updates the in-memory preferences at once, so the loadFavorites call
                // below already sees the new list.
                apply()
            }

            loadFavorites()

            // Once nothing is left, delete mode is ended just as the edit toggle would end it.
            if (currentItems.isEmpty()) {
                isDeleteMode = false
                btnEdit.text = "编辑"
                btnClearOrSelectAll.text = "清空记录"
                adapter.setDeleteMode(false)
                updateDeleteButton(0)
            }
        } catch (e: Exception) {
            // A parse or write failure is only logged; the user sees no message.
            Log.e("FavoriteList", "删除收藏记录失败", e)
        }
    }

    private fun clearAllFavorites() {
        try {
            val prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE)
            prefs.edit().apply {
                // Stores the literal "[]" so that later parses give an empty list.
                putString("favorite_items", "[]")
                apply()
            }
            loadFavorites()
        } catch (e: Exception) {
            Log.e("FavoriteList", "清空收藏记录失败", e)
        }
    }

    private fun onItemClick(favoriteItem: FavoriteItem) {
        // While in delete mode, clicks are ignored here.
        if (!isDeleteMode) {
            val isLocalVideo = favoriteItem.pageUrl.startsWith("file://") || favoriteItem.pageUrl.startsWith("/")

            Intent(this, WebViewActivity::class.java).apply {
                putExtra("URL", favoriteItem.pageUrl)
                putExtra("RECORD_TITLE", favoriteItem.title)
                putExtra("PLAY_POSITION", favoriteItem.playPosition)
                putExtra("FROM_FAVORITE", true)
                putExtra("key_page_type", "bookmark")
                putExtra("key_page_source", "personal_page")
                if (isLocalVideo) {
                    putExtra("is_local_video", true)
                    putExtra("local_video_title", favoriteItem.title)
                }
                startActivity(this)
                // 取消页面切换动画
                overridePendingTransition(0, 0)
            }
        }
    }

    private fun loadFavorites() {
        try {
            val prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE)
            val favoritesJson = prefs.getString("favorite_items", "[]")
            val gson = Gson()
            // Stored text that fails to parse or cast throws and is caught below, so the adapter
            // keeps whatever items it showed before.
            val items = gson.fromJson(favoritesJson, object : TypeToken<List<FavoriteItem>>() {}.type) as List<FavoriteItem>

            adapter.updateItems(items)
            updateEmptyView(items.isEmpty())
        } catch (e: Exception) {
            Log.e("FavoriteList", "加载收藏记录失败", e)
        }
    }

    private fun updateEmptyView(isEmpty: Boolean) {
        // The empty view and the list are always shown in opposite states.
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // 重新加载数据
        loadFavorites()
    }
}
