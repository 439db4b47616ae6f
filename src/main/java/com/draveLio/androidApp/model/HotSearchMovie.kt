/*
 * Wraps a nullable list of MovieItem records; callers must handle null.
 */
package com.draveLio.androidApp.model

data class HotSearchMovie(
    val records: List<MovieItem>?
)
