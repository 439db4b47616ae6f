package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.umeng.socialize.bean.SHARE_MEDIA
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.ShareUtil

class VideoPageRenderer @UnstableApi constructor(private val context: Context, private val rootView: ViewGroup, private val episodeClickListener:  (String, android.view.View, PlayUrl) -> Unit, private val onSourceClick: ((String, String, Video?) -> Unit)? = null, private val onVideoPlay: ((String, String, Video?) -> Unit)? = null,         private val onEpisodeClick: ((String, String, Int, Video?) -> Unit)? = null
) {
    /**
     * newTitleInfo and currentVideo are read when a source is clicked, not when the adapter is
     * built, so the latest values are passed.
     */
    private val sourceAdapter = VideoSourceAdapter { sourceName ->  onSourceClick?.invoke(sourceName, newTitleInfo, currentVideo) }
    private val episodeAdapter = VideoEpisodeAdapter { episodeTitle, view, playUrl -> // Find the index of this episode in the current video source
           if (currentVideo != null) {
               // The index is over all sources' episodes flattened together, not within one
               // source; it stays -1 (and the callback is skipped) when no URL matches.
               val episodeIndex = currentVideo?.videoSources?.flatMap { it.playUrls } ?.indexOfFirst { it.url == playUrl.url }
               if (episodeIndex != null && episodeIndex >= 0) {
                   onEpisodeClick?.invoke(episodeTitle, context.getString(R.string.submitting_play_data_to_server), episodeIndex, currentVideo)
               }
           }
           // The listener always runs, whether or not the index was found or currentVideo is null.
           episodeClickListener(episodeTitle, view, playUrl) }

    lateinit var videoContainer: FrameLayout
    private lateinit var playerRootLayout: View
    private lateinit var titleTextView: TextView
    lateinit var playerView: PlayerView
    private lateinit var controllerView: View
    private lateinit var playPauseButton: ImageButton
    private lateinit var retrySearchButton: Button
    private lateinit var centerPlayPauseButton: ImageButton
    private lateinit var downloadButton: ImageButton
    private lateinit var downloadNewBadge: TextView
    private lateinit var castToTV: ImageButton
    private lateinit var shareBtn: ImageButton
    private lateinit var rewindButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var speedButton: TextView
    private lateinit var fullscreenButton: ImageButton
    private lateinit var progressContainer: FrameLayout
    private lateinit var progressPlayed: View
    private lateinit var progressBuffered: View
    private lateinit var progressThumb: View
    private var loadingErrorView: View? = null
    var loadingView: View? = null
    var loadingText: TextView? = null
    var loadingSpeed: TextView? = null
    private lateinit var shareBoard: LinearLayout
    private lateinit var sourceContainer: RecyclerView
    private lateinit var episodeGrid: RecyclerView
    private lateinit var episodeEmptyView: TextView
    private lateinit var controlToolbar: LinearLayout
    private lateinit var episodeCount: TextView
    private lateinit var backButtonOnPlayer: ImageButton

    private var videoLayout: View? = null

    // Fullscreen mode state
    private var newTitleInfo: String = ""
    private var isFullscreen = false
    private lateinit var castingOverlay: LinearLayout
    private lateinit var controlsHideHandler: Handler
    private lateinit var hideControlsRunnable: Runnable

    private fun initializeLayout() {
        // The layout is inflated with rootView as parent so its layout params resolve, but it is
        // not attached until addView below.
        videoLayout = LayoutInflater.from(context).inflate(R.layout.layout_video_player, rootView, false)
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            // MATCH_PARENT with TOP gravity makes the player layout fill rootView, anchored to the
            // top.
            gravity = Gravity.TOP
        }
        videoLayout?.layoutParams = layoutParams

        videoLayout?.let { layout ->
            playerRootLayout = layout.findViewById(R.id.playerRootLayout)
            videoContainer = layout.findViewById(R.id.videoContainer)
            titleTextView = layout.findViewById(R.id.videoTitle)
            sourceContainer = layout.findViewById(R.id.sourceContainer)
            episodeGrid = layout.findViewById(R.id.episodeGrid)
            episodeEmptyView = layout.findViewById(R.id.episodeEmptyView)
            controlToolbar = layout.findViewById(R.id.controlToolbar)
            episodeCount = layout.findViewById(R.id.episodeCount)

            playerView = layout.findViewById(R.id.playerView)
            // The player stays hidden until playback starts; hideVideoLayout at the end also hides
            // the whole layout.
            playerView.visibility = View.GONE
            controllerView = playerView.findViewById(R.id.exo_controller)

            playPauseButton = controllerView.findViewById(R.id.playPauseButton)
            retrySearchButton = controllerView.findViewById(R.id.retrySearchButton)
            centerPlayPauseButton = controllerView.findViewById(R.id.centerPlayPauseButton)
            downloadButton = controllerView.findViewById(R.id.downloadVideo)
            downloadNewBadge = controllerView.findViewById(R.id.downloadNewBadge)
            castToTV = controllerView.findViewById(R.id.castToTv)
            shareBtn = controllerView.findViewById(R.id.share)
            shareBoard = controllerView.findViewById(R.id.share_board)
            backButtonOnPlayer = controllerView.findViewById(R.id.backButtonOnPlayer)
            rewindButton = controllerView.findViewById(R.id.rewind15Button)
            forwardButton = controllerView.findViewById(R.id.forward15Button)
            currentTimeText = controllerView.findViewById(R.id.currentTime)
            totalTimeText = controllerView.findViewById(R.id.totalTime)
            speedButton = controllerView.findViewById(R.id.speedButton)
            fullscreenButton = controllerView.findViewById(R.id.fullscreenButton)

                progressContainer = controllerView.findViewById(R.id.progressContainer)
                progressPlayed = controllerView.findViewById(R.id.progressPlayed)
                progressBuffered = controllerView.findViewById(R.id.progressBuffered)
                progressThumb = controllerView.findViewById(R.id.progressThumb)

            // Setup casting overlay
            castingOverlay = controllerView.findViewById(R.id.castingOverlay)
            // The casting overlay sits at 2000, above the loading and error views at 1000, so it
            // stays on top while casting.
            castingOverlay.elevation = 2000f
            progressBuffered.elevation = 5f

            // Initialize the global video player with the video container
            getVideoPlayer().initializePlayer(videoContainer)

            // Initialize player and UI
            initializePlayer()

            // Attach the global player to the PlayerView
            playerView.player = getVideoPlayer().getExoPlayer()

            // Setup player controls
            setupPlayerControls()

            // Setup custom progress bar
            setupProgressBar()

            // Four episode cells per row.
            episodeGrid.layoutManager = GridLayoutManager(episodeGrid.context, 4)
            episodeGrid.adapter = episodeAdapter
            sourceContainer.layoutManager = LinearLayoutManager(sourceContainer.context, RecyclerView.HORIZONTAL, false)
            sourceContainer.adapter = sourceAdapter
            sourceContainer.setHasFixedSize(true)
            sourceContainer.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each source chip gets 8dp of space to its right and below, converted to
                    // pixels for the current display density.
                    outRect.right = 8.dpToPx(sourceContainer.context)
                    outRect.bottom = 8.dpToPx(sourceContainer.context)
                }
            })

            // Initialize loading and error views
            loadingView = LayoutInflater.from(layout.context).inflate(R.layout.layout_player_loading, videoContainer, false).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.GONE
                elevation = 1000f // Higher than all other controls
                z = 1000f // Push above all other elements
            }
            loadingText = loadingView?.findViewById(R.id.loadingText)
            loadingSpeed = loadingView?.findViewById(R.id.loadingSpeed)

            loadingErrorView = LayoutInflater.from(layout.context).inflate(R.layout.layout_player_error, videoContainer, false).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.GONE
                elevation = 1000f // Higher than all other controls
                z = 1000f // Push above all other elements
            }

            // Add loading and error views directly to videoContainer for higher z-order
            videoContainer.removeView(loadingView)
            videoContainer.removeView(loadingErrorView)
            videoContainer.addView(loadingView)
            videoContainer.addView(loadingErrorView)
            
            // Force loading view to front
            videoContainer.bringChildToFront(loadingView)
            videoContainer.bringChildToFront(loadingErrorView)
            
            // Make sure video container is visible
            videoContainer.visibility = View.VISIBLE

            shareBtn.setOnClickListener {
                // Sharing does nothing until a title is set, because startShare also needs a
                // non-empty title.
                if (newTitleInfo.isNotEmpty()) {
                    // Outside fullscreen the system share board is shown; in fullscreen the inline
                    // share board is toggled instead.
                    if (!isFullscreen) {
                        startShare { activity, title ->
                            UmengManger.clickEvent(it.context, "share", "detailpage")
                            ShareUtil.getInstance().showShareBoard(activity, title)
                        }
                    } else {
                        // In fullscreen mode, toggle the share board visibility
                        val wasVisible = shareBoard.visibility == View.VISIBLE
                        shareBoard.visibility = if (wasVisible) View.GONE else View.VISIBLE

                        // Manage control visibility based on share board state
                        if (!wasVisible) {
                            // Share board is now visible, keep controls visible
                            controlsHideHandler.removeCallbacks(hideControlsRunnable)
                        } else {
                            // Share board is now hidden, can hide controls after delay
                            scheduleHideControls()
                        }
                    }
                }
            }

            layout.findViewById<View>(R.id.share_wx).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.WEIXIN, title)
                }
            }
            layout.findViewById<View>(R.id.share_circle).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity,SHARE_MEDIA.WEIXIN_CIRCLE, title)
                }
            }
            layout.findViewById<View>(R.id.share_qq).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.QQ, title)
                }
            }
            layout.findViewById<View>(R.id.share_qzone).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.QZONE, title)
                }
            }
        }

        // videoLayout is added to rootView on every call, so this must run only once per renderer
        // or it will be added twice.
        rootView.addView(videoLayout)
        setupControlToolbar()
        
        // Check and show/hide download badge for new users
        checkAndShowDownloadBadge()
        
        hideVideoLayout()
    }

    private fun checkAndShowDownloadBadge() {
        // The "app_settings" file and the "has_used_download" key must match the ones written in
        // markDownloadFeatureUsed.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val hasUsedDownload = prefs.getBoolean("has_used_download", false)
        
        // A missing key reads as false, so a fresh install shows the NEW badge.
        if (hasUsedDownload) {
            // User has already used download feature, hide the NEW badge
            downloadNewBadge.visibility = View.GONE
        } else {
            // First-time user, show the NEW badge
            downloadNewBadge.visibility = View.VISIBLE
        }
    }
    
    /**
     * Mark that the user has used the download feature
     * This will permanently hide the NEW badge
     */
    fun markDownloadFeatureUsed() {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously; the badge is hidden right away without waiting
        // for that write.
        prefs.edit().putBoolean("has_used_download", true).apply()
        downloadNewBadge.visibility = View.GONE
    }



    /**
     * The retry button only hides itself; it does not start reloading.
     */
    private fun createErrorView(context: Context): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            addView(TextView(context).apply {
                text = "加载失败，请重试"
                textSize = 16f
                setTextColor(context.getColor(R.color.text_error_color))
            })

            addView(Button(context).apply {
                text = "重试"
                setOnClickListener {
                    visibility = View.GONE
                }
            })

            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            layoutParams = params
        }
    }

    /**
     * The share runs only when the context is a WebViewActivity; any other host ignores the tap
     * silently.
     */
    private fun startShare(shareBlock: (activity: Activity, newTitleInfo: String) -> Unit) {
        val activity = context
        if (activity is WebViewActivity && newTitleInfo.isNotEmpty()) {
            shareBlock(activity, newTitleInfo)
        }
    }
}
