/*
 * Shows the download list grouped by creation day, lets the user pause, resume, retry, play,
 * rename, delete and clear items, and offers a timed speed-up unlocked by a rewarded video. It
 * registers as a DownloadManager listener: list changes rebuild the whole adapter list through
 * loadDownloads, while progress and status callbacks patch single rows and refresh the total
 * speed. Speed-up state lives in the "download_settings" preferences as the "enable_multi_thread"
 * flag plus the "speed_up_end_time" epoch millis, which several methods read and reset. A
 * main-thread countdown refreshes the tip each minute between onResume and onPause.
 */
package com.draveLio.androidApp

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.draveLio.androidApp.adapter.DownloadAdapter
import com.draveLio.androidApp.model.DownloadItem
import com.draveLio.androidApp.model.DownloadStatus
import com.draveLio.androidApp.tt.RewardVideoManager
import com.draveLio.androidApp.util.DownloadManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements DownloadManager.DownloadListener, so the manager calls back into this screen from
 * initDownloadManager until onDestroy removes the listener.
 */
class DownloadManagerActivity : AppCompatActivity(),
    DownloadManager.DownloadListener {

    companion object {
        /**
         * Request code passed to requestPermissions in checkNotificationPermission and matched in
         * onRequestPermissionsResult; results for any other code are ignored there.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
    }

    private lateinit var btnBack: ImageButton
    private lateinit var btnEdit: TextView
    private lateinit var speedText: TextView

    private lateinit var recyclerView: RecyclerView
    private lateinit var bottomBar: View
    private lateinit var normalMode: View
    private lateinit var enterEditMode: View
    private lateinit var emptyView: View
    private lateinit var btnClear: TextView
    private lateinit var btnDelete: TextView
    private lateinit var btnSelectAll: TextView
    private lateinit var storageInfoText: TextView
    private lateinit var tipsText: TextView

    /**
     * Obtained in initDownloadManager; every list read in this class goes through getAllDownloads
     * rather than a cached copy.
     */
    private lateinit var downloadManager: DownloadManager
    private lateinit var adapter: DownloadAdapter

    /**
     * Local copy of the mode last passed to adapter.setEditMode; toggleEditMode is the only place
     * that changes either.
     */
    private var isEditMode = false

    /**
     * Both countdown fields are set together by startSpeedUpCountdown and cleared together by
     * stopSpeedUpCountdown; null means no countdown is scheduled.
     */
    internal var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Kept so onRequestPermissionsResult can dismiss the tip shown alongside the system permission
     * dialog.
     */
    private var notificationPermissionTipWindow: PopupWindow? = null

    // 激励视频管理器，负责激励视频的请求/回调
    private val rewardVideoManager = RewardVideoManager.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_download_manager)
        initViews()
        // Order matters: views must exist before texts and listeners are set, and the manager must
        // be obtained before setupRecyclerView, whose loadDownloads reads it.
        initDownloadManager()
        setupRecyclerView()
        updateStorageInfo()
        updateMultiThreadStatus()
        startSpeedUpCountdown()
        
        // 延迟检查通知权限
        window.decorView.postDelayed({
            // Runs 800 ms after creation; the permission prompt is only offered once there is at
            // least one download, and checkNotificationPermission re-checks that the activity is
            // still alive.
            if (downloadManager.getAllDownloads().isNotEmpty()) {
                checkNotificationPermission()
            }
        }, 800)
    }

    /**
     * Looks up every lateinit view field and wires click handlers; the handlers use
     * downloadManager and adapter, which onCreate sets right after this call, before any click can
     * be delivered.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        btnEdit = findViewById(R.id.btnEdit)
        speedText = findViewById(R.id.speedText)
        tipsText = findViewById(R.id.tipsText)
        recyclerView = findViewById(R.id.recyclerView)
        bottomBar = findViewById(R.id.bottomBar)
        normalMode = findViewById(R.id.normalMode)
        enterEditMode = findViewById(R.id.enterEditMode)
        emptyView = findViewById(R.id.emptyView)
        btnClear = findViewById(R.id.btnClear)
        btnDelete = findViewById(R.id.btnDelete)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        storageInfoText = findViewById(R.id.storageInfoText)

        // 点击提示文字，观看激励视频开启高速下载
        tipsText.setOnClickListener {
            showSpeedUpRewardVideo()
        }

        btnBack.setOnClickListener { onBackPressed() }
        btnEdit.setOnClickListener { toggleEditMode() }

        btnClear.setOnClickListener { handleClear() }
        btnDelete.setOnClickListener { handleDelete() }
        btnSelectAll.setOnClickListener { handleSelectAll() }

        findViewById<View>(R.id.downloadPath).setOnClickListener {
            startActivity(Intent(this, DownloadDirectoryActivity::class.java))
            // Passing 0, 0 turns off the transition animation for the opened screen.
            overridePendingTransition(0, 0)
        }

        findViewById<View>(R.id.downloadSetting).setOnClickListener {
            startActivity(Intent(this, DownloadSettingsActivity::class.java))
            overridePendingTransition(0, 0)
        }
    }

    private fun setupStatusBar() {
        val window = window
        // Or-ing the light-status-bar flag keeps flags already set on the decor view while
        // switching to dark status icons.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun initDownloadManager() {
        downloadManager = DownloadManager.getInstance(this)
        // Registration is undone in onDestroy; until then progress and status callbacks reach this
        // activity.
        downloadManager.addListener(this)
    }

    private fun setupRecyclerView() {
        // The adapter starts outside edit mode, matching isEditMode; row taps go to
        // handleItemClick, action-button taps to handleActionClick, and any selection change
        // re-derives the bottom bar.
        adapter = DownloadAdapter(
            isEditMode = false,
            onItemClick = { item -> handleItemClick(item) },
            onActionClick = { item -> handleActionClick(item) },
            onSelectionChanged = { updateBottomBar() }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        loadDownloads()
    }

    /**
     * Gate for the tip tap: only the stored end time is compared with now, so a still-running
     * speed-up never loads another ad.
     */
    private fun showSpeedUpRewardVideo() {
        val sp = getSharedPreferences("download_settings", MODE_PRIVATE)
        val speedUpEndTime = sp.getLong("speed_up_end_time", 0L)

        if (System.currentTimeMillis() < speedUpEndTime) {
            showToast("高速下载已开启，无需重复观看")
            return
        }
        loadRewardVideo()
    }


    /**
     * Shows a non-cancelable loading dialog that onAdLoaded or onAdLoadFailed dismisses; only
     * onRewardArrived with a valid reward turns on the speed-up, the other callbacks just log or
     * toast.
     */
    private fun loadRewardVideo() {
        // 显示一个简单的 loading
        val progressDialog = ProgressDialog(this).apply {
            setMessage("正在加载广告，请稍等···")
            setCancelable(false)
            show()
        }

        rewardVideoManager.loadAndShow(this, object : RewardVideoManager.RewardVideoCallback {
            override fun onAdLoaded() {
                progressDialog.dismiss()
                Log.d("SpeedUp", "广告加载成功")
            }

            override fun onAdLoadFailed(code: Int, message: String) {
                progressDialog.dismiss()
                showToast("广告加载失败，请稍后重试")
                Log.e("SpeedUp", "广告加载失败:  $code, $message")
            }

            override fun onAdShow() {
                // 广告开始展示
                Log.d("SpeedUp", "广告开始展示")
            }

            // A false isRewardValid leaves the preferences untouched.
            override fun onRewardArrived(isRewardValid: Boolean) {
                if (isRewardValid) {
                    // 奖励有效，启用加速
                    enableSpeedUpFor24Hours()
                } else {
                    showToast("奖励无效，请重试")
                }
            }

            override fun onAdClosed() {
                // 广告关闭
                Log.d("SpeedUp", "广告关闭")
            }

            override fun onVideoSkipped() {
            }

            override fun onVideoError() {
                showToast("视频播放出错，请重试")
            }
        })
    }


    /**
     * Starts a speed-up window ending 2 hours (7,200,000 ms) from now, then pauses and later
     * resumes running downloads after the flag is stored. For example, at now = 1,000,000 the
     * stored end time is 8,200,000.
     */
    internal fun enableSpeedUpFor24Hours() {
        val sp = getSharedPreferences("download_settings", MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        val durationMillis = 2 * 60 * 60 * 1000L  // 2小时
        val targetExpireTime = currentTime + durationMillis

        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // updateMultiThreadStatus just below already sees the new values.
        with(sp.edit()) {
            putBoolean("enable_multi_thread", true)
            putLong("speed_up_end_time", targetExpireTime)
            apply()
        }

        updateMultiThreadStatus()
        // startSpeedUpCountdown stops any earlier countdown first, so calling it here never leaves
        // two runnables posted.
        startSpeedUpCountdown()

        // === 重启所有活跃下载任务 ===
        val activeDownloads = downloadManager.getAllDownloads()
            .filter { it.status == DownloadStatus.DOWNLOADING }

        // activeDownloads is a snapshot taken before pausing; the delayed block reuses its ids but
        // re-reads each item's status from the manager.
        try {
            // === 1. 暂停所有活跃任务 ===
            activeDownloads.forEach { downloadItem ->
                try {
                    // A failing pause is logged and skipped so the remaining tasks are still
                    // paused.
                    downloadManager.pauseDownload(downloadItem.id)
                    Log.d("SpeedUp", "暂停任务: ${downloadItem.title} (${downloadItem.id})")
                } catch (e: Exception) {
                    Log.e("SpeedUp", "暂停任务失败: ${downloadItem.id}", e)
                }
            }

            // === 2. 延迟恢复 ===
            val delayMillis = 2000L
            // After 2000 ms each snapshot item is resumed only if the manager now reports it
            // PAUSED; any other status or an exception counts as a failure.
            recyclerView.postDelayed({
                var successCount = 0
                var failCount = 0

                activeDownloads.forEach { downloadItem ->
                    try {
                        // === 重新获取最新状态 ===
                        val freshItem = downloadManager.getAllDownloads()
                            .firstOrNull { it.id == downloadItem.id }

                        // freshItem is null when the item is gone; null?.status is not PAUSED, so
                        // that case is counted as a failure too.
                        if (freshItem?.status == DownloadStatus.PAUSED) {
                            downloadManager.resumeDownload(downloadItem.id)
                            successCount++
                            Log.d("SpeedUp", "恢复任务: ${downloadItem.title} (${downloadItem.id})")
                        } else {
                            failCount++
                            Log.e("SpeedUp", "任务状态异常: ${downloadItem.id}, 状态=${freshItem?.status}")
                        }
                    } catch (e: Exception) {
                        failCount++
                        Log.e("SpeedUp", "恢复任务失败: ${downloadItem.id}", e)
                    }
                }

                // No failures, including an empty snapshot (0 and 0), gives the success toast; 2
                // resumed and 1 failed gives the partial message; 0 resumed with any failure asks
                // the user to start downloads by hand and reloads the list.
                if (failCount == 0) {
                    showToast("🎉 已切换至高速下载！")
                } else if (successCount > 0) {
                    showToast("部分任务重启成功，请检查失败任务")
                } else {
                    showToast("已享受高速下载，请手动开启下载")
                    loadDownloads()
                }

                Log.d("SpeedUp", "重启完成: 成功=$successCount, 失败=$failCount")
            }, delayMillis)

        } catch (e: Exception) {
            // Reached only for exceptions outside the per-item try blocks, such as from posting
            // the delayed block.
            Log.e("SpeedUp", "重启任务异常", e)
            // 即使异常，也刷新 UI
            loadDownloads()
        }
    }

    // 更新高速下载状态显示
    internal fun updateMultiThreadStatus() {
        // Both keys must agree: the remaining time shows only when the flag is on and the end time
        // is ahead; otherwise the offer text shows, and both keys are reset only if the flag was
        // still on.
        val sp = getSharedPreferences("download_settings", MODE_PRIVATE)
        val enabled = sp.getBoolean("enable_multi_thread", false)
        val endTime = sp.getLong("speed_up_end_time", 0L)

        if (enabled && System.currentTimeMillis() < endTime) {
            val remainingTime = formatRemainingTime(endTime - System.currentTimeMillis())
            tipsText.text = "🚀 高速下载剩余: $remainingTime"
            tipsText.setTextColor(Color.parseColor("#B47400"))
        } else {
            if (enabled) {
                with(sp.edit()) {
                    putBoolean("enable_multi_thread", false)
                    putLong("speed_up_end_time", 0L)
                    apply()
                }
            }
            tipsText.text = "🚀 点击免费开启2小时高速下载"
            tipsText.setTextColor(resources.getColor(R.color.app_blue_color, null))
        }
    }

    // 时间格式化助手
    private fun formatRemainingTime(millis: Long): String {
        // Integer division truncates: 5,400,000 ms gives 1 hour 30 minutes, 90,000 ms gives 0
        // hours and 1 minute (shown as minutes only), and anything under 60,000 ms falls through
        // to the about-to-expire text.
        val hours = millis / (60 * 60 * 1000)
        val minutes = (millis % (60 * 60 * 1000)) / (60 * 1000)
        return when {
            hours > 0 -> "${hours}小时${minutes}分钟"
            minutes > 0 -> "${minutes}分钟"
            else -> "即将到期"
        }
    }

    // 倒计时逻辑
    private fun startSpeedUpCountdown() {
        // Clears any earlier runnable so at most one countdown is posted; returns without
        // scheduling when no window is stored or it has already passed.
        stopSpeedUpCountdown()
        val sp = getSharedPreferences("download_settings", MODE_PRIVATE)
        val endTime = sp.getLong("speed_up_end_time", 0L)
        if (endTime == 0L || System.currentTimeMillis() >= endTime) return

        // A handler on the main looper, so run() and the tip updates happen on the UI thread.
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // endTime is captured when the countdown starts; enableSpeedUpFor24Hours restarts
                // the countdown so a new end time is picked up.
                if (endTime - System.currentTimeMillis() <= 0) {
                    sp.edit().apply {
                        putBoolean("enable_multi_thread", false)
                        putLong("speed_up_end_time", 0L)
                        apply()
                    }
                    updateMultiThreadStatus()
                    stopSpeedUpCountdown()
                } else {
                    updateMultiThreadStatus()
                    // Reposts every 60 s; the tip only shows whole minutes.
                    countdownHandler?.postDelayed(this, 60_000)
                }
            }
        }
        // The first run is posted without delay, so the tip is refreshed right after onResume.
        countdownHandler?.post(countdownRunnable!!)
    }

    internal fun stopSpeedUpCountdown() {
        // Pending runs are removed before the references are dropped; otherwise a posted runnable
        // would keep firing after onPause.
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        countdownRunnable = null
        countdownHandler = null
    }

    /**
     * Full refresh: regroups all downloads, resubmits them to the adapter, recomputes the speed
     * line and swaps between the list and the empty view.
     */
    private fun loadDownloads() {
        val downloads = downloadManager.getAllDownloads()

        val grouped = groupDownloadsByDate(downloads)
        adapter.submitList(grouped)

        updateSpeed()

        if (downloads.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Flattens downloads into a mixed list for the adapter: a String header followed by that day's
     * DownloadItem objects. groupBy keeps the order in which each day first appears in the input,
     * so header order follows the manager's ordering. Days are compared as yyyy-MM-dd strings in
     * the default time zone, and yesterday is now minus 86,400,000 ms.
     */
    private fun groupDownloadsByDate(downloads: List<DownloadItem>): List<Any> {
        val result = mutableListOf<Any>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())
        val yesterday = sdf.format(Date(System.currentTimeMillis() - 86400000))

        val grouped = downloads.groupBy {
            sdf.format(Date(it.createTime))
        }

        grouped.forEach { (date, items) ->
            val title = when (date) {
                today -> "今天"
                yesterday -> "昨天"
                else -> SimpleDateFormat("M月d日", Locale.getDefault())
                    .format(Date(items.first().createTime))
            }

            // Other days get a month-and-day header formatted from the group's first item, which
            // shares the group's day.
            result.add(title)
            result.addAll(items)
        }

        return result
    }

    /* ================= 编辑模式 ================= */

    private fun toggleEditMode() {
        // Entering edit mode is refused on an empty list; leaving it is always allowed.
        if (!isEditMode && downloadManager.getAllDownloads().isEmpty()) {
            showToast("当前无下载任务")
            return
        }

        isEditMode = !isEditMode
        btnEdit.text = if (isEditMode) "完成" else "编辑"

        adapter.setEditMode(isEditMode)

        if (isEditMode) {
            normalMode.visibility = View.GONE
            enterEditMode.visibility = View.VISIBLE
        } else {
            normalMode.visibility = View.VISIBLE
            enterEditMode.visibility = View.GONE
            // Leaving edit mode drops the selection so the next edit session starts empty;
            // updateBottomBar below then reflects the zero count.
            adapter.clearSelection()
        }

        updateBottomBar()
    }

    /* ================= 点击事件 ================= */

    private fun handleItemClick(item: DownloadItem) {
        // Row taps do nothing in edit mode; otherwise the tap acts on the item's current status, a
        // FAILED item being retried through resumeDownload, while statuses such as PENDING are
        // ignored.
        if (isEditMode) return

        when (item.status) {
            DownloadStatus.COMPLETED -> playLocalVideo(item)

            DownloadStatus.DOWNLOADING -> {
                downloadManager.pauseDownload(item.id)
                showToast("已暂停下载")
            }

            DownloadStatus.PAUSED -> {
                downloadManager.resumeDownload(item.id)
                showToast("继续下载")
            }

            DownloadStatus.FAILED -> {
                downloadManager.resumeDownload(item.id)
                showToast("正在重试下载")
            }

            else -> Unit
        }
    }

    /**
     * An HLS item (its URL contains .m3u8, the test DownloadManager and DownloadWorker use) needs
     * both the .m3u8 playlist and a sibling folder named "segments_<id>". Items recorded under a
     * .ts name by older versions map /a/b.ts to /a/b.m3u8; replace() swaps every ".ts" in the
     * path, as the worker does. A plain file (.mp4 etc.) is played as it is.
     */
    private fun playLocalVideo(item: DownloadItem) {
        val filePath = item.filePath
        Log.e("PlayVideo", "============ 播放本地视频 ============")
        Log.e("PlayVideo", "原始路径: $filePath")

        val isHls = item.url.contains(".m3u8", ignoreCase = true)
        // 非 .m3u8 路径时，把 .ts 换成 .m3u8（普通文件保持原路径）
        val m3u8Path = if (isHls && !filePath.endsWith(".m3u8")) filePath.replace(".ts", ".m3u8") else filePath

        // Example: an item with id 7, filePath /a/b.ts and an .m3u8 URL plays only if /a/b.m3u8
        // and /a/segments_7 both exist.
        val file = File(m3u8Path)
        val segmentsDir = File(file.parent, "segments_${item.id}")

        Log.e("PlayVideo", "M3U8 路径: ${file.absolutePath}")
        Log.e("PlayVideo", "M3U8 存在:  ${file.exists()}")
        Log.e("PlayVideo", "分片目录: ${segmentsDir.absolutePath}")
        Log.e("PlayVideo", "分片目录存在: ${segmentsDir.exists()}")

        // For non-HLS items only the file itself is required; segmentsDir is still computed and
        // logged but not checked.
        if (file.exists() && (!isHls || segmentsDir.exists())) {
            Log.e("PlayVideo", "✅ 文件检查通过，使用 M3U8 播放")
            // 跳转到 WebViewActivity 播放
            val intent = Intent(this, WebViewActivity::class.java)
            // The absolute local path goes in the "URL" extra, flagged with is_local_video and
            // titled from the item.
            intent.putExtra("URL", file.absolutePath)  // 直接传本地文件路径
            intent.putExtra("local_video_title", item.title)
            intent.putExtra("is_local_video", true)  // 标记这是本地视频
            startActivity(intent)
            overridePendingTransition(0, 0)
        } else {
            Log.e("PlayVideo", "❌ M3U8 或分片目录不存在")
            // When files are missing the sheet cannot be cancelled; confirming calls
            // clearSingleDownload with the checkbox state as the delete-file flag.
            val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
            val dialogView = layoutInflater.inflate(R.layout.dialog_file_not_found, null)
            dialog.setContentView(dialogView)
            dialog.setCancelable(false) // 禁止点击外部取消

            val cbDeleteFile: CheckBox = dialogView.findViewById(R.id.cbDeleteFile)
            val btnConfirm: View = dialogView.findViewById(R.id.btnConfirm)

            btnConfirm.setOnClickListener {
                val shouldDeleteFile = cbDeleteFile.isChecked
                downloadManager.clearSingleDownload(item.id, shouldDeleteFile)
                dialog.dismiss()
            }

            dialog.show()
        }
    }


    internal fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike handleItemClick this is not blocked in edit mode and shows no toast; COMPLETED items
     * open the options sheet instead of playing.
     */
    private fun handleActionClick(item: DownloadItem) {
        when (item.status) {
            DownloadStatus.COMPLETED -> showMoreOptionsDialog(item)
            DownloadStatus.DOWNLOADING -> downloadManager.pauseDownload(item.id)
            DownloadStatus.PAUSED -> downloadManager.resumeDownload(item.id)
            DownloadStatus.FAILED -> downloadManager.resumeDownload(item.id)
            else -> Unit
        }
    }

    /**
     * Options sheet for a finished item; each button dismisses the sheet before opening the next
     * dialog or screen, so two sheets are not shown together.
     */
    private fun showMoreOptionsDialog(item: DownloadItem) {
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_download_more_options, null)
        dialog.setContentView(dialogView)

        // 设置标题和详细信息
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tvInfo)

        tvTitle.text = item.title
        // The location text is fixed and is not derived from item.filePath.
        tvInfo.text = "${formatFileSize(item.totalSize)}    手机存储/Download/XiaokuaDownloads"

        // 重命名
        val btnRename = dialogView.findViewById<View>(R.id.btnRename)
        btnRename.setOnClickListener {
            dialog.dismiss()
            handleRename(item)
        }

        // 打开文件
        val btnOpenFile = dialogView.findViewById<View>(R.id.btnOpenFile)
        btnOpenFile.setOnClickListener {
            dialog.dismiss()
            playLocalVideo(item)
        }

        // 删除文件
        val btnDeleteFile = dialogView.findViewById<View>(R.id.btnDeleteFile)
        btnDeleteFile.setOnClickListener {
            dialog.dismiss()
            handleDelete(item)
        }

        // 取消
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Binary units with one decimal: 1536 gives 1.5KB, 1,572,864 gives 1.5MB, and values below
     * 1024 print as whole bytes; String.format uses the default locale's decimal separator.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 * 1024 -> String.format("%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> String.format("%.1fMB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.1fKB", bytes / 1024.0)
            else -> "${bytes}B"
        }
    }


    /* ================= 清除 ================= */

    private fun handleClear() {
        // Checks emptiness before building the dialog; the checkbox chooses between deleting files
        // and only clearing the list.
        val all = downloadManager.getAllDownloads()
        if (all.isEmpty()) {
            showToast("当前无下载任务")
            return
        }

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_clear_confirm, null)
        dialog.setContentView(dialogView)

        val cbDeleteSource = dialogView.findViewById<CheckBox>(R.id.cbDeleteSource)

        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            clearAllDownloads(cbDeleteSource.isChecked)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Downloading and pending items are paused first, so they are stopped before their records are
     * removed. Afterwards toggleEditMode flips the mode; if the screen was not in edit mode and
     * the list is already empty, that call only shows the no-task toast.
     */
    private fun clearAllDownloads(deleteFiles: Boolean) {
        val all = downloadManager.getAllDownloads()

        // 先停止所有正在下载/等待的任务
        all.filter { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.PENDING }
            .forEach { downloadManager.pauseDownload(it.id) }

        // deleteDownloads receives the ids from the snapshot taken at the start of this method.
        if (deleteFiles) {
            // 清空列表 + 删除文件
            downloadManager.deleteDownloads(all.map { it.id })
        } else {
            // 仅从列表中移除，不删除文件
            downloadManager.clearDownloadList()
        }

        toggleEditMode()
    }

    /* ================= 重命名 ================= */

    private fun handleRename(item: DownloadItem? = null) {
        // An explicit item wins; otherwise exactly one selected item is required, and zero or
        // several selections return without a dialog.
        val target = item ?: adapter.getSelectedItems().takeIf { it.size == 1 }?.first() ?: return

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
        dialog.setContentView(dialogView)

        val etName = dialogView.findViewById<EditText>(R.id.etFileName)
        etName.setText(target.title)

        // Preselects the base name so typing replaces it and keeps the extension: for "clip.mp4"
        // the dot is at 4, selecting "clip". A leading-dot name like ".cfg" (index 0) or a name
        // without a dot selects everything.
        val dotIndex = target.title.lastIndexOf('.')
        if (dotIndex > 0) etName.setSelection(0, dotIndex)
        else etName.selectAll()

        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // A blank name or one equal to the current title closes the dialog without renaming;
            // the input is trimmed before both checks.
            val newName = etName.text.toString().trim()
            if (newName.isNotEmpty() && newName != target.title) {
                downloadManager.renameDownload(target.id, newName)
                loadDownloads()
                showToast("重命名成功")
            }
            dialog.dismiss()
        }

        dialog.show()

        // The keyboard is requested 200 ms after show so the dialog's window exists and the field
        // already has focus.
        etName.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        etName.postDelayed({
            imm.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    /* ================= 删除 ================= */

    private fun handleDelete(item: DownloadItem? = null) {
        // A single item comes from the options sheet; without one the adapter's selection is used,
        // and an empty selection returns at once.
        val itemsToDelete = item?.let { listOf(it) } ?: adapter.getSelectedItems()

        if (itemsToDelete.isEmpty()) return

        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(dialogView)

        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        // The message carries the count, for example 3 selected items give "删除该3个文件".
        tvMessage.text = "删除该${itemsToDelete.size}个文件"

        val cbDeleteSource = dialogView.findViewById<CheckBox>(R.id.cbDeleteSource)

        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {

            // 删除前先停止正在下载/等待的任务
            val ongoingTasks = itemsToDelete.filter {
                it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.PENDING
            }
            // Downloading and pending tasks are paused before their records go, as in
            // clearAllDownloads.
            ongoingTasks.forEach { downloadManager.pauseDownload(it.id) }

            val deleteFiles = cbDeleteSource.isChecked

            // One item always goes through clearSingleDownload; several use a single
            // deleteDownloads call when files should be deleted, otherwise clearSingleDownload per
            // id with false.
            if (itemsToDelete.size == 1) {
                downloadManager.clearSingleDownload(
                    itemsToDelete.first().id,
                    deleteFiles
                )
            } else {
                if (deleteFiles) {
                    downloadManager.deleteDownloads(itemsToDelete.map { it.id })
                } else {
                    itemsToDelete.forEach {
                        downloadManager.clearSingleDownload(it.id, false)
                    }
                }
            }

            // Only the selection path resets the selection and bottom bar; the options-sheet path
            // leaves any selection alone.
            if (item == null) {
                adapter.clearSelection()
                updateBottomBar()
            }

            showToast("已删除")
            dialog.dismiss()
        }

        dialog.show()
    }




    /**
     * Toggles between selecting all and none based on the adapter's current state, then updates
     * the label and the delete button.
     */
    private fun handleSelectAll() {
        if (downloadManager.getAllDownloads().isEmpty()) {
            showToast("当前无下载任务")
            return
        }

        if (adapter.isAllSelected()) {
            adapter.clearSelection()
            btnSelectAll.text = "全选"
        } else {
            adapter.selectAll()
            btnSelectAll.text = "取消全选"
        }
        updateBottomBar()
    }

    /**
     * Follows the selection count: with 2 selected the button reads "删除(2)" in red and is enabled;
     * with none it is disabled and drawn in translucent red (alpha 0x33). The select-all label is
     * re-derived from the adapter.
     */
    private fun updateBottomBar() {
        val count = adapter.getSelectedItems().size

        if (count > 0) {
            btnDelete.text = "删除($count)"
            btnDelete.isEnabled = true
            btnDelete.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
        } else {
            btnDelete.text = "删除"
            btnDelete.isEnabled = false
            btnDelete.setTextColor(Color.parseColor("#33FF2F2F"))
        }

        btnSelectAll.text = if (adapter.isAllSelected()) "取消全选" else "全选"
    }

    /* ================= 速度 ================= */

    private fun updateSpeed() {
        // Sums the speed strings of DOWNLOADING items only; gold text marks an active speed-up,
        // judged by end time alone. With no active download only the text changes, and
        // visibilities stay as they were.
        val downloading = downloadManager.getAllDownloads()
            .filter { it.status == DownloadStatus.DOWNLOADING }

        // 读取加速状态
        val sp = getSharedPreferences("download_settings", MODE_PRIVATE)
        val endTime = sp.getLong("speed_up_end_time", 0L)
        if (System.currentTimeMillis() < endTime) {
            speedText.setTextColor(Color.parseColor("#B47400"))
        } else {
            speedText.setTextColor(Color.parseColor("#000000"))
        }

        if (downloading.isNotEmpty()) {
            val totalSpeedStr = calculateTotalSpeed(downloading)
            speedText.text = totalSpeedStr

            speedText.visibility = View.VISIBLE
            tipsText.visibility = View.VISIBLE
        } else {
            speedText.text = "暂无下载任务"
        }
    }

    private fun updateStorageInfo() {
        // Block counts times block size give bytes, divided by 1024³ for GB: 4096-byte blocks with
        // 2,621,440 available give 10.0GB.
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong

        val totalBytes = totalBlocks * blockSize
        val availableBytes = availableBlocks * blockSize

        // 转换为GB
        val availableGB = availableBytes / (1024.0 * 1024.0 * 1024.0)
        val totalGB = totalBytes / (1024.0 * 1024.0 * 1024.0)

        val storageInfo = String.format("手机剩余可用：%.1fGB（共%.1fGB）", availableGB, totalGB)
        storageInfoText.text = storageInfo
    }

    /**
     * Example: "1.5MB/s" and "500KB/s" become 1,572,864 and 512,000 bytes, totalling 2,084,864
     * bytes/s, formatted as 1.99MB/s.
     */
    private fun calculateTotalSpeed(downloadingItems: List<DownloadItem>): String {
        var totalBytesPerSecond = 0L

        for (item in downloadingItems) {
            val speedBytes = parseSpeedToBytes(item.speed)
            totalBytesPerSecond += speedBytes
        }

        return formatSpeed(totalBytesPerSecond)
    }

    /**
     * Units are tested from largest to smallest because "GB", "MB" and "KB" all contain "B";
     * testing "B" first would strip only that letter and fail to parse. The B branch uses
     * toLongOrNull, so "12.5B/s" yields 0, as does any unparsable number.
     */
    private fun parseSpeedToBytes(speedStr: String): Long {
        if (speedStr.isBlank()) return 0L

        return try {
            // 支持的格式: "1.5MB/s", "1024KB/s", "500B/s" 等
            val cleanStr = speedStr.replace("/s", "").trim()

            when {
                cleanStr.contains("GB", ignoreCase = true) -> {
                    // 处理 GB/s
                    val value = cleanStr.replace("GB", "", ignoreCase = true).trim().toDoubleOrNull() ?: 0.0
                    (value * 1024 * 1024 * 1024).toLong()
                }
                cleanStr.contains("MB", ignoreCase = true) -> {
                    // 处理 MB/s
                    val value = cleanStr.replace("MB", "", ignoreCase = true).trim().toDoubleOrNull() ?: 0.0
                    (value * 1024 * 1024).toLong()
                }
                cleanStr.contains("KB", ignoreCase = true) -> {
                    // 处理 KB/s
                    val value = cleanStr.replace("KB", "", ignoreCase = true).trim().toDoubleOrNull() ?: 0.0
                    (value * 1024).toLong()
                }
                cleanStr.contains("B", ignoreCase = true) -> {
                    // 处理 B/s
                    val value = cleanStr.replace("B", "", ignoreCase = true).trim().toLongOrNull() ?: 0L
                    value
                }
                else -> {
                    // 无单位时按 0 处理
                    0L
                }
            }
        } catch (e: Exception) {
            Log.e("SpeedCalculation", "解析速度失败: $speedStr", e)
            0L
        }
    }

    /**
     * Two decimals from 1024 upward; 0 or negative totals print as 0B/s.
     */
    private fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            bytesPerSecond >= 1024 * 1024 * 1024 -> String.format("%.2fGB/s", bytesPerSecond / (1024.0 * 1024.0 * 1024.0))
            bytesPerSecond >= 1024 * 1024 -> String.format("%.2fMB/s", bytesPerSecond / (1024.0 * 1024.0))
            bytesPerSecond >= 1024 -> String.format("%.2fKB/s", bytesPerSecond / 1024.0)
            bytesPerSecond > 0 -> String.format("%dB/s", bytesPerSecond)
            else -> "0B/s"
        }
    }

    /* ================= 下载回调 ================= */

    override fun onDownloadListChanged() {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so callbacks from any thread can touch views.
        runOnUiThread { loadDownloads() }
    }

    override fun onDownloadProgress(id: String, downloadedSize: Long, totalSize: Long, speed: String) {
        runOnUiThread {
            Log.d("DownloadManager", "进度回调: id=$id, speed=$speed")
            // Patches just this row and the total speed instead of rebuilding the grouped list.
            adapter.updateProgress(id, downloadedSize, totalSize, speed)
            updateSpeed()
        }
    }

    override fun onDownloadStatusChanged(id: String, status: DownloadStatus) {
        runOnUiThread {
            // Status changes also patch only the row; the speed line is refreshed because an item
            // entering or leaving DOWNLOADING changes the total.
            adapter.updateStatus(id, status)
            updateSpeed()
        }
    }

    private fun checkNotificationPermission() {
        // Guards the delayed call from onCreate, which may fire after the activity is finishing or
        // detached.
        if (isFinishing || isDestroyed || !window.decorView.isAttachedToWindow) return
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The asked flag in "app_settings" is stored as soon as the request is made, so
                // the prompt appears at most once whatever the user answers.
                val sp = getSharedPreferences("app_settings", MODE_PRIVATE)
                val hasAsked = sp.getBoolean("has_asked_notification_permission", false)
                if (!hasAsked) {
                    // The tip popup is shown alongside the system dialog and dismissed in
                    // onRequestPermissionsResult.
                    showNotificationPermissionTip()
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                    sp.edit().putBoolean("has_asked_notification_permission", true).apply()
                }
            }
        }
    }

    private fun showNotificationPermissionTip() {
        try {
            val tipView = layoutInflater.inflate(R.layout.layout_notification_permission_tip, null)
            val popupWindow = PopupWindow(
                tipView,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setOutsideTouchable(true)
                // Anchored to the decor view at top centre with a 120 px offset; an inflation or
                // show failure is logged and leaves the field unset.
                showAtLocation(window.decorView, android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL, 0, 120)
            }
            notificationPermissionTipWindow = popupWindow
        } catch (e: Exception) {
            Log.e("DownloadManager", "显示权限提示失败", e)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            notificationPermissionTipWindow?.dismiss()
            // An empty result array, which Android delivers when the request is interrupted, is
            // treated as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast("未授予通知权限，可能导致无法后台实时下载")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The countdown stops with the screen and is restarted in onResume, so no minute ticks run
        // while paused.
        stopSpeedUpCountdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so manager callbacks stop reaching this destroyed activity.
        downloadManager.removeListener(this)
        stopSpeedUpCountdown()
    }

    override fun onResume() {
        super.onResume()
        startSpeedUpCountdown()
    }

    override fun onBackPressed() {
        // Back first leaves edit mode; only a further back press closes the screen.
        if (isEditMode) toggleEditMode()
        else super.onBackPressed()
    }
}
