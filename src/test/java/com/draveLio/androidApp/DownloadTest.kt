/*
 * Drives the app's downloads end to end under Robolectric against an in-process HTTP server on a
 * loopback port. setUp gives each test a fresh WorkManager and a validated network before starting
 * the server. The serve handler answers every path from fixed byte arrays and records GET counts,
 * Range headers and Referers, which the tests read back after the app's workers finish. holdPath,
 * holdAfter and the two latches let a test freeze one transfer partway, pause the download, then
 * let the server finish, so resume behaviour becomes visible. waitFor pumps the main looper while
 * background workers run; tearDown opens the release latch so no server thread stays blocked.
 */
package com.draveLio.androidApp

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.draveLio.androidApp.model.DownloadProgressStore
import com.draveLio.androidApp.model.DownloadStatus
import com.draveLio.androidApp.util.AddDownloadResult
import com.draveLio.androidApp.util.DownloadManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * Downloads against a local HTTP server: an HLS master/media playlist with three AES-128 segments
 * of silent MP3 and the key the playlist names from the server's root, and a plain file served with
 * Range support.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private lateinit var app: Application
    private lateinit var server: HttpServer
    /**
     * Root URL holding the port the OS picked at bind time; every path a test requests is appended
     * to it.
     */
    private lateinit var base: String

    /**
     * Key bytes run 1, 4, 7 … 46 (index * 3 + 1). The same array is served at /high/key.bin and
     * compared with the enc.key the download writes.
     */
    private val key = ByteArray(16) { (it * 3 + 1).toByte() }
    /**
     * IV with only its last byte set to 7. aes uses it for both directions, and the playlist
     * prints it as thirty zeros followed by 07.
     */
    private val iv = ByteArray(16).also { it[15] = 7 }
    private val clearSegments = List(3) { i -> silentMp3(150 + i) }
    /**
     * These ciphertexts are what the server sends, so the files on disk must equal them byte for
     * byte, showing that segments are stored still encrypted.
     */
    private val encSegments = clearSegments.map { aes(Cipher.ENCRYPT_MODE, it) }
    /**
     * 300,000 bytes, so holdAfter = size / 2 = 150,000 in plainFileResumesWithRange.
     */
    private val plainFile = ByteArray(300_000) { (it % 251).toByte() }

    /**
     * Keyed by request path without the query, so the eleven many.m3u8 entries land on three keys.
     * Only GETs of known paths are counted; HEAD and 404 answers are not. Concurrent types are
     * used because the cached pool serves requests on several threads.
     */
    private val gets = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Filled only for /video.mp4, so the list holds exactly that file's requests in arrival order.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * Gets one entry per request of any kind, including HEAD and 404 answers, with null when no
     * Referer was sent.
     */
    private val referers = CopyOnWriteArrayList<String?>()
    // The first GET of holdPath sends holdAfter bytes, then waits for release
    @Volatile private var holdPath: String? = null
    /**
     * Left at 0 for HLS, so a held segment sends its headers and no body before blocking.
     */
    private var holdAfter = 0
    /**
     * JUnit builds a new instance for each test, so each test gets unused latches; a single
     * countDown opens each one.
     */
    private val held = CountDownLatch(1)
    private val release = CountDownLatch(1)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // MyApplication initialises WorkManager once per JVM; give each test one bound to its own
        // Application, as a fresh process would have.
        val config = Configuration.Builder().build()
        // Replaces the process-wide WorkManager instance that WorkManager.getInstance returns with
        // one built on this test's Application and default configuration.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // WorkManager's CONNECTED constraint wants a validated network (API 26+)
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI)

        // Port 0 lets the OS choose a free port; the bind address keeps the server on loopback.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool, so one request blocked in release.await does not stall the others.
        server.executor = Executors.newCachedThreadPool()
        // One context at "/" receives every path; serve does the routing.
        server.createContext("/") { serve(it) }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        // Opened before stop so a handler still waiting on release returns instead of sitting out
        // its 30 s timeout.
        release.countDown()
        server.stop(0)
    }

    @Test
    fun hlsDownloadFromPlayerPausesResumesCompletesPlaysAndDeletes() {
        // Grants the media permission and registers large free-space figures for external storage,
        // so a permission or space check does not stop the download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 1024, 1024 * 1024, 1024 * 1024)
        val page = "$base/play/1.html"
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("URL", page)).setup()
        val webView = web.get().findViewById<WebView>(R.id.webView)
        // Robolectric's WebView loads nothing, so the client is called by hand with the page start
        // and a resource load of the master playlist; the test then expects the player to play
        // that stream.
        shadowOf(webView).webViewClient.run { onPageStarted(webView, page, null); onLoadResource(webView, "$base/master.m3u8") }
        // Once the player holds the whole video, only the download's requests are counted
        val player = web.get().videoPageRenderer.getVideoPlayer().getExoPlayer()
        // Waits until the player has buffered the whole video, so none of its later requests mix
        // into the counts cleared next.
        waitUntil(30_000) { player.isPlaying && player.duration > 0 && player.bufferedPosition >= player.duration }
        gets.clear()
        // Set only after gets.clear(), so the hold catches the download's first GET of segment 1,
        // not the player's.
        holdPath = "/high/seg1.ts"
        web.get().findViewById<View>(R.id.downloadVideo).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNormalDownload).performClick()
        val manager = DownloadManager.getInstance(app)
        // single() fails if the master URL was added twice or not at all.
        val id = manager.getAllDownloads().single { it.url == "$base/master.m3u8" }.id
        val title = manager.getDownloadById(id)!!.title

        // Pause while segment 1 is on the wire, then let it finish: progress is saved with 0 and 1
        waitFor("request held") { held.count == 0L }
        // Paused while segment 1 is blocked on the server. Release then lets the server write the
        // rest; a write to a closed connection ends in the IOException that serve ignores.
        manager.pauseDownload(id)
        release.countDown()
        waitFor("progress saved on pause") { DownloadProgressStore(app).getHLSProgress(id) != null }
        // Segment 0 completed before the hold, and segment 1 is saved as done once its transfer
        // finishes after release.
        assertEquals(setOf(0, 1), DownloadProgressStore(app).getHLSProgress(id)!!.downloadedSegments)
        assertEquals(DownloadStatus.PAUSED, manager.getDownloadById(id)!!.status)

        referers.clear()
        manager.resumeDownload(id)
        waitFor("completed") { manager.getDownloadById(id)?.status == DownloadStatus.COMPLETED }
        // Every request of the resumed worker still carries the page's Referer
        assertEquals(setOf(page), referers.toSet())
        // Each segment and the key were fetched once: resume went on from segment 2
        (0..2).forEach { assertEquals(1, gets["/high/seg$it.ts"]?.get()) }
        // Counts cover both runs, since gets was cleared before the download started, so the key
        // was fetched once in all.
        assertEquals(1, gets["/high/key.bin"]?.get())
        // The download never asked for the low variant; /low/ paths are counted under their own
        // name even though serve maps them to /high/.
        assertNull(gets["/low/index.m3u8"])

        // The item's file is the local playlist; segments and key sit in segments_<id>
        val item = manager.getDownloadById(id)!!
        val m3u8 = File(item.filePath)
        assertTrue(item.filePath.endsWith("_$id.m3u8"))
        val segDir = File(m3u8.parentFile, "segments_$id")
        val playlist = m3u8.readText()
        // The local playlist points the key at the stored copy by relative path and keeps the
        // server's IV, for example IV=0x000…07.
        assertTrue(playlist, playlist.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"segments_$id/enc.key\",IV=0x${iv.hex()}"))
        (0..2).forEach {
            assertTrue(playlist.contains("segments_$id/segment_0000$it.ts"))
            assertArrayEquals(encSegments[it], File(segDir, "segment_0000$it.ts").readBytes())
        }
        val localKey = File(segDir, "enc.key").readBytes()
        assertArrayEquals(key, localKey)
        // Decrypting the stored last segment with the stored key must give back its clear bytes.
        assertArrayEquals(clearSegments[2], aes(Cipher.DECRYPT_MODE, File(segDir, "segment_00002.ts").readBytes(), localKey))

        // The manager screen plays it through WebViewActivity as a local video
        val controller = Robolectric.buildActivity(DownloadManagerActivity::class.java).setup()
        val activity = controller.get()
        rowOf(activity, title).performClick()
        // Reads the intent the row click would have started; Robolectric records it instead of
        // launching anything.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, play.component!!.className)
        assertEquals(m3u8.absolutePath, play.getStringExtra("URL"))
        assertTrue(play.getBooleanExtra("is_local_video", false))

        // More options → delete, with the source file
        rowOf(activity, title).findViewById<View>(R.id.actionButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDeleteFile).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        // Ticked so the confirmation also removes the files on disk, not just the record.
        confirm.findViewById<CheckBox>(R.id.cbDeleteSource).isChecked = true
        confirm.findViewById<View>(R.id.btnConfirm).performClick()
        // The record is gone at once, while file removal is awaited because it may finish later.
        assertNull(manager.getDownloadById(id))
        waitFor("files deleted") { !m3u8.exists() && !segDir.exists() }
        assertFalse(File(m3u8.parentFile, m3u8.nameWithoutExtension + ".meta").exists())
        controller.pause().stop().destroy()
        web.pause().stop().destroy()
    }

    @Test
    fun plainFileResumesWithRange() {
        // The whole first GET of /video.mp4 is held after 150,000 bytes.
        holdPath = "/video.mp4"
        holdAfter = plainFile.size / 2
        val manager = DownloadManager.getInstance(app)
        // The cast throws if addDownload returns anything other than Success.
        val id = (manager.addDownload("普通文件", "$base/video.mp4") as AddDownloadResult.Success).downloadId
        val file = File(manager.getDownloadById(id)!!.filePath)
        assertTrue(file.name.endsWith("_$id.mp4"))

        waitFor("request held") { held.count == 0L }
        // Exactly holdAfter bytes must reach disk, showing the worker writes what it receives
        // before the hold.
        waitFor("first half on disk") { file.length() == holdAfter.toLong() }
        manager.pauseDownload(id)
        // Release happens only after every work item tagged with the id has finished, so no worker
        // can still be reading.
        waitFor("work stopped") { WorkManager.getInstance(app).getWorkInfosByTag(id).get().all { it.state.isFinished } }
        Thread.sleep(200)
        release.countDown()
        // Gives any late write a chance to show before the length is checked again.
        Thread.sleep(500)
        assertEquals(holdAfter.toLong(), file.length())

        manager.resumeDownload(id)
        waitFor("completed") { manager.getDownloadById(id)?.status == DownloadStatus.COMPLETED }
        // The first request asks for bytes=0- and the resume asks for bytes=150000-, the exact
        // length already on disk.
        assertEquals(listOf("bytes=0-", "bytes=$holdAfter-"), ranges.toList())
        assertArrayEquals(plainFile, file.readBytes())

        // A plain file has no playlist: the manager plays the .mp4 itself
        val activity = Robolectric.buildActivity(DownloadManagerActivity::class.java).setup().get()
        rowOf(activity, "普通文件").performClick()
        assertEquals(file.absolutePath, shadowOf(activity).nextStartedActivity.getStringExtra("URL"))
    }

    @Test
    fun wifiOnlyOnMobileNetworkAsksBeforeDownloading() {
        // Mobile network, storage permission granted, 1 GB free
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 1024, 1024 * 1024, 1024 * 1024)

        val url = "$base/wifi.mp4"
        val activity = Robolectric.buildActivity(
            WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("URL", url)
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.downloadVideo).performClick()

        // wifi_only defaults to true: a dialog asks first and nothing is added yet
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.isShowing)
        assertEquals("继续下载", ask.findViewById<TextView>(R.id.btnConfirm).text.toString())
        val manager = DownloadManager.getInstance(app)
        // Nothing is queued while the wifi_only question is open.
        assertTrue(manager.getAllDownloads().none { it.url == url })

        ask.findViewById<View>(R.id.btnConfirm).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNormalDownload).performClick()
        assertTrue(manager.getAllDownloads().any { it.url == url })
    }

    @Test
    fun directoryScreenRenamesAndDeletesFiles() {
        val dir = DownloadManager.getInstance(app).getDownloadDirectory()
        File(dir, "a.mp4").writeText("x")
        val activity = Robolectric.buildActivity(DownloadDirectoryActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnEdit).performClick()
        fileRow(activity, "a.mp4").performClick()
        activity.findViewById<View>(R.id.btnRename).performClick()
        val rename = ShadowDialog.getLatestDialog()
        // Typing into the rename dialog, then confirming, must rename the file on disk with its
        // content kept.
        rename.findViewById<TextView>(R.id.etFileName).text = "b.mp4"
        rename.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("x", File(dir, "b.mp4").readText())

        fileRow(activity, "b.mp4").performClick()
        activity.findViewById<View>(R.id.btnDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        assertFalse(File(dir, "b.mp4").exists())
        // The empty view shows once the only file in the directory is deleted.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun settingsWifiOnlySwitchWritesPreference() {
        val activity = Robolectric.buildActivity(DownloadSettingsActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchCompat>(R.id.switchWifiOnly)
        // The switch starts checked, matching wifi_only's default of true; one click stores false.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(app.getSharedPreferences("download_settings", Context.MODE_PRIVATE).getBoolean("wifi_only", true))
    }

    @Test
    fun speedUpRewardTurnsOnMultiThreadDownloads() {
        val activity = Robolectric.buildActivity(DownloadManagerActivity::class.java).setup().get()
        val tips = activity.findViewById<TextView>(R.id.tipsText)
        tips.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sp = app.getSharedPreferences("download_settings", Context.MODE_PRIVATE)
        assertTrue(sp.getBoolean("enable_multi_thread", false))
        // The end time must lie in the future, so the speed-up period is running.
        assertTrue(sp.getLong("speed_up_end_time", 0L) > System.currentTimeMillis())
        assertTrue(tips.text.toString(), tips.text.startsWith("🚀 高速下载剩余"))

        // An HLS download of more than 10 segments now runs on several threads. Segment 0 finishes
        // last, yet the local playlist lists the segments in order.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        val manager = DownloadManager.getInstance(app)
        val id = (manager.addDownload("多线程", "$base/many.m3u8") as AddDownloadResult.Success).downloadId
        waitFor("completed") { manager.getDownloadById(id)?.status == DownloadStatus.COMPLETED }
        val listed = Regex("segment_\\d+\\.ts").findAll(File(manager.getDownloadById(id)!!.filePath).readText()).map { it.value }
        // The regex yields the eleven names segment_00000 … segment_00010 in order, although
        // segment 0 arrived last.
        assertEquals((0..10).map { "segment_%05d.ts".format(it) }, listed.toList())
    }

    @Test
    fun hlsKeyThatCannotBeFetchedPausesTheDownload() {
        val manager = DownloadManager.getInstance(app)
        // The key URI is relative, so it resolves to /nokey/key.bin, which serve answers with 404.
        val id = (manager.addDownload("无密钥", "$base/nokey/index.m3u8") as AddDownloadResult.Success).downloadId
        // Waits for either end state, so a completion fails the next assert instead of timing out.
        waitFor("worker done") { manager.getDownloadById(id)!!.status.let { it == DownloadStatus.PAUSED || it == DownloadStatus.COMPLETED } }
        assertEquals(DownloadStatus.PAUSED, manager.getDownloadById(id)!!.status)
    }

    private fun useNetwork(transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Sets the capabilities of the current active network, replacing whatever an earlier call
        // set.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun rowOf(activity: Activity, title: String, textId: Int = R.id.title): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out 1080 × 4000 px makes the RecyclerView bind its rows; without it
        // childCount can be 0. first() throws when no row shows the text.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(textId)?.text == title }
    }

    private fun fileRow(activity: Activity, name: String) = rowOf(activity, name, R.id.fileName)

    /**
     * Loops for up to 30 s of real time. idle() runs the main looper's tasks that are already due
     * without moving its clock, and the sleep leaves time for worker threads.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        // The player may take the low variant: it is served the high one's files
        val served = path.replace("/low/", "/high/")
        // Index 9 of "/high/segN.ts" is the digit: "/high/seg2.ts"[9] is '2', giving
        // encSegments[2]. many.m3u8 lists seg0–seg2 in turn with ?n=0 to ?n=10 queries.
        val body = when (served) {
            "/master.m3u8" -> ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nlow/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=800000\nhigh/index.m3u8\n").toByteArray()
            "/high/index.m3u8" -> ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"/high/key.bin\",IV=0x${iv.hex()}\n" +
                (0..2).joinToString("") { "#EXTINF:4.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray()
            "/high/key.bin" -> key
            // Eleven segments, segment 0 served late; and a playlist whose key is not found
            "/many.m3u8" -> ("#EXTM3U\n" + (0..10).joinToString("") { "#EXTINF:4.0,\nhigh/seg${it % 3}.ts?n=$it\n" } + "#EXT-X-ENDLIST\n").toByteArray()
            "/nokey/index.m3u8" -> "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\n/high/seg0.ts\n#EXT-X-ENDLIST\n".toByteArray()
            "/high/seg0.ts", "/high/seg1.ts", "/high/seg2.ts" -> encSegments[served[9] - '0']
            "/video.mp4", "/wifi.mp4" -> plainFile
            else -> null
        }
        try {
            // Recorded before any early return, so 404 and HEAD requests appear here too.
            referers.add(ex.requestHeaders.getFirst("Referer"))
            // Delays the first many.m3u8 entry by 500 ms, so under several threads segment 0
            // finishes last.
            if (ex.requestURI.query == "n=0") Thread.sleep(500)
            // A length of -1 sends headers with no body.
            if (body == null) return ex.sendResponseHeaders(404, -1)
            if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
            gets.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            var start = 0
            // Only the start is read: "bytes=150000-" gives 150000 and Content-Range "bytes
            // 150000-299999/300000".
            ex.requestHeaders.getFirst("Range")?.let { range ->
                if (path == "/video.mp4") ranges.add(range)
                start = range.removePrefix("bytes=").substringBefore('-').toInt()
                ex.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
            }
            // Any Range header gets 206, even bytes=0-; the length counts only the bytes from
            // start on.
            ex.sendResponseHeaders(if (start > 0 || ex.requestHeaders.containsKey("Range")) 206 else 200, (body.size - start).toLong())
            val out = ex.responseBody
            if (path == holdPath) {
                // Cleared first, so only one request per test is held.
                holdPath = null
                out.write(body, start, holdAfter)
                out.flush()
                held.countDown()
                // Returns after 30 s even without release, so a forgotten release cannot block the
                // thread forever.
                release.await(30, TimeUnit.SECONDS)
                out.write(body, start + holdAfter, body.size - start - holdAfter)
            } else {
                out.write(body, start, body.size - start)
            }
        } catch (e: java.io.IOException) {
            // the client went away (paused download)
        } finally {
            ex.close()
        }
    }

    /**
     * CBC with PKCS5 padding pads the output up to the next multiple of 16 bytes; the IV is always
     * the field iv.
     */
    private fun aes(mode: Int, data: ByteArray, k: ByteArray = key): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(k, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Two lowercase hex digits per byte; Java's Formatter prints a negative Byte as its unsigned
     * value, so the width stays two.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
