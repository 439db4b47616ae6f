/*
 * Robolectric tests for WebViewActivity. Each test launches the activity with intent extras and
 * drains the main looper. It then acts through the activity's real WebViewClient, buttons and back
 * handling. Checks look at the URL the shadow WebView loaded last and at which views are shown.
 * Preferences written before launch steer the search engine and the banner. settle advances time,
 * so countdowns run deterministically.
 */
package com.draveLio.androidApp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Browser screen: the WebView loads nothing here, so tests call the activity's own WebViewClient. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(vararg extras: Pair<String, Any>): WebViewActivity {
        val intent = Intent(context, WebViewActivity::class.java)
        // Only Boolean and String extras are supported, and any other value fails the String cast.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // Runs work that is already due, so the first load and start-up tasks have happened before
        // the test inspects anything.
        settle()
        // Draining the queue means later nextStartedActivity checks see only the starts the test
        // itself causes.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the app's own splash-after-background start
        return activity
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs tasks that fall due in that
     * span; 0 runs only what is due now.
     */
    private fun settle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private val WebViewActivity.web get() = findViewById<WebView>(R.id.webView)
    private val WebViewActivity.client get() = shadowOf(web).webViewClient
    private val WebViewActivity.loaded get() = shadowOf(web).lastLoadedUrl

    /**
     * A minimal main-frame GET, enough for the client callbacks that look at the URL and the
     * frame.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The main frame fails to resolve its host, so the app shows its error page. */
    private fun hostLookupFails(activity: WebViewActivity, url: String) {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        activity.client.onReceivedError(activity.web, request(url), error)
        settle()
    }

    @Test
    fun opensUrlAndSearchesKeywordWithServiceEngine() {
        // A URL extra is loaded unchanged, and so is a query flagged IS_URL.
        assertEquals("https://video.example/fanhua", launch("URL" to "https://video.example/fanhua").loaded)
        assertEquals("https://video.example/a", launch("SEARCH_QUERY" to "https://video.example/a", "IS_URL" to true).loaded)

        // VersionCheckService maps this keyword to bing.
        context.getSharedPreferences("version_check", Context.MODE_PRIVATE).edit().putString("search_engine_config",
            """{"defaultEngine":"shenma","keywordEngines":{"流浪地球2":"bing"}}""").commit()
        // The expected URL is the keyword percent-encoded into bing's q parameter.
        assertEquals("https://cn.bing.com/search?q=%E6%B5%81%E6%B5%AA%E5%9C%B0%E7%90%832",
            launch("SEARCH_QUERY" to "流浪地球2").loaded)
    }

    @Test
    fun switchingEngineOnResultPageSearchesAgain() {
        val activity = launch("URL" to "https://so.m.sm.cn/s?q=%E7%B9%81%E8%8A%B1")
        // Starting a result page shows the engine bar and takes the keyword from the page's q
        // parameter.
        activity.client.onPageStarted(activity.web, activity.loaded, null)
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchEngineBar).visibility)

        // Picking another engine reloads the same keyword in that engine's URL form.
        activity.findViewById<View>(R.id.rbSogou).performClick()
        assertEquals("https://m.sogou.com/web/searchList.jsp?keyword=%E7%B9%81%E8%8A%B1", activity.loaded)

        // Another engine's result page starts loading: the bar follows it without searching the old keyword.
        val bing = "https://cn.bing.com/search?q=%E6%B5%81%E6%B5%AA%E5%9C%B0%E7%90%83"
        activity.web.loadUrl(bing)
        activity.client.onPageStarted(activity.web, bing, null)
        settle()
        assertTrue(activity.findViewById<RadioButton>(R.id.rbBing).isChecked)
        assertEquals(bing, activity.loaded)
    }

    @Test
    fun errorPageCountsDownThenSearchesRecordTitle() {
        val activity = launch("URL" to "https://down.example/", "RECORD_TITLE" to "繁花")
        hostLookupFails(activity, "https://down.example/")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_layout).visibility)
        // The countdown starts at 5. settle(6) goes past it, so the error layout hides and
        // RECORD_TITLE is searched on the default engine.
        assertEquals("全网搜该网页 (5)", activity.findViewById<Button>(R.id.btn_search).text.toString())

        settle(6)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_layout).visibility)
        assertEquals("https://so.m.sm.cn/s?q=%E7%B9%81%E8%8A%B1", activity.loaded)
    }

    @Test
    fun backFromErrorPageStopsAutomaticSearch() {
        val activity = launch("URL" to "https://down.example/", "RECORD_TITLE" to "繁花")
        // Two history entries give the WebView a page to go back to, so back navigates instead of
        // closing the activity.
        shadowOf(activity.web).run { pushEntryToHistory("https://video.example/fanhua"); pushEntryToHistory("https://down.example/") }
        hostLookupFails(activity, "https://down.example/")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_layout).visibility)

        // Waiting past the 5-second countdown shows that back cancelled it, rather than the
        // countdown simply still pending.
        activity.onBackPressed()
        settle(6)
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertEquals("https://down.example/", activity.loaded) // no search replaced the page gone back to
    }

    @Test
    fun adRequestsAreBlockedOrdinaryOnesLoad() {
        val activity = launch("URL" to "https://video.example/fanhua")
        fun intercept(url: String) = activity.client.shouldInterceptRequest(activity.web, request(url))
        // A null response lets WebView load the request normally. Both of these URLs contain "ad"
        // inside ordinary words, and neither is blocked.
        assertNull(intercept("https://download.example/video.mp4"))
        assertNull(intercept("https://video.example/list?type=address"))
        // A known ad host gets a non-null response that replaces the real fetch.
        assertNotNull(intercept("https://pagead2.googlesyndication.com/pagead/show_ads.js"))
    }

    @Test
    fun refreshButtonReloadsPage() {
        val activity = launch("URL" to "https://video.example/fanhua")
        // btnAnalyze acts as refresh: it reloads the page once and shows the loading overlay.
        activity.findViewById<View>(R.id.btnAnalyze).performClick()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun homeButtonGoesToMainActivity() {
        val activity = launch("URL" to "https://video.example/fanhua")
        activity.findViewById<View>(R.id.btnHome).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsButtonSnapshotsPageAndOpensTabs() {
        val activity = launch("URL" to "https://video.example/fanhua", "IS_INCOGNITO" to true)
        activity.findViewById<View>(R.id.btnTabs).performClick()
        // settle lets the page snapshot be written before the TabsActivity start is checked.
        settle()
        val tabs = shadowOf(activity).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, tabs.component!!.className)
        assertEquals("https://video.example/fanhua", tabs.getStringExtra("NEW_TAB_URL"))
        // A non-empty file shows that the page was drawn to disk before its path was handed on.
        assertTrue(File(tabs.getStringExtra("SCREENSHOT_PATH")!!).length() > 0)
        assertTrue(tabs.getBooleanExtra("IS_INCOGNITO", false)) // the incognito launch is handed on
    }

    @Test
    fun bannerAdShowsWhenConfigDisplaysIt() {
        // With display set to true, the banner card shows and exactly one ad view is added to its
        // container.
        context.getSharedPreferences("banner_config", Context.MODE_PRIVATE).edit().putBoolean("display", true).commit()
        val activity = launch("URL" to "https://video.example/fanhua")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bannerCard).visibility)
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.bannerContainer).childCount)
    }
}
