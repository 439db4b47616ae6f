/*
 * Turns reward-video ad events into a download of videoUrl. The loading dialog is dismissed when
 * the ad loads or fails to load. Load failure, skip, video error and reward arrival each start the
 * download through the renderer. Only a valid reward first enables the 24-hour speed-up.
 */
package com.draveLio.androidApp

import android.app.ProgressDialog
import android.util.Log

import com.draveLio.androidApp.tt.RewardVideoManager

class SpeedUpRewardCallback(
    private val loadingDialog: ProgressDialog,
    private val renderer: VideoPageRenderer,
    private val videoUrl: String
) : RewardVideoManager.RewardVideoCallback {
    override fun onAdLoaded() {
        loadingDialog.dismiss()
        Log.d("SpeedUpDownload", "广告加载成功")
    }

    override fun onAdShow() {
        Log.d("SpeedUpDownload", "广告开始展示")
    }

    override fun onAdLoadFailed(code: Int, message: String) {
        loadingDialog.dismiss()
        // 广告加载失败，使用普通下载
        renderer.startActualDownload(videoUrl)
    }

    override fun onRewardArrived(isRewardValid: Boolean) {
        if (isRewardValid) {
            // 激励有效，开启24小时高速下载
            renderer.enableSpeedUpFor24Hours()
            renderer.startActualDownload(videoUrl)
            renderer.showControlToast("🎉 高速下载已开启，开始下载")
        } else {
            // 激励无效，使用普通下载
            renderer.showControlToast("奖励无效，使用普通下载")
            renderer.startActualDownload(videoUrl)
        }
    }

    override fun onVideoSkipped() {
        // 视频跳过，激励无效，使用普通下载
        renderer.startActualDownload(videoUrl)
    }

    override fun onVideoError() {
        // 视频播放错误，使用普通下载
        renderer.showControlToast("视频链接出错，使用普通下载")
        renderer.startActualDownload(videoUrl)
    }

    /**
     * Closing the ad starts no download; the reward, skip and error callbacks start it instead.
     */
    override fun onAdClosed() {
        // 广告关闭
        Log.d("SpeedUpDownload", "广告关闭")
    }
}
