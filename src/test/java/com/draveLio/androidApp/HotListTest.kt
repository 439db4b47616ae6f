package com.draveLio.androidApp

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotListTest {
    private fun shown(root: View, id: Int) = shownViews(root).firstOrNull { it.id == id }

    @Test
    fun viewMoreOnHomeOpensHotListWithTheRankingsRows() {
        val home = startAndAgree()
        val pager = home.findViewById<ViewPager2>(R.id.viewPager)
        waitUntil { pager.adapter!!.itemCount == 5 } // 热搜, 短剧 + the server's three rankings
        pager.currentItem = 2 // 电视剧热榜 (id 1)

        // Scroll the ranking to its last row, whose "查看更多" opens the hot list.
        waitUntil { (shown(home.window.decorView, R.id.rv_content) as RecyclerView?)?.adapter?.itemCount == 4 }
        (shown(home.window.decorView, R.id.rv_content) as RecyclerView).scrollToPosition(3)
        waitUntil { shown(home.window.decorView, R.id.ll_more) != null }
        shown(home.window.decorView, R.id.ll_more)!!.performClick()

        val intent = nextStarted(home, HotSearchActivity::class.java)
        assertEquals(1, intent.getIntExtra("rankingId", -1))
        val hotList = Robolectric.buildActivity(HotSearchActivity::class.java, intent).setup().get()
        waitUntil {
            visibleTexts(hotList).containsAll(listOf("电视剧热榜", "电影热榜", "短剧热榜", "全部", "国色芳华", "庆余年第二季"))
        }
    }

    @Test
    fun pickingATagShowsOnlyTheRowsWithThatTag() {
        online()
        val hotList = Robolectric.buildActivity(
            HotSearchActivity::class.java,
            Intent(app, HotSearchActivity::class.java).putExtra("rankingId", 1)
        ).setup().get()
        waitUntil { "国色芳华" in visibleTexts(hotList) && shown(hotList.window.decorView, R.id.rv_tags) != null }

        val tags = shown(hotList.window.decorView, R.id.rv_tags)!!
        shownViews(tags).filterIsInstance<TextView>().first { it.text == "悬疑" }.performClick()

        // Of 电视剧热榜 only 漫长的季节 carries 悬疑.
        waitUntil { visibleTexts(hotList).let { "漫长的季节" in it && "国色芳华" !in it && "繁花" !in it } }
    }
}
