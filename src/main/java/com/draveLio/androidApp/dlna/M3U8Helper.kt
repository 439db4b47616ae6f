/*
 * Inspects a local m3u8 playlist: checks its header, lists its segment files, checks that those
 * files exist and totals the durations. checkTsFilesExist builds on getTsFileList, which resolves
 * each non-tag line against the playlist's own directory. Every method rereads the file from disk.
 */
package com.draveLio.androidApp.dlna

import android.util.Log
import java.io.File

/**
 * M3U8 文件辅助工具
 */
object M3U8Helper {
    
    private const val TAG = "M3U8Helper"
    
    /**
     * 验证 m3u8 文件是否有效
     */
    fun isValidM3U8File(filePath: String): Boolean {
        // A file passes only if it exists, is readable, and its complete text begins with #EXTM3U,
        // so any leading whitespace or other bytes make it fail.
        val file = File(filePath)
        if (!file.exists()) {
            Log.e(TAG, "文件不存在: $filePath")
            return false
        }
        if (!file.canRead()) {
            Log.e(TAG, "文件不可读: $filePath")
            return false
        }
        
        try {
            // Reads the whole file into memory, and a read error returns false instead of
            // throwing.
            val content = file.readText()
            if (!content.startsWith("#EXTM3U")) {
                Log.e(TAG, "不是有效的 m3u8 文件: $filePath")
                return false
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "读取 m3u8 文件失败", e)
            return false
        }
    }
    
    /**
     * 获取 m3u8 文件中引用的所有 ts 文件列表
     */
    fun getTsFileList(m3u8FilePath: String): List<String> {
        val file = File(m3u8FilePath)
        // A path with no parent directory, such as a bare file name, gives an empty list.
        val baseDir = file.parent ?: return emptyList()
        val tsFiles = mutableListOf<String>()
        
        // Unlike the other methods, a read failure here is not caught and reaches the caller.
        file.readText().lines().forEach { line ->
            val trimmed = line.trim()
            // Blank lines and # lines are skipped. For /sdcard/v/index.m3u8, the line "seg0.ts"
            // becomes /sdcard/v/seg0.ts.
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                // 这是一个 ts 文件路径
                val tsPath = "$baseDir/$trimmed"
                tsFiles.add(tsPath)
            }
        }
        
        Log.i(TAG, "找到 ${tsFiles.size} 个 ts 文件")
        return tsFiles
    }
    
    /**
     * 检查 m3u8 中的所有 ts 文件是否存在
     */
    fun checkTsFilesExist(m3u8FilePath: String): Boolean {
        val tsFiles = getTsFileList(m3u8FilePath)
        // A playlist with no segment lines counts as a failure.
        if (tsFiles.isEmpty()) {
            Log.w(TAG, "未找到 ts 文件")
            return false
        }
        
        val missingFiles = tsFiles.filter { !File(it).exists() }
        if (missingFiles.isNotEmpty()) {
            Log.e(TAG, "缺失 ${missingFiles.size} 个 ts 文件:")
            // Only the first five missing paths are logged, but the full count is reported above.
            missingFiles.take(5).forEach { Log.e(TAG, "  - $it") }
            return false
        }
        
        Log.i(TAG, "所有 ${tsFiles.size} 个 ts 文件都存在")
        return true
    }
    
    /**
     * 获取 m3u8 文件的总时长（秒）
     */
    fun getM3U8Duration(m3u8FilePath: String): Int {
        // The lines "#EXTINF:10.000," and "#EXTINF:4.5,intro" add up to 14.5, which is returned as
        // 14.
        var totalDuration = 0.0
        try {
            File(m3u8FilePath).readText().lines().forEach { line ->
                if (line.startsWith("#EXTINF:")) {
                    // 格式: #EXTINF:10.000,
                    val durationStr = line.substringAfter("#EXTINF:").substringBefore(",")
                    totalDuration += durationStr.toDoubleOrNull() ?: 0.0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "计算 m3u8 时长失败", e)
            return 0
        }
        // toInt drops the fraction instead of rounding, and any read failure above returns 0.
        return totalDuration.toInt()
    }
}
