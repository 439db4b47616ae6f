/*
 * Holds a list of banners and a mutable flag for whether they are shown.
 */
package com.draveLio.androidApp.model

data class BannerModel(
    var display: Boolean,
    val banner: List<BannerItem>
)
