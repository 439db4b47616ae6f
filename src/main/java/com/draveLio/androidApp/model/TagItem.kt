/*
 * Tag id and name plus a mutable selection flag, false by default.
 */
package com.draveLio.androidApp.model

data class TagItem(
    val tagId: Int,
    val tagName: String,
    var isSelect: Boolean = false
)
