package com.draveLio.androidApp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.util.ConfigManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own clients against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @Before
    fun startServer() = online()

    @Test
    fun homeConfigAndRankingComeFromTheServer() {
        val config = ConfigManager.getInstance(ApplicationProvider.getApplicationContext())
        val hot = runBlocking { config.getHotSearchData() }
        assertEquals("哪吒之魔童闹海", hot.first().title)
        assertEquals(listOf("家里家外", "好一个乖乖女", "闪婚后傅先生马甲藏不住了"),
            runBlocking { config.getDramaData() }.map { it.title })

        val response = RetrofitManager.create(RetrofitApiService::class.java).getTopRankingData(2).execute()
        assertEquals(RetrofitManager.getSuccessCode(), response.body()!!.code)
        // Numbered by heat, highest first.
        assertEquals(listOf("哪吒之魔童闹海", "周处除三害", "热辣滚烫", "流浪地球2"),
            response.body()!!.data!!.movies!!.map { it.title })
    }

    @Test
    fun storedConfigWithoutSuggestionsGivesTheDefaults() {
        ConfigManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("config_prefs", Context.MODE_PRIVATE).edit()
            .putString("home_config", """{"version":3,"last_updated":"","hotSearches":[],"dramaData":[]}""")
            .putLong("last_update", System.currentTimeMillis()).commit()
        assertEquals("韩国,短剧在线", runBlocking { ConfigManager.getInstance(context).getSuggestionHotSearch() }.first())
    }

    @Test
    fun unknownRankingGivesNoData() {
        val response = RetrofitManager.create(RetrofitApiService::class.java).getTopRankingData(99).execute()
        assertFalse(response.isSuccessful)
        // Callers read response.body()?.data; the hot list shows its error state when that is null.
        assertNull(response.body()?.data)
    }
}
