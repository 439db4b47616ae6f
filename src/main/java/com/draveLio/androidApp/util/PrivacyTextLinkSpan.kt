package com.draveLio.androidApp.util

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Link style for the welcome text: blue, no underline, no background, default typeface.
 */
class PrivacyTextLinkSpan(private val action: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        action()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false // Disable underline
        ds.bgColor = 0 // Transparent background
        ds.color = Color.parseColor("#0057FF") // Set the color to blue
        ds.linkColor = Color.parseColor("#0057FF") // Set link color
        ds.typeface = Typeface.DEFAULT // Default typeface
    }

}
