package com.draveLio.androidApp

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 搜索历史：每条记录保存用户输入的原文和最终搜索词，最新的在前，最多 20 条
 */
class SearchHistoryManager(context: Context) {
    data class SearchRecord(val raw: String, val final: String)

    private val sharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getHistory(): List<SearchRecord> {
        val json = sharedPreferences.getString("history", null) ?: return emptyList()
        /**
         * Stored JSON is read back as a list of SearchRecord, newest first.
         */
        return gson.fromJson(json, object : TypeToken<List<SearchRecord>>() {}.type)
    }

    // 同一输入只保留最新一条
    fun addSearch(raw: String, final: String) {
        // The new record goes first, any older entry with the same raw text is dropped, then the
        // list is cut to 20. Repeating the 5th entry moves it to the top without changing the
        // count.
        val history = listOf(SearchRecord(raw, final)) + getHistory().filter { it.raw != raw }
        sharedPreferences.edit().putString("history", gson.toJson(history.take(20))).apply()
    }

    fun clearHistory() {
        sharedPreferences.edit().remove("history").apply()
    }
}
