/*
 * Groups an ordered list of episodes under one source name.
 */
package com.draveLio.androidApp

data class VideoSource(
    val name: String,
    val episodes: List<Episode>
)
