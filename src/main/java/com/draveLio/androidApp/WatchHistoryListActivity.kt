/*
 * Shows the saved watch history as a vertical list and lets the user open an entry, delete
 * selected entries or clear everything. The history lives as one JSON array of WatchHistoryItem
 * under the "history_items" key of the private "watch_history" preferences. Every method that
 * reads or changes it reloads that array with Gson, edits it, writes it back and then calls
 * loadWatchHistory to refresh the adapter and the empty view. The isDeleteMode flag, the adapter's
 * delete mode and the labels of the edit, select-all and delete buttons are kept in step by hand
 * in each click handler.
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
import com.draveLio.androidApp.adapter.VerticalWatchHistoryAdapter
import com.draveLio.androidApp.model.WatchHistoryItem

class WatchHistoryListActivity : AppCompatActivity() {
    
    /**
     * Bound in initViews, which onCreate calls before anything reads these views.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var btnEdit: TextView
    private lateinit var btnDelete: TextView
    private lateinit var btnClearOrSelectAll: TextView
    /**
     * Switches item clicks between opening playback and doing nothing here, and decides which
     * label and action the clear/select-all button has.
     */
    private var isDeleteMode = false
    
    /**
     * Created on first use, so its callbacks can route clicks and selection-count changes back to
     * this activity.
     */
    private val adapter: VerticalWatchHistoryAdapter by lazy {
        VerticalWatchHistoryAdapter(
            context = this,
            onItemClick = { item -> onItemClick(item) },
            onSelectionChanged = { selectedCount -> updateDeleteButton(selectedCount) }
        )
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_history)

        // 启用沉浸式状态栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_watch_history)

        window.statusBarColor = Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = true

        // 动态设置标题栏的上边距以避免被状态栏遮挡
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.titleBar)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = systemBars.top
            view.layoutParams = params
            // The insets are returned unconsumed, so other views can still receive them.
            insets
        }
        
        initViews()
        loadWatchHistory()
    }
    
    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        emptyView = findViewById(R.id.emptyView)
        btnEdit = findViewById(R.id.btnEdit)
        btnDelete = findViewById(R.id.btnDelete)
        btnClearOrSelectAll = findViewById(R.id.btnClearOrSelectAll)
        
        // 返回按钮
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
            overridePendingTransition(0, 0)
        }
        
        // 编辑按钮 - 切换删除模式
        btnEdit.setOnClickListener {
            // Both the edit and clear/select-all buttons ignore taps when there is nothing to act
            // on, which also keeps delete mode from being entered on an empty list.
            if (adapter.getHistoryItemCount() == 0) {
                Toast.makeText(this, "暂无观看记录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            isDeleteMode = !isDeleteMode
            btnEdit.text = if (isDeleteMode) "完成" else "编辑"
            
            // 更新清空/全选按钮文本
            btnClearOrSelectAll.text = if (isDeleteMode) "全选" else "清空记录"
            
            adapter.setDeleteMode(isDeleteMode)
            // Passing 0 hides the delete button and resets the select-all label for the new mode.
            updateDeleteButton(0)
        }
        
        // 清空/全选按钮
        btnClearOrSelectAll.setOnClickListener {
            if (adapter.getHistoryItemCount() == 0) {
                Toast.makeText(this, "暂无观看记录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Clearing is only reachable outside delete mode, so clearAllHistory never has to
            // reset the delete-mode state.
            if (isDeleteMode) {
                // 全选/取消全选
                adapter.selectAll()
            } else {
                // 清空记录
                showClearConfirmDialog()
            }
        }
        
        // 删除按钮 - 删除选中的记录
        btnDelete.setOnClickListener {
            val selectedItems = adapter.getSelectedItems()
            if (selectedItems.isNotEmpty()) {
                deleteSelectedItems(selectedItems)
            }
        }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
    
    private fun updateDeleteButton(selectedCount: Int) {
        // 更新删除按钮状态
        btnDelete.visibility = if (isDeleteMode && selectedCount > 0) View.VISIBLE else View.GONE
        
        // 更新清空/全选按钮文本
        updateSelectAllButton(selectedCount)
    }
    
    private fun updateSelectAllButton(selectedCount: Int) {
        if (isDeleteMode) {
            // 删除模式下，检查是否全选
            val totalCount = adapter.getHistoryItemCount()
            // For example, with 3 entries, 3 selected gives "取消全选" and 2 selected gives "全选".
            btnClearOrSelectAll.text = if (selectedCount == totalCount) "取消全选" else "全选"
        } else {
            // 非删除模式下，显示清空记录
            btnClearOrSelectAll.text = "清空记录"
        }
    }
    
    /**
     * The stored list is read fresh rather than taken from the adapter, so the deletion applies to
     * what is saved.
     */
    private fun deleteSelectedItems(selectedItems: Set<WatchHistoryItem>) {
        try {
            val sharedPreferences = getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val jsonString = sharedPreferences.getString("history_items", "[]")
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val historyList: MutableList<WatchHistoryItem> = Gson().fromJson(jsonString, type)
            
            // 删除所有选中的项目
            historyList.removeAll { item -> 
                selectedItems.any { it.pageUrl == item.pageUrl }
            }
            
            // 保存更新后的列表
            val editor = sharedPreferences.edit()
            editor.putString("history_items", Gson().toJson(historyList))
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the reload below already sees the new list.
            editor.apply()
            
            // 重新加载列表
            loadWatchHistory()
            
            // 如果删除后列表为空，退出删除模式
            if (historyList.isEmpty()) {
                isDeleteMode = false
                btnEdit.text = "编辑"
                btnClearOrSelectAll.text = "清空记录"
                adapter.setDeleteMode(false)
                updateDeleteButton(0)
            }
            
        } catch (e: Exception) {
            // On a parse or write failure nothing is reloaded, so the list on screen stays as it
            // was.
            Log.e("WatchHistoryList", "删除观看记录失败", e)
        }
    }
    
    private fun showClearConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("确定要清空所有观看记录吗？")
            .setPositiveButton("确定") { _, _ ->
                clearAllHistory()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun clearAllHistory() {
        try {
            val sharedPreferences = getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Writing "[]" rather than removing the key gives the same result on the next load,
            // because a missing key also defaults to "[]".
            editor.putString("history_items", "[]")
            editor.apply()
            
            // 重新加载列表
            loadWatchHistory()
            
        } catch (e: Exception) {
            Log.e("WatchHistoryList", "清空观看记录失败", e)
        }
    }
    
    private fun onItemClick(item: WatchHistoryItem) {
        // Clicks are ignored here while in delete mode.
        if (!isDeleteMode) {
            // 判断是否为本地视频
            val isLocalVideo = item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")
            
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("URL", item.pageUrl)
            intent.putExtra("RECORD_TITLE", item.title)
            // The saved playback position is handed over so playback can resume from it.
            intent.putExtra("PLAY_POSITION", item.playPosition)
            intent.putExtra("FROM_HISTORY", true)
            
            intent.putExtra("key_page_type", "history")
            intent.putExtra("key_page_source", "personal_page")
            
            if (isLocalVideo) {
                intent.putExtra("is_local_video", true)
                intent.putExtra("local_video_title", item.title)
            }
            
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }
    
    /**
     * Also reached from onResume, so on first launch the list is loaded twice, once from onCreate
     * and once from onResume.
     */
    private fun loadWatchHistory() {
        try {
            val sharedPreferences = getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val jsonString = sharedPreferences.getString("history_items", "[]")
            val type = object : TypeToken<List<WatchHistoryItem>>() {}.type
            val historyList: List<WatchHistoryItem> = Gson().fromJson(jsonString, type)
            
            adapter.updateItems(historyList)
            
            // 显示/隐藏空状态
            updateEmptyView(historyList.isEmpty())
            
        } catch (e: Exception) {
            // If the stored JSON cannot be parsed, the error is only logged and the adapter keeps
            // its previous items.
            Log.e("WatchHistoryList", "加载观看记录失败", e)
        }
    }
    
    private fun updateEmptyView(isEmpty: Boolean) {
        // The empty view and the list are always shown opposite each other.
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
    
    private fun deleteHistoryItem(item: WatchHistoryItem) {
        try {
            val sharedPreferences = getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val jsonString = sharedPreferences.getString("history_items", "[]")
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val historyList: MutableList<WatchHistoryItem> = Gson().fromJson(jsonString, type)
            
            // 删除指定项目
            historyList.removeAll { it.pageUrl == item.pageUrl }
            
            // 保存更新后的列表
            val editor = sharedPreferences.edit()
            editor.putString("history_items", Gson().toJson(historyList))
            editor.apply()
            
            // 重新加载列表
            loadWatchHistory()
            
        } catch (e: Exception) {
            Log.e("WatchHistoryList", "删除观看记录失败", e)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 每次回到此界面时重新加载数据
        loadWatchHistory()
    }
}
