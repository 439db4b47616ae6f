/*
 * One banner entry: its title and image may be null, but its redirect link may not.
 */
package com.draveLio.androidApp.model

data class BannerItem(
    val title: String?,
    val imageUrl: String?,
    val redirectUrl: String,
    val displayOrder: Int
)
