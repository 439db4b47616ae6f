package com.draveLio.androidApp

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.WatchHistoryItem
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections

/** [frames] silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono), 417 bytes each: packed audio for HLS. */
internal fun silentMp3(frames: Int) = ByteArray(417 * frames).also { b ->
    for (f in 0 until frames) byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC0.toByte()).copyInto(b, f * 417)
}

/**
 * Player jobs through WebViewActivity and VideoPageRenderer. A local server stands in for the video
 * sites. Media is A-law WAV served as .mp4, and an m3u8 of silent MP3 segments: ExoPlayer parses
 * them but has no decoder here, so the player runs on its own clock, which the main looper's clock
 * drives.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val requests = Collections.synchronizedList(mutableListOf<Map<String, String?>>())
    private val controllers = mutableListOf<ActivityController<WebViewActivity>>()

    private val playlist = """
        #EXTM3U
        #EXT-X-TARGETDURATION:10
        #EXTINF:10.0,
        seg0.ts
        #EXTINF:10.0,
        seg1.ts
        #EXT-X-DISCONTINUITY
        #EXTINF:5.0,
        ad/ad0.ts
        #EXT-X-DISCONTINUITY
        #EXTINF:10.0,
        seg2.ts
        #EXT-X-ENDLIST
    """.trimIndent()

    private fun alawWav(seconds: Int): ByteArray {
        val n = 8000 * seconds
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(6).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n)
        repeat(n) { b.put(0xD5.toByte()) }
        return b.array()
    }

    @Before
    fun startServer() {
        val long = alawWav(60)
        val short = alawWav(3)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += mapOf("path" to path, "referer" to ex.requestHeaders.getFirst("Referer"),
                "ua" to ex.requestHeaders.getFirst("User-Agent"))
            val body = when {
                path.endsWith("master.m3u8") -> "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nindex.m3u8\n".toByteArray()
                path == "/live/index.m3u8" -> ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" +
                    (0..2).joinToString("") { "#EXTINF:4.0,\na$it.mp3\n" } + "#EXT-X-ENDLIST\n").toByteArray()
                path.endsWith(".mp3") -> silentMp3(153)
                path.endsWith(".m3u8") -> playlist.toByteArray()
                path.endsWith("short.mp4") -> short
                else -> long
            }
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            val from = range?.get(0)?.toInt() ?: 0
            val to = range?.get(1)?.takeIf { it.isNotEmpty() }?.toInt()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
            ex.responseHeaders.add("Content-Type", when { path.endsWith(".mp4") -> "video/mp4"; path.endsWith(".mp3") -> "audio/mpeg"; else -> "application/vnd.apple.mpegurl" })
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
            ex.responseBody.use { it.write(body, from, to - from + 1) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop(0)
    }

    private fun launch(url: String, localTitle: String? = null): WebViewActivity {
        val intent = Intent(context, WebViewActivity::class.java).putExtra("URL", url)
        if (localTitle != null) intent.putExtra("is_local_video", true).putExtra("local_video_title", localTitle)
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        controllers += controller
        advance(100)
        return controller.get()
    }

    /** Lets background loads finish while the main looper's clock moves on by [ms]. */
    private fun advance(ms: Long) {
        var t = 0L
        while (t < ms) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); t += 50 }
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(400) { if (cond()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        throw AssertionError("timed out: $what")
    }

    private val WebViewActivity.renderer get() = videoPageRenderer
    private val WebViewActivity.player get() = renderer.getVideoPlayer().getExoPlayer()
    private val WebViewActivity.web get() = findViewById<WebView>(R.id.webView)

    /** The page loads (onPageStarted) and then requests a media resource, as a video site does. */
    private fun pageLoadsMedia(activity: WebViewActivity, page: String, media: String, played: String = media) {
        val client = shadowOf(activity.web).webViewClient
        client.onPageStarted(activity.web, page, null)
        client.onLoadResource(activity.web, media)
        waitUntil("player gets $played") { activity.player.currentMediaItem?.localConfiguration?.uri.toString() == played }
    }

    /** Robolectric never makes the capture TextureView's surface available; the app's listener is told here. */
    private fun surfaceAvailable(activity: WebViewActivity) {
        waitUntil("capture view") { activity.renderer.videoContainer.run { (0 until childCount).any { getChildAt(it) is TextureView } } }
        val container = activity.renderer.videoContainer
        val view = (0 until container.childCount).map { container.getChildAt(it) }.last { it is TextureView } as TextureView
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 16, 9)
        advance(600)
    }

    private fun favorites() = Gson().fromJson(context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        .getString("favorite_items", "[]"), Array<FavoriteItem>::class.java).toList()

    private fun history() = Gson().fromJson(context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        .getString("history_items", "[]"), Array<WatchHistoryItem>::class.java).toList()

    @Test
    fun directVideoUrlShowsPlayerLayout() {
        val url = "$base/v/movie.mp4"
        val activity = launch(url)
        waitUntil("player plays") { activity.player.isPlaying }
        assertTrue(activity.renderer.playerView.isShown)
        assertEquals("极速解析播放", activity.findViewById<TextView>(R.id.videoTitle).text.toString())
        assertEquals(url, activity.player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun pauseHoldsThroughSeek() {
        val activity = launch("$base/v/movie.mp4")
        waitUntil("playing") { activity.player.isPlaying }
        activity.renderer.playerView.findViewById<View>(R.id.playPauseButton).performClick()
        activity.renderer.playerView.findViewById<View>(R.id.forward15Button).performClick()
        waitUntil("ready after seek") { activity.player.playbackState == Player.STATE_READY && activity.player.currentPosition >= 15_000 }
        advance(500)
        assertFalse("playing again at ${activity.player.currentPosition}", activity.player.isPlaying)
    }

    @Test
    fun detectedVideoPlaysWithPageReferer() {
        val page = "$base/play/1.html"
        val activity = launch(page)
        pageLoadsMedia(activity, page, "$base/v/movie.mp4")
        waitUntil("player fetches media") { requests.any { it["path"] == "/v/movie.mp4" && it["ua"]!!.contains("Chrome/116") } }
        val fetch = requests.first { it["path"] == "/v/movie.mp4" && it["ua"]!!.contains("Chrome/116") }
        assertEquals(page, fetch["referer"])
        assertEquals(View.VISIBLE, activity.renderer.playerView.visibility)
    }

    @Test
    fun detectedM3u8PlaysWithPageReferer() {
        val page = "$base/play/2.html"
        val activity = launch(page)
        pageLoadsMedia(activity, page, "$base/live/master.m3u8")
        waitUntil("position moves on") { activity.player.isPlaying && activity.player.currentPosition > 1000 }
        assertEquals(12_000L, activity.player.duration)
        val live = requests.filter { it["path"]!!.startsWith("/live/") }
        assertTrue(live.toString(), live.any { it["path"] == "/live/a0.mp3" })
        assertTrue(live.toString(), live.all { it["referer"] == page })
    }

    @Test
    fun playlistAdSegmentIsReported() {
        fun ads(path: String): List<Triple<Long, Long, Int>> {
            val found = mutableListOf<Triple<Long, Long, Int>>()
            val detector = M3U8AdDetector(context) { start, end, seconds -> found += Triple(start, end, seconds) }
            detector.detectAds("$base$path", "$base/play/1.html")
            waitUntil("ad reported") { found.isNotEmpty() }
            advance(200)
            detector.release()
            return found
        }
        assertEquals(listOf(Triple(20_000L, 25_000L, 5)), ads("/hls/master.m3u8"))
        assertEquals("$base/play/1.html", requests.first { it["path"] == "/hls/index.m3u8" }["referer"])

        // hashed segment names (no sequence numbers): only the /adv/ block is an ad
        val hashed = listOf("3f9ae01c.ts", "b7d2c4e8.ts", "#EXT-X-DISCONTINUITY", "/adv/99aa11.ts", "#EXT-X-DISCONTINUITY",
            "5c6d7e8f.ts", "0a1b2c3d.ts").joinToString("\n", "#EXTM3U\n", "\n#EXT-X-ENDLIST\n") {
            if (it.startsWith("#")) it else "#EXTINF:${if ("adv" in it) 4 else 8}.0,\n$it"
        }
        server.createContext("/hls/hashed.m3u8") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(hashed.toByteArray()) } }
        assertEquals(listOf(Triple(16_000L, 20_000L, 4)), ads("/hls/hashed.m3u8"))
    }

    @Test
    fun downloadedVideoSkipsMarkedAd() {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        val video = File(dir, "movie_1234.mp4").apply { writeBytes(alawWav(30)) }
        File(dir, "segments_1234").apply { mkdirs() }.resolve("go_segments.json")
            .writeText("""[{"startMs":4000,"endMs":12000,"durationSec":8}]""")
        val activity = launch(video.absolutePath, "本地")
        waitUntil("playing") { activity.player.isPlaying }
        waitUntil("reaches ad") { activity.player.currentPosition >= 5500 }
        assertTrue("position ${activity.player.currentPosition}", activity.player.currentPosition >= 12_000)
    }

    @Test
    fun favouriteButtonStoresAndRemovesItem() {
        val url = "$base/v/movie.mp4"
        val activity = launch(url)
        waitUntil("playing") { activity.player.isPlaying }
        surfaceAvailable(activity)
        val button = activity.findViewById<View>(R.id.favorite)

        button.performClick()
        val item = favorites().single()
        assertEquals(url, item.pageUrl)
        assertEquals("极速解析播放", item.title)
        assertTrue(File(item.thumbnailPath).isFile)

        button.performClick()
        assertEquals(emptyList<FavoriteItem>(), favorites())
        assertTrue(!File(item.thumbnailPath).exists())
    }

    @Test
    fun historyRecordedAfterPlayAndResumed() {
        val video = File(context.filesDir, "clip.mp4").apply { writeBytes(alawWav(60)) }
        val first = launch(video.absolutePath, "片段")
        waitUntil("playing") { first.player.isPlaying }
        surfaceAvailable(first)
        waitUntil("history record") { history().isNotEmpty() }
        val record = history().single()
        assertEquals(video.absolutePath, record.pageUrl)
        assertTrue(record.playPosition > 3000)
        first.player.pause()

        val again = launch(video.absolutePath, "片段")
        waitUntil("resumed") { again.player.isPlaying }
        assertTrue("position ${again.player.currentPosition}", again.player.currentPosition >= record.playPosition)
    }

    @Test
    fun autoNextPlaysFollowingEpisodes() {
        val page = "$base/play/1-1-0.html"
        val ep1 = "$base/play/1-1-1.html"
        val ep2 = "$base/play/1-1-2.html"
        val activity = launch(page)
        pageLoadsMedia(activity, page, "$base/v/short.mp4")
        // The page's episode list, as the parser's script reports it.
        activity.renderer.retryParseVideoSources(page)
        advance(1600)
        val json = """{"title":"剧名","url":"$page","sources":[{"name":"线路","episodes":[""" +
            """{"title":"第1集","url":"$ep1"},{"title":"第2集","url":"$ep2"}]}]}"""
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"" + json.replace("\"", "\\\"") + "\"")
        waitUntil("episode 1 loads") { shadowOf(activity.web).lastLoadedUrl == ep1 }

        // The first playable of the media URLs seen so far is played again.
        pageLoadsMedia(activity, ep1, "$base/v/short.mp4?ep=1", "$base/v/short.mp4")
        waitUntil("episode 2 loads") { shadowOf(activity.web).lastLoadedUrl == ep2 }
    }
}
