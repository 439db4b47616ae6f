package com.draveLio.androidApp

import com.google.common.reflect.TypeToken
import com.draveLio.androidApp.model.FavoriteItem

/**
 * Guava TypeToken subclass that keeps the MutableList<FavoriteItem> type at runtime.
 */
class RemoveFavoriteTypeToken : TypeToken<MutableList<FavoriteItem>>() // 快速定义类型令牌
