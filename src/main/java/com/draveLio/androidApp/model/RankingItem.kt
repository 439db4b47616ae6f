/*
 * Pairs an integer id with a display name; both are non-null.
 */
package com.draveLio.androidApp.model

data class RankingItem(
    val id: Int,
    val name: String
)
