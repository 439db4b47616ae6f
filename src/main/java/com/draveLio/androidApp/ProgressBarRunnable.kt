/*
 * Drives a simulated loading bar that creeps toward 90 on a 100 ms loop posted to the given
 * handler, slowing as it rises. Its state lives in Ref holders shared with
 * ProgressWebChromeClient, which resets them, posts this runnable to start it and removes it to
 * stop it.
 */
package com.draveLio.androidApp

import android.os.Handler
import kotlin.jvm.internal.Ref

/**
 * 加载进度条动画：逐步推进到 90，进度停滞时开启呼吸效果
 */
class ProgressBarRunnable(
    private val isAnimating: Ref.BooleanRef,
    private val activity: WebViewActivity ,
    private val lastProgress: Ref.IntRef,
    private val progressStuckCount: Ref.IntRef,
    private val isBreathing: Ref.BooleanRef,
    private val progressHandler: Handler
) : Runnable {

    override fun run() {
        // Returning without reposting ends the loop.
        if (!isAnimating.element || activity.loadingProgress.progress >= 90) return

        // 0.5f truncates to 0, so after the bar steps from 60 to 61 it holds at 61, and each tick
        // counts as stuck.
        val speed = when (activity.loadingProgress.progress) {
            in 0..30 -> 2f
            in 31..60 -> 1.0f
            else -> 0.5f
        }.toInt()

        val nextProgress = (activity.loadingProgress.progress + speed).coerceAtMost(90)

        if (nextProgress == lastProgress.element) {
            progressStuckCount.element++
            if (progressStuckCount.element >= 3 && !isBreathing.element) {
                activity.startProgressBreathing()
                isBreathing.element = true
            }
        } else {
            progressStuckCount.element = 0
            if (isBreathing.element) {
                activity.stopProgressBreathing()
                isBreathing.element = false
            }
        }

        lastProgress.element = nextProgress
        activity.loadingProgress.progress = nextProgress
        progressHandler.postDelayed(this, 100)
    }
}
