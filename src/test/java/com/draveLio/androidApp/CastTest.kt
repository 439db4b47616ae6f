package com.draveLio.androidApp

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.tv.StandInTv

/**
 * Casting from the player's cast button to the stand-in TV (stubs/src/main/java/stubs/tv/StandInTv.java),
 * started in this JVM. Its UPnP stack, and so the app's discovery, is bound to 127.0.0.1
 * (StandInTv.confineToLoopback); the TV plays nothing and answers from its own state.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {

    companion object {
        private const val TV_NAME = "客厅电视"
        // one TV for the whole JVM: the app's control point keeps the devices it has found
        private val tv: StandInTv by lazy { StandInTv(TV_NAME, 600).also { check(it.start()) } }
    }

    /** Runs the main looper (and its clock) until [done] holds, for at most 15 s of real time. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline uses wall-clock time because idleFor moves the looper's clock, which
        // therefore cannot bound this wait.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor moves the looper clock 100 ms so the app's posted and timed work runs. The
            // sleep gives the TV's and the app's network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Opens the player on [intent]'s video, taps the cast button and picks the TV in the cast dialog. */
    private fun castToTv(intent: Intent): WebViewActivity {
        // Reading the lazy property starts the TV before the activity exists, so discovery can
        // find it. Every later test reuses the same running TV.
        tv
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.castToTv).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_devices)
        // The row is looked up again on each poll because it appears only once discovery has found
        // the TV.
        fun tvRow() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.device_name).text == TV_NAME }
        waitUntil("the TV in the cast dialog") { tvRow() != null }
        // This cannot be null here: the wait above ends only when the row exists.
        tvRow()!!.performClick()
        waitUntil("the TV playing") { tv.transportState == "PLAYING" }
        return activity
    }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun castsOnlineVideoControlsItAndExitReturnsToLocalPlay() {
        // The query holds two parameters, so the equality check below also proves the '&' reaches
        // the TV unchanged.
        val url = "https://video.example/movies/movie.mp4?token=a&b=1"
        val activity = castToTv(Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("URL", url))
        assertEquals(url, tv.currentUri)
        // the renderer's GetMediaInfo answer reaches the player's total time
        val total = activity.findViewById<TextView>(R.id.totalTime)
        // "10:00" is the 600 s duration the TV was constructed with.
        waitUntil("the TV's duration") { total.text.toString() == "10:00" }

        dialogView(R.id.castPlayPauseButton).performClick()
        waitUntil("pause on the TV") { tv.transportState == "PAUSED_PLAYBACK" }
        // +15 s from the last position the app knows; paused, the TV's clock stands still
        dialogView(R.id.castForwardButton).performClick()
        waitUntil("seek on the TV") { tv.positionSeconds >= 15 }
        // This is read after the seek while the TV is paused, so it stays the value the dialog
        // must show.
        val position = tv.positionSeconds

        // closed, the cast goes on behind the floating button; reopened, it shows the TV's position
        dialogView(R.id.btn_cast_close).performClick()
        val floating = activity.window.decorView.findViewById<View>(R.id.tv_cast_status).parent.parent as View
        val now = SystemClock.uptimeMillis()
        // DOWN then UP at the same time and point, with no move in between, makes a tap on the
        // floating view.
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        floating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val time = dialogView(R.id.castCurrentTime) as TextView
        // The format assumes a position under 60 s; for example, 15 shows as "00:15".
        waitUntil("the TV's position in the dialog") { time.text.toString() == "00:%02d".format(position) }

        dialogView(R.id.btn_exit_cast).performClick()
        waitUntil("stop on the TV") { tv.transportState == "STOPPED" }
        // the phone plays the video again (proceedWithCastAction had paused it)
        val player = activity.videoPageRenderer.getVideoPlayer().getExoPlayer()
        waitUntil("local play") { player.playWhenReady }
        assertEquals(url, player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun castsDownloadedM3u8ThroughTheStreamServer() {
        // a finished download as DownloadWorker leaves it: <name>_<id>.m3u8 beside segments_<id>/
        val dir = Files.createTempDirectory("cast").toFile()
        // 1880 bytes is ten blocks of 188, the MPEG-TS packet size; each block counts 0 to 187.
        val segment = ByteArray(1880) { (it % 188).toByte() }
        File(dir, "segments_7").mkdirs()
        File(dir, "segments_7/segment_00000.ts").writeBytes(segment)
        File(dir, "segments_7/segment_00001.ts").writeBytes(segment)
        // The name has a space and non-ASCII characters, so the stream server must still serve it.
        val playlist = File(dir, "电影 第1集_7.m3u8")
        playlist.writeText(
            "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nsegments_7/segment_00000.ts\n" +
                "#EXTINF:8.5,\nsegments_7/segment_00001.ts\n#EXT-X-ENDLIST\n"
        )
        try {
            castToTv(Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
                .putExtra("URL", playlist.path).putExtra("is_local_video", true).putExtra("local_video_title", "电影 第1集"))

            // What the TV is told to fetch: this machine, port 8192, the playlist with absolute
            // segment URLs, and the segments themselves.
            val served = URL(tv.currentUri)
            assertEquals(8192, served.port)
            // The host must belong to one of this machine's interfaces; getByInetAddress returns
            // null otherwise.
            assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(served.host)))
            val body = served.readText()
            assertTrue(body, body.startsWith("#EXTM3U"))
            val segmentUrl = body.lines().first { it.endsWith("segment_00001.ts") }
            // The relative segment path becomes an absolute URL on the same host and port, since
            // the TV cannot resolve it against a file path.
            assertEquals("http://${served.host}:8192/segments_7/segment_00001.ts", segmentUrl)
            assertArrayEquals(segment, URL(segmentUrl).readBytes())

            // the cast progress follows the TV's GetPositionInfo answers
            waitUntil("the TV to play on") { tv.positionSeconds >= 2 }
            dialogView(R.id.castPlayPauseButton).performClick()
            waitUntil("pause on the TV") { tv.transportState == "PAUSED_PLAYBACK" }
            val time = dialogView(R.id.castCurrentTime) as TextView
            // The position is re-read on every poll; while paused it holds still, so the text can
            // catch up.
            waitUntil("the TV's position in the dialog") { time.text.toString() == "00:%02d".format(tv.positionSeconds) }
            dialogView(R.id.btn_exit_cast).performClick()
            waitUntil("stop on the TV") { tv.transportState == "STOPPED" }
        } finally {
            // The temporary directory is removed even when a wait inside times out.
            dir.deleteRecursively()
        }
    }
}
