package com.draveLio.androidApp

import com.google.common.reflect.TypeToken
import com.draveLio.androidApp.model.WatchHistoryItem

/**
 * Guava TypeToken subclass that keeps the List<WatchHistoryItem> type at runtime.
 */
class ProcessLocalWatchTypeToken : TypeToken<List<WatchHistoryItem>>()
