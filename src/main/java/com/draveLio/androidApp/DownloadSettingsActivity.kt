/*
 * Shows download settings: a back button, a read-only folder path built from the public Downloads
 * directory, and a Wi-Fi-only switch stored in the "download_settings" preferences under the
 * companion's keys. onCreate styles the status bar, inflates the layout, binds views and loads
 * saved values, and only then attaches listeners. Because of that order, setting the switch from
 * preferences does not trigger a write back.
 */
package com.draveLio.androidApp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.io.File

class DownloadSettingsActivity : AppCompatActivity() {

    // 控件声明
    private lateinit var tvThreadCount: TextView
    private lateinit var tvDownloadPath: TextView
    private lateinit var switchWifiOnly: SwitchCompat

    // 偏好设置
    private val prefs: SharedPreferences by lazy {
        // Opened on first use, by which time the activity has a context to read preferences from.
        getSharedPreferences("download_settings", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 白色状态栏，深色图标
        setupStatusBar()

        setContentView(R.layout.activity_download_settings)

        // 初始化所有视图引用
        initViews()

        // 加载设置
        loadSettings()

        // 设置监听器
        setupListeners()
    }

    private fun initViews() {
        // 标题栏
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // 下载设置
        tvDownloadPath = findViewById<TextView>(R.id.tvDownloadPath)

        // 下载选项
        switchWifiOnly = findViewById<SwitchCompat>(R.id.switchWifiOnly)
    }

    private fun setupStatusBar() {
        val window = window
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun loadSettings() {
        // 加载下载路径
        val path = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "XiaokuaDownloads" // 默认下载文件夹名
        ).absolutePath
        // The external storage root is shown as "手机存储". With root /storage/emulated/0, the label
        // reads 手机存储/Download/XiaokuaDownloads/. The folder is fixed here and is not read from
        // preferences.
        val defaultPath = Environment.getExternalStorageDirectory().absolutePath
        val displayPath = path.replace(defaultPath, "手机存储") + "/"
        tvDownloadPath.text = displayPath

        // 加载 WiFi 设置
        switchWifiOnly.isChecked = prefs.getBoolean(KEY_WIFI_ONLY, DEFAULT_WIFI_ONLY)
    }

    private fun setupListeners() {
        // Wi-Fi 限制开关
        switchWifiOnly.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(KEY_WIFI_ONLY, isChecked).apply()
        }
    }

    /**
     * 显示线程数选择对话框
     */
    private fun showThreadCountDialog() {
        val options = arrayOf("1", "2", "3", "4", "5")
        val currentCount = prefs.getInt(KEY_THREAD_COUNT, DEFAULT_THREAD_COUNT)
        // A stored count of 3 selects index 2. A value outside 1–5 gives -1, which coerceAtLeast
        // turns into 0, so "1" is preselected.
        val currentIndex = options.indexOfFirst { it.toInt() == currentCount }.coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("选择下载任务数")
            .setSingleChoiceItems(options, currentIndex) { dialog, which ->
                val selectedCount = options[which].toInt()
                // Choosing an item saves it and closes the dialog at once, with no confirm step;
                // cancel leaves the stored count unchanged.
                prefs.edit().putInt(KEY_THREAD_COUNT, selectedCount).apply()
                tvThreadCount.text = selectedCount.toString()
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The defaults apply whenever a key has never been written, so the switch starts on and the
     * task count starts at 5.
     */
    companion object {
        // SharedPreferences 键名
        const val KEY_THREAD_COUNT = "thread_count"
        const val KEY_WIFI_ONLY = "wifi_only"

        // 默认值
        const val DEFAULT_THREAD_COUNT = 5
        const val DEFAULT_WIFI_ONLY = true
    }
}
