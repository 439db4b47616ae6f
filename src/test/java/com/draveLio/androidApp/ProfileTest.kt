package com.draveLio.androidApp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.youth.banner.Banner
import com.draveLio.androidApp.dialog.ShareBoardDialog
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.TabData
import com.draveLio.androidApp.model.WatchHistoryItem
import com.draveLio.androidApp.util.ShareUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** Profile screen, favourites and history lists, tabs manager and share board. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun RecyclerView.texts(id: Int): List<String> =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    // As VideoPageRenderer.saveWatchRecord / saveFavorite write them: a Gson list, newest first.
    private fun storePlayerRecords() {
        val now = System.currentTimeMillis()
        context.getSharedPreferences("watch_history", Context.MODE_PRIVATE).edit().putString("history_items",
            Gson().toJson(mutableListOf(WatchHistoryItem("h1", "繁花 第1集", "/none/h1.jpg", "https://video.example/fanhua/1", 125_000, now)))).commit()
        context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favorite_items",
            Gson().toJson(mutableListOf(FavoriteItem("f1", "流浪地球2", "/none/f1.jpg", "https://video.example/liulang", 0, now)))).commit()
    }

    private fun snapshotIntent(title: String, url: String, incognito: Boolean) =
        Intent(context, TabsActivity::class.java).apply {
            // What WebViewActivity.createWindowSnapshot hands over: a PNG of the page and its address.
            val file = File(context.cacheDir, "tab_screenshot_${System.nanoTime()}.png")
            file.outputStream().use { Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 75, it) }
            putExtra("NEW_TAB_URL", url)
            putExtra("NEW_TAB_TITLE", title)
            putExtra("SCREENSHOT_PATH", file.absolutePath)
            putExtra("IS_INCOGNITO", incognito)
            putExtra("FROM_WEBVIEW", true)
        }

    @Test
    fun playerRecordsShowInProfileAndListsAndDeleteFromStorage() {
        storePlayerRecords()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        settle()
        assertEquals(listOf("繁花 第1集"), profile.findViewById<RecyclerView>(R.id.watchHistoryRecyclerView).texts(R.id.titleView))
        assertEquals(listOf("流浪地球2"), profile.findViewById<RecyclerView>(R.id.favoritesRecyclerView).texts(R.id.titleView))

        // History list: "更多 >" opens it, a tap opens the page in the browser with the page extras.
        profile.findViewById<View>(R.id.btnClearHistory).performClick()
        val history = Robolectric.buildActivity(WatchHistoryListActivity::class.java, nextStarted(profile, WatchHistoryListActivity::class.java)).setup().get()
        settle()
        val historyRows = history.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("今天"), historyRows.texts(R.id.dateText))
        assertEquals(listOf("繁花 第1集"), historyRows.texts(R.id.title))
        (0 until historyRows.childCount).map { historyRows.getChildAt(it) }.first { it.findViewById<View>(R.id.title) != null }.performClick()
        val open = nextStarted(history, WebViewActivity::class.java)
        assertEquals("https://video.example/fanhua/1", open.getStringExtra("URL"))
        assertEquals("history", open.getStringExtra(MobClickAgentBaseActivity.KEY_PAGE_TYPE))

        // Favourites list: edit, select the row, delete: the stored list is empty.
        profile.findViewById<View>(R.id.btnClearFavorites).performClick()
        val favorites = Robolectric.buildActivity(FavoriteListActivity::class.java, nextStarted(profile, FavoriteListActivity::class.java)).setup().get()
        settle()
        val rows = favorites.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("流浪地球2"), rows.texts(R.id.title))
        favorites.findViewById<View>(R.id.btnEdit).performClick()
        settle()
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<View>(R.id.title) != null }.performClick()
        val delete = favorites.findViewById<View>(R.id.btnDelete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        settle()
        assertEquals("[]", context.getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("favorite_items", null))
        assertEquals(View.VISIBLE, favorites.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun snapshotBecomesATabThatOpensItsPage() {
        val tabs = Robolectric.buildActivity(TabsActivity::class.java, snapshotIntent("繁花", "https://so.m.sm.cn/s?q=繁花", false)).setup().get()
        settle()
        val grid = tabs.findViewById<RecyclerView>(R.id.tabsRecyclerView)
        assertEquals(listOf("繁花"), grid.texts(R.id.tabTitle))

        grid.getChildAt(0).performClick()
        val open = nextStarted(tabs, WebViewActivity::class.java)
        assertEquals("https://so.m.sm.cn/s?q=繁花", open.getStringExtra("URL"))
        // The opened tab leaves the list; the page comes back as a new snapshot.
        assertTrue(TabsManager(context).getAllTabs(false).isEmpty())
    }

    @Test
    fun incognitoTabStaysInIncognitoList() {
        val tabs = Robolectric.buildActivity(TabsActivity::class.java, snapshotIntent("无痕页", "https://example.org/", true)).setup().get()
        settle()
        val grid = tabs.findViewById<RecyclerView>(R.id.tabsRecyclerView)
        assertEquals(listOf("无痕页"), grid.texts(R.id.tabTitle))

        tabs.findViewById<View>(R.id.btnNormal).performClick()
        settle()
        assertEquals(View.GONE, grid.visibility)
        tabs.findViewById<View>(R.id.btnIncognito).performClick()
        settle()
        assertEquals(listOf("无痕页"), grid.texts(R.id.tabTitle))
        assertEquals(listOf("无痕页"), TabsManager(context).getAllTabs(true).map { it.title })
        assertTrue(TabsManager(context).getAllTabs(false).isEmpty())
    }

    @Test
    fun tabOverTheCapDropsTheOldestFromStorage() {
        val manager = TabsManager(context)
        val shot = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888)
        (0 until 20).forEach { manager.saveTab(TabData.create(it.toLong(), "t$it", "https://example.org/$it", shot, false)) }

        Robolectric.buildActivity(TabsActivity::class.java, snapshotIntent("新页", "https://example.org/new", false)).setup()
        settle()
        val stored = TabsManager(context).getAllTabs(false).map { it.title }
        assertEquals(20, stored.size)
        assertEquals("新页", stored.first())
        assertTrue("t0" !in stored)
    }

    @Test
    fun serverBannerOpensItsRedirectInTheBrowser() {
        online()
        context.getSharedPreferences("banner_config", Context.MODE_PRIVATE).edit().putBoolean("has_banner", true).commit()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val banner = profile.findViewById<Banner<*, *>>(R.id.banner)
        waitUntil { banner.isShown && banner.realCount == 2 }
        settle()
        // Sorted by displayOrder: the first slide is "繁花 高分回看".
        val pages = banner.viewPager2.getChildAt(0) as RecyclerView
        pages.getChildAt(0).performClick()
        val open = nextStarted(profile, WebViewActivity::class.java)
        assertEquals("https://so.m.sm.cn/s?q=繁花", open.getStringExtra("SEARCH_QUERY"))
    }

    @Test
    fun withoutServerBannerTheAdBannerShowsInTheCard() {
        context.getSharedPreferences("banner_config", Context.MODE_PRIVATE).edit()
            .putBoolean("has_banner", false).putBoolean("display", true).commit()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        settle()
        val card = profile.findViewById<ViewGroup>(R.id.bannerCard)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("AD", (card.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun shareBoardSharesTheTitleAndLogsCancel() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.tvShare).performClick()
        settle()
        var board = profile.supportFragmentManager.findFragmentByTag("ShareBoardDialog") as ShareBoardDialog
        board.requireView().findViewById<View>(R.id.share_qq).performClick()
        settle()
        // Without a title the app shares its name.
        assertTrue(ShadowLog.getLogsForTag("ShareAction").last().msg.startsWith("share to QQ: text=小夸搜剧"))
        board.requireView().findViewById<View>(R.id.share_cancel).performClick()
        settle()

        ShareUtil.getInstance().showShareBoard(profile, "繁花 第1集")
        settle()
        board = profile.supportFragmentManager.findFragmentByTag("ShareBoardDialog") as ShareBoardDialog
        board.requireView().findViewById<View>(R.id.share_wx).performClick()
        settle()
        assertTrue(ShadowLog.getLogsForTag("ShareAction").last().msg.startsWith("share to WEIXIN: text=繁花 第1集"))

        board.requireView().findViewById<View>(R.id.share_cancel).performClick()
        settle()
        assertNull(profile.supportFragmentManager.findFragmentByTag("ShareBoardDialog"))
        val cancel = ShadowLog.getLogsForTag("MobclickAgent").last().msg
        assertTrue(cancel, cancel.startsWith("share=") && "click=cancel" in cancel && "src=personalpage" in cancel)
    }
}
