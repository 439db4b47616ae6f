package com.draveLio.androidApp

import com.google.common.reflect.TypeToken
import com.draveLio.androidApp.model.WatchHistoryItem

/**
 * 用于保持 List<WatchHistoryItem> 类型信息的辅助类。
 * 在 Java 中可使用 new WatchHistoryTypeToken().getType() 获取类型。
 */
class WatchHistoryTypeToken : TypeToken<List<WatchHistoryItem>>()
