/*
 * Each public call reads and rewrites the whole stored array: loadAll parses it, the call filters
 * or edits the list in memory, and saveAll writes all of it back with apply().
 */
package com.draveLio.androidApp

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draveLio.androidApp.model.TabData

/**
 * 标签页持久化：所有标签（常规与无痕）以 JSON 列表存于 SharedPreferences，最新的在最前。
 */
class TabsManager(context: Context) {
    private val prefs = context.getSharedPreferences("tabs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun loadAll(): MutableList<TabData> {
        val type = object : TypeToken<MutableList<TabData>>() {}.type
        // A missing key parses as "[]", and a null parse result, such as a stored "null", becomes
        // an empty list, so callers never get null.
        return gson.fromJson<MutableList<TabData>>(prefs.getString("tab_items", "[]"), type) ?: mutableListOf()
    }

    private fun saveAll(tabs: List<TabData>) {
        prefs.edit().putString("tab_items", gson.toJson(tabs)).apply()
    }

    fun getAllTabs(isIncognito: Boolean): List<TabData> = loadAll().filter { it.isIncognito == isIncognito }

    // 同一 id 的标签被替换并移到最前
    fun saveTab(tab: TabData) {
        val tabs = loadAll()
        tabs.removeAll { it.id == tab.id }
        tabs.add(0, tab.toJson())
        saveAll(tabs)
    }

    fun deleteTab(id: Long) {
        val tabs = loadAll()
        // An unknown id removes nothing, so the stored JSON is not rewritten.
        if (tabs.removeAll { it.id == id }) saveAll(tabs)
    }
}
