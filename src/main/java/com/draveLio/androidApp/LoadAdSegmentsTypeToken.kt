package com.draveLio.androidApp

import com.google.common.reflect.TypeToken

/**
 * Guava TypeToken subclass that keeps the List<Map<String, Long>> type at runtime.
 */
class LoadAdSegmentsTypeToken : TypeToken<List<Map<String, Long>>>()
