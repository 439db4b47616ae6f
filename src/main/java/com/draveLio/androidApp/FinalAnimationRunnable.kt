/*
 * Plays the last stretch of the loading progress. Each run adds progressPerStep to the renderer's
 * loadingProgress, updates the bar and the gradient text, and reposts itself every updateInterval
 * until steps runs are done. It then shows 100% and clears the speed label. After 200 ms more it
 * hides the loading view and resets the renderer's byte-rate tracking and handler.
 */
package com.draveLio.androidApp

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * currentStep is a Ref.IntRef, so the step count is read and advanced in place across reposts of
 * this same runnable.
 */
class FinalAnimationRunnable(
    private val currentStep: Ref.IntRef,
    private val steps: Int,
    private val renderer: VideoPageRenderer,
    private val progressPerStep: Int,
    private val progressBar: ProgressBar?,
    private val updateInterval: Long
) : Runnable {
    override fun run() {
        // For example, with steps = 5 and progressPerStep = 4 starting from 80, five runs reach
        // 100 and the sixth run takes the final branch.
        if (currentStep.element < steps) {
            renderer.loadingProgress += progressPerStep

            try {
                progressBar?.progress = renderer.loadingProgress
                renderer.loadingText?.let {
                    with(renderer) { it.applyLoadingGradient("小夸加速播放中···${renderer.loadingProgress}%") }
                }
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "更新最终进度失败", e)
            }

            // The repost goes through renderer.loadingHandler, so a null handler ends the sequence
            // here.
            currentStep.element++
            renderer.loadingHandler?.postDelayed(this, updateInterval)
        } else {
            // 最后一步：确保到达100%
            try {
                // Forces 100 even if the stepped total landed on another value.
                progressBar?.progress = 100
                renderer.loadingText?.let {
                    with(renderer) { it.applyLoadingGradient("小夸加速播放中···100%") }
                }
                renderer.loadingSpeed?.text = ""
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "设置100%进度失败", e)
            }

            renderer.loadingHandler?.postDelayed({
                renderer.loadingView?.visibility = View.GONE

                renderer.lastUpdateTime = 0L
                renderer.lastRxBytes = 0L
                // After the handler is cleared, later posts through renderer.loadingHandler do
                // nothing.
                renderer.loadingHandler = null
            }, 200)
        }
    }
}
