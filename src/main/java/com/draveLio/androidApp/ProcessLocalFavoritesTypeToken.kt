package com.draveLio.androidApp

import com.google.common.reflect.TypeToken
import com.draveLio.androidApp.model.FavoriteItem

/**
 * Guava TypeToken subclass that keeps the List<FavoriteItem> type at runtime.
 */
class ProcessLocalFavoritesTypeToken : TypeToken<List<FavoriteItem>>()
