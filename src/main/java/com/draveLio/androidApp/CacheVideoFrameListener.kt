/*
 * Grabs a still frame from the player by briefly rendering into a TextureView, then gives output
 * back to the player's SurfaceView. Once the texture is ready, the player is pointed at it, and
 * 500 ms later the view's bitmap is read and checked by the renderer for blackness. A non-black
 * frame is saved. A black frame is retried through renderer.cacheVideoFrame only when retryCount
 * is 0. A later black frame, a null bitmap or an exception falls back to the renderer's default
 * thumbnail.
 */
package com.draveLio.androidApp

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.exoplayer.ExoPlayer

/**
 * A retryCount of 0 marks the first attempt; any other value turns a black frame into the default
 * thumbnail instead of another retry.
 */
class CacheVideoFrameListener(
    private val player: ExoPlayer,
    private val textureView: TextureView,
    private val renderer: VideoPageRenderer,
    private val retryCount: Int
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d("VideoCapture", "SurfaceTexture 可用")

        // 设置播放器输出到截图用的视频表面
        val captureSurface = Surface(surface)
        // The Surface wraps the texture so ExoPlayer draws decoded frames into the TextureView
        // whose bitmap is read later.
        player.setVideoSurface(captureSurface)

        // 延迟截图
        val delayTime = 500L

        // The capture is posted to the main looper after 500 ms so the player has time to render a
        // frame into the texture before it is read.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            try {
                // 获取视频帧
                val bitmap: Bitmap? = textureView.bitmap

                // TextureView.bitmap can return null when the texture has no content, and that
                // case goes straight to the default thumbnail.
                if (bitmap != null) {
                    // 检查是否为黑屏
                    val isBlack = renderer.isBlackFrame(bitmap)
                    Log.d("VideoCapture", "是否为黑屏: $isBlack")

                    // On the save path the bitmap is handed to saveCachedFrame and is not recycled
                    // here.
                    if (!isBlack) {
                        // 不是黑屏，保存图片
                        renderer.saveCachedFrame(bitmap)
                    } else {
                        // 是黑屏，根据重试次数决定下一步
                        if (retryCount == 0) {
                            Log.d("VideoCapture", "检测到黑屏，准备重试")
                            // The black bitmap is freed because the retry captures a new one.
                            bitmap.recycle()

                            // 切换回SurfaceView
                            val playerView = renderer.playerView
                            // Output returns to the SurfaceView and the TextureView is removed
                            // before the retry, which runs 1 s later with retryCount + 1, so a
                            // second black frame takes the default-thumbnail branch.
                            player.setVideoSurfaceView(playerView.videoSurfaceView as SurfaceView)

                            // 移除TextureView
                            renderer.videoContainer.removeView(textureView)

                            // 延迟重试
                            Handler(Looper.getMainLooper()).postDelayed(
                                { renderer.cacheVideoFrame(retryCount + 1) },
                                1000
                            )
                            // Leaves the posted lambda so the shared cleanup below does not run a
                            // second time.
                            return@postDelayed
                        } else {
                            // 重试后仍然是黑屏，使用默认图片
                            Log.d("VideoCapture", "重试后仍为黑屏，使用默认图片")
                            renderer.createDefaultThumbnail()
                            bitmap.recycle()
                        }
                    }
                } else {
                    // 没有获取到bitmap，使用默认图片
                    renderer.createDefaultThumbnail()
                }

                // 切换回SurfaceView
                val playerView = renderer.playerView
                // This is the shared cleanup for the saved-frame, default-thumbnail and
                // null-bitmap outcomes.
                player.setVideoSurfaceView(playerView.videoSurfaceView as SurfaceView)

                // 移除TextureView
                renderer.videoContainer.removeView(textureView)
            } catch (e: Exception) {
                Log.e("VideoCapture", "处理bitmap失败", e)
                renderer.createDefaultThumbnail()
            }
        }, delayTime)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself when it is destroyed.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
